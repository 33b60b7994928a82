/*
 * Result of a geocode lookup: the point, plus province, city and district names, which default to
 * empty strings.
 */
package com.tencent.mapapi.poi;

import com.tencent.mapapi.map.GeoPoint;

public class QGeocoderInfo {
	// 地址的坐标点
	public GeoPoint point = null;
	// 省
	public String province = "";
	// 市
	public String city = "";
	// 区
	public String district = "";
}
