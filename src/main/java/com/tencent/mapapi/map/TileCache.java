/*
 * Wraps a BitmapCache with optional age-based expiry. putBitmap decodes image bytes, stamps them
 * with System.nanoTime and stores them; getBitmapInfo evicts entries older than expireNanos when
 * they are read. With maxSize of 0 or less no BitmapCache is created, so neither method may be
 * called.
 */
package com.tencent.mapapi.map;

import android.graphics.BitmapFactory;

import com.tencent.mapapi.map.BitmapCache.BitmapInfo;

final class TileCache {
	protected final int maxSize;
	BitmapCache bitmapCache = null;
	private boolean expires = false;
	long expireNanos = 0;
	
	public TileCache(final int maxSize, final boolean isExpired, final long expirationDuration) {
		this.maxSize = maxSize;
		this.expires = isExpired;
		// Converts the duration from milliseconds to nanoseconds: 5000 becomes 5,000,000,000.
		this.expireNanos = expirationDuration * 1000000L;
		if (maxSize > 0) {
			this.bitmapCache = new BitmapCache(maxSize);
		} else {
			this.bitmapCache = null;
		}
	}
	
	protected final BitmapInfo getBitmapInfo(final String key) {
		// An empty key counts as a miss without touching the cache.
		if (key.equals("")) {
			return null;
		}
		
		BitmapInfo mapInfo = this.bitmapCache.get(key);
		if (!this.expires) {
			return mapInfo;
		}
		
		if (mapInfo == null) {
			return null;
		}
		
	    // Age comes from nanoTime differences, so wall-clock changes do not affect expiry.
	    long age = System.nanoTime() - mapInfo.timestamp;
		if (age > this.expireNanos) {
			bitmapCache.remove(key);
			return null;
		}
		return mapInfo;
	}
	
    protected final boolean putBitmap(final byte[] loadBuffer, final String key) {
    	if (loadBuffer == null)  return false;

    	BitmapInfo mapInfo = new BitmapInfo();
    	mapInfo.bitmap = BitmapFactory.decodeByteArray(loadBuffer, 0, loadBuffer.length);
        if (mapInfo.bitmap == null) {
            mapInfo.bitmap = null;
            return false;
        }
        // Without expiry the timestamp stays 0, since getBitmapInfo never reads it then.
        if (this.expires) {
        	mapInfo.timestamp = System.nanoTime();
        }
        this.bitmapCache.put(key, mapInfo);
    	return true;
    }
}
