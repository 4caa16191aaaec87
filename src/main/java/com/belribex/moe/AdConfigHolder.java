/*
 * Mutable static slots for an ad configuration result and a URL string.
 */
package com.belribex.moe;

import com.belribex.moe.entity.AdConfigResult;

public final class AdConfigHolder {

    public static AdConfigResult adConfig;
    public static String tjUrl;

}
