package com.belribex.moe.entity;

/**
 * The settings of one ad place in the ad config; the app reads none of them.
 */
public class AdConfigInfo {
}
