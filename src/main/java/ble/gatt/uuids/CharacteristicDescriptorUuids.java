/*
 * Builds the UUID kept as CLIENT_CONFIG_DESCRIPTOR once, during class initialization. The other
 * descriptor UUIDs in the same 2900 to 290e range are parsed and then discarded.
 */
package ble.gatt.uuids;

import java.util.UUID;

public class CharacteristicDescriptorUuids {
    public static final UUID CLIENT_CONFIG_DESCRIPTOR;

    static {
        // 保持しないディスクリプタUUIDも生成だけは行う
        UUID.fromString("00002900-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002901-0000-1000-8000-00805f9b34fb");
        // Every string here uses the Bluetooth base UUID form
        // 0000xxxx-0000-1000-8000-00805f9b34fb. A malformed string would make fromString throw and
        // fail class initialization.
        CLIENT_CONFIG_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002903-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002904-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002905-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002906-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002907-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002908-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002909-0000-1000-8000-00805f9b34fb");
        UUID.fromString("0000290a-0000-1000-8000-00805f9b34fb");
        UUID.fromString("0000290b-0000-1000-8000-00805f9b34fb");
        UUID.fromString("0000290c-0000-1000-8000-00805f9b34fb");
        UUID.fromString("0000290d-0000-1000-8000-00805f9b34fb");
        UUID.fromString("0000290e-0000-1000-8000-00805f9b34fb");
    }
}
