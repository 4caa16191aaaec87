package com.belribex.moe;

import android.app.Activity;
import android.widget.Toast;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;

import java.io.File;

public final class ShareHelper {
    /**
     * content is the path of the image file to share. A null pointName shares the image alone;
     * otherwise pointName is attached as text.
     */
    public static void share2(Activity activity, SharePlatform sharePlatform,
                              String content, String pointName) {
        if (null == pointName) {
            ShareImage image = new ShareImage(activity,new File(content));
            image.quality= ShareImage.ImageQuality.QUALITY;
            new ShareAction(activity)
                    .setPlatform(sharePlatform)
                    .withMedia(image).setCallback(
                    createShareListener(activity))
                    .share();
        } else {
            ShareImage image = new ShareImage(activity,new File(content));
            image.quality= ShareImage.ImageQuality.QUALITY;
            new ShareAction(activity)
                    .setPlatform(sharePlatform)
                    .withMedia(image).withText(pointName)
                    .setCallback(createShareListener(activity)).share();
        }
    }

    /**
     * Each callback shows a toast of the platform name plus a resource string and logs the outcome
     * under one event key.
     */
    private static UMShareListener createShareListener(final Activity activity) {

        /** umeng share */
        return new UMShareListener() {

            @Override
            public void onStart(SharePlatform platform) {
            }

            @Override
            public void onResult(SharePlatform platform) {
                if (activity != null) {
                    // Exceptions from the toast or the report are swallowed so they never
                    // propagate out of the share SDK callback.
                    try {
                        Toast.makeText(activity,
                                platform + activity.getResources().getString(R.string.cz),
                                Toast.LENGTH_SHORT).show();
                        // This label records success; onError and onCancel log their own labels
                        // under the same key.
                        EventReporter.reportEvent(activity,
                                "camera_pic_editor_7", "成功");
                    } catch (Exception ignored) {

                    }
                }
            }

            @Override
            public void onError(SharePlatform platform, Throwable t) {
                if (activity != null) {
                    try {
                        Toast.makeText(activity,
                                platform + activity.getResources().getString(R.string.cy),
                                Toast.LENGTH_SHORT).show();
                        EventReporter.reportEvent(activity,
                                "camera_pic_editor_7", "失败");
                    } catch (Exception ignored) {

                    }

                }
            }

            @Override
            public void onCancel(SharePlatform platform) {
                if (activity != null) {
                    try {
                        Toast.makeText(activity,
                                platform + activity.getResources().getString(R.string.cx),
                                Toast.LENGTH_SHORT).show();
                        EventReporter.reportEvent(activity,
                                "camera_pic_editor_7", "取消");
                    } catch (Exception ignored) {

                    }

                }
            }

        };
    }
}
