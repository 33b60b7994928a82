package com.tencent.mapapi.map;

import android.graphics.Canvas;

/**
 * 覆盖物的基类.
 */
abstract class BaseOverlay extends Overlay {
	/**
	 * 绘制图层
	 * @param canvas:用于绘制覆盖的画布
	 * @param mapView:地图上操作
	 * @param shadow:当它落在顶部时为真
	 * @param when:当前时间
	 * @return 是否已绘制
	 */
	@Override
	public abstract boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when);
	/**
	 * 子类实现资源释放
	 */
	public abstract void recycle();
	
}
