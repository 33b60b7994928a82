package com.tencent.street.overlay;

import com.tencent.street.GeoUtils;
import com.tencent.street.StreetManager;
import com.tencent.street.data.Link;
import com.tencent.street.data.Point;
import com.tencent.street.data.Road;
import com.tencent.street.data.StreetInfo;
import com.tencent.street.data.Vpoint;
import com.tencent.street.overlay.model.ArrowModel;

import java.util.ArrayList;

/**
 * An arrow for each link of the current panorama; a step along an arrow goes to the panorama that
 * many points along the link's road.
 */
public final class RoadOverlay extends OverlayGroup {

	public interface StepListener {
		void onStep(int step);
	}

	public RoadOverlay(String svid, int forward_step, final ArrayList<Road> roads, ArrayList<Vpoint> vpoints) {
		StreetInfo info = StreetManager.getInstance().getCurrentInfo();
		for (Vpoint vpoint : vpoints) {
			if (!vpoint.svid.equals(svid)) {
				continue;
			}
			for (final Link link : vpoint.linkList) {
				float heading = (float) GeoUtils.bearing(info.orix, info.oriy, link.x, link.y);
				add(new ArrowModel(new StepListener() {
					@Override
					public void onStep(int step) {
						StreetManager.getInstance().moveTo(stepAlong(roads, link, step));
					}
				}, heading, forward_step));
			}
		}
	}

	/**
	 * The link itself for one step; for more, the point step - 1 further along the link's road,
	 * away from the current panorama, stopping at the road's end.
	 */
	static Point stepAlong(ArrayList<Road> roads, Link link, int step) {
		for (Road road : roads) {
			if (!road.id.equals(link.rdid)) {
				continue;
			}
			int at = road.indexOf(link.svid);
			if (at < 0) {
				break;
			}
			// toward the front of the road unless the current panorama lies there
			Point front = road.getFrontPoint(link.svid);
			String current = StreetManager.getInstance().getCurrentInfo().svid;
			int direction = front != null && current.equals(front.svid) ? -1 : 1;
			int target = Math.max(0, Math.min(road.points.size() - 1, at + direction * (step - 1)));
			return road.points.get(target);
		}
		return link;
	}
}
