/*
 * Adapts the service's MessageCallback to a ScanResultCallback by reading a boolean result out of
 * the completion Bundle.
 */
package scan.impl;

import android.os.Bundle;

import com.vivo.aiengine.find.device.sdk.MessageCallback;

import scan.model.ScanResultCallback;

public class ResultCallbackAdapter extends MessageCallback.Stub {

    public final ScanResultCallback callback;

    public ResultCallbackAdapter(ScanTriggerImpl scanTriggerImpl, ScanResultCallback scanResultCallback) {
        this.callback = scanResultCallback;
    }

    @Override
    public void onComplete(Bundle bundle) {
        ScanResultCallback scanResultCallback = this.callback;
        if (scanResultCallback != null) {
            // A Bundle without the key reports false. A null callback, for example when no entry
            // matched the hash, drops the result.
            scanResultCallback.onResult(bundle.getBoolean("K_RESULT_BOOL", false));
        }
    }
}
