/*
 * Converts between spherical Mercator metres and latitude/longitude in millionths of a degree. The
 * two methods undo each other up to truncation to int.
 */
package com.tencent.street;

import android.graphics.Point;

import com.tencent.mapapi.map.GeoPoint;

public final class CoordinateUtil
{
  //墨卡托坐标转为经纬度(乘以1E6)
  public static GeoPoint mercatorToGeo(int x, int y)
  {
    // Each offset is added here and subtracted again below, so offsetX and offsetY equal the
    // incoming x and y. Example: (0, 0) gives atan(1) scaled to 90, minus 90, so GeoPoint(0, 0); x
    // = 111319 gives longitude E6 999995 after truncation.
    x += 20037508;
    y += 30240971;
    double offsetY = y - 30240971;
    double degreesY = offsetY / 111319.49077777778D;
    double radiansY = degreesY * 0.017453292519943295D;
    double expY = Math.exp(radiansY);
    double latitude = Math.atan(expY) * 114.59155902616465D - 90.0D;
    double latitudeE6 = latitude * 1000000.0D;
    double offsetX = x - 20037508;
    double longitude = offsetX / 111319.49077777778D;
    double longitudeE6 = longitude * 1000000.0D;
    return new GeoPoint((int)latitudeE6, (int)longitudeE6);
  }

  //经纬度(乘以1E6)转为墨卡托坐标
  public static Point geoToMercator(GeoPoint waitTipPoi)
  {
    double longitude = waitTipPoi.getLongitudeE6() / 1000000.0D;
    double meterX = longitude * 111319.49077777778D;
    double shiftedX = meterX + 20037508.0D;
    double latitude = waitTipPoi.getLatitudeE6() / 1000000.0D;
    // Latitude 0 shifts to 90 and becomes a quarter turn in radians. tan gives 1 and log gives 0,
    // so y maps to 0.
    double shiftedLatitude = 90.0D + latitude;
    double halfRadians = shiftedLatitude * 0.008726646259971648D;
    double tan = Math.tan(halfRadians);
    double log = Math.log(tan);
    double meterY = log / 0.017453292519943295D * 111319.49077777778D;
    double shiftedY = meterY + 30240971.0D;
    return new Point((int)shiftedX - 20037508, (int)shiftedY - 30240971);
  }
}
