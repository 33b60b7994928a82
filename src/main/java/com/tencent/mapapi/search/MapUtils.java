/*
 * Static helpers for network state, the device id, MD5 hex strings, zlib inflation, and converting
 * between longitude/latitude, Mercator pixels and metres. The coordinate helpers share
 * 111319.49077777778, the metres per degree for the radius 6378137. toGeoPoint undoes
 * lonLatToMeters, and parseGeoPoint and parsePolyline pass server strings through it.
 */
package com.tencent.mapapi.search;

import android.content.Context;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.tencent.mapapi.map.GeoPoint;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;

/**
 * 工具类：
 * 
 */
public final class MapUtils {
	/**
	 * 判断网络连接是否可用
	 */
	public static boolean isNetworkAvailable(Context mContex) {
		try {
			ConnectivityManager connectivity = (ConnectivityManager) mContex
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = connectivity.getActiveNetworkInfo();
			// No active network, or one reported unavailable, counts as offline, and any exception
			// also gives false.
			if (info == null || !info.isAvailable())
				return false;
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	public static String getDeviceId2(Context mContex) {
				
		try{
			return  ((TelephonyManager)mContex.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();

		}catch(Exception e){

		}
		return "";
	}
	
	public static String md5(String str) {
		try {
			java.security.MessageDigest md = MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset, so non-ASCII input can hash differently
			// on different devices.
			md.update(str.getBytes());
			byte b[] = md.digest();

			int i;

			StringBuilder buf = new StringBuilder();
			for (int offset = 0; offset < b.length; offset++) {
				i = b[offset];
				// Maps a signed byte to 0..255, so -1 becomes 255 and prints as "ff" rather than
				// "ffffffff". Values below 16 get a leading zero, so every byte gives two digits.
				if (i < 0)
					i += 256;
				if (i < 16)
					buf.append("0");
				buf.append(Integer.toHexString(i)).append("");
			} 
			return buf.toString();

		} catch (Exception e) { 
		}

		return str;
	} 
	/**
	 * 获取网络扩展信息
	 */
	public static String getNetworkExtraInfo(Context context) {
		try {

			ConnectivityManager conn = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = conn.getActiveNetworkInfo();
			// Wi-Fi gives the fixed text "wifi", and other types give the network's extra info.
			// With no active network the null info throws, and the catch turns that into an empty
			// string.
			if (info.getType() == ConnectivityManager.TYPE_WIFI)
				return "wifi";
			return info.getExtraInfo();
		} catch (Exception e) {
		}
		return "";

	}


	/**
	 * 解压缩 byte[]
	 * 
	 * @param data
	 * @return
	 */
	public static byte[] inflate(byte[] data) {
		java.util.zip.InflaterInputStream iis = new java.util.zip.InflaterInputStream(
				new ByteArrayInputStream(data));
		int len = 0;
		byte rdata[] = new byte[0];
		byte data_atime[] = new byte[1024];
		// Reads up to 1024 bytes at a time and regrows the result by copying, stopping when read
		// returns 0 or -1. An IOException gives null.
		do {
			try {
				len = iis.read(data_atime);
			} catch (IOException e) {
				e.printStackTrace();
				close(iis);
				return null;
			}
			if (len > 0) {
				byte[] temp = new byte[rdata.length + len];
				System.arraycopy(rdata, 0, temp, 0, rdata.length);
				System.arraycopy(data_atime, 0, temp, rdata.length, len);
				rdata = temp;
			}
		} while (len > 0);
		close(iis);
		return rdata;
	}

	/** Closing the stream also ends its Inflater and frees its native memory. */
	private static void close(java.util.zip.InflaterInputStream iis) {
		try {
			iis.close();
		} catch (IOException e) {
		}
	}

	public static GeoPoint parseGeoPoint(String pointX, String pointY) {
		double tempPointx;
		double tempPointy;
		tempPointx = Double.parseDouble(pointX);
		tempPointy = Double.parseDouble(pointY);
		return toGeoPoint(tempPointx, tempPointy);
	}

	/**
	 * 解析坐标串, 把服务端的坐标串解析成整理到数组中。<br>
	 * 格式：pointx1, pointy1; pointx2, pointy2; ...
	 * @param	segment		坐标串
	 */
	public static void parsePolyline(String segment, ArrayList<GeoPoint> nodeList)
	{
		// "1,2;3,4" gives two points. A pair without a comma throws ArrayIndexOutOfBoundsException
		// and a non-number throws NumberFormatException, and any points added before that stay in
		// nodeList.
		String[] pxy_pairs = segment.split(";");
		for(String pxy_str : pxy_pairs)
		{
			String pxy[] = pxy_str.split(",");
			double x = Double.parseDouble(pxy[0]);
			double y = Double.parseDouble(pxy[1]);
			GeoPoint mapPoint = toGeoPoint(x, y);
			nodeList.add(mapPoint);
		}
	}
	
	public static Point lonLatToPixel(double lon, double lat) 
	{
		int x, y;
		// Longitude maps linearly onto 2^28 units, so 0 degrees gives 134217728 and 180 gives
		// 268435456.
		x = (int) ((lon + 180) / 360 * (1<<28));
			
		// This is Mercator latitude in degrees. Subtracting it from 180 makes y grow southward, so
		// latitude 0 gives 2^27.
		double dblMercatorLat = Math.log(Math.tan((90 + lat) * Math.PI / 360)) / (Math.PI / 180);
		y = (int) ((180 - dblMercatorLat) / 360 * ((1<<28)));
		
		return new Point(x, y);
	}

	/**
	 *  经纬度到米
	 *  
	 *  longitude / 180 * PI * R;
	 *  R = 6378137
	 */
	public static Point lonLatToMeters(double lon, double lat)
	{
		int x, y;
		// Degrees times 111319.49 metres gives x in metres at the equator, so longitude 1 gives
		// 111319.
		x = (int) (lon * 111319.49077777778);
		y = (int) ( (Math.log(Math.tan((90 + lat) * Math.PI / 360)) / (Math.PI / 180)) * 111319.49077777778);
		
		return new Point(x, y);
	}
	
	/**
	 * 把米转换成经纬度
	 * @param serverx  in meters
	 * @param servery  in meters
	 */
	public static GeoPoint toGeoPoint(double serverx, double servery)
	{
		// y goes back to Mercator degrees and then to latitude through exp and atan, and both
		// values become E6 integers, latitude first. So (111319.49, 0) gives longitude 1000000 and
		// latitude 0.
		GeoPoint mapPoint = new GeoPoint(
				(int) ((Math.atan(Math.exp(servery / 111319.49077777778 * (Math.PI / 180))) / (Math.PI / 360) - 90) * 1E6),
				(int) (serverx / 111319.49077777778 * 1E6));
		return mapPoint;
	}
}
