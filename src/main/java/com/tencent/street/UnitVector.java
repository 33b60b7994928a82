/*
 * Scales the given direction to length 1 when built and then exposes its components read-only.
 */
package com.tencent.street;

public final class UnitVector {
	private float x, y, z;
	
	public UnitVector(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
		// normalization
		double length = Math.sqrt(this.x * this.x + this.y * this.y + this.z * this.z);
		// A zero vector stays 0,0,0 instead of dividing by zero. Example: (3,0,4) has length 5 and
		// becomes (0.6,0,0.8).
		if (length != 0) {
			this.x /= length;
			this.y /= length;
			this.z /= length;
		}
	}
	
	public float[] toArray() {
		return new float[]{ x, y, z };
	}
	
	public float getX() {
		return x;
	}
	
	public float getY() {
		return y;
	}
	
	public float getZ() {
		return z;
	}
	
	@Override
	public String toString() {
		return new StringBuilder().append(x).append(",").append(y)
				.append(",").append(z).toString();
	}
}
