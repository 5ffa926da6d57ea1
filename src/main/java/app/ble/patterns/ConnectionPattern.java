/*
 * Enum of three constants, PATTERN_0 through PATTERN_2, carrying no data.
 */
package app.ble.patterns;

public enum ConnectionPattern
{
    PATTERN_0,
    PATTERN_1,
    PATTERN_2,
    ;
}
