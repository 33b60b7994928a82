/*
 * A worker thread that first tries StreetLoader.loadStreetInfoFromCache and, only when that
 * returns false, asks the loader to fetch the info; both report to the same callback.
 */
package com.tencent.street;

/**
 * Loads a panorama's street info from the file cache, else from the network.
 */
final class StreetInfoTask extends Thread {
	private final StreetLoader loader;
	private final String svid;
	private final TileLoadCallback callback;

	StreetInfoTask(StreetLoader loader, String svid, TileLoadCallback callback) {
		this.loader = loader;
		this.svid = svid;
		this.callback = callback;
	}

	@Override
	public void run() {
		// Runs on this thread, so both the cache read and the network load block it rather than
		// the caller.
		if (!StreetLoader.loadStreetInfoFromCache(svid, callback)) {
			loader.loadStreetInfo(svid, callback);
		}
	}
}
