package com.belribex.moe;

import java.io.IOException;

public final class HttpManager$1 implements ResponseCallback {
    final HttpManager manager;
    final RequestCallback callback;
    final int id;
    public HttpManager$1(HttpManager manager, RequestCallback requestCallback, int i) {
        this.manager = manager;
        this.callback = requestCallback;
        this.id = i;
    }
    @Override
    public final void onFailure(HttpCall httpCall, IOException e) {
        this.manager.notifyFailure(httpCall, e, this.callback, this.id);
    }
    @Override
    public final void onResponse(HttpCall httpCall, HttpResponse2 httpResponse2) {
        try {
            if (httpCall.isCanceled()) {
                this.manager.notifyFailure(httpCall, new IOException("Canceled!"), this.callback, this.id);
                return;
            }
            if (!RequestCallback.isSuccessful(httpResponse2)) {
                this.manager.notifyFailure(httpCall, new IOException("request failed , reponse's code is : " + httpResponse2.code), this.callback, this.id);
                return;
            }
            Object parseResponse = this.callback.parseResponse(httpResponse2, this.id);
            HttpManager httpManager = this.manager;
            RequestCallback requestCallback = this.callback;
            int i = this.id;
            if (requestCallback != null) {
                httpManager.callbackExecutor.execute(new HttpManager$3(httpManager, requestCallback, parseResponse, i));
            }
        } catch (Exception e) {
            this.manager.notifyFailure(httpCall, e, this.callback, this.id);
            return;
        } finally {
            if (httpResponse2.body != null) {
                httpResponse2.body.close();
            }
        }
    }
}
