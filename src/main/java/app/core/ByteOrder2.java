/*
 * Names the two byte orders, little-endian and big-endian, as enum constants.
 */
package app.core;

public enum ByteOrder2 {
    LITTLE_ENDIAN,
    BIG_ENDIAN;
}
