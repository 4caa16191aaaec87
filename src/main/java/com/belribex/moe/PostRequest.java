package com.belribex.moe;

import java.util.Map;

/**
 * Builds a POST request whose params are sent as a form.
 */
public final class PostRequest extends RequestBuilder<PostRequest> {
    public PostRequest params(Map<String, String> params) {
        this.params = params;
        return this;
    }

    @Override
    public RequestCall build() {
        HttpRequest request = new HttpRequest(this.url, this.tag, this.params, this.requestId, this.timeout);
        request.post = true;
        return request.toCall();
    }
}
