/*
 * Wraps the payload in a TimestampedPacket, built with count 0, the device's
 * communicationStartTime and the current time, and passes it to connectCallback. It does nothing
 * when that callback is null.
 */
package app.device.session;

import ogsc.stp.TimestampedPacket;

import java.util.Calendar;

/**
 * {@link Runnable} 実装クラス。
 * <br>
 * データを {@link TimestampedPacket} にして connectCallback に通知。
 */
public class SendDataTask implements Runnable {
    /** デバイス。 */
    public final StpDevice device;
    /** データ(byte配列)。 */
    public final byte[] payload;

    public SendDataTask(StpDevice device, byte[] payload) {
        this.device = device;
        this.payload = payload;
    }

    public void run() {
        if (device.connectCallback != null) {
            device.connectCallback.onComplete(new TimestampedPacket(0, payload, device.communicationStartTime, Calendar.getInstance()));
        }
    }
}
