/*
 * Singleton that fetches panorama data, namely street info, thumbnails and image tiles, through
 * one shared RequestQueue. Results are decoded by TileLoadCallback or StreetTile objects, and
 * downloads that decode are saved with FileCache under the svid. The static cache readers use the
 * same file names the network callbacks write, so a cache hit skips the network. Network callbacks
 * run on the queue's worker thread.
 */
package com.tencent.street;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * 单例，街景图片加载器，负责加载图片
 */
public final class StreetLoader {
	
	private static StreetLoader instance;	
	/**
	 * Every request goes through this single queue. cancelAll clears pending requests, and a later
	 * enqueue starts a new worker.
	 */
	private RequestQueue downloader = new RequestQueue();
	/**
	 * Running total of bytes taken from tile responses, headers included. It is added to on the
	 * queue's worker thread and nothing here resets it.
	 */
	public int bytesRead = 0;
	
	private StreetLoader() {
		
	}
	
	public static StreetLoader getInstance() {
		if (instance == null) {
			instance = new StreetLoader();
		}
		return instance;
	}
	
	/**
	 * 停止所有消息队列工作
	 */
	public final void cancelAll() {
		downloader.stop();
	}
	
	/**
	 * 从缓存中读取pojo模型
	 * 
	 * @param svid 全景模型拍摄的编号
	 * @param callback 回调接口
	 * @return boolean 加载是否成功
	 */
	static boolean loadStreetInfoFromCache(String svid, TileLoadCallback callback) {
		InputStream is;
		if ((is = FileCache.openFile(svid, "street_info.dat")) == null) {
			return false;
		}
		// A file that opens but fails to decode still returns false, so the caller can fall back
		// to the network.
		boolean result = callback.decodeStream(is);
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 从网络下载全景模型数据
	 * 
	 * @param svid 全景模型拍摄的编号
	 * @param observer 回调接口
	 */
	public final void loadStreetInfo(final String svid, final TileLoadCallback observer) {
		StringBuffer url = new StringBuffer("http://sv.map.soso.com/");
		url.append("sv?");
		url.append("svid=").append(svid);
		url.append("&pf=android&output=json&fm=1");
		downloader.enqueue(url.toString(), new RequestQueue.Callback() {
			
			public final void onResponse(int contentLen, InputStream is) throws IOException {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				int value;
				// Reads byte by byte until the end of the stream, ignoring contentLen, so a
				// response with no declared length is read in full.
				while ((value = is.read()) != -1) {
					bos.write(value);
				}
				byte[] data = bos.toByteArray();
				// Only data that decodes is cached, so a bad response never becomes a later cache
				// hit.
				if (observer.decodeBytes(data)) {
					FileCache.saveFile(svid, "street_info.dat", data);
				} else {
					observer.onError(new Exception());
				}
			}
			
			public final void onError(String url, Exception err) {
				// The observer receives a NetException carrying the URL, not the original
				// exception.
				observer.onError(new NetException(url));
			}
		});
	}

	/**
	 * 加载此svid的缩略图
	 * 
	 * @param svid 全景模型拍摄的编号
	 * @param observer 回调接口
	 */
	public final void loadThumbnail(final String svid, final TileLoadCallback observer) {
		StringBuffer url = new StringBuffer("http://sv0.map.soso.com/");
		url.append("mmthumb?").append("from=android&");
		url.append("svid=").append(svid);
		downloader.enqueue(url.toString(), new RequestQueue.Callback() {

			public final void onResponse(int contentLen, InputStream is)
					throws IOException {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// Reads exactly contentLen bytes. A length of -1 or 0 skips the loop and decodes
				// an empty array.
				for (int readCount = 0; readCount < contentLen; readCount++) {
					bos.write(is.read());
				}
				byte[] data = bos.toByteArray();
				// Unlike the other loaders, this thumbnail is not written to the cache.
				if (!observer.decodeBytes(data)) {
					observer.onError(new IOException("下载缩略图失败"));
				}
			}
			
			public final void onError(String url, Exception err) {
				observer.onError(err);
			}
		});
	}

	/**
	 * 从文件中加载缩略图
	 * @param svid 全景模型编号
	 * @param type 模型类型
	 * @param callback 回调接口
	 * @return boolean 加载是否成功
	 */
	static boolean loadThumbnailFromCache(String svid, ModelType type, TileLoadCallback callback) {
		// The name depends only on the model type. A thumbnail saved by loadThumbnailFromNetwork
		// is found here only if the caller passed this same name.
		String fileName = getThumbFileName(type);
		InputStream is;
		if ((is = FileCache.openFile(svid, fileName)) == null) {
			return false;
		}
		boolean result = callback.decodeStream(is);
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * 从网络中加载缩略图
	 * 
	 * @param svid 全景模型的编号
	 * @param type 模型类型
	 * @param level 图片加载级别
	 * @param fileName 缓存文件名
	 * @param observer 回调接口
	 */
	public final void loadThumbnailFromNetwork(final String svid, final ModelType type, final int level, final String fileName, final TileLoadCallback observer) {
		StringBuffer url = new StringBuffer("http://sv1.map.soso.com/");
		url.append("mthumb?").append("svid=").append(svid);
		// Always asks for the single tile at 0,0 of the given level.
		url.append("&x=0&y=0&level=").append(level).append("&size=0");
		appendModelType(url, type);
		downloader.enqueue(url.toString(), new RequestQueue.Callback() {
			
			public final void onResponse(int contentLen, InputStream is) throws IOException {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				for (int readCount = 0; readCount < contentLen; readCount++) {
					bos.write(is.read());
				}
				byte[] data = bos.toByteArray();
				if (observer.decodeBytes(data)) {
					FileCache.saveFile(svid, fileName, data);
				} else {
					observer.onError(new IOException("下载缩略图失败"));
				}
			}
			
			public final void onError(String url, Exception e) {
				observer.onError(e);
			}
		});
	}
	
	private static void appendModelType(StringBuffer url, ModelType type) {
		String typeParam;
		// CUBE maps to "mobile-cube" and every other type to "mobile".
		switch(type) {
		case CUBE:
			typeParam = "mobile-cube";
			break;
		default:
			typeParam = "mobile";
		}
		url.append("&mtype=").append(typeParam);
	}

	/**
	 * 从缓存中过滤掉已经缓存中的瓦片
	 * 
	 * @param svid 全景模型编号
	 * @param type 模型类型
	 * @param tiles 瓦片列表
	 * @return ArrayList<StreetTile> 剩下未缓存的列表
	 */
	static ArrayList<StreetTile> filterUncachedTiles(String svid, ModelType type, ArrayList<StreetTile> tiles) {
		ArrayList<StreetTile> uncached = new ArrayList<StreetTile>();		
		for (StreetTile tile : tiles) {
			String fileName = getTileFileName(tile, type);
			InputStream is;
			// decodeStream runs only when the file opens, and it loads cached tiles into their
			// StreetTile as a side effect. A cached file that fails to decode also counts as
			// uncached and is downloaded again.
			if ((is = FileCache.openFile(svid, fileName)) == null || !tile.decodeStream(is)) {
				uncached.add(tile);
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return uncached;
	}
	
	/**
	 * 从网络获取瓦片图块, <br/>
	 * 返回数据格式:<br/>
	 * <4字节>图片张数, <br/>
	 * <4字节>第一张的尺寸, <br/>
	 * <4字节>第二张的尺寸, <br/>
	 * ......
	 * <4字节>最后一张的尺寸, <br/>
	 * <1...n字节> 第一张, <br/>
	 * <1...n字节> 第二张, <br/>
	 * ...... <br/>
	 * <1...n字节> 最后一张
	 */
	public final void downloadTiles(final String svid, final ModelType type, final ArrayList<StreetTile> tiles) {
		StringBuffer url = new StringBuffer("http://sv1.map.soso.com/");
		url.append("multile?").append("svid=").append(svid);
		url.append("&tiles=");
		for (StreetTile tile : tiles) {
			url.append(tile.getLevel())
					.append("_").append(tile.getX())
					.append("_").append(tile.getY())
					.append(",");
		}
		// Removes the trailing comma. For example, two level-2 tiles at (0,1) and (1,1) give
		// "tiles=2_0_1,2_1_1". DownloadThread returns before calling this when nothing is
		// uncached.
		url.deleteCharAt(url.length() - 1);
		appendModelType(url, type);
		downloader.enqueue(url.toString(), new RequestQueue.Callback() {
			
			public final void onResponse(int contentLen, InputStream is) throws IOException {
				byte[] data = readBytes(is, 4);
				bytesRead += data.length;
				int imgCount = ByteUtil.bytesToInt(data);
				// The image count must lie between 0 and tiles.size(), because images are matched
				// to tiles by position. An IOException thrown here is routed by RequestQueue to
				// onError, which fails every tile.
				if (imgCount < 0 || imgCount > tiles.size()) {
					throw new IOException("data error");
				}
				// Every length is read before any image, following the header-then-bodies layout.
				int[] imgLen = new int[imgCount];
				for (int i = 0; i < imgCount; i++) {
					byte[] lenBytes = readBytes(is, 4);
					bytesRead += lenBytes.length;
					imgLen[i] = ByteUtil.bytesToInt(lenBytes);
					if (imgLen[i] < 0) {
						throw new IOException("data error");
					}
				}				
				for (int i = 0; i < imgCount; i++) {
					// The i-th image belongs to the i-th requested tile, so the response follows
					// the order of the tiles= list.
					byte[] imgData = readBytes(is, imgLen[i]);
					bytesRead += imgData.length;
					StreetTile tile = tiles.get(i);					
					if (tile.decodeBytes(imgData)) {
						// Each tile is cached on its own, so a later filterUncachedTiles skips it.
						FileCache.saveFile(svid, getTileFileName(tile, type), imgData);
					} else {
						tile.onError(new Exception(tile.toString() + "加载瓦片图片失败"));
					}
				}		
			}

			public final void onError(String url, Exception err) {
				err.printStackTrace();
				for (StreetTile tile : tiles) {
					tile.onError(err);
				}
			}
		});
	}

	/**
	 * 从流中读取指定长度的数据，数据不足时抛出异常
	 */
	private static byte[] readBytes(InputStream is, int len) throws IOException {
		if (len < 0) {
			throw new IOException("data error");
		}
		// Reads at most 8192 bytes per call. For example, len 20000 takes at least three reads. A
		// len of 0 skips the loop and returns an empty array.
		int bufSize = Math.min(len, 8192);
		ByteArrayOutputStream bos = new ByteArrayOutputStream(bufSize);
		byte[] buf = new byte[bufSize];
		int remaining = len;
		while (remaining > 0) {
			// A read may return fewer bytes than asked for, so the loop repeats. Reaching the end
			// of the stream before len bytes throws, which rejects the whole response.
			int n = is.read(buf, 0, Math.min(buf.length, remaining));
			if (n == -1) {
				throw new IOException("data error");
			}
			bos.write(buf, 0, n);
			remaining -= n;
		}
		return bos.toByteArray();
	}

	/**
	 * 得到缩略图文件名
	 * 
	 * @param type 模型类型
	 * @return String 图型文件名
	 */
	static String getThumbFileName(ModelType type) {
		StringBuilder fileName = new StringBuilder("thumb_");
		// For example, a type with ordinal 1 gives "thumb_1.dat". Because names come from
		// ordinals, reordering ModelType's constants would change which cached files are found.
		fileName.append(type.ordinal()).append(".dat");
		return fileName.toString();
	}

	/**
	 * 获得瓦片文件名
	 * 
	 * @param tile 瓦片
	 * @param mType 模型类型
	 * @return String 文件名
	 */
	private static String getTileFileName(StreetTile tile, ModelType mType) {
		StringBuilder sb = new StringBuilder();
		// For example, ordinal 0, level 2, x 3, y 1 gives "0_2_3_1.dat".
		sb.append(mType.ordinal() + "_");
		sb.append(tile.getLevel()).append("_").append(tile.getX()).append("_").append(tile.getY()).append(".dat");
		return sb.toString();
	}
}
