package com.belribex.entity;

/**
 * An entry of the filter list: where its .wf pack lies (an asset path such as "filters/a_3.wf",
 * or a file path), kept as JSON in the preferences.
 */
public class FilterInfo {

    private int id;
    private String name;
    private boolean free;
    private String filterPath;

    public int getId() {
        return id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setFree(boolean free) {
        this.free = free;
    }

    public String getFilterPath() {
        return filterPath;
    }

    public void setFilterPath(String filterPath) {
        this.filterPath = filterPath;
    }
}
