/*
 * Serializable handler whose single method takes a Bundle and an ErrorInfo.
 */
package app.ble.callbacks;

import android.os.Bundle;

import app.core.ErrorInfo;

import java.io.Serializable;

public interface BundleHandler extends Serializable
{
    void handle(Bundle bundle, ErrorInfo errorInfo);
}
