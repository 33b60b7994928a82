/*
 * Base for an asynchronous HTTP call: send checks connectivity, stamps the request with a fresh id
 * and hands it to the transport, and subclasses receive the outcome in onComplete.
 */
package com.tencent.street;

import android.content.Context;

public abstract class HttpRequest
{
  private HttpTransport transport;
  private static byte[] idLock = new byte[0];//requestCounter自增的锁
  private int requestId;//HttpRequest到send执行之间有一个间隔，可能会有多个请求anchor
  private static int requestCounter = 0;

  public HttpRequest()
  {
    this.transport = new DefaultHttpTransport();
  }

  public abstract void onComplete(boolean ok, byte[] response, String charset);

  public final void send(Context appContext, String url, String userAgent)
  {
    if (!NetworkUtil.isNetworkAvailable(appContext))
    {
      // With no network the failure is reported at once on the calling thread, and no id is
      // assigned.
      onComplete(false, null, null);
      return;
    }

    synchronized (idLock)
    {
      this.requestId = (1 + requestCounter);
      requestCounter = (1 + requestCounter);
    }

    this.transport.send(appContext, this.requestId, url, userAgent, this);
  }

  public final int getRequestId()
  {
    return this.requestId;
  }
}
