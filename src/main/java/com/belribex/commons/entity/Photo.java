package com.belribex.commons.entity;

/**
 * A picture on the device, by its file path.
 */
public class Photo {

    private final String path;

    public Photo(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
