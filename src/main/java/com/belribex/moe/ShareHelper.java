/*
 * Shares an image file, optionally with text, to a chosen platform through the Umeng ShareAction,
 * then reports the outcome. shareImage wraps the file in a UMImage and starts the share with a
 * listener built by createShareListener. That listener shows a toast made of the platform name
 * followed by an outcome string resource. It then sends the event camera_pic_editor_7 through
 * EventReporter with a label for that outcome.
 */
package com.belribex.moe;

import android.app.Activity;
import android.widget.Toast;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.io.File;

public final class ShareHelper {
    /**
     * imagePath is the path of the image file to share. A null text shares the image alone;
     * otherwise text is attached to it.
     */
    public static void shareImage(Activity activity, SHARE_MEDIA sharePlatform,
                              String imagePath, String text) {
        // The two branches differ only in the withText call.
        if (null == text) {
            UMImage image = new UMImage(activity,new File(imagePath));
            image.compressStyle= UMImage.CompressStyle.QUALITY;
            new ShareAction(activity)
                    .setPlatform(sharePlatform)
                    .withMedia(image).setCallback(
                    createShareListener(activity))
                    .share();
        } else {
            UMImage image = new UMImage(activity,new File(imagePath));
            image.compressStyle= UMImage.CompressStyle.QUALITY;
            new ShareAction(activity)
                    .setPlatform(sharePlatform)
                    .withMedia(image).withText(text)
                    .setCallback(createShareListener(activity)).share();
        }
    }

    /**
     * Each callback shows the toast before reporting, inside one try block. If the toast throws,
     * the event is not sent, and the exception is swallowed either way. A null activity skips both
     * steps, and onStart does nothing.
     */
    private static UMShareListener createShareListener(final Activity activity) {

        /** umeng share */
        return new UMShareListener() {

            @Override
            public void onStart(SHARE_MEDIA platform) {
            }

            @Override
            public void onResult(SHARE_MEDIA platform) {
                if (activity != null) {
                    try {
                        Toast.makeText(activity,
                                platform + activity.getResources().getString(R.string.cz),
                                Toast.LENGTH_SHORT).show();
                        // Success reports the label 成功. The error and cancel callbacks report 失败
                        // and 取消 under the same event key.
                        EventReporter.reportEvent(activity,
                                "camera_pic_editor_7", "成功");
                    } catch (Exception ignored) {

                    }
                }
            }

            @Override
            public void onError(SHARE_MEDIA platform, Throwable t) {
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
            public void onCancel(SHARE_MEDIA platform) {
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
