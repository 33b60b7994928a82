/*
 * Holds a place's name, address, category and location, and flattens them into an Android Parcel
 * so they can pass between components. writeToParcel and the private Parcel constructor must use
 * the same order: three strings, then latitude and longitude as E6 ints.
 */
package com.tencent.street;

import android.os.Parcel;
import android.os.Parcelable;

import com.tencent.mapapi.map.GeoPoint;

public class PlaceInfo implements Parcelable {
	public String name; // place name
	public GeoPoint location; // place location
	public String address; // place address
	public String category; // place category

	public PlaceInfo()
	{
	}
		
	public int describeContents()
	{
		return 0;
	}
	
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(name);
		out.writeString(address);
		out.writeString(category);
		if(location != null){
			out.writeInt(location.getLatitudeE6());
			out.writeInt(location.getLongitudeE6());
		}else{
			out.writeInt(0);
			out.writeInt(0);
		}
	}

	private PlaceInfo(Parcel in)
	{
		name = in.readString();
		address = in.readString();
		category = in.readString();
		// Reads latitude first, then longitude, matching the write order. A null location was
		// written as 0,0, so it comes back as a GeoPoint at 0,0 instead of null.
		location = new GeoPoint(in.readInt(), in.readInt());
	}
	public static final Parcelable.Creator<PlaceInfo> CREATOR = new Parcelable.Creator<PlaceInfo>() {
		public PlaceInfo createFromParcel(Parcel parcel)
		{
			return new PlaceInfo(parcel);
		}

		public PlaceInfo[] newArray(int size)
		{
			return new PlaceInfo[size];
		}
	};
}
