/*
 * Base class for app overlays; the timed draw forwards to the plain one and asks for no redraw.
 */
package com.tencent.mapapi.map;

import android.graphics.Canvas;

/**
 * 地图覆盖物的基类, MapView在绘制瓦片之后按添加顺序绘制覆盖物.
 */
public abstract class Overlay {

	/**
	 * 绘制覆盖物
	 * @param canvas 画布
	 * @param mapView 所在的地图
	 * @param shadow 是否绘制阴影层
	 */
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/**
	 * 带时间的绘制, 默认交给三个参数的draw
	 * @return 是否需要继续重绘
	 */
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		// MapEngine.drawOverlay calls this form with shadow false and ignores its result.
		draw(canvas, mapView, shadow);
		return false;
	}
}
