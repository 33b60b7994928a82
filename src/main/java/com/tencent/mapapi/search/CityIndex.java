/*
 * Loads a table of cities from the asset mapconfig.dat and finds which city a coordinate lies in.
 * loadConfig reads the binary file through ByteReader into cities, and findCityName matches a
 * point against each city's box and boundary points. clear drops the list again, so findCityName
 * needs a new loadConfig after it.
 */
package com.tencent.mapapi.search;

import android.content.Context;

import com.tencent.mapapi.map.GeoPoint;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 系统的地图配置信息
 * 
 */
public final class CityIndex
{
    /**
     * 内部类：配置信息中的城市信息。
     * 内容包含范围以及一组不连续的边界点
     */
    public static final class CityInfo
    {
        /**
         * The bounds are the file's integers as read, compared in findCityName with the same units
         * as the points' E6 values, inclusive at both ends.
         */
        public int		minLongitude = 0;
        public int		minLatitude = 0;
        public int		maxLongitude = 0;
        public int		maxLatitude = 0;
        public int		reserved1 = 0;			// 预留字段
        public int		reserved2 = 0;			// 预留字段
        public String	cityName = null;		// 城市的地图名
        /**
         * Stays null when the file gives a point count of zero, and findCityName skips such
         * cities.
         */
        List<GeoPoint>	boundaryPoints = null;	// 边界点数组
    };
  //////////////////////////////////////////////////////////////////////////////////////////////
    /*****************************************************************************************
     * 城市列表及其操作函数
     */
    public ArrayList<CityInfo>		cities = null;
    public CityIndex()
    {
    }

    /************************************************************************
     * 释放系统配置信息申请的内存空间
     */
    public final void clear()
    {
    	// Ends with cities null, so findCityName must not run until loadConfig fills the list
    	// again.
    	if (cities != null)
    	{
    		while(!cities.isEmpty())
    		{
    			CityIndex.CityInfo city = cities.remove(0);
    			city.cityName = null;
    			if (city.boundaryPoints != null)
    			{
					while(!city.boundaryPoints.isEmpty())
					{
						city.boundaryPoints.remove(0);
					}
					city.boundaryPoints.clear();
					city.boundaryPoints = null;
    			}
    		}
    		cities.clear();
    		cities = null;
    	}
    }

    /**
     * 从assets文件读取配置信息
     * @return
     */
	public final boolean loadConfig(Context context)
	{
		try
		{
			// Each record is a GBK name with a one-byte length, then four little-endian ints (min
			// x, min y, max x, max y), then a one-byte point count (so at most 255 points), then
			// that many x,y int pairs.
			InputStream in = context.getAssets().open("mapconfig.dat");
			int length = in.available();
			byte[] buffer = new byte[length];
			in.read(buffer, 0, length);
			
			ByteReader fixedFile = new ByteReader();
			fixedFile.setBuffer(buffer);
			cities = new ArrayList<CityInfo>();
			
			// ByteReader returns 0 past the end of the buffer instead of throwing, so a short file
			// gives zero-valued fields rather than an IOException.
			int cntCity = fixedFile.readInt();
			for(int i = 0; i < cntCity; i++)
			{
			     String cityName = fixedFile.readString(); 
                 //读取城市范围
				int min_x = fixedFile.readInt();
				int min_y = fixedFile.readInt();
				int max_x = fixedFile.readInt();
				int max_y = fixedFile.readInt();
				int cntPnt = fixedFile.readByte();

				CityInfo newCity = new CityInfo();
				newCity.cityName = cityName;
				newCity.minLongitude = min_x;
				newCity.minLatitude = min_y;
				newCity.maxLongitude = max_x;
				newCity.maxLatitude = max_y;
				if (cntPnt > 0)
				{
					ArrayList<GeoPoint> pnts = new ArrayList<GeoPoint>();
					for(int n = 0; n < cntPnt; n ++)
					{
						int x = fixedFile.readInt();
						int y = fixedFile.readInt();
						// GeoPoint takes latitude first, so the file's y goes first and x second.
						pnts.add(new GeoPoint(y, x));
					}
					newCity.boundaryPoints = pnts;
				}

				cities.add(newCity);
			}
			fixedFile.reset();
			in.close();
		}
		catch(IOException e)
		{
			e.printStackTrace();			
			return false;
		}
		return true;
	}
	
	public final String findCityName(int x, int y)
	{
		String name = null;
		int minIdx = -1;
		long cityDist2, dist;
		double minDist2 = 0.0;
		int cntCity = cities.size(), cnt, dx, dy;
		for(int i = 0; i < cntCity; i ++)
		{
			CityInfo city = cities.get(i);
			if (x < city.minLongitude || x > city.maxLongitude)
				continue;
			if (y < city.minLatitude || y > city.maxLatitude)
				continue;
			if (city.boundaryPoints == null)
				continue;
			cnt = city.boundaryPoints.size();
			if (cnt > 0)
			{
				GeoPoint mapPt = city.boundaryPoints.get(0);
				dx = x - mapPt.getLongitudeE6();
				dy = y - mapPt.getLatitudeE6();
				
				// Squares are taken in long because a difference of hundreds of millions, squared,
				// would overflow int. For dx=3 and dy=4 this gives 25.
				cityDist2 = (long) dx * dx + (long) dy * dy;
				for(int n = 0; n < cnt; n++)
				{
					mapPt = city.boundaryPoints.get(n);
					dx = x - mapPt.getLongitudeE6();
					dy = y - mapPt.getLatitudeE6();
					dist =  (long) dx * dx + (long) dy * dy;
					if (cityDist2 > dist)
						cityDist2 = dist;
				} // for(int n = 0; n < cnt; n++)

				// 取边界点距离最近的城市
				if (minIdx == -1)
				{
					minIdx = i;
					minDist2 = cityDist2;
				}
				else
				{
					// The strict comparison keeps the earlier city when two are equally near.
					if (minDist2 > cityDist2)
					{
						minDist2 = cityDist2;
						minIdx = i;
					}
				}
			} // if (cnt > 0)
		}
		if (minIdx != -1)
		{
			CityInfo city = cities.get(minIdx);
			name = city.cityName;
		}
		return name;
	}
}
