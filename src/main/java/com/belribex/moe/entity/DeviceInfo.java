/*
 * A plain holder with only public fields and no logic: whoever fills it sets each field directly,
 * and any field left unset keeps the Java default, null for the String fields and 0 for the int,
 * long and float ones, so a half-filled instance still sends zeros rather than failing.
 */
package com.belribex.moe.entity;

/**
 * Facts about the device and the app sent with a feedback.
 */
public class DeviceInfo {

    public String uuid;
    public String brand;
    public String model;
    public String manufacturer;
    public String platformVersion;
    public int apiLevel;
    public String abi;
    public String supportedAbis;
    public String glesVersion;
    public long maxMemory;
    public long largeMemory;
    public int width;
    public int height;
    public String wxh;
    public float density;
    public int densityDpi;
    public int screenSizeFlag;
    public String screenSizeDesc;
    public int screenAspectFlag;
    public String screenAspectDesc;
    public long memory;
    public int cpuCores;
    public String language;
    public String region;
    public String appVersion;
    public String appChannel;
    public String uid;
    public String uname;
}
