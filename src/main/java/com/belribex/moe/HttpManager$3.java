package com.belribex.moe;

final class HttpManager$3 implements Runnable {
    final HttpManager manager;
    final RequestCallback callback;
    final Object result;
    final int id;
    HttpManager$3(HttpManager manager, RequestCallback callback, Object result, int id) {
        this.manager = manager;
        this.callback = callback;
        this.result = result;
        this.id = id;
    }
    @Override
    public final void run() {
        this.callback.onSuccess(this.result);
        this.callback.onFinish(this.id);
    }
}
