// Stand-in for a helper of the vendor's scan SDK, which no registry serves: encodes optional
// manufacturer bytes for the scan config (Base64); null stays null, so the key is left out.
package app.find.log;

import android.util.Base64;

public class FindLogUtil {
    public static String encode(byte[] bytes) {
        return bytes == null ? null : Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
