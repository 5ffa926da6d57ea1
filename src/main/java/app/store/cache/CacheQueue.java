package app.store.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.ipc.BinaryUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

/**
 * キャッシュキューを使用するクラス
 */
public class CacheQueue {

	// Last key time handed out by insert, so that each key is unique and increasing.
	private static long sLastKeyTime = 0;

	/**
	 * 指定キーのキャッシュデータを返却
	 * @param context
	 * @param name Preference名
	 * @param key キー
	 * @return Item
	 */
	public static synchronized String readCacheItem(Context context, String name, String key) {
		// The cache for a queue is stored under the queue name plus "|cache".
		return readFileContent(context, name + "|cache", key);
	}

	/**
	 * ファイルの文字列を返却
	 * 読み込み中に失敗した場合はそれまでに読んだ内容を返却
	 * @param context
	 * @param name Preference名
	 * @param key ファイル名
	 * @return value
	 */
	public static String readFileContent(Context context, String name, String key) {
		synchronized (CacheQueue.class) {
			BufferedReader br;
			if (context == null) {
				return null;
			}
			StringBuilder buff = new StringBuilder();
			String filePath = BinaryUtils.getCacheFilePath(context, name, key);
			// A missing file gives null, while an empty file gives "".
			if (filePath == null || !new File(filePath).exists()) {
				return null;
			}
			br = null;
			try {
				br = new BufferedReader(new FileReader(new File(filePath)));
				while (true) {
					String line = br.readLine();
					if (line == null) {
						break;
					}
					// Lines are joined with the platform separator and no trailing separator, so
					// the file's own line endings are not kept.
					if (buff.length() > 0) {
						buff.append(System.getProperty("line.separator"));
					}
					buff.append(line);
				}
				if (br != null) {
					try {
						br.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				return buff.toString();
			} catch (Exception e2) {
				e2.printStackTrace();
				if (br != null) {
					try {
						br.close();
					} catch (IOException e3) {
						e3.printStackTrace();
					}
				}
				return buff.toString();
			} catch (Throwable th) {
				if (br != null) {
					try {
						br.close();
					} catch (IOException e4) {
						e4.printStackTrace();
					}
				}
				throw th;
			}
		}
	}

	/**
	 * キャッシュの全データをキューへ戻して削除
	 * @param context
	 * @param name Preference名
	 */
	public static synchronized void clearCache(Context context, String name) {
		// Each cached item goes back into the queue before its cache entry is removed. insert may
		// drop the queue's oldest item to make room.
		Object[] keys = getKeys(context, name + "|cache");
		if (keys != null && keys.length != 0) {
			for (Object key : keys) {
				evictEntry(context, name, (String) key);
			}
		}
	}

	/**
	 * キューを最大件数になるまで古い順に削除
	 * @param arg_context
	 * @param arg_queueName Preference名
	 */
	public static synchronized void trimToMaxSize(Context arg_context, String arg_queueName) {
		int maxSize = getMaxSize(arg_context, arg_queueName);
		while (size(arg_context, arg_queueName) > maxSize) {
			removeEntry(arg_context, arg_queueName, getOldestKey(arg_context, arg_queueName));
		}
	}

	/*
		キューへデータを追加する（最大件数に達している場合は最も古いデータを削除）
	 */
	public static synchronized void insert(Context context, String name, String data) {

		if (context == null) {
			Log.e("a", "[insertData] invalid parameter : context");
			return;
		}
		int queueMaxSize = getMaxSize(context, name);

		// A max of 0, which is also the default when none is stored, means data is dropped.
		if (queueMaxSize == 0) {
			return;
		}
		// Only one entry is removed here, while trimToMaxSize removes entries until the count is
		// down to the limit.
		if (size(context, name) >= queueMaxSize) {
			BinaryUtils.removeCacheFile(context, name, getOldestKey(context, name));
		}
		// The key is the current time in milliseconds, moved past the last key used so each key is
		// unique. Keys sort as strings, which matches age while all keys have the same number of digits.
		sLastKeyTime = Math.max(System.currentTimeMillis(), sLastKeyTime + 1);
		BinaryUtils.writeCacheFile(context, name, String.valueOf(sLastKeyTime), data);
	}

	/**
	 * e.g. "A1", "c9", "mac" gives "A1|c9|mac". A null part appears as "null".
	 */
	public static String buildKey(String arg_sdCode, String arg_cloudId, String arg_mac) {

		StringBuilder sb = new StringBuilder();
		sb.append(arg_sdCode);
		sb.append("|");
		sb.append(arg_cloudId);
		sb.append("|");
		sb.append(arg_mac);
		return sb.toString();
	}

	/*
		キーの中で最も古いキーを取得する
	 */
	public static synchronized String getOldestKey(Context context, String name) {

		Object[] keyList = getKeys(context, name);
		if (keyList == null) {
			return null;
		}
		// Keys are sorted in ascending order, so index 0 is the oldest.
		String key = (String) keyList[0];
		String msg = "[getOldestKey] Key:" + key;
		return key;
	}

	/**
	 * 最も古いキーを取得
	 * @param context
	 * @param name Preference名
	 * @return キーの中で最も古いキー
	 */
	public static synchronized String getCacheOldestKey(Context context, String name) {
		return getOldestKey(context, name + "|cache");
	}

	/*
		キャッシュの指定キーの値をキューへ戻し、キャッシュから削除する
	 */
	public static synchronized void evictEntry(Context context, String name, String key) {
		String value = readCacheItem(context, name, key);
		if (value != null) {
			insert(context, name, value);
		}
		removeCacheEntry(context, name, key);
	}

	public static synchronized void removeEntry(Context context, String name, String key) {
		if (context == null) {
			return;
		}
		BinaryUtils.removeCacheFile(context, name, key);
	}

	/**
	 * 指定キーのキャッシュデータ削除
	 * @param context
	 * @param name Preference名
	 * @param key キー
	 */
	public static synchronized void removeCacheEntry(Context context, String name, String key) {
		removeEntry(context, name + "|cache", key);
	}

	/**
	 * キャッシュのキーを取得
	 * @param context
	 * @param name Preference名
	 * @return キー配列
	 */
	public static synchronized Object[] getKeys(Context context, String name) {
		if (context == null) {
			return null;
		}
		ArrayList<String> keyList = (ArrayList<String>) BinaryUtils.listCacheFiles(context, name);
		// An empty store gives null, not an empty array.
		if (keyList.isEmpty()) {
			return null;
		}
		Object[] keys = keyList.toArray();
		if (keys != null) {
			Arrays.sort(keys);
		}
		return keys;
	}

	/**
	 * 指定キャッシュの件数取得
	 * 条件に一致するキャッシュが何件あるかではない
	 * @param context
	 * @param name Preference名
	 * @return 件数
	 */
	public static synchronized int size(Context context, String name) {
		if (context == null) {
			return -1;
		}
		return ((ArrayList) BinaryUtils.listCacheFiles(context, name)).size();
	}

	/**
	 * キャッシュの最大件数を取得
	 * @param context
	 * @param name Preference名
	 * @return 件数
	 */
	public static synchronized int getMaxSize(Context context, String name) {
		if (context == null) {
			return 0;
		}
		// The limit is stored under "TankingMaxSize|" plus the queue name.
		SharedPreferences prefs = context.getSharedPreferences("Elvodor Firestore Rest Api", Context.MODE_PRIVATE);
		String maxSizePrefix = "TankingMaxSize|";
		prefs.getInt(maxSizePrefix + name, 0);
		return prefs.getInt(maxSizePrefix + name, 0);
	}

	/**
	 * sharedPreferencesのデータを一時キューに変換
	 * @param context
	 * @param QueueName
	 */
	public static synchronized void migratePreferences(Context context, String QueueName) {

		//移行処理
		SharedPreferences prefs = context.getSharedPreferences(QueueName, Context.MODE_PRIVATE);
		Map map = prefs.getAll();

		// 情報あり
		if ( !map.isEmpty() ) {
			// Every value is cast to String. All entries are copied before the preferences are
			// cleared.
			for (Object key : map.keySet()) {
				BinaryUtils.writeCacheFile(context, QueueName, (String)key, (String)map.get(key));
			}

			// 移行完了したのでプリファレンス削除
			prefs.edit().clear().commit();
		}
	}
}
