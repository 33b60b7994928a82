/*
 * Keeps one shape's vertices, indices and texture coordinates both as arrays and as native-order
 * buffers for OpenGL ES 1.x. It draws them as indexed triangles, either textured and tinted or
 * untextured with a vertical colour gradient. Subclasses fill the data through the setters before
 * drawing, and each draw returns early while a buffer it needs is unset. The gradient is worked
 * out from the vertices and cached until the vertices or the requested colours change.
 */
package com.tencent.street;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Arrays;

import javax.microedition.khronos.opengles.GL10;

/**
 * Indexed triangles drawn with a texture or as a coloured mesh.
 */
public abstract class TexturedShape {
	/**
	 * Flat x, y, z triples, kept as an array next to the buffer so culling and the gradient can
	 * read them.
	 */
	protected float[] vertices = new float[0];
	/**
	 * Triples of vertex indices, which GL reads as unsigned shorts.
	 */
	protected short[] indices = new short[0];
	private FloatBuffer vertexBuffer;
	private ShortBuffer indexBuffer;
	private FloatBuffer textureBuffer;
	/**
	 * RGBA tint passed to glColor4f for textured draws, opaque white until setColor changes it.
	 */
	private final float[] color = { 1f, 1f, 1f, 1f };
	// per-vertex colours of drawMesh, kept while the vertices and the two colours stay the same
	private FloatBuffer meshColors;
	private float[] meshTop;
	private float[] meshBottom;

	protected void setVertices(float[] vertices) {
		this.vertices = vertices;
		this.vertexBuffer = BufferUtil.toFloatBuffer(vertices);
		// New vertices can change the y range, so the cached gradient is dropped and rebuilt on
		// the next drawMesh.
		this.meshColors = null;
	}

	protected void setIndices(short[] indices) {
		this.indices = indices;
		// Two bytes per index in native order, as GL expects; rewinding puts the position back to
		// 0 so GL reads from the first index.
		ShortBuffer buffer = ByteBuffer.allocateDirect(indices.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
		buffer.put(indices);
		buffer.rewind();
		this.indexBuffer = buffer;
	}

	protected void setTextureBuffer(FloatBuffer textureBuffer) {
		this.textureBuffer = textureBuffer;
	}

	protected void setTextureCoordinates(float[] coordinates) {
		this.textureBuffer = BufferUtil.toFloatBuffer(coordinates);
	}

	protected void setColor(float r, float g, float b, float a) {
		color[0] = r;
		color[1] = g;
		color[2] = b;
		color[3] = a;
	}

	/**
	 * True when some vertex lies inside every plane (see FrustumCulling).
	 */
	protected boolean isVisibility(float[][] planes) {
		return FrustumCulling.isVisible(planes, vertices);
	}

	protected void drawWithTexture(GL10 gl, int texture) {
		if (vertexBuffer == null || indexBuffer == null || textureBuffer == null) {
			return;
		}
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glColor4f(color[0], color[1], color[2], color[3]);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureBuffer);
		gl.glDrawElements(GL10.GL_TRIANGLES, indices.length, GL10.GL_UNSIGNED_SHORT, indexBuffer);
		// The states enabled above are switched off again so that later draws don't inherit them.
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisable(GL10.GL_TEXTURE_2D);
	}

	/**
	 * Untextured, coloured from bottom (lowest y) to top (highest y).
	 */
	protected void drawMesh(GL10 gl, float[] top, float[] bottom) {
		if (vertexBuffer == null || indexBuffer == null) {
			return;
		}
		// Arrays.equals compares contents, and clones are kept, so a caller that reuses and edits
		// its colour arrays still causes a rebuild.
		if (meshColors == null || !Arrays.equals(top, meshTop) || !Arrays.equals(bottom, meshBottom)) {
			meshColors = gradient(top, bottom);
			meshTop = top.clone();
			meshBottom = bottom.clone();
		}
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
		gl.glColorPointer(4, GL10.GL_FLOAT, 0, meshColors);
		gl.glDrawElements(GL10.GL_TRIANGLES, indices.length, GL10.GL_UNSIGNED_SHORT, indexBuffer);
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	}

	private FloatBuffer gradient(float[] top, float[] bottom) {
		int count = vertices.length / 3;
		float minY = Float.MAX_VALUE;
		float maxY = -Float.MAX_VALUE;
		for (int i = 0; i < count; i++) {
			minY = Math.min(minY, vertices[i * 3 + 1]);
			maxY = Math.max(maxY, vertices[i * 3 + 1]);
		}
		float[] colors = new float[count * 4];
		for (int i = 0; i < count; i++) {
			// t runs from 0 at the lowest y to 1 at the highest: for y from -1 to 3, a vertex at y
			// = 1 gets t = 0.5, halfway between the colours. A flat mesh gets t = 0, all bottom
			// colour.
			float t = maxY > minY ? (vertices[i * 3 + 1] - minY) / (maxY - minY) : 0;
			for (int c = 0; c < 4; c++) {
				colors[i * 4 + c] = bottom[c] + (top[c] - bottom[c]) * t;
			}
		}
		return BufferUtil.toFloatBuffer(colors);
	}
}
