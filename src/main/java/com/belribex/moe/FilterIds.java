/*
 * Holds fixed int codes for filters as compile-time constants in the nested Filter class.
 */
package com.belribex.moe;

public final class FilterIds {

    public static final class Filter {

        /**
         * Values rise by one in name order but skip 2131492870 and 2131492875.
         * FilterIdsCompat.CompatFilter repeats every value here under the same name.
         */
        public static final int aberration = 2131492864;
        public static final int beautify = 2131492865;
        public static final int blur1 = 2131492866;
        public static final int blur2 = 2131492867;
        public static final int brightness = 2131492868;
        public static final int contrast = 2131492869;
        public static final int lut_blend = 2131492871;
        public static final int overlay = 2131492872;
        public static final int rainbow = 2131492873;
        public static final int saturation = 2131492874;
        public static final int shadow = 2131492876;
        public static final int sharpenf = 2131492877;
        public static final int sharpenv = 2131492878;
        public static final int temperature = 2131492879;
        public static final int vertex = 2131492880;
        public static final int vignette = 2131492881;
    }
}
