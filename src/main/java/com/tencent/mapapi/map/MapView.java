/*
 * Wraps a MapEngine: layout sizes go to MapStatus.setSize, onDraw goes to drawOverlay and destroy
 * goes to release. Projection converts between GeoPoint and view pixels using the current scale,
 * and Controller forwards moves and zooms to the animator or to MapStatus. destroy is the only
 * path to MapEngine.release.
 */
package com.tencent.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.view.View;

import java.util.List;

/**
 * 显示地图瓦片和覆盖物的视图.
 */
public class MapView extends View {
	private final String appKey;
	private final MapEngine engine;
	private final Projection projection = new Projection();
	private final Controller controller = new Controller();

	public MapView(Context context, String appKey) {
		super(context);
		// A null key is stored as an empty string.
		this.appKey = appKey == null ? "" : appKey;
		this.engine = new MapEngine(context, this);
	}

	/**
	 * 屏幕坐标与经纬度的转换
	 */
	public final class Projection {
		/**
		 * @param out 为null时新建
		 */
		public Point toPixels(GeoPoint geo, Point out) {
			MapProjection p = engine.projection;
			PointF view = p.geoToViewPixel(geo, p.zoomLevel);
			Point center = p.getViewCenter();
			float scale = engine.mapStatus.getScale();
			if (out == null) {
				out = new Point();
			}
			// Scales the offset from the view centre to match the canvas scaling in drawOverlay.
			// With centre (256, 256), view pixel (300, 256) and scale 1.5, x is 256 + 44 * 1.5 =
			// 322.
			out.x = Math.round(center.x + (view.x - center.x) * scale);
			out.y = Math.round(center.y + (view.y - center.y) * scale);
			return out;
		}

		public GeoPoint fromPixels(int x, int y) {
			MapProjection p = engine.projection;
			Point center = p.getViewCenter();
			float scale = engine.mapStatus.getScale();
			// The inverse of toPixels: the offset is divided by scale, so 322 at scale 1.5 maps
			// back to 300 before pixelToGeo.
			return p.pixelToGeo(new PointF(center.x + (x - center.x) / scale, center.y + (y - center.y) / scale), p.zoomLevel);
		}
	}

	/**
	 * 移动和缩放地图
	 */
	public final class Controller {
		public void animateTo(GeoPoint point) {
			engine.animator.animateTo(point, null, null);
		}

		public void setCenter(GeoPoint point) {
			engine.mapController.setCenter(point);
		}

		public boolean zoomIn() {
			return engine.animator.zoomBy(1);
		}

		public boolean zoomOut() {
			return engine.animator.zoomOutBy(1);
		}

		public int getZoomLevel() {
			return engine.mapStatus.getZoomLevel();
		}
	}

	public Projection getProjection() {
		return projection;
	}

	public Controller getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return engine.overlays;
	}

	MapEngine getMapContext() {
		return engine;
	}

	public String getAppKey() {
		return appKey;
	}

	/**
	 * True only once the key service has accepted the key.
	 */
	public boolean isAppKeyAvailable() {
		// Reads the volatile status; TRYING and FAIL both give false.
		return LoadStatus.status == LoadStatus.KeyStatus.SUCCESS;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Each new size reaches the engine, which reinitialises its scales and notifies the
		// layers.
		engine.mapStatus.setSize(w, h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		engine.drawOverlay(canvas, getDrawingTime());
	}

	public void destroy() {
		engine.release();
	}
}
