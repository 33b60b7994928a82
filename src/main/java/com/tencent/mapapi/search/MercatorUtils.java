/*
 * Turns the server's offset Mercator metres into degrees. Both axes subtract their offset and
 * divide by the metres in one degree of longitude at the equator. Latitude then also goes through
 * the inverse Mercator formula.
 */
package com.tencent.mapapi.search;

/**
 * 服务端墨卡托坐标(米, 加上偏移量)转经纬度.
 */
public final class MercatorUtils {
    private static final double METERS_PER_DEGREE = 111319.49077777778;

    /**
     * @param y 米加30240971
     */
    public static double toLatitude(double y) {
        double degrees = (y - 30240971) / METERS_PER_DEGREE;
        // The formula is 2*atan(e^rad) - 90 in degrees; y = 30240971 gives degrees 0, atan(1) =
        // pi/4, times 360/pi is 90, so the latitude is 0.
        return Math.atan(Math.exp(degrees * Math.PI / 180)) * 360 / Math.PI - 90;
    }

    /**
     * @param x 米加20037508
     */
    public static double toLongitude(double x) {
        // Linear: x = 20037508 gives 0, and each further 111319.49 metres adds one degree.
        return (x - 20037508) / METERS_PER_DEGREE;
    }
}
