package com.belribex.moe;

import okhttp3.Call;

/**
 * A built request, ready to be sent through HttpManager's client.
 */
public class RequestCall {
    final HttpRequest request;

    RequestCall(HttpRequest request) {
        this.request = request;
    }

    final Call getCall() {
        return HttpManager.getInstance().httpClient.newCall(request.buildRequest());
    }

    public void enqueue(RequestCallback callback) {
        callback.onBefore(request, request.requestId);
        HttpManager.getInstance().execute(this, callback);
    }
}
