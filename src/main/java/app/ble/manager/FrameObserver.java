/*
 * Marker interface declaring nothing beyond ScanListenerMarker.
 */
package app.ble.manager;

public interface FrameObserver extends ScanListenerMarker {

}
