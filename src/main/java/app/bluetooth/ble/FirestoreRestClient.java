/*
 * Collects a request payload, adds device, app, user and environment details, and queues the
 * result as JSON for an HTTP post task. handle() adds caller data to the payload, and matches()
 * sets queue size limits in shared preferences. report() serializes everything, stores it in a
 * per-key cache queue and posts a PostRequestTask on a per-key HandlerThread kept in
 * AppIdStore.threads. report() then clears both payload and context, so each instance sends once,
 * and matches() returns false after that.
 */
package app.bluetooth.ble;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import app.core.DebugLog;
import app.core.ErrorCodes;
import app.core.ErrorInfo;
import app.ipc.BinaryUtils;
import app.store2.AppIdStore;
import app.store2.RequestParams;
import app.store2.ResultCallback;
import app.store.cache.CacheQueue;
import app.network.json.JsonSerializer;
import app.network.post.PostRequestTask;
import cn.com.elvodor.omronplus.vivo.WidgetApplication;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Subclass of ErrorInfo that fills in its encode, matches, handle and report hooks, using the
 * context field and the static history set it inherits.
 */
public class FirestoreRestClient extends ErrorInfo {
    public RequestParams payload = null;
    /**
     * Handed on to each PostRequestTask; defaults to a callback that does nothing.
     */
    public ResultCallback callback = new DefaultCallback();

    static {
        // Registers the only codes that encode() lets through unchanged when they carry the
        // 0x1000000000 flag bit.
        history.add(ErrorCodes.CODE_143);
        history.add(ErrorCodes.CODE_257);
        history.add(ErrorCodes.CODE_5);
        history.add(ErrorCodes.CODE_15);
        history.add(ErrorCodes.CODE_13);
        history.add(ErrorCodes.CODE_7);
        history.add(ErrorCodes.CODE_2);
        history.add(ErrorCodes.CODE_6);
        history.add(ErrorCodes.CODE_ZERO);
        history.add(ErrorCodes.CODE_3);
    }

    public FirestoreRestClient(long code, int random) {
        super(code,random);
        payload = new RequestParams();
        // report() sends only with a context, and clears it once the row is queued.
        context = WidgetApplication.instance;
    }

    @Override
    public long encode(long code) {
        // Only codes with bit 0x1000000000 set are checked. Any such code not in history collapses
        // to 0x10ffffffff, and codes without the bit are returned as given.
        if((code & 0x1000000000L) == 0x1000000000L) {
            if( !history.contains(code) ) {
                code = 0x10ffffffffL;
            }
        }
        Long.toHexString(code);
        return code;
    }

    @Override
    public boolean matches(String part1, String part2, String part3, int flushLim) {
        // Returns false once report() has cleared the context, or if the application instance was
        // null at construction.
        if( this.context == null ) {
            return false;
        }

        // A negative limit leaves the stored limits and queues untouched but still returns true.
        if( flushLim >= 0 ) {
            SharedPreferences settings = this.context.getSharedPreferences("Elvodor Firestore Rest Api", Context.MODE_PRIVATE);
            String key = CacheQueue.buildKey(part1, part2, part3);

            final String tank = "TankingMaxSize|";
            String tankKey = tank + key;
            // The main queue's size limit is stored under "TankingMaxSize|" plus the key, and the
            // queue is trimmed to match.
            settings.edit().putInt(tankKey, flushLim).apply();
            CacheQueue.trimToMaxSize(this.context, key);

            String key2 = key + "|cache";
            String tankKey2 = tankKey + "|cache";
            // The "|cache" queue gets ten more slots than the main queue; for example, a flushLim
            // of 50 gives limits of 50 and 60.
            settings.edit().putInt(tankKey2, flushLim + 10).apply();
            CacheQueue.trimToMaxSize(this.context, key2);
        }

        return true;
    }

    @Override
    public void handle(RequestParams data, String key) {
        // Adds the caller's data to the payload under the given key; the payload is sent by
        // report().
        this.payload.putObject(data, key);
    }

    @Override
    public void report(String part1, String part2, String part3, String part4, String part5) {
        // Nothing is queued without a context, and payload and context are left as they were.
        if( this.context == null ) {
            return;
        }

        // The static enabled switch controls sending. When it is off, only a log line is written,
        // but payload and context are still cleared below.
        if( enabled ) {
            // Insert
            DebugLog.logVerboseCaller("[BLE]", "ErrorInfo", DebugLog.LogKind.M, "BigQueryREST insert is Called");
            RequestParams extraData = null;
            // Payload assembly, the first-time setup for each key, and the cache insert all run
            // under the AppIdStore class lock. The CacheQueue lock is taken inside it, never the
            // other way round.
            synchronized (AppIdStore.class) {
                Map<String, RequestParams> tags = new HashMap<String, RequestParams>();

                extraData = new RequestParams();
                extraData.putString(Build.BRAND, "brand");
                extraData.putString(Build.DEVICE, "device");
                extraData.putString(Build.HARDWARE, "hardware");
                extraData.putString(Build.MANUFACTURER, "manufacture");
                extraData.putString(Build.MODEL, "model");
                extraData.putString(Build.PRODUCT, "product");
                extraData.putString(Build.VERSION.INCREMENTAL, "incremental");
                extraData.putString(Build.VERSION.RELEASE, "release");
                extraData.putLong(Build.VERSION.SDK_INT, "sdk_int");
                // Each group goes into tags under its own name ("android", "app", "user",
                // "device"), and the groups are merged into the payload after all of them are
                // built.
                tags.put("android", extraData);

                if (this.context != null) {
                    extraData = new RequestParams();
                    try {
                        PackageManager pm = this.context.getPackageManager();
                        ApplicationInfo ai = this.context.getApplicationInfo();
                        String pkg = ai.packageName;
                        PackageInfo pi = pm.getPackageInfo(pkg, 0);
                        extraData.putString(ai.loadLabel(pm).toString(), "name");
                        extraData.putString(pi.versionName, "version");
                        extraData.putString(pkg, "id");

                        Runtime runtime = Runtime.getRuntime();
                        double memory = (double) runtime.totalMemory();
                        extraData.putLong((long) (memory / 1024.0), "totalMemKB");
                        memory = (double) (runtime.totalMemory() - runtime.freeMemory());
                        double total = (double) runtime.totalMemory();
                        // Share of heap in use, as a whole percentage: 30 MB used out of a 40 MB
                        // heap gives 75.
                        memory = (memory / total) * 100.0;
                        extraData.putLong((long) memory, "usedMem");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    tags.put("app", extraData);

                    extraData = new RequestParams();
                    String uuid = AppIdStore.getAppUuid(context);
                    extraData.putString(uuid, "uuid");
                    tags.put("user", extraData);

                    extraData = new RequestParams();

                    String screenState = null;
                    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    if (pm != null) {
                        // Reported as "on" when the device is interactive and "off" otherwise.
                        screenState = pm.isInteractive()? "on" : "off";
                        extraData.putString(screenState, "screenState");
                    }

                    // Passing a null receiver returns the current sticky battery broadcast without
                    // registering anything.
                    Intent bat = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                    if (bat != null) {
                        int level = bat.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                        int scale = bat.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                        // Battery percent is level divided by scale: level 45 with scale 100 gives
                        // 45.
                        float pct = (level / (float)scale) * 100;
                        extraData.putLong((long) pct, "batteryLevel");
                        int status = bat.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                        String chargeState = null;
                        // Unknown, discharging and not-charging statuses are all reported as
                        // "unplugged"; any other status leaves chargeState out.
                        switch (status) {
                            case BatteryManager.BATTERY_STATUS_CHARGING:
                                chargeState = "charging";
                                break;
                            case BatteryManager.BATTERY_STATUS_UNKNOWN:
                            case BatteryManager.BATTERY_STATUS_DISCHARGING:
                            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                                chargeState = "unplugged";
                                break;
                            case BatteryManager.BATTERY_STATUS_FULL:
                                chargeState = "full";
                                break;
                        }
                        if (chargeState != null)
                            extraData.putString(chargeState, "chargeState");
                    }

                    long boot = SystemClock.elapsedRealtime();
                    extraData.putLong(boot, "bootMs");

                    Calendar utc = Calendar.getInstance();
                    long mils = System.currentTimeMillis();
                    utc.setTimeInMillis(mils);
                    // timeUTC is written from the Calendar through RequestParams.putTimeSeconds;
                    // timeLocal below is formatted from the same instant.
                    extraData.putTimeSeconds(utc,"timeUTC");

                    String timeZone = TimeZone.getDefault().getID();
                    extraData.putString(timeZone, "timezone");

                    // The formatter uses the default time zone, so timeLocal matches the
                    // "timezone" field.
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
                    String dateStr = formatter.format(utc.getTime());
                    extraData.putString(dateStr, "timeLocal");

                    tags.put("device", extraData);
                }

                // Merging the tags into params overwrites any earlier payload entry with the same
                // group name.
                if (this.payload != null)
                    this.payload.params.putAll(tags);

                JSONObject json = JsonSerializer.toJson(this.payload);
                // When serialization fails, nothing is queued or posted, and the payload is still
                // cleared at the end.
                if( json == null ) {
                    Log.e("BigQueryREST", "[insert] invalid parameter : json format");
                } else {
                    String key = CacheQueue.buildKey(part1, part2, part3);
                    // One HandlerThread per key is shared by all instances through
                    // AppIdStore.threads, so posts for the same key run one after another.
                    HandlerThread handler = AppIdStore.threads.get(key);
                    // Setup for a key runs only when its thread is first created: the thread is
                    // started, cache directories are made for the key and its "|cache" twin,
                    // stored preferences are migrated for both, and the main queue is cleared.
                    if (handler == null) {
                        handler = new HandlerThread(key);
                        AppIdStore.threads.put(key, handler);
                        handler.start();

                        BinaryUtils.createCacheDirectory(this.context, key);

                        String key2 = key + "|cache";
                        BinaryUtils.createCacheDirectory(this.context, key2);

                        CacheQueue.migratePreferences(this.context, key);

                        String key3 = key + "|cache";
                        CacheQueue.migratePreferences(this.context, key3);

                        CacheQueue.clearCache(this.context, key);
                    }

                    // The JSON goes into the "|cache" queue for this key under the CacheQueue
                    // class lock, before the post task is scheduled.
                    String cache = CacheQueue.buildKey(part1, part2, part3) + "|cache";
                    synchronized (CacheQueue.class) {
                        CacheQueue.insert(this.context, cache, json.toString());
                    }

                    // A post task is scheduled only while the thread is running; otherwise the row
                    // stays in the cache queue.
                    if( handler.isAlive() ) {
                        Handler workerHandler = new Handler(handler.getLooper());
                        PostRequestTask post = new PostRequestTask(this.context, part1, part2, part3, this.callback, part4, part5);
                        workerHandler.post(post);
                    }
                }
            }
        }
        else {
            DebugLog.logVerboseCaller("[BLE]", "ErrorInfo", DebugLog.LogKind.M, "BigQueryREST insert isn't Called");
        }
        // Runs whether or not anything was sent, which makes the instance single-use.
        this.payload = null;
        this.context = null;
    }

    /**
     * Global switch shared by every instance; report() checks it on each call.
     */
    public static Boolean enabled = true;

}
