/*
 * Tests a vertex set against six frustum planes, counting a point as inside a plane when
 * a*x+b*y+c*z+d is positive.
 */
package com.tencent.street;

public final class FrustumCulling {
	// 所有顶点都在视锥体某一平面外侧时返回false
	public static boolean isVisible(float[][] planeArray, float[] vertexArray) {  
	    // Vertices are packed as x,y,z triples; an empty array gives zero points, so the method
	    // returns false at the first plane.
	    int pointNum = vertexArray.length / 3;  
	    for (int planeIndex = 0; planeIndex < 6; planeIndex++) {  
	        int i;  
	        for (i = 0; i < pointNum; i++) {  
	            int idx = i * 3;  
	            if ((planeArray[planeIndex][0] * vertexArray[idx++]  
	                    + planeArray[planeIndex][1] * vertexArray[idx++]  
	                    + planeArray[planeIndex][2] * vertexArray[idx] + planeArray[planeIndex][3]) > 0)  
	                break;  
	        }  
	        if (i == pointNum)  
	            return false;  
	    }  
	    return true;  
	}
}
