/*
 * The callback MapStatus fires on each move; the shown caller always passes false.
 */
package com.tencent.mapapi.map;

/**
 * 地图中心或级别变化时的回调.
 */
interface LayerListener {
	void onMove(boolean fastMove);
}
