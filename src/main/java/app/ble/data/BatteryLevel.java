package app.ble.data;

/**
 * Battery level read from the Battery Level characteristic.
 */
public class BatteryLevel {
    public int level;
}
