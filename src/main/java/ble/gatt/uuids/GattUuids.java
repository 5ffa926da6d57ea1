/*
 * Holds fixed 128-bit GATT UUIDs as shared constants, parsed once when the class is first
 * initialised so that matching can use UUID.equals. The first run sits on the Bluetooth base UUID
 * with a 16-bit number in the first group; the rest are full 128-bit values, grouped by a shared
 * suffix or prefix. Static initialisers run in textual order, and a malformed literal would make
 * UUID.fromString throw IllegalArgumentException, failing class initialisation so that any later
 * access to GattUuids raises NoClassDefFoundError.
 */
package ble.gatt.uuids;

import java.util.UUID;

/**
 * Catalogue of GATT characteristic and service UUIDs.
 */
public class GattUuids {

    /**
     * Every constant from here to SYSTEM_ID places a 16-bit number on the Bluetooth base UUID
     * 00000000-0000-1000-8000-00805F9B34FB: for 0x2A19 the number fills the low 16 bits of the
     * first group, giving 00002a19-0000-1000-8000-00805f9b34fb. UUID.equals compares all 128 bits,
     * so a 16-bit id must be expanded the same way before it can match.
     */
    public static final UUID BATTERY_LEVEL                  = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    /**
     * Constants are ordered alphabetically by name, not by value, which is why 0x2A49 follows
     * 0x2A19; keeping that order lets a name be found quickly.
     */
    public static final UUID BLOOD_PRESSURE_FEATURE         = UUID.fromString("00002a49-0000-1000-8000-00805f9b34fb");
    /**
     * UUID.fromString accepts these lowercase literals, and UUID.toString also yields lowercase,
     * so the string form of a constant matches its literal exactly.
     */
    public static final UUID BLOOD_PRESSURE_MEASUREMENT     = UUID.fromString("00002a35-0000-1000-8000-00805f9b34fb");
    /**
     * CHARACTERISTIC_2A60 and CHARACTERISTIC_2A5E are named only by their 16-bit number, so
     * editing either value means renaming it as well.
     */
    public static final UUID CHARACTERISTIC_2A60            = UUID.fromString("00002a60-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_2A5E            = UUID.fromString("00002a5e-0000-1000-8000-00805f9b34fb");
    /**
     * For base-UUID constants getMostSignificantBits() is 0x0000XXXX00001000 with XXXX the 16-bit
     * number, here 0x00002A2B00001000, and getLeastSignificantBits() is the shared
     * 0x800000805F9B34FB; that is enough to test whether any UUID lies on the base.
     */
    public static final UUID CURRENT_TIME                   = UUID.fromString("00002a2b-0000-1000-8000-00805f9b34fb");
    public static final UUID DEVICE_NAME                    = UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb");
    public static final UUID FIRMWARE_REVISION              = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    public static final UUID GLUCOSE_FEATURE                = UUID.fromString("00002a51-0000-1000-8000-00805f9b34fb");
    /**
     * No two constants in this class share a value, so an equals-based search across all of them
     * matches at most one name.
     */
    public static final UUID GLUCOSE_MEASUREMENT            = UUID.fromString("00002a18-0000-1000-8000-00805f9b34fb");
    public static final UUID GLUCOSE_MEASUREMENT_CONTEXT    = UUID.fromString("00002a34-0000-1000-8000-00805f9b34fb");
    public static final UUID HARDWARE_REVISION              = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");
    public static final UUID IEEE_11073_CERT_DATA           = UUID.fromString("00002a2a-0000-1000-8000-00805f9b34fb");
    public static final UUID MANUFACTURER_NAME              = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");
    public static final UUID MODEL_NUMBER                   = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
    public static final UUID PNP_ID                         = UUID.fromString("00002a50-0000-1000-8000-00805f9b34fb");
    public static final UUID RECORD_ACCESS_CONTROL_POINT    = UUID.fromString("00002a52-0000-1000-8000-00805f9b34fb");
    public static final UUID SERIAL_NUMBER                  = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");
    public static final UUID SOFTWARE_REVISION              = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");
    /**
     * UUID.version() returns 1 for each base-UUID constant because the third group is 1000, and
     * variant() returns 2 because the fourth group starts with 8.
     */
    public static final UUID SYSTEM_ID                      = UUID.fromString("00002a23-0000-1000-8000-00805f9b34fb");

    /**
     * The next eleven constants have no 16-bit short form. Ten of them share the node
     * 0002a5d5c51b, a third group of 11e1 and a second group of aee7 or aee8; the leading 1 in
     * 11e1 makes them version 1, so UUID.timestamp() can be read from them, while CUSTOM_23699102
     * stands apart. Each CUSTOM_ name repeats only the first group in upper case.
     */
    public static final UUID CUSTOM_B305B680                = UUID.fromString("b305b680-aee7-11e1-a730-0002a5d5c51b");
    /**
     * CUSTOM_DB5B55E0 and CUSTOM_E0B8A060, like CUSTOM_B305B680, keep aee7 in the second group
     * where the others have aee8; that group is part of the version-1 timestamp and of the 128
     * bits equals compares.
     */
    public static final UUID CUSTOM_DB5B55E0                = UUID.fromString("db5b55e0-aee7-11e1-965e-0002a5d5c51b");
    public static final UUID CUSTOM_E0B8A060                = UUID.fromString("e0b8a060-aee7-11e1-92f4-0002a5d5c51b");
    public static final UUID CUSTOM_0AE12B00                = UUID.fromString("0ae12b00-aee8-11e1-a192-0002a5d5c51b");
    public static final UUID CUSTOM_10E1BA60                = UUID.fromString("10e1ba60-aee8-11e1-89e5-0002a5d5c51b");
    public static final UUID CUSTOM_49123040                = UUID.fromString("49123040-aee8-11e1-a74d-0002a5d5c51b");
    public static final UUID CUSTOM_4D0BF320                = UUID.fromString("4d0bf320-aee8-11e1-a0d9-0002a5d5c51b");
    public static final UUID CUSTOM_5128CE60                = UUID.fromString("5128ce60-aee8-11e1-b84b-0002a5d5c51b");
    public static final UUID CUSTOM_560F1420                = UUID.fromString("560f1420-aee8-11e1-8184-0002a5d5c51b");
    /**
     * Its third group 4834 marks version 4, so UUID.version() returns 4 and UUID.timestamp()
     * throws UnsupportedOperationException, unlike the version-1 values around it.
     */
    public static final UUID CUSTOM_23699102                = UUID.fromString("23699102-aaf1-4834-858f-4f789db77a0d");
    /**
     * Its tail places it with the aee8 version-1 family, although it is declared after
     * CUSTOM_23699102.
     */
    public static final UUID CUSTOM_8858EB40                = UUID.fromString("8858eb40-aee8-11e1-bb67-0002a5d5c51b");

    /**
     * The last three constants differ only in the final byte of the first group (f0, f1, f3).
     * Their third group begins with f, so UUID.version() returns 15, outside the RFC 4122
     * versions, and timestamp() throws UnsupportedOperationException; equals still compares all
     * 128 bits as usual.
     */
    public static final UUID CUSTOM_6E4000F0                = UUID.fromString("6e4000f0-b5a3-f393-efa9-e50e24dcca9e");
    public static final UUID CUSTOM_6E4000F1                = UUID.fromString("6e4000f1-b5a3-f393-efa9-e50e24dcca9e");
    public static final UUID CUSTOM_6E4000F3                = UUID.fromString("6e4000f3-b5a3-f393-efa9-e50e24dcca9e");

    // Further UUIDs that are parsed but not kept
    static {
        UUID.fromString("00002a7e-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a84-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a7f-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a80-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a5a-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a43-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a42-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a06-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a44-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a3f-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002ab3-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a81-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a82-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a83-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a58-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a73-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a72-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a01-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002aa3-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a9b-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a9c-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a38-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002aa4-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002aa5-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a22-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a32-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a33-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002aa6-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002aa8-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002aa7-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002aab-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002aaa-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002aac-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002aa9-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a5c-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a5b-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a66-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a65-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a63-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a64-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a99-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a85-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a86-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a08-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a0a-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a09-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a7d-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a7b-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a56-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a0d-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a6c-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a87-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a0c-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a88-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a89-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a8a-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a8b-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002ab2-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a8c-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a74-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a39-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a8d-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a7a-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a8e-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a4c-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a4a-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a8f-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002aba-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002ab9-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002ab7-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002ab8-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002abb-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a6f-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002aad-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a36-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a1e-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a77-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002aa2-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a90-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002aae-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a6b-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a6a-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002ab1-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002ab0-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a0f-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a67-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002ab5-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002aaf-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a2c-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002aa0-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002aa1-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a91-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a21-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a68-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a46-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002ac5-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002ac8-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002ac1-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002ac3-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002ac2-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002ac6-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002ac7-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002abe-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002ac4-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002ac0-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002abf-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002abd-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a04-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a02-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a5f-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a75-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a69-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a6d-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a4e-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a78-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a03-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a14-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a4d-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a4b-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a92-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a40-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a41-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a54-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a53-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a55-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a4f-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a31-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a5d-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a05-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a93-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a47-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a48-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002abc-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a6e-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a1c-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a1d-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a94-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a12-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a13-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a16-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a17-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a11-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a0e-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a71-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a70-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a95-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a07-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002ab4-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a45-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002ab6-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a9f-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a9a-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a76-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a96-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a97-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a98-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a9d-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a9e-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a79-0000-1000-8000-00805f9b34fb");
    }
}
