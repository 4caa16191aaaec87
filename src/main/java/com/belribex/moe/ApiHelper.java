/*
 * Sends the app's HTTP requests and fills their shared request fields. post and get hand a URL,
 * and for post a parameter map, to HttpManager builders and enqueue the given callback. addSign
 * and addCommonParams add fields to a map before it is posted. The static block reads signPrefix
 * and signSuffix from string resources the first time the class is used, so
 * MoeApplication.instance must be set before any member here is touched.
 */
package com.belribex.moe;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.util.Locale;
import java.util.Map;

public final class ApiHelper {

    /**
     * The server address; the system property moe.baseUrl, read once, points it elsewhere.
     */
    public static final String BASE_URL = System.getProperty("moe.baseUrl", "https://api.appservice.example/");
    /**
     * Loaded from a string resource at class initialisation. It wraps each signed value together
     * with signSuffix, and ConfigFetcher also sends it as the appId parameter.
     */
    public static String signPrefix;
    public static String signSuffix;
    /**
     * Overwritten on every addCommonParams call. They only carry the measured size into the map.
     */
    private static int screenWidth;
    private static int screenHeight;

    static {
        // Runs on first use of the class. MoeApplication.instance must already be set, otherwise
        // class initialisation fails.
        signPrefix = MoeApplication.instance.getResources().getString(R.string.a5);
        signSuffix = MoeApplication.instance.getResources().getString(R.string.a7);
    }

    public static void post(String apiUrl, Map<String, String> params, RequestCallback callback) {
        HttpManager.newPostRequest().url(apiUrl)
                .params(params)
                .build()
                .enqueue(callback);
    }

    public static void get(String apiUrl, RequestCallback callback) {
        HttpManager.newGetRequest().url(apiUrl)
                .build()
                .enqueue(callback);
    }

    /**
     * Puts "sign" = md5(signPrefix + sign + signSuffix), replacing any earlier "sign" entry. For
     * example, ConfigFetcher passes its ts value here, so the server can rebuild the hash from ts.
     */
    public static void addSign(Map<String, String> params, String sign) {
        params.put("sign", Md5Util.md5(signPrefix + sign + signSuffix));
    }

    @SuppressWarnings("all")
    public static void addCommonParams(Map<String, String> params) {
        Context context = MoeApplication.instance;
        //获取屏幕宽高
        WindowManager windowManager = (WindowManager) context.getSystemService(
                Context.WINDOW_SERVICE);
        // The Display width and height getters are tried first. If they throw, the size comes from
        // the resources' DisplayMetrics instead.
        try {
            screenWidth = windowManager.getDefaultDisplay().getWidth();
            screenHeight = windowManager.getDefaultDisplay().getHeight();
        } catch (Exception e) {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            screenWidth = dm.widthPixels;
            screenHeight = dm.heightPixels;
        }
        params.put("appversion", MoeApplication.getVersionName());// app版本名
        params.put("osid", "2");// osid android 2
        params.put("screen", MoeApplication.getScreenSize());// 屏幕尺寸
        params.put("pkgname", MoeApplication.instance.getPackageName());// 包名
        params.put("screen-width", String.valueOf(screenWidth));// 宽
        params.put("screen-height", String.valueOf(screenHeight));// 高
        Locale locale = ActivityLifecycleHelper.getCurrentLocale(context);
        // 中文带地区，其他语言只传语言代码
        params.put("lang", locale.getLanguage().equals("zh") ? locale.toString() : locale.getLanguage());
        // The signature of the installed package, looked up by its own package name.
        String sign = SignatureVerifier.getAppSignature(context, context.getPackageName());
        params.put("appSign", sign);// app签名
        params.put("appBuildTime", "1524479306601");// app编译时间
    }
}
