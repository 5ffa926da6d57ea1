/*
 * Serializes an outgoing object to JSON with the given Gson type adapter and wraps the bytes as an
 * OkHttp request body typed application/json in UTF-8. convert writes through an
 * OutputStreamWriter into an in-memory Okio buffer and then reads the whole buffer out as the
 * body.
 */
package app.net.gson;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonWriter;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;

import retrofit2.Converter;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

/**
 * An extend from {@link Converter} whose is convert
 * json from requestBody and transparent to original object.
 *
 * @param <T> type
 */
public final class GsonRequestBodyConverter<T> implements Converter {

    public static final MediaType MEDIA_TYPE
            = MediaType.parse("application/json; charset=UTF-8");
    public static final Charset UTF_8 = Charset.forName("UTF-8");

    public final Gson gson;
    public final TypeAdapter<T> adapter;

    public GsonRequestBodyConverter(Gson gson, TypeAdapter<T> adapter) {
        this.gson = gson;
        this.adapter = adapter;
    }

    @Override
    public Object convert(Object value) throws IOException {
        Buffer buffer = new Buffer();
        OutputStreamWriter writer = new OutputStreamWriter(buffer.outputStream(), UTF_8);
        JsonWriter jsonWriter = gson.newJsonWriter(writer);
        adapter.write(jsonWriter, (T) value);
        // Closing the JsonWriter also flushes the OutputStreamWriter; characters still held in
        // that writer would otherwise be missing from the buffer that is read next.
        jsonWriter.close();
        return RequestBody.create(MEDIA_TYPE, buffer.readByteString());
    }
}
