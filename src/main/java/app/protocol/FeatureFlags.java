package app.protocol;

import app.core.ErrorCodes;
import ble.gatt.uuids.Features;

/**
 * Holds three composed codes. The final fields must each be assigned exactly once, and the static
 * block below does that.
 */
public class FeatureFlags extends Features {
    public static final long CODE_1_27;
    public static final long CODE_3_230;
    public static final long CODE_3_183;

    static {
        // The first argument here is 1L << 32 (4294967296). Each kept code is named by that
        // multiplier and the second argument: CODE_1_27 comes from (1L << 32, 27). Only three
        // results are stored in fields.
        ErrorCodes.compose(4294967296L, 0);
        ErrorCodes.compose(4294967296L, 1);
        ErrorCodes.compose(4294967296L, 2);
        ErrorCodes.compose(4294967296L, 4);
        ErrorCodes.compose(4294967296L, 6);
        ErrorCodes.compose(4294967296L, 8);
        ErrorCodes.compose(4294967296L, 9);
        ErrorCodes.compose(4294967296L, 10);
        ErrorCodes.compose(4294967296L, 11);
        ErrorCodes.compose(4294967296L, 12);
        ErrorCodes.compose(4294967296L, 13);
        ErrorCodes.compose(4294967296L, 14);
        ErrorCodes.compose(4294967296L, 15);
        ErrorCodes.compose(4294967296L, 16);
        ErrorCodes.compose(4294967296L, 17);
        ErrorCodes.compose(4294967296L, 18);
        ErrorCodes.compose(4294967296L, 19);
        ErrorCodes.compose(4294967296L, 20);
        ErrorCodes.compose(4294967296L, 21);
        ErrorCodes.compose(4294967296L, 22);
        ErrorCodes.compose(4294967296L, 23);
        ErrorCodes.compose(4294967296L, 24);
        ErrorCodes.compose(4294967296L, 25);
        ErrorCodes.compose(4294967296L, 26);
        CODE_1_27 = ErrorCodes.compose(4294967296L, 27);
        ErrorCodes.compose(4294967296L, 255);
        // From here the first argument is 3L << 32 (12884901888). This is the 3 in CODE_3_230 and
        // CODE_3_183.
        ErrorCodes.compose(12884901888L, 0);
        ErrorCodes.compose(12884901888L, 224);
        ErrorCodes.compose(12884901888L, 225);
        ErrorCodes.compose(12884901888L, 226);
        ErrorCodes.compose(12884901888L, 227);
        ErrorCodes.compose(12884901888L, 228);
        ErrorCodes.compose(12884901888L, 229);
        CODE_3_230 = ErrorCodes.compose(12884901888L, 230);
        ErrorCodes.compose(12884901888L, 231);
        ErrorCodes.compose(12884901888L, 232);
        ErrorCodes.compose(12884901888L, 160);
        ErrorCodes.compose(12884901888L, 161);
        ErrorCodes.compose(12884901888L, 162);
        ErrorCodes.compose(12884901888L, 163);
        ErrorCodes.compose(12884901888L, 164);
        ErrorCodes.compose(12884901888L, 176);
        ErrorCodes.compose(12884901888L, 177);
        ErrorCodes.compose(12884901888L, 178);
        ErrorCodes.compose(12884901888L, 179);
        ErrorCodes.compose(12884901888L, 180);
        ErrorCodes.compose(12884901888L, 181);
        ErrorCodes.compose(12884901888L, 182);
        CODE_3_183 = ErrorCodes.compose(12884901888L, 183);
        ErrorCodes.compose(12884901888L, 184);
        ErrorCodes.compose(12884901888L, 185);
    }
}
