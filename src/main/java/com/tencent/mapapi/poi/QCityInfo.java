/*
 * One city in a search result: province, city name and match count.
 */
package com.tencent.mapapi.poi;

public class QCityInfo {
	// 省名
	public String provinceName = "";
	// 城市名
	public String cityName = "";
	// 该城市内的结果数
	public int poiNum = 0;
}
