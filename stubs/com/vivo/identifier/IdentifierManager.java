// Stand-in for vivo's system identifier API (com.vivo.identifier, part of the vivo ROM, which no
// registry serves): this machine has no vivo identifier provider, so it is not supported and gives
// no ids.
package com.vivo.identifier;

import android.content.Context;

public class IdentifierManager {
    public static boolean isSupported(Context context) {
        return false;
    }

    public static String getOAID(Context context) {
        return null;
    }

    public static String getVAID(Context context) {
        return null;
    }

    public static String getAAID(Context context) {
        return null;
    }
}
