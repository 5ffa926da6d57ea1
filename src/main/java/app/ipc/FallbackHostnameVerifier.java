package app.ipc;

import com.obtaren.utils.CommonUtils;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public final class FallbackHostnameVerifier implements HostnameVerifier {

    @Override
    public boolean verify(String host, SSLSession session) {
        return CommonUtils.verifyHost(host, null);
    }
}
