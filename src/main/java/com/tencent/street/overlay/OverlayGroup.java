/*
 * Keeps its models in a list guarded by the list's own lock, so models can be added from one
 * thread while another draws or passes on input. Drawing runs forward, so later models paint over
 * earlier ones. Input runs backward, so the model drawn on top is asked first.
 */
package com.tencent.street.overlay;

import android.view.MotionEvent;

import com.tencent.street.TextureCache;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

/**
 * Models drawn in the order added. Touches and taps go to the models that take hit tests, the
 * last added first, until one handles them.
 */
public class OverlayGroup {
	/**
	 * Subclasses that touch this list directly need to lock on it the way the methods here do.
	 */
	protected final ArrayList<OverlayModel> models = new ArrayList<OverlayModel>();

	public void add(OverlayModel model) {
		synchronized (models) {
			models.add(model);
		}
	}

	public void draw(GL10 gl, TextureCache textureCache) {
		synchronized (models) {
			for (OverlayModel model : models) {
				model.draw(gl, textureCache);
			}
		}
	}

	public boolean onTouch(MotionEvent event) {
		synchronized (models) {
			for (int i = models.size() - 1; i >= 0; i--) {
				OverlayModel model = models.get(i);
				if (model.canBeHitTested() && model.onTouchEvent(event)) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean onTap(float x, float y) {
		synchronized (models) {
			for (int i = models.size() - 1; i >= 0; i--) {
				OverlayModel model = models.get(i);
				if (model.canBeHitTested() && model.onTap(x, y)) {
					return true;
				}
			}
		}
		return false;
	}
}
