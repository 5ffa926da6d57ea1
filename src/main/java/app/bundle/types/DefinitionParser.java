/*
 * Reads one definition section as UTF-8 JSON, from a folder file or a class-path resource, and
 * turns the root object into a Bundle. toBundle walks the object recursively: nested objects
 * become nested Bundles, arrays whose first element is an object become lists of Bundles, and
 * every other value goes through the SETTERS table by its runtime class. Both loaders log any read
 * or parse failure and return an empty Bundle, so a caller sees a missing file and an empty
 * section the same way.
 */
package app.bundle.types;

import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.DebugLog;

/**
 * Loads the JSON sections of a device definition into Bundles. Section 0 is the read index user
 * map, 1 the write index user map, 2 the vital data formats and 3 the format information (with
 * "formatVersion"). A definition folder holds them as section0.json ... section3.json; a built-in
 * equipment definition is read from the class path under Memory_Map/&lt;equipment name&gt;/.
 */
public class DefinitionParser {
    /**
     * Stores one JSON value in the Bundle under key; SETTERS picks the implementation.
     */
    public interface Setter {
        void put(Bundle bundle, String key, Object value) throws JSONException;
    }

    /**
     * Looked up with value.getClass(), so only these exact classes match; any other class makes
     * toBundle throw.
     */
    private static final HashMap<Class<?>, Setter> SETTERS = new HashMap<>();

    static {
        SETTERS.put(Boolean.class, new BooleanSetter());
        SETTERS.put(Integer.class, new IntegerSetter());
        SETTERS.put(Long.class, new LongSetter());
        SETTERS.put(Double.class, new DoubleSetter());
        SETTERS.put(String.class, new StringSetter());
        // Gets only arrays whose first element is not an object, including empty arrays, because
        // toBundle sends object arrays to the Bundle-list branch first.
        SETTERS.put(JSONArray.class, new IntegerArraySetter());
    }

    public static String sectionFileName(int section) {
        // Locale.US keeps the digits ASCII whatever the device locale; section 2 gives
        // "section2.json".
        return String.format(Locale.US, "section%d.json", section);
    }

    public Bundle loadFromFolder(String folderPath, int section) {
        File file = new File(folderPath, sectionFileName(section));
        try (InputStream in = new FileInputStream(file)) {
            return parse(readAll(in));
        } catch (IOException | JSONException e) {
            DebugLog.logErrorCaller("[OGSC]", ParserPatterns.TAG, DebugLog.LogKind.M, file.getPath(), ":", e.getMessage());
            return new Bundle();
        }
    }

    public Bundle loadFromEquipment(String equipmentName, int section) {
        String path = "Memory_Map/" + equipmentName + "/" + sectionFileName(section);
        try (InputStream in = DefinitionParser.class.getClassLoader().getResourceAsStream(path)) {
            // getResourceAsStream returns null for a missing resource instead of throwing, so this
            // case is logged here.
            if (in == null) {
                DebugLog.logErrorCaller("[OGSC]", ParserPatterns.TAG, DebugLog.LogKind.M, path, " is none.");
                return new Bundle();
            }
            return parse(readAll(in));
        } catch (IOException | JSONException e) {
            DebugLog.logErrorCaller("[OGSC]", ParserPatterns.TAG, DebugLog.LogKind.M, path, ":", e.getMessage());
            return new Bundle();
        }
    }

    public Bundle parse(String json) throws JSONException {
        return toBundle(new JSONObject(json));
    }

    private Bundle toBundle(JSONObject object) throws JSONException {
        Bundle bundle = new Bundle();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = object.get(key);
            if (value instanceof JSONObject) {
                bundle.putBundle(key, toBundle((JSONObject) value));
            } else if (value instanceof JSONArray && ((JSONArray) value).optJSONObject(0) != null) {
                JSONArray array = (JSONArray) value;
                ArrayList<Bundle> list = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    list.add(toBundle(array.getJSONObject(i)));
                }
                bundle.putParcelableArrayList(key, list);
            } else if (SETTERS.containsKey(value.getClass())) {
                SETTERS.get(value.getClass()).put(bundle, key, value);
            } else {
                // JSONObject.NULL also ends here, since its class is not in SETTERS.
                throw new JSONException("Unexpected type of " + key + ": " + value.getClass());
            }
        }
        return bundle;
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        // read returns -1 at the end of the stream, which ends the loop; the bytes are decoded
        // only once they are all read, so a multi-byte character split across chunks stays whole.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }
}
