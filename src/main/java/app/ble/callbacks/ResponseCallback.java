/*
 * Callback whose single method receives only an ErrorInfo.
 */
package app.ble.callbacks;

import app.core.ErrorInfo;

public interface ResponseCallback
{
    void onResponse(ErrorInfo errorInfo);
}
