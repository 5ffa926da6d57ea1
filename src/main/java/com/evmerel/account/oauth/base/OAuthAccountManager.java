/*
 * Singleton bridge between an app and an external account app: it starts login through
 * AccountManager.addAccount, looks up the device account, launches a password-verify activity and
 * binds to the account app's AIDL service. On connection it sends the bind intent and then
 * registers mCallBack. Binder callbacks and disconnects write stat, msg and fromcontext into
 * accountVerifyInfoHashMap under the instance lock, serialise it to JSON, and post that string to
 * the change or verify listeners on the main thread. Registering a change listener or calling
 * verifyPasswordInfo binds the service; removing the last change listener unbinds it.
 */
package com.evmerel.account.oauth.base;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.evmerel.account.aidl.ConnectServiceAIDL;
import com.evmerel.account.aidl.IAccountCallBack;
import com.evmerel.account.base.OnAccountsChangeListener;
import com.evmerel.account.oauth.helper.MainThreadHandler;
import com.evmerel.account.oauth.base.command.AbsCommand;
import com.evmerel.account.oauth.base.command.CommandExecutor;

import common.log.util.Logger;
import com.evmerel.account.oauth.helper.BaseLib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.json.JSONTokener;

public class OAuthAccountManager {
    private static final String TAG = "OAuthAccountManager";
    /**
     * Volatile so that the double-checked locking in getInstance never hands out a reference to a
     * half-built manager.
     */
    private static volatile OAuthAccountManager instance;
    /**
     * Created lazily on the context's main looper by onServiceConnected if it is still null; it
     * runs the updateIntent and registerCallBack calls.
     */
    public Handler mHandler;
    /**
     * Activity that starts the verify screen; verifyPasswordInfo sets it, and it is cleared by
     * unRegistOnPasswordInfoVerifyListener and at the end of the seven-argument
     * verifyPasswordInfo.
     */
    public Activity mActivity;

    /**
     * Copy-on-write, so main-thread iteration works on a snapshot while other threads add or
     * remove listeners, without ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<OnAccountsChangeListener> OnAccountsChangeListeners = new CopyOnWriteArrayList();
    private CopyOnWriteArrayList<OnPasswordInfoVerifyListener> onPasswordInfoVerifyListeners = new CopyOnWriteArrayList();
    private ConnectServiceAIDL connectService;
    /**
     * Sent together with the package name when mCallBack is registered with the service.
     */
    public String mSignKey = "mSignKey";
    private Context mContext;
    /**
     * Intent of the most recent bindService call; onServiceConnected forwards it to the service,
     * and unbindService clears it.
     */
    private Intent mIntent;

    /**
     * Latest stat, msg and fromcontext values; the callbacks read and write it only while holding
     * the manager's lock.
     */
    public HashMap<String, String> accountVerifyInfoHashMap = new HashMap();

    /**
     * Callers set this to true after bindService whatever the bind result; unbindService calls
     * Context.unbindService only while it is true and then resets it.
     */
    public boolean mIsBind = false;
    /**
     * Holds the toString of the activity that last started a verification.
     */
    public String fromcontext = "";

    public ServiceConnection mserviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // asInterface wraps the binder in a proxy for calls to the remote service.
            OAuthAccountManager.this.connectService = ConnectServiceAIDL.Stub.asInterface(binder);
            Logger.d(OAuthAccountManager.TAG, "mCallBack:" + OAuthAccountManager.this.mCallBack + "mContext" + OAuthAccountManager.this.mContext + "connectService" + OAuthAccountManager.this.connectService + "mSignKey" + OAuthAccountManager.this.mSignKey);
            if (OAuthAccountManager.this.connectService != null) {
                if (OAuthAccountManager.this.mHandler == null) {
                    OAuthAccountManager.this.mHandler = new Handler(OAuthAccountManager.this.mContext.getMainLooper());
                }
                // Inside this anonymous class, this is the ServiceConnection object, not the
                // manager; the posted work itself runs later on the main thread.
                synchronized (this) {
                    OAuthAccountManager.this.mHandler.post(new Runnable() {
                        public void run() {
                            try {
                                // updateIntent runs before registerCallBack, and each call has its
                                // own try block, so a failure in the first still lets the callback
                                // register.
                                if (mIntent != null) {
                                    OAuthAccountManager.this.connectService.updateIntent(mIntent);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                OAuthAccountManager.this.connectService.registerCallBack(OAuthAccountManager.this.mContext.getPackageName(), OAuthAccountManager.this.mSignKey, OAuthAccountManager.this.mCallBack);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                Logger.d(OAuthAccountManager.TAG, "mCallBack:" + OAuthAccountManager.this.mCallBack);
            }
        }

        // Runs when the service process goes away; both listener lists receive a payload with stat
        // "-2" and msg and fromcontext set to "service_disconnected".
        public void onServiceDisconnected(ComponentName name) {
            Logger.warn(OAuthAccountManager.TAG, "---------onServiceDisconnected() enter--------");
            if (OAuthAccountManager.this.OnAccountsChangeListeners != null) {
                Logger.warn(OAuthAccountManager.TAG, "onServiceDisconnected, OnAccountsChangeListeners != null ");
                final String payload;
                synchronized (OAuthAccountManager.this) {
                    // A fresh map is used so that the payload carries only these three keys and
                    // nothing from earlier callbacks.
                    OAuthAccountManager.this.accountVerifyInfoHashMap = new HashMap();
                    OAuthAccountManager.this.accountVerifyInfoHashMap.put("stat", "-2");
                    OAuthAccountManager.this.accountVerifyInfoHashMap.put("msg", "service_disconnected");
                    OAuthAccountManager.this.accountVerifyInfoHashMap.put("fromcontext", "service_disconnected");
                    payload = OAuthAccountManager.jsonEnclose(OAuthAccountManager.this.accountVerifyInfoHashMap).toString();
                }
                // Posted to the main thread, so listeners always run there; the size check happens
                // at run time because listeners may be removed before the post runs.
                MainThreadHandler.getMainHandler().post(new Runnable() {
                    public void run() {
                        if ((OAuthAccountManager.this.OnAccountsChangeListeners != null) && (OAuthAccountManager.this.OnAccountsChangeListeners.size() > 0)) {
                            Iterator<OnAccountsChangeListener> IterableOnAccountsChangeListener = OAuthAccountManager.this.OnAccountsChangeListeners.iterator();
                            while (IterableOnAccountsChangeListener.hasNext()) {
                                OnAccountsChangeListener myLoginDataListener = (OnAccountsChangeListener) IterableOnAccountsChangeListener.next();
                                myLoginDataListener.onAccountsChanged(payload);
                                Logger.d(TAG, "--------onAccountsChange----------");
                            }
                        }
                    }
                });
            }

            if (OAuthAccountManager.this.onPasswordInfoVerifyListeners != null) {
                Logger.warn(OAuthAccountManager.TAG, "onServiceDisconnected, onPasswordInfoVerifyListeners != null");
                final String payload;
                synchronized (OAuthAccountManager.this) {
                    // The map is rebuilt again so the verify listeners get the same three-key
                    // disconnect payload, serialised under the lock.
                    OAuthAccountManager.this.accountVerifyInfoHashMap = new HashMap();
                    OAuthAccountManager.this.accountVerifyInfoHashMap.put("stat", "-2");
                    OAuthAccountManager.this.accountVerifyInfoHashMap.put("msg", "service_disconnected");
                    OAuthAccountManager.this.accountVerifyInfoHashMap.put("fromcontext", "service_disconnected");
                    payload = OAuthAccountManager.jsonEnclose(OAuthAccountManager.this.accountVerifyInfoHashMap).toString();
                }
                MainThreadHandler.getMainHandler().post(new Runnable() {
                    public void run() {
                        if ((OAuthAccountManager.this.onPasswordInfoVerifyListeners != null) && (OAuthAccountManager.this.onPasswordInfoVerifyListeners.size() > 0)) {
                            Iterator<OnPasswordInfoVerifyListener> IterablePasswordInfoVerifyListeners = OAuthAccountManager.this.onPasswordInfoVerifyListeners.iterator();
                            while (IterablePasswordInfoVerifyListeners.hasNext()) {
                                OnPasswordInfoVerifyListener myPasswordInfoVerifyListeners = (OnPasswordInfoVerifyListener) IterablePasswordInfoVerifyListeners.next();
                                myPasswordInfoVerifyListeners.onPasswordInfoVerifyResult(payload);
                                Logger.d(TAG, "--------onAccountsChange----------");
                            }
                        }
                    }
                });
            }
        }
    };
    /**
     * Binder stub that the service calls back into; its methods run on binder threads, so shared
     * state is touched only under the manager's lock.
     */
    public IAccountCallBack.Stub mCallBack = new IAccountCallBack.Stub() {
        public void onAccountsChange(int stat, String msg, String fromcontext) {
            Logger.d(TAG, "onAccountsChange" + stat + msg + "fromcontext" + fromcontext);
            // Both binder callbacks write into the one shared map under the instance lock, and the
            // payload is serialised before posting, so listeners receive this callback's values.
            final String payload;
            synchronized (OAuthAccountManager.this) {
                // stat is stored as text, so stat 0 appears as "0" in the JSON. A null msg here
                // stays null in the map, whereas onAccountVerifyResult stores the text "null".
                OAuthAccountManager.this.accountVerifyInfoHashMap.put("stat", String.valueOf(stat));
                OAuthAccountManager.this.accountVerifyInfoHashMap.put("msg", msg);
                OAuthAccountManager.this.accountVerifyInfoHashMap.put("fromcontext", fromcontext);
                payload = jsonEnclose(OAuthAccountManager.this.accountVerifyInfoHashMap).toString();
            }
            if (OAuthAccountManager.this.OnAccountsChangeListeners == null) {
                return;
            }
            Logger.d(TAG, "onAccountsChange" + OAuthAccountManager.this.OnAccountsChangeListeners.size());
            MainThreadHandler.getMainHandler().post(new Runnable() {
                public void run() {
                    if ((OAuthAccountManager.this.OnAccountsChangeListeners != null) && (OAuthAccountManager.this.OnAccountsChangeListeners.size() > 0)) {
                        Iterator<OnAccountsChangeListener> IterableOnAccountsChangeListener = OAuthAccountManager.this.OnAccountsChangeListeners.iterator();
                        while (IterableOnAccountsChangeListener.hasNext()) {
                            OnAccountsChangeListener myLoginDataListener = (OnAccountsChangeListener) IterableOnAccountsChangeListener.next();
                            // Every listener gets the payload serialised above.
                            myLoginDataListener.onAccountsChanged(payload);
                            Logger.d(TAG, "--------onAccountsChange----------");
                        }
                    }
                }
            });
        }

        // Info results are ignored; no listener receives them.
        public void onAccountInfoResult(String name, String openId, String token, boolean result) {
        }

        // Verify results go only to the password-verify listeners, never to the account-change
        // listeners.
        public void onAccountVerifyResult(int stat, String msg, String fromcontext) {
            Logger.d(TAG, "onAccountVerifyResult\t" + stat + "\t" + msg + "\t" + fromcontext);
            final String payload;
            synchronized (OAuthAccountManager.this) {
                OAuthAccountManager.this.accountVerifyInfoHashMap.put("stat", String.valueOf(stat));
                // String.valueOf turns a null msg into the four-character text "null" rather than
                // JSON null.
                OAuthAccountManager.this.accountVerifyInfoHashMap.put("msg", String.valueOf(msg));
                OAuthAccountManager.this.accountVerifyInfoHashMap.put("fromcontext", fromcontext);
                payload = jsonEnclose(OAuthAccountManager.this.accountVerifyInfoHashMap).toString();
            }
            if (OAuthAccountManager.this.onPasswordInfoVerifyListeners == null) {
                return;
            }
            Logger.d(TAG, "onAccountsChange" + OAuthAccountManager.this.onPasswordInfoVerifyListeners.size());
            MainThreadHandler.getMainHandler().post(new Runnable() {
                public void run() {
                    if ((OAuthAccountManager.this.onPasswordInfoVerifyListeners != null) && (OAuthAccountManager.this.onPasswordInfoVerifyListeners.size() > 0)) {
                        Iterator<OnPasswordInfoVerifyListener> IterablePasswordInfoVerifyListeners = OAuthAccountManager.this.onPasswordInfoVerifyListeners.iterator();
                        while (IterablePasswordInfoVerifyListeners.hasNext()) {
                            OnPasswordInfoVerifyListener myPasswordInfoVerifyListeners = (OnPasswordInfoVerifyListener) IterablePasswordInfoVerifyListeners.next();
                            myPasswordInfoVerifyListeners.onPasswordInfoVerifyResult(payload);
                            Logger.d(TAG, "--------onAccountsChange----------");
                        }
                    }
                }
            });
        }
    };

    /**
     * Keeps the application context, so the singleton holds no activity, and passes that context
     * to BaseLib.initSdk.
     */
    private OAuthAccountManager(Context context) {
        this.mContext = context.getApplicationContext();
        BaseLib.initSdk(mContext);
    }

    /**
     * Stores the intent before binding so that onServiceConnected can forward it; it returns the
     * framework's bind result and leaves mIsBind to the caller.
     */
    private boolean bindService(Intent intent) {
        this.mIntent = intent;
        boolean bound = this.mContext.bindService(intent, this.mserviceConnection, Context.BIND_AUTO_CREATE);
        return bound;
    }

    /**
     * The context is used only by the first call that creates the instance; later calls ignore
     * their argument.
     */
    public static OAuthAccountManager getInstance(Context context) {
        if (instance == null) {
            synchronized (OAuthAccountManager.class) {
                if (instance == null) {
                    instance = new OAuthAccountManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Recursively turns maps into JSON objects and array lists into JSON arrays;
     * on failure the exception message is returned instead.
     */
    public static Object jsonEnclose(Object object) {
        try {
            if (object instanceof Map) {
                // The entries are cast as a HashMap and the keys as Strings; each value is
                // converted recursively, so nested maps and lists become JSONObject and JSONArray.
                Iterator IterableObject = ((HashMap) object).entrySet().iterator();
                JSONStringer stringer = new JSONStringer().object();
                while (IterableObject.hasNext()) {
                    Map.Entry element = (Map.Entry) IterableObject.next();
                    stringer.key(((String) element.getKey())).value(jsonEnclose(element.getValue()));
                }
                stringer.endObject();
                // The built text is parsed back into a JSONObject; for example, a map holding stat
                // "1" becomes the text {"stat":"1"} and then an object with that one key.
                return new JSONObject(new JSONTokener(stringer.toString()));
            } else if (object instanceof ArrayList) {
                ArrayList arrayList = (ArrayList) object;
                JSONStringer arrayStringer = new JSONStringer().array();
                for (int i = 0; i < arrayList.size(); i++) {
                    arrayStringer.value(jsonEnclose(arrayList.get(i)));
                }
                arrayStringer.endArray();
                // The array is stored in object and returned at the end; any value that is neither
                // a map nor a list comes back unchanged.
                object = new JSONArray(new JSONTokener(arrayStringer.toString()));
            }
        } catch (Exception e) {
            object = e.getMessage();
        }
        return object;
    }


    /**
     * Synchronized on the manager; any exception from unbinding is swallowed, and mIntent and
     * mIsBind are reset in every case.
     */
    private synchronized void unbindService() {
        try {
            if (this.mIsBind) {
                this.mContext.unbindService(this.mserviceConnection);
            }
        } catch (Exception e) {

        }
        this.mIntent = null;
        this.mIsBind = false;
    }

    public void accountLogin(String pkgName, String fromDetail, String loginJumpPage, Activity activity, String fromContext, String appId, boolean useNewTask) {
        // A null or empty package name aborts silently; a missing fromDetail falls back to the
        // package name.
        if ((pkgName == null) || (TextUtils.isEmpty(pkgName)) || (pkgName == "")) {
            return;
        }
        if ((fromDetail == null) || (TextUtils.isEmpty(fromDetail)) || (fromDetail == "")) {
            fromDetail = pkgName;
        }
        // activity must be non-null, because it is dereferenced here and also passed to
        // AccountManager.
        Logger.d(TAG, "pkgName" + pkgName + "fromDetail" + fromDetail + "activity" + activity.toString());
        AccountManager accountManager = AccountManager.get(activity);
        Bundle bundle = new Bundle();
        bundle.putString("loginpkgName", pkgName);
        bundle.putString("fromDetail", fromDetail);
        bundle.putString("fromcontext", fromContext);
        bundle.putString("loginJumpPage", loginJumpPage);
        bundle.putString("appId", appId);
        bundle.putBoolean("useNewTask", useNewTask);
        // The bundle goes to the authenticator as addAccount options; passing the activity lets
        // AccountManager start the login screen from it, and the returned future is discarded
        // because no callback is given.
        accountManager.addAccount("BBKOnLineService", null, null, bundle, activity, null, null);
    }

    public void accountLogin(String pkgName, String fromDetail, String loginJumpPage, Activity activity, String appId, boolean useNewTask) {
        Logger.d(TAG, "accountLogin");
        // Uses activity.toString() as fromContext, the same kind of identity string that the
        // verify methods store in fromcontext.
        accountLogin(pkgName, fromDetail, loginJumpPage, activity, activity.toString(), appId, useNewTask);
    }

    public Account getNativeAccount() {
        if (this.mContext == null) {
            throw new IllegalArgumentException("Context is null");
        }
        AccountManager accountManager = AccountManager.get(this.mContext);
        // Returns the first account of this type, or null when the device has none.
        Account[] accounts = accountManager.getAccountsByType("BBKOnLineService");
        if ((accounts != null) && (accounts.length > 0)) {
            Logger.d(TAG, "accounts" + accounts.length + "am" + accountManager.getAccounts().length);
            return accounts[0];
        }
        return null;
    }

    public int getVersion(Context context) {
        try {
            // Reads the versionCode of the account package; if the lookup fails for any reason,
            // such as the package being absent, it returns 1.
            int version = context.getPackageManager().getPackageInfo("com.evmerel.account", 0).versionCode;
            Logger.d(TAG, "version" + version);
            return version;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 1;
    }


    public AbsCommand isLogin(OnAccountsLoginListener listener) {
        // Delegates to CommandExecutor and returns the command it creates, so the result arrives
        // asynchronously through the listener.
        return CommandExecutor.isLogin(listener);
    }

    public boolean isLogin() {
        // Synchronous check: true exactly when getNativeAccount finds an account of the type.
        Account account = getNativeAccount();
        return account != null;
    }

    public void registeOnAccountsChangeListeners(OnAccountsChangeListener listener) {

        Intent serviceIntent = new Intent("com.evmerel.account.aidlService");
        serviceIntent.setPackage("com.evmerel.account");
        // Binds on every call, even if already bound, and marks mIsBind true whether or not
        // binding succeeded; a null listener is not added, but the bind still happens.
        bindService(serviceIntent);
        this.mIsBind = true;
        if ((listener != null) && (!this.OnAccountsChangeListeners.contains(listener))) {
            this.OnAccountsChangeListeners.add(listener);
        }

    }

    public void registeOnPasswordInfoVerifyListener(OnPasswordInfoVerifyListener listener) {
        // Only adds to the list and never binds; verify results arrive only once a change-listener
        // registration or verifyPasswordInfo has bound the service.
        if ((listener != null) && (!this.onPasswordInfoVerifyListeners.contains(listener))) {
            this.onPasswordInfoVerifyListeners.add(listener);
        }
        Logger.d(TAG, "onPasswordInfoVerifyListeners.size(): " + this.onPasswordInfoVerifyListeners.size());
    }

    /**
     * Unbinds only when no change listeners remain registered.
     */
    public void unRegistOnAccountsChangeListeners(OnAccountsChangeListener listener) {
        if (listener != null) {
            this.OnAccountsChangeListeners.remove(listener);
        }
        // Even a null listener argument reaches this check, so the service is unbound whenever the
        // change list is empty.
        if (this.OnAccountsChangeListeners.isEmpty()) {
            unbindService();
        }
    }

    public void unRegistOnPasswordInfoVerifyListener(OnPasswordInfoVerifyListener listener) {
        Logger.d(TAG, "unRegistOnPasswordInfoVerifyListener.size(): ");
        if (listener != null) {
            this.onPasswordInfoVerifyListeners.remove(listener);
        }
        // Clears the stored activity. Unbinding depends on the change-listener list, so remaining
        // verify listeners do not keep the service bound.
        this.mActivity = null;
        if (this.OnAccountsChangeListeners.isEmpty()) {
            unbindService();
        }
    }

    public void verifyPasswordInfo(int verifyType, String pkgName, Activity activity, CharSequence verifyTips, boolean newTask) {
        Logger.d(TAG, "verifyType:" + verifyType);
        // A null activity reuses the previously stored mActivity; if there is none, nothing
        // happens.
        if (activity != null) {
            this.mActivity = activity;
        }
        if (this.mActivity == null) {
            return;
        }
        Logger.d(TAG, "verifyType:" + verifyType + "mActivity" + this.mActivity + "mContext" + this.mContext);
        Intent intent = new Intent();
        // Only verifyType 1 adds the tokeninvalid marker; every other value launches the same
        // activity without it.
        if (verifyType == 1) {
            intent.putExtra("from", "tokeninvalid");
        }
        Intent serviceIntent = new Intent("com.evmerel.account.aidlService");
        serviceIntent.setPackage("com.evmerel.account");
        // pkgName must be non-null because equals is called on it.
        if (pkgName.equals("com.android.packageinstaller")) {
            intent.putExtra("pkgName", pkgName);
            // FLAG_ACTIVITY_NO_HISTORY is applied only for the package installer.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        }
        // The activity's toString is stored and also sent to the verify activity as the
        // fromcontext extra.
        this.fromcontext = this.mActivity.toString();
        intent.putExtra("fromcontext", this.fromcontext);
        intent.putExtra("verifytips", verifyTips);
        intent.setClassName("com.evmerel.account", "com.evmerel.account.activity.AccountVerifyActivity");
        try {
            // Without a verify activity to open, the service is not rebound either
            if (intent.resolveActivity(this.mContext.getPackageManager()) == null) {
                return;
            }
            if (newTask) {
                // The new task opens with no animation on display 0.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ActivityOptions options = ActivityOptions.makeCustomAnimation(this.mContext, 0, 0);
                options.setLaunchDisplayId(0);
                this.mActivity.startActivity(intent, options.toBundle());
            } else {
                this.mActivity.startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Unbinding first makes the bind below start a fresh connection, so onServiceConnected
        // runs again and re-registers mCallBack; this step is reached even if startActivity threw.
        unbindService();
        boolean bound = bindService(serviceIntent);
        Logger.info(TAG, "bind result: " + bound);
        this.mIsBind = true;
    }

    public void verifyPasswordInfo(Activity activity, String fromContext, int verifyType, Boolean noHistory, String verifyTips, String verifyContent, String verifyHint) {
        // A null activity aborts; noHistory must also be non-null because it is unboxed when
        // tested.
        if (activity == null) {
            return;
        }
        this.mActivity = activity;
        Logger.d(TAG, "verifyType:" + verifyType + "mActivity" + this.mActivity);
        Intent intent = new Intent();
        intent.putExtra("pkgName", activity.getPackageName());
        intent.putExtra("fromcontext", fromContext);
        intent.putExtra("verifyType", verifyType);
        intent.putExtra("verifytips", verifyTips);
        intent.putExtra("verifyContent", verifyContent);
        intent.putExtra("verifyHint", verifyHint);
        if (noHistory) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        }
        // The stored fromcontext is the activity's toString, while the extra sent to the activity
        // carries the caller's fromContext argument.
        this.fromcontext = this.mActivity.toString();
        intent.setClassName("com.evmerel.account", "com.evmerel.account.activity.AccountVerifyActivity");
        try {
            // If the launch throws, the method returns before binding, and mActivity keeps the
            // given activity.
            this.mActivity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        Intent serviceIntent = new Intent("com.evmerel.account.aidlService");
        serviceIntent.setPackage("com.evmerel.account");
        // Unlike the five-argument overload, this binds without unbinding first, then clears
        // mActivity.
        bindService(serviceIntent);
        this.mIsBind = true;
        this.mActivity = null;
    }
}
