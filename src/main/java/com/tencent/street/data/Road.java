/*
 * Keeps a road's panorama points in order and finds the neighbours of one of them by its svid.
 */
package com.tencent.street.data;

import java.util.ArrayList;

/**
 * A road as a line of panorama points.
 */
public final class Road extends Pojo {
	public String id;
	public String name;
	public ArrayList<Point> points = new ArrayList<Point>();

	/**
	 * The point after the one taken at svid, or null when svid is not on the road or is its last
	 * point.
	 */
	public Point getFrontPoint(String svid) {
		int i = indexOf(svid);
		return i >= 0 && i + 1 < points.size() ? points.get(i + 1) : null;
	}

	/**
	 * The point before the one taken at svid, or null.
	 */
	public Point getBackPoint(String svid) {
		int i = indexOf(svid);
		return i > 0 ? points.get(i - 1) : null;
	}

	/**
	 * A linear scan that returns the first match, so a repeated svid resolves to its earliest
	 * position. Points with a null svid are skipped, and a null argument never matches, giving -1.
	 */
	public int indexOf(String svid) {
		for (int i = 0; i < points.size(); i++) {
			if (points.get(i).svid != null && points.get(i).svid.equals(svid)) {
				return i;
			}
		}
		return -1;
	}
}
