/*
 * Callback interface that hands back a result Bundle together with error information.
 */
package app.callbacks;

import android.os.Bundle;

import app.core.ErrorInfo;

public interface BundleCallback {
    void onBundleReceived(Bundle result, ErrorInfo err);
}
