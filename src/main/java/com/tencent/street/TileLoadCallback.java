package com.tencent.street;

import java.io.InputStream;

/**
 * Receives loaded image data, either as a stream or as a byte array, or the exception when loading
 * failed.
 */
public interface TileLoadCallback {
	/**
	 * called to decode the loaded data
	 * @param is the input stream
	 * @return true if the image was decoded
	 */
	boolean decodeStream(InputStream is);
	/**
	 * called to decode the loaded data
	 * @param buffer the input buffer
	 * @return true if the image was decoded
	 */
	boolean decodeBytes(byte[] buffer);
	/**
	 * called when error occurs
	 * @param ex the exception caused for the error
	 */
	void onError(Exception ex);
}
