/*
 * Holds each overlay group once and passes drawing, touches and taps to all of them. Groups are
 * drawn in insertion order, so the later groups painted on top are also the first asked for input.
 */
package com.tencent.street.overlay;

import android.view.MotionEvent;

import com.tencent.street.TextureCache;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

/**
 * The overlay groups of the current street. Drawn on the GL thread, changed and touched from
 * others, so every call holds this manager's lock.
 */
public final class OverlayManager {
	private final ArrayList<OverlayGroup> groups = new ArrayList<OverlayGroup>();

	/**
	 * Only drops the references; nothing is called on the removed groups.
	 */
	public synchronized void clear() {
		groups.clear();
	}

	public synchronized void addOverlay(OverlayGroup group) {
		// contains uses equals, which for OverlayGroup means identity unless a subclass overrides
		// it.
		if (!groups.contains(group)) {
			groups.add(group);
		}
	}

	/**
	 * Each call holds this lock and then a group's list lock, so code holding a group's lock must
	 * not call into this manager.
	 */
	public synchronized void draw(GL10 gl, TextureCache textureCache) {
		for (OverlayGroup group : groups) {
			group.draw(gl, textureCache);
		}
	}

	/**
	 * The last added group is asked first.
	 */
	public synchronized boolean onTouch(MotionEvent event) {
		for (int i = groups.size() - 1; i >= 0; i--) {
			if (groups.get(i).onTouch(event)) {
				return true;
			}
		}
		return false;
	}

	public synchronized boolean onTap(float x, float y) {
		for (int i = groups.size() - 1; i >= 0; i--) {
			if (groups.get(i).onTap(x, y)) {
				return true;
			}
		}
		return false;
	}
}
