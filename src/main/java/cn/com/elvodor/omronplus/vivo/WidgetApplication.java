/*
 * Sets up process-wide state when the application starts: it publishes itself in static fields,
 * opens the LitePal database, starts OAID and WeChat SDK registration, and sets the widget status
 * from whether a bonded MAC is stored. It then registers two BLE scan filters whose scan triggers
 * and found-device results both go to the single FastBindManager instance. A bond-state receiver
 * is registered at the end of onCreate and clears the app's bind info when the stored device is
 * unpaired. Display density is adjusted when the base context is attached and again after each
 * configuration change.
 */
package cn.com.elvodor.omronplus.vivo;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Handler;
import android.text.TextUtils;

import app.util.ObtarenUtils;

import app.jalvolio.BleScanCallback;
import app.jalvolio.FastBindManager;
import app.jalvolio.ProcessKillHandler;
import app.jalvolio.OaidListener;
import app.jalvolio.DeviceManager;
import app.jalvolio.WidgetState;
import app.jalvolio.BleScanTrigger;
import app.card.animation.AppLog;

import scan.model.BleScanFilter;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.vivo.aiengine.find.device.sdk.FoundDeviceApi;
import com.vivo.aiengine.find.device.sdk.ScanTrigger;

import java.util.ArrayList;

import org.litepal.LitePalApplication;
import org.litepal.tablemanager.Connector;

public class WidgetApplication extends Application {
    /**
     * Set in onCreate, together with context, so both stay null until the application has been
     * created.
     */
    public static WidgetApplication instance;
    public static Context context;
    private static final String APP_ID_ENV = "YOUR_WECHAT_APP_ID";
    private static final String TAG = "WidgetApplication";
    public static IWXAPI wxApi;
    // 消息Handler
    public Handler handler;
    public static String weChatCode = "";
    public static String oaid;

    /**
     * Acts only on bond broadcasts for the device whose MAC is stored as connected; when no MAC is
     * stored, or the broadcast names another device, it logs and returns without changing
     * anything.
     */
    public final BroadcastReceiver bondStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.bluetooth.device.action.BOND_STATE_CHANGED")) {
                String mac = ObtarenUtils.getConnectedMac(WidgetApplication.this.getApplicationContext());
                if (TextUtils.isEmpty(mac)) {
                    AppLog.info(TAG, "my bonded mac is null, ignore this action");
                    return;
                } else {
                    BluetoothDevice device = intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                    String deviceMac = device.getAddress();
                    if (!TextUtils.equals(mac, deviceMac)) {
                        AppLog.info(TAG, "my bonded mac is : " + mac + " but this broadcast action mac is : " + deviceMac);
                        return;
                    } else {
                        // -1 is the fallback when the extra is missing and lands in the default
                        // branch, which does nothing.
                        int state = intent.getIntExtra("android.bluetooth.device.extra.BOND_STATE", -1);
                        AppLog.info(TAG, "BOND_STATE_CHANGED device mac: " + deviceMac + "state : " + state);
                        switch (state) {
                            case 10: //BOND_NONE 删除配对
                                AppLog.info(TAG, "BOND_NONE 删除配对");
                                // Only unpairing the stored device changes state, by clearing the
                                // app's bind info; the bonding and bonded states are logged and
                                // nothing more.
                                DeviceManager.DeviceManagerHolder.instance.clearBindInfo(WidgetApplication.this.getApplicationContext());
                                break;
                            case 11: //BOND_BONDING 正在配对
                                AppLog.info(TAG, "BOND_BONDING 正在配对");
                                break;
                            case 12: // BOND_BONDED 配对成功
                                AppLog.info(TAG, "BOND_BONDED 配对成功");
                                break;
                            default:

                                break;
                        }

                    }

                }

            }
        }
    };

    public WidgetApplication() {
        // Created in the constructor, before onCreate, so the field is set as soon as the
        // application object exists; its messages go to the ProcessKillHandler callback.
        handler = new Handler(ProcessKillHandler.INSTANCE);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppLog.info(TAG, "onCreate");
        // The static instance and context are assigned first, ahead of the database and SDK setup
        // that follows.
        instance = this;
        context = this;
        AppLog.info(TAG, "initAll appContext:" + getApplicationContext());
        // 初始化数据库
        LitePalApplication.initialize(getApplicationContext());
        // 创建数据库
        Connector.getDatabase();
        MdidSdkHelper.InitSdk(this, true, new OaidListener(this));
        // 通过WXAPIFactory工厂，获取IWXAPI的实例
        wxApi = WXAPIFactory.createWXAPI(getApplicationContext(), APP_ID_ENV, true);
        // 将该app注册到微信
        wxApi.registerApp(APP_ID_ENV);
        String addr = ObtarenUtils.getConnectedMac(this.getApplicationContext());
        AppLog.debug(TAG, "last bond mac:" + addr);
        // 根据是否有已绑定的设备设置小部件状态
        if (TextUtils.isEmpty(addr)) {
            // Status 0 when no bonded MAC is stored and 3 when one is, written to the shared
            // WidgetState holder.
            WidgetState.WidgetStateHolder.instance.status = 0;
        } else {
            WidgetState.WidgetStateHolder.instance.status = 3;
        }
        FastBindManager fastBind = FastBindManager.InstanceHolder.INSTANCE;
        // 初始化快速配对
        Context appContext = this.getApplicationContext();
        AppLog.debug("FastBindManager", "setEnable : true");
        // Fast bind is switched on before the scan configuration that feeds it is registered.
        fastBind.enabled = true;
        // Both filters share the same settings (minRssi -80, ignoreTime, includeConnected, maximum
        // priority) and differ only in their UUID, so a device that matches either one is
        // reported.
        BleScanFilter filter = new BleScanFilter();
        filter.uuid = "ecbe3980-c9a2-11e1-b1bd-0002a5d5c51b";
        filter.ignoreTime = true;
        filter.minRssi = -80;
        filter.includeConnected = true;
        filter.priority = Integer.MAX_VALUE;
        BleScanFilter filter2 = new BleScanFilter();
        filter2.priority = Integer.MAX_VALUE;
        filter2.minRssi = -80;
        filter2.uuid = "00001810-0000-1000-8000-00805f9b34fb";
        filter2.ignoreTime = true;
        filter2.includeConnected = true;
        ArrayList<BleScanFilter> filters = new ArrayList<>();
        filters.add(filter);
        filters.add(filter2);
        // The scan trigger and the result listener receive the same FastBindManager, so scan
        // triggers and found-device results act on shared state.
        ScanTrigger.create(appContext).addBleScanConfig(filters, new BleScanTrigger(fastBind));
        FoundDeviceApi.create(appContext).setResultListener(new BleScanCallback(fastBind, appContext));
        // ObtarenUtils setup runs only when isSensitiveEnabled returns true.
        if (ObtarenUtils.isSensitiveEnabled()) {
            ObtarenUtils.initObtaren(this);
        }

        //注册
        IntentFilter intent = new IntentFilter();
        intent.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // Registered last, after bind state and fast bind are set up; this class does not
        // unregister it.
        this.registerReceiver(bondStateReceiver, intent);
    }

    @Override
    public void attachBaseContext(Context base) {
        AppLog.info(TAG, "attachBaseContext: context=" + base);
        super.attachBaseContext(base);
        // Density is adjusted on the base context right after the superclass attaches it, which
        // happens before onCreate.
        ObtarenUtils.adjustDensity(base);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Density is applied again after every configuration change, once the superclass has
        // handled the change.
        ObtarenUtils.adjustDensity(this);
    }
}
