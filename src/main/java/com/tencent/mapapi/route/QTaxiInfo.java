/*
 * Taxi fare estimate for one trip: one shared distance, then a total, start fee, per-kilometre
 * rate and time range for day and again for night.
 */
package com.tencent.mapapi.route;

public class QTaxiInfo {
	public int distance = 0;
	// 白天
	public int dayTotalFee = 0;
	public int dayStartFee = 0;
	public int dayFeePerKM = 0;
	public String dayTime = null;
	// 夜晚
	public int nightTotalFee = 0;
	public int nightStartFee = 0;
	public int nightFeePerKM = 0;
	public String nightTime = null;
}
