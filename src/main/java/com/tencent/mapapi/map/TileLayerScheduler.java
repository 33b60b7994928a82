/*
 * Runs tile work on two ThreadWorker threads. One has each visible layer load its next tile; the
 * other runs one queued DispatchTask and then refreshes every layer. Callers start a pass by
 * adding permits through postLayerTask or postDispatch, which do nothing once the map controller
 * is destroyed. Both passes share mapEngine.layerManager's layer list and dispatch queue, guarded
 * by layerLock and dispatchLock. As a LayerListener, onMove updates the projection center, lays
 * out tiles for every layer and redraws the view.
 */
package com.tencent.mapapi.map;

import java.util.ArrayList;

final class TileLayerScheduler implements LayerListener {

	private MapEngine mapEngine;
	
	private ThreadWorker layerThread = null;
	private ThreadWorker dispatchThread = null;

	public TileLayerScheduler(MapEngine manager){
		this.mapEngine = manager;
		
		layerThread = new ThreadWorker(1,layerTaskRunnable);
		dispatchThread = new ThreadWorker(2,dispatchTaskRunnable);
		
		layerThread.start();
		dispatchThread.start();
		
		// Registers as a listener only after both threads have started.
		mapEngine.mapController.addLayerListener(TileLayerScheduler.this);
	}


	ThreadWorker.Listener layerTaskRunnable = new ThreadWorker.Listener() {
		@Override
		public final void onReady() {
			if (mapEngine == null)
				return;
			if (mapEngine.layerManager == null)
				return;
			if (mapEngine.layerManager.layers == null)
				return;
			int iLayerNum = 0;
			// The count is taken under layerLock but the loop runs without it, so each step checks
			// the size again.
			synchronized (mapEngine.layerManager.layerLock) {
				iLayerNum = mapEngine.layerManager.layers.size();
				if (iLayerNum <= 0)
					return;
			}
			for (int i = 0; i < iLayerNum; ++i) {
				if (mapEngine == null)
					return;
				if (mapEngine.layerManager == null)
					return;
				if (mapEngine.layerManager.layers == null)
					return;
				Layer layer;
				synchronized (mapEngine.layerManager.layerLock) {
					if (mapEngine.layerManager.layers.size() != iLayerNum) {
						// A changed layer list ends this pass and posts a new one that starts over
						// with the current list.
						postLayerTask();
						return;
					}
					layer = mapEngine.layerManager.layers.get(i);
				}
				if (layer == null)
					continue;
				if (!layer.visible)
					continue;
				// Called outside the lock so that tile loading does not hold layerLock.
				layer.loadNextTile();
			}
		}
	};

	ThreadWorker.Listener dispatchTaskRunnable = new ThreadWorker.Listener() {
		@Override
		public final void onReady() {
			if (mapEngine == null)
				return;
			if (mapEngine.layerManager == null)
				return;
			if (mapEngine.layerManager.layers == null)
				return;
			if (mapEngine.layerManager.dispatchTasks != null) {
				
				DispatchTask dispatchTask = null;
				synchronized (mapEngine.layerManager.dispatchLock) {
					if (mapEngine.layerManager.dispatchTasks.size() > 0)
						dispatchTask = mapEngine.layerManager.dispatchTasks.remove(0);
				}

				if (dispatchTask != null ) {
					// Tasks run only while LoadStatus.status is not SUCCESS; otherwise the
					// removed task is dropped.
					if (LoadStatus.status != LoadStatus.KeyStatus.SUCCESS) {
						Boolean boResult = dispatchTask.execute();
						// A null result counts as failure.
						if (boResult == null)
							boResult = false;
						if (!boResult) {
							synchronized (mapEngine.layerManager.dispatchLock) {
								// A failed task goes to the back of the queue and one more
								// dispatch pass is posted, so it is retried after the tasks ahead
								// of it.
								mapEngine.layerManager.dispatchTasks.add(dispatchTask);
								postDispatch(1);
							}
						} else {
							dispatchTask.finish();
						}
					}
				}
			}

			int iLayerNum = 0;
			synchronized (mapEngine.layerManager.layerLock) {
				iLayerNum = mapEngine.layerManager.layers.size();
				if (iLayerNum <= 0)
					return;
			}
			for (int i = 0; i < iLayerNum; ++i) {
				Layer layer;
				synchronized (mapEngine.layerManager.layerLock) {
					if (mapEngine.layerManager.layers.size() != iLayerNum) {
						postDispatch(1);
						return;
					}
					layer = mapEngine.layerManager.layers.get(i);
				}
				if (layer == null)
					continue;
				layer.refreshLayer();
			}
		}
	};

	public final void postDispatch(int iAddCount) {
		if(mapEngine.mapController.destroyed)
			return;
		dispatchThread.addPermits(iAddCount);
	}


	public final void postLayerTask() {
		if(mapEngine.mapController.destroyed)
			return;
		layerThread.addPermits(1);
	}

	@Override
	public final void onMove(boolean boFastMove) {
		if(mapEngine == null || mapEngine.layerManager  == null)
			return;
		// Must come before layout so that the layers use the center matching the moved
		// centerPixel.
		mapEngine.projection.updateCenterGeo();
		mapEngine.layerManager.updateLayers();
		// One list is shared by all layers in the pass, so each layoutTiles call sees what earlier
		// layers added; the list is emptied afterwards.
		ArrayList<TileTypes.TileOffset> listTileInDomain = new ArrayList<TileTypes.TileOffset>();
		int iLayerSize;
		synchronized (mapEngine.layerManager.layerLock) {
			iLayerSize = mapEngine.layerManager.layers.size();
		}
		Layer layerPros;
		for (int iLayer = 0;iLayer < iLayerSize;iLayer++)
		{
			// A layer removed meanwhile shortens the list; the pass ends at its new size.
			synchronized (mapEngine.layerManager.layerLock) {
				if (iLayer >= mapEngine.layerManager.layers.size())
					break;
				layerPros = mapEngine.layerManager.layers.get(iLayer);
			}
			if(layerPros != null)
				layerPros.layoutTiles(listTileInDomain, boFastMove);
		}
		listTileInDomain.clear();

		if(mapEngine.mapController != null && mapEngine.mapController.getMapView() != null) {
			// postInvalidate may be called from a thread other than the UI thread.
			mapEngine.mapController.getMapView().postInvalidate();
			mapEngine.overlays.refresh();
		}
	}
	
	public final void release() {
		// Unregistering first stops further onMove calls before the threads are stopped.
		mapEngine.mapController.removeLayerListener(this);
		dispatchThread.shutdown();
		layerThread.stopAndJoin();
		dispatchTaskRunnable = null;
		layerTaskRunnable = null;
	}

	public final void reload() {
		onMove(false);
	}

	public final void stopLoad() {
		mapEngine.mapController.setTileLoading(false);
	}
	
	public final void refreshLayers() {
		final int iLayerSize = mapEngine.layerManager.layers.size();
		Layer layerPros;
		for (int iLayer = 0; iLayer < iLayerSize; iLayer++) {
			layerPros = mapEngine.layerManager.layers.get(iLayer);
			if (layerPros != null)
				layerPros.clearTiles();
		}
	}
}
