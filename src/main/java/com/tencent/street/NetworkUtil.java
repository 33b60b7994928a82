/*
 * Reports whether an active network exists and is available. Any exception, including one from a
 * null context, yields false.
 */
package com.tencent.street;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtil
{
  public static boolean isNetworkAvailable(Context context)
  {
    boolean isAvailable;
    isAvailable = false;
    
    try
    {
      ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService("connectivity");
      NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

      if ((networkInfo != null) && (networkInfo.isAvailable()))
        isAvailable = true;
    }
    catch (Exception e)
    {

    }
    return isAvailable;
  }
}
