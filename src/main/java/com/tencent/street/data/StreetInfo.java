/*
 * Public fields filled from the service's JSON, with the lists starting empty rather than null.
 * Two helpers derive values from them: the map scale at the panorama's origin and the name of a
 * road through it.
 */
package com.tencent.street.data;

import java.util.ArrayList;

/**
 * One panorama: its position and origin in Mercator metres, heading, projection and level specs
 * ("rows*cols"), and the roads, links and places around it.
 */
public final class StreetInfo extends Pojo {
	public String svid;
	public double x;
	public double y;
	public double orix;
	public double oriy;
	public float dir;
	public int proj_type;
	public String mlevel0;
	public String mlevel1;
	public String mclevel0;
	public String mclevel1;
	public int forward_step = 1;
	public ArrayList<Road> roadList = new ArrayList<Road>();
	public ArrayList<Vpoint> vpointList = new ArrayList<Vpoint>();
	public ArrayList<Poi> poiList = new ArrayList<Poi>();

	/**
	 * Mercator stretch at the panorama's latitude: Mercator metres per ground metre.
	 */
	public float getScale() {
		// Reads oriy, the origin, not y. At oriy 0 the latitude is 0 and the scale is 1, and the
		// scale grows toward the poles as the cosine shrinks.
		double lat = Math.atan(Math.exp(oriy / 111319.49077777778 * Math.PI / 180)) * 2 - Math.PI / 2;
		return (float) (1 / Math.cos(lat));
	}

	/**
	 * The name of the road through this panorama, or "" when none passes it.
	 */
	public String getDisplayName() {
		// The first road in list order that contains svid and has a non-null name wins; unnamed
		// roads through the panorama are passed over.
		for (Road road : roadList) {
			if (road.indexOf(svid) >= 0 && road.name != null) {
				return road.name;
			}
		}
		return "";
	}
}
