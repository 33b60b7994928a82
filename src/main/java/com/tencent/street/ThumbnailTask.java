/*
 * Runs one thumbnail lookup off the calling thread. The static cache lookup goes first, and only
 * when it returns false is the loader asked to fetch level THUMB_LEVEL under the type's thumbnail
 * file name, with the same callback either way.
 */
package com.tencent.street;

/**
 * Loads a panorama's thumbnail from the file cache, else from the network (and caches it).
 */
final class ThumbnailTask extends Thread {
	/** thumbnail level asked of the service */
	private static final int THUMB_LEVEL = 0;

	private final StreetLoader loader;
	private final String svid;
	private final ModelType type;
	private final TileLoadCallback callback;

	ThumbnailTask(StreetLoader loader, String svid, ModelType type, TileLoadCallback callback) {
		this.loader = loader;
		this.svid = svid;
		this.type = type;
		this.callback = callback;
	}

	@Override
	public void run() {
		if (!StreetLoader.loadThumbnailFromCache(svid, type, callback)) {
			loader.loadThumbnailFromNetwork(svid, type, THUMB_LEVEL, StreetLoader.getThumbFileName(type), callback);
		}
	}
}
