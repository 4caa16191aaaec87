package com.belribex.moe;

import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;

/**
 * A built request, ready to be sent through HttpManager's client.
 */
public class RequestCall {
    final HttpRequest request;
    private Call call;

    RequestCall(HttpRequest request) {
        this.request = request;
    }

    final Call getCall() {
        if (call == null) {
            OkHttpClient client = HttpManager.getInstance().httpClient;
            if (request.timeout > 0) {
                client = client.newBuilder()
                        .connectTimeout(request.timeout, TimeUnit.MILLISECONDS)
                        .readTimeout(request.timeout, TimeUnit.MILLISECONDS)
                        .writeTimeout(request.timeout, TimeUnit.MILLISECONDS)
                        .build();
            }
            call = client.newCall(request.buildRequest());
        }
        return call;
    }

    public void enqueue(RequestCallback callback) {
        callback.onBefore(request, request.requestId);
        HttpManager.getInstance().execute(this, callback);
    }
}
