/*
 * Keeps named usage counters in memory and persists them to a private file. init loads the
 * previous file on a background thread, reports one counter over HTTP, deletes the file and then
 * enables counting. save writes the counters and disables counting, and reset drops the singleton.
 * increment does nothing while counting is disabled.
 */
package com.tencent.street;

import android.telephony.TelephonyManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class StatManager
{
  private static StatManager instance = null;
  private boolean ready;
  private String deviceId;
  private Map<String, Object> counts;

  private StatManager()
  {
    this.deviceId = null;
    this.counts = new HashMap();
    this.ready = false;
  }

  public static StatManager getInstance()
  {
    // Created on first use. After reset, the next call builds a fresh instance with counting off
    // until init finishes.
    if (instance == null)
      instance = new StatManager();

    return instance;
  }

  public final void increment(String name)
  {
    if (!this.ready)
      return;

    // A new name starts at 0, so its first increment stores 1.
    Integer cnt = (Integer)this.counts.remove(name);

    if (cnt == null)
      cnt = Integer.valueOf(0);

   
    this.counts.put(name, Integer.valueOf(cnt.intValue() + 1));
  }

  public final void init()
  {
    TelephonyManager telephonyManager = (TelephonyManager)StreetView.getAppContext().getSystemService("phone");
    this.deviceId = telephonyManager.getDeviceId();

    new Thread()
    {
      @Override
      public final void run()
      {
        // Counting stays off while loading, so increments made in the meantime are dropped rather
        // than mixed with loaded values.
        StatManager.this.ready = false;
        StatManager.this.counts.clear();
        try
        {
            File countsFile = FileUtil.getAppFile("streetsdkuo.dat");
            DataInputStream inputStream = new DataInputStream(new FileInputStream(countsFile));
          
            // Layout: an int entry count, then per entry a length byte (0 for an empty name), the
            // name bytes, one separator byte and an int value. A name of two bytes takes 1 + 2 + 1
            // + 4 = 8 bytes.
            int lengthCounter = inputStream.readInt();

            for (int i = 0; i < lengthCounter; ++i)
            {
                byte[] name = null;
                int length = inputStream.read();

                String key;
                if (length <= 0)
                    key = "";
                else
                {
                  name = new byte[length];
                  inputStream.read(name, 0, length);
                  key = new String(name);
                }

                inputStream.read();//跳过分隔字节
                int value = inputStream.readInt();
                StatManager.this.counts.put(key, Integer.valueOf(value));
            }
            inputStream.close();
            // The file is deleted after a full read, so its counts are reported once. A missing or
            // short file throws and lands in the catch.
            countsFile.delete();
                 
          // Only the A_SV_E_S_F count is sent, with the device id. The loaded counts are cleared
          // either way, and counting is enabled even after a failure.
          if (StatManager.this.counts.containsKey("A_SV_E_S_F"))
          {
            int count = ((Integer)StatManager.this.counts.get("A_SV_E_S_F")).intValue();
            String url = "http://stats.example/stat?add=500008|" + StatManager.this.deviceId + "|" + count;
            StreetView.getAppContext();
            HttpClient.request(url, "QQ Map Mobile");
          }

            StatManager.this.counts.clear();
        }
        catch (Exception e)
        {
          StatManager.this.counts.clear();
        }
        StatManager.this.ready = true;
      }
    }
    .start();
  }

  public final void save()
  {
    // Counting is switched off first so no increment lands while the map is written. It stays off
    // until init runs again.
    this.ready = false;
    try
    {
      File countsFile = FileUtil.getAppFile("streetsdkuo.dat");
      if (countsFile.exists())
        countsFile.delete();

      DataOutputStream outputStream = new DataOutputStream(new FileOutputStream(countsFile));
      Set keySet = this.counts.keySet();
      outputStream.writeInt(keySet.size());

      Iterator iterator = keySet.iterator();
      while (true)
      {
        if (iterator.hasNext())
        {
          String name = (String)iterator.next();
          int value = ((Integer)this.counts.get(name)).intValue();

          // Null or empty names get a zero length, which the reader turns back into an empty key.
          if ((name == null) || (name.length() == 0))
            outputStream.write(0);
          else
          {
            byte[] bName = name.getBytes();
            outputStream.write(bName.length);
            outputStream.write(bName);
          }

          outputStream.write(0);

          outputStream.writeInt(value);

          continue;
        }

        outputStream.flush();

        outputStream.close();
        return;
      }
    }
    catch (Exception e)
    {
    }
  }

  public final void reset()
  {
    this.counts.clear();
    instance = null;
  }
}
