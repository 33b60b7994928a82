/*
 * Builds a drop shadow for a drawable. createShadow paints the drawable into an ARGB_4444 bitmap
 * buffer through paint, tinted translucent black, skewed and scaled to half height, and returns
 * the result as a new drawable. alignShadow then moves a shadow's bounds to match that distortion.
 */
package com.tencent.mapapi.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

final class ShadowDrawer implements CanvasPainter {

	private BitmapCanvas shadowBuffer = new BitmapCanvas(
			Bitmap.Config.ARGB_4444);

	private Drawable target = null;

	public final Drawable createShadow(Drawable disable) {
		// target is set only while drawTo runs, so paint expects to be driven by createShadow.
		target = disable;
		shadowBuffer.resize(target.getIntrinsicWidth(), target
				.getIntrinsicHeight());
		shadowBuffer.drawTo(this);
		target = null;
		return new BitmapDrawable(shadowBuffer.getBitmap());
	}

	@Override
	public final void paint(Canvas canvas) {
		target.setColorFilter(0x7f000000, PorterDuff.Mode.SRC_IN);
		canvas.skew(-0.89f, 0.0f);
		canvas.scale(1.0f, 0.5f);
		target.draw(canvas);
		target.clearColorFilter();
	}

	// offset the shadow to match the skewed, half-height drawing
	public static void alignShadow(Drawable shadow, Drawable sample) {
		Rect bounds = sample.getBounds();
		int deltay = (int) ((bounds.height() * 0.5f));
		// For a 40x60 sample, deltay = 30 and deltax = (int)(40*0.89*0.5) = 17.
		int deltax = (int) (bounds.width() * 0.89f * 1.0f * 0.5);
		shadow.setBounds(bounds.left + deltax, bounds.top + deltay,
				bounds.right + deltax, bounds.bottom + deltay);
	}

}
