/*
 * Draws one textured arrow at a heading, labeled with that heading's direction text, and turns
 * touches on it into step requests for a RoadOverlay.StepListener. A press that hits the arrow
 * starts a 300 ms timer: a release before it fires sends tapStep, and a release after it sends a
 * step of 1 to 10 that grows with hold time. A move of more than 20 pixels, or a cancel, resets
 * the gesture. Each texture is the state's background asset with the label drawn centered on it.
 */
package com.tencent.street.overlay.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;

import com.tencent.street.AssetBitmapLoader;
import com.tencent.street.EventDispatcher;
import com.tencent.street.GeoUtils;
import com.tencent.street.TextureUtils;
import com.tencent.street.overlay.OverlayModel;
import com.tencent.street.overlay.RoadOverlay;

import javax.microedition.khronos.opengles.GL10;

public final class ArrowModel extends OverlayModel {

	/**
	 * Flat rectangle in the y = 0 plane, x from -0.5 to 0.5 and z from -1.5 to 0, split into
	 * triangles 1-0-2 and 2-3-1.
	 */
	private static final float ARROW_VERTICES[] = new float[] { // 箭头模型
			-0.5f, 0, -1.5f, 0.5f, 0, -1.5f, -0.5f, 0, 0, 0.5f, 0, 0, };
	private static final short ARROW_INDICES[] = new short[] { // 三角形索引
			1, 0, 2, 2, 3, 1, };

	private RoadOverlay.StepListener stepListener;
	private int tapStep;
	private float heading; // 箭头角度
	public String label; // 文字

	// 用于检测长按
	private float downX;
	private float downY;
	private long pressTime;
	private boolean longPressed;
	private boolean pressed;
	private boolean longPressEnabled = true;
	private LongPressHandler longPressHandler;

	public ArrowModel(final RoadOverlay.StepListener stepListener, final float heading, final int tapStep) {
		this.stepListener = stepListener;
		this.heading = heading;
		this.tapStep = tapStep;

		setVertices(ARROW_VERTICES);
		setIndices(ARROW_INDICES);

		label = GeoUtils.getDirectionText(heading);

		// 增加纹理映射
		final Point imageSize = AssetBitmapLoader.getInstance().getImageSize("street_arrow_normal.png");
		final int imageWidth = imageSize.x;
		final int imageHeight = imageSize.y;

		// 非2次幂纹理的处理
		final int textureWidth = GeoUtils.nextPowerOfTwo(imageWidth);
		final int textureHeight = GeoUtils.nextPowerOfTwo(imageHeight);

		// Only the image's part of the power-of-two texture is sampled; a 100 x 60 image padded to
		// 128 x 64 gives u = 0.78125 and v = 0.9375.
		final float u = (float) imageWidth / textureWidth;
		final float v = (float) imageHeight / textureHeight;

		final float textureCoordinates[] = new float[] { 0, 0, u, 0, 0, v, u, v, };
		setTextureCoordinates(textureCoordinates);
	}

	/**
	 * Created on the first press with the no-argument Handler constructor, so it is bound to the
	 * Looper of the thread delivering touch events.
	 */
	private final class LongPressHandler extends Handler {

		private LongPressHandler() {
		}

		@Override
		public final void handleMessage(final Message msg) {
			switch (msg.what) {
			case 1: // 长按
				longPressed = true;
				EventDispatcher.getInstance().dispatchEvent(16);
				break;
			}
		}
	}

	@Override
	public final boolean onTouchEvent(final MotionEvent event) {
		boolean handled = false;
		final int action = event.getAction();
		final float x = event.getX();
		final float y = event.getY();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			downX = x;
			downY = y;
			if (hitTest(x, y)) {
				pressed = true;
				if (longPressEnabled) {
					pressTime = System.currentTimeMillis();
					if (longPressHandler == null)
						longPressHandler = new LongPressHandler();
					longPressHandler.sendEmptyMessageDelayed(1, 300);
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			final float deltaX = x - downX;
			final float deltaY = y - downY;
			// 移动超过20像素时取消按下
			if (deltaX * deltaX + deltaY * deltaY > 400)
				resetTouch();
			break;
		case MotionEvent.ACTION_UP:
			// Only a press that began on the arrow consumes the release; otherwise false is
			// returned.
			if (pressed) {
				handled = true;
				if (longPressed) {// 长按与短按
					final long time = System.currentTimeMillis() - pressTime;// 按下的时长
					pressTime = 0;
					EventDispatcher.getInstance().dispatchEvent(17); 
					// 步长取决于按下时间，时间越长，步长越大
					final int multiple = Math.min(100, (int) ((time / 20) * 1));
					final int step = Math.min(10, Math.max(1, Math.round(10 * multiple / 100)));
					stepListener.onStep(step);
				} else {
					stepListener.onStep(tapStep);
				}
				resetTouch();
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			resetTouch();
			break;
		}

		return handled;
	}

	/**
	 * Clears the press state and removes any pending long-press message, so a timer from an
	 * abandoned press cannot later set longPressed.
	 */
	private void resetTouch() {
		pressed = false;
		longPressed = false;
		pressTime = 0;
		EventDispatcher.getInstance().dispatchEvent(17);
		if (longPressHandler != null) {
			longPressHandler.removeMessages(1);
		}
	}

	@Override
	protected final boolean onDraw(final GL10 gl) {
		// The model matrix is reset each frame, then rotated about y by 360 - heading, moved 0.2
		// up and 5 along -z, and tilted 25 degrees about x.
		Matrix.setIdentityM(mModelMatrix, 0);

		rotatef(gl, 360 - heading, 0, 1, 0);
		translatef(gl, 0, 0.2f, -5);
		rotatef(gl, 25, 1, 0, 0);
		return isVisibility();
	}

	@Override
	protected final boolean hasTexture() {
		return true;
	}

	@Override
	protected final String getTextureUID() {
		// Label plus state, so each direction text gets separate textures per state.
		return label + state;
	}

	@Override
	protected final Bitmap getTextureBm(final int state) {
		String bgResId;
		int txtColor;
		// State 1 uses the pressed asset with white text; every other state uses the normal asset
		// with blue text.
		switch (state) {
		case 1:
			bgResId = "street_arrow_pressed.png";
			txtColor = Color.WHITE;
			break;
		case 2:
		default:
			bgResId = "street_arrow_normal.png";
			txtColor = 0xFF0379E8;
			break;
		}

		final Bitmap bg = AssetBitmapLoader.getInstance().loadBitmap(bgResId);
		final String txt = label;
		final Bitmap img = drawImageLabel(bg, txt, txtColor, 17);

		return img;
	}

	/**
	 * @comment 把底图，带颜色和大小的字体画到图片上
	 */
	private static Bitmap drawImageLabel(final Bitmap bg, final String txt, final int txtColor, final float textSize) {
		// The canvas is the larger of the background and the text extent, rounded up; the
		// background is stretched to it without filtering, and the text is centered in both
		// directions.
		float width = bg.getWidth();
		float height = bg.getHeight();

		// 文字画笔
		final Paint textPaint = new Paint();
		textPaint.setColor(txtColor);
		textPaint.setTextSize(TextureUtils.dipToPx(textSize));
		textPaint.setTypeface(Typeface.DEFAULT_BOLD); // 加粗

		final float textHeight = textPaint.getFontMetrics().bottom - textPaint.getFontMetrics().top; // 用于canvas:drawText
		final float textWidth = textPaint.measureText(txt);

		width = Math.max(width, textWidth);
		height = Math.max(height, textHeight);
		final int offsetLeft = 0;
		final int offsetRight = 0;
		final int offsetTop = 0;
		final int offsetBottom = 0;
		final int textureWidth = (int) Math.ceil(width + offsetLeft + offsetRight); // Math.ceil向上取整
		final int textureHeight = (int) Math.ceil(height + offsetTop + offsetBottom);

		// 把图片画到bmpImage上
		Bitmap image = Bitmap.createScaledBitmap(bg, textureWidth, textureHeight, false);
		final Bitmap bmpImage = Bitmap.createBitmap(textureWidth, textureHeight, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(bmpImage);
		canvas.setDensity(Bitmap.DENSITY_NONE);
		canvas.drawBitmap(image, 0, 0, new Paint());

		// 把字体画到bmpImage上
		final float centerX = textureWidth / 2;
		// Centers the text box vertically: with textureHeight 64, textHeight 20 and font bottom 4,
		// the baseline is 64 - 22 - 4 = 38.
		final float baseline = textureHeight - (offsetBottom + (textureHeight - textHeight) / 2) - textPaint.getFontMetrics().bottom;
		textPaint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(txt, centerX, baseline, textPaint);

		image = TextureUtils.padToPowerOfTwo(bmpImage);

		bmpImage.recycle();

		return image;
	}

	@Override
	public final String toString() {
		return new StringBuilder().append("arrow:").append(super.toString()).toString();
	}
}
