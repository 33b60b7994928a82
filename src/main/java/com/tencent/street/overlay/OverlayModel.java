/*
 * Base for models drawn over the panorama. A subclass supplies vertices and indices, places itself
 * in onDraw and may supply a texture. draw wraps onDraw in a GL matrix push and pop, looks the
 * texture up in the shared cache and draws with it. hitTest projects mVertexList through
 * mModelMatrix and tests the window point against each index triple; mVertexList is rebuilt on
 * every setVertices call, so hit tests use the geometry that is drawn.
 */
package com.tencent.street.overlay;

import android.graphics.Bitmap;
import android.opengl.Matrix;
import android.view.MotionEvent;

import com.tencent.street.OrbitCamera;
import com.tencent.street.TextureCache;
import com.tencent.street.TextureUtils;
import com.tencent.street.TexturedShape;
import com.tencent.street.Vertex;
import com.tencent.street.VertexList;

import javax.microedition.khronos.opengles.GL10;

/**
 * A model drawn over the panorama. mModelMatrix mirrors the GL transforms made through translatef
 * and rotatef, so culling and hit tests see the model where it is drawn.
 */
public abstract class OverlayModel extends TexturedShape {
	/**
	 * Starts as identity and nothing here resets it, so an onDraw that calls translatef or rotatef
	 * must reset it each frame.
	 */
	protected float[] mModelMatrix = new float[16];
	protected VertexList mVertexList = new VertexList();
	/**
	 * Passed to getTextureBm only on a cache miss; changing it does not replace a texture already
	 * cached under the same uid.
	 */
	protected int state;

	public OverlayModel() {
		Matrix.setIdentityM(mModelMatrix, 0);
	}

	public void setState(int state) {
		this.state = state;
	}

	@Override
	protected void setVertices(float[] vertices) {
		super.setVertices(vertices);
		mVertexList = new VertexList();
		// Floats left over after the last full triple are ignored.
		for (int i = 0; i + 2 < vertices.length; i += 3) {
			mVertexList.add(new Vertex(vertices[i], vertices[i + 1], vertices[i + 2]));
		}
	}

	protected void translatef(GL10 gl, float x, float y, float z) {
		gl.glTranslatef(x, y, z);
		// translateM and rotateM multiply on the right, as glTranslatef and glRotatef do, so GL
		// and mModelMatrix apply the transforms in the same order.
		Matrix.translateM(mModelMatrix, 0, x, y, z);
	}

	protected void rotatef(GL10 gl, float angle, float x, float y, float z) {
		gl.glRotatef(angle, x, y, z);
		Matrix.rotateM(mModelMatrix, 0, angle, x, y, z);
	}

	/**
	 * Whether the model, placed by mModelMatrix, is inside the camera's view.
	 */
	protected boolean isVisibility() {
		return isVisibility(OrbitCamera.getInstance().getFrustumPlanes(mModelMatrix));
	}

	/**
	 * Whether the touch point (x, y), y counted from the top, falls on one of the model's
	 * triangles as last placed.
	 */
	public boolean hitTest(float x, float y) {
		OrbitCamera camera = OrbitCamera.getInstance();
		float[] modelView = camera.multiplyModelView(mModelMatrix);
		int height = camera.getViewport()[3];
		float[][] win = new float[mVertexList.size()][];
		for (int i = 0; i < win.length; i++) {
			float[] p = camera.projectToWindow(modelView, mVertexList.get(i));
			// behind the camera
			if (p[2] < 0 || p[2] > 1) {
				return false;
			}
			// Flipped against the viewport height so window y matches the touch y, which is
			// counted from the top.
			win[i] = new float[] { p[0], height - p[1] };
		}
		for (int t = 0; t + 2 < indices.length; t += 3) {
			if (inTriangle(x, y, win[indices[t]], win[indices[t + 1]], win[indices[t + 2]])) {
				return true;
			}
		}
		return false;
	}

	private static boolean inTriangle(float x, float y, float[] a, float[] b, float[] c) {
		// d1 to d3 give the side of each edge the point lies on. The point is inside unless two of
		// them have opposite signs, so points on an edge count and winding order doesn't matter.
		// For a = (0,0), b = (10,0), c = (0,10) and point (1,1), the values are 10, 80 and 10, all
		// positive, so the point is inside.
		float d1 = (x - b[0]) * (a[1] - b[1]) - (a[0] - b[0]) * (y - b[1]);
		float d2 = (x - c[0]) * (b[1] - c[1]) - (b[0] - c[0]) * (y - c[1]);
		float d3 = (x - a[0]) * (c[1] - a[1]) - (c[0] - a[0]) * (y - a[1]);
		boolean negative = d1 < 0 || d2 < 0 || d3 < 0;
		boolean positive = d1 > 0 || d2 > 0 || d3 > 0;
		return !(negative && positive);
	}

	/**
	 * Places the model (onDraw) and draws it unless it is out of view. The texture is looked up
	 * by getTextureUID and uploaded from getTextureBm(state) on a miss.
	 */
	public void draw(GL10 gl, TextureCache textureCache) {
		gl.glPushMatrix();
		if (onDraw(gl)) {
			int texture = 0;
			if (hasTexture()) {
				String uid = getTextureUID();
				// A cached id of 0 counts as a miss. If getTextureBm returns null, nothing is
				// cached, texture 0 is bound, and the bitmap is asked for again next frame.
				texture = textureCache.get(uid);
				if (texture == 0) {
					Bitmap bitmap = getTextureBm(state);
					if (bitmap != null) {
						texture = TextureUtils.uploadBitmap(gl, bitmap);
						textureCache.put(uid, texture);
					}
				}
			}
			drawWithTexture(gl, texture);
		}
		gl.glPopMatrix();
	}

	/**
	 * Places the model with translatef/rotatef.
	 * @return false to skip drawing it this frame
	 */
	protected boolean onDraw(GL10 gl) {
		return true;
	}

	protected boolean hasTexture() {
		return false;
	}

	protected String getTextureUID() {
		return toString();
	}

	protected Bitmap getTextureBm(int state) {
		return null;
	}

	protected boolean canBeHitTested() {
		return true;
	}

	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}

	public boolean onTap(float x, float y) {
		return false;
	}
}
