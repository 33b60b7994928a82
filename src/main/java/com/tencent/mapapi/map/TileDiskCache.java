/*
 * Stores tile images on disk and loads them back into the TileCache set through setTileManager.
 * Tiles are grouped per zoom into 64 x 64 blocks. Each block has an index file of 4096 four-byte
 * big-endian slots and a data file of appended records. Each record is a four-byte little-endian
 * length followed by the image bytes. writeTile appends a record and then stores its byte offset
 * in the tile's slot; readTile reads the slot, follows the offset and hands the bytes to putBitmap
 * keyed by the tile key's toString. The constructor chooses the root directory once.
 */
package com.tencent.mapapi.map;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * 
 * @brief
 *        TileDiskCache Class。用于磁盘Tile Cache文件的管理。包括瓦片数据的读取与写入
 */
final class TileDiskCache {

	private TileCache tileManager = null;
	private String cachePath = "";
	/**
	 * Tiles per block side; getIndexPosition repeats the same 64 as a literal.
	 */
	private final int groupSize = 64;

	/**
	 * A null config returns at once and leaves cachePath empty.
	 */
	public TileDiskCache(Context context, LayerConfig config) {
		if (config == null)
			return;
		boolean boPathReady = false;
		// The tag directory is used only if it is non-empty, exists or can be created, and has at
		// least 5 MB free.
		if (config.tag.equals("")) {
			boPathReady = false;
		} else {
			File fileCacheDir = new File(config.tag);
			boPathReady = fileCacheDir.exists() ? true
					: fileCacheDir.mkdirs();
			if (boPathReady && getFreeSpaceMb(config.tag) < 5)
				boPathReady = false;
		}
		if (!boPathReady) {
			// Fallback order: the app files directory when external storage is not mounted.
			// Otherwise external storage, then the files directory if external has under 5 MB, and
			// external again if both are under 5 MB.
			String state = Environment.getExternalStorageState();
			if (!state.equals(Environment.MEDIA_MOUNTED)) {
				cachePath = context.getFilesDir().getPath();
			}
			else {
				cachePath = Environment.getExternalStorageDirectory().getPath();
				if (getFreeSpaceMb(cachePath) < 5) {
					cachePath = context.getFilesDir().getPath();
					if (getFreeSpaceMb(cachePath) < 5) {
						cachePath = Environment
								.getExternalStorageDirectory().getPath();
					}
				}
			}
		} else {
			cachePath = config.tag;
		}
		// Each layer gets its own sub-folder below a fixed folder name.
		cachePath = cachePath + File.separator + "sosomapsdk" + File.separator + config.layerName;
	}

	/**
	 * 
	 * @return 磁盘剩余空间（MB）
	 */
	private static long getFreeSpaceMb(String strPath) {
		// Any exception from StatFs, such as for a missing path, leaves 0, which callers read as
		// too little space.
		long lZoneFreeMb = 0;

		try {
			final StatFs stfs = new StatFs(strPath);
			final long lSize = stfs.getBlockSize();
			final long lAvailableCount = stfs.getAvailableBlocks();
			// Example: 2560 available blocks of 4096 bytes are 10485760 bytes, so 10 MB.
			lZoneFreeMb = (lAvailableCount * lSize) / 1024 / 1024;
		} catch (Exception e) {
		}

		return lZoneFreeMb;
	}

	/**
	 * boReadOrWrite true means read; directories are created only on the write path.
	 */
	private String[] getTileFileNames(int x, int y, int zoom, boolean boReadOrWrite) {
		final int indexX = x / groupSize;
		final int indexY = y / groupSize;
		final int innerGroupSize = 10;
		// Example: x 700, y 1500 and zoom 12 give block (10, 23) and folder (1, 2), so the names
		// end in 12/1/2/12_23_10.ind and .dat.
		final int innerX = indexX / innerGroupSize;
		final int innerY = indexY / innerGroupSize;

		String[] strFileNames = new String[2];
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append(cachePath);
		strBuilder.append("/");
		strBuilder.append(zoom);
		strBuilder.append("/");
		strBuilder.append(innerX);
		strBuilder.append("/");
		strBuilder.append(innerY);
		strBuilder.append("/");

		if (!boReadOrWrite) {
			File fileDirectory = new File(strBuilder.toString());
			if (!fileDirectory.exists()) {
				fileDirectory.mkdirs();
			}
		}
		strBuilder.append(zoom);
		strBuilder.append("_");
		strBuilder.append(indexY);
		strBuilder.append("_");
		strBuilder.append(indexX);
		strFileNames[0] = strBuilder.toString() + ".ind"; // index
		strFileNames[1] = strBuilder.toString() + ".dat"; // data

		return strFileNames;
	}

	public final void setTileManager(TileCache tileManager) {
		this.tileManager = tileManager;
	}

	// 由int转换为byte
	private static byte[] intToBytes(int res, boolean boIndex) {
		// boIndex true puts the most significant byte first; false puts it last. bytesToInt must
		// be called with the same flag. Example: 300 becomes 00 00 01 2C in an index slot and 2C
		// 01 00 00 as a record length.
		byte[] bt = new byte[4];
		if (boIndex) {
			bt[3] = (byte) (0xff & res);
		    // 同上，但是右移8位
		    bt[2] = (byte) ((0xff00 & res) >> 8);
		    // 同上，但是右移16位
		    bt[1] = (byte) ((0xff0000 & res) >> 16);
		    // 将最高字节保存在bt[0]
		    bt[0] = (byte) ((0xff000000 & res) >> 24);
		} else {
		    bt[0] = (byte) (0xff & res);
		    // 同上，但是右移8位
		    bt[1] = (byte) ((0xff00 & res) >> 8);
		    // 同上，但是右移16位
		    bt[2] = (byte) ((0xff0000 & res) >> 16);
		    // 将最高字节保存在bt[3]
		    bt[3] = (byte) ((0xff000000 & res) >> 24);
		}
		return bt;
	}

	// 由byte转换为int
	private static int bytesToInt(byte[] res, boolean boIndex) {
		int targets = 0;
		if (boIndex)  {
			// Four 0xFF bytes decode to -1, which is how the index file's fill value reads as an
			// empty slot.
			targets = (res[3] & 0xff) | ((res[2] << 8) & 0xff00) // | 表示按位或
							| ((res[1] << 16) & 0xff0000)
							| ((res[0] << 24) & 0xff000000);
		} else {
			targets = (res[0] & 0xff) | ((res[1] << 8) & 0xff00) // | 表示按位或
							| ((res[2] << 16) & 0xff0000)
							| ((res[3] << 24) & 0xff000000);		
		}
		return targets;
	}

	private static int getIndexPosition(int x, int y) {
		// Gives the slot within the block's index file, from 0 to 4095 for non-negative
		// coordinates. x 700 and y 1500 give 60 * 64 + 28 = 3868, at byte 15472. Negative
		// coordinates give a negative slot, which both callers reject.
		int row = x % 64;
		int col = y % 64;

		return row * 64 + col;
	}

	// 读取指定文件的指定Index位置
	private static byte[] readTileData(final String strFileName, final int iIndex) {
		// iIndex is the byte offset in the data file where the record's length prefix starts.
		File fileCach;
		fileCach = new File(strFileName);
		if (!fileCach.exists())
			return null;
		RandomAccessFile randomCach = null;
		try {
			randomCach = new RandomAccessFile(fileCach, "r");
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		if (randomCach == null)
			return null;

		// 读取该文件的内容
		byte[] bytRead = new byte[4];
		try {
			randomCach.seek(iIndex);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		try {
			randomCach.read(bytRead, 0, 4);	
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		int iLength = 0;
		// 读取该文件存储的长度数据		
		iLength = bytesToInt(bytRead, false);
		// A zero or negative stored length returns null instead of allocating an array.
		if (iLength <= 0)
		{
			try {
				randomCach.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			return null;
		}
		// 读取长度信息后开始读取数据
		byte[] btyImg = new byte[iLength];
		try {
			randomCach.read(btyImg, 0, iLength);			
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		try {
			randomCach.close();		
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		return btyImg;
	}

	/**
	 * 从文件读取数据
	 * 
	 * @param tileCoord
	 * @return
	 * @brief 读取瓦片的实际数据
	 */
	public final boolean readTile(TileTypes.TileKey tileCoord) {
		final String[] strFileNames;
		// Read mode, so a lookup creates no directories.
		strFileNames = getTileFileNames(tileCoord.x, tileCoord.y, tileCoord.zoom, true);
		if (strFileNames == null || strFileNames.length != 2) {
			return false;
		}
		if (strFileNames[0].equals("") || strFileNames[1].equals(""))
			return false;
		File fileIndex = new File(strFileNames[0]);
		if (!fileIndex.exists())
			return false;
		// 读取index
		// 当前x,y在index文件中的位置
		int iIndexPosition = getIndexPosition(tileCoord.x, tileCoord.y);
		if (iIndexPosition < 0)
			return false;
		// 读取index文件中对应的数据
		RandomAccessFile randomIndex = null;
		try {
			randomIndex = new RandomAccessFile(fileIndex, "r");
			// Each slot holds four bytes, so the file position is the slot times 4.
			randomIndex.seek(iIndexPosition * 4);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return false;
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// 读取指定位置
		byte[] bytRead = new byte[4];
		try {
			randomIndex.read(bytRead, 0, 4);	
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// 读取该偏移量处的4个字节的数据，作为index
		int iIndex = bytesToInt(bytRead, true);	
		try {
			randomIndex.close();		
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// 如果index为-1，表示没有读取到数据
		if (iIndex == -1) {
			return false;
		}
		byte[] btyImg = null;
		// These values are also treated as no tile, without touching the data file.
		if (iIndex == -2 || iIndex == -3 || iIndex == -100) {
			btyImg = null;
		} else {
			// index不为-1，根据index读取图片
			btyImg = readTileData(strFileNames[1], iIndex);
		}

		if (btyImg == null) {
			return false;
		}

		// 将读取到的瓦片写入内存中，key值为 x-y-zoom 如83-43-12
		if (tileManager == null)
			return false;
		// Succeeds only if a TileCache has been set and putBitmap accepts the bytes.
		return tileManager.putBitmap(btyImg, tileCoord.toString());
	}

	/**
	 * @param bytImg 需要写入的图片数据
	 * @param x 瓦片x
	 * @param y 瓦片y
	 * @param zoom 瓦片级别
	 * @return
	 * @brief 将图片写入瓦片
	 */
	public synchronized final boolean writeTile(byte[] bytImg, int x, int y, int zoom) {
		// The method is synchronized on this instance, so writes through it never interleave their
		// appends and slot updates.
		if (bytImg == null) {
			return false;
		}
		int iLength = bytImg.length;
		if (iLength <= 0)
			return false;
		
		final String[] strFileNames;
		strFileNames = getTileFileNames(x, y, zoom, false);
		if (strFileNames == null || strFileNames.length != 2) {
			return false;
		}
		if (strFileNames[0].equals("") || strFileNames[1].equals(""))
			return false;
		
		File fileCach;
		fileCach = new File(strFileNames[1]);
		if (!fileCach.exists()) {
			// 重新建立该文件
			boolean boCreateFile = false;
			try {
				boCreateFile = fileCach.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (!boCreateFile)
				return false;
		}
		RandomAccessFile randomData = null;
		long lCachLength = 0; // 缓存长度
		try {
			// In "rws" mode each write reaches the device, content and metadata, before it
			// returns.
			randomData = new RandomAccessFile(fileCach, "rws");
			byte[] bytLength = intToBytes(iLength, false);
			// The current file length is where the new record starts and is the value the slot
			// will hold. Example: for a 1000-byte data file and a 300-byte image, the length goes
			// to bytes 1000 to 1003, the image to 1004 to 1303, and the slot gets 1000.
			lCachLength = randomData.length();
			// 先向末尾写入数据长度
			randomData.seek(lCachLength);
			// 向末尾追加一个int的数据长度的长度
			randomData.write(bytLength);
			// 将数据流写入
			
			randomData.write(bytImg);
		} catch (FileNotFoundException e2) {
			e2.printStackTrace();
			return false;
		} catch (IOException e2) {
			e2.printStackTrace();
			return false;
		} finally {
			if (null != randomData) {
				try {
					randomData.close();
				} catch (IOException e) {
				}
			}
		}

		// index文件大小为 16K（64*64个索引，每个4字节）
		final int indexFileSize = 16384;

		File fileIndex = new File(strFileNames[0]);
		if (!fileIndex.exists()) {
			// 重新建立这个文件
			boolean boCreateIndexFile = false;
			try {
				boCreateIndexFile = fileIndex.createNewFile();
			} catch (IOException e3) {
				e3.printStackTrace();
			}
			if (!boCreateIndexFile)
				return false;
		}

		RandomAccessFile randomIndex = null;
		long iIndexLength = 0;
		try {
			randomIndex = new RandomAccessFile(fileIndex, "rws");
			iIndexLength = randomIndex.length();
		} catch (FileNotFoundException e2) {
			e2.printStackTrace();
			return false;
		} catch (IOException e2) {
			e2.printStackTrace();
		}
		// 对于刚创建的index，先填充
		if (iIndexLength == 0) {
			// 用一个byte数组填充文件
			byte[] bytInitIndex = new byte[indexFileSize];
			// Filling with 0xFF makes every slot read as -1, meaning no tile yet.
			Arrays.fill(bytInitIndex, (byte) -1);
			try {
				randomIndex.write(bytInitIndex);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// 当前x,y在index文件中的位置
		int iIndexPosition = getIndexPosition(x, y);
		if (iIndexPosition < 0) {
			try {
				randomIndex.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return false;
		}
		// 得到的iIndexPosition写入index文件中
		try {
			randomIndex.seek(iIndexPosition * 4);
			// 将iIndex写入，用4个字节表示一个index索引
			byte[] bytIndexLength = intToBytes((int)lCachLength, true);
			randomIndex.write(bytIndexLength);
		} catch (IOException e2) {	
			e2.printStackTrace();
		} finally {
			if (null != randomIndex) {
				try {
					randomIndex.close();
				} catch (IOException e) {

				}
			}
		}

		return true;
	}

}
