/*
 * Keeps a singleton that scans through the app's BleManager instead of the platform scanner. Its
 * scanListener is the Disposable that BleScanThread starts scans with, and each callback carries a
 * marker, a Bundle with "localName" and "bdAddress", and an ErrorInfo. The code is turned into a
 * message in three chains. An empty message or "扫描停止" counts as a scan result to match against
 * DeviceModel names, and any other message becomes a user-facing error chosen from location and
 * Bluetooth state. On a match the scan is stopped through bleManager.stopScan and the ScanListener
 * gets the device and its model. bleManager and listener must be set before a scan starts.
 */
package app.ble.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;

import app.callbacks.Disposable;
import app.ble.manager.BleManager;
import app.ble.manager.ScanListenerMarker;
import app.card.animation.AppLog;
import app.core.ErrorInfo;
import app.util.ObtarenUtils;

public class OgscScanManager {


    /**
     * Static, so every constructor call overwrites the context that all instances use.
     */
    public static Context appContext;

    public ScanListener listener;

    public BleManager bleManager;

    /**
     * Empty accepts any device whose name matches a model; otherwise only this address is
     * accepted, compared without regard to case.
     */
    public String targetAddress = "";

    /**
     * getInstance uses double-checked locking over this volatile field, so only the first caller's
     * context creates the instance.
     */
    public volatile static OgscScanManager instance;

    public static OgscScanManager getInstance(Context context) {
        if (instance == null) {
            synchronized (OgscScanManager.class) {
                if (instance == null) {
                    instance = new OgscScanManager(context);
                }
            }
        }
        return instance;

    }


    public OgscScanManager(Context context) {
        if (context.getApplicationContext() != null) {
            context = context.getApplicationContext();
        }
        appContext = context;
    }


    /**
     * BleScanThread uses this same object as the key in bleManager.scanners, and it is also passed
     * to bleManager.stopScan, so one identity links a started scan to its stop.
     */
    public Disposable scanListener = new Disposable() {

        @Override
        public void onResult(ScanListenerMarker marker, int serviceIndex, Bundle parcelable, ErrorInfo errorInfo) {

            // The first chain covers small codes from 1 to 20. Codes not listed, including 0,
            // leave detailMsg empty.
            long detailCode = errorInfo.errorCode;

            String errorMsg = "";
            String detailMsg = "";

            if (1 == detailCode) {
                detailMsg = "OGSC内部检测错误";
            } else if (2 == detailCode) {
                detailMsg = "方法参数错误";
            } else if (9 == detailCode) {
                // 9:なし→    内存映射定义异常
                detailMsg = "内存映射定义异常";
            } else if (10 == detailCode) {
                // 10:なし→    校验和错误
                detailMsg = "校验和错误";
            } else if (11 == detailCode) {
                detailMsg = "设定更新Index写入失败 ";
            } else if (12 == detailCode) {
                // 12:なし→    数据读取失败
                detailMsg = "数据读取失败";
            } else if (13 == detailCode) {
                // 13:なし→    数据异常
                detailMsg = "数据异常";
            } else if (15 == detailCode) {
                // 15:なし→    内存映射获取失败
                detailMsg = "内存映射获取失败";
            } else if (16 == detailCode) {
                // 16:なし→    无效的方法调用
                detailMsg = "无效的方法调用";
            } else if (18 == detailCode) {
                // 18:なし→    序列异常
                detailMsg = "序列异常";
            } else if (20 == detailCode) {
                // 20:なし→    无法接受方法执行
                detailMsg = "无法接受方法执行";
            }

            // The second chain runs only when the first found nothing and covers codes with a high
            // part of 0x1 or 0x2. For example 0x1_0000_0003 matches neither chain and stays empty.
            if ("".equals(detailMsg)) {
                long code = detailCode;

                // Four codes share one message, so they are tested together.
                boolean flgWl = (0x1_0000_0001L == code) || (0x1_0000_0002L == code) || (0x1_0000_0004L == code) || (0x1_0000_0006L == code);
                if (flgWl) {
                    // 0x100000001:なし→    设备通信响应错误
                    // 0x100000002:なし→    设备通信响应错误
                    // 0x100000004:なし→    设备通信响应错误
                    // 0x100000006:なし→    设备通信响应错误
                    detailMsg = "设备通信响应错误";
                } else if (0x1_0000_0008L == code) {
                    // 0x100000008:なし→    方法参数错误
                    detailMsg = "方法参数错误";
                } else if (0x1_0000_0009L == code) {
                    // 0x100000009:なし→    WL命令（设备异常）
                    detailMsg = "WL命令（设备异常）";
                } else if (0x1_0000_000aL == code) {
                    // 0x10000000a:なし→    WL命令（设备异常）
                    detailMsg = "WL命令（设备异常）";
                } else if (0x1_0000_000bL == code) {
                    // 0x10000000b:なし→    OGSC内部检测错误
                    detailMsg = "OGSC内部检测错误";
                } else if (0x1_0000_000cL == code) {
                    // 0x10000000c:なし→    方法调用错误
                    detailMsg = "方法调用错误";
                } else if (0x2_0000_0001L == code) {
                    // 0x200000001:なし→    Bluetooth未对应
                    detailMsg = "Bluetooth未对应";
                } else if (0x2_0000_0002L == code) {
                    // 0x200000002:なし→    Bluetooth功能OFF
                    detailMsg = "Bluetooth功能OFF";
                } else if (0x2_0000_0003L == code) {
                    // 0x200000003:なし→    方法调用错误
                    detailMsg = "方法调用错误";
                } else if (0x2_0000_0004L == code) {
                    // 0x200000004:なし→    方法参数错误
                    detailMsg = "方法参数错误";
                } else if (0x2_0000_0006L == code) {
                    // 0x200000006:なし→    发生意外的切断
                    detailMsg = "发生意外的切断";
                } else if (0x2_0000_0007L == code) {
                    // 0x200000007:なし→    重复连接错误
                    detailMsg = "重复连接错误";
                } else if (0x2_0000_0008L == code) {
                    // 0x200000008:なし→    设备认证错误（认证失败）
                    detailMsg = "设备认证错误（认证失败）";
                } else if (0x2_0000_0009L == code) {
                    // 0x200000009:なし→    设备认证错误（不是初次通信模式）
                    detailMsg = "设备认证错误（不是初次通信模式）";
                }
            }

            // The third chain sets errorMsg straight from codes not covered above, plus
            // 0x2_0000_000a; any other code falls to the else and copies detailMsg. Traces: code 0
            // gives "" and is treated as a result, 0x2_0000_000e gives "扫描停止" and is also treated
            // as a result, and code 2 gives "方法参数错误" and takes the error path.
            if (0x2_0000_000aL == detailCode) {
                errorMsg = "设备认证错误（不是初次通信模式）";
            } else if (0x2_0000_000bL == detailCode) {
                // 0x20000000b:なし→    由于用户取消而导致的设备加密失败
                errorMsg = "由于用户取消而导致的设备加密失败";
            } else if (0x2_0000_000dL == detailCode) {
                // 0x20000000d:なし→    未加密导致的通信错误
                errorMsg = "未加密导致的通信错误";
            } else if (0x2_0000_000eL == detailCode) {
                // 0x20000000e:なし→    扫描停止
                errorMsg = "扫描停止";
            } else if (0x2_0000_000fL == detailCode) {
                // 0x20000000f:なし→    OGSC内部检测错误
                errorMsg = "OGSC内部检测错误";
            } else if (0x2_0000_0011L == detailCode) {
                // 0x200000011:なし→    扫描超时
                errorMsg = "扫描超时";
            } else if (0x2_0000_0012L == detailCode) {
                // 0x200000012:なし→    连接超时
                errorMsg = "连接超时";
            } else if (0x2_0000_0013L == detailCode) {
                // 0x200000013:なし→    通信准备超时
                errorMsg = "通信准备超时";
            } else if (0x2_0000_0014L == detailCode) {
                // 0x200000014:なし→    系统通信超时
                errorMsg = "系统通信超时";
            } else if (0x2_0000_0021L == detailCode) {
                // 0x200000021:なし→    服务搜索超时
                errorMsg = "服务搜索超时";
            } else if (0x2_0000_0022L == detailCode) {
                // 0x200000022:なし→    服务信息不足
                errorMsg = "服务信息不足";
            } else if (0x2_0000_0023L == detailCode) {
                // 0x200000023:なし→    GATT通信回呼异常
                errorMsg = "GATT通信回呼异常";
            } else if (0x3_0000_00e0L == detailCode) {
                // 0x3000000e0:なし→    设备通信请求错误
                errorMsg = "设备通信请求错误";
            } else if (0x3_0000_00e1L == detailCode) {
                // 0x3000000e1:なし→    设备通信请求错误
                errorMsg = "设备通信请求错误";
            } else if (0x3_0000_00e2L == detailCode) {
                // 0x3000000e2:なし→    设备通信请求错误
                errorMsg = "设备通信请求错误";
            } else if (0x3_0000_00e3L == detailCode) {
                // 0x3000000e3:なし→    设备通信请求错误
                errorMsg = "设备通信请求错误";
            } else if (0x3_0000_00e4L == detailCode) {
                // 0x3000000e4:なし→    设备通信请求错误
                errorMsg = "设备通信请求错误";
            } else if (0x3_0000_00e5L == detailCode) {
                // 0x3000000e5:なし→    设备通信请求错误
                errorMsg = "设备通信请求错误";
            } else if (0x3_0000_00e7L == detailCode) {
                // 0x3000000e7:なし→    设备通信请求错误
                errorMsg = "设备通信请求错误";
            } else {
                errorMsg = detailMsg;
            }

            AppLog.error("BleTest", "onScan errorInfo : " + errorMsg);

            // The scan-stopped message is matched like a normal result rather than treated as a
            // failure.
            if ("".equals(errorMsg) || "扫描停止".equals(errorMsg)) {

                // A null marker ends the callback before the bundle is read.
                if (marker == null) {
                    return;
                }

                String name = parcelable.getString("localName");
                String mMacAddress = parcelable.getString("bdAddress");

                AppLog.error("BleTest", "mMacAddress : " + ObtarenUtils.maskString(mMacAddress) + "  ---  " + name);

                //Find specific mac address device and stop scan
                if (!targetAddress.equals("") && targetAddress.toUpperCase().equals(mMacAddress.toUpperCase())) {

                    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    final BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(mMacAddress);

                    // Picks the first DeviceModel whose bleName is a case-insensitive prefix of
                    // localName. The break means one callback reports at most one device.
                    for (int i = 0; i < DeviceModel.values().length; i++) {
                        DeviceModel deviceModel = DeviceModel.values()[i];
                        AppLog.debug("BpOgscScanManager", deviceModel.bleName.toUpperCase() + " -- " + name.toUpperCase());
                        if (name.toUpperCase().startsWith(deviceModel.bleName.toUpperCase())) {
                            // The scan is stopped first, then the listener gets the device built
                            // from the advertised address.
                            bleManager.stopScan(scanListener);
                            AppLog.error("BleTest", "stopScan");
                            listener.onDeviceFound(bluetoothDevice, deviceModel);
                            break;
                        }
                    }

                }
                //if there is no specific mac address, scan all BLESmart devices
                if (targetAddress.equals("")) {

                    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    final BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(mMacAddress);
                    for (int i = 0; i < DeviceModel.values().length; i++) {
                        DeviceModel deviceModel = DeviceModel.values()[i];
                        AppLog.debug("BpOgscScanManager", deviceModel.bleName.toUpperCase() + " -- " + name.toUpperCase());
                        if (name.toUpperCase().startsWith(deviceModel.bleName.toUpperCase())) {
                            bleManager.stopScan(scanListener);
                            AppLog.error("BleTest", "stopScan");
                            listener.onDeviceFound(bluetoothDevice, deviceModel);
                            break;
                        }
                    }

                }

            } else {
                // Any message other than empty or scan-stopped gets here, and the adapter is
                // fetched fresh from the system service.
                BluetoothManager bluetoothManager = (BluetoothManager) appContext.getSystemService(Context.BLUETOOTH_SERVICE);
                BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

                boolean gpsStatus = true;
                // The GPS provider is checked only below API level S; from S on only the Bluetooth
                // switch decides the message.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    gpsStatus = ((LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER);
                    AppLog.debug("BpOgscScanManager", "gps status:" + gpsStatus);
                }
                if (gpsStatus) {
                    // With location on, Bluetooth off gives the enable-Bluetooth message;
                    // otherwise the user is told how to put the monitor into pairing mode.
                    if (!bluetoothAdapter.isEnabled()) {
                        listener.onError("请打开蓝牙开关后重新绑定");
                    } else {
                        listener.onError("请在血压计屏幕没有显示时，长按通信按钮，直到血压计屏幕上显示“P”");
                    }
                } else {
                    listener.onError("请打开位置信息开关后重新绑定");
                }
            }
        }
    };
}
