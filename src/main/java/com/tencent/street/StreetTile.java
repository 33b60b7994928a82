/*
 * Draws one textured mesh patch of a street view, keyed by svid, grid position and level, whose
 * image arrives asynchronously through TileLoadCallback. A loader calls startLoading and then
 * decodeStream, decodeBytes or onError. Decoding stores the bitmap under lock, clears loading and
 * dispatches event 20. On the GL thread, drawCached turns the bitmap into a texture once through
 * TextureCache and draws it with the full texture coordinates. drawThumb instead draws with a
 * texture from the caller, using the thumbnail coordinates.
 */
package com.tencent.street;

import android.graphics.Bitmap;
import android.graphics.Point;

import java.io.InputStream;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public final class StreetTile extends TexturedShape implements TileLoadCallback {
	
	private boolean loading;	
	/**
	 * Guards bitmap and loading, which the decoding thread writes and the drawing thread reads.
	 */
	private byte[] lock;
    private Bitmap bitmap;
	private Point gridPoint;
	private int level;
	private String svid;
	private FloatBuffer texCoords;
	private FloatBuffer thumbTexCoords;
		
	public StreetTile(String svid, float[] vertices, short[] indices, 
			float[] thumbTexCoords, float[] texCoords, Point gridPoint, int level) {
		super();
		this.svid = svid;
		this.gridPoint = gridPoint;
		this.level = level;
		this.thumbTexCoords = BufferUtil.toFloatBuffer(thumbTexCoords);
		this.texCoords = BufferUtil.toFloatBuffer(texCoords);
		this.lock = new byte[0];
		super.setVertices(vertices);
		super.setIndices(indices);
	}
	
	/** 
     * @return true while the tile image is being loaded
     */
	public final boolean isLoading() {
		return loading;
	}
	
	public final void startLoading() {
		this.loading = true;
	}
	
	public final int getX() {
		return gridPoint.x;
	}
	
	public final int getY() {
		return gridPoint.y;
	}
	
	public final int getLevel() {
		return level;
	}
	
	/**
	 * Even when decoding gives null, loading is cleared and event 20 still fires; drawCached then
	 * returns false unless the cache already holds this tile's texture.
	 */
	private boolean applyBitmap(final Bitmap bm) {
		final StreetTile tile = this;
		new StringBuilder("loadTileWithLock").append(tile.gridPoint.x)
				.append(",").append(tile.gridPoint.y);
		synchronized (tile.lock) {
			tile.bitmap = bm;
			tile.loading = false;
		}
		EventDispatcher.getInstance().dispatchEvent(20);
		if(bm == null){
			return false;
		}
		return true;
	}
	
	@Override
	public final boolean decodeStream(final InputStream is){
		final Bitmap bm = TextureUtils.decodeStream(is);
		return applyBitmap(bm);
	}
	
	@Override
	public final boolean decodeBytes(final byte[] buffer){
		final Bitmap bm = TextureUtils.decodeBytes(buffer);
		return applyBitmap(bm);
	}
	
	@Override
	public final void onError(Exception ex) {
		loading = false;
	}
	
	/**
	 * Returns false while loading or when no texture can be found. The cache id joins svid, x, y
	 * and level; for example, svid s at grid (3,1) and level 2 gives "tile:s,3,1,2".
	 */
	public final boolean drawCached(GL10 gl, TextureCache cache){
		int texture = 0;
		synchronized (this.lock) {
			if (loading) {
				return false;
			}
			final String id = "tile:" + this.svid + "," + gridPoint.x + "," + gridPoint.y + "," + level;
			texture = handleTexture(gl, id, cache);
		}
		if (texture != 0) {
			super.setTextureBuffer(texCoords);
			super.drawWithTexture(gl, texture);
			return true;
		}
		return false;
	}
	
	/**
	 * In this case the bitmap is already in OpenGL
	 */
	public final void drawThumb(GL10 gl, int texture) {
		// A texture of 0 means none, so nothing is drawn.
		if (texture == 0) {
			return;
		}
		super.setTextureBuffer(thumbTexCoords);
		super.drawWithTexture(gl, texture);
	}
	
	public final boolean isInFrustum(final float[][] planes) {
		return super.isVisibility(planes);
	}
	
	
	private int handleTexture(GL10 gl, String id, TextureCache cache){
		final StreetTile self = this;
		new StringBuilder("handleTexture").append(self.gridPoint.x)
				.append(",").append(self.gridPoint.y);
		int texture = 0;
		// A cache hit wins. Otherwise an existing bitmap is uploaded, stored under id and then
		// recycled and dropped, so later draws take the cached texture.
		if ((texture = cache.get(id)) != 0) { // got it from cache
		} else if (self.bitmap == null) {
			texture = 0;
		} else { // load it from bitmap
			 texture = TextureUtils.uploadBitmap(gl, self.bitmap);
			cache.put(id, texture); // put current texture to the texture cache
			self.bitmap.recycle();
			self.bitmap = null;
		}
		return texture;
	}

	/**
	 * Hashes the level_x_y string, so level 2 at grid (3,1) hashes "2_3_1"; svid plays no part.
	 */
	@Override
	public int hashCode() {
		return toString().hashCode();
	}
	
	@Override
	public String toString() {
		final StringBuilder strBuilder = new StringBuilder();
		strBuilder.append(level).append("_").append(gridPoint.x).append("_")
			.append(gridPoint.y);
		return strBuilder.toString();
	}
	
	
}
