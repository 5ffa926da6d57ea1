/*
 * Single-entry UUID arrays holding the first UUID of each group in ExtendedUuidGroups, as primary
 * and secondary lists.
 */
package app.protocol;

import ble.gatt.uuids.GattUuids;

import java.util.UUID;

public class ServiceUuidLists {
    public static final UUID[] primaryUuids = {
            GattUuids.CUSTOM_DB5B55E0
    };

    public static final UUID[] secondaryUuids = {
            GattUuids.CUSTOM_49123040
    };
}
