/*
 * Drives StreetMapExample end to end under Robolectric. It starts StandInServer and reports
 * external storage as mounted with free space, then repeatedly steps the main looper and sleeps so
 * that background work can answer. It lays out a panorama, reads its renderer by reflection and
 * feeds it frames on a RecordingGL10 until the example reports onLoaded. Then it lays out a map,
 * draws it into a bitmap and prints what it sees. The server is started before any request and
 * stopped last.
 */
package com.tencent.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.tencent.mapapi.map.MapView;
import com.tencent.street.StreetView;
import com.tencent.stubs.RecordingGL10;
import com.tencent.stubs.StandInServer;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Runs StreetMapExample under Robolectric, the host, with the stand-ins of stubs/. It plays the
 * parts of the device: layout, the GL thread (on the recording GL10) and the display.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleLauncher {

	/**
	 * Advances the main looper's clock by ms and runs the messages that fall due in that time.
	 */
	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * EXACTLY specs force the view to w by h, and the layout call then gives it that size, which
	 * is what makes a MapView receive onSizeChanged.
	 */
	private static void layout(View view, int w, int h) {
		view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, w, h);
	}

	@Test
	public void run() throws Exception {
		StandInServer.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats("/", 100000, 100000, 100000);
		Application app = RuntimeEnvironment.getApplication();
		StreetMapExample example = new StreetMapExample();

		example.start(app);
		// 200 rounds of 10 ms looper time plus 10 ms real sleep give the start requests about two
		// seconds of each clock to answer.
		for (int i = 0; i < 200; i++) {
			idle(10);
			Thread.sleep(10);
		}

		StreetView view = example.openPanorama(app, "P2");
		layout(view, 480, 800);
		// renderer is private, so it is read by reflection; the test then plays the GL thread
		// itself and makes the surface calls in order.
		Field f = StreetView.class.getDeclaredField("renderer");
		f.setAccessible(true);
		GLSurfaceView.Renderer renderer = (GLSurfaceView.Renderer) f.get(view);
		RecordingGL10 gl = RecordingGL10.create();
		renderer.onSurfaceCreated(gl.gl(), null);
		renderer.onSurfaceChanged(gl.gl(), 480, 800);
		// Stops at onLoaded or after 1000 frames, whichever comes first.
		for (int i = 0; i < 1000 && !example.loaded; i++) {
			renderer.onDrawFrame(gl.gl());
			idle(10);
			Thread.sleep(10);
		}
		example.showStatus();
		StreetMapExample.print("GL calls made while drawing the panorama: " + gl.calls.size());

		MapView map = example.openMap(app);
		layout(map, 512, 512);
		for (int i = 0; i < 200; i++) {
			idle(10);
			Thread.sleep(10);
		}
		// The 512 by 512 bitmap matches the map's layout, so the pixel at (256, 256) below is its
		// centre.
		Bitmap screen = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
		map.draw(new Canvas(screen));
		Point corner = map.getProjection().toPixels(StreetMapExample.TIANANMEN, null);
		StreetMapExample.print("map centre pixel colour #" + Integer.toHexString(screen.getPixel(256, 256))
				+ ", route starts at " + corner + ", tiles asked of the tile host: "
				+ (StandInServer.requests.toString().split("maptile\\.").length - 1));
		map.destroy();
		StandInServer.stop();
	}
}
