/*
 * Reads a reflection target from JSON: a name in "reflect_name" plus optional parallel
 * "params_type" and "params" arrays. When the name is missing or empty, or either array is absent,
 * paramTypes and params stay null, which the matcher reads as "read a field" rather than "call a
 * method".
 */
package app.view.tracking;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReflectSpec {
    public final String reflectName;
    public Class<?>[] paramTypes;
    public Object[] params;

    public ReflectSpec(JSONObject json) throws ClassNotFoundException, JSONException {
        reflectName = json.optString("reflect_name", null);
        if (!TextUtils.isEmpty(reflectName)) {
            JSONArray jsonParamsType = json.optJSONArray("params_type");
            JSONArray jsonParams = json.optJSONArray("params");
            if (jsonParamsType != null && jsonParams != null) {
                // The length comes from "params_type", so a shorter "params" array makes get(i)
                // throw JSONException. Class.forName needs fully qualified class names such as
                // "java.lang.String"; a primitive name like "int" throws ClassNotFoundException.
                paramTypes = new Class[jsonParamsType.length()];
                params = new Object[paramTypes.length];

                // paramTypes 与 params 是一一对应的
                for (int i = 0; i < paramTypes.length; i++) {
                    paramTypes[i] = Class.forName(jsonParamsType.getString(i));
                    params[i] = jsonParams.get(i);
                }
            }
        }
    }
}
