/*
 * Extends FeatureFlags with six long constants, each set in the static initializer from
 * ErrorCodes.combine with 0 and one of the indices 21 to 26.
 */
package app.ble.patterns;

import app.core.ErrorCodes;

import app.protocol.FeatureFlags;

public class ScanConstants extends FeatureFlags
{
    public static final long FEATURE_ID_21;
    public static final long FEATURE_ID_22;
    public static final long FEATURE_ID_23;
    public static final long FEATURE_ID_24;
    public static final long FEATURE_ID_25;
    public static final long FEATURE_ID_26;

    static
    {
        // These calls run during class initialization, before the constants are assigned; their
        // return values are not stored.
        ErrorCodes.combine(0L, 0);
        ErrorCodes.combine(0L, 1);
        ErrorCodes.combine(0L, 2);
        ErrorCodes.combine(0L, 3);
        ErrorCodes.combine(0L, 5);
        ErrorCodes.combine(0L, 6);
        ErrorCodes.combine(0L, 7);
        ErrorCodes.combine(0L, 8);
        ErrorCodes.combine(0L, 9);
        ErrorCodes.combine(0L, 10);
        ErrorCodes.combine(0L, 11);
        ErrorCodes.combine(0L, 12);
        ErrorCodes.combine(0L, 13);
        ErrorCodes.combine(0L, 14);
        ErrorCodes.combine(0L, 15);
        ErrorCodes.combine(0L, 16);
        ErrorCodes.combine(0L, 17);
        FEATURE_ID_21 = ErrorCodes.combine(0L, 21);
        FEATURE_ID_22 = ErrorCodes.combine(0L, 22);
        FEATURE_ID_23 = ErrorCodes.combine(0L, 23);
        FEATURE_ID_24 = ErrorCodes.combine(0L, 24);
        FEATURE_ID_25 = ErrorCodes.combine(0L, 25);
        FEATURE_ID_26 = ErrorCodes.combine(0L, 26);
    }
}
