/*
 * Draws its models in window pixels. It pushes an orthographic projection sized to the viewport
 * around the group's normal draw and pops it afterwards.
 */
package com.tencent.street.overlay;

import com.tencent.street.OrbitCamera;
import com.tencent.street.TextureCache;
import com.tencent.street.overlay.model.ItemModel;

import javax.microedition.khronos.opengles.GL10;

/**
 * The app's markers. ItemModels place themselves in window pixels, so they are drawn under an
 * orthographic projection of the viewport.
 */
public class ItemizedOverlay extends OverlayGroup {

	public void addItem(ItemModel item) {
		add(item);
	}

	@Override
	public void draw(GL10 gl, TextureCache textureCache) {
		int[] viewport = OrbitCamera.getInstance().getViewport();
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glPushMatrix();
		gl.glLoadIdentity();
		// Puts the origin at the bottom-left with one unit per pixel and depth limited to -1 to 1.
		gl.glOrthof(0, viewport[2], 0, viewport[3], -1, 1);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		super.draw(gl, textureCache);
		// The matrix mode has to be projection again so the right stack is popped; modelview is
		// selected last for whatever is drawn next.
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glPopMatrix();
		gl.glMatrixMode(GL10.GL_MODELVIEW);
	}
}
