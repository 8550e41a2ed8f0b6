// Part of the com.zhy:okhttputils stand-in (no registry serves it): runs one GET on okhttp3.
package com.zhy.http.okhttp.request;

import android.os.Handler;
import android.os.Looper;

import com.zhy.http.okhttp.callback.Callback;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * execute() is asynchronous. The callback runs on the main thread; a non-2xx answer, a bad url
 * and a failed parse all end in onError.
 */
public class RequestCall {

    // One client for every call, so connections and threads are shared. It has no cookie jar.
    private static OkHttpClient sharedClient;
    private static Handler mainHandler;

    private final String url;
    private final Map<String, String> params;
    private final Map<String, String> headers;
    // Timeouts in ms; 0 or less keeps the shared client's value.
    private long connTimeOut = -1;
    private long readTimeOut = -1;
    private long writeTimeOut = -1;

    public RequestCall(String url, Map<String, String> params, Map<String, String> headers) {
        this.url = url;
        this.params = params;
        this.headers = headers;
    }

    public RequestCall connTimeOut(long ms) {
        this.connTimeOut = ms;
        return this;
    }

    public RequestCall readTimeOut(long ms) {
        this.readTimeOut = ms;
        return this;
    }

    public RequestCall writeTimeOut(long ms) {
        this.writeTimeOut = ms;
        return this;
    }

    /**
     * Unlike okhttputils, whose execute calls the callback's onBefore before the request and
     * onAfter once it ends, this stub calls only onResponse or onError.
     */
    public <T> void execute(final Callback<T> callback) {
        final Request request;
        try {
            request = buildRequest();
        } catch (final Exception e) {
            // No okhttp Call exists yet, so onError gets null for it.
            postError(callback, null, e);
            return;
        }

        Call call = client().newCall(request);
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                postError(callback, call, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (!response.isSuccessful()) {
                        postError(callback, call, new IOException("HTTP " + response.code()
                                + " " + response.message() + " for " + request.url()));
                        return;
                    }
                    if (callback == null) {
                        return;
                    }
                    final T result = callback.parseNetworkResponse(response, 0);
                    mainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(result, 0);
                        }
                    });
                } catch (Exception e) {
                    postError(callback, call, e);
                } finally {
                    response.close();
                }
            }
        });
    }

    private Request buildRequest() {
        // okhttputils throws IllegalArgumentException for a null url as soon as build() makes the
        // request. This stub waits until execute, and the error then reaches onError with a null
        // Call.
        if (url == null) {
            throw new IllegalArgumentException("url is null");
        }
        HttpUrl base = HttpUrl.parse(url);
        if (base == null) {
            throw new IllegalArgumentException("bad url: " + url);
        }
        // addQueryParameter percent-encodes names and values.
        HttpUrl.Builder ub = base.newBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            ub.addQueryParameter(e.getKey(), e.getValue());
        }
        Request.Builder rb = new Request.Builder().url(ub.build()).get();
        for (Map.Entry<String, String> e : headers.entrySet()) {
            rb.addHeader(e.getKey(), e.getValue());
        }
        return rb.build();
    }

    /** The shared client, or a copy of it with this call's timeouts. */
    private OkHttpClient client() {
        OkHttpClient shared = sharedClient();
        if (connTimeOut <= 0 && readTimeOut <= 0 && writeTimeOut <= 0) {
            return shared;
        }
        OkHttpClient.Builder b = shared.newBuilder();
        if (connTimeOut > 0) b.connectTimeout(connTimeOut, TimeUnit.MILLISECONDS);
        if (readTimeOut > 0) b.readTimeout(readTimeOut, TimeUnit.MILLISECONDS);
        if (writeTimeOut > 0) b.writeTimeout(writeTimeOut, TimeUnit.MILLISECONDS);
        return b.build();
    }

    private static synchronized OkHttpClient sharedClient() {
        if (sharedClient == null) {
            sharedClient = new OkHttpClient();
        }
        return sharedClient;
    }

    private static synchronized Handler mainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    private static void postError(final Callback<?> callback, final Call call, final Exception e) {
        if (callback == null) {
            return;
        }
        mainHandler().post(new Runnable() {
            @Override
            public void run() {
                callback.onError(call, e, 0);
            }
        });
    }
}
