/*
 * Background thread for one panorama's tile list. It first decodes whatever tiles are already on
 * disk through StreetLoader.filterUncachedTiles, then asks the loader to download only the tiles
 * that are left.
 */
package com.tencent.street;

import java.util.ArrayList;

/**
 * 下载线程
 */
final class DownloadThread extends Thread {

	final StreetLoader loader;
	private final String svid;
	private final ModelType modelType;
	private final ArrayList tileList;

	DownloadThread(StreetLoader streetloader, String svid,
			ModelType modelType, ArrayList tileList) {
		loader = streetloader;
		this.svid = svid;
		this.modelType = modelType;
		this.tileList = tileList;
	}

	/**
	 * 执行下载线程
	 * 
	 * @see java.lang.Thread#run()
	 */
	public final void run() {
		ArrayList<StreetTile> uncached = StreetLoader.filterUncachedTiles(svid,
				modelType, tileList);
		if (uncached.isEmpty()) {
			return;
		}
		loader.downloadTiles(svid, modelType, uncached);
	}
}
