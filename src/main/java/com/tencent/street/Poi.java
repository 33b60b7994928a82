/*
 * Search input: a geographic point and a radius, read by StreetRequestManager.searchStreetView.
 */
package com.tencent.street;

import com.tencent.mapapi.map.GeoPoint;

/**
 * A position to search a panorama around.
 */
public final class Poi {
	public static final class SearchParam {
		/** metres */
		public int radius;
	}

	public GeoPoint point;
	/**
	 * Always present; radius is 0 until set.
	 */
	public final SearchParam searchParam = new SearchParam();
}
