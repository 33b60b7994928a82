/*
 * Owns an offscreen bitmap and the canvas that draws into it. resize must run before drawTo,
 * because canvas is null until then.
 */
package com.tencent.mapapi.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;

final class BitmapCanvas {
	protected Bitmap bitmap = null;
	protected Canvas canvas = null;
	protected Bitmap.Config config;
	
	public BitmapCanvas(final Bitmap.Config config) {
		this.config = config;
	}
	
	public final void resize(final int iWidth, final int iHeight) {
		// Recycling frees the old pixel memory, so a Bitmap returned earlier by getBitmap can no
		// longer be drawn after a resize.
		if (this.bitmap != null) {
			this.bitmap.recycle();
		}
		this.bitmap = null;
		this.canvas = null;
		this.bitmap = Bitmap.createBitmap(iWidth, iHeight, config);
		this.canvas = new Canvas(this.bitmap);
	}
	
	public final void drawTo(final CanvasPainter painter) {
		// Saving and restoring the matrix keeps any transform the painter applies from carrying
		// into later drawTo calls.
		canvas.save(Canvas.MATRIX_SAVE_FLAG);
		painter.paint(this.canvas);
		canvas.restore();
	}
	
	public final Bitmap getBitmap() {
		return this.bitmap;
	}
}
