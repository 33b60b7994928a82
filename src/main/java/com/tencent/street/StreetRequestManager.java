/*
 * searchStreetView converts the point to Mercator and asks the xy2svid service for a panorama
 * within the radius. It maps the reply to a result code and a PlaceInfo whose name is the svid and
 * whose location is the query point. The URL goes through StreetViewShow.packageUrl, and the
 * request is sent as an HttpRequest whose onComplete reports to the caller.
 */
package com.tencent.street;

import android.content.Context;
import android.graphics.Point;

import org.json.JSONObject;

/**
 * Finds the panorama nearest a position. Answers on the main thread.
 */
public final class StreetRequestManager {

	public interface ResultCallback {
		/**
		 * @param result 0 found (svPoi.name is the svid), 1 network error, 2 bad reply
		 */
		void onStreetViewSearchResult(int result, PlaceInfo svPoi);
	}

	private static StreetRequestManager instance;

	/**
	 * Lazily created; it holds no state, so all callers share it.
	 */
	public static synchronized StreetRequestManager getInstance() {
		if (instance == null) {
			instance = new StreetRequestManager();
		}
		return instance;
	}

	public void searchStreetView(Context context, final Poi poi, final ResultCallback callback) {
		// The service works in Mercator metres, like the street info.
		Point p = CoordinateUtil.geoToMercator(poi.point);
		StringBuffer url = new StringBuffer("http://sv.map.soso.com/");
		// The coordinates are the converted Point's integer fields, so fractions of a metre are
		// dropped.
		url.append("xy2svid?x=").append(p.x).append("&y=").append(p.y);
		url.append("&r=").append(poi.searchParam.radius).append("&output=json");
		new HttpRequest() {
			@Override
			public void onComplete(boolean ok, byte[] response, String charset) {
				if (!ok) {
					// Any transport failure is reported as code 1 with no place.
					callback.onStreetViewSearchResult(1, null);
					return;
				}
				try {
					// The body is decoded with the charset the transport reports; a missing detail
					// object or svid throws and gives code 2.
					JSONObject detail = new JSONObject(new String(response, charset)).getJSONObject("detail");
					PlaceInfo place = new PlaceInfo();
					place.name = detail.getString("svid");
					// The location is the searched point, not the panorama's own position.
					place.location = poi.point;
					callback.onStreetViewSearchResult(0, place);
				} catch (Exception e) {
					callback.onStreetViewSearchResult(2, null);
				}
			}
		}.send(context, StreetViewShow.getInstance().packageUrl(url.toString()), "");
	}
}
