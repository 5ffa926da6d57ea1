/*
 * Test screen that drives the blood-pressure monitor's BLE scan, bind and sync flows, plus login
 * and local-record calls, from buttons. A scan fills selectedDevice and deviceAddress through
 * scanCallback, and bind, sync and slot selection each return early without them, so a scan must
 * come first. Bind and sync write their settings into the shared BpOgscManager singleton and then
 * call initConnection. Results come back on bindCallback or syncCallback, which add to the shared
 * logText buffer and redraw logView on the UI thread. Login stores the returned tokens in shared
 * preferences and then requests member info through fetchSyncData.
 */
package cn.com.elvodor.omronplus.vivo;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import app.jalvolio.AidlCallBack;
import app.jalvolio.BaseActivity;
import app.jalvolio.BleTestClickListener;
import app.jalvolio.BpDataManager;
import app.jalvolio.FastBindManager;
import app.jalvolio.MemberListCallback2;
import app.jalvolio.WidgetBindHelper;
import app.jalvolio.WidgetState;

import app.ble.manager.BleManager;
import app.ble.scan.BleScanThread;
import app.ble.scan.BpOgscManager;
import app.ble.scan.DeviceModel;
import app.ble.scan.OgscScanManager;
import app.ble.scan.ScanListener;
import app.store.SharedPrefUtil;
import app.bond.BondEvent;
import app.bond.NewAlvaNexData;
import app.card.animation.AppLog;
import app.network.api.BaseSubscriber;
import app.network.api.ObservableSubscriber;
import app.util.ObtarenUtils;

import cn.com.elvodor.omronplus.vivo.dao.BpDbData;
import cn.com.elvodor.omronplus.vivo.model.BpAverageBean;
import cn.com.elvodor.omronplus.vivo.model.TokenInfo;
import cn.com.elvodor.omronplus.vivo.model.UserInfo;
import cn.com.elvodor.omronplus.vivo.ui.activity.AppleLoginActivity;
import cn.com.elvodor.omronplus.vivo.ui.activity.SensitiveActivity;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BleTestActivity extends BaseActivity implements View.OnClickListener {
    public  TextView logView;
    public TextView scanResultView;
    public TextView loginResultView;

    /**
     * Shared log buffer for the bind and sync callbacks; bind and sync empty it before starting,
     * so each run shows only its own messages.
     */
    public String logText = "";
    /**
     * MAC of the device found most recently; each onDeviceFound overwrites it, and it is passed as
     * targetMac when binding or syncing.
     */
    public String deviceAddress = "";
    public static final int initialCode = 0;
    /**
     * Bound to the looper of the thread that constructs the activity, which is the main thread for
     * activities the system creates; onSettingsReceived posts its UI work here.
     */
    public Handler handler = new Handler(Looper.myLooper());
    /**
     * User slot on the monitor, 1 or 2, set only by the chooseIndex buttons; sync passes it as
     * measurementNo, while bind always uses 1.
     */
    public int channelIndex = 1;
    public DeviceModel selectedDevice;//选中设备

    /**
     * Set from the settings bundle in onSettingsReceived and shown to the user as a toast only.
     */
    public boolean bound1 = false;//号位1是否已被绑定
    public boolean bound2 = false;//号位2是否已被绑定

    /**
     * Service binder whose callbacks all do nothing; btn_bind and btn_unbind connect and
     * disconnect it.
     */
    public final WidgetBindHelper bindManager = new WidgetBindHelper(new AidlCallBack.Stub() {
        @Override
        public void onFinish() {

        }

        @Override
        public void onMessage(String oldDataTime, String alvaNexType) {

        }

        @Override
        public void onDataChanged(String name, String msg, int status) {

        }

        @Override
        public void onCancel() {

        }
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ble_test);

        //用于展示日志
        logView = findViewById(R.id.ogsc_msg);
        //用于展示扫描结果
        scanResultView = findViewById(R.id.show_scan_result);
        //展示登陆结果
        loginResultView = findViewById(R.id.login_result);
        //绑定血压计
        ((Button) findViewById(R.id.bind_device)).setOnClickListener(this);
        //同步血压计数据
        ((Button) findViewById(R.id.sync_device)).setOnClickListener(this);
        //扫描设备
        ((Button) findViewById(R.id.scan_all_device)).setOnClickListener(this);
        //登陆
        ((Button) findViewById(R.id.login)).setOnClickListener(this);
        // This button is handled by a separate BleTestClickListener, not by this activity's
        // onClick.
        findViewById(R.id.login_vivo).setOnClickListener(new BleTestClickListener(this));
        //从本地获取血压数据
        findViewById(R.id.get_bpdata).setOnClickListener(this);
        //增加血压数据
        findViewById(R.id.add_bp).setOnClickListener(this);
        //修改血压数据
        findViewById(R.id.update_bp).setOnClickListener(this);
        //删除数据
        findViewById(R.id.delete_bp).setOnClickListener(this);
        //和服务器进行一次数据同步
        findViewById(R.id.sync_bp_server).setOnClickListener(this);
        //微信登陆
        findViewById(R.id.wechart_login).setOnClickListener(this);
        //AppleId登陆
        findViewById(R.id.appleid_login).setOnClickListener(this);
        //停止蓝牙扫描
        findViewById(R.id.stop_scan).setOnClickListener(this);
        // Service binding buttons and the two slot selectors, all routed to onClick.
        findViewById(R.id.btn_bind).setOnClickListener(this);
        findViewById(R.id.btn_unbind).setOnClickListener(this);
        findViewById(R.id.chooseIndex1).setOnClickListener(this);
        findViewById(R.id.chooseIndex2).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id; bind, sync and both slot cases return early when no
        // device has been scanned yet.
        switch (v.getId()) {
            case R.id.bind_device: {//绑定血压计
                if (selectedDevice == null) {
                    Toast.makeText(this, "请先扫描设备", Toast.LENGTH_SHORT).show();
                    return;
                }
                //清空日志
                logText = "";
                logView.setText("");
                //绑定血压计
                BpOgscManager ogscManager = BpOgscManager.getInstance(this);
                // The manager is a process-wide singleton, so every field the connection reads is
                // assigned before initConnection, replacing whatever an earlier bind or sync left
                // there.
                ogscManager.deviceInfo = selectedDevice;
                // Binding always targets slot 1, whatever channelIndex currently holds.
                ogscManager.measurementNo = 1;
                ogscManager.bindListener = bindCallback;
                ogscManager.mode = BpOgscManager.ConnectMode.Bind;
                // Clears the disconnect flag that a previous session may have set before the new
                // connection starts.
                ogscManager.disconnected = false;
                ogscManager.targetMac = deviceAddress;
                ogscManager.initConnection();
                break;
            }
            case R.id.sync_device: {//同步血压计数据
                if (selectedDevice == null) {
                    Toast.makeText(this, "请先扫描设备", Toast.LENGTH_SHORT).show();
                    return;
                }
                //清空日志
                logText = "";
                logView.setText("");
                //开始血压计的同步
                BpOgscManager ogscManager = BpOgscManager.getInstance(this);
                ogscManager.deviceInfo = selectedDevice;
                // Unlike bind, sync reads from the slot chosen with the chooseIndex buttons.
                ogscManager.measurementNo = channelIndex;
                ogscManager.syncListener = syncCallback;
                ogscManager.mode = BpOgscManager.ConnectMode.Sync;
                ogscManager.disconnected = false;
                ogscManager.targetMac = deviceAddress;
                ogscManager.initConnection();
                break;
            }
            case R.id.scan_all_device: {//扫描设备
                scanResultView.setText("");
                //开始扫描
                OgscScanManager scanManager = OgscScanManager.getInstance(this);
                AppLog.debug("BpOgscScanManager", "BpOgscScanManager  getOmronDevice()   扫描方法    ");
                scanManager.listener = scanCallback;
                // An empty target address is set before the scan starts, so matching is left to
                // the name prefixes below.
                scanManager.targetAddress = "";
                // Only advertised names starting with this prefix are passed to the scan thread as
                // matches.
                String[] namePrefixes = {"BLEsmart_"};
                // bleManager is assigned before the thread starts; the stop_scan case later reads
                // this same field.
                scanManager.bleManager = BleManager.getInstance(OgscScanManager.appContext);
                // The scan runs on its own thread, which is why scanCallback wraps each view
                // update in runOnUiThread.
                new BleScanThread(scanManager, namePrefixes).start();
                break;
            }
            case R.id.login://登陆
                loginResultView.setText("");
                login();
                break;
            case R.id.get_bpdata:
                //本地获取血压数据
                List<BpAverageBean> bpAverageList = BpDbData.getBpAverages(
                        (String) SharedPrefUtil.get(this,"MEMBER_ID",""),0,false);
                Toast.makeText(this,"获取本地血压数据 ： "+bpAverageList.size(),Toast.LENGTH_SHORT).show();
                break;
            case R.id.add_bp:
                // Inserts one fixed sample reading for the stored member id, for testing the local
                // store.
                BpDbData.createAndSave((String)SharedPrefUtil.get(this,"MEMBER_ID",""),
                        "120","77", "60","2021-09-02 09:30:00");

                break;
            case R.id.update_bp:
                //修改数据
                BpDbData.updateMeasurementByServerId("264","1",
                        "2021-08-24 09:10:00","100","70",
                        "70");
                break;
            case R.id.delete_bp:
                // Marks a fixed record as deleted rather than removing it.
                BpDbData.markAsDeleted("252","1");
                break;
            case R.id.sync_bp_server:
                //和服务器进行数据同步
                BpDataManager.syncAll(this, new BpDataManager.SyncDoneCallback() {
                    @Override
                    public void onDone() {
                        Toast.makeText(BleTestActivity.this,"数据差分结束",Toast.LENGTH_SHORT).show();
                    }
                });
                break;
            case R.id.wechart_login:
                // This case does no login: it queries the device-status content URI and logs the
                // mac and name of every row returned.
                Cursor cursor =  getContentResolver().query(Uri.parse("content://cn.com.elvodor.omronplus.device.status.provider")
                       , null, null, null, null);
                // A null cursor is only logged; when one is returned it is closed after every row
                // has been read.
                if(cursor!=null){
                    while (cursor.moveToNext()){
                        String deviceMac = cursor.getString(cursor.getColumnIndex("device_mac"));
                        String deviceName = cursor.getString(cursor.getColumnIndex("device_name"));
                        AppLog.info("BleTestActivity","device_mac = "+deviceMac);
                        AppLog.info("BleTestActivity","device_name = "+deviceName);
                    }
                    cursor.close();
                }else {
                    AppLog.info("BleTestActivity","query is null");

                }
                break;
            case R.id.appleid_login:
                startActivity(new Intent(this, AppleLoginActivity.class));
                break;
            case R.id.stop_scan: {
                // Stops the scan through the BleManager stored on the scan manager; nothing is
                // done when none has been assigned.
                OgscScanManager scanManager = OgscScanManager.getInstance(this);
                AppLog.error("BleTest", "stopScan");
                BleManager scanner = scanManager.bleManager;
                if (scanner != null) {
                    // Stops with the scan manager's own scanListener, not with this activity's
                    // scanCallback.
                    scanner.stopScan(scanManager.scanListener);
                }
                break;
            }
            case R.id.btn_bind:
                // Binds the helper's service with a null second argument; unbinding goes through
                // the same helper.
                bindManager.bindService(this, null);
                break;
            case R.id.btn_unbind:
                bindManager.unBindService(this);
                break;

            case R.id.chooseIndex1:
                // Choosing a slot does nothing until a device has been found.
                if (selectedDevice == null) {
                    return;
                }
                channelIndex = 1;
                //选择设备的号位
                BpOgscManager.getInstance(this).selectMeasurement(channelIndex);
                break;
            case R.id.chooseIndex2:
                if (selectedDevice == null) {
                    return;
                }
                channelIndex = 2;
                //选择设备的号位
                BpOgscManager.getInstance(this).selectMeasurement(channelIndex);
                break;
        }
    }

    /**
     * Builds a fixed test account with client id 10 and requests an access token. On success the
     * access and refresh tokens are saved to preferences and fetchSyncData asks for member info.
     * Errors show a toast, and retryRequest calls login again, which rebuilds the whole request.
     */
    public final void login(){
        UserInfo userInfo = new UserInfo();
        userInfo.setLoginId("demo_user");
        userInfo.setPassword("PASSWORD_PLACEHOLDER");
        userInfo.setClientId(10);
        ObservableSubscriber.SingletonHolder.instance.subscribe(ObtarenUtils.apiService.getAccessToken(userInfo),
                new BaseSubscriber(BleTestActivity.this) {
                    @Override
                    public void handleData(Object response) {
                        TokenInfo tokenInfo = (TokenInfo)response;
                        String accessToken = tokenInfo.getAccessToken();
                        SharedPrefUtil.put(BleTestActivity.this,"ACCESS_TOKEN",accessToken);
                        String refreshTokens = tokenInfo.getRefreshToken();
                        SharedPrefUtil.put(BleTestActivity.this,"REFRESH_TOKEN",refreshTokens);

                        //登陆成功，获取其同步信息
                        fetchSyncData(BleTestActivity.this);
                    }

                    @Override
                    public void showError(String code, String message) {
                        Toast.makeText(BleTestActivity.this, message, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void retryRequest() {
                        login();
                    }
                }, BaseActivity.lifecycleSubject);
    }

    /**
     * Takes a View, the signature Android uses for click handlers declared in a layout; it calls
     * isAtHome, logs the sensitive-mode flag and opens SensitiveActivity.
     */
    public void ishome(View view){
        FastBindManager.isAtHome();
        AppLog.info("HOME_CHECK","isOk:" + ObtarenUtils.isSensitiveEnabled());
        startActivity(new Intent(this, SensitiveActivity.class));
    }

    /**
     * Scan results may arrive off the main thread, so each view update is posted with
     * runOnUiThread.
     */
    public ScanListener scanCallback = new ScanListener() {
        @Override
        public void onDeviceFound(final BluetoothDevice device,final DeviceModel deviceModel) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A null device is ignored; each non-null result replaces the previous
                    // selection, so the last device reported is the one bound or synced.
                    if (device != null) {
                        scanResultView.setText("发现设备：" + device.getAddress() + "   --   " + deviceModel.model + ",请点击【设备绑定】");
                        deviceAddress = device.getAddress();//设置蓝牙mac地址
                        selectedDevice = deviceModel;//这个实体用于区分是哪个具体的蓝牙设备
                    }
                }
            });
        }

        @Override
        public void onError(final String s) {
            AppLog.debug("BleTestActivity", "onFail : " + s);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    scanResultView.setText(s);
                }
            });
        }
    };

    /**
     * Bind progress handler; each message is added to logText and the whole buffer is shown again
     * on the UI thread.
     */
    public BpOgscManager.BindListener bindCallback = new BpOgscManager.BindListener() {
        @Override
        public void onDataSaved(final String value, final String model, final int tag) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    logText += ("onBindSuccess : " + value + "\n   --   " + model + "\n");
                    // The tag is logged on a line of its own after the value and model.
                    logText += tag + "\n";
                    logView.setText(logText);
                }
            });
        }

        @Override
        public void onStatus(final String s) {
            AppLog.debug("BleTestActivity", "onBindState : " + s);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    logText += ("onBindState : " + s + "\n");
                    logView.setText(logText);
                }
            });
        }

        @Override
        public void onError(final String s) {
            AppLog.debug("BleTestActivity", "onFail : " + s);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    logText += ("onFail : " + s + "\n");
                    logView.setText(logText);
                }
            });
        }

        @Override
        public void onSettingsReceived(final Bundle bundle) {
            // Posted through the main-thread handler because the view work inside needs that
            // thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    //号位1绑定状态
                    String j1 = (bundle.getBundle("1").getBundle("1005")).getString("data");
                    //号位2绑定状态
                    String j2 = (bundle.getBundle("2").getBundle("1005")).getString("data");
                    // Any value other than "0" counts as bound; for example "0" for slot 1 and
                    // anything else for slot 2 gives slot 1 unbound and slot 2 bound.
                    bound1 = !j1.equals("0");
                    bound2 = !j2.equals("0");
                    Toast.makeText(BleTestActivity.this, "请选择号位," + "\n" + "号位1" +(bound1 ? "已被绑定" : "未被绑定") + "\n" + "号位2" + (bound2 ? "已被绑定" : "未被绑定"), Toast.LENGTH_LONG).show();
                }
            });
        }
    };
    public BpOgscManager.SyncListener syncCallback = new BpOgscManager.SyncListener() {
        @Override
        public void onDataReady(final ArrayList<HashMap<String, String>> infos, final String serNum) {
            for (int i = 0; i < infos.size(); i++) {
                Map<String, String> val = infos.get(i);
                for (Map.Entry<String, String> ent : val.entrySet()) {
                    String key = ent.getKey();
                    String value = ent.getValue();
                    logText += key + " : " + value + "\n";
                }
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Shows the record count ahead of the key/value dump that has built up in
                    // logText.
                    logView.setText("同步结束，获取到" + infos.size() + "条数据  \n" + logText);
                }
            });

            // 保存选中血压计类型和设备ID
            WidgetState.WidgetStateHolder.instance.status = 4;
            // Status 4 is written to the shared widget state and sent in the BondEvent, together
            // with the model of the device picked during the scan.
            EventBus.getDefault().post(new BondEvent(selectedDevice.model, null, 4));
            // Saves the selected model and the serial number reported by the monitor as the bound
            // device type and id.
            SharedPrefUtil.put(WidgetApplication.instance.getApplicationContext(), "BINDING_DEVICE_TYPE",selectedDevice.model);
            SharedPrefUtil.put(WidgetApplication.instance.getApplicationContext(), "BINDING_DEVICE_ID",serNum);

            // The last record is taken as the newest; with 3 records, index 2 supplies systolic
            // and diastolic. An empty list posts empty strings, so listeners still get an event.
            if (infos.size() > 0) {
                String sbp = infos.get(infos.size() - 1).get("systolic");
                String dbp = infos.get(infos.size() - 1).get("diastolic");
                EventBus.getDefault().post(new NewAlvaNexData(sbp, dbp));
            } else {
                EventBus.getDefault().post(new NewAlvaNexData("", ""));
            }
        }

        @Override
        public void onError(final String s) {
            AppLog.debug("BleTestActivity", "onFail : " + s);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    logText += ("onFail : " + s + "\n");
                    logView.setText(logText);
                }
            });
        }
    };

    //可以同步最新的数据
    public static void fetchSyncData(final BleTestActivity bleTestActivity) {

        ObservableSubscriber.SingletonHolder.instance.subscribe(ObtarenUtils.apiService.getVivoMemberInfo(),
                new MemberListCallback2(bleTestActivity, bleTestActivity), BaseActivity.lifecycleSubject);

    }

}
