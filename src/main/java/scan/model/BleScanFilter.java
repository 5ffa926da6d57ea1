/*
 * Per-filter BLE values; addBleScanConfig writes each into one JSON object.
 */
package scan.model;

public class BleScanFilter {
    public boolean ignoreTime;
    public boolean includeConnected;
    public int minRssi;
    public int priority;
    public String uuid;
}
