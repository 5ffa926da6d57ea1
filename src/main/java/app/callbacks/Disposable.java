package app.callbacks;

import android.os.Bundle;

import app.ble.manager.ScanListenerMarker;
import app.core.ErrorInfo;

/**
 * Receives the results of an OHQ scan.
 */
public interface Disposable {
    void onResult(ScanListenerMarker marker, int responseCode, Bundle extra, ErrorInfo errorInfo);
}
