/*
 * Mutable value object for one search hit, with the name, address, category, distance and
 * coordinates kept in public fields; the copy constructor makes a separate Poi with the same
 * values.
 */
package com.tencent.mapapi.search;

/**
 * POI 信息类：包含POI基本信息，包括：名称、地址、类别和距离（如果存在）。
 */
public final class Poi
{
    // 名称
    public String name = null;
    // 地址
    public String address = null;
    // 位置类别
    public String category = null;
    // 距离
    public double distance = 0.0;
    public double latitude = 0.0;
    public double longitude = 0.0;
    /**
     * 简单的构造函数，初始化成员数值
     */
    public Poi(String strName, String strAddr, String strCategory, double dbDistance, double dbLatitude, double dbLongitude)
    {
        // distance is 0.0 whether or not the server gave one.
        name = strName;
        address = strAddr;
        category = strCategory;
        // Arguments are stored as given with no checks, so null strings stay null.
        distance = dbDistance;
        latitude = dbLatitude;
        longitude = dbLongitude;
    }
    /**
     * 复制构造函数
     */
    public Poi(final Poi poi)
    {
        // The copy shares the String objects; since String is immutable, changes to one Poi never
        // show in the other.
        name = poi.name;
        address = poi.address;
        category = poi.category;
        // Fields are copied one by one, so a field added to the class must also be added here or
        // copies will hold its default.
        distance = poi.distance;
        latitude = poi.latitude;
        longitude = poi.longitude;
    }

}
