/*
 * Mirrors FilterIds with the nested CompatFilter class, so each shared name maps to the same int
 * in both, and adds two names that FilterIds.Filter lacks.
 */
package com.belribex.moe;

public final class FilterIdsCompat {

    public static final class CompatFilter {

        public static final int aberration = 2131492864;
        public static final int beautify = 2131492865;
        public static final int blur1 = 2131492866;
        public static final int blur2 = 2131492867;
        public static final int brightness = 2131492868;
        public static final int contrast = 2131492869;
        /**
         * lighten exists only here; its value fills the gap between contrast and lut_blend.
         */
        public static final int lighten = 2131492870;
        public static final int lut_blend = 2131492871;
        public static final int overlay = 2131492872;
        public static final int rainbow = 2131492873;
        public static final int saturation = 2131492874;
        /**
         * shader is likewise only here and fills the gap between saturation and shadow.
         */
        public static final int shader = 2131492875;
        public static final int shadow = 2131492876;
        public static final int sharpenf = 2131492877;
        public static final int sharpenv = 2131492878;
        public static final int temperature = 2131492879;
        public static final int vertex = 2131492880;
        public static final int vignette = 2131492881;
    }
}
