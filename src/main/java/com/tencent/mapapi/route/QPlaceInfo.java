/*
 * One candidate place for a route endpoint; for a city entry, address holds the result count
 * instead of an address.
 */
package com.tencent.mapapi.route;

import com.tencent.mapapi.map.GeoPoint;

public class QPlaceInfo {
	// 名称
	public String name = null;
	// 地址; 城市时为结果数
	public String address = null;
	// 坐标点
	public GeoPoint point = null;
	// 是否为城市
	public boolean isCity = false;
}
