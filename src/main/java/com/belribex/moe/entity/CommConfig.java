/*
 * Gathers app-wide flags and paths. Static fields are computed when the class loads, in
 * declaration order, and read MoeApplication.instance, so that instance must already be set before
 * any member here is touched.
 */
package com.belribex.moe.entity;

import com.belribex.moe.MoeApplication;
import com.belribex.moe.R;
import com.belribex.moe.StorageUtils;

public class CommConfig {

    public static final boolean BLOCK_CANARY_OPEN = false;
    public static final boolean DEBUG = false;
    public static final boolean LEAK_CANARY_OPEN = false;


    public final static String FOLDER_CUT_STR = "2341";
    public final static String SDCARD_PATH = getDir();
    /**
     * Relies on SDCARD_PATH, which is declared above and so already set.
     */
    public final static String SDCARDDIR_PATH = SDCARD_PATH + "/" + MoeApplication.instance.getString(R.string.c6);
    /**
     * Not final, so these start from resource strings or empty text and can be replaced at run
     * time.
     */
    public static String APP_SHARE_URL = MoeApplication.instance.getString(R.string.ct);

    public static String sAppHelpUrl = MoeApplication.instance.getString(R.string.c7);
    public static String sAppMarketingUrl = "";
    public static String NOW_TS = "";

    public static String getDir() {
        return StorageUtils.getRootDir(MoeApplication.instance).getAbsolutePath();
    }


    /**
     * Built from the path cached at class load, not from a fresh getDir call.
     */
    public static String getApkPath() {
        return SDCARD_PATH + "/" + MoeApplication.instance.getString(R.string.cv);
    }


    public static String getInternalPath() {
        return MoeApplication.instance.getFilesDir().getAbsolutePath();
    }


}
