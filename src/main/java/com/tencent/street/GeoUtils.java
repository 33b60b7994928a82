/*
 * Plane geometry on metre coordinates: bearings, distances, angle folding, sector names and ground
 * vertices. It also holds GL helpers that read back the frame buffer and turn a screen point into
 * a ray direction.
 */
package com.tencent.street;

import android.opengl.GLU;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Plane geometry on Mercator metres, and the GL helpers of the view.
 */
public final class GeoUtils {

	/**
	 * Clockwise from north in 45-degree steps; getDirectionText's sector index picks from here.
	 */
	private static final String[] DIRECTIONS = { "北", "东北", "东", "东南", "南", "西南", "西", "西北" };

	/**
	 * Compass bearing from (x1, y1) to (x2, y2) in degrees, 0 north and 90 east, in [0, 360).
	 */
	public static double bearing(double x1, double y1, double x2, double y2) {
		// The arguments of atan2 are swapped (dx before dy) to measure from north toward east:
		// (0,0) to (1,0) gives 90, and (0,0) to (-1,0) gives -90, which becomes 270.
		double angle = Math.toDegrees(Math.atan2(x2 - x1, y2 - y1));
		return angle < 0 ? angle + 360 : angle;
	}

	/**
	 * Gives the same value as bearing.
	 */
	public static double calcHeading(double x1, double y1, double x2, double y2) {
		return bearing(x1, y1, x2, y2);
	}

	/**
	 * Gives the same value as bearing.
	 */
	public static double calcAngle(double x1, double y1, double x2, double y2) {
		return bearing(x1, y1, x2, y2);
	}

	public static double distance(double x1, double y1, double x2, double y2) {
		// Straight-line distance in the units of the input; hypot avoids overflow in the
		// intermediate squares.
		return Math.hypot(x2 - x1, y2 - y1);
	}

	public static double calcDistance(double x1, double y1, double x2, double y2) {
		return distance(x1, y1, x2, y2);
	}

	/**
	 * An angle difference folded into [0, 180]: 350 and -10 both give 10.
	 */
	public static double angleDiff(double angle) {
		// 190 gives 170, and -370 gives 10.
		double a = Math.abs(angle) % 360;
		return a > 180 ? 360 - a : a;
	}

	/**
	 * The smallest power of two not below n (1 for n below 1).
	 */
	public static int nextPowerOfTwo(int n) {
		// 300 gives 512, 256 gives 256, and any n up to 1 gives 1.
		int size = 1;
		while (size < n) {
			size <<= 1;
		}
		return size;
	}

	/**
	 * Rounds a dimension up for GL textures that need sizes that are powers of two.
	 */
	public static int toTextureSize(int n) {
		return nextPowerOfTwo(n);
	}

	/**
	 * A Mercator point as a ground vertex around the origin: x east, y 0, z = -north.
	 */
	public static Vertex toVertex(double px, double py, double originX, double originY) {
		// North maps to negative z, which is forward in GL's view space; with origin (100,200),
		// the point (103,196) becomes (3,0,4).
		return new Vertex((float) (px - originX), 0, (float) -(py - originY));
	}

	/**
	 * 北, 东北, 东 ... for the 45 degree sector around the heading.
	 */
	public static String getDirectionText(float heading) {
		// The heading is first normalised into [0,360) and shifted half a sector: 30 gives
		// 52.5/45, so 1 and 东北; 350 gives 8, which wraps to 0 and 北; -90 becomes 270, so 6 and 西.
		int sector = (int) Math.floor(((heading % 360 + 360) % 360 + 22.5) / 45) % 8;
		return DIRECTIONS[sector];
	}

	/**
	 * The RGBA pixels of the lower-left w x h area of the frame buffer.
	 */
	public static IntBuffer readPixels(GL10 gl, int w, int h) {
		// Four bytes per RGBA pixel, in a direct buffer in native order, as glReadPixels needs.
		IntBuffer pixels = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.nativeOrder()).asIntBuffer();
		// GL's origin is the lower left, so rows come bottom-up.
		gl.glReadPixels(0, 0, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, pixels);
		// Rewound so a reader starts at the first pixel.
		pixels.rewind();
		return pixels;
	}

	/**
	 * Direction of the ray through screen point (x, y), y counted from the top, in the space the
	 * model matrix maps from.
	 */
	public static UnitVector unproject(float x, float y, float[] model, float[] proj, int[] viewport) {
		// Screen y runs down from the top, while GL window y runs up from the bottom of the
		// viewport.
		float winY = viewport[3] - y;
		float[] near = new float[4];
		float[] far = new float[4];
		// Window depth 0 is the near plane and depth 1 is the far plane; the ray runs between the
		// two points.
		GLU.gluUnProject(x, winY, 0, model, 0, proj, 0, viewport, 0, near, 0);
		GLU.gluUnProject(x, winY, 1, model, 0, proj, 0, viewport, 0, far, 0);
		// The unprojected points are homogeneous, so each is divided by its w before the near
		// point is subtracted from the far one.
		return new UnitVector(far[0] / far[3] - near[0] / near[3], far[1] / far[3] - near[1] / near[3],
				far[2] / far[3] - near[2] / near[3]);
	}
}
