/*
 * Checks CommandFrame.buildFrame and response matching on concrete bytes: a write frame, a read
 * frame, two refused inputs, and a response accepted only when it names the requested address. The
 * xor helper recomputes the trailing checksum independently of CommandFrame.
 */
package app.ble.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** WL command frames as DeviceSession builds them for the monitor's memory map. */
@RunWith(RobolectricTestRunner.class)
public class WlCommandFrameTest {
    private static byte xor(byte[] bytes, int size) {
        // XOR of the first size bytes; a built frame is valid when this equals its last byte.
        byte sum = 0;
        for (int i = 0; i < size; i++) {
            sum ^= bytes[i];
        }
        return sum;
    }

    @Test
    public void writeFrameCarriesAddressPayloadAndXorChecksum() {
        // A 3-byte address, 2 payload bytes and size 2 give a 10-byte frame. It has 6 header
        // bytes, the payload, one error byte and the checksum.
        byte[] frame = CommandFrame.buildFrame(new byte[]{0x00, 0x02, 0x60}, new byte[]{0x11, 0x22}, (byte) 2, false);

        // length, type, address with the write flag, size, payload, error code, XOR of all before
        assertArrayEquals(new byte[]{10, 0x01, (byte) 0xC0, 0x02, 0x60, 0x02, 0x11, 0x22, 0x00, (byte) 0x98}, frame);
        assertEquals(xor(frame, frame.length - 1), frame[frame.length - 1]);
    }

    @Test
    public void readFrameIsAddressOnlyWithChecksum() {
        // Read frames carry no payload, so they are 8 bytes long. The first address byte stays
        // 0x00 without the write flag, and byte 5 holds the requested size.
        byte[] frame = CommandFrame.buildFrame(new byte[]{0x00, 0x02, 0x60}, null, (byte) 0x10, true);

        assertEquals(8, frame.length);
        assertEquals(8, frame[0]);
        assertEquals(0x00, frame[2]);
        assertEquals(0x10, frame[5]);
        assertEquals(xor(frame, 7), frame[7]);
    }

    @Test
    public void addressWithFlagBitsOrWrongPayloadLengthIsRefused() {
        // 0x10 in the first address byte is refused, as is a 1-byte payload with requested size 2;
        // both give null.
        assertNull(CommandFrame.buildFrame(new byte[]{0x10, 0x00, 0x00}, null, (byte) 1, true));
        assertNull(CommandFrame.buildFrame(new byte[]{0x00, 0x00, 0x00}, new byte[]{1}, (byte) 2, false));
    }

    @Test
    public void responseIsAcceptedOnlyForTheRequestedTypeAndAddress() {
        CommandFrame command = new CommandFrame(5, 3);
        command.setRequest(CommandFrame.buildFrame(new byte[]{0x00, 0x02, 0x60}, null, (byte) 2, true));

        // Same type and size as the accepted frame below, but the address is 0x000270 instead of
        // 0x000260.
        byte[] other = {10, (byte) 0x81, 0x00, 0x02, 0x70, 0x02, 0x05, 0x06, 0x00, 0};
        assertFalse(command.setResponseAndVerify(other));

        byte[] response = {10, (byte) 0x81, 0x00, 0x02, 0x60, 0x02, 0x05, 0x06, 0x00, 0};
        assertTrue(command.setResponseAndVerify(response));
        // The body is the bytes between the 6-byte header and the error byte.
        assertArrayEquals(new byte[]{0x05, 0x06}, command.getResponseBody());
    }
}
