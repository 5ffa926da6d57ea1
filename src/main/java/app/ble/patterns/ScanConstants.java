package app.ble.patterns;

import app.core.FeatureIds;

import app.protocol.FeatureFlags;

/**
 * All identifiers are computed once, when the class is first initialised.
 */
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
        // Return values for indexes 0 to 17 (4 skipped) are discarded; only the calls themselves
        // remain.
        FeatureIds.getFeatureIdentifier(0L, 0);
        FeatureIds.getFeatureIdentifier(0L, 1);
        FeatureIds.getFeatureIdentifier(0L, 2);
        FeatureIds.getFeatureIdentifier(0L, 3);
        FeatureIds.getFeatureIdentifier(0L, 5);
        FeatureIds.getFeatureIdentifier(0L, 6);
        FeatureIds.getFeatureIdentifier(0L, 7);
        FeatureIds.getFeatureIdentifier(0L, 8);
        FeatureIds.getFeatureIdentifier(0L, 9);
        FeatureIds.getFeatureIdentifier(0L, 10);
        FeatureIds.getFeatureIdentifier(0L, 11);
        FeatureIds.getFeatureIdentifier(0L, 12);
        FeatureIds.getFeatureIdentifier(0L, 13);
        FeatureIds.getFeatureIdentifier(0L, 14);
        FeatureIds.getFeatureIdentifier(0L, 15);
        FeatureIds.getFeatureIdentifier(0L, 16);
        FeatureIds.getFeatureIdentifier(0L, 17);
        // Each final field must be assigned exactly once in this block, or compilation fails.
        FEATURE_ID_21 = FeatureIds.getFeatureIdentifier(0L, 21);
        FEATURE_ID_22 = FeatureIds.getFeatureIdentifier(0L, 22);
        FEATURE_ID_23 = FeatureIds.getFeatureIdentifier(0L, 23);
        FEATURE_ID_24 = FeatureIds.getFeatureIdentifier(0L, 24);
        FEATURE_ID_25 = FeatureIds.getFeatureIdentifier(0L, 25);
        FEATURE_ID_26 = FeatureIds.getFeatureIdentifier(0L, 26);
    }
}
