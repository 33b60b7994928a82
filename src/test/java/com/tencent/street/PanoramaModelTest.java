/*
 * Checks the panorama models and the texture cache without rendering. Sphere faces must land on
 * every cell of their grid, and cube tiles of an odd size must meet at the face edges.
 * TextureCache must delete every evicted texture in one call on a recorded GL10.
 */
package com.tencent.street;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;

import com.tencent.stubs.RecordingGL10;

import java.nio.IntBuffer;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PanoramaModelTest {

	@Test
	public void sphereTilesCoverTheGridOnce() {
		// The grid is 8 columns by 4 rows. Every grid point must be in range, and 32 distinct keys
		// show that each cell is reached at least once.
		PanoramaSource sphere = ModelFactory.create(ModelType.SPHERE, 1000, 8, 4, 6, 6);
		Set<String> seen = new HashSet<String>();
		for (int i = 0; i < sphere.getFaceCount(); i++) {
			Point p = sphere.getGridPoint(i);
			assertTrue(p.x >= 0 && p.x < 8 && p.y >= 0 && p.y < 4);
			seen.add(p.x + "_" + p.y);
		}
		assertEquals(32, seen.size());
	}

	@Test
	public void cubeTilesOfAnOddSizeMeetAtTheFaceEdges() {
		// 12 columns over six faces: two tiles a face, each of two segments
		PanoramaSource cube = ModelFactory.create(ModelType.CUBE, 999, 12, 1, 2, 2);
		float[] left = cube.getVertices(0), right = cube.getVertices(1);
		// A size of 999 puts the cube's edges at plus and minus 499.5. Tile 0 starts at -499.5,
		// its x at index 6 equals tile 1's first x, and tile 1 ends at +499.5.
		assertEquals(-499.5f, left[0], 0);
		assertEquals(left[6], right[0], 0);
		assertEquals(499.5f, right[6], 0);
	}

	@Test
	public void evictedTexturesAreAllDeleted() {
		TextureCache cache = new TextureCache();
		for (int i = 1; i <= 300; i++) {
			cache.put("t" + i, i);
		}
		RecordingGL10 gl = RecordingGL10.create();
		cache.deleteTextures(gl.gl());
		RecordingGL10.Call call = gl.named("glDeleteTextures").get(0);
		int n = (Integer) call.args[0];
		// After 300 entries go in, 160 textures are deleted, t1 to t160 in insertion order. get
		// then gives 0 for an evicted key and the stored value for a kept one.
		assertEquals(160, n);
		IntBuffer names = (IntBuffer) call.args[1];
		for (int i = 0; i < n; i++) {
			assertEquals(i + 1, names.get(i));
		}
		assertEquals(0, cache.get("t1"));
		assertEquals(300, cache.get("t300"));
	}
}
