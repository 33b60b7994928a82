/*
 * Holds one POI search result as an untyped payload plus a type code that tells the caller how to
 * cast it; QPoiData pairs a result list with the city-wide total.
 */
package com.tencent.mapapi.poi;

import java.util.List;

/**
 * POI检索的结果
 * 
 */
public class QPoiResult {

	/**
	 * 描述POI搜索返回点集合相关的数据
	 */
	public static class QPoiData {
		// 城市内POI总数（可用于拉取POI）
		public int totalPoiNum = 0;
		// POI点列表
		public List<QPoiInfo> poiList = null;
	}
 
	// 检索结果返回的类型
	public static final int KQPOIRESULTTYPE_POILIST = 0; // 普通city内搜索或者是范围内搜索，返回是一个Poi列表
	public static final int KQPOIRESULTTYPE_ROUNDPOILIST = 1; // 周边检索，返回是一个Poi列表
	public static final int KQPOIRESULTTYPE_AREA = 2; // 区域检索，QPoiResult.poiResult是多边形列表
	public static final int KQPOIRESULTTYPE_CITYLIST = 3; // 城市检索，QPoiResult.poiResult是CityInfo列表
	
	// 检索结果的类型
	public int poiResultType = -1;

	// 检索结果，QPoiResult.poiResult是Poi列表，QPoiResult.poiResult是多边形列表，
	// 在使用检索结果的时候，需要先判断QPoiResult.poiResultType
	// 在poiResultType是KQPOIRESULTTYPE_POILIST和KQPOIRESULTTYPE_ROUNDPOILIST的时候poiResult是QPoiData列表，
	// 在poiResultType是KQPOIRESULTTYPE_AREA的时候poiResult是GeoPoint列表
	// 在poiResultType是KQPOIRESULTTYPE_CITYLIST的时候poiResult是CityInfo列表
	public Object poiResult = null;
}
