// Stand-in for a part of the vivo account SDK that the tree lacks (no registry serves it): reads
// the OAuth redirect URL that the authorize page loads. The parameters of its query and of its
// fragment (code, access_token, expires_in, scope, state, error ...) come back URL-decoded in a
// Bundle; a URL without parameters, or one that does not parse, gives null.
package com.evmerel.account.oauth.helper;

import android.os.Bundle;

import java.net.URI;
import java.net.URLDecoder;

public class OauthRedirectParser {
    public static Bundle parse(String url) {
        try {
            URI uri = new URI(url);
            Bundle values = new Bundle();
            putParams(values, uri.getRawQuery());
            putParams(values, uri.getRawFragment());
            return values.isEmpty() ? null : values;
        } catch (Exception e) {
            return null;
        }
    }

    private static void putParams(Bundle values, String params) throws Exception {
        if (params == null) {
            return;
        }
        for (String pair : params.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.putString(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }
}
