/*
 * Sends an encoded key to the search service and returns the integer at info.error in the JSON
 * reply. It returns null when the request throws, no response or body comes back, or the body does
 * not parse as that shape.
 */
package com.tencent.mapapi.map;

import java.io.UnsupportedEncodingException;

import com.tencent.mapapi.search.SearchClient;
import com.tencent.mapapi.search.SearchResponse;
import com.tencent.mapapi.search.SearchTask;

import org.json.JSONException;
import org.json.JSONObject;

public final class KeyVerifier {
	private String key = "";
	public KeyVerifier(final String strKey) {
		this.key = LoadStatus.encodeKey(strKey);
	}
	
	public final Integer queryErrorCode() {
		SearchResponse sResp = null;
		try {
			// The encoded key goes in the first argument, where NetworkTask passes a URL, and the
			// SearchTask version goes in the second.
			sResp = SearchClient.request(this.key, SearchTask.getVersion());
		} catch (Exception e) {
			return null;
		}
		if (sResp == null) {
			return null;
		}
		
		byte[] responseData = sResp.data;
        if (responseData == null) {
        	return null;
        }
        String contentType = sResp.charset; 
        
        String s = null;
        try {
			// An unsupported charset name leaves s null here rather than returning at once.
			s = new String(responseData, contentType);
		} catch (UnsupportedEncodingException e) {
			s = null;
		}
        JSONObject resultJSONObj = null;
        JSONObject jsonInfo = null;
		try {
			resultJSONObj = new JSONObject(s);
			jsonInfo = resultJSONObj.getJSONObject("info");
		} catch (JSONException e) {
			return null;
		}
		// Neither 0 nor any other error code is treated specially; the caller gets the raw value.
		int errorCode = 0;
		try {
			errorCode = jsonInfo.getInt("error");
		} catch (JSONException e) {
			return null;
		}
		
		return Integer.valueOf(errorCode);
	}
}
