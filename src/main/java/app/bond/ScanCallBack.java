/*
 * Wraps one Android ScanResult in a public field so that a scan hit can be passed on as a single
 * object.
 */
package app.bond;

import android.bluetooth.le.ScanResult;

public class ScanCallBack {

    public ScanResult scanResult;

    public ScanCallBack(ScanResult result){
        scanResult = result;
    }

    @Override
    public String toString() {
        return "ScanCallBack{" +
                "scanResult=" + scanResult +
                '}';
    }
}
