package com.tencent.mapapi.map;

import android.graphics.Bitmap;

final class TileTypes {

	/**
	 * Equality and hash use only x, y and zoom. singleTile is ignored, and subclass offsets are
	 * ignored too, so any TileKey subtype at the same tile is equal.
	 */
	static class TileKey {
		
		public final int x;

		public final int y;

		public final int zoom;
		
		public boolean  singleTile = false;
		
		public TileKey(int tx, int ty, int tzoom) {
			x = tx;
			y = ty;
			zoom = tzoom;
		}
		
		@Override
		public boolean equals(Object other) {
			if (this == other)
				return true;
			if (!(other instanceof TileKey))
				return false;
			TileKey theOther = (TileKey) other;
			if ((x == theOther.x) && (y == theOther.y) && (zoom == theOther.zoom)) {
				return true;
			} else {
				return false;
			}
		}
		
		@Override
		public int hashCode() {
			// For example, (1, 2, 3) hashes to 7 + 22 + 39 = 68.
			return x * 7 + y * 11 + zoom * 13;
		}
		
		@Override
		public String toString() {
			StringBuilder ret = new StringBuilder();
			ret.append(x);
			ret.append("-");
			ret.append(y);
			ret.append("-");
			ret.append(zoom);
			return ret.toString();
		}
	}
	
	static class TileOffset extends TileKey {

		public TileOffset(int tx, int ty, int tzoom) {
			super(tx, ty, tzoom);
		}
		
		public float offsetX = 0.0f;
		
		public float offsetY = 0.0f;
	}
	
	static final class TileImage extends TileOffset{

		public TileImage(int tx, int ty, int tzoom) {
			super(tx, ty, tzoom);
		}
		
		Bitmap image = null;
		
		float alpha = 1.0f;
		
		boolean visible = true;
	}
}
