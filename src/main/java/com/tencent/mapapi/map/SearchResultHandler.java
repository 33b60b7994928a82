/*
 * Turns finished SearchTask responses into result objects and hands them to the QSearch instance's
 * listener. onResult selects a branch by the task code QSearch chose (5, 6, 11, 15, 16, 32, 44,
 * 45). A non-zero response code is forwarded unchanged with a null result; otherwise the body is
 * decoded with the given charset and parsed as JSON. POI, route and bus-line bodies are first
 * inflated through MapUtils.inflate, while suggestion and geocode bodies are parsed directly.
 * Within each parser, any exception, including a missing required JSON key, becomes
 * KQRESULT_DATA_ERROR with a null result.
 */
package com.tencent.mapapi.map;

import com.tencent.mapapi.map.QSearch.QSearchListener;
import com.tencent.mapapi.poi.QCityInfo;
import com.tencent.mapapi.poi.QGeocoderInfo;
import com.tencent.mapapi.poi.QPlaceMark;
import com.tencent.mapapi.poi.QPoiInfo;
import com.tencent.mapapi.poi.QPoiResult;
import com.tencent.mapapi.route.QBusLineInfo;
import com.tencent.mapapi.route.QBusRouteInfo;
import com.tencent.mapapi.route.QBusRoutePlan;
import com.tencent.mapapi.route.QBusRouteSegment;
import com.tencent.mapapi.route.QDriveRouteInfo;
import com.tencent.mapapi.route.QDriveRouteSegment;
import com.tencent.mapapi.route.QPlaceInfo;
import com.tencent.mapapi.route.QRouteQueryResultChoice;
import com.tencent.mapapi.route.QRouteSearchResult;
import com.tencent.mapapi.route.QTaxiInfo;
import com.tencent.mapapi.search.MapUtils;
import com.tencent.mapapi.search.MercatorUtils;
import com.tencent.mapapi.search.SearchTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * this class use to distribute the search result 
 */
final class SearchResultHandler implements SearchTask.ResultListener {
	/**
	 * The QSearch instance whose package-visible listener receives every parsed result.
	 */
	final QSearch search;
		
	SearchResultHandler(QSearch s){
		this.search=s;
	}

	@Override
	public final void onResult(int resultCode, Integer responseCode,
			byte[] response, String encode) {
		// Task codes not listed here produce no listener call.
		switch (resultCode) {
		case 32: {
			if (responseCode != 0) {
				search.listener.onGetReverseGeocoder(responseCode, null);
				return;
			}
			try {
				// An empty body counts as a data error, just as malformed JSON would.
				if (response == null || response.length == 0)
					throw new Exception("data error");
				String data = new String(response, encode);

				JSONObject datas = new JSONObject(data);
				JSONObject info = datas.getJSONObject("info");
				int error = info.getInt("error");
				int type = info.getInt("type");
				// The body's own type must echo the request code 32, otherwise the response is
				// treated as bad data.
				if (error != 0 || type != 32)
					throw new Exception("data error");
				JSONObject detail = datas.getJSONObject("detail");
				JSONArray results = detail.getJSONArray("results");
				if(results.length()>0){
					// When several results come back, only the last element of the array is
					// reported.
					JSONObject o=results.getJSONObject(results.length()-1);
					QPlaceMark pm=new QPlaceMark();
					double x = o.getDouble("pointx");
					double y = o.getDouble("pointy");
					// pointx is longitude and pointy latitude in degrees. Both are truncated to E6
					// (116.3974 becomes 116397400) and passed latitude first.
					pm.point = new GeoPoint((int)(y*1e6),(int)(x*1e6));
					pm.address = o.getString("addr");
					pm.name = o.getString("name");						
					search.listener.onGetReverseGeocoder(QSearchListener.KQRESULT_OK,pm);
				}
				else{
					search.listener.onGetReverseGeocoder(QSearchListener.KQRESULT_DATA_ERROR,null);
				}

			} catch (Exception e) {
				search.listener.onGetReverseGeocoder(QSearchListener.KQRESULT_DATA_ERROR,null);
			}
		}
		break;
		case 45:
		{
			if(responseCode!=0){
				search.listener.onGetGeocoder(responseCode,null);
				return;
			}
			try{
				if(response==null||response.length==0)
					throw new Exception("data error");
				String data=new String(response,encode);
				JSONObject datas=new JSONObject(data);
				JSONObject info=datas.getJSONObject("info");
				int error=info.getInt("error");
				int type=info.getInt("type");
				if(error!=0||type!=45)
					throw new Exception("data error");
				JSONObject detail=datas.getJSONObject("detail");
				
				double x=detail.getDouble("pointx");
				double y=detail.getDouble("pointy");
				QGeocoderInfo geocoderinfo = new QGeocoderInfo();
				geocoderinfo.point = new GeoPoint((int)(y*1e6),(int)(x*1e6));
				geocoderinfo.province = detail.getString("province");
				geocoderinfo.city = detail.getString("city");
				try {
					// district is optional; if it is missing, the field is left unset and the
					// result is still reported as OK.
					geocoderinfo.district = detail.getString("district");
				} catch (Exception e) {}
				search.listener.onGetGeocoder(QSearchListener.KQRESULT_OK, geocoderinfo);
			}catch(Exception e){
				search.listener.onGetGeocoder(QSearchListener.KQRESULT_DATA_ERROR,null);
			} 
		}
		break;
		case 5: {
			if (responseCode != 0) {
				search.listener.onGetSmartTrips(responseCode, null);
				return;
			}
			try {
				if (response == null || response.length == 0)
					throw new Exception("data error");
				String data=new String(response,encode);
				JSONObject datas = new JSONObject(data);
				JSONObject info=datas.getJSONObject("info");
				int error=info.getInt("error");
				int type=info.getInt("type");
				if(error!=0||type!=5)
					throw new Exception("data error");
				// Each element's name is added in server order. An empty detail array gives
				// KQRESULT_OK with an empty list.
				JSONArray arr = datas.getJSONArray("detail");
				int n = arr.length();
				List<String> list =  new ArrayList<String>();
				for(int i = 0; i < n; i++)
				{
					JSONObject cr = arr.getJSONObject(i);
					String s = cr.getString("name");
				    list.add(s);
				}
				search.listener.onGetSmartTrips(QSearchListener.KQRESULT_OK,list);
				
			} catch (Exception e) {
				search.listener.onGetSmartTrips(QSearchListener.KQRESULT_DATA_ERROR, null);
			}
		}
		break;
		// Round searches (11) fall through into the POI branch. parsePoiResult then tells them
		// apart by the type inside the body.
		case 11:
		{}
		case 6: {
			if (responseCode != 0) {
				search.listener.onGetPoiSearch(responseCode, null);
				return;
			}
			this.parsePoiResult(response, encode);
		}
		break;

		case 16: {
			if (responseCode != 0) {
				search.listener.onGetBusLineSearch(responseCode, null);
				return;
			}

			this.parseBusLineResult(response, encode);
		}
		break;
		case 15:
		// Bus (15) and driving (44) requests share one parser. The body's type, not the task code,
		// decides which result form is built.
		case 44: {
			if (responseCode != 0) {
				search.listener.onGetRouteSearchResult(responseCode, null);
				return;
			}
			this.parseRouteResult(response, encode);
		}
		break;
		}
	}

	// 解析Poi搜索结果，无论是正常搜索还是圆内搜索
	private void parsePoiResult(byte[] response, String encode) {
		// Every path ends in exactly one onGetPoiSearch call: OK with a result, or DATA_ERROR from
		// the unknown-type branch or the catch.
		try {
			QPoiResult poiResult;
			if (response == null || response.length == 0)
				throw new Exception("data error");

			// POI bodies are compressed, so they are inflated before decoding. An empty inflated
			// result is a data error.
			response = MapUtils.inflate(response);

			if (response == null || response.length == 0) {
				throw new Exception("data error");
			}
			String data = new String(response, encode);
			JSONObject datas = new JSONObject(data);
			JSONObject info = datas.getJSONObject("info");
			int resultType = info.getInt("type");
			int error = info.getInt("error");
			if (error != 0)
				throw new Exception("data error");
			// Types 6 and 11 give a POI list, 9 an area, and 8 a city list. Any other type is
			// reported as a data error.
			if (resultType == 6 ||
					resultType == 11) {//普通POI和圆内POI返回的数据结构相同
				int totalNum = info.getInt("total"); // 总结果数
				// 解析详细信息
				poiResult = new QPoiResult();
				QPoiResult.QPoiData poiData = new QPoiResult.QPoiData();
				poiResult.poiResult = poiData;
				if(resultType == 6){
					poiResult.poiResultType = QPoiResult.KQPOIRESULTTYPE_POILIST;
				}else{
					poiResult.poiResultType = QPoiResult.KQPOIRESULTTYPE_ROUNDPOILIST;
				}
				poiData.totalPoiNum = totalNum;

				ArrayList<QPoiInfo> list = new ArrayList<QPoiInfo>();
				poiData.poiList = list;
				JSONObject detail = datas.getJSONObject("detail");
				// Bus lines are optional and are added to the same list ahead of the ordinary
				// POIs. Their address is built as "from - to".
				JSONArray lineArray=detail.optJSONArray("lines");
				if(lineArray!=null&&lineArray.length()>0){
					int lineNum=lineArray.length();
					for(int i=0;i<lineNum;i++){
						JSONObject one=lineArray.getJSONObject(i);
						QPoiInfo lineInfo=new QPoiInfo();
						lineInfo.poiType=one.getInt("poitype");
						lineInfo.uid=one.getString("uid");
						lineInfo.name=one.getString("name");
						String first=one.getString("from");
						String end=one.getString("to");
						lineInfo.address = first + " - " + end;
						// Coordinates arrive as float strings and are truncated to int. They are
						// shifted by the same two constants that roundSearch applies around its
						// casts, then converted by MercatorUtils to degrees and E6.
						int tpx = (int)Float.parseFloat(one.getString("pointx"));
						int tyE6 = (int) (MercatorUtils.toLatitude(30240971 +  (int)Float.parseFloat(one.getString("pointy"))) 
								* 1e6);
						int txE6 = (int) (MercatorUtils.toLongitude(20037508 + tpx) 
								* 1e6);
						lineInfo.point = new GeoPoint(tyE6, txE6);
						list.add(lineInfo);
					}
					
				}
				// Unlike lines, pois is required: a missing key throws, and the whole response
				// becomes DATA_ERROR even if lines were parsed.
				JSONArray arr = detail.getJSONArray("pois");
				
				if (arr != null && arr.length() > 0) {
					int n = arr.length(); // 本页有效结果数

					for (int i = 0; i < n; i++) {
						QPoiInfo pi = new QPoiInfo();
						JSONObject cr = arr.getJSONObject(i);
						pi.poiType = cr.getInt("poitype");
						pi.uid = cr.getString("uid");
						pi.name = cr.getString("name");
						pi.address = cr.getString("addr");
						pi.phone = cr.getString("phone");
						pi.pInfo = cr.getString("pinfo");
						int tpx = (int)Float.parseFloat(cr.getString("pointx"));
						int tyE6 = (int) (MercatorUtils.toLatitude(30240971 +  (int)Float.parseFloat(cr.getString("pointy"))) 
								* 1e6);
						int txE6 = (int) (MercatorUtils.toLongitude(20037508 + tpx) 
								* 1e6);
						pi.point = new GeoPoint(tyE6, txE6);
						list.add(pi);
					}
				}
				search.listener.onGetPoiSearch(QSearchListener.KQRESULT_OK,poiResult);
			} else if (resultType == 9) { // 区域搜索
				poiResult=new QPoiResult();
				poiResult.poiResultType = QPoiResult.KQPOIRESULTTYPE_AREA;
				QPoiInfo poiInfo = new QPoiInfo();
				poiInfo.poiType = QPoiInfo.KPOITYPE_AREA;
				poiResult.poiResult = poiInfo;
				JSONObject detail = datas.getJSONObject("detail");
				// The area object is preferred, then the city object. If neither exists, the
				// result still reports OK with only poiType set.
				JSONObject area=detail.optJSONObject("area");
				if (area != null) {
					poiInfo.name = area.getString("cname");
					int tpx = (int)Float.parseFloat(area.getString("pointx"));
					int tpy = (int)Float.parseFloat(area.getString("pointy"));
					int tyE6 = (int) (MercatorUtils.toLatitude(30240971 +  tpy) 
							* 1e6);
					int txE6 = (int) (MercatorUtils.toLongitude(20037508 + tpx) 
							* 1e6);
					poiInfo.point = new GeoPoint(tyE6, txE6);
				} else {
					JSONObject city = detail.optJSONObject("city");// 查找城市
					if (city != null) {
						poiInfo.name = city.getString("cname");
						int tpx = (int)Float.parseFloat(city.getString("pointx"));
						int tpy = (int)Float.parseFloat(city.getString("pointy"));
						int tyE6 = (int) (MercatorUtils.toLatitude(30240971 +  tpy) 
								* 1e6);
						int txE6 = (int) (MercatorUtils.toLongitude(20037508 + tpx) 
								* 1e6);
						poiInfo.point = new GeoPoint(tyE6, txE6);
					}
				}
				search.listener.onGetPoiSearch(QSearchListener.KQRESULT_OK,poiResult);
			} else if (resultType == 8) {

				poiResult=new QPoiResult();
				ArrayList<QCityInfo> list = new ArrayList<QCityInfo>();
				poiResult.poiResultType = QPoiResult.KQPOIRESULTTYPE_CITYLIST;
				poiResult.poiResult = list;
				JSONObject detail = datas.getJSONObject("detail");
				JSONArray resultArray = detail.getJSONArray("result");
				int n = resultArray.length();
				for (int i = 0; i < n; i++) {
					JSONObject cr = resultArray.getJSONObject(i);
					String pname = cr.getString("cname");
					JSONArray arr = cr.getJSONArray("cities");
					// A province without cities becomes one entry that uses the province name as
					// both names, together with its own cnum.
					if (arr.length() == 0) {
						QCityInfo ci=new QCityInfo();
						ci.provinceName=pname;
						ci.cityName=cr.getString("cname");
						ci.poiNum=cr.getInt("cnum");
						list.add(ci);
					} else {
						for (int j = 0; j < arr.length(); j++) {
							JSONObject c = arr.getJSONObject(j);
							QCityInfo ci = new QCityInfo();
							ci.provinceName = pname;
							ci.cityName = c.getString("cname");
							ci.poiNum = c.getInt("cnum");
							list.add(ci);
						}
					}

				}
				search.listener.onGetPoiSearch(QSearchListener.KQRESULT_OK,poiResult);
			} else {
				//未知错误，也是数据错误，格式不对
				search.listener.onGetPoiSearch(QSearchListener.KQRESULT_DATA_ERROR,null);
			}

		} catch (Exception e) {
			search.listener.onGetPoiSearch(QSearchListener.KQRESULT_DATA_ERROR,null);
		} 
	}
	
	
	// 解析路径搜索结果，无论是自驾路线还是公交路线
	private void parseRouteResult(byte[] response, String encode) {
		// After the shared checks, the listener is called by the selected sub-parser, not here,
		// except when the catch reports DATA_ERROR.
		try {
			if (response == null || response.length == 0)
				throw new Exception("data error");

			response = MapUtils.inflate(response);

			if (response == null || response.length == 0)
				throw new Exception("data error");

			String data = new String(response, encode);
			JSONObject datas = new JSONObject(data);
			JSONObject info = datas.getJSONObject("info");
			int resultType = info.getInt("type");
			int error = info.getInt("error");
			if (error != 0)
				throw new Exception("data error");

			QRouteSearchResult result = new QRouteSearchResult();

			// Taxi data is optional. Fee entries are matched by name to the day or night fields,
			// and entries with any other name are ignored.
			if (info.has("taxi")) {
				JSONObject taxiObj = info.getJSONObject("taxi");
				QTaxiInfo taxiInfo = new QTaxiInfo();
				taxiInfo.distance = taxiObj.getInt("dist");
				result.taxiInfo = taxiInfo;
				JSONArray fees = taxiObj.getJSONArray("fees");
				int n = fees.length();
				for (int i = 0; i < n; i++) {
					JSONObject fee = fees.getJSONObject(i);
					String timeRange = fee.getString("name");
					int totalFee = fee.getInt("fee");
					int startFee = fee.getInt("start_fee");
					String cTime = fee.getString("time");
					int otherFee = fee.getInt("unit_fee");
					if (timeRange.equals("白天")) {
						taxiInfo.dayTotalFee = totalFee;
						taxiInfo.dayStartFee = startFee;
						taxiInfo.dayFeePerKM = otherFee;
						taxiInfo.dayTime = cTime;
					} else if (timeRange.equals("夜晚")) {
						taxiInfo.nightTotalFee = totalFee;
						taxiInfo.nightStartFee = startFee;
						taxiInfo.nightFeePerKM = otherFee;
						taxiInfo.nightTime = cTime;
					}
				}
			}

			// Types 14 and 21 are both candidate lists for ambiguous endpoints, parsed by
			// parseRouteQuery. Type 15 is a bus plan and 44 a driving route.
			switch (resultType) {
			case 14: {
				result.routeSearchResultType = QRouteSearchResult.KQROUTESEARCHRESULT_BUSLIST;
				this.parseRouteQuery(datas, result);
			}
				break;
			case 15: {
				result.routeSearchResultType = QRouteSearchResult.KQROUTESEARCHRESULT_BUSROUTE;
				this.parseBusRoute(datas, result);
			}
				break;
			case 44: {
				result.routeSearchResultType = QRouteSearchResult.KQROUTESEARCHRESULT_DRIVEROUTE;
				this.parseDriveRoute(datas, result);
			}
				break;
			case 21: {
				result.routeSearchResultType = QRouteSearchResult.KQROUTESEARCHRESULT_DRIVELIST;
				this.parseRouteQuery(datas, result);
			}
				break;
			}

		} catch (Exception e) {
			search.listener.onGetRouteSearchResult(QSearchListener.KQRESULT_DATA_ERROR,null);
		}
		
	}
	
	/**
	 * Each element of detail is one alternative plan. A missing detail array fails on length and
	 * is reported as DATA_ERROR by this method's catch.
	 */
	private void  parseBusRoute(JSONObject datas,QRouteSearchResult result) {
		try{
			QBusRoutePlan plan=new QBusRoutePlan();
			result.routeSearchResult=plan;
			ArrayList<QBusRouteInfo> routeList = new ArrayList<QBusRouteInfo>();
			plan.routeList=routeList;
			JSONObject info = datas.getJSONObject("info");
			JSONObject sJson=info.optJSONObject("start");
			if(sJson!=null){
				QPlaceMark mark=new QPlaceMark();
				plan.start=mark;
				mark.name=sJson.optString("query");
				String sPx = sJson.getString("pointx");
				String sPy = sJson.getString("pointy");
				mark.point=MapUtils.parseGeoPoint(sPx,sPy);
			}
			
			JSONObject dJson=info.optJSONObject("dest");
			if(dJson!=null){
				QPlaceMark mark=new QPlaceMark();
				plan.end=mark;
				mark.name=dJson.optString("query");
				String dPx = dJson.getString("pointx");
				String dPy = dJson.getString("pointy");
				mark.point=MapUtils.parseGeoPoint(dPx,dPy);
			}
			
			//结果列表
			JSONArray resultArray = datas.optJSONArray("detail");

			int k = resultArray.length();
			//对于公交存在多种结果的情况，每种结果存在多个路段
			ArrayList<GeoPoint> geoList;
			for (int i = 0; i < k; i++) {		

				QBusRouteInfo r = new QBusRouteInfo();
				JSONObject d = resultArray.getJSONObject(i);
				// intervals[j] is a ride, trans[j] the transfer before it and trans[j+1] the
				// transfer after. trans therefore needs one more entry than intervals, or
				// getJSONObject throws.
				JSONArray intervals = d.getJSONArray("intervals");
				JSONArray transList = d.getJSONArray("trans");
											
				int nodeCount = 0; // 当前结点数
				int intervalsLen = intervals.length();
				r.time = 0;
				r.routeType = d.getInt("type"); //公交路线类型
				geoList =  new ArrayList<GeoPoint>();
				ArrayList<QBusRouteSegment> segList = new ArrayList<QBusRouteSegment>();
				r.routeNodeList=geoList;
				r.routeSegmentList=segList;
				for(int j = 0; j < intervalsLen; j++)
				{
					JSONObject preTrans = transList.getJSONObject(j);
					JSONObject postTrans = transList.getJSONObject(j+1);

					JSONArray intervalArray = intervals.getJSONArray(j);

					//************************************
					//解析步行路段
					//************************************
					JSONObject walkObj = preTrans.getJSONObject("walk");

					// The walk before a ride becomes a segment only when its distance is positive.
					// It then adds its time and distance to the plan totals.
					if(walkObj.getInt("distance") > 0){
						QBusRouteSegment segment = new QBusRouteSegment();
						segment.busRouteSegmentType = QBusRouteSegment.KQBUS_ROUTESEGMENT_TYPE_WALK;
						segment.walkDirectionType = walkObj.optInt("direction");
						segment.distance = walkObj.optInt("distance");
						segment.time = walkObj.getInt("time");						
												
						// A segment starts at the last existing node, so consecutive segments
						// share their junction node. With 5 nodes the start index is 4; after
						// parsePolyline adds 3 more, the end index is 7.
						nodeCount = geoList.size();
						if(nodeCount == 0)
							segment.startIdxInRouteNodeList = 0;
						else
							segment.startIdxInRouteNodeList = nodeCount - 1;

						MapUtils.parsePolyline(walkObj.getString("segment"), geoList);
						nodeCount = geoList.size();
						if(nodeCount == 0)
							segment.endIdxInRouteNodeList = 0;
						else
							segment.endIdxInRouteNodeList = nodeCount - 1;

						segList.add(segment);						
						r.time += segment.time;
						r.distance += segment.distance;
					}						

					//************************************
					//解析公交路段
					//************************************

					JSONObject obj = intervalArray.getJSONObject(0);														
					QBusRouteSegment segment = new QBusRouteSegment();
					segment.distance = obj.getInt("distance");				
					segment.name = obj.getString("name");
					segment.stationNum = obj.getInt("station_num");
					segment.time = obj.getInt("time");
					segment.busRouteSegmentType = obj.getInt("type");

					//上车点下车点信息合并在路段里
					segment.whereGetOn = preTrans.getJSONObject("geton").getString("name");
					segment.whereGetOff = postTrans.getJSONObject("getoff").getString("name");
					r.time += segment.time;
					r.distance += segment.distance;																			
												
					nodeCount = geoList.size();
					if(nodeCount == 0)
						segment.startIdxInRouteNodeList = 0;
					else
						segment.startIdxInRouteNodeList = nodeCount - 1;
							
						MapUtils.parsePolyline(obj.getString("segment"), geoList);
						nodeCount = geoList.size();
						if(nodeCount == 0)
							segment.endIdxInRouteNodeList = 0;
						else
							segment.endIdxInRouteNodeList = nodeCount - 1;
				
						segList.add(segment);																		

					//************************************
					//解析最后的步行路段
					//************************************
					if(j == intervalsLen - 1){
						JSONObject lastWalk = postTrans.getJSONObject("walk");
						if(lastWalk.optInt("distance") > 0){
							QBusRouteSegment walkSegment = new QBusRouteSegment();
							walkSegment.busRouteSegmentType = QBusRouteSegment.KQBUS_ROUTESEGMENT_TYPE_WALK;
							walkSegment.walkDirectionType = lastWalk.optInt("direction");
							walkSegment.distance = lastWalk.optInt("distance");
							walkSegment.time = lastWalk.optInt("time");

							nodeCount = geoList.size();
							if(nodeCount == 0)
								walkSegment.startIdxInRouteNodeList = 0;
							else
								walkSegment.startIdxInRouteNodeList = nodeCount - 1;

							MapUtils.parsePolyline(lastWalk.optString("segment"), geoList);
							nodeCount = geoList.size();
							if(nodeCount == 0)
								walkSegment.endIdxInRouteNodeList = 0;
							else
								walkSegment.endIdxInRouteNodeList = nodeCount - 1;

							segList.add(walkSegment);
							r.time += walkSegment.time;
							r.distance += walkSegment.distance;
						}
					}
				}
						
				routeList.add(r);				
			}	
			
			search.listener.onGetRouteSearchResult(QSearchListener.KQRESULT_OK,result);
		}
		catch(Exception e){
			search.listener.onGetRouteSearchResult(QSearchListener.KQRESULT_DATA_ERROR,null);
		}
	}

	private void parseDriveRoute(JSONObject datas,QRouteSearchResult result) {
		try{
			QDriveRouteInfo route = new QDriveRouteInfo();
			result.routeSearchResult = route;
			// distance must be present, since getInt throws otherwise. The value is later reset to
			// 0 and rebuilt as the sum of the segments' roadLength.
			route.distance = datas.getInt("distance");
			JSONObject info = datas.getJSONObject("info");
			route.time = info.getInt("time");
			
			JSONObject sJson=info.optJSONObject("start");
			if(sJson!=null){
				QPlaceMark mark=new QPlaceMark();
				route.start=mark;
				mark.name=sJson.optString("query");
				String sPx = sJson.getString("pointx");
				String sPy = sJson.getString("pointy");
				mark.point=MapUtils.parseGeoPoint(sPx,sPy);
			}
			
			JSONObject dJson=info.optJSONObject("dest");
			if(dJson!=null){
				QPlaceMark mark=new QPlaceMark();
				route.end=mark;
				mark.name=dJson.optString("query");
				String dPx = dJson.getString("pointx");
				String dPy = dJson.getString("pointy");
				mark.point=MapUtils.parseGeoPoint(dPx,dPy);
			}
			
			// 解析详细信息							
			route.distance = 0;												
			
			ArrayList<GeoPoint> geoList =  new ArrayList<GeoPoint>();
			route.routeNodeList=geoList;
			// coors is a flat x,y list: the first pair is absolute and each later pair is a delta
			// in hundredths. For example, "100,200,50,-30" gives (100,200) and then (100.5,199.7).
			// An odd trailing value is dropped by the integer halving.
			String coors = datas.getString("coors");
			String[] pointStr = coors.split(",");
			
			int pointNum = pointStr.length / 2;						
			double dx = 0;
			double dy = 0;
			double offset = 100.0; // 后续点为相对前一点的偏移量
			for(int i = 0; i < pointNum; i++){
				double x = Double.parseDouble(pointStr[i * 2]);
				double y = Double.parseDouble(pointStr[i * 2 + 1]);
				
				if(i == 0){
					dx = x;
					dy = y;								
				}
				else{
					dx += x / offset;
					dy += y / offset;							
				}
				
				GeoPoint geo = MapUtils.toGeoPoint(dx, dy);

				geoList.add(geo);															
			}
			ArrayList<QDriveRouteSegment> segList = new ArrayList<QDriveRouteSegment>();
			route.routeSegmentList=segList;
			JSONArray segments = datas.getJSONArray("segmentList");							
			int segNum = segments.length();
			for(int i = 0; i < segNum;i++){
				JSONObject seg = segments.getJSONObject(i);
				
				QDriveRouteSegment segment = new QDriveRouteSegment();
				segment.description = seg.getString("textInfo");
				segment.startIdxInRouteNodeList = seg.getInt("coorStart");
				// The end index is inclusive. coorStart 10 with coorNum 4 covers nodes 10 to 13 of
				// routeNodeList.
				segment.endIdxInRouteNodeList = segment.startIdxInRouteNodeList + seg.getInt("coorNum") - 1;
				segment.action = seg.getString("action");
				segment.feeType = seg.getInt("fee");
				segment.roadLength = seg.getInt("roadLength");
				route.distance += segment.roadLength;

				JSONArray kp = seg.getJSONArray("kp");

				int kpNum = kp.length();
				ArrayList<QPlaceInfo> kList = new ArrayList<QPlaceInfo>();
				segment.keyPlaceList=kList;

				for(int j = 0; j < kpNum; j++){
					JSONObject k = kp.getJSONObject(j);
					QPlaceInfo kpInfo = new QPlaceInfo();
					kpInfo.name = k.getString("name");
					String sx = k.getString("pointx");
					String sy = k.getString("pointy");
					kpInfo.point = MapUtils.parseGeoPoint(sx, sy);
					kList.add(kpInfo);
				}
				// keyPlaceNum and parkingNum accumulate over all segments. kpNum is then reused
				// for the parking count.
				route.keyPlaceNum += kpNum;

				JSONArray ps = seg.getJSONArray("parks");
				kpNum = ps.length();
				kList = new ArrayList<QPlaceInfo>();
				segment.parkingList=kList;
				for(int j = 0; j < kpNum; j++){
					JSONObject k = ps.getJSONObject(j);
					QPlaceInfo kpInfo = new QPlaceInfo();
					kpInfo.name = k.getString("name");
					String sx = k.getString("pointx");
					String sy = k.getString("pointy");
					kpInfo.point = MapUtils.parseGeoPoint(sx, sy);
					kList.add(kpInfo);
				}
				route.parkingNum += kpNum;
				segList.add(segment);
			}
			search.listener.onGetRouteSearchResult(QSearchListener.KQRESULT_OK,result);
		}
		catch(Exception e){
			search.listener.onGetRouteSearchResult(QSearchListener.KQRESULT_DATA_ERROR,null);
		}
	}
	//起点和终点查询结果
	private void parseRouteQuery(JSONObject datas,QRouteSearchResult result) {
		try{
			JSONObject detail = datas.getJSONObject("detail");
			// Both start and dest arrays are required. Either list may be only partly filled,
			// because parsePlaceList stops at the first failing entry without reporting it.
			JSONArray josnStart = detail.getJSONArray("start");
			JSONArray josnDest = detail.getJSONArray("dest");
			QRouteQueryResultChoice choice = new QRouteQueryResultChoice();
			result.routeSearchResult=choice;
			ArrayList<QPlaceInfo> l1=new ArrayList<QPlaceInfo>();
			parsePlaceList(josnStart,l1);
			choice.startList=l1;
			ArrayList<QPlaceInfo> l2=new ArrayList<QPlaceInfo>();
			parsePlaceList(josnDest,l2);
			choice.endList=l2;
			search.listener.onGetRouteSearchResult(QSearchListener.KQRESULT_OK,result);
		}
		catch(Exception e){
			search.listener.onGetRouteSearchResult(QSearchListener.KQRESULT_DATA_ERROR,null);
		}
	}
	
	/**
	 * An entry that has a cities array is a city choice, and each city's cnum is stored as its
	 * address. Otherwise the entry is a concrete place with an address and coordinates.
	 */
	private static void parsePlaceList(JSONArray choiceArray,List<QPlaceInfo> choiceList){
		try{
			int choiceNum = choiceArray.length();				
			for(int i = 0; i < choiceNum; i++){
				QPlaceInfo info=null;
				JSONObject choice = choiceArray.getJSONObject(i);
				
				JSONArray cities = choice.optJSONArray("cities");
				if(cities!=null){//城市
					int num=cities.length();
					String provinceName=choice.getString("cname");
					if(num==0){
						info = new QPlaceInfo();
						info.name=provinceName;
						info.address=choice.getString("cnum");
						info.isCity=true;	
						choiceList.add(info);
					}else{
						for(int j=0;j<num;j++){
							JSONObject city=cities.getJSONObject(j);
							info = new QPlaceInfo();
							info.name=city.getString("cname");
							info.address=city.getString("cnum");
							info.isCity=true;
							choiceList.add(info);
						}
					}
					
				}else{
					info = new QPlaceInfo();
					info.name = choice.getString("name");
					info.address = choice.getString("addr");
					info.isCity=false;
					
					String sx = choice.getString("pointx");
					String sy = choice.getString("pointy");
					info.point=MapUtils.parseGeoPoint(sx, sy);	
					choiceList.add(info);
				}
			}
			
		}
		catch(Exception e)
		{}
	}
	/**
	 * The body's type must be 18 rather than the request code 16. Any other type, or a non-zero
	 * error, is reported as a data error.
	 */
	private void parseBusLineResult(byte[] response,String encode){
		try{
			if (response == null || response.length == 0)
				throw new Exception("data error");

			response = MapUtils.inflate(response);

			if (response == null || response.length == 0) {
				throw new Exception("data error");
			}
			String data = new String(response, encode);
			JSONObject datas = new JSONObject(data);
			JSONObject info = datas.getJSONObject("info");
			int resultType = info.getInt("type");
			int error = info.getInt("error");

			if (error != 0 || resultType != 18)
				throw new Exception("data error");
			JSONObject detail = datas.getJSONObject("detail");
			JSONObject JSONPoi = detail.getJSONObject("poi");
			
			// 解析详细信息
			QBusLineInfo poiInfo = new QBusLineInfo();
			poiInfo.uid = JSONPoi.getString("uid"); // 本路线的UID
			poiInfo.reverseUid = JSONPoi.getString("reverse"); // 反向路线的UID
			poiInfo.name = JSONPoi.getString("name"); // 公交线路名字
			poiInfo.startStation = JSONPoi.getString("from"); // 起点站名
			poiInfo.endStation = JSONPoi.getString("to");

			poiInfo.startTime = JSONPoi.getString("stime"); // 首班时间
			poiInfo.endTime = JSONPoi.getString("etime"); // 末班时间
			poiInfo.distance = JSONPoi.getInt("dist"); // 距离
			poiInfo.price = JSONPoi.getInt("price"); // 价格
			
			ArrayList<GeoPoint> busNodeList = new ArrayList<GeoPoint>();
			poiInfo.busNodeList=busNodeList;
			// optString returns an empty string rather than null when points is missing, so the
			// node list is left to whatever parsePolyline makes of "".
			String polyline = JSONPoi.optString("points");
			if(polyline!=null)
				MapUtils.parsePolyline(polyline, busNodeList);

			// Stations are required and keep server order. Each station's coordinates go through
			// parseGeoPoint like the other string-based points.
			JSONArray JSONstations = JSONPoi.getJSONArray("stations");
			int stationNum = JSONstations.length();
			ArrayList<QBusLineInfo.QBusStopInfo> stopList = new ArrayList<QBusLineInfo.QBusStopInfo>();
			poiInfo.stopList=stopList;
			// 本路线的站点
			for (int i = 0; i < stationNum; i++) {
				JSONObject JSONStation = JSONstations.getJSONObject(i);
				QBusLineInfo.QBusStopInfo station = new QBusLineInfo.QBusStopInfo();
				station.uid = JSONStation.getString("uid");
				station.stopName = JSONStation.getString("name"); // 站点名称

				String sx = JSONStation.getString("pointx");
				String sy = JSONStation.getString("pointy");
				station.point=MapUtils.parseGeoPoint(sx, sy);
				stopList.add(station);
			}

			search.listener.onGetBusLineSearch(QSearchListener.KQRESULT_OK,poiInfo);
			
			
			
		}
		catch(Exception e){
			search.listener.onGetBusLineSearch(QSearchListener.KQRESULT_DATA_ERROR, null);
		}
	}
	
}
