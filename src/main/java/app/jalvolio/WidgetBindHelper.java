/*
 * Binds to an AIDL service in another package and forwards calls to its AidlOptions interface.
 * Each operation goes through getBinder. If the binder is alive the call runs at once; otherwise
 * bindService is started and the work is stored as a ServiceCallback that onServiceConnected runs
 * a single time with the new interface. On connection the weakly held AidlCallBack is registered
 * and a death recipient is linked, which tries to rebind up to three times. unBindService reverses
 * these steps and clears the interface and any pending work.
 */
package app.jalvolio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import app.bluetooth.aidl.AidlOptions;
import app.card.animation.AppLog;

import java.lang.ref.WeakReference;

public class WidgetBindHelper {
    /**
     * Held weakly so that this helper never keeps the listener alive; every use calls get() and
     * checks for null.
     */
    public WeakReference<AidlCallBack> aidlCallBack;
    /**
     * Set when context.bindService accepts a request and cleared by unBindService. It records an
     * outstanding binding, not a live binder; isBinded checks the live binder.
     */
    public boolean bound = false;
    /**
     * Null until onServiceConnected fills it, and reset to null by unBindService.
     */
    public AidlOptions aidlOptions = null;
    public ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            AidlOptions aidlOptions;
            WidgetBindHelper widgetBindHelper = WidgetBindHelper.this;
            int i = AidlOptions.AidlOptionsStub.DEFAULT_CODE;
            if (iBinder == null) {
                aidlOptions = null;
            } else {
                // queryLocalInterface returns the implementation itself when the service runs in
                // this process; otherwise a proxy is built that sends each call across the binder.
                IInterface localInterface = iBinder.queryLocalInterface("cn.com.elvodor.omronplus.vivo.ipc.IAidlOptions");
                if (localInterface == null || !(localInterface instanceof AidlOptions)) {
                    aidlOptions = new AidlOptions.AidlOptionsStub.AidlOptionsProxy(iBinder);
                } else {
                    aidlOptions = (AidlOptions) localInterface;
                }
            }
            // Stored before the pending callback runs, so any isBinded or getBinder call made from
            // inside that callback already sees the live interface.
            widgetBindHelper.aidlOptions = aidlOptions;
            AppLog.info("WidgetBindServiceHelper", "bindService onServiceConnected aidlOptions:" + WidgetBindHelper.this.aidlOptions + ", this : " + WidgetBindHelper.this);
            ServiceCallback serviceCallback = WidgetBindHelper.this.callback;
            // The field is cleared before the callback runs so that it fires only once. A
            // bindService call made from inside it then starts a fresh pending callback instead of
            // chaining onto this one.
            WidgetBindHelper.this.callback = null;
            if (serviceCallback != null) {
                serviceCallback.onBound(WidgetBindHelper.this.aidlOptions);
            }
            AidlCallBack listener = WidgetBindHelper.this.aidlCallBack.get();
            if (listener != null) {
                try {
                    WidgetBindHelper.this.aidlOptions.registerCallBack(listener);
                } catch (RemoteException e) {
                    AppLog.logException("registCallBack", e);
                }
            }
            try {
                // Linked on each new connection so that binderDied fires if the service process
                // dies; unBindService unlinks it first.
                iBinder.linkToDeath(WidgetBindHelper.this.deathRecipient, 0);
            } catch (RemoteException e2) {
                AppLog.logException("linkToDeath", e2);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only logs here; aidlOptions is left as it is, and isBinded notices the dead binder
            // through isBinderAlive.
            AppLog.error("WidgetBindServiceHelper", "onServiceDisconnected name:" + componentName);
        }
    };
    public IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            AppLog.error("WidgetBindServiceHelper", "binderDied");
            boolean rebound = false;
            int retryCount = 0;
            // Try to rebind up to three times
            do {
                // The binder is dead, so isBinded is false and bindService sends a new request
                // instead of returning early. If the saved context has been collected, rebound
                // stays false. For example, three rejected binds end with retryCount 3 and rebound
                // false, while a first bind that is accepted breaks out with retryCount 1.
                retryCount++;
                Context context = WidgetBindHelper.this.contextRef.get();
                if (context != null) {
                    rebound = WidgetBindHelper.this.bindService(context, new ServiceCallback() {
                        @Override
                        public void onBound(AidlOptions aidlOptions) {
                            try {
                                AidlCallBack aidlCallBack = WidgetBindHelper.this.aidlCallBack.get();
                                if (aidlCallBack != null) {
                                    // After reconnecting, the listener receives the device name, a
                                    // null message and the version code.
                                    aidlCallBack.onDataChanged(aidlOptions.getDeviceName(), null, aidlOptions.getVersionCode());
                                }
                            } catch (RemoteException e) {
                                AppLog.errorWithThrowable("WidgetBindServiceHelper", "binderDied", e);
                            }
                        }
                    });
                }
                AppLog.error("WidgetBindServiceHelper", "binder result:" + rebound);
                if (rebound) {
                    break;
                }
            } while (retryCount < 3);
            AppLog.error("WidgetBindServiceHelper", "binderDied result:" + rebound + ", retryCountNow:" + retryCount);
        }
    };
    /**
     * Holds at most one pending action waiting for onServiceConnected; bindService chains newer
     * actions onto it.
     */
    public ServiceCallback callback = null;
    /**
     * Context from the most recent bindService, held weakly and reused by binderDied to rebind.
     */
    public WeakReference<Context> contextRef;

    /**
     * Work to run with the interface once a connection is delivered.
     */
    public interface ServiceCallback {
        void onBound(AidlOptions aidlOptions);
    }

    public WidgetBindHelper(AidlCallBack aidlCallBack) {
        this.aidlCallBack = new WeakReference<>(aidlCallBack);
        AppLog.info("WidgetBindServiceHelper", "WidgetBindServiceHelper aidlCallBack : " + aidlCallBack + ", this : " + this);
    }

    public synchronized boolean bindService(Context context, ServiceCallback serviceCallback) {
        // When the binder is alive and bound is set, it returns true at once and serviceCallback
        // is neither stored nor run.
        if (isBinded() && this.bound) {
            AppLog.info("WidgetBindServiceHelper", "bindService return has bonded");
            return true;
        }
        this.contextRef = new WeakReference<>(context);
        // An action still waiting for the connection is kept and runs before this one.
        ServiceCallback pending = this.callback;
        // For example, calling scanStart and then setWidgetStatus(context, 2) before any
        // connection leaves one chained callback that calls clearData and then setMode(2).
        this.callback = pending == null ? serviceCallback : aidlOptions -> {
            pending.onBound(aidlOptions);
            if (serviceCallback != null) {
                serviceCallback.onBound(aidlOptions);
            }
        };
        AppLog.info("WidgetBindServiceHelper", "bindService");
        Intent intent = new Intent();
        // An explicit component means only that service class in that package can receive this
        // bind.
        intent.setComponent(new ComponentName("cn.com.elvodor.omronplus.vivo", "cn.com.elvodor.omronplus.vivo.ipc.AidlService"));
        // BIND_AUTO_CREATE starts the service if needed. True only means the request was accepted;
        // the binder arrives later in onServiceConnected.
        boolean accepted = context.bindService(intent, this.connection, Context.BIND_AUTO_CREATE);
        StringBuilder sb = new StringBuilder();
        sb.append("BindService context:");
        sb.append(context);
        sb.append(", result:");
        sb.append(accepted);
        AppLog.info("DEVTEST", sb.toString());
        // A rejected request returns false and leaves bound unchanged.
        if (accepted) {
            this.bound = true;
        }
        return accepted;
    }

    /**
     * Passes i to setInterval, either at once or after connecting. Every path returns false, so
     * the result does not show whether the call went through.
     */
    public boolean chooseUser(Context context, int i) {
        AppLog.info("WidgetBindServiceHelper", "choiceOmronUser");
        AidlOptions binder = getBinder(context, new ServiceCallback() {
            @Override
            public void onBound(AidlOptions aidlOptions) {
                try {
                    aidlOptions.setInterval(i);
                } catch (RemoteException e) {
                    AppLog.logException("choiceOmronUser", e);
                }
            }
        });
        if (binder != null) {
            try {
                AppLog.info("WidgetBindServiceHelper", "choiceOmronUser ok");
                binder.setInterval(i);
                return false;
            } catch (RemoteException e) {
                AppLog.logException("choiceOmronUser", e);
                return false;
            }
        }
        return false;
    }

    /**
     * Returns the live interface, or null after starting a bind that will run serviceCallback
     * later. Callers treat null as deferred work and put the same remote call in both paths.
     */
    public final AidlOptions getBinder(Context context, ServiceCallback serviceCallback) {
        if (!isBinded()) {
            AppLog.warning("WidgetBindServiceHelper", "getBinder isConnected false and bindService now");
            bindService(context, serviceCallback);
            return null;
        }
        return this.aidlOptions;
    }

    /**
     * When connected, returns the version code directly without notifying the listener. When not
     * connected, returns 0 and the deferred callback pushes the values to the listener instead.
     */
    public int getWidgetStatus(Context context) {
        AppLog.info("WidgetBindServiceHelper", "getWidgetStatus");
        AidlOptions binder = getBinder(context, new ServiceCallback() {
            @Override
            public void onBound(AidlOptions aidlOptions) {
                try {
                    int versionCode = aidlOptions.getVersionCode();
                    String deviceName = aidlOptions.getDeviceName();
                    String msg = null;
                    // Version code 5 sends the country code and version name, and -1 sends the
                    // device name with the app key. Any other code sends the device name with a
                    // null message.
                    if (versionCode == 5) {
                        deviceName = aidlOptions.getCountryCode();
                        msg = aidlOptions.getVersionName();
                    } else if (versionCode == -1) {
                        msg = aidlOptions.getAppKey();
                    }
                    AidlCallBack aidlCallBack = WidgetBindHelper.this.aidlCallBack.get();
                    if (aidlCallBack != null) {
                        aidlCallBack.onDataChanged(deviceName, msg, versionCode);
                    }
                } catch (RemoteException e) {
                    AppLog.errorWithThrowable("WidgetBindServiceHelper", "getWidgetStatus", e);
                }
            }
        });
        if (binder != null) {
            try {
                AppLog.info("WidgetBindServiceHelper", "getWidgetStatus ok");
                return binder.getVersionCode();
            } catch (RemoteException e) {
                AppLog.logException("getWidgetStatus", e);
                // A RemoteException gives 0, the same value as the not-yet-connected case.
                return 0;
            }
        }
        return 0;
    }

    /**
     * True only when an interface is held and its binder reports alive. After the remote process
     * dies this becomes false even though aidlOptions is still set.
     */
    public boolean isBinded() {
        IInterface iInterface = this.aidlOptions;
        boolean alive = iInterface != null && iInterface.asBinder() != null && this.aidlOptions.asBinder().isBinderAlive();
        AppLog.info("WidgetBindServiceHelper", "isBinded:" + alive);
        return alive;
    }

    /**
     * Calls clearData directly when connected, or defers that same call through ScanStartCallback.
     */
    public void scanStart(Context context) {
        AppLog.info("WidgetBindServiceHelper", "scanStart");
        AidlOptions binder = getBinder(context, ScanStartCallback.instance);
        if (binder != null) {
            try {
                AppLog.info("WidgetBindServiceHelper", "scanStart ok");
                binder.clearData();
            } catch (RemoteException e) {
                AppLog.logException("scanStart", e);
            }
        }
    }

    /**
     * Calls setMode(status) now when connected, or later through a SetWidgetStatusCallback
     * carrying the same status.
     */
    public void setWidgetStatus(Context context, int status) {
        AppLog.info("WidgetBindServiceHelper", "setWidgetStatus status:" + status);
        AidlOptions binder = getBinder(context, new SetWidgetStatusCallback(status));
        if (binder != null) {
            try {
                AppLog.info("WidgetBindServiceHelper", "setWidgetStatus ok");
                binder.setMode(status);
            } catch (RemoteException e) {
                AppLog.logException("setWidgetStatus", e);
            }
        }
    }

    /**
     * The death link and listener registration are removed while the binder may still be alive,
     * and only then is unbindService called; the isBinded checks skip remote calls to a dead
     * service. aidlOptions and the pending callback are cleared even when bound was false, so work
     * queued before this call never runs.
     */
    public void unBindService(Context context) {
        if (this.bound) {
            AppLog.warning("WidgetBindServiceHelper", "unBindService isBind true");
            this.bound = false;
            StringBuilder sb = new StringBuilder();
            sb.append("unBindService context:");
            sb.append(context);
            AppLog.info("DEVTEST", sb.toString());
            if (isBinded()) {
                // Unlinking first stops binderDied from starting a rebind after this deliberate
                // unbind.
                this.aidlOptions.asBinder().unlinkToDeath(this.deathRecipient, 0);
            }
            AidlCallBack aidlCallBack = this.aidlCallBack.get();
            if (aidlCallBack != null && isBinded()) {
                try {
                    this.aidlOptions.unregisterCallBack(aidlCallBack);
                } catch (RemoteException e) {
                    AppLog.logException("unRegistCallBack", e);
                }
            }
            // Must be the same connection object that was passed to bindService, otherwise the
            // binding is not matched.
            context.unbindService(this.connection);
        } else {
            AppLog.warning("WidgetBindServiceHelper", "unBindService isBind false");
        }
        this.aidlOptions = null;
        this.callback = null;
    }
}
