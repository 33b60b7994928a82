package com.tencent.street;

import android.graphics.Point;

/**
 * Panorama mesh source. Vertices are shared; indices, texture coordinates and normals are per
 * face.
 */
public interface PanoramaSource
{
    ModelType getPanoramaInfo();

    int getFaceCount();

    Point getFaceSize(int faceIndex);

    float[] getTexCoords(int faceIndex);

    short[] getFaceIndices(int faceIndex);

    float[] getVertices();

    float[] getNormals(int faceIndex);
}
