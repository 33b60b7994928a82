/*
 * Stores three 3D vertices and tests whether a point lies in the triangle by comparing areas. The
 * point counts as inside when the three triangles it forms with the sides add up to the triangle's
 * own area within 0.001. Each area comes from the side lengths by Heron's formula.
 */
package com.tencent.street;

public final class Triangle {
	private VertexList vertices;
	private Vertex vertexA;
	private Vertex vertexB;
	private Vertex vertexC;
	
	public Triangle(){
		vertices = new VertexList();
	}
	public Triangle(Vertex a, Vertex b, Vertex c) {
		this();
		setVertices(a, b, c);
	}
	
	/**
	 * Reads the first nine floats as the x, y, z of A, B and C in turn.
	 */
	public Triangle(float[] vs){
		this();
		Vertex a = new Vertex(vs[0], vs[1], vs[2]);
		Vertex b = new Vertex(vs[3], vs[4], vs[5]);
		Vertex c = new Vertex(vs[6], vs[7], vs[8]);
		setVertices(a, b, c);
	}
	
	private void setVertices(Vertex a, Vertex b, Vertex c){
		this.vertexA = a;
		this.vertexB = b;
		this.vertexC = c;
		this.vertices.add(a);
		this.vertices.add(b);
		this.vertices.add(c);
	}
	/**
	 * Uses only the first three floats. Example: for (0,0,0), (4,0,0), (0,3,0) with area 6, point
	 * (1,1,0) gives sub-areas 2, 1.5 and 2.5, which sum to 6, so true; point (4,3,0) gives a
	 * larger sum, so false.
	 */
	public boolean containsPoint(float[] vs){
		Vertex v = new Vertex(vs[0], vs[1], vs[2]);
		Triangle ABV = new Triangle(v, vertexA, vertexB);
		Triangle ACV = new Triangle(v, vertexA, vertexC);
		Triangle BCV = new Triangle(v, vertexB, vertexC);
		float area = computeArea();
		float ABVArea = ABV.computeArea();
		float ACVArea = ACV.computeArea();
		float BCVArea = BCV.computeArea();
		float areaSum = ABVArea + ACVArea + BCVArea;
		if(Math.abs(area - areaSum) < 0.001){
			return true;
		}else{
			return false;
		}
	}
	private static float distance(float v1x, float v1y, float v1z, 
			float v2x, float v2y, float v2z) {
		float d = (float) Math.sqrt((v1x-v2x)*(v1x-v2x)
				+(v1y-v2y)*(v1y-v2y)
				+(v1z-v2z)*(v1z-v2z));
		return d;
	}
	
	public float[] getVertexData() {
		return vertices.toFloatArray();
	}
	
	/**
	 * Indexes the flattened vertex array as three x, y, z triples for A, B and C, in the order
	 * setVertices added them.
	 */
	private float computeArea() {
		float[] vertexData = vertices.toFloatArray();
		float distanceAB = distance(vertexData[0], vertexData[1], vertexData[2], 
				vertexData[3], vertexData[4], vertexData[5]);
		float distanceBC = distance(vertexData[3], vertexData[4],vertexData[5], 
				vertexData[6], vertexData[7], vertexData[8]);
		float distanceAC = distance(vertexData[0], vertexData[1], vertexData[2], 
				vertexData[6], vertexData[7], vertexData[8]);
		float p = (distanceAB + distanceBC + distanceAC) / 2.0f;		
		// Heron's formula. Sides 3, 4, 5 give p = 6 and area sqrt(6*3*2*1) = 6.
		// Rounding can make the product slightly negative for a flat triangle; its area is 0.
		return (float)Math.sqrt(Math.max(0f, p*(p-distanceAB)*(p-distanceBC)*(p-distanceAC)));
	}
}
