/*
 * Builds 64-bit error codes by OR-ing an error number into a source value. Example: 68719476736 is
 * 0x1000000000 (bit 36), so combine(68719476736L, 5) is 0x1000000005. A negative erroCode
 * sign-extends and sets every high bit.
 */
package app.core;

public class ErrorCodes {

    public static final long CODE_ZERO = combine(68719476736L, 0);
    public static final long CODE_2 = combine(68719476736L, 2);
    public static final long CODE_3 = combine(68719476736L, 3);
    public static final long CODE_5 = combine(68719476736L, 5);
    public static final long CODE_6 = combine(68719476736L, 6);
    public static final long CODE_7 = combine(68719476736L, 7);
    public static final long CODE_13 = combine(68719476736L, 13);
    public static final long CODE_15 = combine(68719476736L, 15);
    public static final long CODE_143 = combine(68719476736L, 143);
    public static final long CODE_257 = combine(0x1000000000L, 257); 

    public static synchronized long combine(long sourceUnsigned, int erroCode) {
        return sourceUnsigned | erroCode;
    }   
}
