/*
 * Keeps decoded tile bitmaps under string keys in a fixed-capacity least-recently-used map. Each
 * public call forwards to LruMap, which locks its own monitor, so threads can share one instance.
 */
package com.tencent.mapapi.map;

import android.graphics.Bitmap;

import java.util.LinkedHashMap;
import java.util.Map;

final class BitmapCache {
	private LruMap<String, BitmapInfo> lruCache;
	
	public BitmapCache(final int cacheSize) {
		this.lruCache = new LruMap<String, BitmapInfo>(cacheSize);
	}
	
	public final void clear() {
		this.lruCache.clear();
	}
	
	public final void put(final String tile, final BitmapInfo bitmap) {
		this.lruCache.put(tile, bitmap);
	}
	
	public final BitmapInfo get(final String tile) {
		return this.lruCache.get(tile);
	}
	
	public final BitmapInfo remove(final String strKey) {
		return this.lruCache.remove(strKey);
	}
	
	static final class LruMap<K, V> {
		private LinkedHashMap<K, V> map;
		private int maxSize;
	    byte[] lock = new byte[0];
		
		public LruMap(final int cacheSize) {
			this.maxSize = cacheSize;
			// Sizes the hash table so maxSize entries fit under the 0.75 load factor without a
			// rehash: a cacheSize of 100 gives ceil(133.33) + 1 = 135.
			int hashTableCapacity = (int)Math.ceil(cacheSize / 0.75f) + 1;
			// The third argument, true, orders entries by access, so get moves a key to the newest
			// end. After each put, removeEldestEntry drops the least recently used entry once size
			// exceeds maxSize.
			this.map = new LinkedHashMap<K, V>(hashTableCapacity, 0.75f, true) {
				@Override
				protected final boolean removeEldestEntry(final Map.Entry<K, V> eldest) {
					return (size() > maxSize);
				}
			};
		}
		
		public final V get(final K key) {
			synchronized(lock) {
				return this.map.get(key);
			}
		}
		
		public final void put(final K key, final V value) {
			synchronized(lock) {
				this.map.put(key, value);
			}
		}
		
		public final V remove(final K key) {
			synchronized(lock) {
				return this.map.remove(key);
			}
		}
		
		public final void clear() {
			synchronized(lock) {
				this.map.clear();
			}
		}
	}
	
	final static class BitmapInfo {
	    Bitmap bitmap = null;
	    long timestamp = 0;
	}
}
