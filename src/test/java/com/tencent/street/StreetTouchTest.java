/*
 * Drives a StreetView through touch events under Robolectric and checks the camera and the
 * overlays. load makes Recorder the listener of the shared StreetViewShow, builds the view for a
 * panorama id, and renders into RecordingGL10 until Recorder has seen the load. frames then keeps
 * rendering for a span of real time. OrbitCamera, StreetManager and StreetViewShow are singletons,
 * so tearDown detaches the view and destroys the show. The event time is advanced by hand so
 * timestamps keep increasing.
 */
package com.tencent.street;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;

import com.tencent.mapapi.map.GeoPoint;
import com.tencent.street.overlay.ItemizedOverlay;
import com.tencent.street.overlay.OverlayGroup;
import com.tencent.street.overlay.OverlayManager;
import com.tencent.street.overlay.OverlayModel;
import com.tencent.street.overlay.RoadNameOverlay;
import com.tencent.street.overlay.RoadOverlay;
import com.tencent.street.overlay.model.ArrowModel;
import com.tencent.street.overlay.model.ItemModel;
import com.tencent.street.overlay.model.RoadModel;
import com.tencent.street.overlay.model.RoadNameModel;
import com.tencent.stubs.RecordingGL10;
import com.tencent.stubs.StandInServer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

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
public class StreetTouchTest {

	Application app;
	StreetViewTest.Recorder recorder = new StreetViewTest.Recorder();
	RecordingGL10 gl = RecordingGL10.create();
	StreetView view;
	MapRenderer renderer;
	/**
	 * The timestamp for the next event, set to the uptime clock after load and advanced 20 ms per
	 * event.
	 */
	long time;

	@Before
	public void setUp() throws Exception {
		StandInServer.start();
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats("/", 100000, 100000, 100000);
	}

	@After
	public void tearDown() {
		if (view != null) {
			view.onDetachedFromWindow();
		}
		StreetViewShow.getInstance().destory();
	}

	private void load(String svid) throws Exception {
		StreetViewShow show = StreetViewShow.getInstance();
		// mListener is set on the singleton before the view exists, so the load event reaches
		// recorder. The assertion then requires that loading produced exactly one event.
		Field f = StreetViewShow.class.getDeclaredField("mListener");
		f.setAccessible(true);
		f.set(show, recorder);
		view = new StreetView(app, svid, show);
		renderer = StreetViewTest.show(view, gl, () -> recorder.events.toString().contains("loaded;"));
		assertEquals("loaded;", recorder.events.toString());
		time = android.os.SystemClock.uptimeMillis();
	}

	private void frames(int ms) throws Exception {
		// Keeps rendering frames until ms of wall-clock time have passed, so motion that continues
		// after a touch, such as a fling, can run on.
		long end = System.currentTimeMillis() + ms;
		StreetViewTest.waitFor(renderer, gl, () -> System.currentTimeMillis() > end);
	}

	private void touch(int action, float x, float y) {
		// Each event comes 20 ms after the previous one, with a down time 1000 ms earlier, so a
		// series of moves has a definite speed.
		time += 20;
		MotionEvent e = MotionEvent.obtain(time - 1000, time, action, x, y, 0);
		view.dispatchTouchEvent(e);
		e.recycle();
	}

	private void touch2(int action, float x0, float y0, float x1, float y1) {
		time += 20;
		MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		props[1].id = 1;
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		coords[0].x = x0;
		coords[0].y = y0;
		coords[1].x = x1;
		coords[1].y = y1;
		// The arguments after coords are meta state 0, button state 0, x and y precision 1, device
		// 0, edge flags 0, source 0 and flags 0. Pointer 1 has id 1.
		MotionEvent e = MotionEvent.obtain(time - 1000, time, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		view.dispatchTouchEvent(e);
		e.recycle();
	}

	private void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
		// Runs 400 ms of main-looper time after the up, so tap handling posted with a delay gets
		// to run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	@SuppressWarnings("unchecked")
	private static <T> List<T> field(Object o, Class<?> type, String name) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return (List<T>) f.get(o);
	}

	private List<OverlayGroup> groups() throws Exception {
		Field f = StreetManager.class.getDeclaredField("overlays");
		f.setAccessible(true);
		// Reads the groups of the OverlayManager held by the StreetManager singleton. Index 0
		// holds the road names, and index 1 holds the roads and arrows.
		return field(f.get(StreetManager.getInstance()), OverlayManager.class, "groups");
	}

	private ArrowModel arrow(String label) throws Exception {
		// Searches only group 1 and returns null when no arrow has the label.
		for (OverlayModel model : StreetTouchTest.<OverlayModel>field(groups().get(1), OverlayGroup.class, "models")) {
			if (((ArrowModel) model).label.equals(label)) {
				return (ArrowModel) model;
			}
		}
		return null;
	}

	/**
	 * Projects a vertex given in the model's own coordinates through its model matrix and the
	 * camera. It then flips y by the viewport height, because window y grows upward while touch y
	 * grows downward. For example, with a height of 800, a window y of 300 becomes a touch y of
	 * 500.
	 */
	private static float[] onScreen(OverlayModel model, Vertex v) throws Exception {
		Field f = OverlayModel.class.getDeclaredField("mModelMatrix");
		f.setAccessible(true);
		OrbitCamera camera = OrbitCamera.getInstance();
		float[] win = camera.projectToWindow(camera.multiplyModelView((float[]) f.get(model)), v);
		return new float[] { win[0], camera.getViewport()[3] - win[1] };
	}

	@Test
	public void dragTurnsTheViewAndASlowFlingKeepsTurning() throws Exception {
		load("P2");
		float yaw = OrbitCamera.getInstance().getYaw();
		touch(MotionEvent.ACTION_DOWN, 300, 400);
		// Steps of 6 px every 20 ms move leftward at 300 px per second. The yaw must change during
		// the drag and keep changing in the 300 ms after release. It must also settle within the
		// next 400 ms, which a further 100 ms of frames confirms.
		for (int x = 294; x >= 270; x -= 6) {
			touch(MotionEvent.ACTION_MOVE, x, 400);
		}
		touch(MotionEvent.ACTION_UP, 264, 400);
		float dragged = OrbitCamera.getInstance().getYaw();
		assertNotEquals(yaw, dragged, 0.01f);
		frames(300);
		float flung = OrbitCamera.getInstance().getYaw();
		assertNotEquals(dragged, flung, 0.01f);
		frames(400);
		float still = OrbitCamera.getInstance().getYaw();
		frames(100);
		assertEquals(still, OrbitCamera.getInstance().getYaw(), 0);
	}

	@Test
	public void pinchAndDoubleTapZoomWithinTheLevels() throws Exception {
		load("P2");
		float wide = OrbitCamera.getInstance().getFieldOfView();
		touch(MotionEvent.ACTION_DOWN, 200, 400);
		// The pointer index 1 is shifted into the action. The two fingers then spread from 60 px
		// apart to 2400 px apart, far beyond the zoom range.
		touch2(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 200, 400, 260, 400);
		touch2(MotionEvent.ACTION_MOVE, 200, 400, 460, 400);
		touch2(MotionEvent.ACTION_MOVE, 0, 400, 2400, 400);
		touch2(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 0, 400, 2400, 400);
		touch(MotionEvent.ACTION_UP, 0, 400);
		frames(50);
		float narrow = OrbitCamera.getInstance().getFieldOfView();
		assertTrue(narrow < wide);
		// the zoom stops at the last level however far the fingers go
		assertTrue(OrbitCamera.getInstance().isAtMaxZoom());
		assertEquals(0, OrbitCamera.getInstance().getZoomDeltaNext(), 0);

		// The second down comes 80 ms after the first up. This makes a double tap, which must
		// bring the field of view back to the widest value, within 0.5.
		touch(MotionEvent.ACTION_DOWN, 240, 400);
		touch(MotionEvent.ACTION_UP, 240, 400);
		time += 60;
		touch(MotionEvent.ACTION_DOWN, 240, 400);
		touch(MotionEvent.ACTION_UP, 240, 400);
		frames(600);
		assertEquals(wide, OrbitCamera.getInstance().getFieldOfView(), 0.5f);
	}

	@Test
	public void roadsNamesAndArrowsAreBuiltAndDrawn() throws Exception {
		load("P2");
		List<OverlayGroup> groups = groups();
		List<String> kinds = new ArrayList<String>();
		for (OverlayGroup group : groups) {
			for (OverlayModel model : StreetTouchTest.<OverlayModel>field(group, OverlayGroup.class, "models")) {
				kinds.add(model.getClass().getSimpleName());
			}
		}
		assertTrue(groups.get(0) instanceof RoadNameOverlay);
		assertTrue(groups.get(1) instanceof RoadOverlay);
		assertTrue(kinds.contains(RoadModel.class.getSimpleName()));
		assertTrue(kinds.contains(RoadNameModel.class.getSimpleName()));
		// The first ArrowModel must sit second to last, so P2's two arrows close the list.
		assertEquals(2, kinds.size() - kinds.indexOf(ArrowModel.class.getSimpleName()));
		int drawn = gl.count("glDrawElements");
		frames(50);
		// Across 50 ms of frames, at least one glDrawElements call must be added for each model.
		assertTrue(gl.count("glDrawElements") >= drawn + kinds.size());
	}

	@Test
	public void tapOnAnArrowStepsToTheNeighbour() throws Exception {
		load("P2");
		// A yaw of 90 faces the east arrow. A tap 0.8 units beside its centre, in the arrow's
		// model space, must miss, so the panorama stays P2.
		OrbitCamera.getInstance().setYaw(90);
		frames(50);
		ArrowModel east = arrow("东");
		float[] centre = onScreen(east, new Vertex(0, 0, -0.75f));
		float[] beside = onScreen(east, new Vertex(0.8f, 0, -0.75f));
		tap(beside[0], beside[1]);
		frames(300);
		assertEquals("P2", StreetManager.getInstance().getCurrentInfo().svid);

		recorder.events.setLength(0);
		// A tap on the arrow's centre walks to P3. P3 must load once and become the saved svid.
		tap(centre[0], centre[1]);
		StreetViewTest.waitFor(renderer, gl, () -> recorder.events.length() > 0
				&& "P3".equals(StreetManager.getInstance().getCurrentInfo().svid));
		assertEquals("loaded;", recorder.events.toString());
		assertEquals("P3", StreetView.getSavedSvid());

		// held for half a second, the west arrow steps two panoramas, past P2 to P1
		Field walking = MapRenderer.class.getDeclaredField("inWalkMode");
		walking.setAccessible(true);
		// Waits until the walk to P3 has ended, so the next touch is not taken during the walk.
		StreetViewTest.waitFor(renderer, gl, () -> !walking.getBoolean(renderer));
		OrbitCamera.getInstance().setYaw(270);
		frames(50);
		ArrowModel west = arrow("西");
		centre = onScreen(west, new Vertex(0, 0, -0.75f));
		recorder.events.setLength(0);
		// Both clocks move before the up: 400 ms of main-looper time for posted callbacks, and 500
		// ms of real sleep.
		touch(MotionEvent.ACTION_DOWN, centre[0], centre[1]);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		Thread.sleep(500);
		touch(MotionEvent.ACTION_UP, centre[0], centre[1]);
		// Waits until the current panorama is no longer P3, then requires P1 rather than the
		// neighbour P2.
		StreetViewTest.waitFor(renderer, gl, () -> recorder.events.length() > 0
				&& !"P3".equals(StreetManager.getInstance().getCurrentInfo().svid));
		assertEquals("P1", StreetManager.getInstance().getCurrentInfo().svid);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void roadNameIsWhiteTextWithADarkOutline() throws Exception {
		load("P2");
		RoadNameModel name = null;
		// Keeps the last RoadNameModel of group 0 and renders its label texture at index 0. Pure
		// white pixels count as text, and opaque pixels with red below 64 count as outline. The
		// text must outnumber the outline.
		for (OverlayModel model : StreetTouchTest.<OverlayModel>field(groups().get(0), OverlayGroup.class, "models")) {
			name = model instanceof RoadNameModel ? (RoadNameModel) model : name;
		}
		Method texture = RoadNameModel.class.getDeclaredMethod("getTextureBm", int.class);
		texture.setAccessible(true);
		Bitmap label = (Bitmap) texture.invoke(name, 0);
		int white = 0, dark = 0;
		for (int x = 0; x < label.getWidth(); x++) {
			for (int y = 0; y < label.getHeight(); y++) {
				int pixel = label.getPixel(x, y);
				white += pixel == Color.WHITE ? 1 : 0;
				dark += Color.alpha(pixel) > 128 && Color.red(pixel) < 64 ? 1 : 0;
			}
		}
		assertTrue(dark > 0);
		assertTrue(white > dark);
	}

	/**
	 * An ItemModel with a blank square icon of the given size. Its UID includes the size, so the
	 * two markers have different UIDs. onTap counts each hit that the superclass reports.
	 */
	static final class Marker extends ItemModel {
		int taps;

		Marker(GeoPoint at, final int size) {
			super(at.getLatitudeE6(), at.getLongitudeE6(), new IItemMarkerAdapter() {
				public Bitmap getMarker(int state) { return Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888); }
				public String getMarkerUID() { return "marker" + size; }
				public int getMarkerWidth() { return size; }
				public int getMarkerHeight() { return size; }
				public void onGetMarker(boolean success) { }
			});
		}

		@Override
		public boolean onTap(float x, float y) {
			boolean hit = super.onTap(x, y);
			taps += hit ? 1 : 0;
			return hit;
		}
	}

	@Test
	public void appMarkersAreDrawnAndTapped() throws Exception {
		// 30 m east of P2, a small marker over a large one
		GeoPoint east = CoordinateUtil.mercatorToGeo((int) (StandInServer.panoX(1) + 30), (int) StandInServer.panoY(1));
		Marker large = new Marker(east, 256);
		Marker marker = new Marker(east, 32);
		// The overlay is set on recorder before load and the yaw faces east, so both markers are
		// in view from the first frames. The assertion below shows the overlay ends up among
		// StreetManager's groups.
		recorder.overlay = new ItemizedOverlay();
		recorder.overlay.addItem(large);
		recorder.overlay.addItem(marker);
		OrbitCamera.getInstance().setYaw(90);
		load("P2");
		assertTrue(groups().contains(recorder.overlay));
		assertTrue(gl.count("glOrthof") > 0);
		Field wx = ItemModel.class.getDeclaredField("mWinX");
		Field wy = ItemModel.class.getDeclaredField("mWinY");
		wx.setAccessible(true);
		wy.setAccessible(true);
		float x = wx.getFloat(marker);
		// a marker is placed where its position projects, whatever the size of its icon
		assertEquals(x, wx.getFloat(large), 0.1f);
		assertEquals(wy.getFloat(marker), wy.getFloat(large), 0.1f);
		// mWinY counts from the bottom, so it is flipped by the viewport height. The tap is then
		// moved 16 px up, half the small icon's 32 px.
		float y = OrbitCamera.getInstance().getViewport()[3] - wy.getFloat(marker) - 16;
		// A tap 20 px to the right lies outside the 32-px icon, whose half-width is 16, and must
		// not count. Only the small marker's count is checked.
		tap(x + 20, y);
		assertEquals(0, marker.taps);
		tap(x, y);
		assertEquals(1, marker.taps);
	}

	@Test
	public void yawWrapsAndBearingsFold() {
		OrbitCamera camera = OrbitCamera.getInstance();
		camera.setYaw(350);
		// A yaw of 350 plus 30 wraps to 20.
		camera.addYaw(30);
		assertEquals(20, camera.getYaw(), 0.001);
		// A change of 10 in the third argument gives a bearing of 90, and a change of -10 in the
		// fourth gives 180.
		assertEquals(90, GeoUtils.bearing(0, 0, 10, 0), 1e-9);
		assertEquals(180, GeoUtils.bearing(0, 0, 0, -10), 1e-9);
		// angleDiff folds angles to the nearest multiple of 360. 350 is 10 short of 360, and -370
		// is 10 past -360, so both give 10.
		assertEquals(10, GeoUtils.angleDiff(350), 1e-9);
		assertEquals(10, GeoUtils.angleDiff(-370), 1e-9);
		assertEquals("东南", GeoUtils.getDirectionText(130));
		// 33 is just over 32, so the next power of two is 64.
		assertEquals(64, GeoUtils.nextPowerOfTwo(33));
		assertFalse(camera.isAtMaxZoom());
	}
}
