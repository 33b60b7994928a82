/*
 * Draws one bitmap on the map canvas with its top-left corner at the point a subclass returns from
 * getOrigin; nothing is drawn when the bitmap is null.
 */
package com.tencent.mapapi.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;

/**
 * 以位图绘制的覆盖物基类.
 */
abstract class BitmapOverlay extends BaseOverlay {
	protected MapEngine manager;
	protected Bitmap bitmap;
	
	public BitmapOverlay(MapEngine manager, Bitmap bitmap){
		this.manager=manager;
		this.bitmap=bitmap;
	}
	
	/**
	 * Called twice per draw, once for each bounds lookup, so it should return the same point each
	 * time.
	 */
	protected abstract Point getOrigin();
	
	/**
	 * 计算点的边界框
	 * @return 矩形代表点的边界框
	 */
	private Rect getBounds() {
		Point iPoint=this.getOrigin();
		if (bitmap == null) {
			return null;
		} else {
			// Example: origin (10, 20) with a 32×16 bitmap gives Rect(10, 20, 42, 36); draw uses
			// only left and top.
			return new Rect(iPoint.x, iPoint.y, 
					iPoint.x + bitmap.getWidth(), 
					iPoint.y + bitmap.getHeight());
		}
	}
	
	/**
	 * 这些覆盖绘图
	 * @param canvas:适用于覆盖的画布
	 * @param mapView:地图上操作
	 * @param shadow:当它落在顶部时为真
	 * @param when:现在的时间
	 * @return 位图为空时返回false,否则返回true
	 */
	@Override
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow,long when) {
		// getBounds returns null without a bitmap, so this check must stay before
		// getBounds().left.
		if (bitmap == null) return false;
		canvas.drawBitmap(this.bitmap, this.getBounds().left,this.getBounds().top, null);
		return true;
	}	
}
