/*
 * Snapshot of camera yaw and pitch, position in E6 degrees and panorama id, filled in by
 * StreetViewShow.getStreetStatus.
 */
package com.tencent.street;

public final class StreetViewStatus {

	public float yawAngle;
	
	public float pitchAngle;
	
	public int latitudeE6;
	
	public int longitudeE6;
	
	public String svid;

	@Override
	public String toString() {
		return "StreetViewStatus [yawAngle=" + yawAngle + ", pitchAngle="
				+ pitchAngle + ", latitudeE6=" + latitudeE6 + ", longitudeE6="
				+ longitudeE6 + ", svid=" + svid + "]";
	}
}
