/*
 * Builds the call for a GET request by appending each parameter to the URL's query string, with
 * Uri.Builder percent-encoding keys and values.
 */
package com.belribex.moe;

import android.net.Uri;

import java.util.Map;

public final class GetRequestBuilder extends RequestBuilder<GetRequestBuilder> {
    public final RequestCall build() {
        // With no parameters or no URL, the URL passes through unchanged; a URL ending in /p with
        // {a=1} gains ?a=1, and the map still goes to HttpRequest.
        if (this.params != null) {
            String url = this.url;
            Map<String, String> map = this.params;
            // Append the parameters as query string
            if (url != null && map != null && !map.isEmpty()) {
                Uri.Builder builder = Uri.parse(url).buildUpon();
                for (String key : map.keySet()) {
                    builder.appendQueryParameter(key, map.get(key));
                }
                url = builder.build().toString();
            }
            this.url = url;
        }
        return new HttpRequest(this.url, this.tag, this.params, this.requestId, this.timeout).toCall();
    }
}
