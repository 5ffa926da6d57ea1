/*
 * Marker interface that adds no members to ScanListenerMarker.
 */
package app.ble.manager;

public interface FrameListener extends ScanListenerMarker {
}
