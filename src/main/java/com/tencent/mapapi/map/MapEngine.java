/*
 * Builds one base PreviewTileLayer backed by a memory TileCache and a TileDiskCache, puts the key
 * check on the dispatch list and starts the scheduler. MapView forwards size, drawing and destroy
 * here. Every MapStatus change of size, zoom or centre calls each LayerListener, and drawOverlay
 * paints the visible layers under layerLock and then the overlays. layerLock guards layers and
 * dispatchLock guards dispatchTasks, and release tears both down after marking the status
 * destroyed.
 */
package com.tencent.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Owns a map's projection, tile layers, scheduler, overlays and animator. The view state (size,
 * zoom, scale, centre) has one holder, reached as mapController, mapStatus and msgQueue.
 */
final class MapEngine {

	/**
	 * 投影所需的视图属性
	 */
	interface MapViewProperty {
		int getWidth();

		int getHeight();

		int getZoomLevel();
	}

	/**
	 * The view state. Zoom and centre live in the projection; a change moves every layer.
	 */
	final class MapStatus implements MapViewProperty {
		private int width = 0;
		private int height = 0;
		private float scale = 1.0f;
		boolean showPreview = true;
		/**
		 * Set first in release; volatile so that a move running on another thread stops notifying.
		 */
		volatile boolean destroyed = false;
		boolean animating = false;
		/**
		 * Copy-on-write, so move can iterate while listeners are added or removed.
		 */
		private final List<LayerListener> listeners = new CopyOnWriteArrayList<LayerListener>();

		public int getWidth() {
			return width;
		}

		public int getHeight() {
			return height;
		}

		int getScreenWidth() {
			return width;
		}

		int getScreenHeight() {
			return height;
		}

		public int getZoomLevel() {
			return projection.zoomLevel;
		}

		int getMaxZoom() {
			return projection.maxZoom;
		}

		int getMinZoom() {
			return projection.minZoom;
		}

		int getMinZoomLevel() {
			return projection.minZoom;
		}

		float getScale() {
			return scale;
		}

		GeoPoint getCenter() {
			return projection.getCenterGeoPoint();
		}

		MapView getMapView() {
			return mapView;
		}

		/**
		 * Multiplies the map scale by factor; each doubling or halving becomes a zoom level, within
		 * the projection's range.
		 */
		void setZoomLevel(double factor) {
			// Each loop halves or doubles s one level at a time while the range allows. With scale
			// 1 and factor 2.5, s is halved once to 1.25 and zoom rises by one; with factor 0.4, s
			// doubles once to 0.8 and zoom drops by one. At maxZoom, s stays at 2 or above.
			float s = (float) (scale * factor);
			int zoom = projection.zoomLevel;
			while (s >= 2.0f - 1e-4f && zoom < projection.maxZoom) {
				s /= 2.0f;
				zoom++;
			}
			while (s <= 0.5f + 1e-4f && zoom > projection.minZoom) {
				s *= 2.0f;
				zoom--;
			}
			// Snaps float drift, such as 0.99999 after repeated steps, back to exactly 1.
			if (Math.abs(s - 1.0f) < 1e-4f) {
				s = 1.0f;
			}
			scale = s;
			if (zoom != projection.zoomLevel) {
				// updateCenterGeo runs while zoomLevel still holds the old level and refreshCenter
				// runs after the new one is set, so each call reads the level it belongs with.
				projection.updateCenterGeo();
				projection.zoomLevel = zoom;
				projection.refreshCenter();
			}
			// Listeners are told even when the level stays the same, because the scale has
			// changed.
			move();
		}

		void setCenter(GeoPoint center) {
			projection.centerPixel = projection.geoToPixel(center, projection.zoomLevel);
			// The centre pixel is computed at the current zoom and wrapped before the geo centre
			// is refreshed from it.
			projection.wrapPixelOrigin();
			projection.updateCenterGeo();
			move();
		}

		void setAnimating(boolean animating) {
			this.animating = animating;
		}

		void setTileLoading(boolean loading) {
			// suspended stops loadNextTile from taking tiles; the queues themselves are kept.
			synchronized (layerLock) {
				for (Layer layer : layers) {
					layer.suspended = !loading;
				}
			}
		}

		void addLayerListener(LayerListener listener) {
			listeners.add(listener);
		}

		void removeLayerListener(LayerListener listener) {
			listeners.remove(listener);
		}

		void setSize(int w, int h) {
			width = w;
			height = h;
			projection.initScales();
			move();
		}

		private void move() {
			// A width of 0 means the view has not been laid out yet, so no listener hears of moves
			// made before layout.
			if (destroyed || width == 0) {
				return;
			}
			for (LayerListener listener : listeners) {
				listener.onMove(false);
			}
		}
	}

	/**
	 * The app's overlays, drawn after the tiles. refresh drops cached route paths after a move.
	 */
	static final class OverlayList extends CopyOnWriteArrayList<Overlay> {
		void refresh() {
			for (Overlay overlay : this) {
				if (overlay instanceof QRouteOverlay) {
					((QRouteOverlay) overlay).clearPath();
				}
			}
		}
	}

	/**
	 * Tile addresses: type, then x_y_zoom for each tile of the batch.
	 */
	static final class TileUrl extends Transformation {
		@Override
		public String format(int type, int... args) {
			StringBuilder url = new StringBuilder("http://maptile.map.soso.com/tiles?type=").append(type).append("&tiles=");
			// args are read as x, y, zoom triples, and a trailing incomplete triple is ignored;
			// args 3, 5, 12, 4, 5, 12 give tiles 3_5_12,4_5_12.
			for (int i = 0; i + 2 < args.length; i += 3) {
				if (i > 0) {
					url.append(",");
				}
				url.append(args[i]).append("_").append(args[i + 1]).append("_").append(args[i + 2]);
			}
			return url.toString();
		}

		@Override
		public Transformation deepCopy() {
			// The class holds no state, so a fresh instance is a full copy.
			return new TileUrl();
		}
	}

	/**
	 * mapStatus and msgQueue are the same object as mapController, and layerManager is this
	 * engine, so every one of these names reaches one shared state.
	 */
	final MapStatus mapController = new MapStatus();
	final MapStatus mapStatus = mapController;
	final MapStatus msgQueue = mapController;
	final MapEngine layerManager = this;
	final MapProjection projection = new MapProjection(mapController);
	final ArrayList<Layer> layers = new ArrayList<Layer>();
	/**
	 * Zero-length arrays serve only as monitors for layers and dispatchTasks.
	 */
	final byte[] layerLock = new byte[0];
	final ArrayList<DispatchTask> dispatchTasks = new ArrayList<DispatchTask>();
	final byte[] dispatchLock = new byte[0];
	final OverlayList overlays = new OverlayList();
	final MapAnimator animator = new MapAnimator();
	/**
	 * Not final: it is created after the base layer is in layers, and notifyDownloader checks it
	 * for null.
	 */
	TileLayerScheduler layerScheduler;
	private final MapView mapView;

	MapEngine(Context context, MapView view) {
		this.mapView = view;
		// sized again once the view is laid out
		projection.initScales();
		// Only the first map in the process hands its context on; see LoadStatus.init.
		LoadStatus.init(context);
		PreviewTileLayer base = new PreviewTileLayer();
		base.layerName = "base";
		base.filter = new TileUrl();
		// Tiles are looked up on disk first and fetched from the network when missing.
		base.deferDownloads = true;
		base.tileCache = new TileCache(64, false, 0);
		base.tileProvider = new TileDiskCache(context, base);
		// Links the disk provider to the memory cache; PreviewTileLayer.releaseTiles unlinks it.
		base.tileProvider.setTileManager(base.tileCache);
		base.setLayerManager(this);
		// Runs before the layer is added to layers, because it replaces queueLock.
		base.initTileLists();
		base.enabled = true;
		layers.add(base);
		animator.setMapContext(this);
		layerScheduler = new TileLayerScheduler(this);
		LoadResultParser keyCheck = new LoadResultParser(LoadStatus.encodeKey(view.getAppKey()));
		// The key check reports to the shared MapStatus.
		keyCheck.listener = mapStatus;
		synchronized (dispatchLock) {
			// Added under dispatchLock before the scheduler is asked to run the dispatch list.
			dispatchTasks.add(keyCheck);
		}
		layerScheduler.postDispatch(1);
	}

	String getTileSource() {
		return mapView.getAppKey();
	}

	/**
	 * Called before a new layout: tiles drawn so far are kept as fallbacks.
	 */
	void updateLayers() {
		// Runs every layer's collectDrawables under layerLock, so no draw sees a half-moved list.
		synchronized (layerLock) {
			for (Layer layer : layers) {
				layer.collectDrawables();
			}
		}
	}

	/**
	 * Draws the tiles at the current scale around the view centre, then the overlays.
	 */
	void drawOverlay(Canvas canvas, long when) {
		// Without a centre there is nothing to place, so nothing is drawn.
		if (projection.centerPixel == null) {
			return;
		}
		PointF focus = new PointF(projection.getViewCenter());
		canvas.save();
		// Only the tiles are scaled around the view centre; overlays draw after restore and get
		// the scale from Projection.toPixels instead.
		canvas.scale(mapStatus.getScale(), mapStatus.getScale(), focus.x, focus.y);
		synchronized (layerLock) {
			for (Layer layer : layers) {
				if (layer.visible) {
					layer.drawOverlay(canvas);
				}
			}
		}
		canvas.restore();
		// Overlays draw in list order with shadow false, and their return values are ignored.
		for (Overlay overlay : overlays) {
			overlay.draw(canvas, mapView, false, when);
		}
	}

	void release() {
		// The status is marked destroyed before anything is torn down, so move stops notifying
		// layers that are about to lose their tiles.
		mapController.destroyed = true;
		animator.destroy();
		layerScheduler.release();
		synchronized (dispatchLock) {
			for (DispatchTask task : dispatchTasks) {
				// Listeners are detached first, so a late task result does not reach a released
				// map.
				task.clearListener();
			}
			dispatchTasks.clear();
		}
		synchronized (layerLock) {
			for (Layer layer : layers) {
				layer.releaseTiles();
			}
			layers.clear();
		}
	}
}
