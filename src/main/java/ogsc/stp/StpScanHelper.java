package ogsc.stp;

import app.ble.manager.ScanHelper;

/**
 * {@link ScanHelper} 拡張クラス。
 */
public class StpScanHelper extends ScanHelper {
}
