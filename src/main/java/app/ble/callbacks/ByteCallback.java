/*
 * Callback that receives a byte array together with an ErrorInfo.
 */
package app.ble.callbacks;

import app.core.ErrorInfo;

public interface ByteCallback
{
    void onBytes(byte[] bytes, ErrorInfo errorInfo);
}
