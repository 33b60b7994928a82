/*
 * Issues one of each street view and search request and logs every callback through print. start
 * fires street view loads by position and by id, a thumbnail request and three searches;
 * openPanorama and openMap build views that the caller must lay out and drive, and showStatus
 * reads the shared StreetViewShow. The class is every listener at once, so all answers arrive at
 * this one object, and loaded is the only state it keeps.
 */
package com.tencent.example;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.tencent.mapapi.map.GeoPoint;
import com.tencent.mapapi.map.MapView;
import com.tencent.mapapi.map.QRouteOverlay;
import com.tencent.mapapi.map.QSearch;
import com.tencent.mapapi.poi.QGeocoderInfo;
import com.tencent.mapapi.poi.QPlaceMark;
import com.tencent.mapapi.poi.QPoiResult;
import com.tencent.mapapi.route.QBusLineInfo;
import com.tencent.mapapi.route.QRouteSearchResult;
import com.tencent.street.StreetThumbListener;
import com.tencent.street.StreetView;
import com.tencent.street.StreetViewListener;
import com.tencent.street.StreetViewShow;
import com.tencent.street.overlay.ItemizedOverlay;

import java.util.Arrays;
import java.util.List;

/**
 * The app's part: opens street views, asks for a thumbnail and the status, searches, and shows a
 * map with a route. Every answer is printed.
 */
public final class StreetMapExample implements StreetViewListener, StreetThumbListener, QSearch.QSearchListener {
	static final String KEY = "example-key";
	/**
	 * In microdegrees, as GeoPoint uses them: latitude 39.9087 and longitude 116.3975.
	 */
	static final GeoPoint TIANANMEN = new GeoPoint(39908700, 116397500);

	/**
	 * Set by onLoaded and polled by the launcher; volatile so the poll sees the write whatever
	 * thread makes it.
	 */
	volatile boolean loaded;

	static void print(String line) {
		System.out.println("example: " + line);
	}

	public void start(Context context) {
		// The same StreetViewShow instance serves both loads and the thumbnail, and later
		// showStatus and openPanorama.
		StreetViewShow show = StreetViewShow.getInstance();
		show.showStreetView(context, TIANANMEN, 50, this, 90f, 0f, KEY);
		show.showStreetView(context, "P1", this, 90f, 0f, KEY);
		show.requestStreetThumb("P2", this);
		QSearch search = new QSearch(context, KEY, this);
		// getCityNameByPos has its return value printed directly; for poiSearch and
		// driveRouteSearch only the return value of the call itself is printed, and any result
		// comes through the listener methods below.
		print("getCityNameByPos(" + TIANANMEN + ") = " + search.getCityNameByPos(TIANANMEN));
		print("poiSearch started: " + search.poiSearch("北京", "站"));
		print("driveRouteSearch started: " + search.driveRouteSearch("北京", "天安门", "北京", "王府井"));
	}

	public StreetView openPanorama(Context context, String svid) {
		// Builds a new StreetView on every call; nothing here keeps a reference to it.
		return new StreetView(context, svid, StreetViewShow.getInstance());
	}

	public void showStatus() {
		print("getStreetStatus() = " + StreetViewShow.getInstance().getStreetStatus());
	}

	public MapView openMap(Context context) {
		MapView map = new MapView(context, KEY);
		QRouteOverlay route = new QRouteOverlay(map);
		// The three nodes form an L: east along TIANANMEN's latitude by 13400 microdegrees, then
		// north by 4200.
		route.setRouteNodeList(Arrays.asList(TIANANMEN, new GeoPoint(39908700, 116410900), new GeoPoint(39912900, 116410900)));
		map.getOverlays().add(route);
		// The map is centred on the route's first node, and the overlay is already in the list
		// before the first draw.
		map.getController().setCenter(TIANANMEN);
		return map;
	}

	public void onViewReturn(View view) { print("onViewReturn " + view); }
	/**
	 * Returns null, so no item overlay is offered to the street view.
	 */
	public ItemizedOverlay getOverlay() { return null; }
	public void onLoaded() { loaded = true; print("onLoaded"); }
	public void onNetError() { print("onNetError"); }
	public void onDataError() { print("onDataError"); }
	public void onAuthFail() { print("onAuthFail"); }

	/**
	 * Prints only the thumbnail's size.
	 */
	public void onGetThumb(Bitmap thumb) { print("onGetThumb " + thumb.getWidth() + "x" + thumb.getHeight()); }
	public void onGetThumbFail() { print("onGetThumbFail"); }

	public void onGetSmartTrips(int code, List<String> keywords) { print("onGetSmartTrips " + code + " " + keywords); }
	public void onGetPoiSearch(int code, QPoiResult result) { print("onGetPoiSearch " + code); }
	public void onGetRouteSearchResult(int code, QRouteSearchResult result) { print("onGetRouteSearchResult " + code); }
	public void onGetBusLineSearch(int code, QBusLineInfo result) { print("onGetBusLineSearch " + code); }
	public void onGetReverseGeocoder(int code, QPlaceMark result) { print("onGetReverseGeocoder " + code); }
	public void onGetGeocoder(int code, QGeocoderInfo result) { print("onGetGeocoder " + code); }
}
