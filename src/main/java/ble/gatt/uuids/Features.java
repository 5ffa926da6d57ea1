/*
 * Declares feature codes by passing the base 0x200000000 (2^33, 8589934592) and a small index to
 * combine, which is reached through ErrorCodes. FEATURE_ZERO is set in its declaration; the other
 * two constants are set in the static block.
 */
package ble.gatt.uuids;

import app.core.ErrorCodes;

/**
 * Feature codes, each combined from the base 0x200000000 and an index.
 */
public class Features extends ErrorCodes {

    public static final long FEATURE_ZERO = combine(0x200000000L, 0);

    /**
     * Blank finals: Java requires each of these to be assigned exactly once by the static
     * initialiser below before the class can be used.
     */
    public static final long FEATURE_SIX;
    public static final long FEATURE_THIRTY_SEVEN;

    static {
        combine(0x200000000L, 1);
        combine(0x200000000L, 2);
        combine(0x200000000L, 3);
        combine(0x200000000L, 4);
        FEATURE_SIX          = combine(0x200000000L, 6);
        // Index 0x25 is 37 in decimal, which the name spells out.
        FEATURE_THIRTY_SEVEN = combine(0x200000000L, 0x25);
        combine(0x200000000L, 7);
        combine(0x200000000L, 8);
        combine(0x200000000L, 9);
        combine(0x200000000L, 0xa);
        combine(0x200000000L, 0xb);
        combine(0x200000000L, 0xd);
        combine(0x200000000L, 0xe);
        combine(0x200000000L, 0xf);
        combine(0x200000000L, 0x11);
        combine(0x200000000L, 0x12);
        combine(0x200000000L, 0x13);
        combine(0x200000000L, 0x14);
        combine(0x200000000L, 0x21);
        combine(0x200000000L, 0x22);
        combine(0x200000000L, 0x23);
        combine(0x200000000L, 0x24);
        combine(0x200000000L, 0x26);
    }
}
