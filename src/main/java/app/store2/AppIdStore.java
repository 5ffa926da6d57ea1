/*
 * Hands out one random UUID per app installation, created on first call and kept in private shared
 * preferences so later calls return the same value. A null context gives null.
 */
package app.store2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.HandlerThread;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/*
 * アプリインスタンス毎のIDを提供する為のクラス
 */
public class AppIdStore {

    public static Map<String, HandlerThread> threads = new HashMap<>();

    public static String getAppUuid(Context context) {

        if(context == null) { return null; }

        // 端末内限定のUUIDを呼び出す
        SharedPreferences prefs = context.getSharedPreferences("Elvodor Firestore Rest Api", Context.MODE_PRIVATE);

        String uuid = prefs.getString("ApplicationUUID", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            // apply writes to disk asynchronously, but the in-memory preferences hold the value at
            // once.
            prefs.edit().putString("ApplicationUUID" , uuid).apply();
        }

        return uuid;
    }
}
