package com.belribex.moe;

import com.belribex.moe.entity.UpdateAppResult;
import com.google.gson.Gson;

/**
 * JSON parsing helpers.
 */
public final class JsonUtils {
    /**
     * Parses the app update response.
     *
     * @param jsonString json string
     * @return UpdateAppResult
     */
    public static UpdateAppResult parseUpdateAppResult(String jsonString) {
        // Each call builds a new Gson and returns whatever it parses, with no further
        // checks.
        return new Gson().fromJson(jsonString, UpdateAppResult.class);
    }

    public static <T> T fromJson(String json, Class<T> cls) {
        return new Gson().fromJson(json, cls);
    }

}
