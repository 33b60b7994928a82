/*
 * Builds request URLs for keyword suggestions, POI searches (by city, inside a rectangle, inside a
 * circle), bus and driving routes, single bus lines, and forward and reverse geocoding, then
 * starts a SearchTask for each and reports through a QSearchListener. Every public search method
 * follows the same path: validate arguments, check the key and the network, URL-encode text,
 * append the common tail from buildParams, and execute a SearchTask tagged with a numeric code.
 * SearchResultHandler uses that code to route the response back to the matching listener method.
 * The paging and route-policy fields are read only when a URL is built. keyStatus is shared with
 * the inner callback, which updates it after each task finishes.
 */
package com.tencent.mapapi.map;

import android.content.Context;
import android.graphics.Point;

import com.tencent.mapapi.poi.QGeocoderInfo;
import com.tencent.mapapi.poi.QPlaceMark;
import com.tencent.mapapi.poi.QPoiResult;
import com.tencent.mapapi.route.QBusLineInfo;
import com.tencent.mapapi.route.QPlaceInfo;
import com.tencent.mapapi.route.QRouteSearchResult;
import com.tencent.mapapi.search.CityIndex;
import com.tencent.mapapi.search.MapUtils;
import com.tencent.mapapi.search.SearchTask;
import com.tencent.mapapi.search.UrlEncoder;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

/**
 * QMap提供的检索接口
 * 
 */
public final class QSearch {
	
	/**
	 * Set only by the MapView constructor. When it is non-null, the key and its availability come
	 * from the view, and appKey and keyStatus are ignored.
	 */
	private MapView mapView=null;
	private Context context=null;
	private CityIndex engine=null;
	/**
	 * Used only when mapView is null, that is, by the Context constructor; getAppKey returns it
	 * unchanged.
	 */
	private String appKey="";
	/**
	 * Starts as TRYING. onTaskResult moves it to SUCCESS or FAIL after a task completes.
	 * isKeyAvailable reports false only for FAIL, so requests are allowed while the key is still
	 * unconfirmed.
	 */
	private LoadStatus.KeyStatus keyStatus=LoadStatus.KeyStatus.TRYING;
	
	/**
	 * 搜索结果监听器
	 *
	 */
	public interface QSearchListener {
		/**
		 * Result codes for the listener. SearchResultHandler also forwards any non-zero task
		 * response code unchanged, so listeners can receive these values directly from the task
		 * layer.
		 */
		public static final int KQRESULT_OK=0;
	    public static final int KQRESULT_NET_ERROR=1;
	    public static final int KQRESULT_DATA_ERROR=2;
	    public static final int KQRESULT_PARAM_ERROR=3;
	    public static final int KQRESULT_NOT_FOUND=4;
	    public static final int KQRESULT_APPKEY_ERROR=5;
		void onGetSmartTrips(int responseCode,List<String> keywords);	//搜索提示结果
		void onGetPoiSearch(int responseCode,QPoiResult result);	//Poi搜索结果
		void onGetRouteSearchResult(int responseCode,QRouteSearchResult result);	//路线搜索结果
		void onGetBusLineSearch(int responseCode,QBusLineInfo result); //单条公交线路查询结果
		void onGetReverseGeocoder(int responseCode,QPlaceMark result);//反Geo结果	
		void onGetGeocoder(int responseCode,QGeocoderInfo result);//正Geo结果
	}
	
	/**
	 * Package-visible so SearchResultHandler can deliver results. Every validation failure in this
	 * class calls it synchronously, before the method returns false.
	 */
	QSearchListener listener;
	
	/**
	 * 内部使用
	 * @param mapView
	 * @param listener
	 */
	public QSearch(MapView mapView, QSearchListener listener) {
		// Key lookups go through mapView, so appKey stays empty and keyStatus is never consulted
		// for this instance.
		this.listener=listener;
		this.mapView = mapView;
		// The engine must exist before init, because init calls engine.loadConfig.
		engine = new CityIndex();
		init(mapView.getContext());
	}
	
	/**
	 * 使用Context和Key来构造
	 * @param context
	 * @param Key
	 * @param listener
	 */
	public QSearch(Context context,String Key, QSearchListener listener) {
		// Without a MapView, the key given here is sent with each request, and its validity is
		// learned through the callback's onTaskResult.
		this.listener=listener;
		appKey=Key;
		engine = new CityIndex();
		init(context);
	}
	
	/**
	 * 释放资源
	 */
	public final void clear() {
		// The null check makes clear idempotent: a second call does nothing. LoadStatus.reset is a
		// static call, so its effect is not limited to this instance. Afterwards getCityNameByPos
		// returns null.
		if (engine != null) {
			engine.clear();
			engine = null;
			LoadStatus.reset();
			context = null;
		}
	}
	
	private void init(Context context) {
		// The static LoadStatus fields are filled only while still null, so the first instance's
		// context decides the app name, version and helper for all later instances.
		if(LoadStatus.appName==null)
			LoadStatus.appName = LoadStatus.loadAppName(context);
		if(LoadStatus.appVersion==null)
			LoadStatus.appVersion = LoadStatus.loadAppVersion(context);
		if(LoadStatus.helper==null)
			LoadStatus.helper = ContextHelper.create(context);
		// Only the application context is kept for the later network checks. init and loadConfig
		// still receive the caller's context.
		this.context=context.getApplicationContext();
		LoadStatus.init(context);
		// appName is checked again after LoadStatus.init, so it is loaded even if that call leaves
		// it null.
		if (LoadStatus.appName == null) {
			LoadStatus.appName = LoadStatus.loadAppName(context);
		}
		
		engine.loadConfig(context);
	}

	
	/**
	 * Returns a string that starts with "&", so it can be appended directly after an existing
	 * query string. The values are added in the order from, pf, di, ak, ver, nt, an.
	 */
	private String buildParams(String appKey,String appName,String KQMapSDKVersion){
		String deviceID = MapUtils.getDeviceId2(context);
		// When getDeviceId2 yields null, a fixed fallback string is hashed instead, so di always
		// carries an md5 value rather than the text "null".
		if (deviceID == null) {
			deviceID = "0123456789ABCDEF";
		}
		deviceID=MapUtils.md5(deviceID);
		String params="";
        params += "&from=mobapi";
		params += "&pf=android";
		params += "&di="+deviceID;
		params += "&ak="+appKey;
		params += "&ver="+KQMapSDKVersion;
		params += "&nt="+MapUtils.getNetworkExtraInfo(context);
        params += "&an="+appName;
		return params;
	}
	/**
	 * 设置poi一页的容量
	 */
	private int poiPageCapacity=10;
	/**
	 * Sent as rn by poiSearch, poiSearchInBounds and roundSearch. It is read when each URL is
	 * built, so a change affects only later calls. No range check is made here.
	 */
	public final int getPoiPageCapacity(){
		return poiPageCapacity;
	}
	public final void setPoiPageCapacity(int capacity){
		poiPageCapacity=capacity;
	}
	
	/**
	 * 设置要获取poi的页号，默认是0。
	 */
	private int poiPage=0;
	/**
	 * Sent as pn in the same three POI searches. Per the field's own comment it counts from 0.
	 */
	public final int getPoiPage(){
		return poiPage;
	}
	public final void setPoiPage(int page){
		poiPage=page;
	}
	
	/**
	 * 查询公交路线所使用的规则
	 * 
	 */
	public static final int KQBUS_ROUTE_POLICY_SHORTCUT=0;
	public static final int KQBUS_ROUTE_POLICY_LESSTRANSFER=1;
	public static final int KQBUS_ROUTE_POLICY_LESSWALK=2;
	public static final int KQBUS_ROUTE_POLICY_NOSUBWAY=3;
	/**
	 * Read by both bus searches. Any value other than the four constants leaves cond null, and the
	 * search fails with KQRESULT_PARAM_ERROR.
	 */
	private int busRoutePolicy=KQBUS_ROUTE_POLICY_SHORTCUT;
	public final int getBusRoutePolicy(){
		return busRoutePolicy;
	}
	public final void setBusRoutePolicy(int policy){
		busRoutePolicy=policy;
	}
	
	/**
	 * 自驾路线所使用的规则
	 * 
	 */
	public static final int KQDRIVING_ROUTE_POLICY_SHORTCUT=0;
	public static final int KQDRIVING_ROUTE_POLICY_SHORTDISTANCE=1;
	public static final int KQDRIVING_ROUTE_POLICY_NOSUBWAY=2;
	/**
	 * Driving policies map to server values as follows: SHORTCUT sends cond=3, SHORTDISTANCE sends
	 * cond=2, NOSUBWAY sends cond=1. Any other value makes both driving searches report
	 * KQRESULT_PARAM_ERROR.
	 */
	private int drivingRoutePolicy=KQDRIVING_ROUTE_POLICY_SHORTCUT;
	public final int getDrivingRoutePolicy(){
		return drivingRoutePolicy;
	}
	public final void setDrivingRoutePolicy(int policy){
		drivingRoutePolicy=policy;
	}
	
	/**
	 * 根据经纬度获取城市名称
	 * @param point 经纬度
	 * @return 城市名称
	 */
	public final String getCityNameByPos(GeoPoint point){
		// E6 integers are scaled to degrees (for example, 116397000 becomes 116.397), projected by
		// lonLatToPixel, and looked up in the CityIndex. Returns null once clear has released the
		// engine.
		if (engine != null) {
			Point p = MapUtils.lonLatToPixel(point.getLongitudeE6()*1e-6,
					point.getLatitudeE6()*1e-6);
			return engine.findCityName(p.x, p.y);
		} else {
			return null;
		}
	}
	
	/**
	 * 提示搜索
	 * @param city 城市名称
	 * @param keyword 关键字
	 * @return  true表示前期检测合格并发起请求，false表示检测不合格无法发起该项请求。
	 */
	public final boolean smartTripSearch(String city,String keyword){
		// Checks run in order: null and empty arguments, then the key, then encoding, then the
		// network. The first failure is reported through onGetSmartTrips and the method returns
		// false. A true result means only that the task was started; the suggestions arrive later.
		if (city == null || keyword == null) {
			listener.onGetSmartTrips(QSearchListener.KQRESULT_PARAM_ERROR,null);
			return false;
		}
		if(city.length()==0||keyword.length()==0){
			listener.onGetSmartTrips(QSearchListener.KQRESULT_PARAM_ERROR,null);
			return false;
		}
		if(!isKeyAvailable()){
			listener.onGetSmartTrips(QSearchListener.KQRESULT_APPKEY_ERROR,null);
			return false;
		}
		
		try {
			city=UrlEncoder.encode(city);
			keyword=UrlEncoder.encode(keyword);
		} catch (UnsupportedEncodingException e) {
			listener.onGetSmartTrips(QSearchListener.KQRESULT_DATA_ERROR,null);
			return false;
		}
		if(!MapUtils.isNetworkAvailable(context)){
			listener.onGetSmartTrips(QSearchListener.KQRESULT_NET_ERROR,null);
			return false;
		}
		
		// Task code 5 is what SearchResultHandler.onResult matches to deliver the response through
		// onGetSmartTrips.
		String url = "http://map.soso.com/?qt=sg&s=2&fm=0&tp=1";
		url+="&c="+city+"&wd="+keyword+buildParams(
				getAppKey(),
				LoadStatus.appName,
				SearchTask.getVersion()
		);
		
		new SearchTask(5, taskListener,callback).execute(new String[]{url});
		return true;
	}
	
	/**
	 * 提供poi搜索
	 * @param city 搜索城市
	 * @param keyword 搜索关键字
	 * @return  true表示前期检测合格并发起请求，false表示检测不合格无法发起该项请求。
	 */
	public final boolean poiSearch(String city,String keyword){
		// Uses the same check order as smartTripSearch. Failures go to onGetPoiSearch, the
		// callback shared by all POI search variants.
		if (city == null || keyword == null) {
			listener.onGetPoiSearch(QSearchListener.KQRESULT_PARAM_ERROR,null);
			return false;
		}
		if(city.length()==0||keyword.length()==0){
			listener.onGetPoiSearch(QSearchListener.KQRESULT_PARAM_ERROR,null);
			return false;
		}
		if(!isKeyAvailable()){
			listener.onGetPoiSearch(QSearchListener.KQRESULT_APPKEY_ERROR,null);
			return false;
		}
		
		try {
			city=UrlEncoder.encode(city);
			keyword=UrlEncoder.encode(keyword);
		} catch (UnsupportedEncodingException e) {
			listener.onGetPoiSearch(QSearchListener.KQRESULT_DATA_ERROR,null);
			return false;
		}
		if(!MapUtils.isNetworkAvailable(context)){
			listener.onGetPoiSearch(QSearchListener.KQRESULT_NET_ERROR,null);
			return false;
		}
		
		// The bounds parameter b is sent as all zeros here, whereas poiSearchInBounds fills it
		// with projected corners. Task code 6 selects POI parsing in the handler.
		String url =
			"http://map.soso.com/?qt=mpoi&s=2&fm=1";
		url+="&rn="+String.valueOf(poiPageCapacity)+"&pn="+poiPage+"&c="
				+city+"&wd="+keyword+"&rl=10&b=0,0,0,0";
		url+=buildParams(
				getAppKey(),
				LoadStatus.appName,
				SearchTask.getVersion()
		);
		new SearchTask(6,
			taskListener,callback).execute(new String[]{url});
		return true;
	}
	
	
	/**
	 * 提供矩形范围内的poi搜索
	 * @param pLeftT 左上角
	 * @param pRightB 右下角
	 * @param keyWord 搜索关键字
	 * @return  true表示前期检测合格并发起请求，false表示检测不合格无法发起该项请求。
	 */
	public final boolean poiSearchInBounds(GeoPoint pLeftT, GeoPoint pRightB,String keyWord){
		
		// The city is not a parameter; it is derived from the rectangle, so only the keyword is
		// validated up front.
		if (keyWord == null) {
			listener.onGetPoiSearch(QSearchListener.KQRESULT_PARAM_ERROR,null);
			return false;
		}
		if(keyWord.length()==0){
			listener.onGetPoiSearch(QSearchListener.KQRESULT_PARAM_ERROR,null);
			return false;
		}
		if(!isKeyAvailable()){
			listener.onGetPoiSearch(QSearchListener.KQRESULT_APPKEY_ERROR,null);
			return false;
		}
		
		// The corners are converted with lonLatToMeters to integer points, which become the four
		// comma-separated values of b in the order left-top x, y, then right-bottom x, y.
		Point pLeftTServer = MapUtils.lonLatToMeters(
					pLeftT.getLongitudeE6()*1e-6,
					pLeftT.getLatitudeE6()*1e-6);
		Point pRightBServer = MapUtils.lonLatToMeters(
					pRightB.getLongitudeE6()*1e-6,
					pRightB.getLatitudeE6()*1e-6);
		
		// GeoPoint takes latitude first. For valid coordinates the E6 sums stay within int range;
		// for example, latitudes 39900000 and 39800000 give a midpoint of 39850000.
		GeoPoint c = new GeoPoint((pLeftT.getLatitudeE6() + pRightB.getLatitudeE6()) / 2,
									(pLeftT.getLongitudeE6() + pRightB.getLongitudeE6()) / 2);
		String city = getCityNameByPos(c);
		
		// A midpoint that CityIndex cannot place in any city is reported as a parameter error,
		// even though the keyword itself was valid.
		if (city == null) {
			listener.onGetPoiSearch(QSearchListener.KQRESULT_PARAM_ERROR, null);
			return false;
		}
		
		try {
			city = UrlEncoder.encode(city);
			keyWord = UrlEncoder.encode(keyWord);
		} catch (UnsupportedEncodingException e) {
			listener.onGetPoiSearch(QSearchListener.KQRESULT_DATA_ERROR, null);
			return false;
		}
		if (!MapUtils.isNetworkAvailable(context)) {
			listener.onGetPoiSearch(QSearchListener.KQRESULT_NET_ERROR, null);
			return false;
		}
		
		String url = "http://map.soso.com/?qt=mpoi&s=2&fm=1";
		url += "&rn=" + String.valueOf(poiPageCapacity) + "&pn=" + poiPage
				+ "&c=" + city + "&wd=" + keyWord + "&rl=10";
		url += "&b=" + pLeftTServer.x + "," + pLeftTServer.y + ","
				+ pRightBServer.x + "," + pRightBServer.y;

		url += buildParams(getAppKey(), LoadStatus.appName,
				SearchTask.getVersion());
		new SearchTask(6, taskListener, callback)
				.execute(new String[] { url });
		return true;
	}
	
	
	/**
	 * 提供圆内poi搜索
	 * @param city 搜索城市
	 * @param center 中心点
	 * @param radius 半径
	 * @param keyword 搜索关键字
	 * @return  true表示前期检测合格并发起请求，false表示检测不合格无法发起该项请求。
	 */	
	public final boolean roundSearch(String city, GeoPoint center, int radius, String keyword){
		// Here center must also be non-null. Radius is not range-checked and is sent as given.
		if (city == null || center == null || keyword == null) {
			listener.onGetPoiSearch(QSearchListener.KQRESULT_PARAM_ERROR,null);
			return false;
		}
		if(city.length()==0||keyword.length()==0){
			listener.onGetPoiSearch(QSearchListener.KQRESULT_PARAM_ERROR,null);
			return false;
		}
		if(!isKeyAvailable()){
			listener.onGetPoiSearch(QSearchListener.KQRESULT_APPKEY_ERROR,null);
			return false;
		}
		try {
			city=UrlEncoder.encode(city);
			keyword=UrlEncoder.encode(keyword);
		} catch (UnsupportedEncodingException e) {
			listener.onGetPoiSearch(QSearchListener.KQRESULT_DATA_ERROR,null);
			return false;
		}
		if(!MapUtils.isNetworkAvailable(context)){
			listener.onGetPoiSearch(QSearchListener.KQRESULT_NET_ERROR,null);
			return false;
		}
		// 经纬度转换为服务器使用的墨卡托坐标
		int px = (int) (center.getLongitudeE6() * 1e-6 * 111319.49077777778 + 20037508) - 20037508;
		// Latitude goes through ln(tan((90 + lat)·π/360)), converted back to degrees, scaled by
		// the same factor, and offset around the cast like px. For example, latitude 0 gives
		// tan(π/4) = 1, ln 1 = 0, so py = 0.
		int py = (int) (Math.log(Math.tan( ( 90 + 1e-6 * center.getLatitudeE6() ) * (Math.PI / 360) ) ) /(Math.PI / 180) 
					*111319.49077777778 + 30240971)-30240971;
		String url = "http://map.soso.com/?qt=rn&s=2&fm=1&r=2000&st=0";
		url += "&r=" + radius + "&rn=" + this.poiPageCapacity + "&pn=" + poiPage + "&c=" 
				+ city + "&wd=" + keyword
				+ "&px=" + px + "&py=" + py;
		
		url+=buildParams(
				getAppKey(),
				LoadStatus.appName,
				SearchTask.getVersion()
		);
		// Task code 11 falls through to the code-6 branch in SearchResultHandler. The body's own
		// type field then marks the result as a round-search list.
		new SearchTask(11,
				taskListener,callback).execute(new String[]{url});
		
		return true;
	}
	
	
	/**
	 * 公交路线搜索，使用名称
	 * @param city 搜索城市
	 * @param start 起点
	 * @param end 目的地
	 * @return  true表示前期检测合格并发起请求，false表示检测不合格无法发起该项请求。
	 */
	public final boolean busRouteSearch(String city,String start,String end){
		// Start and end names are compared before encoding, so identical raw text is rejected.
		// Unlike the POI searches, the network is checked before the key here.
		if (city == null || start == null||end==null) {
			listener.onGetRouteSearchResult(QSearchListener.KQRESULT_PARAM_ERROR,null);
			return false;
		}
		if(city.length()==0||start.length()==0||end.length()==0){
			listener.onGetRouteSearchResult(QSearchListener.KQRESULT_PARAM_ERROR,null);
			return false;
		}
		if(start.equals(end)){
			listener.onGetRouteSearchResult(QSearchListener.KQRESULT_PARAM_ERROR,null);
			return false;
		}
		
		
		if(!MapUtils.isNetworkAvailable(context)){
			listener.onGetRouteSearchResult(QSearchListener.KQRESULT_NET_ERROR,null);
			return false;
		}
		
		if(!isKeyAvailable()){
			listener.onGetRouteSearchResult(QSearchListener.KQRESULT_APPKEY_ERROR,null);
			return false;
		}
		
		String cond=null;
		// The switch leaves cond null for an unknown busRoutePolicy, which the following check
		// reports as a parameter error.
		switch(busRoutePolicy){
		case KQBUS_ROUTE_POLICY_LESSTRANSFER:
		{
			cond="&cond=1&nosub=0";
		}
		break;
		case KQBUS_ROUTE_POLICY_LESSWALK:
		{
			cond="&cond=2&nosub=0";
		}
		break;
		case KQBUS_ROUTE_POLICY_NOSUBWAY:
		{
			cond="&cond=0&nosub=1";
		}
		break;
		case KQBUS_ROUTE_POLICY_SHORTCUT:
		{
			cond="&cond=0&nosub=0";
		}
		break;
		}
		if(cond==null){
			listener.onGetRouteSearchResult(QSearchListener.KQRESULT_PARAM_ERROR,null);
			return false;
		}
		
		try {
			city=UrlEncoder.encode(city);
			start=UrlEncoder.encode(start);
			end=UrlEncoder.encode(end);
		} catch (UnsupportedEncodingException e) {
			listener.onGetRouteSearchResult(QSearchListener.KQRESULT_DATA_ERROR,null);
			
			return false;
		}
		String c="&c="+city;
		// The name-based form uses prefix 2 followed by fixed separators and the encoded name;
		// busRouteSearchWithLocation uses prefix 1 with coordinates instead.
		String st="&start=2$$$$$$"+start;
		String dt="&dest=2$$$$$$"+end;
		String url = "http://map.soso.com/?qt=bus&s=2&fm=1";

		url+=c+st+dt+cond+buildParams(
				getAppKey(),
				LoadStatus.appName,
				SearchTask.getVersion()
		);
		// Task code 15 makes the handler parse the body with parseRouteResult. The body's type
		// then decides between a candidate list and a route plan.
		new SearchTask(15,
			taskListener,callback).execute(new String[]{url});
		return true;
	}
	/**
	 * 公交路线搜索 使用经纬度
	 * @param city 搜索城市
	 * @param pStart 起点
	 * @param pEnd 目的地
	 * @return  true表示前期检测合格并发起请求，false表示检测不合格无法发起该项请求。
	 */
	public final boolean busRouteSearchWithLocation(String city, QPlaceInfo pStart, QPlaceInfo pEnd){
		if (city == null || pStart == null || pEnd == null) {
			listener.onGetRouteSearchResult(QSearchListener.KQRESULT_PARAM_ERROR,null);
			return false;
		}
		
		if (city.length() == 0) {
			listener.onGetRouteSearchResult(QSearchListener.KQRESULT_PARAM_ERROR,null);
			return false;
		}
		// A place with neither a name nor a point is rejected here. The next check also rejects a
		// place with a name but no point, so both points are always required.
		if (pStart.name == null && pStart.point == null || pEnd.name == null && pEnd.point == null) {
			listener.onGetRouteSearchResult(QSearchListener.KQRESULT_PARAM_ERROR,null);
			return false;
			
		}
		
		if (pStart.point == null || pEnd.point == null)
		{
			listener.onGetRouteSearchResult(QSearchListener.KQRESULT_PARAM_ERROR,null);
			return false;
		}
		
		// Only places with equal non-null names and identical E6 coordinates count as the same.
		// Two equal points where either name is null still pass.
		if(pStart.name!=null && pEnd.name!=null && pStart.name.equals(pEnd.name) && 
				(pStart.point != null && pEnd.point != null) &&
				(pStart.point.getLongitudeE6() == pEnd.point.getLongitudeE6()) && (pStart.point.getLatitudeE6() == pEnd.point.getLatitudeE6()))
		{
			listener.onGetRouteSearchResult(QSearchListener.KQRESULT_PARAM_ERROR,null);
			return false;
		}
		
		if(!MapUtils.isNetworkAvailable(context)){
			listener.onGetRouteSearchResult(QSearchListener.KQRESULT_NET_ERROR,null);
			return false;
		}
		
		if(!isKeyAvailable()){
			listener.onGetRouteSearchResult(QSearchListener.KQRESULT_APPKEY_ERROR,null);
			return false;
		}
		
		String cond = null;
		switch (busRoutePolicy) {
		case KQBUS_ROUTE_POLICY_LESSTRANSFER: {
			cond = "&cond=1&nosub=0";
		}
			break;
		case KQBUS_ROUTE_POLICY_LESSWALK: {
			cond = "&cond=2&nosub=0";
		}
			break;
		case KQBUS_ROUTE_POLICY_NOSUBWAY: {
			cond = "&cond=0&nosub=1";
		}
			break;
		case KQBUS_ROUTE_POLICY_SHORTCUT: {
			cond = "&cond=0&nosub=0";
		}
			break;
		}
		if (cond == null) {
			listener.onGetRouteSearchResult(QSearchListener.KQRESULT_PARAM_ERROR,
					null);
			return false;
		}

		// A null name becomes the encoding of the empty string, so the start or dest value ends
		// with the separator and no name text.
		String start = "";
		String end = "";
		try {
			city = UrlEncoder.encode(city);
			if(pStart.name != null)
				start = UrlEncoder.encode(pStart.name);
			else
				start = UrlEncoder.encode("");
			if(pEnd.name != null)
				end = UrlEncoder.encode(pEnd.name);
			else
				end = UrlEncoder.encode("");
		} catch (UnsupportedEncodingException e) {
			listener.onGetRouteSearchResult(QSearchListener.KQRESULT_DATA_ERROR,
					null);
			return false;
		}
		String c = "&c=" + city;
		
		// Each point is projected with lonLatToMeters and written as x,y between the separators,
		// followed by the encoded name.
		Point p = MapUtils.lonLatToMeters(pStart.point.getLongitudeE6()*1e-6,
										pStart.point.getLatitudeE6()*1e-6);
		String st ="&start=1$$$$"+p.x+","+p.y+"$$"+start;
		p = MapUtils.lonLatToMeters(pEnd.point.getLongitudeE6()*1e-6,
										pEnd.point.getLatitudeE6()*1e-6);
		String dt = "&dest=1$$$$"+p.x+","+p.y+"$$"+end;
		
		String url = "http://map.soso.com/?qt=bus&s=2&fm=1";
		url += c + st + dt + cond + buildParams(
				getAppKey(), LoadStatus.appName, SearchTask.getVersion());
		new SearchTask(15, taskListener, callback).execute(new String[]{url});
		return true;
	}
	
	
	/**
	 * 驾车路线搜索，使用名称
	 * @param startCity 起点城市
	 * @param start 起点
	 * @param endCity 终点城市
	 * @param end 终点
	 * @return  true表示前期检测合格并发起请求，false表示检测不合格无法发起该项请求。
	 */
	public final boolean driveRouteSearch(String startCity,String start,String endCity, String end){
		// All four strings must be non-null and non-empty. Start and end count as the same only
		// when both the city and the place text match.
		if(startCity==null||endCity==null||start==null||end==null){
			listener.onGetRouteSearchResult(QSearchListener.KQRESULT_PARAM_ERROR,null);
			return false;
		}
		if(startCity.length()==0||start.length()==0||
			endCity.length()==0||end.length()==0){
			listener.onGetRouteSearchResult(QSearchListener.KQRESULT_PARAM_ERROR,null);
			return false;
		}
		
		if(startCity.equals(endCity)&&start.equals(end)){
			listener.onGetRouteSearchResult(QSearchListener.KQRESULT_PARAM_ERROR,null);
			return false;
		}
		
		if(!MapUtils.isNetworkAvailable(context)){
			listener.onGetRouteSearchResult(QSearchListener.KQRESULT_NET_ERROR,null);
			return false;
		}
		
		if(!isKeyAvailable()){
			listener.onGetRouteSearchResult(QSearchListener.KQRESULT_APPKEY_ERROR,null);
			return false;
		}
		
		String cond=null;
		// The driving policy mapping is the same as in driveRouteSearchWithLocation; an unmatched
		// policy leaves cond null.
		switch(drivingRoutePolicy){
		case KQDRIVING_ROUTE_POLICY_SHORTDISTANCE:
		{
			cond="&cond=2";
		}
		break;
		case KQDRIVING_ROUTE_POLICY_NOSUBWAY:
		{
			cond="&cond=1";
		}
		break;
		case KQDRIVING_ROUTE_POLICY_SHORTCUT:
		{
			cond="&cond=3";
		}
		break;
		}
		if(cond==null){
			listener.onGetRouteSearchResult(QSearchListener.KQRESULT_PARAM_ERROR,null);
			return false;
		}
		
		try {
			startCity=UrlEncoder.encode(startCity);
			start=UrlEncoder.encode(start);
			endCity=UrlEncoder.encode(endCity);
			end=UrlEncoder.encode(end);
		} catch (UnsupportedEncodingException e) {
			listener.onGetRouteSearchResult(QSearchListener.KQRESULT_DATA_ERROR,null);
			return false;
		}
		// Each endpoint is the encoded place followed by separators and its encoded city.
		String st="&start=2$$$$$$"+start+"$$$$"+startCity;
		String dt="&dest=2$$$$$$"+end+"$$$$"+endCity;
		
		String url = "http://map.soso.com/?qt=nav&s=2&fm=1";

		url+=st+dt+cond+buildParams(
				getAppKey(),										
				LoadStatus.appName,
				SearchTask.getVersion()
		);
		
		// Task code 44 routes the response to parseRouteResult. The body's type selects either a
		// driving route or a candidate list.
		new SearchTask(44, 
			taskListener,callback).execute(new String[]{url});
		return true;
	}
	/**
	 * 驾车路线搜索，使用经纬度
	 * @param startCity 起点城市
	 * @param startName 起点
	 * @param endCity 终点城市
	 * @param endName 终点
	 * @return  true表示前期检测合格并发起请求，false表示检测不合格无法发起该项请求。
	 */
	public final boolean driveRouteSearchWithLocation(String startCity, QPlaceInfo startName, String endCity, QPlaceInfo endName){
		// The city strings must be non-empty, but place names may be null as long as both points
		// are set.
		if(startCity==null || endCity==null || startName==null || endName==null){
			listener.onGetRouteSearchResult(QSearchListener.KQRESULT_PARAM_ERROR,null);
			return false;
		}
		if(startCity.length()==0 || endCity.length()==0){
			listener.onGetRouteSearchResult(QSearchListener.KQRESULT_PARAM_ERROR,null);
			return false;
		}
		
		if (startName.name == null && startName.point == null || endName.name == null && endName.point == null) {
			listener.onGetRouteSearchResult(QSearchListener.KQRESULT_PARAM_ERROR,null);
			return false;
		}
		
		if (startName.point == null || endName.point == null)
		{
			listener.onGetRouteSearchResult(QSearchListener.KQRESULT_PARAM_ERROR,null);
			return false;
		}
		
		// As in the bus variant, a repeat is detected only when both names are non-null and equal
		// and the coordinates match exactly.
		if(startName.name!=null && endName.name!=null && startName.name.equals(endName.name) && (startName.point != null && endName.point != null) &&
				(startName.point.getLongitudeE6() == endName.point.getLongitudeE6()) && (startName.point.getLatitudeE6() == endName.point.getLatitudeE6()))
		{
			listener.onGetRouteSearchResult(QSearchListener.KQRESULT_PARAM_ERROR,null);
			return false;
		}
		
		if(!MapUtils.isNetworkAvailable(context)){
			listener.onGetRouteSearchResult(QSearchListener.KQRESULT_NET_ERROR,null);
			return false;
		}
		
		if(!isKeyAvailable()){
			listener.onGetRouteSearchResult(QSearchListener.KQRESULT_APPKEY_ERROR,null);
			return false;
		}
		
		String cond=null;
		switch(drivingRoutePolicy){
		case KQDRIVING_ROUTE_POLICY_SHORTDISTANCE:
		{
			cond="&cond=2";
		}
		break;
		case KQDRIVING_ROUTE_POLICY_NOSUBWAY:
		{
			cond="&cond=1";
		}
		break;
		case KQDRIVING_ROUTE_POLICY_SHORTCUT:
		{
			cond="&cond=3";
		}
		break;
		}
		if(cond==null){
			listener.onGetRouteSearchResult(QSearchListener.KQRESULT_PARAM_ERROR,null);
			return false;
		}
		
		String start = "";
		String end = "";
		try {
			startCity=UrlEncoder.encode(startCity);
			if(startName.name != null)
				start = UrlEncoder.encode(startName.name);
			else
				start = UrlEncoder.encode("");
			endCity = UrlEncoder.encode(endCity);
			if(endName.name != null)
				end = UrlEncoder.encode(endName.name);
			else
				end = UrlEncoder.encode("");
		} catch (UnsupportedEncodingException e) {
			listener.onGetRouteSearchResult(QSearchListener.KQRESULT_DATA_ERROR,null);
			return false;
		}
		
	    //经纬度搜索
		Point p = MapUtils.lonLatToMeters(startName.point.getLongitudeE6()*1e-6,
										startName.point.getLatitudeE6()*1e-6);
		// The point form puts the projected x,y first, then the encoded name and city, using the
		// same separators as the name form.
		String st = "&start=1$$$$" + p.x + "," + p.y + "$$" + start + "$$$$" + startCity;
		p = MapUtils.lonLatToMeters(endName.point.getLongitudeE6()*1e-6,
									endName.point.getLatitudeE6()*1e-6);
		String dt = "&dest=1$$$$"+p.x+","+ p.y+"$$"+end+"$$$$"+endCity;
		
		String url = "http://map.soso.com/?qt=nav&s=2&fm=1";

		url+=st+dt+cond+buildParams(
				getAppKey(),										
				LoadStatus.appName,
				SearchTask.getVersion()
		);
		
		new SearchTask(44, 
			taskListener,callback).execute(new String[]{url});
		return true;
	}
	
	/**
	 * 通过uid获得一条公交路线信息
	 */
	public final boolean busLineSearch(String uid){
		// Key and network checks run after the uid checks. The uid is appended as given, without
		// URL encoding, and task code 16 selects bus-line parsing.
		if (uid == null) {
			listener.onGetBusLineSearch(QSearchListener.KQRESULT_PARAM_ERROR,null);
			return false;
		}
		if(uid.length()==0){
			listener.onGetBusLineSearch(QSearchListener.KQRESULT_PARAM_ERROR,null);
			return false;
		}
		if(!MapUtils.isNetworkAvailable(context)){
			listener.onGetBusLineSearch(QSearchListener.KQRESULT_NET_ERROR,null);
			return false;
		}
		if(!isKeyAvailable()){
			listener.onGetBusLineSearch(QSearchListener.KQRESULT_APPKEY_ERROR,null);
			return false;
		}
		
		String url = "http://map.soso.com/?qt=dt&s=2&fm=1";
		url+="&uid="+uid+"&tp="+3;
		url+=buildParams(
			getAppKey(),
			LoadStatus.appName,
			SearchTask.getVersion());
		
		new SearchTask(
			16,taskListener,callback
				).execute(new String[]{url});
		return true;
		
	}
	
	
	
	/**
	 * 反向Geo，由经纬度获得地点
	 * 
	 */
	public final boolean reverseGeocode(GeoPoint point){
		if(point==null){
			listener.onGetReverseGeocoder(QSearchListener.KQRESULT_PARAM_ERROR,null);
			return false;
		}
		if(!MapUtils.isNetworkAvailable(context)){
			listener.onGetReverseGeocoder(QSearchListener.KQRESULT_NET_ERROR,null);
			return false;
		}
		
		if(!isKeyAvailable()){
			listener.onGetReverseGeocoder(QSearchListener.KQRESULT_APPKEY_ERROR,null);
			return false;
		}
		
		// The coordinates are sent as decimal degrees, not projected: 39915000 becomes 39.915.
		// There is no encoding step, so no DATA_ERROR can occur before sending.
		double xD=point.getLongitudeE6()/1e6;
		double yD=point.getLatitudeE6()/1e6;
		String url = "http://map.soso.com/loc?&s=2&fm=0&npois=1";
		url+="&px="+xD+"&py="+yD;
	
		url+=buildParams(
				getAppKey(),
				LoadStatus.appName,
				SearchTask.getVersion()
		);
		
		new SearchTask(32, 
				taskListener,callback).execute(new String[]{url});
		return true;
	}
	
	/**
	 * 正向Geo，由地址获得经纬度
	 *
	 */
	
	public final boolean geocoder(String addr) {
		if (addr == null) {
			listener.onGetGeocoder(QSearchListener.KQRESULT_PARAM_ERROR,null);
			return false;
		}
		if(addr.length()==0){
			listener.onGetGeocoder(QSearchListener.KQRESULT_PARAM_ERROR,null);
			return false;
		}
		if(!MapUtils.isNetworkAvailable(context)){
			listener.onGetGeocoder(QSearchListener.KQRESULT_NET_ERROR,null);
			return false;
		}
		
		if (!isKeyAvailable()) {
			listener.onGetGeocoder(QSearchListener.KQRESULT_APPKEY_ERROR, null);
			return false;
		}
		
		try {
			// Unlike the other searches, this uses java.net.URLEncoder with UTF-8. Every Java
			// platform must support UTF-8, so the catch does not run in practice.
			addr = URLEncoder.encode(addr, "utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		
		String url = "http://ugc.map.soso.com/geoc/?addr=";
		url += addr;
		url += "&reqsrc=androidapi";
		url += buildParams(
			getAppKey(),
			LoadStatus.appName,
			SearchTask.getVersion()
		);

		// Task code 45 is matched by the geocoder branch of SearchResultHandler, which requires
		// the body's type to be 45 as well.
		new SearchTask(45, taskListener, callback)
				.execute(new String[] { url });
		return true;
		
	}
		
	/**
	 * 内部回调
	 */
	SearchTask.ResultListener taskListener = new SearchResultHandler(this);
	
	private String getAppKey(){
		// When a MapView is present, its key takes precedence over appKey.
		if(mapView!=null)
			return mapView.getAppKey();
		return appKey;
	}
	
	/**
	 * 判断AppKey是否可用
	 */
	public final boolean isKeyAvailable(){
		// Without a view this returns true for both TRYING and SUCCESS, so requests are sent
		// before the key has been confirmed. It returns false only after onTaskResult has set
		// FAIL.
		if(mapView!=null)
			return mapView.isAppKeyAvailable();
		else if(keyStatus==LoadStatus.KeyStatus.FAIL)
			return false;
		return true;
	}
	
	/**
	 * 内部回调
	 */
	private SearchCallback callback = new SearchCallback() {
		
		@Override
		public final String getAppKey() {
			return QSearch.this.getAppKey();
		}

		@Override
		public final boolean isKeyAvailable2() {
			return QSearch.this.isKeyAvailable();
		}

		@Override
		public final boolean isTrying() {
			// Reports trying only for a context-based instance whose key has not yet been settled
			// by onTaskResult.
			if(mapView!=null)
				return false;
			if(keyStatus==LoadStatus.KeyStatus.TRYING)
				return true;
			return false;
		}

		@Override
		public final void onTaskResult(int cnt) {
			// Any non-zero count marks the key as failed. For example, cnt 1 sets FAIL, after
			// which every context-based search reports KQRESULT_APPKEY_ERROR. Nothing in this
			// class sets keyStatus back to TRYING.
			if(cnt==0)
				QSearch.this.keyStatus=LoadStatus.KeyStatus.SUCCESS;
			else
				QSearch.this.keyStatus=LoadStatus.KeyStatus.FAIL;
		}
	};
	
	/**
	 * 内部使用
	 *
	 */
	public interface SearchCallback {
		/**
		 * Implemented here only by the anonymous callback field. It is passed to every SearchTask
		 * together with taskListener.
		 */
		public boolean isKeyAvailable2();
	    public String getAppKey();
	    public boolean isTrying();
	    public void onTaskResult(int cnt);
	}
}
