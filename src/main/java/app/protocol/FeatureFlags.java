/*
 * Runs a fixed list of ErrorCodes.combine calls once, while the class is initialised, pairing two
 * group values with many small codes. Only three results are kept, in the public constants; the
 * results of the other calls are not stored.
 */
package app.protocol;

import app.core.ErrorCodes;
import ble.gatt.uuids.Features;

public class FeatureFlags extends Features {
    /**
     * Result of combining the first group value with code 27; it is assigned in the static block,
     * so it is fixed once the class has loaded.
     */
    public static final long CODE_1_27;
    /**
     * Result of combining the second group value with code 230.
     */
    public static final long CODE_3_230;
    /**
     * Result of combining the second group value with code 183.
     */
    public static final long CODE_3_183;

    static {
        // Each blank final constant must be assigned exactly once in this block, which is why the
        // three fields are set here. The first group value is paired with codes 0 to 27, skipping
        // 3, 5 and 7, and then with 255.
        ErrorCodes.combine(4294967296L, 0);
        ErrorCodes.combine(4294967296L, 1);
        ErrorCodes.combine(4294967296L, 2);
        ErrorCodes.combine(4294967296L, 4);
        ErrorCodes.combine(4294967296L, 6);
        ErrorCodes.combine(4294967296L, 8);
        ErrorCodes.combine(4294967296L, 9);
        ErrorCodes.combine(4294967296L, 10);
        ErrorCodes.combine(4294967296L, 11);
        ErrorCodes.combine(4294967296L, 12);
        ErrorCodes.combine(4294967296L, 13);
        ErrorCodes.combine(4294967296L, 14);
        ErrorCodes.combine(4294967296L, 15);
        ErrorCodes.combine(4294967296L, 16);
        ErrorCodes.combine(4294967296L, 17);
        ErrorCodes.combine(4294967296L, 18);
        ErrorCodes.combine(4294967296L, 19);
        ErrorCodes.combine(4294967296L, 20);
        ErrorCodes.combine(4294967296L, 21);
        ErrorCodes.combine(4294967296L, 22);
        ErrorCodes.combine(4294967296L, 23);
        ErrorCodes.combine(4294967296L, 24);
        ErrorCodes.combine(4294967296L, 25);
        ErrorCodes.combine(4294967296L, 26);
        CODE_1_27 = ErrorCodes.combine(4294967296L, 27);
        ErrorCodes.combine(4294967296L, 255);
        // The second group value starts here and is paired with 0, then codes 224 to 232, 160 to
        // 164 and 176 to 185, in that order rather than numeric order.
        ErrorCodes.combine(12884901888L, 0);
        ErrorCodes.combine(12884901888L, 224);
        ErrorCodes.combine(12884901888L, 225);
        ErrorCodes.combine(12884901888L, 226);
        ErrorCodes.combine(12884901888L, 227);
        ErrorCodes.combine(12884901888L, 228);
        ErrorCodes.combine(12884901888L, 229);
        CODE_3_230 = ErrorCodes.combine(12884901888L, 230);
        ErrorCodes.combine(12884901888L, 231);
        ErrorCodes.combine(12884901888L, 232);
        ErrorCodes.combine(12884901888L, 160);
        ErrorCodes.combine(12884901888L, 161);
        ErrorCodes.combine(12884901888L, 162);
        ErrorCodes.combine(12884901888L, 163);
        ErrorCodes.combine(12884901888L, 164);
        ErrorCodes.combine(12884901888L, 176);
        ErrorCodes.combine(12884901888L, 177);
        ErrorCodes.combine(12884901888L, 178);
        ErrorCodes.combine(12884901888L, 179);
        ErrorCodes.combine(12884901888L, 180);
        ErrorCodes.combine(12884901888L, 181);
        ErrorCodes.combine(12884901888L, 182);
        CODE_3_183 = ErrorCodes.combine(12884901888L, 183);
        ErrorCodes.combine(12884901888L, 184);
        ErrorCodes.combine(12884901888L, 185);
    }
}
