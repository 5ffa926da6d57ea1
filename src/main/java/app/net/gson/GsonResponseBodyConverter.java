/*
 * Turns a response body into the target type after first checking that it is a JSON object with an
 * int code and a string message. If that envelope cannot be read, or the adapter fails to parse
 * the text, an ApiException is thrown instead of a result.
 */
package app.net.gson;

import app.network.api.ApiException;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;

import okhttp3.ResponseBody;

import retrofit2.Converter;

import java.io.IOException;

import org.json.JSONObject;

/**
 * An extend from {@link Converter} whose is convert
 * json from responseBody and transparent to original object.
 *
 * @param <T> type
 */
public final class GsonResponseBodyConverter<T> implements Converter {

    public final TypeAdapter<T> adapter;

    public GsonResponseBodyConverter(Gson gson, TypeAdapter<T> adapter) {
        this.adapter = adapter;
    }

    @Override
    public Object convert(Object value) throws IOException {
        ResponseBody body = (ResponseBody) value;
        // string() reads the whole body once, and the same text serves both the envelope check and
        // the adapter parse.
        String respStr = body.string();
        int code = -1;
        String message = "";
        try {
            JSONObject json = new JSONObject(respStr);
            // Both keys are required: a missing or non-int code, or a missing message, lands in
            // the catch below.
            code = json.getInt("code");
            message = json.getString("message");
        } catch (Exception e) {
            e.printStackTrace();
            throw new ApiException("-1", "gson format exception");
        }
        try {
            // convert to target object
            Object result = adapter.fromJson(respStr);
            return result;
        } catch (Exception e) {
            // process the exception code information
            switch (code) {
                // Example: a body of {"code":401,"message":"x"} that the adapter cannot map gives
                // ApiException("401","x"); a failure under any other code gives "-1".
                case 401:
                    throw new ApiException("401", message);
                default:
                    e.printStackTrace();
                    throw new ApiException("-1", "gson format exception");
            }
        } finally {
            // Closes the body whether the adapter parse succeeded or threw.
            body.close();
        }
    }
}
