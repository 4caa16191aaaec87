package com.belribex.moe;

import java.util.Map;

/**
 * Collects what a request needs; the subclass builds it into a RequestCall.
 */
public abstract class RequestBuilder<T extends RequestBuilder> {
    protected String url;
    protected Object tag;
    protected Map<String, String> params;
    protected int requestId;
    protected long timeout;

    @SuppressWarnings("unchecked")
    public T url(String url) {
        this.url = url;
        return (T) this;
    }

    public abstract RequestCall build();
}
