/*
 * Serializable callback that receives a Bundle together with an ErrorInfo.
 */
package app.ble.callbacks;

import android.os.Bundle;

import app.core.ErrorInfo;

import java.io.Serializable;

public interface BundleCallback extends Serializable
{
    void deliver(Bundle bundle, ErrorInfo errorInfo);
}
