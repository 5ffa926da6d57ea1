/*
 * Caches values by key through weak references, while an LruCache of the given size holds strong
 * references to the most recently put or read values so they stay reachable. Every instance shares
 * one static lock; null keys are ignored.
 */
package app.core;

import android.util.LruCache;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class LruWeakCache<K, V> {
	public static final Object LOCK = new Object();
	public HashMap<K, WeakReference<V>> weakRefs = null;
	public LruCache<K, V> lruCache = null;

	public LruWeakCache(int size) {
		this.weakRefs = new HashMap(size);
		this.lruCache = new LruCache(size);
	}

	public V get(K key) {
		if (key == null) {
			return null;
		} else {
			Object lock = LOCK;
			synchronized (lock) {
				V result = null;
				if (this.weakRefs.get(key) != null) {
					result = this.weakRefs.get(key).get();
					// A hit re-puts the value so it becomes most recent in the LRU.
					if (result != null) {
						this.lruCache.put(key, result);
					}
				}

				return result;
			}
		}
	}

	public void put(K key, V value) {
		if (key != null) {
			Object lock = LOCK;
			synchronized (lock) {
				this.weakRefs.put(key, new WeakReference(value));
				this.lruCache.put(key, value);
			}
		}
	}
}
