/*
 * Holds a folder name and its photos; the cover and the path list are both read from the held
 * photo list, so changing that list changes them too.
 */
package com.belribex.commons.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * A folder of pictures with its photos, newest first; the first photo is the cover.
 */
public class PhotoDirectory {

    private String name;
    private List<Photo> photos = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Photo> getPhotos() {
        return photos;
    }

    public void setPhotos(List<Photo> photos) {
        this.photos = photos;
    }

    public String getCoverPath() {
        // An empty list yields null here instead of throwing from get(0).
        return photos.isEmpty() ? null : photos.get(0).getPath();
    }

    public List<String> getPhotoPaths() {
        List<String> paths = new ArrayList<>(photos.size());
        for (Photo photo : photos) {
            paths.add(photo.getPath());
        }
        return paths;
    }
}
