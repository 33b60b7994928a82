package com.tencent.mapapi.map;

import android.graphics.Canvas;

import java.util.ArrayList;

/**
 * 图层基类: 瓷片图层(PreviewTileLayer)等继承它.
 */
abstract class Layer extends LayerConfig {
	/**
	 * 管理该图层的地图引擎
	 */
	protected MapEngine layerManager;
	/**
	 * 是否暂停加载瓷砖
	 */
	protected boolean suspended = false;
	
	/**用于初始化图层的瓷砖和覆盖图列表 */
	protected abstract void initTileLists();
	
	/**加载图块 */
	protected abstract void loadNextTile();
	
	/**刷新的覆盖 */
	protected abstract void refreshLayer();
	
	/**根据可见瓷砖计算布局. */
	protected abstract void layoutTiles(ArrayList<TileTypes.TileOffset> tiles, boolean boFastMove);
	
	/**把覆盖叠加到画布上. */	
	protected abstract void drawOverlay(Canvas canv);
	
	/** 释放图层资源 */
	protected abstract void releaseTiles();
	
	/**
	 * 绘制图层到画布上
	 * @param canv:目标对象,包含图块的图形
	 */
	protected abstract void drawLayer(Canvas canv);
	
	/**画瓷砖 */
	protected abstract void drawTileBitmaps(Canvas canv);
	
	/**
	 * 每个图层的瓷砖大小乘数
	 * @return - 瓷砖大小乘数
	 */
	protected abstract int getTileSize();
	
	/**
	 * 收集可绘制的瓷砖。
	 */
	protected abstract void collectDrawables();
	
	/**
	 * 设置管理此图层的引擎
	 * 
	 * @param manager
	 */
	final void setLayerManager(final MapEngine manager){
		// Not synchronised, so set it before layout or drawing. PreviewTileLayer dereferences
		// layerManager without a null check everywhere except notifyDownloader.
		layerManager=manager;
	}
	
	/**
	 * 清除所有图块图层;
	 */
	protected abstract void clearTiles();
}
