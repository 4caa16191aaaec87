/*
 * Holds what one HTTP request needs (url, tag, params, id and timeout); toCall wraps it in a
 * RequestCall, which later asks buildRequest for the OkHttp Request. The post flag is set after
 * construction (PostRequest sets it). Without that flag a plain GET with only url and tag is
 * built, and params are ignored.
 */
package com.belribex.moe;

import java.util.Map;

import okhttp3.FormBody;
import okhttp3.Request;

/**
 * One request: GET, or POST with its params as a form.
 */
public class HttpRequest {
    final String url;
    final Object tag;
    final Map<String, String> params;
    final int requestId;
    final long timeout;
    boolean post;

    public HttpRequest(String url, Object tag, Map<String, String> params, int requestId, long timeout) {
        this.url = url;
        this.tag = tag;
        this.params = params;
        this.requestId = requestId;
        this.timeout = timeout;
    }

    public RequestCall toCall() {
        return new RequestCall(this);
    }

    final Request buildRequest() {
        Request.Builder builder = new Request.Builder().url(url).tag(tag);
        if (post) {
            FormBody.Builder form = new FormBody.Builder();
            // With null params the POST still goes out, with an empty form body.
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    form.add(entry.getKey(), entry.getValue());
                }
            }
            builder.post(form.build());
        }
        return builder.build();
    }
}
