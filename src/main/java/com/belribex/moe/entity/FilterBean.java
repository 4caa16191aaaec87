/*
 * Holds one filter's settings (an id, a name, a lookup-table image, a blend image, a blend mode
 * and two intensities kept as strings) and lets it travel between Android components as a
 * Parcelable. writeToParcel flattens the fields in a fixed order, and the Parcel constructor,
 * reached through CREATOR, reads them back in that same order, so the two must always change
 * together. Everything else is plain get/set access with no checks.
 */
package com.belribex.moe.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class FilterBean implements Parcelable {

    private int id;
    private String name;
    private String lutImage;
    private int index;
    private int free;
    private String blendImage;
    private String blendMode;
    /**
     * Both intensities are kept as text and this class never parses them, so any conversion to a
     * number and its error handling fall to the caller.
     */
    private String blendIntensity;
    private String lutIntensity;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLutImage() {
        return lutImage;
    }

    public void setLutImage(String lutImage) {
        this.lutImage = lutImage;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getFree() {
        return free;
    }

    public void setFree(int free) {
        this.free = free;
    }

    public String getBlendImage() {
        return blendImage;
    }

    public void setBlendImage(String blendImage) {
        this.blendImage = blendImage;
    }

    public String getBlendMode() {
        return blendMode;
    }

    public void setBlendMode(String blendMode) {
        this.blendMode = blendMode;
    }

    public String getBlendIntensity() {
        return blendIntensity;
    }

    public void setBlendIntensity(String blendIntensity) {
        this.blendIntensity = blendIntensity;
    }

    public String getLutIntensity() {
        return lutIntensity;
    }

    public void setLutIntensity(String lutIntensity) {
        this.lutIntensity = lutIntensity;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field carries a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the parcel layout: id, name, lutImage, index, free, blendImage, blendMode,
        // blendIntensity, lutIntensity. Adding or reordering a field without mirroring it in the
        // Parcel constructor shifts every later read.
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeString(this.lutImage);
        dest.writeInt(this.index);
        dest.writeInt(this.free);
        dest.writeString(this.blendImage);
        dest.writeString(this.blendMode);
        dest.writeString(this.blendIntensity);
        dest.writeString(this.lutIntensity);
    }

    /**
     * The no-arg constructor leaves the ints at 0 and the strings null, for code that fills the
     * bean through setters.
     */
    public FilterBean() {
    }

    /**
     * Reads in exactly the order writeToParcel wrote, so a null string written there comes back as
     * null here.
     */
    protected FilterBean(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
        this.lutImage = in.readString();
        this.index = in.readInt();
        this.free = in.readInt();
        this.blendImage = in.readString();
        this.blendMode = in.readString();
        this.blendIntensity = in.readString();
        this.lutIntensity = in.readString();
    }

    /**
     * Parcel and Intent extras look this field up by name to rebuild instances, so it has to stay
     * public, static, final and named CREATOR.
     */
    public static final Creator<FilterBean> CREATOR = new Creator() {
        public FilterBean createFromParcel(Parcel source) {
            return new FilterBean(source);
        }

        public FilterBean[] newArray(int size) {
            // Returns an array of nulls of the requested size, which the Parcel fills when it
            // unmarshals arrays.
            return new FilterBean[size];
        }
    };
}
