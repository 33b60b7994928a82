/*
 * Draws a marker image at a latitude/longitude, converted to Mercator x, y, with the image, its
 * size and its texture key supplied by an IItemMarkerAdapter. Each draw asks onGetItemScale for a
 * scale from the distance to the current street view position and the camera zoom ratio. It then
 * builds a model-view matrix that places the marker that far away along its bearing, skips it when
 * it lies behind the camera, and draws the quad at its projected window point. hitTest and onTap
 * read the window point and scale stored by the latest draw. Subclasses set scale and vertical
 * offset; mLock keeps icon rebuilds apart from drawing.
 */
package com.tencent.street.overlay.model;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.Matrix;

import com.tencent.street.CoordinateUtil;
import com.tencent.street.GeoUtils;
import com.tencent.street.OrbitCamera;
import com.tencent.street.StreetManager;
import com.tencent.street.TextureCache;
import com.tencent.street.TextureUtils;
import com.tencent.street.Vertex;
import com.tencent.street.VertexList;
import com.tencent.street.data.StreetInfo;
import com.tencent.mapapi.map.GeoPoint;
import com.tencent.street.overlay.OverlayModel;

import javax.microedition.khronos.opengles.GL10;

public class ItemModel extends OverlayModel {

	/**
	 * Sentinel scale that hides the item. When onGetItemScale returns it, draw, hitTest and onTap
	 * all skip the item.
	 */
	protected static int SCALE_INVISIBLE = -1;

	private double mX;
	private double mY;
	/**
	 * Projected window position from the latest draw, with y counted up from the viewport bottom,
	 * as the winH - mWinY flip in hitTest shows.
	 */
	private float mWinX, mWinY; // 窗口坐标
	// 标注贴图大小
	private int mWidth, mHeight;

	private float mScale;
	private IItemMarkerAdapter mAdapter;
	/**
	 * Zero-length array used only as a monitor.
	 */
	private byte[] mLock;

	public ItemModel(final int latE6, final int lonE6, final IItemMarkerAdapter adapter) {
		setLatLon(latE6, lonE6);
		mAdapter = adapter;
		mLock = new byte[0];

		// Without an adapter no geometry exists until setAdapter is called.
		if (mAdapter != null)
			buildIconModel();

		setState(2);
	}

	public ItemModel(final int latE6, final int lonE6) {
		this(latE6, lonE6, null);
	}

	public void setAdapter(final IItemMarkerAdapter adapter) {
		if (adapter == null)
			return;
		mAdapter = adapter;
		buildIconModel();
	}

	public void setLatLon(final int latE6, final int lonE6) {
		final Point point = CoordinateUtil.geoToMercator(new GeoPoint(latE6, lonE6));
		mX = point.x;
		mY = point.y;
	}

	private void buildIconModel() {
		mWidth = mAdapter.getMarkerWidth();
		mHeight = mAdapter.getMarkerHeight();
		final float textureWidth = GeoUtils.nextPowerOfTwo(mWidth);
		final float textureHeight = GeoUtils.nextPowerOfTwo(mHeight);
		buildIcon(mWidth, mHeight, textureWidth, textureHeight);
	}

	/**
	 * The quad is anchored at its bottom center, x from -w to w and y from 0 to imageHeight, so
	 * the projected point is the marker's bottom middle; a 48 x 40 image in a 64 x 64 texture
	 * gives u = 0.75 and v = 0.625.
	 */
	private void buildIcon(final float imageWidth, final float imageHeight, final float textureWidth, final float textureHeight) { // 图片大小，贴图大小
		final float w = imageWidth / 2;
		final VertexList vertexList = new VertexList();
		vertexList.add(new Vertex(-w, imageHeight, 0));
		vertexList.add(new Vertex(-w, 0, 0));
		vertexList.add(new Vertex(w, 0, 0));
		vertexList.add(new Vertex(w, imageHeight, 0));
		setVertices(vertexList.toFloatArray());
		final short indices[] = new short[] { 0, 1, 2, 3, 0, 2 };
		setIndices(indices);

		// 纹理坐标映射，实际图片img放在贴图区域texture左上角
		final float u = imageWidth / textureWidth;
		final float v = imageHeight / textureHeight;
		final float texture[] = new float[] { 0, 0, 0, v, u, v, u, 0 };
		setTextureCoordinates(texture);
	}

	@Override
	public boolean onTap(final float x, final float y) {
		return hitTest(x, y);
	}

	/**
	 * Fills textureCoord only on a hit, with the tap in unscaled image pixels from the top-left:
	 * mWinX 100, mWidth 40 and scale 1 give left 80, so x = 90 maps to 10.
	 */
	public boolean onTap(final float x, final float y, final PointF textureCoord) {
		if (!onTap(x, y))
			return false;

		final OrbitCamera camera = OrbitCamera.getInstance();
		final int winH = camera.getViewport()[3];
		final int w = (int) Math.ceil(mWidth * mScale / 2);
		final int h = (int) Math.ceil(mHeight * mScale);
		final float left = mWinX - w;
		final float top = winH - mWinY - h;

		textureCoord.x = (x - left) / mScale;
		textureCoord.y = (y - top) / mScale;
		return true;
	}

	@Override
	public boolean hitTest(final float x, final float y) {
		if (mScale == SCALE_INVISIBLE)
			return false;

		final float[] poiModelMatrix = getPoiModelMatrix();
		if (isInBehind(poiModelMatrix))
			return false;

		final OrbitCamera camera = OrbitCamera.getInstance();
		final int winH = camera.getViewport()[3];

		final int w = (int) Math.ceil(mWidth * mScale / 2);
		final int h = (int) Math.ceil(mHeight * mScale);

		// Screen y grows downward, so the marker spans from winH - mWinY up by h pixels.
		final float left = mWinX - w; // 以Icon为中心，通过计算width和height换算标注的上下左右位置
		final float right = mWinX + w;
		final float top = winH - mWinY - h;
		final float bottom = winH - mWinY;

		return new RectF(left, top, right, bottom).contains(x, y);
	}

	@Override
	public final void draw(final GL10 gl, final TextureCache textureCache) {
		final OrbitCamera camera = OrbitCamera.getInstance();

		final double distance = getDitance();
		// Scale is stored before getPoiModelMatrix, which scales by mScale.
		mScale = onGetItemScale(distance, camera.getZoomRatio());
		if (mScale == SCALE_INVISIBLE)
			return;
		
		final float[] poiModelMatrix = getPoiModelMatrix();

		// Held while drawing so refresh cannot swap vertices mid-draw.
		synchronized (mLock) {
			if (isInBehind(poiModelMatrix)) {
				return;
			}

			final Vertex itemOrigin = new Vertex(0, 0, 0);
			final float[] coord = camera.projectToWindow(poiModelMatrix, itemOrigin);

			gl.glPushMatrix();
			gl.glLoadIdentity();
			mWinX = coord[0];
			// The offset is stored in mWinY too, so hit testing follows the shifted marker.
			mWinY = coord[1] + onGetItemHeightOffset();
			gl.glTranslatef(mWinX, mWinY, 0);
			gl.glScalef(mScale, mScale, 1);
			super.draw(gl, textureCache);
			gl.glPopMatrix();
		}
	}

	/**
	 * Needs a non-null adapter; rebuilds only when the adapter's marker size changed.
	 */
	public final void refresh() {
		if (mWidth == mAdapter.getMarkerWidth() && mHeight == mAdapter.getMarkerHeight())
			return;

		synchronized (mLock) {
			buildIconModel();
		}
	}

	/**
	 * By default the size stays 1 at any distance; returning SCALE_INVISIBLE hides the item.
	 */
	protected float onGetItemScale(final double distance, final float mutiple) {
		return 1;
	}

	protected float onGetItemHeightOffset() {
		return 0;
	}

	private float getItemZ(final float[] poiModelMatrix) {
		final Vertex itemOrigin = new Vertex(0, 0, 0);
		final Vertex point = itemOrigin.transform(poiModelMatrix);
		return point.z;
	}

	private boolean isInBehind(final float[] poiModelMatrix) { // z＞0标注在后面
		final float z = getItemZ(poiModelMatrix);
		// In eye space the camera looks along -z, so a positive z puts the marker behind it.
		if (z > 0.0f) {
			return true;
		}

		return false;
	}

	private double getDitance() {
		final StreetInfo psv = StreetManager.getInstance().getCurrentInfo();
		final double psvX = psv.x;
		final double psvY = psv.y;
		return GeoUtils.calcDistance(psvX, psvY, mX, mY);
	}

	private double getAngle() {
		final StreetInfo psv = StreetManager.getInstance().getCurrentInfo();
		final double psvX = psv.x;
		final double psvY = psv.y;
		return GeoUtils.calcAngle(psvX, psvY, mX, mY);
	}

	private float[] getPoiModelMatrix() {
		final float angle = (float) getAngle();
		final float distance = (float) getDitance() * OrbitCamera.getInstance().getBaseDistance();

		// The result is camera model-view times rotation by -angle about y times translation by
		// -distance along z times scale; mModelMatrix is overwritten as scratch.
		Matrix.setIdentityM(mModelMatrix, 0);
		Matrix.translateM(mModelMatrix, 0, 0, 0, -distance); // 平移
		Matrix.scaleM(mModelMatrix, 0, mScale, mScale, 1);

		// system transform
		final float tmpMatrix[] = new float[16];
		Matrix.setIdentityM(tmpMatrix, 0);
		Matrix.rotateM(tmpMatrix, 0, -angle, 0, 1, 0);
		final float[] tMatrix = OrbitCamera.getInstance().multiplyModelView(tmpMatrix);
		final float[] modelViewMatrix = new float[16];
		Matrix.multiplyMM(modelViewMatrix, 0, tMatrix, 0, mModelMatrix, 0);

		return modelViewMatrix;
	}

	@Override
	protected boolean hasTexture() {
		return true;
	}

	@Override
	protected String getTextureUID() {
		// The key combines position, adapter UID and state, so each marker and state gets its own
		// texture.
		return new StringBuilder().append(mX).append(",").append(mY).append(",").append(mAdapter.getMarkerUID()).append(",").append(state).toString();
	}

	@Override
	protected Bitmap getTextureBm(final int state) {
		final Bitmap img = mAdapter.getMarker(state);
		final Bitmap textureImage = TextureUtils.padToPowerOfTwo(img);
		// The adapter learns whether getMarker returned a bitmap.
		mAdapter.onGetMarker(img != null);
		return textureImage;
	}

	public interface IItemMarkerAdapter {

		Bitmap getMarker(int state);

		String getMarkerUID();

		int getMarkerWidth();

		int getMarkerHeight();

		void onGetMarker(boolean success);
	}
}
