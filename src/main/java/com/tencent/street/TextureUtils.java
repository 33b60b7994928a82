package com.tencent.street;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.opengl.GLUtils;

import java.io.InputStream;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

public final class TextureUtils {
	/**
	 * Copies the bitmap into the top-left of a transparent ARGB_8888 bitmap whose sides are powers
	 * of two, at least 2. For example, 300x200 becomes 512x256. Returns null for null. The source
	 * bitmap is not recycled.
	 */
	public static Bitmap padToPowerOfTwo(final Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int widthPowerOfTwo = 2;
		int heightPowerOfTwo = 2;
		// make texture size power of two 
		while (widthPowerOfTwo < width) {
			widthPowerOfTwo <<= 1;
		}
		while (heightPowerOfTwo < height) {
			heightPowerOfTwo <<= 1;
		}
		
        Paint p = new Paint();
        p.setAntiAlias(false);

        Bitmap tempBitmap = Bitmap.createBitmap(
            widthPowerOfTwo, heightPowerOfTwo, Bitmap.Config.ARGB_8888);
        // Density 0 means no density, which keeps drawBitmap from scaling the source, so pixels
        // map one to one.
        tempBitmap.setDensity(0);
        Canvas tmpCanvas = new Canvas(tempBitmap);
        tmpCanvas.setDensity(0);
        tempBitmap.eraseColor(0);// 初始化透明度
        tmpCanvas.drawBitmap(bitmap, 0.0f, 0.0f, p);
        return tempBitmap;
	}
	
	public static Bitmap decodeStream(final InputStream is) {
		// decode the streaming data to bitmap
		return BitmapFactory.decodeStream(is, null, createDecodeOptions());
	}
	
	public static Bitmap decodeBytes(final byte[] data) {
		// transfer byte array into image
		return BitmapFactory.decodeByteArray(data, 0, data.length, createDecodeOptions());
	}
	
	private static BitmapFactory.Options createDecodeOptions() {
		// specific the config of the output bitmap
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		// Purgeable lets the system drop pixel memory and decode again on demand. Shareable input
		// lets it keep a reference to the input instead of a copy.
		options.inPurgeable = true;
		options.inInputShareable = true;
		return options;
	}
	
	/**
	 * Needs the current GL context. The new texture is left bound.
	 */
	public static int uploadBitmap(GL10 gl, final Bitmap bm) {
		int texture = createTexture(gl);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bm, 0);
		return texture;
	}
	
	/**
	 * Allocates texWidth x texHeight RGBA storage without data, then fills only the top-left
	 * imgWidth x imgHeight from buffer. The buffer must hold imgWidth*imgHeight pixels of 4 bytes
	 * each. The rest of the texture holds undefined data.
	 */
	public static int uploadSubImage(GL10 gl, 
			int texWidth, int texHeight, 
			int imgWidth, int imgHeight, IntBuffer buffer) {
		int texture = createTexture(gl);
		gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, texWidth, texHeight, 0,
				GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, null);
		gl.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, imgWidth, imgHeight, 
				GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buffer);
		return texture;
	}
	
	/**
	 * No mipmaps are uploaded, so the minification filter must stay a non-mipmap mode, or the
	 * texture is incomplete.
	 */
	private static int createTexture(GL10 gl) {
		// request the texture name
		int[] textures = new int[1];
		gl.glGenTextures(1, textures, 0);
		int texture = textures[0];
		
		// set the sampling mode
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		
		// clamp texture coordinates to the edge
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
		
		return texture;
	}
	
	/**
	 * Helper method to map dimension float value(dip/dp) to integer value(px)
	 * 
	 * @param dips
	 *            Dimension value use dip/dp as unit
	 * @return Dimension value use px as unit
	 */
	public static float dipToPx(final float dips) {
		final float density = OrbitCamera.getInstance().getDensity();
		// Rounds to the nearest pixel by adding 0.5 and truncating. For example, 7 dp at density
		// 1.5 gives 10.5 + 0.5, which is 11.
		return (int) (dips * density + 0.5f);
	}
}
