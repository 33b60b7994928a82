/*
 * Encodes a string as UTF-8 for use in a URL, with spaces as '+'. Null gives an empty string.
 */
package com.tencent.mapapi.search;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class  UrlEncoder
{
   
    public static String encode(String strOriginal) throws UnsupportedEncodingException
    {
        // 如果参数值都为空
        if (strOriginal == null)
            return "";
        return URLEncoder.encode(strOriginal, "utf-8");
    }
}
