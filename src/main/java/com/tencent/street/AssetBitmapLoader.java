/*
 * Lazily created singleton that decodes images from the application's assets, using the Context it
 * takes from StreetView.getAppContext when it is built. release clears both the context and the
 * shared instance, so the next getInstance builds a new loader with a fresh context.
 */
package com.tencent.street;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

import java.io.IOException;
import java.io.InputStream;

/**
 * 资源管理器
 */
public final class AssetBitmapLoader {
	
	private static AssetBitmapLoader instance;
	private Context context;
	
	private AssetBitmapLoader() {
		context = StreetView.getAppContext();
	}
	
	public static AssetBitmapLoader getInstance() {
		if (instance == null) {
			instance = new AssetBitmapLoader();
		}
		return instance;
	}

	/**
	 * 释放资源
	 */
	public final void release() {
		context = null;
		instance = null;
	}
	
	/**
	 * 读取工程的assets目录下文件
	 * @param fileName 文件名
	 * @return Bitmap 图片对象
	 */
	public final Bitmap loadBitmap(String fileName) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// ARGB_8888 keeps full colour and alpha. The purgeable and input-shareable flags let the
		// system reclaim the pixel memory and keep a reference to the input instead of copying it.
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		options.inPurgeable = true;
		options.inInputShareable = true;
		// Turning scaling off keeps the bitmap at the image file's own pixel size instead of
		// scaling it for screen density.
		options.inScaled = false;
		InputStream is;
		try {
			is = context.getAssets().open(fileName);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		// decodeStream returns null when the data can't be decoded. The stream is closed in either
		// case before the result is returned.
		Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
		close(is);
		return bitmap;
	}

	private static void close(InputStream is) {
		try {
			is.close();
		} catch (IOException e) {
		}
	}
	
	/**
	 * 获得图片的尺寸大小
	 * @param fileName 文件名
	 * @return Point 图片尺寸
	 */
	public final Point getImageSize(String fileName) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// With inJustDecodeBounds set, decodeStream reads only the image header and fills outWidth
		// and outHeight without allocating pixels.
		options.inJustDecodeBounds = true;
		InputStream is;
		try {
			is = context.getAssets().open(fileName);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		BitmapFactory.decodeStream(is, null, options);
		close(is);
		int width = options.outWidth;
		int height = options.outHeight;
		return new Point(width, height);
	}
	
}
