/*
 * Empty ResultCallback, used as the default so a callback is always present when none has been
 * supplied.
 */
package app.bluetooth.ble;

import app.store2.ResultCallback;

public class DefaultCallback implements ResultCallback {
    // do nothing
}
