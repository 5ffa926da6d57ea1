/*
 * Stores and reads values in one private preferences file named crm_share_data. put and get pick
 * the typed accessor from the runtime class of the value or the default. putObject stores an
 * object as Base64 text of its Java serialization, and getObject reads that text back through get
 * and deserializes it. Every write uses commit, so it finishes before the method returns.
 */
package app.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import app.card.animation.AppLog;

import cn.com.elvodor.omronplus.vivo.model.VivoUserInfo;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;

/**
 * 本地持久化存取帮助类
 */
public class SharedPrefUtil {

    public static class Defaults {
        public static final int MODE = Context.MODE_PRIVATE;
    }

    public static final int MODE = Defaults.MODE;

    /**
     * 存储
     */
    public static void put(Context ctx, String key, Object object) {
        SharedPreferences prefs = ctx.getSharedPreferences("crm_share_data", MODE);
        SharedPreferences.Editor editor = prefs.edit();
        AppLog.debug("SharePreferenceUtil", "put key:" + key);

        // The branch follows the value's runtime type: an Integer 5 is stored with putInt, so it
        // must be read back with an Integer default.
        if (object instanceof String) {
            editor.putString(key, (String) object);
        } else if (object instanceof Integer) {
            editor.putInt(key, (Integer) object);
        } else if (object instanceof Long) {
            editor.putLong(key, (Long) object);
        } else if (object instanceof Boolean) {
            editor.putBoolean(key, (Boolean) object);
        } else if (object instanceof Float) {
            editor.putFloat(key, (Float) object);
        } else if (object instanceof Long) {
            editor.putLong(key, (Long) object);
        } else {
            // Any other type is stored as its toString text and comes back only as a String; a
            // null value throws NullPointerException here.
            editor.putString(key, object.toString());
        }

        // commit writes synchronously and returns whether it succeeded, but that result is not
        // checked.
        editor.commit();
    }

    public static void putObject(Context ctx, String key, Object object) {
        SharedPreferences prefs = ctx.getSharedPreferences("crm_share_data", MODE);
        SharedPreferences.Editor editor = prefs.edit();
        AppLog.debug("SharePreferenceUtil", "key:" + key);
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        ObjectOutputStream objectStream = null;

        try {
            objectStream = new ObjectOutputStream(byteStream);
            objectStream.writeObject(object);
            byte[] bytes = byteStream.toByteArray();
            // Flag 0 is Base64.DEFAULT; getObject decodes with the same flag.
            String encoded = new String(Base64.encode(bytes, 0));
            editor.putString(key, encoded);
            editor.commit();
        } catch (IOException e) {
            // If the object or anything it references is not Serializable, writeObject throws, so
            // the key is left unchanged and only a stack trace is printed.
            e.printStackTrace();
        } finally {
            try {
                byteStream.close();
                if (objectStream != null) {
                    objectStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        editor.commit();
    }

    /**
     * The default acts both as the fallback and as the selector of the typed getter; a default of
     * any other type, or null, returns null without reading the file.
     */
    public static Object get(Context ctx, String key, Object defaultObject) {
        SharedPreferences prefs = ctx.getSharedPreferences("crm_share_data", MODE);
        AppLog.info("SharePreferenceUtil", "get key:" + key);
        if (defaultObject instanceof String) {
            return prefs.getString(key, (String) defaultObject);
        } else if (defaultObject instanceof Integer) {
            return prefs.getInt(key, (Integer) defaultObject);
        } else if (defaultObject instanceof Long) {
            return prefs.getLong(key, (Long) defaultObject);
        } else if (defaultObject instanceof Boolean) {
            return prefs.getBoolean(key, (Boolean) defaultObject);
        } else if (defaultObject instanceof Float) {
            return prefs.getFloat(key, (Float) defaultObject);
        } else if (defaultObject instanceof Long) {
            return prefs.getLong(key, (Long) defaultObject);
        } else {
            return null;
        }
    }

    public static Object getObject(Context ctx, String key, Object defaultObject) {
        // An empty-string default means that a missing key and an empty stored string both return
        // defaultObject.
        String encoded = (String) get(ctx, key, "");
        if (encoded.isEmpty()) {
            return defaultObject;
        }
        // Turns the Base64 text written by putObject back into the serialized bytes.
        byte[] bytes = Base64.decode(encoded, 0);
        ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
        ObjectInputStream objectStream = null;

        try {
            objectStream = new ObjectInputStream(new BufferedInputStream(new ByteArrayInputStream(bytes)));
            // Casts the single deserialized object to the user-info class, so an object of any
            // other class fails here.
            VivoUserInfo info = (VivoUserInfo) objectStream.readObject();
            return info;
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } finally {
            try {
                byteStream.close();
                if (objectStream != null) {
                    objectStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        // Reached only after a caught exception; the caller then gets null, not defaultObject.
        return null;
    }
}
