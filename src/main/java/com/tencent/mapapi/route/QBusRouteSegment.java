/*
 * Describes one leg of a public-transport plan: its kind (walk, bus, subway or arrival), length,
 * time, stop count, boarding and alighting text, walking direction, and the start and end indices
 * into the route's node list, both of which start at -1.
 */
package com.tencent.mapapi.route;

/**
 * 描述公共交通路线方案某个交通块的信息
 */
public class QBusRouteSegment {
	// 路线方案块的类型
	public static final int KQBUS_ROUTESEGMENT_TYPE_WALK = 0; // 步行
	public static final int KQBUS_ROUTESEGMENT_TYPE_BUS = 1; // 公交
	public static final int KQBUS_ROUTESEGMENT_TYPE_SUBWAY = 2; // 地铁
	public static final int KQBUS_ROUTESEGMENT_TYPE_FINISH = 3; // 到达

	// 步行路线的步行至的坐标类型值
	public static final int KQWALK_DIRECTION_TYPE_EAST = 0; // 东
	/**
	 * Direction codes run counterclockwise from east in 45-degree steps, so code n points at n×45
	 * degrees; for example, 3 gives 135 degrees, which is northwest.
	 */
	public static final int KQWALK_DIRECTION_TYPE_NORTH_EAST = 1; // 东北
	public static final int KQWALK_DIRECTION_TYPE_NORTH = 2; // 北
	public static final int KQWALK_DIRECTION_TYPE_NORTH_WEST = 3; // 西北
	public static final int KQWALK_DIRECTION_TYPE_WEST = 4; // 西
	public static final int KQWALK_DIRECTION_TYPE_SOUTH_WEST = 5; // 西南
	public static final int KQWALK_DIRECTION_TYPE_SOUTH = 6; // 南
	public static final int KQWALK_DIRECTION_TYPE_SOUTH_EAST = 7; // 东南

	// 路线距离
	public int distance = 0;
	// 站点或步行描述语
	public String name = null;
	// 站点数
	public int stationNum = 0;
	// 乘坐所需要的时间
	public int time = 0;
	// 路线方案块的类型
	public int busRouteSegmentType = KQBUS_ROUTESEGMENT_TYPE_WALK;
	// 上车点描述
	public String whereGetOn = null;
	// 下车点描述
	public String whereGetOff = null;
	// 步行路线至的坐标类型值
	public int walkDirectionType = KQWALK_DIRECTION_TYPE_EAST;
	// 对应的导航点集合的起始索引值
	public int startIdxInRouteNodeList = -1;
	// 对应的导航点集合的结束索引值
	public int endIdxInRouteNodeList = -1;
}
