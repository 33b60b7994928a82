/*
 * Describes one leg of a driving plan: the manoeuvre and description text, a toll code from the
 * constants below, the road length, lists of key places and parking, and start and end indices
 * into the route's node list, both starting at -1.
 */
package com.tencent.mapapi.route;

import java.util.List;

/**
 * 描述自驾路线方案某个交通块的信息
 */
public class QDriveRouteSegment {
	//自驾路线收费类型
	public static final int KDRIVE_SEGMENT_FEETYPE_NONE = 0;//不收费
	public static final int KDRIVE_SEGMENT_FEETYPE_FEE_FREE = 1;//免费
	public static final int KDRIVE_SEGMENT_FEETYPE_FEE_ALL = 2;//全程收费
	public static final int KDRIVE_SEGMENT_FEETYPE_FEE_PARTIAL = 3;//部分收费
	
	//某中间点对开车的描述
	public String action = null;
	//该路线方案段的描述
	public String description = null;
	//该段路线的收费信息
	public int feeType = KDRIVE_SEGMENT_FEETYPE_NONE;
	//该段路线的距离
	public int roadLength = 0;
	//关键地点信息列表
	public List<QPlaceInfo> keyPlaceList = null;
	//停车场信息列表
	public List<QPlaceInfo> parkingList = null;
	// 对应的导航点集合的起始索引值
	public int startIdxInRouteNodeList = -1;
	// 对应的导航点集合的结束索引值
	public int endIdxInRouteNodeList = -1;
}
