package com.belribex.moe.entity;

/**
 * The config response: code "0" means success, data holds the settings.
 */
public class ConfigResult {

    private String code;
    private ConfigInfo data;

    public String getCode() {
        return code;
    }

    public ConfigInfo getData() {
        return data;
    }
}
