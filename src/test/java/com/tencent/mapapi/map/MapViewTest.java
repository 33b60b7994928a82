/*
 * Lays a MapView out at 512 by 512 pixels under Robolectric and checks tile fetching and caching,
 * camera moves and zooms, drawing of a route overlay, and the projection. Tests build maps through
 * laidOut, which records each map so tearDown destroys it even when an assertion fails. Tiles and
 * search answers come from background work, so the tests poll through await, which runs the main
 * looper between checks. StandInServer is started before each test and supplies both the tiles and
 * the route. Through tileColor it also gives the colour a tile must show. Storage is reported as
 * mounted, with free blocks on the root path, before any map is made.
 */
package com.tencent.mapapi.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.tencent.mapapi.route.QDriveRouteInfo;
import com.tencent.mapapi.route.QRouteSearchResult;
import com.tencent.stubs.StandInServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapViewTest {

	/**
	 * Coordinates are in millionths of a degree, as GeoPoint takes them, so 39908700 is 39.9087
	 * degrees of latitude.
	 */
	static final GeoPoint TIANANMEN = new GeoPoint(39908700, 116397500);

	Application app;
	/**
	 * Holds every map made by laidOut for tearDown to destroy. A test that destroys a map itself
	 * must clear this list, or tearDown destroys that map a second time.
	 */
	List<MapView> maps = new ArrayList<MapView>();

	@Before
	public void setUp() throws Exception {
		StandInServer.start();
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registers the root path with 100000 blocks, all of them free and available, so checks of
		// free space on it pass.
		ShadowStatFs.registerStats("/", 100000, 100000, 100000);
	}

	@After
	public void tearDown() {
		for (MapView map : maps) {
			map.destroy();
		}
	}

	private MapView laidOut() {
		MapView map = layOut(new MapView(app, "key"));
		maps.add(map);
		return map;
	}

	/**
	 * Measures with EXACTLY specs and lays the map out at 512 by 512, so every test has a known
	 * viewport whose middle pixel is (256, 256). It is static so QSearchTest can lay out a map
	 * that it tracks and destroys itself.
	 */
	static MapView layOut(MapView map) {
		map.measure(View.MeasureSpec.makeMeasureSpec(512, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(512, View.MeasureSpec.EXACTLY));
		map.layout(0, 0, 512, 512);
		return map;
	}

	/**
	 * Calls done repeatedly, running due main-looper tasks and sleeping 10 ms between calls, for
	 * at most 20 seconds. On timeout it returns without error, so the assertion that follows is
	 * what reports the failure.
	 */
	static void await(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!done.call() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/**
	 * Returns true once every tile the first layer wants to draw has a bitmap in the memory cache.
	 * Holding layer.lock keeps drawTiles from changing during the loop. An empty drawTiles gives
	 * false, because nothing has been asked for yet.
	 */
	private static boolean allTilesIn(MapView map) {
		TileLayer layer = (TileLayer) map.getMapContext().layers.get(0);
		synchronized (layer.lock) {
			for (TileTypes.TileImage tile : layer.drawTiles) {
				if (layer.tileCache.getBitmapInfo(tile.toString()) == null) {
					return false;
				}
			}
			return !layer.drawTiles.isEmpty();
		}
	}

	/**
	 * Makes the same walk as allTilesIn, but asks tileProvider.readTile for each tile instead of
	 * the memory cache. Unlike allTilesIn, it returns true when drawTiles is empty.
	 */
	private static boolean allTilesOnDisk(MapView map) {
		TileLayer layer = (TileLayer) map.getMapContext().layers.get(0);
		synchronized (layer.lock) {
			for (TileTypes.TileImage tile : layer.drawTiles) {
				if (!layer.tileProvider.readTile(tile)) {
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * Draws the whole view into a new 512 by 512 ARGB bitmap so single pixels can be read back.
	 * The NATIVE graphics mode makes those pixels real.
	 */
	private static Bitmap draw(MapView map) {
		Bitmap bitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
		map.draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * Copies requests before the loop, so the count is not taken over a list that loading may
	 * still be adding to. It counts only URLs that begin with "maptile.".
	 */
	private static int tilesAsked() {
		int n = 0;
		for (String url : new ArrayList<String>(StandInServer.requests)) {
			n += url.startsWith("maptile.") ? 1 : 0;
		}
		return n;
	}

	@Test
	public void tilesAroundTheCentreAreFetchedCachedAndDrawn() throws Exception {
		MapView map = laidOut();
		await(() -> allTilesIn(map));
		// The centre tile covers the view's middle pixel, and tileColor gives the colour
		// StandInServer serves for that tile's x, y and zoom, so pixel (256, 256) must show that
		// colour.
		TileTypes.TileImage centre = map.getMapContext().projection.getCenterTile();
		int colour = StandInServer.tileColor(centre.x, centre.y, centre.zoom);
		assertEquals(colour, draw(map).getPixel(256, 256));

		// a second map finds the tiles on disk and asks the tile host nothing; a tile is
		// written to disk after it is in memory, so the writes are waited for first
		await(() -> allTilesOnDisk(map));
		// The tile requests made so far. If the count changes after this point, the second map
		// asked the host for tiles.
		int asked = tilesAsked();
		map.destroy();
		maps.clear();
		MapView again = laidOut();
		await(() -> allTilesIn(again));
		assertEquals(colour, draw(again).getPixel(256, 256));
		assertEquals(asked, tilesAsked());
	}

	@Test
	public void centreMovesAndZoomsAsAsked() throws Exception {
		MapView map = laidOut();
		MapView.Controller controller = map.getController();
		controller.setCenter(TIANANMEN);
		GeoPoint centre = map.getMapContext().mapStatus.getCenter();
		// The tolerance of 2000 millionths allows 0.002 degrees between the asked and the actual
		// centre.
		assertEquals(TIANANMEN.getLatitudeE6(), centre.getLatitudeE6(), 2000);
		assertEquals(TIANANMEN.getLongitudeE6(), centre.getLongitudeE6(), 2000);

		GeoPoint station = new GeoPoint(39902900, 116427200);
		controller.animateTo(station);
		// Advances the looper clock by one second so the animation runs to its end before the
		// centre is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		centre = map.getMapContext().mapStatus.getCenter();
		assertEquals(station.getLatitudeE6(), centre.getLatitudeE6(), 2000);
		assertEquals(station.getLongitudeE6(), centre.getLongitudeE6(), 2000);

		assertTrue(controller.zoomIn());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// zoomOut returns the map to 10, so the starting level is 10 and zoomIn adds one level.
		// Once the animation has finished, the scale is back to exactly 1.
		assertEquals(11, controller.getZoomLevel());
		assertEquals(1.0f, map.getMapContext().mapStatus.getScale(), 0);
		assertTrue(controller.zoomOut());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(10, controller.getZoomLevel());
	}

	@Test
	public void routeOfASearchIsDrawnWhereTheProjectionPutsIt() throws Exception {
		QSearchTest.Answer answer = new QSearchTest.Answer();
		QSearch search = new QSearch((Context) app, "key", answer);
		QSearchTest.behindKeyCheck(search);
		search.driveRouteSearch("北京", "天安门", "北京", "王府井");
		QSearchTest.await(answer);
		List<GeoPoint> nodes = ((QDriveRouteInfo) ((QRouteSearchResult) answer.result).routeSearchResult).routeNodeList;

		MapView map = laidOut();
		map.getController().setCenter(TIANANMEN);
		// At zoom 8 the first two nodes project more than 100 pixels apart. The pixel samples
		// below assume that the first leg runs along a.y and the second along b.x.
		map.getMapContext().mapController.setZoomLevel(8);
		QRouteOverlay route = new QRouteOverlay(map);
		route.setRouteNodeList(nodes);
		map.getOverlays().add(route);
		Bitmap drawn = draw(map);
		Point a = map.getProjection().toPixels(nodes.get(0), null);
		Point b = map.getProjection().toPixels(nodes.get(1), null);
		assertTrue(b.x - a.x > 100);
		assertEquals(Color.BLUE, drawn.getPixel((a.x + b.x) / 2, a.y));
		assertEquals(Color.BLUE, drawn.getPixel(b.x, (b.y + map.getProjection().toPixels(nodes.get(2), null).y) / 2));

		// animateTo(2) centres the view on node 2, so after one second that node projects to the
		// middle pixel (256, 256), within one pixel.
		route.animateTo(2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Point centre = map.getProjection().toPixels(nodes.get(2), null);
		assertEquals(256, centre.x, 1);
		assertEquals(256, centre.y, 1);

		// a new node list, whose first entry is null and skipped, replaces the route drawn before
		draw(map);
		List<GeoPoint> rest = new ArrayList<GeoPoint>(nodes);
		rest.set(0, null);
		route.setRouteNodeList(rest);
		drawn = draw(map);
		// The nodes are projected again because the view has moved. The first leg must be gone,
		// and the second leg must still be blue.
		a = map.getProjection().toPixels(nodes.get(0), null);
		b = map.getProjection().toPixels(nodes.get(1), null);
		assertTrue(Color.BLUE != drawn.getPixel((a.x + b.x) / 2, a.y));
		assertEquals(Color.BLUE, drawn.getPixel(b.x, (b.y + centre.y) / 2));
	}

	@Test
	public void projectionRoundTripsAndTileIndicesWrap() {
		MapView map = laidOut();
		MapView.Projection projection = map.getProjection();
		Point p = projection.toPixels(TIANANMEN, null);
		GeoPoint back = projection.fromPixels(p.x, p.y);
		assertEquals(TIANANMEN.getLatitudeE6(), back.getLatitudeE6(), 1000);
		assertEquals(TIANANMEN.getLongitudeE6(), back.getLongitudeE6(), 1000);

		// The centre is 0.01 degrees east of the 180th meridian, so the left edge of the view lies
		// past it. The tile columns there must wrap to the last index, 2^(zoom+1)-1, instead of
		// going negative. For example, at zoomLevel 1 the indices run 0 to 3, and a column west of
		// 0 becomes 3.
		map.getController().setCenter(new GeoPoint(0, -179990000));
		MapProjection proj = map.getMapContext().projection;
		int last = (int) Math.pow(2, proj.zoomLevel + 1) - 1;
		boolean wrapped = false;
		for (TileTypes.TileOffset tile : proj.getVisibleTiles(proj.zoomLevel, 512, 512, 1f)) {
			assertTrue(tile.x >= 0 && tile.x <= last);
			wrapped |= tile.x == last;
		}
		assertTrue(wrapped);
	}
}
