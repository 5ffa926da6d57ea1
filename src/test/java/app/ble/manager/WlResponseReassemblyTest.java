/*
 * Drives OhqBleDevice's block storage directly. setUp builds a device on Robolectric's Bluetooth
 * adapter and sets the read and write UUID groups. It also sets a main-looper handler and a WL
 * callback that records its arguments, and makes a read command current. Each test feeds a 24-byte
 * response as two notifications, then runs the response action. It idles the main looper so the
 * posted callback has run before the assertions.
 */
package app.ble.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import app.bluetooth.ble.BleCharacteristic;
import app.bluetooth.ble.BleDevice;
import app.bluetooth.ble.BleManager;
import app.core.ErrorInfo;
import app.device.session.SessionCallbacks;
import app.ipc.BinaryUtils;
import app.protocol.ExtendedUuidGroups;
import ohq.frame.detector.SessionState;

import java.util.Arrays;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A WL response that arrives split over the read-block characteristics is joined and checked. */
@RunWith(RobolectricTestRunner.class)
public class WlResponseReassemblyTest {
    private OhqBleDevice device;
    private CommandFrame request;
    private CommandFrame answered;
    private ErrorInfo answer;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        // getInstance is called with the application context before any device is created; the
        // returned manager is not kept.
        BleManager.getInstance(context);
        BleDevice bleDevice = BleDevice.create(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"),
                "BLEsmart_00000328", 0L, new Handler(Looper.getMainLooper()));
        device = new OhqBleDevice(bleDevice, context);
        // receive maps block n to readCharacteristicUuids[n], so the order of the primary set
        // decides which block a notification fills.
        device.readCharacteristicUuids = ExtendedUuidGroups.primaryUuidSet;
        device.writeCharacteristicUuids = ExtendedUuidGroups.secondaryUuidSet;
        device.statistics = new SessionState();
        // Callbacks posted through this handler run only when a test idles the main looper.
        device.callbackHandler = new Handler(Looper.getMainLooper());
        device.wlCallback = new SessionCallbacks.WlResponseCallback() {
            @Override
            public void onWlResponse(CommandFrame frame, ErrorInfo result) {
                answered = frame;
                answer = result;
            }
        };
        request = new CommandFrame(5, 3);
        // The current command asks for size 0x10 at address 0x000260, and the response built below
        // carries the same address and size.
        request.setRequest(CommandFrame.buildFrame(new byte[]{0x00, 0x02, 0x60}, null, (byte) 0x10, true));
        device.currentWlCommand = request;
    }

    /** 8 header/trailer bytes plus 16 data bytes: 24 bytes over two 16-byte blocks. */
    private static byte[] response() {
        // Length byte 24, type 0x81, the request's address and size, 16 data bytes, then the error
        // byte at 22 and the checksum at 23. The error byte is left 0 from array initialisation,
        // and the checksum is the XOR of bytes 0-22.
        byte[] frame = new byte[24];
        frame[0] = 24;
        frame[1] = (byte) 0x81;
        frame[2] = 0x00;
        frame[3] = 0x02;
        frame[4] = 0x60;
        frame[5] = 0x10;
        for (int i = 0; i < 16; i++) {
            frame[6 + i] = (byte) (0xA0 + i);
        }
        frame[23] = CommandFrame.xorChecksum(frame, 23);
        return frame;
    }

    private void receive(int block, byte[] value) {
        UUID uuid = device.readCharacteristicUuids[block];
        // A bare notify characteristic with the block's UUID, standing in for the one a
        // notification would deliver.
        BleCharacteristic characteristic = new BleCharacteristic(
                new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0), null);
        // Calls the storage action as the GATT event would, passing
        // BinaryUtils.createUint33Format(0) as the result.
        device.storeBlockAction.perform("EVT_ON_CHARACTERISTIC_CHANGED", characteristic, value, BinaryUtils.createUint33Format(0));
    }

    @Test
    public void blocksAreJoinedIntoTheResponseOfTheCurrentCommand() {
        byte[] frame = response();
        receive(0, Arrays.copyOfRange(frame, 0, 16));
        // With 16 of the 24 bytes stored the condition is still false; the second block's 8 bytes
        // complete it.
        assertFalse(device.isAllBlocksReadCondition.check(null));
        receive(1, Arrays.copyOfRange(frame, 16, 24));
        assertTrue(device.isAllBlocksReadCondition.check(null));

        device.callbackWlResponseAction.perform(null);
        // The WL callback is posted to the main looper, and idling runs it so that answer and
        // answered are set.
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(answer);
        // An empty error code means success; on failure the assertion message shows answer's text.
        assertTrue(answer.toString(), answer.isEmptyCode());
        // The callback receives the current command object itself.
        assertEquals(request, answered);
        // Bytes 6 to 21 are the 16 data bytes, without the header, error byte and checksum.
        assertArrayEquals(Arrays.copyOfRange(frame, 6, 22), answered.getResponseBody());
    }

    @Test
    public void aResponseWithABadChecksumIsReportedAsAResponseError() {
        byte[] frame = response();
        // Flipping the checksum's low bit breaks the XOR check while both blocks still arrive
        // complete.
        frame[23] ^= 0x01;
        receive(0, Arrays.copyOfRange(frame, 0, 16));
        receive(1, Arrays.copyOfRange(frame, 16, 24));

        device.callbackWlResponseAction.perform(null);
        shadowOf(Looper.getMainLooper()).idle();

        // The expected failure code is the one carried by BinaryUtils.createUint32Format(2).
        assertEquals(BinaryUtils.createUint32Format(2).errorCode, answer.errorCode);
    }
}
