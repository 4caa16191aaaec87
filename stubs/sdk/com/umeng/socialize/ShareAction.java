// Plain stand-in for the Umeng share SDK (com.umeng.socialize), which no package registry serves.
// Written from the app's callers. It takes the content and the platform, checks what a caller can
// get wrong, and then answers as the SDK does when the platform's app is not installed on the
// device: this build has no platform apps to hand the content to, so it starts nothing.
package com.umeng.socialize;

import android.app.Activity;
import android.text.TextUtils;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

public class ShareAction {

    private SHARE_MEDIA platform;
    private UMImage image;
    private UMWeb web;
    private String text;
    private UMShareListener listener;

    public ShareAction(Activity activity) {
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction withMedia(UMImage image) {
        this.image = image;
        return this;
    }

    public ShareAction withMedia(UMWeb web) {
        this.web = web;
        return this;
    }

    public ShareAction withText(String text) {
        this.text = text;
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Answers the listener at once, on the caller's thread.
     */
    public void share() {
        if (platform == null) {
            throw new IllegalStateException("no platform set");
        }
        if (image != null && image.asFileImage() != null && !image.asFileImage().isFile()) {
            throw new IllegalArgumentException("image file not found: " + image.asFileImage());
        }
        if (web != null && TextUtils.isEmpty(web.toUrl())) {
            throw new IllegalArgumentException("no link to share");
        }
        if (listener != null) {
            listener.onStart(platform);
            listener.onError(platform, new Throwable("2008: " + platform + " app is not installed"));
        }
    }
}
