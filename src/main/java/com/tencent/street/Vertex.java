/*
 * Holds a 3D point with homogeneous w = 1 that can be moved by a 4x4 matrix.
 */
package com.tencent.street;

import android.opengl.Matrix;

public final class Vertex {
	public float x = 0,
			y = 0,
			z = 0,
			w = 1; // homogeneous coordinate
	
	public Vertex(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
	
	/**
	 * Multiplies by a 16-float matrix in android.opengl.Matrix layout and divides by the resulting
	 * w; for example, (2,4,6,2) becomes (1,2,3).
	 */
	public final Vertex transform(float[] m) {
		float[] temp = new float[4];
		float[] vec = new float[] { this.x, this.y, this.z, this.w };
		Matrix.multiplyMV(temp, 0, m, 0, vec, 0);
		return new Vertex(temp[0] / temp[3], temp[1] / temp[3], temp[2] / temp[3]);
	}
	
	@Override
	public String toString() {
		return new StringBuilder().append(this.x).append(",")
				.append(this.y).append(",").append(this.z).toString();
	}
	
	@Override
	public boolean equals(Object v) {
		if (v == null || !(v instanceof Vertex)) {
			return false;
		}
		Vertex vertex = (Vertex)v;
		if (this.x == vertex.x 
				&& this.y == vertex.y
				&& this.z == vertex.z) {
			return true;
		} else {
			return false;
		}
	}
}
