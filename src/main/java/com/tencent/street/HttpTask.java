/*
 * Runs one HTTP request on a background thread with retries and passes the body and charset to an
 * HttpRequest callback on the UI thread. Results are dropped if the callback's request id has
 * changed since the task was created.
 */
package com.tencent.street;

import android.content.Context;
import android.os.AsyncTask;

import java.net.URL;

public final class HttpTask extends AsyncTask<Context, Void, Boolean>
{
  private HttpRequest callback;
  private int requestId;

  private boolean usePost;
  private String url;
  private String userAgent;
  private byte[] postData;

  private boolean compressed;
  private boolean retryOnError;

  private byte[] responseData;
  private String responseText;

  public HttpTask(int requestId, String url, String userAgent, HttpRequest callback)
  {
    this.requestId = requestId;
    this.usePost = true;
    this.url = url;
    this.userAgent = userAgent;
    this.postData = null;
    this.retryOnError = true;
    this.compressed = false;
    this.callback = callback;
  }

  private Boolean doRequest(Context[] contexts)
  {
    Boolean isAllowed;
    isAllowed = false;

    // The Context is only checked for count. Anything other than exactly one argument fails
    // without a request.
    if ((contexts == null) || (contexts.length != 1))
    {
      return isAllowed;
    }

    int retryCount = 0;

    String originalUrl = this.url;
    String bodyUrl = originalUrl;
    while (true)
    {
      try
      {
        HttpResponse response = HttpClient.request(this.usePost, bodyUrl, this.userAgent, this.postData, this.compressed);
        this.responseData = response.data;
        // responseText carries the charset, not decoded text. onComplete receives it as its
        // charset argument.
        this.responseText = response.charset;
        isAllowed = true;

        return Boolean.valueOf(isAllowed);
      }
      catch (Exception e)
      {
        retryCount = 1 + retryCount;

        // Trace: attempts one to three use the original URL, and each failure waits two seconds.
        // After the third failure the host is swapped and a fourth attempt runs. A fourth failure,
        // cancellation or disabled retries returns false.
        if ((this.retryOnError) && (retryCount <= 3) && (!isCancelled()))
        {
          try
          {
            Thread.sleep(2000L);
          }
          catch (InterruptedException ignored)
          {
          }

          if (retryCount != 3)
            continue;

          bodyUrl = replaceHostWithIp(originalUrl);

          continue;
        }
      }

      isAllowed = false;
      return isAllowed;
    }
  }

  //最后一次重试时把域名替换为固定IP
  private static String replaceHostWithIp(String url)
  {
    String formattedUrl = null;

    try
    {
      URL newUrl = new URL(url);
      String host = newUrl.getHost();
      int port = newUrl.getPort();

      if (port == -1)
        port = 80;

      if (url.indexOf(host + ":" + port) != -1)
        formattedUrl = url.replaceFirst(host + ":" + port, "203.0.113.23:80");
      else
        formattedUrl = url.replaceFirst(host, "203.0.113.23:80");
    }
    catch (Exception e)
    {
    }

    if ((formattedUrl == null) || (formattedUrl.trim().length() == 0))
    {
      return url;
    }
    return formattedUrl;
  }

  protected final void onPostExecute(Boolean finished)
  {

    if (this.callback == null)
      return;

    // A later send on the same callback assigns a new id, so this stale result is discarded.
    if (this.callback.getRequestId() != this.requestId)
      return;

    this.callback.onComplete(finished.booleanValue(), this.responseData, this.responseText);
  }

  protected final Boolean doInBackground(Context... args)
  {
    return doRequest(args);
  }
}
