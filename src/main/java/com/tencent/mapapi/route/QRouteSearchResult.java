/*
 * Wraps a route search result as an untyped payload whose element type depends on the type code,
 * with taxi information kept in a separate field outside that code.
 */
package com.tencent.mapapi.route;

/**
 * 路线搜索结果
 */
public class QRouteSearchResult {

	// 结果的类型
	public static final int KQROUTESEARCHRESULT_NONE = -1;
	/**
	 * A fresh result keeps NONE (-1), so no list cast applies until the type is set.
	 */
	public static final int KQROUTESEARCHRESULT_BUSLIST = 0; // 公交，返回是一个路线列表
	public static final int KQROUTESEARCHRESULT_BUSROUTE = 1; // 公交换乘时，返回的是一个路线方案列表
	public static final int KQROUTESEARCHRESULT_DRIVELIST = 2; // 自驾时，返回是一个路线列表
	public static final int KQROUTESEARCHRESULT_DRIVEROUTE = 3; // 自驾时，返回的是一个路线方案列表

	// 检索结果的类型
	public int routeSearchResultType = KQROUTESEARCHRESULT_NONE;

	// 检索结果，先判断QRouteSearchResult.routeSearchResultType
	// 在routeSearchResultType是KQROUTESEARCHRESULT_BUSLIST和KQROUTESEARCHRESULT_BUSROUTE的时候routeSearchResult是QBusRoute列表
	// 在routeSearchResultType是KQROUTESEARCHRESULT_DRIVELIST和KQROUTESEARCHRESULT_DRIVEROUTE的时候routeSearchResult是QDriveRoute列表
	public Object routeSearchResult = null;

	// 打车路线信息
	public QTaxiInfo taxiInfo = null;
}
