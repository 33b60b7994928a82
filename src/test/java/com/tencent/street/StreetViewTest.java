package com.tencent.street;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;

import com.tencent.street.overlay.ItemizedOverlay;
import com.tencent.stubs.RecordingGL10;
import com.tencent.stubs.StandInServer;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StreetViewTest {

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
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		StreetViewShow.getInstance().destory();
	}

	/** Lays the view out and, standing in for the GL thread, draws frames until done holds. */
	static MapRenderer show(StreetView view, RecordingGL10 gl, Callable<Boolean> done) throws Exception {
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 800);
		Field f = StreetView.class.getDeclaredField("renderer");
		f.setAccessible(true);
		MapRenderer renderer = (MapRenderer) f.get(view);
		renderer.onSurfaceCreated(gl.gl(), null);
		renderer.onSurfaceChanged(gl.gl(), 480, 800);
		waitFor(renderer, gl, done);
		return renderer;
	}

	static void waitFor(MapRenderer renderer, RecordingGL10 gl, Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!done.call() && System.currentTimeMillis() < end) {
			renderer.onDrawFrame(gl.gl());
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		renderer.onDrawFrame(gl.gl());
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void panoramaLoadsWithThumbnailAndTiles() throws Exception {
		StreetViewShow show = StreetViewShow.getInstance();
		StreetView view = new StreetView(app, "P2", show);
		showListener(show);
		show(view, gl, () -> recorder.events.toString().contains("loaded;") && StandInServer.requests.toString().contains("multile"));
		assertEquals("loaded;", recorder.events.toString());
		assertEquals("P2", StreetManager.getInstance().getCurrentInfo().svid);
		assertTrue(gl.count("glDrawElements") > 0);
	}

	private void showListener(StreetViewShow show) throws Exception {
		Field f = StreetViewShow.class.getDeclaredField("mListener");
		f.setAccessible(true);
		f.set(show, recorder);
	}
}
