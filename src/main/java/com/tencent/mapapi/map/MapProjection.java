/*
 * Converts between geographic coordinates in millionths of a degree, world pixels of a Mercator
 * map built from 256-pixel tiles, and view pixels. initScales must run first. It sets screenCenter
 * and fills per-zoom tables, indexed by zoom minus minZoom, that geoToPixel and viewPixelToGeo
 * read, and then derives centerPixel. centerPixel is the world pixel shown at screenCenter.
 * Panning moves it, wrapPixelOrigin keeps it within one world width, and updateCenterGeo turns it
 * back into center. World y grows northward while view y grows downward, so every world/view
 * conversion negates the y offset. The tile methods list the tiles covering the view and where
 * each top-left corner lands on screen.
 */
package com.tencent.mapapi.map;

import android.graphics.Point;
import android.graphics.PointF;

import java.util.ArrayList;

final class MapProjection {
    /**
     * Default center in millionths of a degree; only updateCenterGeo replaces it.
     */
    private GeoPoint center;
    
    public int minZoom;
    public int maxZoom;
    public int zoomLevel;
    
    /**
     * World pixel, at the current zoomLevel, that is drawn at screenCenter.
     */
    public PointF centerPixel;
    
    MapEngine.MapViewProperty config;
    
    /*屏幕中心点的像素坐标*/
    private Point screenCenter = null;
    /**
     * Each table has one entry per zoom from minZoom to maxZoom, sized when initScales runs; a
     * zoom outside that range throws ArrayIndexOutOfBoundsException.
     */
    float[] scale = null;
    double[] originOffset = null;
    /*横向像素点和经度的关系公式固定为：XP = originOffset   +   经度 * lonPixelPerDegree*/
    double[] lonPixelPerDegree = null;

    /*纵向像素点和纬度的关系公式比较复杂*/
    double[] latPixelPerDegree = null;
    
    public MapProjection(MapEngine.MapViewProperty config) {
        this.center = new GeoPoint(39908716, 116397529);
        
        this.minZoom = 2;
        this.maxZoom = 18;
        this.zoomLevel = 10;
        
        this.config = config;
    }
    
    public final void initScales() {
         this.screenCenter =  new Point(config.getWidth() / 2, config.getHeight() / 2);
         
        scale = new float[maxZoom - minZoom + 1];
        originOffset = new double[this.maxZoom - this.minZoom + 1];
        lonPixelPerDegree = new double[this.maxZoom - this.minZoom + 1];
        latPixelPerDegree = new double[this.maxZoom - this.minZoom + 1];
        // Example at zoom 10: w = 256 * 2^11 = 524288 pixels, or 2048 tiles. originOffset is then
        // 262144, lonPixelPerDegree about 1456.4 and latPixelPerDegree about 83443.
        for(int zoom = this.minZoom; zoom <= this.maxZoom; zoom++){
            double w = 256 * Math.pow(2, zoom + 1); /*计算出当前级别，世界地图的像素宽度*/
            scale[zoom-this.minZoom] = (float) (w / 4.00757E07); /*世界地图像素宽度与赤道周长（米）之比*/
         
            // Places longitude 0 and latitude 0 in the middle of the world square.
            originOffset[zoom-this.minZoom] = w / 2;
            lonPixelPerDegree[zoom-this.minZoom] = w / 360;

            latPixelPerDegree[zoom-this.minZoom] = w / (2 * Math.PI);
        }
        
        // Reads the tables just filled, so it must follow the loop.
        this.updateCenterPixel();
    }
    
    public final void refreshCenter() {
        this.updateCenterPixel();
    }
    
    private void updateCenterPixel() {
         PointF pt = this.geoToPixel(this.center, this.zoomLevel);
        
        this.centerPixel = pt;
    }
    
    /**
     * Copies the coordinates, so later changes to ptHot do not move the view center; screenCenter
     * is created here if initScales has not run yet.
     */
    public final void setViewCenter(Point ptHot) {
        if (this.screenCenter == null) {
            this.screenCenter = new Point();
        }
        
        this.screenCenter.x = ptHot.x;
        this.screenCenter.y = ptHot.y;
    }
    
    public final Point getViewCenter() {
        return new Point(this.screenCenter.x, this.screenCenter.y);
    }
    
    final PointF geoToPixel(GeoPoint geoPt, int zoom) {
         double siny = Math.sin(geoPt.getLatitudeE6() / 1000000.0D * 0.017453292519943295D);
        
        // Clamping keeps the log term finite; at ±90° siny would be ±1 and (1+siny)/(1-siny) would
        // be infinite or zero.
        siny = Math.min(Math.max(siny, -0.9999D), 0.9999D);
        double x = this.originOffset[zoom-this.minZoom] + geoPt.getLongitudeE6() / 1000000.0D * this.lonPixelPerDegree[zoom-this.minZoom];
        // Latitude 0 gives log(1) = 0, so y = originOffset; northern latitudes give larger y.
        double y = this.originOffset[zoom-this.minZoom] + Math.log((1.0D + siny) / (1.0D - siny)) * this.latPixelPerDegree[zoom-this.minZoom] * 0.5D;
        return new PointF((float) x, (float) y);
    }
    public final GeoPoint pixelToGeo(PointF p, int zoom) {
    	// Adds the point's offset from screenCenter to centerPixel, negating the y offset.
    	// centerPixel belongs to zoomLevel, so the result matches the screen only when zoom is
    	// that level.
    	PointF pixelP = new PointF(this.centerPixel.x + (p.x - this.screenCenter.x), this.centerPixel.y - (p.y - this.screenCenter.y));
    	return viewPixelToGeo(pixelP, zoom);
    }
    
    public final PointF geoToViewPixel(GeoPoint p, int zoom) {
    	PointF sp = geoToPixel(p, zoom);
    	// Inverse of pixelToGeo: the world offset from centerPixel is added to screenCenter, with
    	// y negated again.
    	return new PointF(this.screenCenter.x + (sp.x - this.centerPixel.x),
                this.screenCenter.y - (sp.y - this.centerPixel.y));
    }
    
    final GeoPoint viewPixelToGeo(PointF pixelP, int zoom){
		double longitude = (pixelP.x - this.originOffset[zoom-this.minZoom]) / this.lonPixelPerDegree[zoom-this.minZoom];
		// Inverts geoToPixel's y. power equals (1+siny)/(1-siny), and 1 - 2/(power+1) solves back
		// to siny. Example: y = originOffset gives power 1, siny 0 and latitude 0.
		double power = Math.pow(Math.E, (pixelP.y - this.originOffset[zoom-this.minZoom]) / 0.5 / this.latPixelPerDegree[zoom-this.minZoom]);
		double latitude = Math.asin(1.0 - 2.0 / (power + 1.0)) * 180.0 / Math.PI;
        
        // The int casts truncate toward zero, dropping any fraction of a millionth of a degree.
        return new GeoPoint((int)(latitude * 1E6), (int)(longitude * 1E6));
	}
    
    final GeoPoint getCenterGeoPoint() {
    	return this.center;
    }
    
    public final void wrapPixelOrigin() {
    	// The cast binds before the multiply, so mapSize is twice the truncated originOffset, the
    	// world width. At zoom 10 it is 524288, and a centerPixel.x of -100 wraps to 524188.
    	int mapSize = (int) this.originOffset[this.zoomLevel - this.minZoom] * 2;
        // Only one width is added or removed, so a point more than one extra world width outside
        // stays out of range.
        if (this.centerPixel.x < 0.0F) {
        	this.centerPixel.x += mapSize;
        } else if (this.centerPixel.x > mapSize) {
        	this.centerPixel.x -= mapSize;
        }
         
        if (this.centerPixel.y < 0.0F) {
        	this.centerPixel.y += mapSize;
        } else if (this.centerPixel.y > mapSize) {
        	this.centerPixel.y -= mapSize;
        }
    }
    
    public final void updateCenterGeo() {
    	// Rebuilds center from a moved centerPixel; TileLayerScheduler.onMove calls this before
    	// laying out tiles.
    	this.center = viewPixelToGeo(this.centerPixel, this.zoomLevel);
    }
    
    public final TileTypes.TileImage getCenterTile() {
	    // floor picks the tile column and row that hold centerPixel.
	    int centerTx = (int)Math.floor(this.centerPixel.x / 256.0f);
	    int centerTy = (int)Math.floor(this.centerPixel.y / 256.0f);
	    
	    // dpx is the screen x of the center tile's left edge. dpy is the screen y of its top edge,
	    // which lies 256 - y%256 world pixels above the center because world y grows upward.
	    // Example: centerPixel (1000, 1000) and screenCenter (240, 400) give tile (3, 3), dpx 8
	    // and dpy 376.
	    float dpx = this.screenCenter.x - this.centerPixel.x % 256;
	    float dpy = this.screenCenter.y - (256 - this.centerPixel.y % 256);

        // The zoom comes from config, not from zoomLevel.
        TileTypes.TileImage tile = new TileTypes.TileImage(centerTx, centerTy, config.getZoomLevel());
        tile.offsetX = dpx;
        tile.offsetY = dpy;

        return tile;
    }
    
    /**
	 * 将index值规整在[0, size-1]的闭区间内
	 * @param size  瓦片数目
	 * @param index 瓦片索引
	 */
	private static int wrapTileIndex(int size, int index){
		// Shifts by one size only, so the result is in range only for index in [-size, 2*size).
		// With size 2048, -1 becomes 2047 and 2048 becomes 0.
		if(index < 0){
			index = index + size;
		}
		else{
			if(index >= size){
				index = index - size;
			}
		}
		
		return index;
	}

    public final ArrayList<TileTypes.TileOffset> getVisibleTiles(int zoom, int w, int h, float mapScale) {
	    /*
	     *计算以centerTx和centerTy为中心，上下左右各需要叠加的瓦片数目
	     */
	    int centerTx = (int)Math.floor(this.centerPixel.x / 256);
	    int centerTy = (int)Math.floor(this.centerPixel.y / 256);
	    
	    /*
	     * dpx和dpy表示中心瓦片在屏幕上的像素位置
	     */
	    float dpx = this.screenCenter.x - this.centerPixel.x % 256;
	    float dpy = this.screenCenter.y - (256 - this.centerPixel.y % 256);
	    
	    // A mapScale below 1 shrinks the drawn map, so each side shows this much more area. w =
	    // 480 and mapScale 0.5 give 240 extra pixels; mapScale 1 gives 0.
	    double extraSpaceWidth = w * (1.0 / mapScale - 1.0) / 2.0;/*“缩放后”多出的可视区域*/
	    
	    double leftSpace = dpx + extraSpaceWidth;
	    leftSpace = leftSpace < 0 ? 0.0d : leftSpace;
	    // Room to the right of the center tile's 256-pixel width. Negative spaces are clamped to
	    // 0, so the center tile is always kept.
	    double rightSpace = w * 1.0f - dpx - 256 + extraSpaceWidth;
	    rightSpace = rightSpace < 0 ? 0.0d : rightSpace;
	    
	    double extraSpaceHeight = h * (1.0 / mapScale - 1.0) / 2.0;

	    double topSpace = dpy + extraSpaceHeight;
	    topSpace = topSpace < 0 ? 0.0d : topSpace;
	    double bottomSpace = h * 1.0f - dpy - 256 + extraSpaceHeight;
	    bottomSpace = bottomSpace < 0 ? 0.0d : bottomSpace;
	    
	    // Example: w 480, h 800, mapScale 1, dpx 8 and dpy 376 give left 1, right 1, top 2 and
	    // bottom 1, so the loops add 3 x 4 = 12 tiles.
	    int left = (int) Math.ceil(leftSpace / 256.0);
	    int right = (int) Math.ceil(rightSpace / 256.0);
	    int top = (int) Math.ceil(topSpace / 256.0);
	    int bottom = (int) Math.ceil(bottomSpace / 256.0);

        ArrayList<TileTypes.TileOffset> tileList = new ArrayList<TileTypes.TileOffset>();

        // Tiles per axis, 2048 at zoom 10, which matches the world width divided by 256.
        int tileSummary = (int)Math.pow(2, 1 + zoom);
	    for (int tx = -left; tx <= right; ++tx){
	    	// Positive ty steps north, which is up on screen, so offsetY falls by 256 per step.
	    	for (int ty = -bottom; ty <= top; ++ty){
	    		int tileX = wrapTileIndex(tileSummary, centerTx + tx);
	            int tileY = wrapTileIndex(tileSummary, centerTy + ty);
	            
	            TileTypes.TileOffset tile = new TileTypes.TileOffset(tileX, tileY, zoom);
	            tile.offsetX = dpx + tx * 256;
	            // Each offset is the screen position of that tile's top-left corner.
	            tile.offsetY = dpy - ty * 256;

	            tileList.add(tile);
	    	}
	    }

	    return tileList;
    }
    
    /**
     * Projects center at the requested zoom instead of reading centerPixel, so it can list tiles
     * for a zoom other than zoomLevel. Unlike getVisibleTiles it adds no mapScale margin and does
     * not clamp the spaces.
     */
    public final ArrayList<TileTypes.TileOffset> getVisibleTilesAtZoom(int zoom, int w, int h) {
    	/*
	     * 获取指定级别下的centerPixel信息
	     */
			PointF pt = geoToPixel(this.center, zoom);

	    /*
	     *计算以centerTx和centerTy为中心，上下左右各需要叠加的瓦片数目
	     */
	    int centerTx = (int)Math.floor(pt.x / 256);
	    int centerTy = (int)Math.floor(pt.y / 256);
	    
	    /*
	     * dpx和dpy表示中心瓦片在屏幕上的像素位置
	     */
	    float dpx = this.screenCenter.x - pt.x % 256;
	    float dpy = this.screenCenter.y - (256 - pt.y % 256);
	    
	    // Math.ceil of a value between -1 and 0 still yields 0, so a slightly negative space adds
	    // no tiles.
	    int left = (int)Math.ceil(dpx / 256);
        int right = (int)Math.ceil((w * 1.0f - dpx - 256) / 256);

        int top = (int)Math.ceil(dpy / 256);
        int bottom = (int)Math.ceil((h * 1.0f - dpy - 256) / 256);

        ArrayList<TileTypes.TileOffset> tileList = new ArrayList<TileTypes.TileOffset>();

        int summary = (int)Math.pow(2, 1 + zoom);

		for (int tx = -left; tx <= right; ++tx){
			for (int ty = -bottom; ty <= top; ++ty){
				int tileX = wrapTileIndex(summary, centerTx + tx);
				int tileY = wrapTileIndex(summary, centerTy + ty);
				
				TileTypes.TileImage tile = new TileTypes.TileImage(tileX, tileY, zoom);
	            tile.offsetX = dpx + tx * 256;
	            tile.offsetY = dpy - ty * 256;

	            tileList.add(tile);
			}
		}

		return tileList;
    }
}
