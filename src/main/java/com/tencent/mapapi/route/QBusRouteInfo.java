/*
 * One transit plan between two places: total time, total distance, plan type, the full point path
 * and its segments, with both lists null until set.
 */
package com.tencent.mapapi.route;

import com.tencent.mapapi.map.GeoPoint;

import java.util.List;

public class QBusRouteInfo {
	// 总时间
	public int time = 0;
	// 总距离
	public int distance = 0;
	// 公交路线类型
	public int routeType = 0;
	// 导航点集合
	public List<GeoPoint> routeNodeList = null;
	public List<QBusRouteSegment> routeSegmentList = null;
}
