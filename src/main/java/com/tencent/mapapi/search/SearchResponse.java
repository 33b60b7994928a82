/*
 * Filled by SearchClient.request with the whole body; callers decode data using charset.
 */
package com.tencent.mapapi.search;

/**
 * 一次请求的结果: 响应体和它的字符集.
 */
public final class SearchResponse {
    public byte[] data = null;
    // Content-Type里的charset, 没有时为GBK
    public String charset = "GBK";
}
