/*
 * Checks an API key by sending one request through the inherited send method, then reports the
 * result to a Handler.Callback as a Message. checkApiKey has to run first, because it stores the
 * callback that onComplete reads.
 */
package com.tencent.street;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 密钥检查类
 */
public final class ApiKeyChecker extends HttpRequest {

	private Handler.Callback callback;
	
	/**
	 * 发起http请求检测密钥是否合法
	 * @param context 上下文对象
	 * @param apikey mapkey
	 * @param callback 回调接口
	 */
	public final void checkApiKey(Context context, String apikey, Handler.Callback callback) {
		this.callback = callback;
		StringBuffer url = new StringBuffer("http://apikey.map.soso.com/mkey/index.php/mkey/check?");
		url.append("key=").append(apikey);
		url.append("&output=json");
		send(context, url.toString(), "");
	}
	
	public final void onComplete(boolean isResultOK, byte[] data, String charsetName) {		
		if (callback == null) return;
		Message msg = new Message();
		// arg1 starts at 1, so a failed request, a body that can't be decoded or a parse error all
		// report failure. Only an "info" object whose "error" field is 0 sets arg1 to 0.
		msg.arg1 = 1;
		if (isResultOK) {
			try {
				String jsonStr = new String(data, charsetName);
				JSONObject json = new JSONObject(jsonStr);
				JSONObject info = json.getJSONObject("info");
				if (info != null && info.has("error") && info.getInt("error") == 0) {
					msg.arg1 = 0;
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		callback.handleMessage(msg);
	}
}
