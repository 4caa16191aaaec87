/*
 * Runs HTTP calls through one shared OkHttp client and reports each outcome to a RequestCallback
 * through callbackExecutor. execute calls onStart on the caller's thread, then enqueues the call.
 * ResponseHandler turns cancellation, a non-success status or any parsing exception into
 * onFailure. Otherwise it parses the body on OkHttp's thread and posts a ResultDelivery. Every
 * outcome that reaches the executor ends with onFinish carrying the request id.
 */
package com.belribex.moe;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Response;

public class HttpManager {
    public OkHttpClient httpClient;
    public CallbackExecutor callbackExecutor;
    /**
     * Volatile so that the double-checked locking in lazyInstance never hands another thread a
     * partly constructed manager.
     */
    private static volatile HttpManager instance;
    private HttpManager() {
        this.httpClient = new OkHttpClient();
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

    /**
     * Sends the call and hands its answer to the callback on the main thread.
     */
    public final void execute(RequestCall requestCall, RequestCallback callback) {
        // callback must not be null here, since onStart is called on it directly on the caller's
        // thread before the call is enqueued.
        int id = requestCall.request.requestId;
        callback.onStart(id);
        requestCall.getCall().enqueue(new ResponseHandler(this, callback, id));
    }

    /**
     * Skipped entirely for a null callback; otherwise onFailure and then onFinish run as one task
     * on callbackExecutor, so they keep that order.
     */
    public final void notifyFailure(final Call httpCall, final Exception e, final RequestCallback callback, final int requestId) {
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

    static final class ResponseHandler implements Callback {
        final HttpManager manager;
        final RequestCallback callback;
        final int id;
        ResponseHandler(HttpManager manager, RequestCallback callback, int id) {
            this.manager = manager;
            this.callback = callback;
            this.id = id;
        }
        @Override
        public final void onFailure(Call httpCall, IOException e) {
            this.manager.notifyFailure(httpCall, e, this.callback, this.id);
        }
        @Override
        public final void onResponse(Call httpCall, Response response) {
            try {
                // A canceled call is reported as a failure even when a response arrived.
                if (httpCall.isCanceled()) {
                    this.manager.notifyFailure(httpCall, new IOException("Canceled!"), this.callback, this.id);
                    return;
                }
                if (!response.isSuccessful()) {
                    this.manager.notifyFailure(httpCall, new IOException("request failed , reponse's code is : " + response.code()), this.callback, this.id);
                    return;
                }
                // Parsing runs on OkHttp's callback thread, not on callbackExecutor; an exception
                // thrown here goes to onFailure instead of onSuccess.
                Object result = this.callback.parseResponse(response, this.id);
                if (this.callback != null) {
                    this.manager.callbackExecutor.execute(new ResultDelivery(this.manager, this.callback, result, this.id));
                }
            } catch (Exception e) {
                this.manager.notifyFailure(httpCall, e, this.callback, this.id);
                return;
            } finally {
                // Runs on every path through the finally block, including the early returns, so
                // the response body is closed each time.
                if (response.body() != null) {
                    response.body().close();
                }
            }
        }
    }

    /**
     * Delivers a parsed result as one task: onSuccess, then onFinish with the same id.
     */
    static final class ResultDelivery implements Runnable {
        final HttpManager manager;
        final RequestCallback callback;
        final Object result;
        final int id;
        ResultDelivery(HttpManager manager, RequestCallback callback, Object result, int id) {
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
}
