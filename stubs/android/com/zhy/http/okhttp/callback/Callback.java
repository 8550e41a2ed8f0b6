// Part of the com.zhy:okhttputils stand-in (no registry serves it): the result callback.
package com.zhy.http.okhttp.callback;

import okhttp3.Call;
import okhttp3.Response;

/**
 * parseNetworkResponse runs on okhttp's worker thread; onResponse and onError run on the
 * Android main thread. id is the request id, always 0 here.
 */
public abstract class Callback<T> {

    /** Reads a successful (2xx) response. A thrown exception is passed to onError. */
    public abstract T parseNetworkResponse(Response response, int id) throws Exception;

    public abstract void onError(Call call, Exception e, int id);

    public abstract void onResponse(T response, int id);
}
