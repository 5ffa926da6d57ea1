/*
 * Enum of four constants, PATTERN_0 through PATTERN_3, carrying no data.
 */
package app.ble.patterns;

public enum AdvertisingPattern
{
    PATTERN_0,
    PATTERN_1,
    PATTERN_2,
    PATTERN_3,
    ;
}
