/*
 * Checks a key by fetching a URL and reading its JSON reply, which must hold an info object with
 * an integer error field. With a listener set, error 0 stores SUCCESS in LoadStatus and anything
 * else stores FAIL.
 */
package com.tencent.mapapi.map;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 检查密钥有效性。
 */
final class LoadResultParser extends NetworkTask<String, Boolean> implements DispatchTask {
	MapEngine.MapStatus listener = null;

	public LoadResultParser(String url) {
		super(url, null);

	}

	/**
	 * 执行请求
	 */
	@Override
	public final Boolean getResult() {

		/** 返回查询结果 */
		return this.execute();

	}

	@Override
	protected final String buildUrl() {
		return task;
	}

	/**
	 * 解析网络数据
	 * 
	 * @throws IOException
	 */
	private Boolean parseResponse2(byte[] response) throws IOException {
		// A true result only means the reply parsed. A null body, non-JSON text or a missing
		// info.error gives false and leaves LoadStatus alone.
		if (response == null)
			return false;
		JSONObject inner,json;
		String resValue = new String(response, contentType);
		//避免不是json字符串
		try {
			json = new JSONObject(resValue);
		} catch(JSONException ex) {
			return false;
		}
		
		try {
			inner = json.getJSONObject("info");
		} catch(JSONException ex) {
			return false;
		}
		int errCode = 0;
		try {
			errCode = inner.getInt("error");
		} catch(JSONException ex) {
			return false;
		}
		// After clearListener, replies are still parsed and still return true, but no status is
		// written.
		if (listener != null) {
			if (errCode == 0) {
				LoadStatus.status = LoadStatus.KeyStatus.SUCCESS;
			} else {
				LoadStatus.status = LoadStatus.KeyStatus.FAIL;
			}
		}

		return true;
	}

	@Override
	protected final Boolean parseResponse(byte[] response) throws IOException {
		return parseResponse2(response);
	}
	
	/**
	 * The reply has been applied in parseResponse2; nothing is left to do.
	 */
	@Override
	public final void finish() {
	}

	@Override
	public final void clearListener() {
		this.listener = null;
	}
}
