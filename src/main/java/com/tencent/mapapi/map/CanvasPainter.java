/*
 * A single callback that draws onto the Canvas it is given.
 */
package com.tencent.mapapi.map;

import android.graphics.Canvas;

/**
 * 向BitmapCanvas的画布上绘制.
 */
interface CanvasPainter {
	void paint(Canvas canvas);
}
