/*
 * Holder for one bus line: its identifier and that of the reverse line, terminal names, first and
 * last times, distance, price, the line's shape as points and its stops.
 */
package com.tencent.mapapi.route;

import com.tencent.mapapi.map.GeoPoint;

import java.util.List;

public class QBusLineInfo {
	/**
	 * One stop on the line: its identifier, name and position.
	 */
	public static class QBusStopInfo {
		public String uid = null;
		public String stopName = null;
		public GeoPoint point = null;
	}

	// 本路线的UID
	public String uid = null;
	// 反向路线的UID
	public String reverseUid = null;
	public String name = null;
	public String startStation = null;
	public String endStation = null;
	// 首末班时间
	public String startTime = null;
	public String endTime = null;
	public int distance = 0;
	public int price = 0;
	// 路线的坐标点
	public List<GeoPoint> busNodeList = null;
	/**
	 * Like every object field here, this starts null rather than empty, so readers check for null
	 * before use.
	 */
	public List<QBusStopInfo> stopList = null;
}
