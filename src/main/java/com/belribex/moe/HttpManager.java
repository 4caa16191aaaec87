package com.belribex.moe;

public class HttpManager {
    public HttpClient httpClient;
    public CallbackExecutor callbackExecutor;
    private static volatile HttpManager instance;
    private HttpManager() {
        this.httpClient = new HttpClient();
        this.callbackExecutor = CallbackExecutor.create();
    }
    private static HttpManager lazyInstance() {
        if (instance == null) {
            synchronized (HttpManager.class) {
                if (instance == null) {
                    instance = new HttpManager();
                }
            }
        }
        return instance;
    }
    public static HttpManager getInstance() {
        return lazyInstance();
    }
    public static GetRequestBuilder newGetRequest() {
        return new GetRequestBuilder();
    }
    public static PostRequest newPostRequest() {
        return new PostRequest();
    }
    public final void notifyFailure(final HttpCall httpCall, final Exception e, final RequestCallback callback, final int requestId) {
        if (callback != null) {
            this.callbackExecutor.execute(new Runnable() {
                @Override
                public final void run() {
                    callback.onFailure(e);
                    callback.onFinish(requestId);
                }
            });
        }
    }
}
