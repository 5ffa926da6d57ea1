/*
 * Callback that receives three int values and an ErrorInfo.
 */
package app.ble.callbacks;

import app.core.ErrorInfo;

public interface ResultCallback
{
    void onResult(int arg1, int arg2, int arg3, ErrorInfo errorInfo);
}
