/*
 * Holds one point of interest from a search: a type code from the constants below, text fields
 * that default to empty strings, and a point; clear resets the type to normal and sets every other
 * field to null.
 */
package com.tencent.mapapi.poi;

import com.tencent.mapapi.map.GeoPoint;

/**
 * POI信息
 */
public class QPoiInfo {
	// POI的类型示例
	public static final int KPOITYPE_NORMAL = 0; // 普通
	public static final int KPOITYPE_BUS_STOP = 1; // 公交站
	public static final int KPOITYPE_SUBWAY_STOP = 2; // 地铁站
	public static final int KPOITYPE_LINE = 3; // 普通路线
	public static final int KPOITYPE_AREA = 4; // 区域

	// POI的类型
	public int poiType = KPOITYPE_NORMAL;
	// POI的唯一标识
	public String uid = "";
	// POI的名称
	public String name = "";
	// POI的地址
	public String address = "";
	// POI的电话号码
	public String phone = "";
	// POI的分类
	public String classes = "";
	// POI的其他信息
	public String pInfo = "";
	// POI的坐标点
	public GeoPoint point = null;

	/**
	 * 清空POI信息
	 */
	public void clear() {
		// After clear the string fields hold null rather than the empty defaults, so readers must
		// check for null.
		poiType = KPOITYPE_NORMAL;
		uid = null;
		name = null;
		address = null;
		phone = null;
		pInfo = null;
		classes = null;
		point = null;
	}
	
	@Override
	public String toString() {
		return uid+name+address+point;
	}
}
