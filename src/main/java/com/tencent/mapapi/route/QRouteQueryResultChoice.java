/*
 * Candidate places offered for the start and for the end of a route query.
 */
package com.tencent.mapapi.route;

import java.util.List;

public class QRouteQueryResultChoice {
	// 起点候选
	public List<QPlaceInfo> startList = null;
	// 终点候选
	public List<QPlaceInfo> endList = null;
}
