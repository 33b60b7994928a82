package com.tencent.street;

import android.graphics.Point;

/**
 * Panorama mesh source. Texture coordinates are shared; vertices, indices, thumbnail coordinates
 * and grid point are per face.
 */
public interface PanoramaSource
{
    ModelType getModelType();

    int getFaceCount();

    Point getGridPoint(int faceIndex);

    float[] getVertices(int faceIndex);

    short[] getFaceIndices(int faceIndex);

    float[] getTexCoords();

    float[] getThumbTexCoords(int faceIndex);
}
