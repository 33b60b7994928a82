/*
 * Stores and reopens byte files under a per-id subdirectory of a "street" cache root. The root is
 * on external storage when that is mounted, otherwise under the data directory. Before each write,
 * saveFile trims the root when it is crowded and refuses to write when free space is low. Callers
 * close the streams that openFile returns.
 */
package com.tencent.street;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * 文件存储
 */
public final class FileCache {
	
	/**
	 * Counts the top-level entries of the cache root, mostly one directory per id, not the
	 * individual files inside them.
	 */
	private static final int MAX_FILE_COUNT = 1000;
	
	/**
	 * 5 × 1024 × 1024 = 5,242,880 bytes.
	 */
	private static final long MIN_AVAIABLE_STORAGE = 1024 * 1024 * 5;
	
	public static boolean saveFile(String dirName, String fileName, byte[] data) {		
		File file;
		if ((file = getCacheFile(dirName, fileName)) == null) return false;
		File cacheRoot;		
		if ((cacheRoot = getCacheRoot()) != null) {
			File[] files = cacheRoot.listFiles();
			if (files != null && files.length >= MAX_FILE_COUNT) {
				// 文件太多，删除最旧的三分之二
				Arrays.sort(files, new ModifiedTimeComparator());
				// Entries are sorted oldest first, so the first two thirds are the oldest. For
				// example, 1000 entries gives 1000*2/3 = 666 deleted (integer division), leaving
				// 334.
				int delCount = files.length * 2 / 3;
				for (int i = 0; i < delCount; i++) {
					deleteRecursive(files[i]);
				}				
			}
		}
		String dir = file.getParent();
		// Free space is measured where the file will actually go, so the check follows whichever
		// root was chosen.
		if (dir != null && FileUtil.getAvailableSize(dir) < MIN_AVAIABLE_STORAGE) {
			return false;
		}
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			fos.write(data);				
			return true;
		} catch (FileNotFoundException e) {
			// Returns false without logging when the file can't be opened for writing.
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;			
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	public static InputStream openFile(String dirName, String fileName) {
		File file = getCacheFile(dirName, fileName);
		if (file == null) return null;
		InputStream is = null;
		try {
			is = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			return null;
		}
		return is;
	}
	
	/**
	 * Depth-first, so a directory's children are deleted before the directory itself, because
	 * File.delete fails on a non-empty directory.
	 */
	private static void deleteRecursive(File f) {
		if (f.isDirectory()) {
			for (File child : f.listFiles()) {
				deleteRecursive(child);
			}
		}		
		f.delete();
	}
		
	private static File getCacheFile(String dirName, String fileName) {
		File root = getCacheRoot();
		// A null dirName makes both saveFile and openFile fail instead of writing into the root.
		if (root == null || dirName == null) {
			return null;
		}		
		File dir = new File(root, dirName);
		if (!dir.exists()) {
			// mkdir creates only one level. That is enough because getCacheRoot has already
			// created the root.
			dir.mkdir();
		}
		return new File(dir, fileName);
	}
	
	private static File getCacheRoot() {
		File root = null;
		// External storage is used only when its state is MEDIA_MOUNTED and its directory is
		// known.
		if (android.os.Environment.getExternalStorageState() != null
				&& android.os.Environment.getExternalStorageState().equals(
						android.os.Environment.MEDIA_MOUNTED)
				&& android.os.Environment.getExternalStorageDirectory() != null) {
			root = new File(Environment.getExternalStorageDirectory(), "street");
		}
		if (root == null) {
			root = Environment.getDataDirectory() == null ? null : new File(
					new File(Environment.getDataDirectory(),
							"/data/com.tencent.map/files"), "street");
		}
		
		if (root == null) {
			return null;
		}
		if (!root.exists()) {
			root.mkdirs();
		}
		return root;
	}

}
