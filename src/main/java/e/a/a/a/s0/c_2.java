/*
 * Static helpers for HTTP handling: b encodes a string in a named charset and falls back to the
 * platform default, and a closes an entity's content stream.
 */
package e.a.a.a.s0;

import app.ipc.BinaryUtils;

import cz.msebera.android.httpclient.HttpEntity;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public final class c_2 {
    /**
     * The content is passed to BinaryUtils.requireNonNullArg first. A null charset and a blank
     * charset are rejected with separate messages.
     */
    public static byte[] b(String content, String charset) {
        BinaryUtils.requireNonNullArg(content, "Input");
        if (charset == null) {
            throw new IllegalArgumentException("Charset may not be null");
        }
        if (BinaryUtils.isBlank(charset)) {
            throw new IllegalArgumentException("Charset may not be empty");
        }
        try {
            return content.getBytes(charset);
        } catch (UnsupportedEncodingException e) {
            // An unsupported charset name does not fail: the platform default charset is used
            // instead.
            return content.getBytes();
        }
    }

    /**
     * A null entity is a no-op. The content stream is closed only when the entity is streaming.
     */
    public static void a(HttpEntity entity) throws IOException {
        if (entity == null) {
            return;
        }
        if (entity.isStreaming()) {
            InputStream instream = entity.getContent();
            // A streaming entity can still return no stream; that case is skipped and nothing is
            // closed.
            if (instream != null) {
                instream.close();
            }
        }
    }
}
