/*
 * Turns one panorama's JSON response into a StreetInfo. The "basic" object under "detail" fills
 * StreetInfo's own fields through JsonMapper. The optional "pois", "roads" and "vpoints" arrays
 * fill its lists, with each road's points and each vpoint's links nested under their parent.
 */
package com.tencent.street;

import com.tencent.street.data.Link;
import com.tencent.street.data.Poi;
import com.tencent.street.data.Point;
import com.tencent.street.data.Pojo;
import com.tencent.street.data.Road;
import com.tencent.street.data.StreetInfo;
import com.tencent.street.data.Vpoint;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 街景Json信息解析类
 */
public final class StreetInfoParser {

	public static Pojo parse(InputStream is) {
		return parseStreetInfo(is);
	}
	
	private static Pojo parseStreetInfo(final InputStream is) {
		StreetInfo streetInfo = new StreetInfo();
		try {
			// The bytes are decoded as GBK. A null stream returns null before any parsing.
			String jsonStr = is == null ? null : new String(FileUtil.readAll(is), "gbk");
			if(jsonStr == null) return null;
			// A missing "detail" or "basic" object throws JSONException, so parse returns null
			// instead of a partial result.
			JSONObject detail = new JSONObject(jsonStr).getJSONObject("detail");
			
			JsonMapper.map(detail.getJSONObject("basic"), streetInfo);
			addPois(detail, streetInfo);
			addRoads(detail, streetInfo);
			addVpoints(detail, streetInfo);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			// A read or charset failure happens before any mapping. The exception is only logged,
			// and the still-empty StreetInfo is returned, not null.
			e.printStackTrace();
		}
		return streetInfo;
	}

	private static void addPois(JSONObject detail, StreetInfo streetInfo) throws JSONException {
		// An absent key leaves the list empty. A key that is present but not an array throws, and
		// the whole parse returns null.
		if (!detail.has("pois")) return;
		JSONArray pois = detail.getJSONArray("pois");
		for (int i = 0; i < pois.length(); i++) {
			JSONObject poi = pois.getJSONObject(i);
			streetInfo.poiList.add((Poi) JsonMapper.map(poi, Poi.class));
		}
	}
	
	private static void addRoads(JSONObject detail, StreetInfo streetInfo) throws JSONException {
		if(!detail.has("roads")) return;
		JSONArray roads = detail.getJSONArray("roads");
		for (int i = 0; i < roads.length(); i++) {
			JSONObject road = roads.getJSONObject(i);
			Road r = (Road) JsonMapper.map(road, Road.class);
			streetInfo.roadList.add(r);
			// Unlike the outer arrays, "points" is required on every road. If one is missing, the
			// exception discards the whole result.
			JSONArray points = road.getJSONArray("points");
			for (int j = 0; j < points.length(); j++) {
				JSONObject point = points.getJSONObject(j);
				Point p = (Point) JsonMapper.map(point, Point.class);
				r.points.add(p);
			}
		}
	}
	
	private static void addVpoints(JSONObject detail, StreetInfo streetInfo) throws JSONException {
		if(!detail.has("vpoints")) return;
		JSONArray vpoints = detail.getJSONArray("vpoints");
		for (int i = 0; i < vpoints.length(); i++) {
			JSONObject vpoint = vpoints.getJSONObject(i);
			Vpoint vp = (Vpoint) JsonMapper.map(vpoint, Vpoint.class);
			streetInfo.vpointList.add(vp);
			// "link" is likewise required on every vpoint, and the key is singular.
			JSONArray links = vpoint.getJSONArray("link");
			for (int j = 0; j < links.length(); j++) {
				JSONObject link = links.getJSONObject(j);
				Link l = (Link) JsonMapper.map(link, Link.class);
				vp.linkList.add(l);
			}
		}

	}

}
