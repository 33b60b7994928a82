/*
 * Lays out the visible tiles on each move, fills drawTiles and previewTiles from tileCache, and
 * queues the missing ones. layoutTiles hands the misses to queueDownloads, which posts a scheduler
 * task. Each loadNextTile takes one tile, reads it through tileProvider, and either passes it to
 * queueTile or returns it to the pending list. drawLayer wraps drawTileBitmaps in a bitmap filter;
 * fallback tiles draw first and preview tiles over them, each scaled to the current zoom.
 * collectDrawables must run before a new layout so that tiles with bitmaps carry over.
 */
package com.tencent.mapapi.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Point;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps tiles from earlier layouts in fallbackTiles and lower-zoom tiles in previewTiles as
 * fallbacks. queuedTiles and loadingTiles (being loaded) are guarded by queueLock.
 */
final class PreviewTileLayer extends TileLayer {
	private List<TileTypes.TileImage> fallbackTiles = null;
	private List<TileTypes.TileImage> previewTiles = null;
	private List<TileTypes.TileKey> loadingTiles = null;
	/**
	 * Rebuilt from scratch by each queueDownloads, so tiles from an earlier layout that were not
	 * yet taken are dropped.
	 */
	private List<TileTypes.TileKey> queuedTiles = null;
	byte[] queueLock = new byte[0];
	boolean hasPreview = false;
	PaintFlagsDrawFilter drawFilter = null;
	/**
	 * The number of fallback tiles left visible by the last layoutTiles.
	 */
	int drawnCount = 0;
	boolean allCached = false;
	
	/**
	 * 图层与指定的图层相等；通过图层名称来检测。
	 * @param other 
	 * @return -如果相等,返回true
	 */
	@Override
	public final boolean equals(final Object other) {
		if (this == other) {
			return true;
		} else {
			// A layer of another class is never equal to this one, even with the same name.
			if (!(other instanceof PreviewTileLayer)) {
				return false;
			} else {
				PreviewTileLayer o = (PreviewTileLayer) other;
				return this.layerName.equals(o.layerName);
			}
		}
	}
	
	/**
	 * 获取这个图层的散列代码
	 * @return - 一个哈希码的图层 
	 */
	@Override
	public final int hashCode() {
		// The hash comes from priority while equality uses layerName, so layers with equal names
		// must also share a priority.
		return this.priority;
	}
	
	/**
	 * 返回一个字符串表示这个图层
	 * @return 代表这个图层的字符串
	 */
	@Override
	public final String toString() {
		return this.layerName;
	}
	
	/**
	 * 清除图上显示的所有瓷砖,并取消下载
	 */
	@Override
	protected final void clearTiles() {
		super.clearTiles();
		// The base lists are cleared first; the two queues follow under queueLock, so a running
		// loadNextTile sees them empty.
		synchronized (queueLock) {
			loadingTiles.clear();
			queuedTiles.clear();
		}
	}

	/**
	 * 释放任何图层分配资源
	 */
	@Override
	protected final void releaseTiles() {
		super.releaseTiles();
		// Unlinks the memory cache from the disk provider before the queues go.
		tileProvider.setTileManager(null);
		// The lists are nulled under queueLock. The queueLock helpers below check for null and then
		// do nothing.
		synchronized (queueLock){
			loadingTiles.clear();
			loadingTiles = null;
			queuedTiles.clear();
			queuedTiles = null;
		}
	}
	
	/**
	 * 绘制图层到画布上
	 * @param canv
	 */
	@Override
	protected final void drawLayer(Canvas canv) {
		if(drawFilter == null) {
			// Built once. Bitmap filtering smooths tiles drawn at a scale, and it is removed
			// afterwards so later drawing on the canvas is unaffected.
			drawFilter = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG);
		}
		canv.setDrawFilter(drawFilter);
		super.drawLayer(canv);
		canv.setDrawFilter(null);
	}
	
	/**
	 * 绘制图上显示的所有瓷砖
	 * @param canv 
	 */
	@Override
	protected final void drawTileBitmaps(Canvas canv) {
		// When every current-zoom tile had a cached bitmap at the last layout, older-zoom and
		// preview tiles are not drawn.
		if(allCached) return;
		// fallbackTiles is null only before initTileLists.
		if (this.fallbackTiles != null) {
			int c = fallbackTiles.size();
			if (c > 0) {
				TileTypes.TileImage tile = null;
				Bitmap b = null;
				Point focus= this.layerManager.projection.getViewCenter();
				Matrix matrix = null;
				for (int i = 0; i < c; i++) {
					tile = this.fallbackTiles.get(i);
					if (tile != null && tile.visible) {
						b = tile.image;
						if (b != null) {
							// alpha holds the zoom scale 2^(current - tile zoom) set in
							// layoutTiles. For example, a zoom-12 tile shown at zoom 14 is scaled
							// by 4 around the view centre.
							float scale = tile.alpha;
							matrix = new Matrix();
							matrix.setScale(scale, scale , focus.x, focus.y);
							canv.save();
							canv.concat(matrix);
							canv.drawBitmap(b, tile.offsetX, tile.offsetY, null);
							canv.restore();
						}
					}
				}
			}
		}
		// hasPreview is set only when some current-zoom tile lacked a bitmap.
		if (!this.hasPreview) return;
		int c = previewTiles.size();
		if (c <= 0) return;
		Matrix matrix = new Matrix();
		TileTypes.TileImage tile = null;
		Bitmap bitmap = null;
		// All preview tiles come from one getVisibleTilesAtZoom call, so the first tile's zoom
		// sets the scale for all. Two levels below gives 2^2 = 4.
		int zoom = previewTiles.get(0).zoom;
		int delta = layerManager.projection.zoomLevel - zoom;
		float scale = (float)Math.pow(2, delta);
		Point focus = layerManager.projection.getViewCenter();
		matrix.setScale(scale, scale, focus.x, focus.y);
		canv.save();
		canv.concat(matrix);
		for (int i = 0; i < c; i++) {
			tile = previewTiles.get(i);
			if (tile != null) {
				bitmap = tile.image;
				if (bitmap == null) {
					// If loading still leaves no bitmap, the tile is skipped this frame.
					loadTileBitmap(tile);	
					bitmap = tile.image;
				}
				if (bitmap != null) {
					canv.drawBitmap(bitmap, tile.offsetX, tile.offsetY, null);
				}
			}
		}
		canv.restore();
		
	}
	
	/**
	 * 取出下一个待处理的瓷砖并交给加载流程.
	 */
	@Override
	protected final void loadNextTile() {

		// MapStatus.setTileLoading(false) sets suspended; the queued tiles stay where they are.
		if (this.suspended) return;

		TileTypes.TileKey tile = takeTilesToDownload();
		if (tile == null) return;
		// takeTilesToDownload put the tile in loadingTiles, and it is removed again whatever the
		// outcome. A failed load goes back to the pending tiles.
		boolean loaded = tileProvider.readTile(tile);
		// The tile is removed before it is queued or returned, so the same key can be taken again
		// later.
		removeDownloading(tile);
		if (loaded)
			queueTile(tile);
		else
			addPendingTiles(tile, null); 
	}
	
	/**
	 * Replaces the queue with this layout's misses, leaving out tiles already loading, and wakes
	 * the scheduler.
	 */
	private void queueDownloads(List<TileTypes.TileKey> tiles){
		
		if (tiles == null) return;

		synchronized (queueLock) {

			// Null after releaseTiles. Downloads queued after release are dropped.
			if (queuedTiles == null) return;

			/* 丢弃任何以前剩余的瓷砖 */
			queuedTiles.clear();

			int count = tiles.size();
			TileTypes.TileKey tile = null;
			for (int i = 0; i < count; i++) {
				tile = tiles.get(i);
				if (tile == null) continue;
				/* 跳过已加载或正在加载的瓷砖 */
				if (containsTile(loadingTiles, tile)) continue;
				// Order is kept, so the preview tiles that collectPreviewTiles put first are
				// fetched first.
				queuedTiles.add(tile);
			}
			// Called while queueLock is held.
			notifyDownloader();
		}
	}
	
	/**
	 * Takes one queued tile, marks it as loading and returns it, or returns null when the queue is
	 * empty or released.
	 */
	private TileTypes.TileKey takeTilesToDownload(){
		TileTypes.TileKey resultTile = null;
		int size = 0;
		synchronized (queueLock) {
			// Null after releaseTiles; nothing is taken then.
			if (queuedTiles == null){
				return resultTile;
			}
			if (queuedTiles.size() <= 0) {
				return resultTile;
			}
			// The head is taken, so tiles load in the order queueDownloads kept.
			resultTile = queuedTiles.remove(0);
			
			// loadingTiles acts as the in-progress set and holds each tile once.
			if (loadingTiles != null && !loadingTiles.contains(resultTile)) {
				this.loadingTiles.add(resultTile);
			}
			size = queuedTiles.size();
		}
		
		// Each posted task takes one tile and re-posts only while more remain, so the chain stops
		// when the queue is empty.
		if (size > 0) {
			// Posted after queueLock is released.
			notifyDownloader();
		}
		return resultTile;
	}

	/**
	 * 通知调度器有待下载的瓷砖
	 */
	private void notifyDownloader() {

		// layerManager is null before setLayerManager, and layerScheduler is null until the
		// MapEngine constructor creates it; in either case nothing is posted.
		if (this.layerManager == null) return;

		MapEngine view = this.layerManager;

		if (view.layerScheduler == null) return;

		view.layerScheduler.postLayerTask();
	}

	/**
	 * 尝试从列表中删除该瓷砖的下载.
	 * @param tile
	 * @return -如果瓷砖下载删除从列表中成功,否则就是false
	 */
	private boolean removeDownloading(TileTypes.TileKey tile) {

		synchronized (queueLock) {
			// Null after releaseTiles, so a load that finishes after release just gets false.
			if (this.loadingTiles == null) return false;

			return this.loadingTiles.remove(tile);
		}
	}
	
	/**
	 * 根据可见瓷砖计算各列表的布局
	 * @param tiles
	 * @param fastMove
	 */
	@Override
	protected final void layoutTiles(ArrayList<TileTypes.TileOffset> tiles, boolean fastMove) {

		if (tiles==null) return;
		
		// An empty list is recomputed from the map status, while null skips the layout.
		if (tiles.size() == 0) {
			tiles = this.layerManager.projection.getVisibleTiles(layerManager.mapStatus.getZoomLevel(),
					layerManager.mapStatus.getWidth(), layerManager.mapStatus.getHeight(),
					layerManager.mapStatus.getScale());
		}
		
		// Each layout starts from empty draw lists; their bitmaps survive only in tiles that
		// collectDrawables moved to fallbackTiles first.
		clearDrawList(this.drawTiles);
		clearDrawList(this.previewTiles);
		
		updateTiles.clear();
		
		drawnCount = 0;
		
		if (this.fallbackTiles != null) {
			int c = fallbackTiles.size();
			if (c > 0) {
				// mscale is the pinch scale between zoom levels, while scale below covers the
				// level difference.
				float mscale = layerManager.mapStatus.getScale();
				Point focus= this.layerManager.projection.getViewCenter();
				int zLevel = -1;
				TileTypes.TileImage tile = null;
				BitmapCache.BitmapInfo bi = null;
				int centerColumn = 0;
				int centerRow = 0;
				float dX = 0;
				float dY = 0; // for offsetX,offsetY
				PointF p = null;
				int limit = 0;
				for (int i = 0; i < c; i++){
					tile = this.fallbackTiles.get(i);
					if (tile == null) continue;
					// Old tiles at the current zoom are dropped because drawTiles covers that
					// zoom. i-- and c-- keep the loop on the element that moved into slot i.
					if (tile.zoom ==this.layerManager.projection.zoomLevel) {
						tile.image = null;
						this.fallbackTiles.remove(i);
						i--;
						c--;
						continue;
					}
					// Tiles whose bitmap has left the cache are dropped.
					bi = tileCache.getBitmapInfo(tile.toString());
					if (bi == null) {
						tile.image = null;
						this.fallbackTiles.remove(i);
						i--;
						c--;
						continue;
					} else {
						// The cached bitmap replaces whatever the tile held, so a kept tile always
						// draws the cache's current copy.
						tile.image = bi.bitmap;
					}
					// The centre origin is recomputed only when the zoom differs from the previous
					// tile's zoom.
					if (zLevel != tile.zoom) {
						p = layerManager.projection.geoToPixel(layerManager.projection.getCenterGeoPoint(), tile.zoom);
						// Column and row of the 256-pixel tile holding the map centre. With p =
						// (1000, 600), the column is 3, dX = focus.x - 232, the row is 2 and dY =
						// focus.y - 168.
						centerColumn = (int) Math.floor(p.x / 256);
						centerRow = (int) Math.floor(p.y / 256);
						dX = focus.x - (p.x % 256);
						dY = focus.y - (256 - (p.y % 256));
						zLevel = tile.zoom;
						// A column or row of 0 is treated as limit. A negative delta is replaced
						// by delta + limit when that is shorter. At zoom 3, limit is 16 and -14
						// becomes 2.
						limit = (int) Math.pow(2, zLevel + 1);
					}
					// 计算瓷砖相对中心瓷砖的偏移,为负时取环绕后较短的一侧
					if (p != null) {
						int originX = centerColumn;
						int originY = centerRow;
						if (originX == 0) {
							originX = limit;
						}
						if (originY == 0) {
							originY = limit;
						}
						int deltaX = tile.x - originX;
						if (deltaX < 0) {
							int wrapped = deltaX + limit;
							if (wrapped < Math.abs(deltaX)) {
								deltaX = wrapped;
							}
						}
						int deltaY = tile.y - originY;
						if (deltaY < 0) {
							int wrapped = deltaY + limit;
							if (wrapped < Math.abs(deltaY)) {
								deltaY = wrapped;
							}
						}
						tile.offsetX = dX + deltaX * 256;
						tile.offsetY = dY - deltaY * 256;
					}
					// A tile two levels below, zoom 12 shown at 14, gets scale 4; a tile one level
					// above, zoom 15, gets 0.5.
					float scale = (float) (Math.pow(2,layerManager.projection.zoomLevel - tile.zoom));
					float offsetX = tile.offsetX;
					float offsetY = tile.offsetY;
					//judge the tile whether draw or not,avoid unnecessary calculation
					boolean visible = true;
					// Top-left corner on screen after scaling around focus. A tile stays visible
					// unless it lies beyond the view by more than one scaled tile width.
					float tilex = focus.x + (mscale * scale * (offsetX - focus.x));
					float tiley = focus.y + (mscale * scale * (offsetY - focus.y));
					
					// With mscale 1 and scale 4, distance is 1024 pixels, so a tile whose corner
					// sits at x = -1000 still counts as visible while one at -1100 does not.
					float distance = mscale * 256 * scale;//distance between two tile.
					
					if (tilex > this.layerManager.mapStatus.getWidth() || tilex < -distance ||
							tiley > this.layerManager.mapStatus.getHeight() || tiley < -distance) {
						visible = false;
					}
					
					// alpha carries the scale to drawTileBitmaps.
					tile.alpha = scale;
					tile.visible = visible;
					// Hidden tiles drop their bitmap reference. drawnCount counts the rest.
					if(!tile.visible) {
						tile.image = null;
					}else {
						this.drawnCount++;
					}
				}
			}
		}
		
		boolean preview = this.layerManager.mapStatus.showPreview;
		int curZoom = this.layerManager.mapStatus.getZoomLevel();

		// A null return, which comes from a disabled layer, a zoom outside minLevel to maxLevel,
		// or no tiles, also makes collectPreviewTiles return at once, so no preview is laid out
		// either.
		List<TileTypes.TileKey> tilesToDownload = this.layoutDrawTiles(tiles, fastMove, curZoom);

		if (preview) {
			
			// The preview is two levels below the current zoom, clamped to the minimum. It is
			// skipped when clamping leaves it at the current zoom.
			int zoom = this.layerManager.mapStatus.getZoomLevel() - 2;//计算向下两级
			// At zoom 4 with a minimum of 3, the preview is at 3; at zoom 3 it clamps to 3 and is
			// skipped.
			if(zoom < this.layerManager.mapStatus.getMinZoomLevel()){
				zoom = this.layerManager.mapStatus.getMinZoomLevel();
			}
			if (zoom != this.layerManager.mapStatus.getZoomLevel()) {
				// Preview offsets come from getVisibleTilesAtZoom unscaled; drawTileBitmaps scales
				// them when it draws.
				List<TileTypes.TileOffset> zTiles = this.layerManager.projection.getVisibleTilesAtZoom(zoom,
						this.layerManager.mapStatus.getWidth(), this.layerManager.mapStatus.getHeight());
				this.collectPreviewTiles(zTiles, tilesToDownload, zoom, fastMove);
			}
		}
		
		// With deferDownloads the base pending list is cleared and tiles go through this class's
		// own dispatcher-driven queue.
		if (tilesToDownload != null && tilesToDownload.size() > 0) {
			if (this.deferDownloads) {
				this.setPendingTiles(null);
				queueDownloads(tilesToDownload);
			} else {
				this.setPendingTiles(tilesToDownload);
			}
		}

		if (tilesToDownload != null) {
			tilesToDownload.clear();
		}
	}
	
	/**
	 * 当预览层的比例尺在一个范围内,计算预览层的图片
	 * @param tileFound
	 * @param listNeedDownLoad
	 * @param iCurrentZoomLevel
	 * @param boIsFastMove
	 */
	private void collectPreviewTiles(List<TileTypes.TileOffset> tileFound,
			List<TileTypes.TileKey> listNeedDownLoad, int iCurrentZoomLevel, 
			boolean boIsFastMove) {
		
		
		if (tileFound == null) return;
		if (listNeedDownLoad == null) return;
		
		// A disabled layer, or a preview zoom outside minLevel to maxLevel, adds nothing.
		if (!this.enabled) return;
		/* 级别是否在有效范围内 */
		if (iCurrentZoomLevel > this.maxLevel) return;
		
		if (iCurrentZoomLevel < this.minLevel) return;
		
		int tileSize = tileFound.size();
		if (tileSize <= 0) return;
		
		for (int i = 0; i < tileSize; i++) {
			TileTypes.TileOffset tileCoordInDomain = tileFound.get(i);
			if (tileCoordInDomain != null) {
				// The cache key has the form x-y-zoom, for example 3-5-12.
				BitmapCache.BitmapInfo mapInf = tileCache.getBitmapInfo(tileCoordInDomain.toString());
				
				// A fresh TileImage on each layout; a cache miss leaves image null, and
				// drawTileBitmaps may try loadTileBitmap for it later.
				TileTypes.TileImage tileNeedDraw = new TileTypes.TileImage(tileCoordInDomain.x, tileCoordInDomain.y, tileCoordInDomain.zoom);
				/* 已经存在于缓存数据 */
				if (mapInf != null) {
					tileNeedDraw.image = mapInf.bitmap;
				}
				tileNeedDraw.offsetX = tileCoordInDomain.offsetX;
				tileNeedDraw.offsetY = tileCoordInDomain.offsetY;
				this.previewTiles.add(tileNeedDraw);
				/* 是否需要下载 */
				if ( !boIsFastMove && tileNeedDraw.image == null) {
					// During a fast move the preview tile is still listed for drawing; only its
					// download is skipped.
					TileTypes.TileKey tileCellDownLoad = new TileTypes.TileKey(tileCoordInDomain.x, tileCoordInDomain.y, tileCoordInDomain.zoom);
					// Inserted at the front so preview tiles are fetched before current-zoom
					// tiles. This reverses their order among themselves.
					listNeedDownLoad.add(0, tileCellDownLoad);
				}
			}
		}
	}
	
	/**
	 * 生成绘制瓷砖列表,并返回需要下载的瓷砖
	 * @param needDrawTiles 
	 * @param isFastMove 
	 * @param zoomLevel 
	 */
	private List<TileTypes.TileKey> layoutDrawTiles(ArrayList<TileTypes.TileOffset> needDrawTiles,
			boolean isFastMove, int zoomLevel) {
		
		// Reset before the early returns. A disabled or out-of-range layer therefore ends with
		// allCached true, so drawTileBitmaps draws no fallbacks.
		this.hasPreview = false;
		this.allCached = true;
		
		
		if ( needDrawTiles == null) return null;
		if (!this.enabled) return null;
		
		if ( zoomLevel > this.maxLevel || zoomLevel < this.minLevel) return null;
		
		int tileSize = needDrawTiles.size();
		if (tileSize <= 0) return null;
		// A fresh list on each call; layoutTiles empties it after handing its tiles on.
		List<TileTypes.TileKey> result = new ArrayList<TileTypes.TileKey>();
		for (int i = 0; i < tileSize; i++) {
			TileTypes.TileOffset tileCoordInDomain = needDrawTiles.get(i);
			if (tileCoordInDomain != null) {
				BitmapCache.BitmapInfo mapInf = tileCache.getBitmapInfo(tileCoordInDomain.toString());
				TileTypes.TileImage tileNeedDraw = new TileTypes.TileImage(tileCoordInDomain.x, tileCoordInDomain.y, tileCoordInDomain.zoom);
				tileNeedDraw.offsetX = tileCoordInDomain.offsetX;
				tileNeedDraw.offsetY = tileCoordInDomain.offsetY;
				if (mapInf != null) {
					tileNeedDraw.image = mapInf.bitmap;
				} else if(this.allCached) {
					this.allCached = false;
				}
				this.drawTiles.add(tileNeedDraw);
				// A tile without a cached bitmap is still added, so drawTiles always matches the
				// visible set.
				boolean needTile = tileNeedDraw.image == null;
				if (needTile) {
					this.hasPreview = true;
				}
				// During a fast move, tiles are still laid out but nothing is queued for download.
				if ( !isFastMove && needTile) {
					TileTypes.TileKey tileCellDownLoad = new TileTypes.TileKey(tileCoordInDomain.x, tileCoordInDomain.y, tileCoordInDomain.zoom);
					result.add(tileCellDownLoad);
				}
			}
		}
		return result;
	}
	
	/**
	 * 初始化所使用的瓷砖列表.
	 */
	@Override
	protected final void initTileLists() {
		// Called once from the MapEngine constructor, after setLayerManager and before the layer
		// is shared.
		drawTiles = new ArrayList<TileTypes.TileImage>();
		previewTiles = new ArrayList<TileTypes.TileImage>();
		fallbackTiles = new ArrayList<TileTypes.TileImage>();
		loadingTiles = new ArrayList<TileTypes.TileKey>();
		downloadingTiles = new ArrayList<TileTypes.TileKey>();
		queuedTiles = new ArrayList<TileTypes.TileKey>();
		pendingTiles = new ArrayList<TileTypes.TileKey>();
		updateTiles = new ArrayList<TileTypes.TileKey>();
		// queueLock is replaced here, so this must run before any thread synchronises on it.
		// Otherwise threads could lock different objects.
		this.queueLock = new byte[0];
	}
	
	/**
	 * 每个图层的倍数进行返回
	 * @return-瓷砖大小乘数
	 */
	@Override
	protected final int getTileSize() {
		return 16;
	}
	
	/**
	 * 收集图片,放入绘画列表
	 */
	@Override
	protected final void collectDrawables() {
		// Preview tiles, then current tiles, that have bitmaps carry over into fallbackTiles as
		// fallbacks for the next layout. Both working lists are then emptied.
		if (this.fallbackTiles == null) return;
		TileTypes.TileImage tile = null;
		int c = 0;
		c = this.previewTiles.size();
		if (c > 0) {
			for (int i = 0; i < c; i++) {
				tile = this.previewTiles.get(i);
				if (tile != null && tile.image != null) {
					// The contains check keeps a tile that was carried over earlier from being
					// added twice.
					if (!this.fallbackTiles.contains(tile)) {
						this.fallbackTiles.add(tile);
					}
				}
			}
		}
		c = this.drawTiles.size();
		if (c > 0) {
			for (int i = 0; i < c; i++) {
				tile = this.drawTiles.get(i);
				if (tile != null && tile.image != null) {
					if (!this.fallbackTiles.contains(tile)) {
						this.fallbackTiles.add(tile);
					}
				}
			}
		}
		clearDrawList(this.drawTiles);
		clearDrawList(this.previewTiles);
		
	}
}
