// Stand-in for com.zhy:okhttputils (no registry serves it), written from this app's callers:
// only OkHttpUtils.get() is used. Requests run on okhttp3; see request/RequestCall.
package com.zhy.http.okhttp;

import com.zhy.http.okhttp.builder.GetBuilder;

public class OkHttpUtils {

    private OkHttpUtils() {
    }

    /** Starts a GET request: url(), addParams(), addHeader(), then build(). */
    public static GetBuilder get() {
        return new GetBuilder();
    }
}
