/*
 * Response body plus its charset, which defaults to GBK. toString decodes the body, or returns an
 * empty string on any failure.
 */
package com.tencent.street;

public final class HttpResponse
{
  public String charset = "GBK";
  public byte[] data;

  @Override
  public final String toString()
  {
    try
    {
      return new String(this.data, this.charset);
    }
    catch (Exception e)
    {
    }
    return "";
  }
}
