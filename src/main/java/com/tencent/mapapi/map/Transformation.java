/*
 * Abstract builder of a tile request address from a tile type and x, y, zoom arguments; the base
 * deepCopy hands back the same instance.
 */
package com.tencent.mapapi.map;

/**
 * 图层的变换: 由瓦片类型和瓦片参数生成请求地址.
 */
abstract class Transformation {
	/**
	 * @param type 瓦片类型(图层的getTileSize)
	 * @param args 每个瓦片依次为 x, y, zoom
	 */
	public abstract String format(int type, int... args);

	public Transformation deepCopy() {
		return this;
	}
}
