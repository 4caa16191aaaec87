package com.belribex.moe;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.text.TextUtils;

import com.facebook.drawee.view.SimpleDraweeView;

/**
 * 预加载策略
 */
public final class ImagePrefetcher {
    /**
     * Null or empty URLs are ignored; the request is sized from two integer resources converted
     * from dp to pixels.
     */
    public static void prefetchImage(Context context, String imgUrl) {
        if (!TextUtils.isEmpty(imgUrl)) {
            int width = DensityUtil.dpToPx(context, context.getResources().getInteger(R.integer.a_));
            int height = DensityUtil.dpToPx(context, context.getResources().getInteger(R.integer.a9));
            acq builder = acq.ʻ(Uri.parse(imgUrl));
            builder.ʽ = new yc(width, height);
            acp imageRequest = builder.ʻ();
            te.ʼ().ʻ(imageRequest);
        }
    }

    public static final class PrefetchTagListener extends to {
        private SimpleDraweeView view;
        private String tag;

        public PrefetchTagListener(SimpleDraweeView view, String tag) {
            this.view = view;
            this.tag = tag;
        }

        /**
         * Tags the view only after the parent's handling; imageInfo is cast to zi, so another type
         * throws ClassCastException.
         */
        @Override
        public final void ʻ(String id, Object imageInfo, Animatable animatable) {
            super.ʻ(id, (zi) imageInfo, animatable);
            view.setTag(tag);
        }

    }

}
