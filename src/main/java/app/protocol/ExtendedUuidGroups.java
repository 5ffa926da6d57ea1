/*
 * Holds two fixed groups of four GATT UUIDs each, drawn from the shared GattUuids constants; the
 * arrays are public and their element order is set by these initialisers.
 */
package app.protocol;

import ble.gatt.uuids.GattUuids;

import java.util.UUID;

public class ExtendedUuidGroups {

    public static final UUID[] primaryUuidSet = {
            GattUuids.CUSTOM_DB5B55E0,
            GattUuids.CUSTOM_E0B8A060,
            GattUuids.CUSTOM_0AE12B00,
            GattUuids.CUSTOM_10E1BA60,
    };

    public static final UUID[] secondaryUuidSet = {
            GattUuids.CUSTOM_49123040,
            GattUuids.CUSTOM_4D0BF320,
            GattUuids.CUSTOM_5128CE60,
            GattUuids.CUSTOM_560F1420,
    };
}
