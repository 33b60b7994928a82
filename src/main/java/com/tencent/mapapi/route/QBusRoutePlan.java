/*
 * Answer to a transit query: the resolved start and end places and the candidate transfer plans.
 */
package com.tencent.mapapi.route;

import com.tencent.mapapi.poi.QPlaceMark;

import java.util.List;

public class QBusRoutePlan {
	public QPlaceMark start = null;
	public QPlaceMark end = null;
	// 换乘方案列表
	public List<QBusRouteInfo> routeList = null;
}
