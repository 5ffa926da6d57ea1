/*
 * Holds one shared Gson instance, used by the stub's transfer-switch path.
 */
package app.scan.json;

import com.google.gson.Gson;

public class JsonUtil {
    public static Gson gson = new Gson();

}
