/*
 * Callback for a street thumbnail: onGetThumb delivers the bitmap, and onGetThumbFail reports a
 * failure.
 */
package com.tencent.street;

import android.graphics.Bitmap;

/**
 * 街景缩略图回调
 */
public interface StreetThumbListener {
	void onGetThumb(Bitmap thumb);

	void onGetThumbFail();
}
