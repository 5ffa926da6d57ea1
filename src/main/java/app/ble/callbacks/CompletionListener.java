/*
 * Listener whose single method receives one TimestampedPacket.
 */
package app.ble.callbacks;

import ogsc.stp.TimestampedPacket;

public interface CompletionListener
{
    void onComplete(TimestampedPacket packet);
}
