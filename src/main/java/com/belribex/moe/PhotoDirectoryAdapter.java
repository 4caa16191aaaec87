/*
 * Lists photo folders. Each row shows a cover image, the folder name and the photo count. The row
 * at selectedIndex gets a filled rounded background and the others get a stroked one. A tap on the
 * R.id.er view moves selectedIndex, refreshes the old and new rows, and passes the PhotoDirectory
 * to listener when one is set. selectedIndex starts at 0, so the first row is selected before any
 * tap.
 */
package com.belribex.moe;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeControllerBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.belribex.commons.entity.PhotoDirectory;

public final class PhotoDirectoryAdapter extends BaseStickerAdapter {
    private Context context;
    /**
     * Public and optional: taps still move the selection when it is null.
     */
    public OnDirectoryClickListener listener;
    private int screenHeight;
    private int screenWidth;
    int selectedIndex = 0;

    public interface OnDirectoryClickListener {
        void onDirectoryClick(PhotoDirectory photoDirectory);
    }

    @Override
    public final ItemLayout[] getLayouts() {
        return new ItemLayout[]{new ItemLayout(0, R.layout.bf)};
    }

    @Override
    public final int getItemViewType() {
        return 0;
    }

    @Override
    public final void bindItem(final int position, View view, int type, Object rawItem) {
        final PhotoDirectory item = (PhotoDirectory) rawItem;
        switch (type) {
            case 0:
                final View tv = ViewHolderHelper.findView(view, R.id.er);
                // The selected row gets a solid dg fill with no stroke. Other rows get a df fill
                // with a 0.5 stroke in dh. Both use the corner radius from integer a5.
                if (this.selectedIndex == position) {
                    DrawableBuilder.GradientBuilder background = DrawableBuilder.gradientBuilder();
                    background.shape = GradientDrawable.RECTANGLE;
                    background.cornerRadius(this.context, this.context.getResources().getInteger(R.integer.a5))
                            .solidColor(this.context.getResources().getColor(R.color.dg))
                            .applyTo(tv);
                } else {
                    DrawableBuilder.GradientBuilder background = DrawableBuilder.gradientBuilder();
                    background.shape = GradientDrawable.RECTANGLE;
                    background.cornerRadius(this.context, this.context.getResources().getInteger(R.integer.a5))
                            .solidColor(this.context.getResources().getColor(R.color.df))
                            .stroke(this.context, 0.5f, this.context.getResources().getColor(R.color.dh))
                            .applyTo(tv);
                }
                SimpleDraweeView imageView = (SimpleDraweeView) ViewHolderHelper.findView(view, R.id.dj);
                ViewGroup.LayoutParams params = imageView.getLayoutParams();
                // The thumbnail side is integer a4 in dp, converted by the local dpToPx. For
                // example, 40 dp at density 3 gives 120 px.
                params.width = dpToPx(this.context, this.context.getResources().getInteger(R.integer.a4));
                params.height = dpToPx(this.context, this.context.getResources().getInteger(R.integer.a4));
                imageView.setLayoutParams(params);
                // Directories with no photos skip the image request, so a recycled view keeps
                // whatever controller it already had.
                if (item.getPhotos().size() > 0) {
                    ImageRequestBuilder requestBuilder = ImageRequestBuilder.newBuilderWithSource(Uri.parse("file://" + item.getCoverPath()));
                    // The decode is limited to 50 dp square, independent of the view size set
                    // above.
                    requestBuilder.setResizeOptions(new ResizeOptions(DensityUtil.dpToPx(this.context, 50.0f), DensityUtil.dpToPx(this.context, 50.0f)));
                    ImageRequest request = requestBuilder.build();
                    AbstractDraweeControllerBuilder imageControllerBuilder = Fresco.newDraweeControllerBuilder().setImageRequest(request).setOldController(imageView.getController());
                    imageControllerBuilder.setAutoPlayAnimations(true);
                    imageView.setController(imageControllerBuilder
                            .build());
                }
                TextView textView = (TextView) ViewHolderHelper.findView(view, R.id.jp);
                // Appending to an empty builder yields String.valueOf(name), so a null name is
                // shown as the text "null".
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("");
                stringBuilder.append(item.getName());
                textView.setText(stringBuilder.toString());
                ((TextView) ViewHolderHelper.findView(view, R.id.jq)).setText(String.valueOf(item.getPhotos().size()));
                // The listener sits on the R.id.er view, which carries the selection background,
                // not on the whole row.
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        // The old index is refreshed before it changes and the new one after, so
                        // both rows rebind with the right background.
                        PhotoDirectoryAdapter.this.notifyItemChanged(selectedIndex);
                        selectedIndex = position;
                        PhotoDirectoryAdapter.this.notifyItemChanged(selectedIndex);
                        if (PhotoDirectoryAdapter.this.listener != null) {
                            PhotoDirectoryAdapter.this.listener.onDirectoryClick(item);
                        }
                    }
                });
                return;
            default:
                return;
        }
    }

    public PhotoDirectoryAdapter(Context context) {
        super(context);
        this.context = context;
        WindowManager wmanager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        this.screenWidth = wmanager.getDefaultDisplay().getWidth();
        this.screenHeight = wmanager.getDefaultDisplay().getHeight();
    }

    /**
     * Rounds to the nearest pixel: density 2.625 times 20 dp gives 52.5, plus 0.5 is 53.
     */
    private static int dpToPx(Context context, float dipValue) {
        return (int) ((context.getResources().getDisplayMetrics().density * dipValue) + 0.5f);
    }
}
