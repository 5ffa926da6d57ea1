/*
 * Serializable callback that delivers a String with an ErrorInfo.
 */
package app.ble.callbacks;

import app.core.ErrorInfo;

import java.io.Serializable;

public interface StringCallback extends Serializable
{
    void deliver(String string, ErrorInfo errorInfo);
}
