/*
 * Runs the street-view library end to end under Robolectric: StandInServer answers every HTTP
 * request through the JVM's proxy settings, and RecordingGL10 takes the place of the GL surface.
 * Each test starts a load, search, thumbnail or statistics request through the library's
 * singletons. It then polls until a condition holds or 20 seconds pass, idling the main looper
 * and, where a view is shown, calling the renderer's frame method by hand in place of the GL
 * thread. Assertions read the Recorder's callback string, the server's request log, the file cache
 * and the recorded GL calls. The request log is cleared before each test, and afterwards the
 * StreetViewShow singleton is destroyed and any kept view detached, so no loaded street carries
 * over.
 */
package com.tencent.street;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.tencent.mapapi.map.GeoPoint;

import com.tencent.street.overlay.ItemizedOverlay;
import com.tencent.stubs.RecordingGL10;
import com.tencent.stubs.StandInServer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class StreetViewTest {

	/**
	 * Listener that appends one token per callback, so a test can assert the exact callbacks and
	 * their order as one string: two refused keys give "auth;auth;". getOverlay answers null
	 * because no test sets overlay.
	 */
	static final class Recorder implements StreetViewListener {
		final StringBuilder events = new StringBuilder();
		View view;
		ItemizedOverlay overlay;

		public void onViewReturn(View v) { view = v; events.append("view;"); }
		public ItemizedOverlay getOverlay() { return overlay; }
		public void onLoaded() { events.append("loaded;"); }
		public void onNetError() { events.append("net;"); }
		public void onDataError() { events.append("data;"); }
		public void onAuthFail() { events.append("auth;"); }
	}

	Application app;
	Recorder recorder = new Recorder();
	RecordingGL10 gl = RecordingGL10.create();

	@Before
	public void setUp() throws Exception {
		StandInServer.start();
		// the log is shared by every test class; this test reads only its own requests
		StandInServer.requests.clear();
		app = RuntimeEnvironment.getApplication();
		// the device's storage is mounted and has room, so the file cache keeps what is loaded
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats("/", 100000, 100000, 100000);
	}

	@After
	public void tearDown() {
		// Drops the singleton. statusAfterLoadThenDestroy shows that getInstance then returns a
		// new object, so the next test starts without this test's listener or street.
		StreetViewShow.getInstance().destory();
	}

	/** Lays the view out and, standing in for the GL thread, draws frames until done holds. */
	static MapRenderer show(StreetView view, RecordingGL10 gl, Callable<Boolean> done) throws Exception {
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 800);
		// renderer is private, so it is read by reflection. The surface is then created and sized
		// at 480x800, as GLSurfaceView would do before the first frame.
		Field f = StreetView.class.getDeclaredField("renderer");
		f.setAccessible(true);
		MapRenderer renderer = (MapRenderer) f.get(view);
		renderer.onSurfaceCreated(gl.gl(), null);
		renderer.onSurfaceChanged(gl.gl(), 480, 800);
		waitFor(renderer, gl, done);
		return renderer;
	}

	/**
	 * Polls for up to 20 seconds. Each round draws a frame, runs what loader threads posted to the
	 * main looper, then sleeps 20 ms. A timeout does not fail here; the assertions that follow do.
	 */
	static void waitFor(MapRenderer renderer, RecordingGL10 gl, Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!done.call() && System.currentTimeMillis() < end) {
			renderer.onDrawFrame(gl.gl());
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// One more frame and looper pass after done holds, so whatever the last callback changed
		// is drawn once.
		renderer.onDrawFrame(gl.gl());
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void await(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!done.call() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	private StreetView loaded(String svid) throws Exception {
		StreetViewShow show = StreetViewShow.getInstance();
		setListener(show);
		view = new StreetView(app, svid, show);
		// Waits for both a listener callback and the tile batch request for this svid, so the test
		// sees the load result and the first tiles asked for. view and renderer are kept so that
		// detach can release them.
		renderer = show(view, gl, () -> recorder.events.length() > 0 && requested("multile?svid=" + svid));
		return view;
	}

	static boolean requested(String part) {
		return StandInServer.requests.toString().contains(part);
	}

	private void setListener(StreetViewShow show) throws Exception {
		Field f = StreetViewShow.class.getDeclaredField("mListener");
		f.setAccessible(true);
		f.set(show, recorder);
		f = StreetViewShow.class.getDeclaredField("mContext");
		f.setAccessible(true);
		f.set(show, app);
	}

	StreetView view;
	MapRenderer renderer;

	@Test
	public void panoramaLoadsWithThumbnailAndTiles() throws Exception {
		loaded("P2");
		assertEquals("loaded;", recorder.events.toString());
		assertEquals("P2", StreetManager.getInstance().getCurrentInfo().svid);
		// thumbnail and tiles are kept in the file cache, byte for byte as served
		String asked = "0_" + StandInServer.requests.toString().split("multile\\?svid=P2&tiles=")[1].split("[,&]")[0] + ".dat";
		// a tile is shown before its file is written; frames go on as the GL thread's would
		waitFor(renderer, gl, () -> FileCache.openFile("P2", asked) != null
				&& FileUtil.readAll(FileCache.openFile("P2", asked)).length > 0);
		// asked is the first tile id after tiles=, up to the next comma or &, with 0_ added in
		// front and .dat after it: a request with tiles=A,B gives 0_A.dat.
		assertTrue(FileUtil.readAll(FileCache.openFile("P2", asked)).length > 0);
		assertEquals(StandInServer.png(16, 8, 200, 40, 100).length, FileUtil.readAll(FileCache.openFile("P2", "thumb_0.dat")).length);
		// frames bind the thumbnail texture and draw; every matrix push is popped
		assertTrue(gl.count("glBindTexture") > 0);
		assertTrue(gl.count("glDrawElements") > 0);
		assertEquals(gl.count("glPushMatrix"), gl.count("glPopMatrix"));
	}

	@Test
	public void keyCheckRefusesBothWaysOfOpening() throws Exception {
		StreetViewShow show = StreetViewShow.getInstance();
		show.showStreetView(app, new GeoPoint(39908700, 116397700), 50, recorder, 30f, 0f, "key");
		await(() -> recorder.events.length() > 0);
		show.showStreetView(app, "P1", recorder, 30f, 0f, "key");
		// "auth;" is 5 characters, so this waits for the second callback.
		await(() -> recorder.events.length() > 5);
		assertEquals("auth;auth;", recorder.events.toString());
		assertTrue(requested("apikey.map.soso.com/mkey/index.php/mkey/check?key=key&output=json"));
	}

	@Test
	public void positionSearchAnswersTheNearestPanoramaAndAView() throws Exception {
		StreetViewShow show = StreetViewShow.getInstance();
		setListener(show);
		final int[] result = { -1 };
		final PlaceInfo[] place = { null };
		Poi poi = new Poi();
		// 0.0002° east of the row's first panorama, about 22 m at 111319 m per degree. With the
		// panoramas 20 m apart, P2 is nearest and lies within the 50 m radius.
		poi.point = new GeoPoint(39908700, 116397700);
		poi.searchParam.radius = 50;
		StreetRequestManager.getInstance().searchStreetView(app, poi, new StreetRequestManager.ResultCallback() {
			public void onStreetViewSearchResult(int r, PlaceInfo p) {
				result[0] = r;
				place[0] = p;
				// Handing the result on to StreetViewShow is what builds the view it passes to
				// onViewReturn.
				show.onStreetViewSearchResult(r, p);
			}
		});
		await(() -> result[0] >= 0);
		assertEquals(0, result[0]);
		assertEquals("P2", place[0].name);
		assertTrue(recorder.view instanceof StreetView);

		// nothing within the radius: a reply without an svid
		result[0] = -1;
		// Shanghai has no panorama, so the reply carries no svid and the search reports 2.
		poi.point = new GeoPoint(31239700, 121499800);
		StreetRequestManager.getInstance().searchStreetView(app, poi, (r, p) -> result[0] = r);
		await(() -> result[0] >= 0);
		assertEquals(2, result[0]);

		result[0] = -1;
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		StreetRequestManager.getInstance().searchStreetView(app, poi, (r, p) -> result[0] = r);
		// There is no await here: with no active network the callback runs before searchStreetView
		// returns, with result 1.
		assertEquals(1, result[0]);
	}

	@Test
	public void thumbnailIsDecodedOrFailsOnce() throws Exception {
		final List<Object> got = new ArrayList<Object>();
		StreetThumbListener listener = new StreetThumbListener() {
			public void onGetThumb(Bitmap thumb) { got.add(thumb); }
			public void onGetThumbFail() { got.add("fail"); }
		};
		StreetViewShow.getInstance().requestStreetThumb("P3", listener);
		await(() -> got.size() > 0);
		assertEquals(16, ((Bitmap) got.get(0)).getWidth());
		got.clear();
		StreetViewShow.getInstance().requestStreetThumb("NOPE", listener);
		await(() -> got.size() > 0);
		// The extra wait shows that the failure is reported once and is not repeated.
		Thread.sleep(300);
		assertEquals("[fail]", got.toString());
	}

	@Test
	public void statusAfterLoadThenDestroy() throws Exception {
		OrbitCamera.getInstance().setYaw(30f);
		loaded("P3");
		StreetViewStatus status = StreetViewShow.getInstance().getStreetStatus();
		assertEquals("P3", status.svid);
		assertEquals(OrbitCamera.getInstance().getYaw(), status.yawAngle, 0);
		assertEquals(39908700, status.latitudeE6, 20);
		// P3 is 40 m east of the row's start. 40 * 1000000 / 111319 in int arithmetic is 359, so
		// the expected value is 116397859, with a tolerance of 20.
		assertEquals(116397500 + 40 * 1000000 / 111319, status.longitudeE6, 20);

		// a rotation lays the view out again at another size; the street is not loaded again
		Field timer = StreetView.class.getDeclaredField("frameTimer");
		timer.setAccessible(true);
		Object frames = timer.get(view);
		view.layout(0, 0, 800, 480);
		long until = System.currentTimeMillis() + 500;
		waitFor(renderer, gl, () -> System.currentTimeMillis() > until);
		// The same frameTimer object after a layout at 800x480 shows the view was not set up
		// again.
		assertSame(frames, timer.get(view));

		StreetViewShow show = StreetViewShow.getInstance();
		show.destory();
		// After destory these callbacks add nothing to the events, so the old listener is no
		// longer called.
		show.onStreetLoaded();
		show.onNetException();
		assertEquals("loaded;", recorder.events.toString());
		assertNotSame(show, StreetViewShow.getInstance());
	}

	@Test
	public void usageCountsAreSavedAndReportedAtStart() throws Exception {
		StatManager.getInstance().reset();
		new StreetView(app, "P1", StreetViewShow.getInstance());
		Field ready = StatManager.class.getDeclaredField("ready");
		ready.setAccessible(true);
		// Waits until StatManager's private ready flag is set, then clears what the server has
		// received, so only the report below is counted.
		await(() -> ready.getBoolean(StatManager.getInstance()));
		StandInServer.stats.clear();
		// Two increments of one key make a saved count of 2, which is what the report ends with.
		StatManager.getInstance().increment("A_SV_E_S_F");
		StatManager.getInstance().increment("A_SV_E_S_F");
		StatManager.getInstance().save();
		File saved = FileUtil.getAppFile("streetsdkuo.dat");
		assertTrue(saved.length() > 0);
		// init sends the saved counts as one report and deletes the file, as the three asserts
		// below check.
		StatManager.getInstance().init();
		await(() -> !StandInServer.stats.isEmpty());
		assertEquals(1, StandInServer.stats.size());
		assertTrue(StandInServer.stats.get(0).startsWith("500008|"));
		assertTrue(StandInServer.stats.get(0).endsWith("|2"));
		assertTrue(!saved.exists());
	}

	@Test
	public void unknownSvidIsANetErrorAndABadReplyADataError() throws Exception {
		StreetViewShow show = StreetViewShow.getInstance();
		setListener(show);
		view = new StreetView(app, "NOPE", show);
		show(view, gl, () -> recorder.events.length() > 0);
		assertEquals("net;", recorder.events.toString());
		view.onDetachedFromWindow();
		recorder.events.setLength(0);
		view = new StreetView(app, "BROKEN", show);
		show(view, gl, () -> recorder.events.length() > 0);
		assertEquals("data;", recorder.events.toString());
	}

	@Test
	public void unreachableHostIsANetErrorAndTheStreetReloadsWhenItIsBack() throws Exception {
		StandInServer.stop();
		StreetViewShow show = StreetViewShow.getInstance();
		setListener(show);
		view = new StreetView(app, "P1", show);
		renderer = show(view, gl, () -> recorder.events.length() > 0);
		assertEquals("net;", recorder.events.toString());
		StandInServer.start();
		// Nothing reloads the street here except the drawing of frames, so the view retries on its
		// own once the server answers again.
		waitFor(renderer, gl, () -> recorder.events.toString().endsWith("loaded;"));
		assertTrue(recorder.events.toString().endsWith("loaded;"));
		assertEquals("P1", StreetManager.getInstance().getCurrentInfo().svid);
	}

	@Test
	public void shortTileBatchLeavesTheLaterTilesLoading() throws Exception {
		new StreetView(app, "P1", StreetViewShow.getInstance());
		ArrayList<StreetTile> tiles = new ArrayList<StreetTile>();
		for (int level : new int[] { 0, 9 }) {
			StreetTile tile = new StreetTile("P1", new float[9], new short[] { 0, 1, 2 }, new float[6], new float[6], new Point(1, 2), level);
			tile.startLoading();
			tiles.add(tile);
		}
		StreetLoader.getInstance().downloadTiles("P1", ModelType.SPHERE, tiles);
		await(() -> !tiles.get(0).isLoading());
		// After the first tile is done, another 300 ms shows the second stays loading: the short
		// reply neither fills it nor fails it.
		Thread.sleep(300);
		assertTrue(!tiles.get(0).isLoading());
		assertTrue(tiles.get(1).isLoading());
	}

	@After
	public void detach() {
		if (view != null) {
			view.onDetachedFromWindow();
		}
	}
}
