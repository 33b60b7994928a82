/*
 * Holds one search reply: the request's origin and destination, text fields filled per result
 * type, an optional list of Poi objects, and status, coordinate-system and type codes. The default
 * constructor stamps the creation time, and the copy constructor copies every field. toString
 * prints only the groups that match resultType 2, 3 or 4.
 */
package com.tencent.mapapi.search;

import java.util.ArrayList;

/**
 * 搜索结果类：包含结果的基本信息，结果类型和状态，以及经纬度等信息。
 * 
 */
public final class SearchResult
{
    /**
     * 以下是查询的请求信息相关字段，都是关于提交的搜索条件所对应的字段。
     */
    public double originLongitude = 0.0; // 原始经度
    public double originLatitude = 0.0; // 原始纬度
    public double destLongitude = 0.0; // 目的地（中心点）经度
    public double destLatitude = 0.0; // 目的地（中心点）纬度
    /**
     * 以下是查询回来的实际位置数据相关字段。使用中只需要关注使用对应的查询类型字段即可。
     */
    public String tip = null; // 简要描述
    public String tipDetail = null; // 简要描述的详细信息，比如方向描述
    public String stepInfo = null; // 下一段步行的简要描述
    public String stepDetail = null; // 下一段步行的描述，比如方向描述
    public String roadName = null; // 当前道路名称
    public String roadDetail = null; // 当前道路的详细描述
    public String trafficInfo = null; // 前方路况简要信息
    public String trafficDetail = null; // 前方路况详细信息
    public String extraInfo = null; // 无或者前方拥堵程度
    public String extraDetail = null; // 无或者前方的详细描述

    public ArrayList<Poi> pois = null; // 搜索解析的位置信息

    /**
     * 以下是其他数据
     */
    public boolean mars = false; // 返回的坐标系类型（是否加密），坐标系是WGS84或者Mars之一
    /**
     * Set to System.currentTimeMillis() at construction and carried over by the copy constructor.
     * toString does not print it.
     */
    private long timestamp = -1; // 时间戳
    /**
     * Defaults to 0, and toString prints it right after resultType.
     */
    public int status = 0; // 搜索结果状态
    /**
     * Stays -1 until set. Only 2, 3 and 4 make toString print more than the first three lines.
     */
    public int resultType = -1; // 搜索调用的类型
    /**
     * 构造函数，初始化字段为默认值
     */
    public SearchResult()
    {
        // stepInfo, stepDetail, roadName and roadDetail are not reset here, but they start null
        // from their declarations.
        destLongitude = 0.0;
        destLatitude = 0.0;
        originLongitude = 0.0;
        originLatitude = 0.0;
        tipDetail = null;
        tip = null;
        extraDetail = null;
        extraInfo = null;
        trafficDetail = null;
        trafficInfo = null;
        mars = false;
        timestamp = System.currentTimeMillis();
        status = 0;
        resultType = -1;
        pois = null;
    }
    /**
     * 复制构造函数
     */
    public SearchResult(final SearchResult res)
    {
        // Strings are immutable, so sharing the references with res is enough for the text fields.
        originLongitude = res.originLongitude; // 经度
        originLatitude = res.originLatitude; // 纬度
        destLongitude = res.destLongitude; // 终点经度
        destLatitude = res.destLatitude; // 终点纬度
        tip = res.tip; // 描述
        tipDetail = res.tipDetail; //简要描述的详细信息，比如方向描述
        stepInfo = res.stepInfo; // 下一段步行的简要描述
        stepDetail = res.stepDetail; // 下一段步行的描述，比如方向描述
        roadName = res.roadName; // 当前道路名称
        roadDetail = res.roadDetail; // 当前道路的详细描述
        trafficInfo = res.trafficInfo; // 前方路况简要信息
        trafficDetail = res.trafficDetail; // 前方路况详细信息
        extraInfo = res.extraInfo; // 备注
        extraDetail = res.extraDetail; //备注的详细信息
        mars = res.mars;
        timestamp = res.timestamp;
        status = res.status;
        resultType = res.resultType;

        // The list is new, but the Poi objects are shared, so editing a poi through either result
        // shows in both.
        pois = null;
        if (null != res.pois)
        {
            pois = new ArrayList<Poi>();
            for (Poi poi : res.pois)
            {
                pois.add(poi);
            }
        }
    }
    /**
     * 调试使用
     */
    @Override
    public final String toString()
    {
        StringBuilder strBuilder = new StringBuilder();
        // For a type 4 result with status 0 and mars false, the first line reads "4 0 WGS84".
        strBuilder.append(resultType).append(" ").append(status).append(" ").append(mars ? "Mars" : "WGS84").append("\n");
        strBuilder.append(originLongitude).append(" ").append(originLatitude).append("\n");
        strBuilder.append(destLongitude).append(" ").append(destLatitude).append("\n");

        if (resultType == 2)
        {
            // Null strings print as "null".
            strBuilder.append(tip).append(" ").append(tipDetail).append("\n");
        }
        if (resultType == 3 || resultType == 4)
        {
            // Types 3 and 4 put all eight step, road, traffic and extra fields on one line,
            // separated by spaces.
            strBuilder.append(stepInfo).append(" ").append(stepDetail).append(" ");
            strBuilder.append(roadName).append(" ").append(roadDetail).append(" ");
            strBuilder.append(trafficInfo).append(" ").append(trafficDetail).append(" ");
            strBuilder.append(extraInfo).append(" ").append(extraDetail).append("\n");
        }
        // A count line comes first, then one line per poi with name, address, category, distance,
        // latitude and longitude. Two pois give a "2" line, then two lines.
        if (resultType == 4 && pois != null)
        {
            strBuilder.append(pois.size()).append("\n");
            for (Poi poi : pois)
            {                
                strBuilder.append(poi.name).append(",").append(poi.address).append(",");
                strBuilder.append(poi.category).append(",").append(poi.distance).append(",");
                strBuilder.append(poi.latitude).append(",").append(poi.longitude).append("\n");
            }
        }
        return strBuilder.toString();
    }
}
