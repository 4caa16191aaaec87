package com.belribex.moe;

import java.io.IOException;

import okhttp3.Response;

/**
 * Hands the response body to onSuccess as a String.
 */
public abstract class ResultCallback extends RequestCallback {
    @Override
    public Object parseResponse(Response response, int id) throws IOException {
        return response.body().string();
    }

    public void onProgress(float progress, long total, int id) {
    }
}
