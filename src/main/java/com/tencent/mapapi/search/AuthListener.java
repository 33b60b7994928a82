package com.tencent.mapapi.search;

/**
 * 鉴权结果回调
 */
public interface AuthListener {
    /**
     * @param errorCode 0表示通过; 其他为服务返回的错误码, 请求失败时为-1
     */
    void onAuthResult(int errorCode);
}
