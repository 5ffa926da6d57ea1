/*
 * Receives OkHttp log lines, URL-decodes them as UTF-8 and logs them at verbose level. If decoding
 * throws, for example on a stray percent sign, the raw line is logged at error level instead.
 */
package app.network.api;

import app.card.animation.AppLog;

import java.net.URLDecoder;

import okhttp3.logging.HttpLoggingInterceptor;

public class HttpLogger implements HttpLoggingInterceptor.Logger {
    @Override
    public void log(String message) {
        try {
            String text = URLDecoder.decode(message, "utf-8");
            AppLog.verbose("OKHttp-----", text);
        } catch (Exception e) {
            AppLog.error("OKHttp-----", message);
        }
    }
}
