/*
 * Builds the road overlay for one street view from a StreetInfo and draws it with
 * premultiplied-alpha blending. For each road with points, the constructor adds a RoadModel for
 * its polyline, plus a two-point RoadModel from its first point and from its last point to every
 * Link of each Vpoint whose svid matches that point. Name labels come next: one at each road's
 * front and back point for the current svid, and one per Link of the current Vpoint. Each label
 * gets the heading from (orix, oriy) to its point.
 */
package com.tencent.street.overlay;

import com.tencent.street.GeoUtils;
import com.tencent.street.StringUtils;
import com.tencent.street.TextureCache;
import com.tencent.street.data.Link;
import com.tencent.street.data.Point;
import com.tencent.street.data.Road;
import com.tencent.street.data.StreetInfo;
import com.tencent.street.data.Vpoint;
import com.tencent.street.overlay.model.RoadModel;
import com.tencent.street.overlay.model.RoadNameModel;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

public final class RoadNameOverlay extends OverlayGroup {

	public RoadNameOverlay(StreetInfo streetInfo) {
		ArrayList<Road> roadList = streetInfo.roadList;
		ArrayList<Vpoint> vpoints = streetInfo.vpointList;
		for (Road road : roadList) {
			// Empty roads are skipped because get(0) below would throw on them.
			if (road.points.size() == 0)
				continue;
			ArrayList<RoadModel> roadModels = new ArrayList<RoadModel>();
			// 创建路面模型
			String mSVID = streetInfo.svid;
			RoadModel curRoadMark = new RoadModel(
					road.points, streetInfo.orix, streetInfo.oriy);
			roadModels.add(curRoadMark);
			// 添加起点、终点结点与周围道路的连接线
			Point begin = road.points.get(0);
			Point end = road.points.get(road.points.size() - 1);
			ArrayList<RoadModel> beginLinks = buildLinkModels(streetInfo, begin, vpoints);
			ArrayList<RoadModel> endLinks = buildLinkModels(streetInfo, end, vpoints);
			roadModels.addAll(beginLinks);
			roadModels.addAll(endLinks);
			// 把所有道路线添加到layer
			for (RoadModel roadModel : roadModels) {
				add(roadModel);
			}
		}
		// Labels are added only after every road and link model is in the group.
		addRoadLabels(streetInfo, roadList, vpoints);
	}

	@Override
	public final void draw(GL10 gl, TextureCache textureCache) {
		// ONE / ONE_MINUS_SRC_ALPHA blends premultiplied colors; the call after super.draw
		// restores SRC_ALPHA blending for whatever is drawn next.
		gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
		super.draw(gl, textureCache);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
	}

	/**
	 * Scans all vpoints without stopping, so every Vpoint whose svid equals the point's svid adds
	 * one segment per Link; with no match the list is empty.
	 */
	private static ArrayList<RoadModel> buildLinkModels(StreetInfo mStreetInfo,
			Point road, ArrayList<Vpoint> vpoints) {
		ArrayList<RoadModel> linkModels = new ArrayList<RoadModel>();
		String loc = mStreetInfo.svid;
		// 在vpoints中找到svid等于道路点svid的结点
		for (Vpoint vsid : vpoints) {
			if (vsid.svid.equals(road.svid)) {
				for (Link link : vsid.linkList) {
					ArrayList<Point> linkLine = new ArrayList<Point>();
					// 连接线的第一个点为道路点
					linkLine.add(road);
					linkLine.add(link);
					RoadModel linkModel = new RoadModel(linkLine, mStreetInfo.orix, mStreetInfo.oriy);
					linkModels.add(linkModel);
				}
			}
		}
		return linkModels;
	}

	private void addRoadLabels(StreetInfo streetInfo, ArrayList<Road> roadList, ArrayList<Vpoint> vpoints) {
		String mSVID = streetInfo.svid;
		double mCurInitHeading = streetInfo.orix;
		double mLat = streetInfo.oriy;
		String name = "";
		for (Road road : roadList) {
			Point begin = road.getFrontPoint(mSVID);
			if (begin != null) {
				name = road.name;
				addLabel(name, mCurInitHeading, mLat, begin.x, begin.y);
			}
			Point end = road.getBackPoint(mSVID);
			if (end != null) {
				name = road.name;
				addLabel(name, mCurInitHeading, mLat, end.x, end.y);
			}
		}
		// 经过当前点，找到对应的道路结点，并寻找name，画出道路名
		for (Vpoint vsid : vpoints) {
			if (vsid.svid.equals(mSVID)) {
				for (Link link : vsid.linkList) {
					final Point linkPoint = link;
					// roadList中查找与Link点对应的街道，找不到时为"na"
					String rdName = "na";
					for (Road road : roadList) {
						if (road.id.equals(link.rdid)) {
							rdName = road.name;
							break;
						}
					}
					addLabel(rdName, mCurInitHeading, mLat,
							linkPoint.x, linkPoint.y);
				}
			}
		}
	}

	private void addLabel(String name, double oix, double oiy, double px, double py) {
		// Blank names and "na" in any case, such as "NA", add no model.
		if (StringUtils.isBlank(name) || name.equalsIgnoreCase("na"))
			return;
		float angle = (float) GeoUtils.calcHeading(oix, oiy, px, py);
		RoadNameModel roadNameModel = new RoadNameModel(
				name, angle);
		add(roadNameModel);
	}

}
