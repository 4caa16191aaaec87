/*
 * Loads images into Fresco's bitmap cache ahead of use and marks views once their image is shown.
 * prefetchImage builds a request for the URL, resized to a width and height taken from two integer
 * resources and converted from dp to pixels by DensityUtil. It does nothing for a null or empty
 * URL. PrefetchTagListener, attached to a SimpleDraweeView's controller, puts the given string tag
 * on that view when the final image is set.
 */
package com.belribex.moe;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.text.TextUtils;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

/**
 * 预加载策略
 */
public final class ImagePrefetcher {
    public static void prefetchImage(Context context, String imgUrl) {
        if (!TextUtils.isEmpty(imgUrl)) {
            // Both target sizes come from integer resources in dp and are converted to pixels, so
            // the cached bitmap is decoded at that size.
            int width = DensityUtil.dpToPx(context, context.getResources().getInteger(R.integer.a_));
            int height = DensityUtil.dpToPx(context, context.getResources().getInteger(R.integer.a9));
            ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(imgUrl));
            builder.setResizeOptions(new ResizeOptions(width, height));
            ImageRequest imageRequest = builder.build();
            // Passes no caller context. The result is only cached, not returned.
            Fresco.getImagePipeline().prefetchToBitmapCache(imageRequest, null);
        }
    }

    public static final class PrefetchTagListener extends BaseControllerListener {
        /**
         * Holds the view and tag given at construction. The same view is tagged each time a final
         * image is set.
         */
        private SimpleDraweeView view;
        private String tag;

        public PrefetchTagListener(SimpleDraweeView view, String tag) {
            this.view = view;
            this.tag = tag;
        }

        /**
         * Tags the view only after the parent's handling; imageInfo is cast to ImageInfo, so another type
         * throws ClassCastException.
         */
        @Override
        public final void onFinalImageSet(String id, Object imageInfo, Animatable animatable) {
            super.onFinalImageSet(id, (ImageInfo) imageInfo, animatable);
            view.setTag(tag);
        }

    }

}
