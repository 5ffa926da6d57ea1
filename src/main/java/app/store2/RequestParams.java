/*
 * Gathers request fields in one map keyed by name, so a later put with the same key replaces the
 * earlier value.
 */
package app.store2;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class RequestParams {

    public Map<String, Object> params = new HashMap<>();

    // Calendar -> epoch seconds
    public void putTimeSeconds(final Calendar calendar, final String key) {
        // Dividing by 1000.0 keeps the milliseconds as a fraction: 1500 ms is stored as 1.5.
        params.put(key, calendar.getTimeInMillis() / 1000.0);
    }

    // long
    public void putLong(final long value, final String key) {
        params.put(key, value);
    }

    // String
    public void putString(final String value, final String key) {
        params.put(key, value);
    }

    // Object
    public void putObject(final RequestParams value, final String key) {
        if (key == null) { return; }
        params.put(key, value);
    }

    // Array
    public void putArray(final RequestParams[] value, final String key) {
        params.put(key, value);
    }

}
