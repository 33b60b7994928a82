/*
 * Base for one-shot network requests. execute builds the address through buildUrl, fetches it
 * through SearchClient, stores the response charset in contentType and passes the raw bytes to
 * parseResponse. Any exception, a missing response or body, or an IOException while parsing makes
 * execute return null, so callers see null for every failure.
 */
package com.tencent.mapapi.map;

import java.io.IOException;

import com.tencent.mapapi.search.SearchClient;
import com.tencent.mapapi.search.SearchResponse;

abstract class NetworkTask<T, V> {
    
    protected T           task        = null;
    protected String      key         = "";
    /**
     * Set by execute before parseResponse runs, so subclasses can decode the bytes with this
     * charset.
     */
    protected String      contentType = null;
    protected String	  url         = "";
    
    public NetworkTask(final T tsk, final String key) {
        this.task = tsk;
        this.key  = key;
    }
    
    protected abstract V parseResponse(final byte[] rData) throws IOException;
    
    /**
     *  Returns the address to request.
     */
    protected abstract String buildUrl();
    
    public final V execute() {
        // A null task returns before any request is made or buildUrl is called.
        if (this.task == null)  return null;
        
        this.url = this.buildUrl();
        
        SearchResponse sResp = null;
        try {
        	sResp = SearchClient.request(this.url, "QQ Map Mobile");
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
        this.contentType = sResp.charset;
        
        V returnV = null;
		try {
			returnV = this.parseResponse(responseData);
		} catch (IOException e) {
			return null;
		}
        return returnV;
    }
}
