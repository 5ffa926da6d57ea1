package app.network.api;

import app.card.animation.AppLog;

import java.net.URLDecoder;

public class HttpLogger implements g.h0.a_2.b_2 {
    @Override
    public void a(String message) {
        try {
            // Malformed percent escapes make decoding throw; the raw message is then logged.
            String text = URLDecoder.decode(message, "utf-8");
            AppLog.verbose("OKHttp-----", text);
        } catch (Exception e) {
            AppLog.error("OKHttp-----", message);
        }
    }
}
