/*
 * Shows a grid of photo thumbnails loaded with Fresco. The constructor measures the screen and
 * derives a padding and a cell size of a third of the width. bindItem sizes each SimpleDraweeView
 * square from that cell, gives it a rounded-corner hierarchy and sets a controller built from a
 * resized ImageRequest. getItemViewType returns 1, so rows load from the photo's file path.
 */
package com.belribex.moe;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.facebook.common.util.UriUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.AbstractDraweeControllerBuilder;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.belribex.commons.entity.Photo;

public final class PhotoAdapter extends BaseStickerAdapter {
    private Context context;
    private int padding;
    private int screenHeight;
    private int screenWidth;
    private int itemSize;

    @Override
    public final ItemLayout[] getLayouts() {
        // Both types share layout bg. Type 1 loads from the photo's file path, and type 0 requests
        // resource id 0 instead.
        return new ItemLayout[]{new ItemLayout(0, R.layout.bg), new ItemLayout(1, R.layout.bg)};
    }

    @Override
    public final int getItemViewType() {
        return 1;
    }

    @Override
    public final void bindItem(int position, View view, int type, Object rawItem) {
        Photo photoInfo = (Photo) rawItem;
        switch (type) {
            case 0:
            case 1:
                SimpleDraweeView imageView = (SimpleDraweeView) ViewHolderHelper.findView(view, R.id.dj);
                // Example: at density 2 the padding is 9 px. On a 1080 px wide screen, itemSize is
                // (1080 - 18) / 3 = 354, so the image side is 354 - 18 = 336 px.
                int w = this.itemSize - (this.padding * 2);
                ViewGroup.LayoutParams params = imageView.getLayoutParams();
                params.width = w;
                params.height = w;
                imageView.setLayoutParams(params);
                // The decode size is capped at 100 dp square. At density 2 this is a 200 px
                // request, whatever the view size.
                int px = DensityUtil.dpToPx(this.context, 100.0f);
                ImageRequest request;
                if (type == 1) {
                    ImageRequestBuilder requestBuilder = ImageRequestBuilder.newBuilderWithSource(Uri.parse("file://" + photoInfo.getPath()));
                    requestBuilder.setResizeOptions(new ResizeOptions(px, px));
                    request = requestBuilder.build();
                } else {
                    ImageRequestBuilder requestBuilder = ImageRequestBuilder.newBuilderWithSource(UriUtil.getUriForResourceId(0));
                    requestBuilder.setResizeOptions(new ResizeOptions(px, px));
                    request = requestBuilder.build();
                }
                GenericDraweeHierarchyBuilder hierarchyBuilder = GenericDraweeHierarchyBuilder.newInstance(this.context.getResources());
                // The corner radius is integer a6, read as dp and converted to pixels.
                float cornerRadius = DensityUtil.dpToPx(this.context, this.context.getResources().getInteger(R.integer.a6));
                RoundingParams roundingParams = new RoundingParams();
                roundingParams.setCornersRadius(cornerRadius);
                hierarchyBuilder.setRoundingParams(roundingParams);
                GenericDraweeHierarchy hierarchy = hierarchyBuilder.build();
                // Passing the recycled view's current controller lets Fresco reuse it instead of
                // always creating a new one.
                AbstractDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder().setImageRequest(request).setOldController(imageView.getController());
                controllerBuilder.setAutoPlayAnimations(true);
                AbstractDraweeController controller = controllerBuilder
                        .build();
                // A new hierarchy is built and set on every bind rather than once per view.
                imageView.setHierarchy(hierarchy);
                imageView.setController(controller);
                return;
            default:
                return;
        }
    }

    public PhotoAdapter(Context context) {
        super(context);
        this.context = context;
        WindowManager wmanager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        this.screenWidth = wmanager.getDefaultDisplay().getWidth();
        this.screenHeight = wmanager.getDefaultDisplay().getHeight();
        // 4.5 dp converted to pixels and rounded to the nearest whole pixel by adding 0.5 before
        // truncation.
        this.padding = (int) ((context.getResources().getDisplayMetrics().density * 4.5f) + 0.5f);
        this.itemSize = (wmanager.getDefaultDisplay().getWidth() - (this.padding * 2)) / 3;
    }
}
