package com.tencent.mapapi.poi;

import com.tencent.mapapi.map.GeoPoint;

/**
 * POI地点标注的信息描述
 */
public class QPlaceMark {
	// 地点标注的坐标点
	public GeoPoint point;
	// 地点标注的名称
	public String name = "";
	// 地点标注的地址
	public String address = "";
}
