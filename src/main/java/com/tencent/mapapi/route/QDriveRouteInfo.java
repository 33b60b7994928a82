/*
 * One driving route: distance, time, counts of key places and parking lots, the two endpoints, the
 * full point path and its segments; both lists start null.
 */
package com.tencent.mapapi.route;

import com.tencent.mapapi.map.GeoPoint;
import com.tencent.mapapi.poi.QPlaceMark;

import java.util.List;

public class QDriveRouteInfo {
	public int distance = 0;
	public int time = 0;
	// 关键地点数
	public int keyPlaceNum = 0;
	// 停车场数
	public int parkingNum = 0;
	public QPlaceMark start = null;
	public QPlaceMark end = null;
	// 导航点集合
	public List<GeoPoint> routeNodeList = null;
	public List<QDriveRouteSegment> routeSegmentList = null;
}
