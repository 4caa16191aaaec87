package com.belribex.moe;

import okhttp3.Response;

/**
 * Answer of a request: parseResponse runs on the network thread, the other hooks on the main thread
 * (onBefore and onStart on the sending thread).
 */
public abstract class RequestCallback {
    public abstract Object parseResponse(Response response, int id) throws Exception;

    public void onBefore(HttpRequest request, int id) {
    }

    public void onStart(int id) {
    }

    public abstract void onSuccess(Object result);

    public abstract void onFailure(Exception e);

    public void onFinish(int id) {
    }
}
