/*
 * Fieldless filter; each instance adds one fixed Wi-Fi config object.
 */
package scan.model;

public class WifiScanFilter {
}
