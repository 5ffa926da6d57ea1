/*
 * Client for a bound scan-trigger service. Public calls become Messages posted through
 * sendToHandler to one lazily created background thread, where TriggerHandler runs them one at a
 * time. Config requests carry a JSON Bundle plus the caller's callback hash code in arg1; the
 * callback waits in callbacks until the request is forwarded, wrapped in ResultCallbackAdapter.
 * While no service is connected, handlers queue a copy of the message in pendingMessages and bind;
 * the connect message sets scanService and replays that queue. Each message posted through
 * sendToHandler restarts an idle timer whose expiry unbinds and ends the thread.
 */
package scan.impl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import app.find.log.FindLogUtil;

import com.vivo.aiengine.find.device.sdk.IScanTrigger;
import com.vivo.aiengine.find.device.sdk.ScanTrigger;
import com.vivo.aiengine.find.device.sdk.SdkInfo;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import scan.model.BleScanFilter;
import scan.model.ScanResultCallback;
import scan.model.WifiScanFilter;

public class ScanTriggerImpl extends ScanTrigger implements ServiceConnection {
    /**
     * Values of Message.what dispatched by TriggerHandler; codes 1, 4 and 5 are used there as bare
     * numbers.
     */
    private static final int ACTION_BLE_SCAN = 8;
    private static final int ACTION_BLE_UN_SCAN = 9;
    private static final int ACTION_QUIT_SCAN = 2;
    private static final int ACTION_STOP_BIND_SERVICE = 3;
    private static final int ACTION_WIFI_SCAN = 10;
    private static final int ACTION_WIFI_UN_SCAN = 11;

    /**
     * Keyed by the callback's hashCode, which travels in Message.arg1. A second callback with an
     * equal hash replaces the first entry. An entry leaves when its request is forwarded to the
     * service or when sendToHandler refuses it.
     */
    public ConcurrentHashMap<Integer, ScanResultCallback> callbacks = new ConcurrentHashMap<>();
    public Context context;
    public Handler handler;
    /**
     * Guards creation and teardown of handler, which caller threads and the handler thread both
     * reach.
     */
    public final Object lock = new Object();
    /**
     * Within this class it is only touched on the handler thread, so the list needs no lock. It
     * holds copies, not the dispatched messages themselves.
     */
    public LinkedList<Message> pendingMessages = new LinkedList<>();

    /**
     * Assigned on the handler thread, but onServiceDisconnected also clears it from the binding
     * callback thread.
     */
    public IScanTrigger scanService;

    /**
     * Set when a bind is requested and cleared on idle unbind.
     */
    private boolean bound;

    public ScanTriggerImpl(Context context) {
        this.context = context;
    }

    /**
     * Runs on the HandlerThread started by sendToHandler, so every handle method below executes
     * serially on that one thread.
     */
    public class TriggerHandler extends Handler {
        public TriggerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            if (message != null) {
                switch (message.what) {
                    case 1:
                        ScanTriggerImpl.this.handleTriggerScan(message);
                        return;
                    case ScanTriggerImpl.ACTION_QUIT_SCAN /*2*/:
                        ScanTriggerImpl.this.handleQuitScan(message);
                        return;
                    case ScanTriggerImpl.ACTION_STOP_BIND_SERVICE /*3*/:
                        ScanTriggerImpl.this.handleUnbindScanService(message);
                        return;
                    // Code 4 comes from onServiceConnected. An obj that is not an IBinder is
                    // ignored.
                    case 4:
                        ScanTriggerImpl scanTriggerImpl = ScanTriggerImpl.this;
                        Object payload = message.obj;
                        if (payload instanceof IBinder) {
                            scanTriggerImpl.handleBindServiceConnect((IBinder) payload);
                            return;
                        }
                        return;
                    case 5:
                        ScanTriggerImpl.this.handleUnbindService(message);
                        return;
                    // The four config codes share one method and differ only in the action string
                    // passed to the service's request call.
                    case ScanTriggerImpl.ACTION_BLE_SCAN /*8*/:
                        ScanTriggerImpl.handleTriggerScan(ScanTriggerImpl.this, message, "ACTION_REGISTER_BLE_TRIGGER");
                        return;
                    case ScanTriggerImpl.ACTION_BLE_UN_SCAN /*9*/:
                        ScanTriggerImpl.handleTriggerScan(ScanTriggerImpl.this, message, "ACTION_UNREGISTER_BLE_TRIGGER");
                        return;
                    case ScanTriggerImpl.ACTION_WIFI_SCAN /*10*/:
                        ScanTriggerImpl.handleTriggerScan(ScanTriggerImpl.this, message, "ACTION_REGISTER_WIFI_TRIGGER");
                        return;
                    case ScanTriggerImpl.ACTION_WIFI_UN_SCAN /*11*/:
                        ScanTriggerImpl.handleTriggerScan(ScanTriggerImpl.this, message, "ACTION_UNREGISTER_WIFI_TRIGGER");
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Looper recycles a Message after handleMessage returns, so a message kept for later must be
     * copied. Only what, arg1, arg2 and obj are carried over, and obtainMessage targets this
     * handler, so a replay reaches the same dispatch.
     */
    public final Message copyMessage(Message message) {
        Message copy = this.handler.obtainMessage();
        copy.what = message.what;
        copy.arg1 = message.arg1;
        copy.arg2 = message.arg2;
        copy.obj = message.obj;
        return copy;
    }

    /**
     * Null or empty values are left out of the object, and JSON errors are dropped.
     */
    public final void putIfNotEmpty(String key, String value, JSONObject object) {
        if (!TextUtils.isEmpty(value)) {
            try {
                object.put(key, value);
            } catch (JSONException ignored) {
            }
        }
    }

    @Override
    public void addBleScanConfig(List<BleScanFilter> filters, ScanResultCallback scanResultCallback) {
        JSONArray configArray = new JSONArray();
        JSONObject root = new JSONObject();
        for (BleScanFilter filter : filters) {
            // Any filter without a uuid ends the whole call with false before anything is stored
            // or sent; objects already built for earlier filters are discarded.
            if (TextUtils.isEmpty(filter.uuid) && TextUtils.isEmpty(null)) {
                scanResultCallback.onResult(false);
                return;
            }
            JSONObject config = new JSONObject();
            if (!TextUtils.isEmpty(filter.uuid)) {
                putIfNotEmpty("uuid", filter.uuid, config);
            } else {
                putIfNotEmpty("manufacturerID", null, config);
                try {
                    config.putOpt("manufacturerData", null);
                } catch (JSONException ignored) {
                }
            }
            putIfNotEmpty("manufacturerDataArg", FindLogUtil.encode(null), config);
            putIfNotEmpty("manufacturerMaskArg", FindLogUtil.encode(null), config);
            putIfNotEmpty("name_regex", null, config);
            putIfNotEmpty("mac", null, config);
            putIfNotEmpty("custom_data", null, config);
            putIfNotEmpty("package", this.context.getPackageName(), config);
            // putOpt skips null values. These constant flags are always written as false.
            Boolean screenOffEnable = Boolean.FALSE;
            try {
                config.putOpt("screen_off_enable", screenOffEnable);
            } catch (JSONException ignored) {
            }
            // The filter's primitive fields autobox to non-null values, so ignore_time, min_rssi,
            // include_connected and priority are always present.
            Boolean ignoreTime = filter.ignoreTime;
            try {
                config.putOpt("ignore_time", ignoreTime);
            } catch (JSONException ignored) {
            }
            Integer minRssi = filter.minRssi;
            try {
                config.putOpt("min_rssi", minRssi);
            } catch (JSONException ignored) {
            }
            Boolean gameMode = Boolean.FALSE;
            try {
                config.putOpt("game_mode", gameMode);
            } catch (JSONException ignored) {
            }
            Boolean includeConnected = filter.includeConnected;
            try {
                config.putOpt("include_connected", includeConnected);
            } catch (JSONException ignored) {
            }
            Boolean keyguardScan = Boolean.FALSE;
            try {
                config.putOpt("keyguardScan", keyguardScan);
            } catch (JSONException ignored) {
            }
            Integer priority = filter.priority;
            try {
                config.putOpt("priority", priority);
            } catch (JSONException ignored) {
            }
            configArray.put(config);
        }
        // Example: one filter with uuid "u1", minRssi -70 and priority 2 yields
        // {"ble_scan_config":[{"uuid":"u1","package":<app>,"screen_off_enable":false,"ignore_time":…,"min_rssi":-70,"game_mode":false,"include_connected":…,"keyguardScan":false,"priority":2}]},
        // plus whatever the encoded fields produce. An empty list sends an empty array.
        try {
            root.put("ble_scan_config", configArray);
        } catch (JSONException ignored) {
        }
        String configJson = root.toString();
        Bundle bundle = new Bundle();
        bundle.putString("k_ble_config_change", configJson);
        int hashCode = scanResultCallback.hashCode();
        // The callback is stored before the message is sent, so the handler can find it. A
        // refused request is answered with false at once and leaves no entry.
        this.callbacks.put(Integer.valueOf(hashCode), scanResultCallback);
        if (!sendToHandler(8, hashCode, 0, bundle)) {
            this.callbacks.remove(Integer.valueOf(hashCode));
            scanResultCallback.onResult(false);
        }
    }

    @Override
    public void addWifiScanConfig(List<WifiScanFilter> filters, ScanResultCallback scanResultCallback) {
        JSONArray configArray = new JSONArray();
        JSONObject root = new JSONObject();
        for (WifiScanFilter filter : filters) {
            JSONObject config = new JSONObject();
            // A null list element throws here, before any callback is stored.
            Objects.requireNonNull(filter);
            putIfNotEmpty("SSID_regex", null, config);
            putIfNotEmpty("custom_data", null, config);
            putIfNotEmpty("package", this.context.getPackageName(), config);
            Boolean fiveG = Boolean.FALSE;
            try {
                config.putOpt("5g", fiveG);
            } catch (JSONException ignored) {
            }
            Boolean gameMode = Boolean.FALSE;
            try {
                config.putOpt("game_mode", gameMode);
            } catch (JSONException ignored) {
            }
            Integer priority = 0;
            try {
                config.putOpt("priority", priority);
            } catch (JSONException ignored) {
            }
            // WifiScanFilter has no fields, so every filter adds an identical object. Two filters
            // give two copies of {"package":<app>,"5g":false,"game_mode":false,"priority":0}.
            configArray.put(config);
        }
        try {
            root.put("wifi_scan_config", configArray);
        } catch (JSONException ignored) {
        }
        String configJson = root.toString();
        Bundle bundle = new Bundle();
        bundle.putString("k_wifi_config_change", configJson);
        int hashCode = scanResultCallback.hashCode();
        this.callbacks.put(Integer.valueOf(hashCode), scanResultCallback);
        if (!sendToHandler(10, hashCode, 0, bundle)) {
            this.callbacks.remove(Integer.valueOf(hashCode));
            scanResultCallback.onResult(false);
        }
    }

    /**
     * Chooses which package hosts the service, then binds with this object as the connection. It
     * is called once for every request queued while disconnected.
     */
    public final void bindScanService() {
        String servicePackage = "com.vivo.connbase";
        // Stays 0, selecting the fallback package, when the first package is missing
        // (NameNotFoundException) or is neither a system app nor signed like "android"
        // (checkSignatures returns 0 on a match).
        int useConnBase = 0;
        try {
            PackageInfo packageInfo = this.context.getPackageManager().getPackageInfo(servicePackage, 0);
            if (packageInfo != null) {
                ApplicationInfo applicationInfo = packageInfo.applicationInfo;
                if (applicationInfo != null) {
                    int flags = applicationInfo.flags;
                    // System app, updated system app, or signed with the platform key
                    if ((flags & 1) != 0 || (flags & 128) != 0 || this.context.getPackageManager().checkSignatures("android", servicePackage) == 0) {
                        useConnBase = 1;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        if (useConnBase == 0) {
            servicePackage = "com.vivo.aiengine";
        }
        Intent intent = new Intent("com.vivo.aiengine.finddevice.sdk.TRIGGER_SCAN_SERVICE");
        // setPackage makes the intent explicit, so only the chosen package can answer the bind.
        intent.setPackage(servicePackage);
        try {
            // A failed bind is swallowed, so queued requests wait until a later connect.
            this.bound = true;
            this.context.bindService(intent, this, Context.BIND_AUTO_CREATE);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder binder) {
        // Hands the binder to the handler thread so scanService is assigned there. This also
        // restarts the idle timer.
        sendToHandler(4, 0, 0, binder);
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        // scanService is cleared at once on this thread and again when code 5 runs. Code 5 never
        // creates a handler.
        sendToHandler(5, 0, 0, null);
        this.scanService = null;
    }

    @Override
    public void quitScan() {
        // Besides asking the service to quit, this shortens the idle timer to 2 seconds.
        sendToHandler(2, 0, 0, null);
    }

    @Override
    public void triggerBleAndWifiScan(long duration) {
        // The scan type travels in arg1 and the what code stays 1, so this 3 never collides with
        // the idle-unbind code 3.
        sendTriggerDelayed(3, duration);
    }

    @Override
    public void triggerBleScan(long duration) {
        sendTriggerDelayed(1, duration);
    }

    @Override
    public void triggerWifiScan(long duration) {
        sendTriggerDelayed(2, duration);
    }

    public final void sendTriggerDelayed(int scanType, long duration) {
        // The duration rides in obj as a Long, which is the type handleTriggerScan(Message) checks
        // for.
        sendToHandler(1, scanType, 0, Long.valueOf(duration));
    }

    /**
     * Returns false only when a context is set and the reported service version is below 0.
     * Otherwise it returns true, even when no handler could be made and nothing was posted.
     */
    public final boolean sendToHandler(int what, int arg1, int arg2, Object obj) {
        if (this.context != null && SdkInfo.getScanServiceVersion(this.context) < 0) {
            return false;
        }
        synchronized (this.lock) {
            // Every code except 5 starts a new thread when none exists.
            if (this.handler == null && what != 5) {
                HandlerThread handlerThread = new HandlerThread("TriggerImpl" + System.currentTimeMillis());
                handlerThread.start();
                Looper looper = handlerThread.getLooper();
                // With a null looper the handler stays null, and the message is silently dropped.
                if (looper != null) {
                    this.handler = new TriggerHandler(looper);
                }
            }
            if (this.handler != null) {
                this.handler.obtainMessage(what, arg1, arg2, obj).sendToTarget();
                // Schedule unbinding after a period of inactivity
                long timeout = 20000;
                // Example: a scan request at t=0 and quitScan at t=5 s unbind at t=7 s. Without
                // the quit, the unbind comes at t=20 s.
                if (what == 2) {
                    timeout = 2000;
                }
                // Removing first keeps exactly one pending idle message, timed from the latest
                // post.
                this.handler.removeMessages(3);
                this.handler.sendEmptyMessageDelayed(3, timeout);
            }
        }
        return true;
    }

    /**
     * Looks up the caller's callback by the hash code in arg1. A message whose obj is not a Bundle
     * is ignored.
     */
    public static void handleTriggerScan(ScanTriggerImpl scanTrigger, Message message, String action) {
        Objects.requireNonNull(scanTrigger);
        if (message.obj instanceof Bundle) {
            Bundle bundle = (Bundle) message.obj;
            ScanResultCallback callback = scanTrigger.callbacks.get(message.arg1);
            if (scanTrigger.scanService != null) {
                // The entry is removed only once the request is actually sent. While the request
                // waits in pendingMessages, the callback stays in the map.
                scanTrigger.callbacks.remove(message.arg1);
                try {
                    scanTrigger.scanService.request(scanTrigger.context.getPackageName(), action, bundle, new ResultCallbackAdapter(scanTrigger, callback));
                } catch (Exception exception) {
                    // A failed remote call reports false. With a null callback,
                    // ResultCallbackAdapter drops the service's later answer.
                    if (callback != null) {
                        callback.onResult(false);
                    }
                }
            } else {
                // Queued and replayed after connect, which runs this method again with the same
                // arg1.
                Message copy = scanTrigger.copyMessage(message);
                scanTrigger.pendingMessages.add(copy);
                scanTrigger.bindScanService();
            }
        }
    }

    /**
     * Remote failures are ignored here, and no caller is told.
     */
    private void handleTriggerScan(Message message) {
        long duration;
        if (message != null && message.obj instanceof Long) {
            int scanType = message.arg1;
            duration = ((Long) message.obj).longValue();
            if (this.scanService != null) {
                try {
                    this.scanService.triggerScan(this.context.getPackageName(), scanType, duration, null);
                } catch (Exception exception) {
                }
            } else {
                Message copy = copyMessage(message);
                this.pendingMessages.add(copy);
                bindScanService();
            }
        }
    }

    private void handleBindServiceConnect(IBinder binder) {
        try {
            // A binder whose conversion throws leaves scanService unchanged.
            this.scanService = IScanTrigger.Stub.asInterface(binder);
        } catch (Exception ignored) {
        }
        this.pendingMessages.size();
        // Replays go to the back of the handler queue in the order they arrived. With scanService
        // now set, each one reaches the service instead of being queued again.
        Iterator<Message> iterator = this.pendingMessages.iterator();
        while (iterator.hasNext()) {
            Message message = iterator.next();
            this.handler.sendMessage(message);
            iterator.remove();
        }
    }

    private void handleQuitScan(Message message) {
        // Without a connection the quit is simply dropped; unlike scan requests, it is not queued.
        if (this.scanService != null) {
            try {
                this.scanService.quitScan(this.context.getPackageName(), null);
            } catch (Exception exception) {
            }
        }
    }

    private void handleUnbindService(Message message) {
        // The bound flag is left set, so the idle unbind still calls unbindService later.
        this.scanService = null;
    }

    /**
     * Runs when the idle timer fires. It releases the binding at most once per bind, because bound
     * is reset.
     */
    private void handleUnbindScanService(Message message) {
        if (this.bound) {
            this.bound = false;
            try {
                this.context.unbindService(this);
            } catch (Exception ignored) {
            }
        }
        this.scanService = null;
        synchronized (this.lock) {
            // A pending idle message means a request arrived meanwhile, so the thread is kept.
            if (this.handler != null && !this.handler.hasMessages(ACTION_STOP_BIND_SERVICE)) {
                // quitSafely lets messages already due run before the thread ends. The next
                // sendToHandler call then starts a fresh thread.
                this.handler.getLooper().quitSafely();
                this.handler = null;
            }
        }
    }

    @Override
    public void removeBleScanConfig(ScanResultCallback scanResultCallback) {
        // An empty Bundle is still needed, because handleTriggerScan ignores messages whose obj is
        // not a Bundle.
        Bundle bundle = new Bundle();
        int hashCode = scanResultCallback.hashCode();
        this.callbacks.put(Integer.valueOf(hashCode), scanResultCallback);
        if (!sendToHandler(9, hashCode, 0, bundle)) {
            this.callbacks.remove(Integer.valueOf(hashCode));
            scanResultCallback.onResult(false);
        }
    }

    @Override
    public void removeWifiScanConfig(ScanResultCallback scanResultCallback) {
        // Follows the same path as removeBleScanConfig, sent with code 11.
        Bundle bundle = new Bundle();
        int hashCode = scanResultCallback.hashCode();
        this.callbacks.put(Integer.valueOf(hashCode), scanResultCallback);
        if (!sendToHandler(11, hashCode, 0, bundle)) {
            this.callbacks.remove(Integer.valueOf(hashCode));
            scanResultCallback.onResult(false);
        }
    }
}
