package com.tencent.mapapi.search;

import android.os.AsyncTask;

import com.tencent.mapapi.map.KeyVerifier;
import com.tencent.mapapi.map.QSearch;

/**
 * 抽象的数据请求，请求搜索数据以及解析，并分发数据和消息事件。
 * 
 */
public final class SearchTask extends AsyncTask<String, Void, Integer> {
    // 唯一的任务码
    private int taskCode;

    // 用户的回调接口
    private SearchTask.ResultListener listener;

    // 请求的结果数据
    private byte[] responseData;

    // 请求的结果描述
    private String responseMessage;

    // 授权验证
    private QSearch.SearchCallback authChecker = null;

    /**
     * Passed to SearchClient.request with every request.
     */
    static public String getVersion() {
        return "androidmapsdk1.0.3";
    }
    /**
     * 构造函数
     * 
     * @param id
     *            任务码，用于匹配一对请求和回调监听，以区分是哪一个请求调用此回调
     * @param listener 回调监听接口
     * @param check
     *            授权验证接口
     */
    public SearchTask(int id, SearchTask.ResultListener listener, QSearch.SearchCallback check) {
        super();
        taskCode = id;
        this.listener = listener;
        authChecker = check;
    }
    /**
     * 具体的请求
     */
    private Integer requestInBackground(String... param) {
        // The key service is asked only while the checker reports isTrying, but a key found not
        // usable stops every task, also one queued before the answer. Codes: 1 when the key
        // query gives null or 1, 5 when the key is not usable, 0 on success.
        if (authChecker.isTrying()) {
            String strKey = authChecker.getAppKey();
            KeyVerifier authVerifier = new KeyVerifier(strKey);
            Integer intAuth = authVerifier.queryErrorCode();
            if (intAuth == null) {
                return 1;
            }
            int iReustVal = intAuth.intValue();
            if (iReustVal == 1) {
                return iReustVal;
            }
            authChecker.onTaskResult(iReustVal);
        }
        boolean bAccessMap = authChecker.isKeyAvailable2();
        if (!bAccessMap) {
            return 5;
        }
        // An AsyncTask runs once, so the checker is not needed after this point.
        authChecker = null;

        // Only the first parameter is used, as the request URL.
        String httpUrl = param[0];
        SearchResponse mResponse = null;
        try {
            mResponse = SearchClient.request(httpUrl, getVersion());
        } catch (Exception e) {
            e.printStackTrace();
            return 1;
        }
        if (null == mResponse || null == mResponse.data) {
            // no response
            return 1;
        }

        // 记录请求返回的数据
        responseMessage = mResponse.charset;
        responseData = mResponse.data;

        // 认为数据正常，具体的解析操作由用户在UI线程中进行处理.
        return 0;
    }
    /**
     * Runs on the UI thread. When result is not 0, responseData and responseMessage may still be
     * null.
     */
    protected final void onPostExecute(Integer result) {
        // 事件回调函数，一般是解析操作
        listener.onResult(taskCode, result, responseData, responseMessage);
    }
    @Override
    protected final Integer doInBackground(String... params) {
        return requestInBackground(params);
    }

    public interface ResultListener {
        /**
         * 查询或者请求的处理结束的回调函数
         * 
         * @param taskCode 唯一的任务码
         * @param errorCode
         *            返回0，表示授权和请求成功，参数中responseMessage和responseByte可用。其他情况是出错码
         * @param responseByte
         *            服务端返回的二进制结果
         * @param responseMessage
         *            服务端返回的文本型结果
         */
        void onResult(int taskCode, Integer errorCode, byte[] responseByte, String responseMessage);
    }
}
