/*
 * Parses service UUIDs during class initialization and keeps thirteen of them in constants; the
 * rest are parsed and then dropped. Ten of the constants use the Bluetooth base UUID form, with a
 * 16-bit value in the last four digits of the first group. The other three are full 128-bit
 * values. Callers compare these constants against UUIDs reported for discovered services.
 */
package ble.gatt.uuids;

import java.util.UUID;

/** サービスのUUIDを保持 */
public class ServiceUuids {
    /**
     * Each static final constant must be assigned exactly once in the static block below, so
     * adding a constant also means adding its assignment there, or the class will not compile.
     */
    public static final UUID BATTERY_SERVICE;
    public static final UUID BLOOD_PRESSURE_SERVICE;
    public static final UUID CURRENT_TIME_SERVICE;
    public static final UUID DEVICE_INFORMATION_SERVICE;
    public static final UUID GENERIC_ACCESS_SERVICE;
    public static final UUID GLUCOSE_SERVICE;
    public static final UUID HEALTH_THERMOMETER_SERVICE;
    public static final UUID PULSE_OXIMETER_SERVICE;
    public static final UUID WEIGHT_SCALE_SERVICE;
    /**
     * UUID equality compares the 128-bit value, and fromString accepts hex digits in either case,
     * so how the source string is cased does not affect matching.
     */
    public static final UUID VENDOR_SERVICE_ECBE3980;
    public static final UUID MEMBER_SERVICE_FE4A;
    public static final UUID VENDOR_SERVICE_AEE957F2;
    public static final UUID NORDIC_UART_SERVICE;

    static {
        // 保持しないサービスUUIDも生成だけは行う
        UUID.fromString("00001811-0000-1000-8000-00805f9b34fb");
        // The return values of these discarded calls are thrown away, so their only effect is to
        // check that the string parses. A malformed string would throw IllegalArgumentException
        // and surface as an ExceptionInInitializerError the first time the class is used.
        UUID.fromString("00001815-0000-1000-8000-00805f9b34fb");
        // In the base form the 16-bit value sits in the last four digits of the first group; for
        // this constant it is 0x180F.
        BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
        BLOOD_PRESSURE_SERVICE = UUID.fromString("00001810-0000-1000-8000-00805f9b34fb");
        UUID.fromString("0000181b-0000-1000-8000-00805f9b34fb");
        UUID.fromString("0000181e-0000-1000-8000-00805f9b34fb");
        UUID.fromString("0000181f-0000-1000-8000-00805f9b34fb");
        CURRENT_TIME_SERVICE = UUID.fromString("00001805-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00001818-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00001816-0000-1000-8000-00805f9b34fb");
        DEVICE_INFORMATION_SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
        UUID.fromString("0000181a-0000-1000-8000-00805f9b34fb");
        GENERIC_ACCESS_SERVICE = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00001801-0000-1000-8000-00805f9b34fb");
        GLUCOSE_SERVICE = UUID.fromString("00001808-0000-1000-8000-00805f9b34fb");
        HEALTH_THERMOMETER_SERVICE = UUID.fromString("00001809-0000-1000-8000-00805f9b34fb");
        UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00001823-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00001812-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00001802-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00001821-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00001820-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00001803-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00001819-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00001807-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00001825-0000-1000-8000-00805f9b34fb");
        UUID.fromString("0000180e-0000-1000-8000-00805f9b34fb");
        PULSE_OXIMETER_SERVICE = UUID.fromString("00001822-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00001806-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00001814-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00001813-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00001824-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00001804-0000-1000-8000-00805f9b34fb");
        UUID.fromString("0000181c-0000-1000-8000-00805f9b34fb");
        WEIGHT_SCALE_SERVICE = UUID.fromString("0000181d-0000-1000-8000-00805f9b34fb");
        // Of the last four constants, three are full 128-bit UUIDs outside the base form, while
        // MEMBER_SERVICE_FE4A uses the base form with the 16-bit value 0xFE4A.
        VENDOR_SERVICE_ECBE3980 = UUID.fromString("ecbe3980-c9a2-11e1-b1bd-0002a5d5c51b");
        MEMBER_SERVICE_FE4A = UUID.fromString("0000fe4a-0000-1000-8000-00805f9b34fb");
        VENDOR_SERVICE_AEE957F2 = UUID.fromString("aee957f2-0d93-4bc2-abcb-a9363b5f40f5");
        NORDIC_UART_SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    }
}
