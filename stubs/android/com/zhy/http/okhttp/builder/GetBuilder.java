// Part of the com.zhy:okhttputils stand-in (no registry serves it): collects a GET request.
package com.zhy.http.okhttp.builder;

import com.zhy.http.okhttp.request.RequestCall;

import java.util.LinkedHashMap;
import java.util.Map;

public class GetBuilder {

    private String url;
    // Insertion order is kept, so the query string follows the order of the calls.
    private final Map<String, String> params = new LinkedHashMap<String, String>();
    private final Map<String, String> headers = new LinkedHashMap<String, String>();

    public GetBuilder url(String url) {
        this.url = url;
        return this;
    }

    /** A query parameter; it is percent-encoded when the request is made. null counts as "". */
    public GetBuilder addParams(String key, String value) {
        params.put(key, value == null ? "" : value);
        return this;
    }

    public GetBuilder addHeader(String key, String value) {
        headers.put(key, value == null ? "" : value);
        return this;
    }

    /** A bad url is not reported here but through onError when the call is executed. */
    public RequestCall build() {
        return new RequestCall(url, params, headers);
    }
}
