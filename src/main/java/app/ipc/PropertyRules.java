package app.ipc;

import org.json.JSONArray;

/**
 * Limits for event properties: at most maxPropertyCount key-value pairs (0 means no limit), and
 * the checker methods ("package.Class.method", each taking one Object) run on each key and value.
 */
public class PropertyRules {
    public static long maxPropertyCount = 100;
    public static JSONArray keyCheckers;
    public static JSONArray valueCheckers;
}
