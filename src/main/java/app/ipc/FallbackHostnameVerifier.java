/*
 * Same two-step check as the default verifier: CommonUtils.verifyHost first, then the platform
 * verifier fetched at class load. Both must accept.
 */
package app.ipc;

import com.obtaren.utils.CommonUtils;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public final class FallbackHostnameVerifier implements HostnameVerifier {

    private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

    @Override
    public boolean verify(String host, SSLSession session) {
        return CommonUtils.verifyHost(host, null) && PLATFORM_VERIFIER.verify(host, session);
    }
}
