/*
 * File-system helpers: free space for a path, draining an input stream into a byte array, and
 * locating a file in the application's private files directory.
 */
package com.tencent.street;

import android.os.Environment;
import android.os.StatFs;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public final class FileUtil
{
  public static long getAvailableSize(String path)
  {
    try
    {
      // Free bytes are block size times available blocks. Any failure, such as a path StatFs
      // cannot read, yields 0.
      StatFs statFs = new StatFs(path);
      long blockSizeL = statFs.getBlockSize();
      long blocksAvaliable = statFs.getAvailableBlocks();
      return blockSizeL * blocksAvaliable;
    }
    catch (Exception e)
    {
    }
    return 0L;
  }

  public static byte[] readAll(InputStream inputStream)
    throws IOException
  {
    // Reads in 10240-byte chunks until read returns -1. An EOFException also ends reading with
    // what was gathered so far, while other IOExceptions propagate. The stream is left open.
    byte[] byteBuffer = new byte[10240];
    int length = 0;
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    try
    {
      while ((length = inputStream.read(byteBuffer)) != -1)
        outputStream.write(byteBuffer, 0, length);
    }
    catch (EOFException e)
    {
      return outputStream.toByteArray();
    }
    return outputStream.toByteArray();
  }

  public static File getAppFile(String fileName)
  {
    //   /data + "/data/" + pkgName + "/files" 
        File fileDir = new File(Environment.getDataDirectory(), "/data/" + StreetView.getAppContext().getPackageName() + "/files");
        
        // The directory is created on first use. The returned File itself may not exist yet.
        if (!fileDir.exists())
        {
          fileDir.mkdirs();
        }

        return new File(fileDir, fileName);
  }
}
