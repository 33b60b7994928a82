/*
 * A tile-based map layer: it turns the visible tile offsets into a draw list, fills that list from
 * TileCache, and sends missing tiles through a pending-then-downloading pipeline. layoutTiles
 * rebuilds drawTiles and replaces pendingTiles. refreshLayer takes up to previewDepth pending
 * tiles, fetches them in one TileTask and requeues the batch on failure. queueTile adds a key to
 * updateTiles and invalidates the view, so drawLayer can fill image-less tiles from the cache.
 * pendingTiles and downloadingTiles are changed under lock.
 */
package com.tencent.mapapi.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.tencent.mapapi.map.BitmapCache.BitmapInfo;
import com.tencent.mapapi.map.TileTypes.TileImage;
import com.tencent.mapapi.map.TileTypes.TileKey;
import com.tencent.mapapi.map.TileTypes.TileOffset;

import java.util.ArrayList;
import java.util.List;

class TileLayer extends Layer {
	protected TileCache tileCache = null;
	protected TileDiskCache tileProvider = null;
	/**
	 * Downloaded tiles are also written to tileProvider while this is set.
	 */
	protected boolean cacheEnabled = true;
	protected List<TileImage> drawTiles = null;
	protected List<TileKey> downloadingTiles = null;
	protected List<TileKey> pendingTiles = null;
	protected List<TileKey> updateTiles = null;
	byte[] lock = new byte[0];
	
	/**
	 * Layers are equal by layerName alone, matching hashCode, so two instances with the same name
	 * are the same key in sets and maps.
	 */
	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		
		if (!(o instanceof TileLayer)) {
			return false;
		}
		TileLayer g = (TileLayer)o;
		return layerName.equals(g.layerName);
	}

	@Override
	public int hashCode() {
		return layerName.hashCode();
	}
	
	@Override
	public String toString() {
		return layerName;
	}
	
	@Override
	protected final void drawOverlay(final Canvas c) {
		// drawTiles is null before initTileLists and after releaseTiles, and drawing is skipped
		// then.
		if (drawTiles == null) {
			return;
		}
		this.drawTileBitmaps(c);
		this.drawLayer(c);
	}
	
	@Override
	protected void releaseTiles() {
		suspended = true;
		this.tileCache.bitmapCache.clear();
		
		synchronized(lock) {
			this.updateTiles.clear();
			this.pendingTiles.clear();
			this.pendingTiles = null;
			this.downloadingTiles.clear();
			this.downloadingTiles = null;
		}
		
		if (this.drawTiles != null) {
			int tileNum = this.drawTiles.size();
			for (int i = 0; i < tileNum; ++i) {
				TileImage tileInfo = this.drawTiles.remove(0);
				if (tileInfo == null) {
					continue;
				}
				
				tileInfo.image = null;
			}
			this.drawTiles = null;
		}
	}
	
	@Override
	protected void drawLayer(final Canvas c) {
		int numTiles = 0;
		// A tile still without an image gets one more try from updateTiles before it is skipped.
		// Offsets are the screen positions copied in layoutTiles.
		if ((numTiles = this.drawTiles.size()) <= 0) {
			return;
		}
		
		for (int t = 0; t < numTiles; ++t) {
			TileImage tileDraw = this.drawTiles.get(t);
			if (tileDraw == null) {
				continue;
			}
			
			Bitmap mapDraw = tileDraw.image;
			if (mapDraw == null) {
				this.loadTileBitmap(tileDraw);
				mapDraw = tileDraw.image;
			}
			if (mapDraw == null) {
				continue;
			}
			
			c.drawBitmap(mapDraw, tileDraw.offsetX, tileDraw.offsetY, null);
		}
	}
	
	@Override
	protected void drawTileBitmaps(final Canvas c) {}
	
	/**
	 * Scans updateTiles for keys equal to tileTask. On each match it copies the cached bitmap, if
	 * still cached, removes the key and steps t and the count back, so the shifted element is
	 * checked next. With [A, B, A] and tileTask A, both A entries go and [B] remains. A null entry
	 * stops the scan.
	 */
	protected final void loadTileBitmap(final TileImage tileTask) {
		if (tileTask == null) {
			return;
		}
		
		if (this.updateTiles == null) {
			return;
		}
		
		int updateTileNum = this.updateTiles.size();
		if (updateTileNum <= 0) {
			return;
		}
		
		for (int t = 0; t < updateTileNum; ++t) {
			TileKey updateTile = this.updateTiles.get(t);
			if (updateTile == null) {
				return;
			}
			
			if (updateTile.equals(tileTask)) {
				BitmapInfo bitmapInfo = this.tileCache.getBitmapInfo(tileTask.toString());
				if (bitmapInfo != null) {
					tileTask.image = bitmapInfo.bitmap;
				}
				
				if (this.updateTiles.remove(updateTile)) {
					--t;
					--updateTileNum;
				}
			}
		}
	}
	
	@Override
	protected void loadNextTile() {}

	@Override
	protected final void refreshLayer() {
		if (suspended) {
			return;
		}
		
		int taskSize = 0;
		ArrayList<TileKey> tileDownload = takeTilesToDownload();
		if (tileDownload == null) {
			return;
		}
		taskSize = tileDownload.size();
		if (taskSize <= 0) {
			return;
		}
		// The first tile's flag (stamped from hidden in takeTilesToDownload) sets singleTile for
		// the whole batch.
		boolean boSingleTile = tileDownload.get(0).singleTile;
		
		Boolean boDownloadSuccess = null;
		if (filter != null) {
			TileTask tileServer = new TileTask(tileDownload, layerManager.getTileSource());
			tileServer.singleTile = boSingleTile;
			tileServer.setLayer(this);
			if ((boDownloadSuccess = tileServer.execute()) == null) {
				boDownloadSuccess = Boolean.valueOf(false);
			}
			tileServer.setLayer(null);
		}
		
		// Removal must come before requeueing, because addPendingTiles skips any tile still listed
		// as downloading; in the other order a failed batch would be lost.
		for (int t = 0; t < taskSize; ++t) {
			TileKey tileTask = tileDownload.get(t);
			if (tileTask == null) {
				continue;
			}
			
			this.removeDownloading(tileTask);
		}
		
		// put it back; with no filter nothing was fetched and nothing is put back
		if (boDownloadSuccess != null && !boDownloadSuccess.booleanValue()) {
			this.addPendingTiles(null, tileDownload);
		}
	}
	
	/**
	 * Records that tileTask's bitmap may now be in the cache. postInvalidate asks the view to
	 * redraw from any thread, and the yield lets other threads run.
	 */
	final void queueTile(final TileKey tileTask) {
		if (tileTask == null) {
			return;
		}
		
		if (this.updateTiles == null) {
			return;
		}
		
		this.updateTiles.add(tileTask);
		TileLayer layer = this;
		
		if (layer.layerManager != null && layer.layerManager.mapController.getMapView() != null) {
		    layer.layerManager.mapController.getMapView().postInvalidate();
		}
		
		Thread.yield();
	}
	
	/**
	 * Linear scan by equals that skips null entries; a null list or target gives false.
	 */
	protected static boolean containsTile(final List<TileKey> listTiles, final TileKey tileTarget) {
		if (listTiles == null || tileTarget == null) {
			return false;
		}
		
		int checkTileNum = 0;
		if ((checkTileNum = listTiles.size()) <= 0) {
			return false;
		}
		
		TileKey tileOriginal = null;
		boolean boContain = false;
		for (int t = 0; t < checkTileNum; ++t) {
			if ((tileOriginal = listTiles.get(t)) != null && tileOriginal.equals(tileTarget)) {
				boContain = true;
				break;
			}
		}
		
		return boContain;
	}
	
    /**
     * Replaces the pending queue with listT minus tiles already downloading, keeping listT's
     * order. A null listT only empties the queue. The downloader is notified only when listT and
     * pendingTiles are both non-null.
     */
    protected final void setPendingTiles(final List<TileKey> listT) {
    	// set pending tiles
    	synchronized (lock) {
	    	if (this.pendingTiles == null) {
	    		return;
	    	}
	    	this.pendingTiles.clear();
	    	if (listT == null) {
	    		return;
	    	}
	    	int tileNum = listT.size();
			TileKey tileAddItem = null;
	    	for (int t = 0; t < tileNum; ++t) {
				if ((tileAddItem = listT.get(t)) != null && !containsTile(this.downloadingTiles, tileAddItem)) {
	    			this.pendingTiles.add(tileAddItem);
	    		}
	    	}
    	}
    	
    	// put out
    	notifyDownloader();
    }
    
    /**
     * Appends instead of replacing: the batch first, then the single tileCel, each skipped if
     * already downloading. Tiles already pending are not checked, so they can appear twice.
     */
    protected final void addPendingTiles(final TileKey tileCel, final ArrayList<TileKey> tileCells) {
		// set pending tiles
    	synchronized (lock) {
	    	if (this.pendingTiles == null) {
	    		return;
	    	}
	    	if (tileCells != null) {
				int tileNum = tileCells.size();
				TileKey tileAddItem = null;
		    	for (int t = 0; t < tileNum; ++t) {
					if ((tileAddItem = tileCells.get(t)) != null && !containsTile(this.downloadingTiles, tileAddItem)) {
		    			this.pendingTiles.add(tileAddItem);
		    		}
		    	}
	    	}
			if (tileCel != null && !containsTile(this.downloadingTiles, tileCel)) {
				this.pendingTiles.add(tileCel);
			}
		}
    	
    	// put out
    	notifyDownloader();
    }
    
    /**
     * Removes up to previewDepth tiles from the head of pendingTiles, tags each with the current
     * hidden flag and records it as downloading. With 10 pending and previewDepth 4, it returns 4
     * and leaves 6, so the downloader is notified for another round.
     */
    private ArrayList<TileKey> takeTilesToDownload() {
    	int downloadSize = 0;
    	synchronized (lock) {
	    	if (this.pendingTiles == null) {
	    		return null;
	    	}
	    	
	    	if ((downloadSize = this.pendingTiles.size()) <= 0) {
	    		return null;
	    	}

	    	ArrayList<TileKey> listCells = new ArrayList<TileKey>();
	    	int numDown = (downloadSize > this.previewDepth) ? this.previewDepth : downloadSize;
	    	TileKey tileJob = null;
	    	for (int t = 0; t < numDown; ++t) {
	    		tileJob = this.pendingTiles.remove(0);
	    		if (tileJob == null) {
	    			continue;
	    		}
	    		tileJob.singleTile = this.hidden;
	    		
	    		listCells.add(tileJob);
	    		if (this.downloadingTiles != null && !this.downloadingTiles.contains(tileJob)) {
	    			this.downloadingTiles.add(tileJob);
	    		}
	    	}
	    	
	    	if (this.pendingTiles.size() > 0) {
	    		this.notifyDownloader();
	    	}
	    	
	    	return listCells;
    	}
    }
    private void notifyDownloader() {
    	if (this.layerManager != null && this.layerManager.layerScheduler != null) {
    		this.layerManager.layerScheduler.postDispatch(1);
    	}
    }
    
	private boolean removeDownloading(final TileKey tileTask) {
		synchronized (lock) {
			if (this.downloadingTiles == null) {
				return false;
			}
			if (!this.downloadingTiles.contains(tileTask)) {
				return false;
			}
			return this.downloadingTiles.remove(tileTask);
		}
	}
	
	@Override
	protected void layoutTiles(final ArrayList<TileOffset> tilesInDomain, final boolean boFastMove) {
		if (tilesInDomain == null) {
			return;
		}
		
		clearDrawList(this.drawTiles);
		this.updateTiles.clear();
		
		int iCurrentZoomLevel = this.layerManager.mapController.getZoomLevel();
		// Outside the layer's zoom range, drawTiles and updateTiles are already cleared at this
		// point, so nothing is drawn.
		if (iCurrentZoomLevel > this.maxLevel || iCurrentZoomLevel < this.minLevel) {
			return;
		}
		ArrayList<TileOffset> tilesNeeded = tilesInDomain;
		
		// get visible tiles
		if (tilesInDomain.size() == 0) {
			tilesNeeded = this.layerManager.projection.getVisibleTiles(iCurrentZoomLevel,
					this.layerManager.mapController.getWidth(),
					this.layerManager.mapController.getHeight(),
					this.layerManager.mapController.getScale());
		}
		
		// build draw tiles from the cache and collect the missing ones
		int iZoomLevel = this.layerManager.mapController.getZoomLevel();
		List<TileKey> listNeedDownLoad = null;
		if (tilesNeeded != null && this.visible && iZoomLevel <= this.maxLevel && iZoomLevel >= this.minLevel) {
			int tileNum = tilesNeeded.size();
			if (tileNum > 0) {
				listNeedDownLoad = new ArrayList<TileKey>();
				TileOffset tileOffset = null;
				for (int t = 0; t < tileNum; ++t) {
					if ((tileOffset = tilesNeeded.get(t)) == null) {
						continue;
					}
					
					BitmapInfo bitmapInfo = this.tileCache.getBitmapInfo(tileOffset.toString());
					
					TileImage tileImage = new TileImage(tileOffset.x, tileOffset.y, tileOffset.zoom);
					tileImage.offsetX = tileOffset.offsetX;
					tileImage.offsetY = tileOffset.offsetY;
					if (bitmapInfo != null) {
						tileImage.image = bitmapInfo.bitmap;
					}
					this.drawTiles.add(tileImage);
					
					// A tile with no cached bitmap is listed for download unless boFastMove is
					// set. It still goes into drawTiles, so drawLayer can fill it once queueTile
					// reports it.
					if (!boFastMove && tileImage.image == null) {
						listNeedDownLoad.add(new TileKey(tileOffset.x, tileOffset.y, tileOffset.zoom));
					}
				}
			}
		}

		// disassemble tasks
		if (listNeedDownLoad != null && listNeedDownLoad.size() > 0) {
			// When every needed tile is cached, this branch is skipped and pendingTiles keeps its
			// earlier contents.
			if (this.deferDownloads) {
				// clear only
				this.setPendingTiles(null);
			} else {
				this.setPendingTiles(listNeedDownLoad);
			}
		}
		
		if (listNeedDownLoad != null) {
			// Safe to clear, because setPendingTiles copied the items into pendingTiles.
			listNeedDownLoad.clear();
		}
	}
	
	/**
	 * Empties the list in place and drops each bitmap reference; the list object itself stays
	 * usable.
	 */
	protected static void clearDrawList(final List<TileImage> listWantToClear) {
		if (listWantToClear == null) {
			return;
		}
		
		int iCount = listWantToClear.size();
		TileImage drawInfo = null;
		for (int d = 0; d < iCount; ++d) {
			if ((drawInfo = listWantToClear.remove(0)) == null) {
				continue;
			}
			
			drawInfo.image = null;
		}
	}

	@Override
	protected void initTileLists() {
		this.drawTiles = new ArrayList<TileImage>();
		this.downloadingTiles = new ArrayList<TileKey>();
		this.pendingTiles = new ArrayList<TileKey>();
		this.updateTiles = new ArrayList<TileKey>();
	}

	@Override
	protected int getTileSize() {
		return 10;
	}

	@Override
	protected void collectDrawables() {}
	
	@Override
	protected void clearTiles() {
		this.tileCache.bitmapCache.clear();
		
		synchronized(lock) {
			this.updateTiles.clear();
			this.pendingTiles.clear();
			this.downloadingTiles.clear();
		}
		
		if (this.drawTiles != null) {
			int tileNum = this.drawTiles.size();
			for (int i = 0; i < tileNum; ++i) {
				TileImage tileInfo = this.drawTiles.remove(0);
				if (tileInfo == null) {
					continue;
				}
				
				tileInfo.image = null;
			}
		}
	}
}
