/*
 * Turns RequestParams into a JSONObject, builds the insertAll URL for one table and Base64-encodes
 * Basic credentials. toJson and toJsonValue call each other, so nested params and params arrays
 * become nested objects and arrays.
 */
package app.network.json;

import android.util.Base64;

import app.store2.RequestParams;
import app.util.ObtarenUtils;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON body, URL and Basic credentials of a telemetry insert.
 */
public class JsonSerializer {

    /**
     * Nested RequestParams become objects and RequestParams[] arrays; null on a value JSON refuses.
     */
    public static JSONObject toJson(RequestParams params) {
        if (params == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, Object> entry : params.params.entrySet()) {
                json.put(entry.getKey(), toJsonValue(entry.getValue()));
            }
            return json;
        } catch (JSONException e) {
            // Any JSONException gives null; a nested null then makes toJsonValue throw, so the
            // outer toJson returns null too.
            return null;
        }
    }

    public static Object toJsonValue(Object value) throws JSONException {
        if (value instanceof RequestParams) {
            JSONObject json = toJson((RequestParams) value);
            if (json == null) {
                throw new JSONException("invalid value");
            }
            return json;
        }
        if (value instanceof RequestParams[]) {
            JSONArray array = new JSONArray();
            for (RequestParams item : (RequestParams[]) value) {
                array.put(toJsonValue(item));
            }
            return array;
        }
        // A Java null becomes JSONObject.NULL, so the key stays in the object; the same holds for
        // null items of a RequestParams[].
        return value == null ? JSONObject.NULL : value;
    }

    // BigQuery REST insertAll of one table: project, dataset and table as the insert names them.
    public static String buildUrl(String project, String dataset, String table) {
        return ObtarenUtils.serverUrl("https://bigquery.googleapis.com/bigquery/v2/projects/") + project + "/datasets/" + dataset
                + "/tables/" + table + "/insertAll";
    }

    public static String encodeBasic(String credentials) {
        // NO_WRAP keeps the encoded credentials free of line breaks.
        return Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
