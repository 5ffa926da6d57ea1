/*
 * Empty marker interface; ScanCallbackHandler assigns an OhqBleDevice to it.
 */
package app.ble.manager;

public interface ScanListenerMarker
{
}
