/*
 * Receives one true or false result for a single scan request.
 */
package scan.model;

public interface ScanResultCallback {
    void onResult(boolean success);
}
