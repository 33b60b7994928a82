/*
 * Draws a route as a stroked polyline on the map. setRouteNodeList splits the non-null nodes into
 * groups of at most 200 and gives each group a latitude/longitude bounding box. draw projects each
 * group to screen pixels and joins the on-screen stretches, plus segments that cross the screen,
 * into one Path. It caches that Path and strokes it with linePaint until clearPath or a new node
 * list drops it. animateTo centres the map on a chosen node.
 */
package com.tencent.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

/**
 * 路线图层，如需绘制路线。可继承此类实现
 */
public class QRouteOverlay extends Overlay {

	
	/**
	 * Used by the helpers for projection and screen size; draw projects the first-node dot with
	 * its own mapView argument but the path points with this field.
	 */
	private MapView mapView;
	private Paint linePaint;
	private Paint pointPaint;
	private List<GeoPoint> routeNodes = null;
	/**
	 * Rebuilt by setRouteNodeList; when it is null or empty, draw paints at most the first-node
	 * dot and no line.
	 */
	public List<RouteGroup> listRouteGroups = null;
	/**
	 * For example, 450 non-null nodes become groups of 200, 200 and 50.
	 */
	private final int maxGroupSize = 200;
	private Path routePath = null;
		
	public QRouteOverlay(MapView inView){
		super();
		this.mapView = inView;
		
		linePaint = new Paint();
		linePaint.setColor(Color.BLUE);
		linePaint.setStyle(Style.STROKE);
		linePaint.setStrokeWidth(4.0f);
		linePaint.setAntiAlias(true);
		linePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		
		pointPaint = new Paint();
		pointPaint.setColor(Color.BLUE);
		pointPaint.setStyle(Style.FILL);		
		pointPaint.setAntiAlias(true);
		pointPaint.setFlags(Paint.ANTI_ALIAS_FLAG);	
	}

	/**
	 * Any out-of-range position, negative included, falls back to node 0; for example position 5
	 * on a 3-node route animates to the first node.
	 */
	public void animateTo(int position)
	{
		if(routeNodes == null || routeNodes.isEmpty())
			return;
		
		if(0 <= position && position < routeNodes.size())
		{
			mapView.getController().animateTo(routeNodes.get(position));
		}
		else
		{
			mapView.getController().animateTo(routeNodes.get(0));
		}
	}
	
	/**
	 * routePath is built only when it is null, so it keeps the pixel positions from the projection
	 * it was built with until clearPath or a new node list drops it.
	 */
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow){
		// Skipping the shadow pass keeps the route from being painted twice per frame.
		if(shadow)
			return;
		if(routeNodes == null)
			return;
		if(!routeNodes.isEmpty())
		{
			// A non-null first node is drawn as a 2 px dot, even when no line path can be built.
			if(routeNodes.get(0) != null)
			{
				Point pt = mapView.getProjection().toPixels(routeNodes.get(0), null);
				canvas.drawCircle(pt.x, pt.y, 2, pointPaint);
			}
			if(routePath == null)
			{
				if(listRouteGroups == null)
					return;
				
				int groupSize = listRouteGroups.size();
				if(groupSize == 0)
					return;
				
				// bMoveFlag true means the next drawn point must open a fresh tempPath rather than
				// extend the current one.
				boolean bMoveFlag = true;		//moveto标志
				Point lastPoint = null;			//保存最后一个屏幕坐标点
				Point tempLastPoint = null;		//保存前一个屏幕坐标点
				boolean bSees = false;			//当前路段区域是否与屏幕相交
				boolean bCrossFlag = false;		//前一个点是否已连入临时路径
				boolean bCrossFlagLast = false;	//前一个点是否显示在屏幕上
				boolean bCross = false;			//当前线段是否与屏幕相交
				boolean bPointSees;				//当前点是否显示在屏幕上
				
				Path tempPath = null;			//临时中间变量Path
				
				RouteGroup rg;
				int nodeSize;
				GeoPoint geoRect;
				
				// lastPoint and tempLastPoint carry over between groups, so the segment joining
				// one group's last point to the next group's first point is still handled.
				for(int i=0; i<groupSize; i++)
				{
					rg = listRouteGroups.get(i);
					if(rg == null)
						continue;
					nodeSize = rg.points.size();
					if(nodeSize == 0)
						continue;
					
					bSees = isCurrentGroupIntersectReferPointRect(rg);

					for(int j=0; j<nodeSize; j++)
					{
						//区域不在屏幕内时只处理首尾两点
						if(j != 0 && !bSees)
						{
							// Jumping to the last index keeps an off-screen group's endpoint as
							// the previous point, so a segment from it into the next group can
							// still be tested. With bSees false, every point takes the off-screen
							// branch.
							j = nodeSize -1;
						}
						
						geoRect = rg.points.get(j);
						
						if(geoRect == null)
							continue;
						
						if(lastPoint != null)
						{
							if(tempLastPoint == null)
							{
								// tempLastPoint keeps a copy of the previous point's coordinates
								// and is reused, so only its first use allocates.
								tempLastPoint = new Point(lastPoint.x, lastPoint.y);
							}
							else
							{
								tempLastPoint.x = lastPoint.x;
								tempLastPoint.y = lastPoint.y;
							}
						}
								
						lastPoint = this.mapView.getProjection().toPixels(geoRect, null);
						if(lastPoint != null){
							
							//当前点的显示状态
							bPointSees = bSees ? pointSeesInRect(lastPoint) : false;
							
							//当前点显示在屏幕上
							if(bPointSees)
							{
								//moveto 此路段path
								if(bMoveFlag)
								{
									// Starting at the previous point, when there is one, draws the
									// segment that enters the screen from off-screen.
									tempPath = new Path();
									if(tempLastPoint == null)
									{
										tempPath.moveTo(lastPoint.x, lastPoint.y);
									}
									else
									{
										tempPath.moveTo(tempLastPoint.x, tempLastPoint.y);
										tempPath.lineTo(lastPoint.x, lastPoint.y);
									}
									bMoveFlag = false;
								}
								else
								{
									tempPath.lineTo(lastPoint.x, lastPoint.y);
								}
								bCrossFlagLast = true;
							}
							else
							{
								//当前点与前一个点都不在屏幕上，判断两点间线段是否穿过屏幕，穿过则强制显示
								if(bCrossFlagLast == false)
								{
									// For the very first point tempLastPoint is null, and
									// lineTocompareRectBorder then returns false.
									bCross = lineTocompareRectBorder(lastPoint, tempLastPoint);
									if(bCross)
									{
										//如果 path逻辑为 moveTo， 则将此点作为起点强制显示出来
										if(bMoveFlag)
										{
											
											tempPath = new Path();
											tempPath.moveTo(tempLastPoint.x, tempLastPoint.y);
											tempPath.lineTo(lastPoint.x, lastPoint.y);
											bMoveFlag = false;
											
										}else if(bCrossFlag)
										{
											//如果path逻辑为 lineTo， 并且最后一个点不能显示，则最后一个点以强制lineTo显示
											tempPath.lineTo(lastPoint.x, lastPoint.y);
										}
										else
										{
											//如果前一个点和最后一个都不能显示，则前一个点强制显示出来，连接到当前点
											tempPath.lineTo(tempLastPoint.x, tempLastPoint.y);
											tempPath.lineTo(lastPoint.x, lastPoint.y);
										}
								
										bCrossFlag = true;
									}
									else
									{
										bCrossFlag = false;
									}
									
									//结束当前临时路径
									if(tempPath != null && !bMoveFlag)
									{
										// Leaving the screen closes the current sub-path: it is
										// appended to routePath, and bMoveFlag then forces the
										// next visible point to open a new one.
										if(routePath == null)
											routePath = new Path();
										routePath.addPath(tempPath);
									}
									bMoveFlag = true;
								}
								else
								{
									//前一个点在屏幕上，连接到当前点
									tempPath.lineTo(lastPoint.x, lastPoint.y);
									// The previous point was on screen, so the line runs out to
									// this off-screen point and the sub-path stays open until the
									// next point is tested.
									bCrossFlag = true;
								}
								bCrossFlagLast = false;
							}	
						}
					}
				}
	
				// Flushes the sub-path that is still open when the last group ends.
				if(!bMoveFlag && tempPath != null)
				{
					if(routePath == null)
						routePath = new Path();
					routePath.addPath(tempPath);
				}
			}
			// routePath stays null when no point is visible and no segment crosses the screen.
			if(routePath != null)
				canvas.drawPath(routePath, linePaint);
		}
	}
	
	private boolean  pointSeesInRect(Point pt)
	{
		if(pt == null)
			return false;
		
		// Bounds are exclusive; on a 480-px-wide screen only x from 1 to 479 counts, so points on
		// the edge are off-screen.
		if(pt.x <=0  || pt.x >= mapView.getMapContext().msgQueue.getScreenWidth())
			return false;
		if(pt.y <=0  || pt.y >= mapView.getMapContext().msgQueue.getScreenHeight())
			return false;
		
		return true;
	}
	//当前区域是否与屏幕相交
	private boolean isCurrentGroupIntersectReferPointRect(RouteGroup rg)
	{
		// w and h are the box's pixel extent. The box counts when its top-left corner lies in [-w,
		// screenw] by [-h, screenh]. For example, ltPoint.x = -80 with w = 100 still overlaps
		// horizontally.
		boolean ret = false;
		if(rg == null)
			return false;
		GeoPoint ltgp = rg.topLeft;
		GeoPoint rbgp = rg.bottomRight;
		if(ltgp == null || rbgp == null)
		{
			return false;
		}
		
		Point ltPoint = mapView.getProjection().toPixels(ltgp, null);
		Point rbPoint = mapView.getProjection().toPixels(rbgp, null);
		int screenw = mapView.getMapContext().msgQueue.getScreenWidth();
		int screenh = mapView.getMapContext().msgQueue.getScreenHeight();
		int w = rbPoint.x - ltPoint.x;
		int h = rbPoint.y - ltPoint.y;
		if( (ltPoint.x >= -w && ltPoint.x <= screenw)	&& (ltPoint.y >= -h && ltPoint.y <= screenh)	)
			ret = true;
		
		
		return ret;
	}
	
	//线段是否与屏幕边界相交
	private boolean lineTocompareRectBorder(Point p1, Point p2)
	{
		// Both points are first checked against each screen side; if both lie beyond the same
		// side, the result is false.
		if(p1==null || p2 == null)
			return false;
		boolean bCross = false;
		if((p1.x>=0 || p2.x >= 0) && (p1.y >=0 || p2.y >= 0))
		{
			int screenw = mapView.getMapContext().msgQueue.getScreenWidth();
			if(p1.x <= screenw || p2.x <= screenw)
			{
				int screenh = mapView.getMapContext().msgQueue.getScreenHeight();
				if(p1.y <= screenh || p2.y <= screenh)
				{
					if(p1.x==p2.x)
						bCross = true;	//平行Y轴的线段
					else
					{
						// Takes the line through both points as y = k1*x + a1. a1 and a2 are its y
						// at x = 0 and x = screenw, and b1 and b2 are its x at y = 0 and y =
						// screenh. For example, (-100,100) to (600,400) on a 480x800 screen gives
						// k1 about 0.43 and a1 about 143, which crosses.
						float k1 = ((float)(p2.y - p1.y))/((float)(p2.x - p1.x));
						float a1 = p2.y - k1*p2.x;  //左边界与屏幕的交点
						if(a1>=0 && a1 <= screenh)
							bCross = true;
						
						float a2 = a1 + k1*screenw;	//右边界
						if(a2>=0 && a2 <= screenh)
							bCross = true;
						
						// When k1 is 0, b1 and b2 are non-finite, their comparisons are false, and
						// only a1 and a2 decide.
						float b1 = -a1/k1;  //上边界与屏幕的交点
						if(b1>=0 && b1 <= screenw)
							bCross = true;
						
						float b2 = (screenh-a1)/k1;  //下边界与屏幕的交点
						if(b2>=0 && b2 <= screenw)
							bCross = true;
					}
					
				}
			}
		}
		return bCross;
	}
	
	public boolean isGeoPointCanSee(GeoPoint pt)
	{
		return true;
	}
	
	/**
	 * 设置画笔颜色
	 * 
	 * @param iAlphra 0~255
	 * @param ired 0~255
	 * @param igreen 0~255
	 * @param iblue 0~255
	 */
	public void setLineColor(int iAlphra, int ired, int igreen, int iblue)
	{	
		linePaint.setARGB(iAlphra, ired, igreen, iblue);
	}
	
	/**
	 * @param iColor 直接覆写颜色
	 */
	public void setLineColor(int iColor)
	{
		linePaint.setColor(iColor);
	}
	
	/**
	 * Dropping the cached path makes the next draw rebuild it from the current projection.
	 */
	final void clearPath()
	{
		if(routePath != null)
		{
			routePath.reset();
			routePath = null;
		}
	}
	
	public List<GeoPoint> getRouteNodeList() {
		return routeNodes;
	}

	/**
	 * Keeps the caller's list itself, and the caller's list must stay unchanged or draw and the
	 * groups disagree.
	 */
	public void setRouteNodeList(List<GeoPoint> routeNodeList) {
		routeNodes = routeNodeList;
		clearPath();
		
		if(listRouteGroups == null)
			listRouteGroups = new ArrayList<RouteGroup>();
		else
			listRouteGroups.clear();
		
		if(routeNodes != null)
		{
			int nodeSize = routeNodes.size();
			if(nodeSize > 0)
			{
				GeoPoint gp;
				int nCount = 0;
				RouteGroup rg = new RouteGroup();
				for(int i=0; i<nodeSize; i++)
				{
					gp = routeNodes.get(i);
					if(gp == null)
						continue;
					
					// The group is closed only when the 201st non-null node arrives, so no empty
					// group is ever added; null nodes are skipped and do not count.
					if(nCount == maxGroupSize)
					{
						listRouteGroups.add(rg);
						rg = new RouteGroup();
						nCount = 0;
					}
					if(gp != null)
					{
						if(rg.points == null)
							rg.points = new ArrayList<GeoPoint>();
						rg.points.add(gp);
						if(rg.topLeft == null)
							rg.topLeft = new GeoPoint(gp.getLatitudeE6(), gp.getLongitudeE6());
						if(rg.bottomRight == null)
							rg.bottomRight = new GeoPoint(gp.getLatitudeE6(), gp.getLongitudeE6());
						
						// topLeft takes the largest latitude and smallest longitude, bottomRight
						// the reverse; for example (lat 10, lon 20) and (lat 30, lon 5) give
						// topLeft (30,5) and bottomRight (10,20).
						if(rg.topLeft.getLatitudeE6() < gp.getLatitudeE6())
							rg.topLeft.setLatitudeE6(gp.getLatitudeE6());
						if(rg.topLeft.getLongitudeE6() > gp.getLongitudeE6())
							rg.topLeft.setLongitudeE6(gp.getLongitudeE6());
						
						if(rg.bottomRight.getLatitudeE6() > gp.getLatitudeE6())
							rg.bottomRight.setLatitudeE6(gp.getLatitudeE6());
						if(rg.bottomRight.getLongitudeE6() < gp.getLongitudeE6())
							rg.bottomRight.setLongitudeE6(gp.getLongitudeE6());
	
					}
					nCount++;
					
				}
				// The last, partly filled group is added here.
				if(nCount > 0)
				{
					listRouteGroups.add(rg);
				}
				listRouteGroups.size();
			}

		}
	}

	/**
	 * 一组路线点及其外接矩形(左上角的纬度最大、经度最小)
	 */
	public static final class RouteGroup {
		public List<GeoPoint> points = null;
		public GeoPoint topLeft = null;
		public GeoPoint bottomRight = null;
	}
}
