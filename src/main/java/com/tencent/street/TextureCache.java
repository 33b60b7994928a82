/*
 * Maps string ids to GL texture names in insertion order and evicts the oldest entries once it
 * holds more than 150. Evicted names are queued in a direct, native-order IntBuffer instead of
 * being deleted at once. deleteTextures frees the whole queue in one glDeleteTextures call on the
 * caller's GL context. flush queues every remaining texture and deletes it, which leaves the cache
 * empty.
 */
package com.tencent.street;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.microedition.khronos.opengles.GL10;

public final class TextureCache {
	private int capacity;
	private int count, pendingDeletes;
	private ArrayList<String> keys;
	private Hashtable<String, Integer> texNames;
	private IntBuffer deleteBuffer;
		
	public TextureCache() {
		this((byte) 0);
	}
	
	/**
	 * The byte argument is ignored: the limit is always 150, and the delete queue starts with room
	 * for 150 ints.
	 */
	public TextureCache(byte capacity) {
		this.capacity = 150;
		this.count = 0;
		this.keys = new ArrayList<String>();
		this.texNames = new Hashtable<String, Integer>();
		ByteBuffer tmpBuffer = ByteBuffer.allocateDirect(4 * 150);
		tmpBuffer.order(ByteOrder.nativeOrder());
		this.deleteBuffer = tmpBuffer.asIntBuffer();
		this.pendingDeletes = 0;
	}
	
	/**
	 * Grows by at least the current capacity and copies the names already queued. For example,
	 * capacity 150, position 140 and size 20 give a new buffer of 300 holding the 140 names.
	 */
	private void ensureCapacity(final int size) {
		if (deleteBuffer.capacity() - deleteBuffer.position() < size) {
			int increment = Math.max(size, deleteBuffer.capacity());
			ByteBuffer tmpBuffer = ByteBuffer.allocateDirect(4 * (deleteBuffer.capacity() + increment));
			tmpBuffer.order(ByteOrder.nativeOrder());
			IntBuffer tmpIntBuffer = tmpBuffer.asIntBuffer();
			deleteBuffer.flip();
			tmpIntBuffer.put(deleteBuffer);
			deleteBuffer = tmpIntBuffer;
		}		
	}
	
	public void put(final String id, final int texture) {
		keys.add(id);
		texNames.put(id, texture);
		count++;
		// Example: the 151st put gives numRetained = 150*7/8 = 131, so the 20 oldest ids are
		// removed and their names queued for deletion.
		if (count > capacity) {
			int numRetained = (capacity * 7) / 8;
			int numToRemove = count - numRetained;
			pendingDeletes += numToRemove;
			count = numRetained;
			ensureCapacity(pendingDeletes);
			for (int i = 0; i < numToRemove; i++) {
				final String evictedId = keys.remove(0);
				final Integer evictedTexture = texNames.remove(evictedId);
				deleteBuffer.put(evictedTexture.intValue());
			}
		}
	}
	
	/**
	 * Returns 0 for a miss; StreetTile reads 0 as "no texture".
	 */
	public int get(final String id) {
		final Integer texture = texNames.get(id);
		if (texture != null) {
			return texture.intValue();
		} else {
			return 0;
		}
	}
	
	public void deleteTextures(GL10 gl) {
		if (pendingDeletes > 0) {
			// Rewinds so GL reads the queue from its start; clear then resets the position so new
			// names are queued from index 0.
			deleteBuffer.rewind();
			gl.glDeleteTextures(pendingDeletes, deleteBuffer);
			deleteBuffer.clear();
			pendingDeletes = 0;
		}
	}
	
	public void flush(GL10 gl) {
		deleteTextures(gl);
		ensureCapacity(count);
		for (int i = 0; i < count; i++) {
			final int tex = texNames.get(keys.get(i)).intValue();
			deleteBuffer.put(tex);
		}
		pendingDeletes = count;
		keys.clear();
		texNames.clear();
		count = 0;
		deleteTextures(gl);
	}
}
