/*
 * A growable, unsynchronized list of Vertex objects. toFloatArray fills a new array on each call,
 * so later additions don't change arrays already returned.
 */
package com.tencent.street;

import java.util.ArrayList;

public final class VertexList {
	private final ArrayList<Vertex> vertices = new ArrayList<Vertex>();

	public void add(Vertex v) {
		vertices.add(v);
	}

	public Vertex get(int index) {
		return vertices.get(index);
	}

	public int size() {
		return vertices.size();
	}

	/**
	 * x, y, z of each vertex in order.
	 */
	public float[] toFloatArray() {
		float[] result = new float[vertices.size() * 3];
		for (int i = 0; i < vertices.size(); i++) {
			Vertex v = vertices.get(i);
			result[i * 3] = v.x;
			result[i * 3 + 1] = v.y;
			result[i * 3 + 2] = v.z;
		}
		return result;
	}
}
