/*
 * Binds sticker cells in one of two modes chosen by showAddButton. With it, position 0 holds a
 * null item drawn as an add button, and the other cells load their image from a local path and
 * show a spinner while downloading. Without it, a cell checks whether the sticker's zip and json
 * files exist in its folder, shows a download mark when either is missing, and marks only complete
 * stickers as selected. A click reports onSelected or onDeselected to the listener. The
 * highlighted cell changes only through select() or clearSelection().
 */
package com.belribex.moe;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.belribex.moe.entity.DynamicStickerInfo;

import java.io.File;
import java.util.List;

public final class StickerAdapter extends BaseStickerAdapter {

    public OnStickerSelectListener listener;
    /**
     * -1 means nothing is selected. When showAddButton is set, positions count the add-button
     * slot.
     */
    public int selectedPosition = -1;
    /**
     * This must be set before setData so the null slot is inserted, and it must stay the same so
     * bindItem reads positions the same way.
     */
    public boolean showAddButton = false;
    private Context context;

    @Override
    public final int getItemViewType() {
        return 0;
    }

    @Override
    public final ItemLayout[] getLayouts() {
        return new ItemLayout[]{
                new ItemLayout(0, R.layout.b2)
        };
    }

    public StickerAdapter(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public final void setData(List data, boolean updateNotifyDataChanged) {
        // Null data keeps the current items and inserts no add-button slot.
        if (data != null) {
            this.items.clear();
            this.items.addAll(data);
        }
        // the add button occupies the first slot
        if (this.showAddButton && data != null) {
            // The null entry shifts every sticker by one, so position n shows data index n - 1.
            this.items.add(0, null);
        }
        // The list is redrawn only on request, so callers passing false must notify the adapter
        // themselves.
        if (updateNotifyDataChanged) {
            this.notifyDataSetChanged();
        }
    }

    @Override
    public final void bindItem(final int position, View view, int viewType, final Object object) {
        DynamicStickerInfo.Sticker sticker = null;
        if (object != null) {
            sticker = (DynamicStickerInfo.Sticker) object;
        }
        switch (viewType) {
            case 0: {
                int cornerRadius = this.context.getResources().getInteger(R.integer.ac);
                ImageView selectionView = (ImageView) ViewHolderHelper.findView(view, R.id.ea);
                // The selected frame uses fill dx with stroke dz and the normal frame uses fill dw
                // with stroke dy. Both share stroke width ad and corner radius ac.
                DrawableBuilder.SelectorBuilder backgroundDrawable = DrawableBuilder.selector().selected(DrawableBuilder.gradientBuilder().solidColor(this.context.getResources().getColor(R.color.dx)).cornerRadius(this.context, cornerRadius).stroke(this.context, this.context.getResources().getInteger(R.integer.ad), this.context.getResources().getColor(R.color.dz)).build());
                backgroundDrawable.normal = DrawableBuilder.gradientBuilder().solidColor(this.context.getResources().getColor(R.color.dw)).cornerRadius(this.context, cornerRadius).stroke(this.context, this.context.getResources().getInteger(R.integer.ad), this.context.getResources().getColor(R.color.dy)).build();
                backgroundDrawable.applyTo((View) selectionView);
                SimpleDraweeView stickerImage = (SimpleDraweeView) ViewHolderHelper.findView(view, R.id.ef);
                ImageView downloadMark = (ImageView) ViewHolderHelper.findView(view, R.id.e3);
                ImageView loadingMark = (ImageView) ViewHolderHelper.findView(view, R.id.ec);
                // A recycled add-button cell gets the sticker size back. The add button sets its
                // own size below.
                ViewGroup.LayoutParams stickerParams = stickerImage.getLayoutParams();
                stickerParams.width = stickerParams.height = DensityUtil.dpToPx(this.context, this.context.getResources().getInteger(R.integer.ae));
                stickerImage.setLayoutParams(stickerParams);
                if (this.showAddButton) {
                    // Position 0 is the add button only in this mode. Its item is the null that
                    // setData inserted.
                    if (position == 0) {
                        // The animation is cleared before hiding so a recycled cell's spinner
                        // stops.
                        loadingMark.clearAnimation();
                        loadingMark.setVisibility(View.GONE);
                        downloadMark.setVisibility(View.GONE);
                        int addButtonWidth = DensityUtil.dpToPx(this.context, this.context.getResources().getInteger(R.integer.ab));
                        int addButtonHeight = DensityUtil.dpToPx(this.context, this.context.getResources().getInteger(R.integer.aa));
                        // New params of size ab by aa, in dp converted to pixels, are constrained
                        // to all four parent edges, which centres the button in the cell.
                        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(addButtonWidth, addButtonHeight);
                        layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
                        layoutParams.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
                        layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
                        layoutParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
                        stickerImage.setLayoutParams(layoutParams);
                        stickerImage.setBackgroundColor(Color.TRANSPARENT);
                        stickerImage.setImageDrawable(this.context.getResources().getDrawable(R.drawable.hn));
                    } else {
                        downloadMark.setVisibility(View.GONE);
                        // The spinner shows while either the json or the zip download is in
                        // progress.
                        if (sticker.isJsonDownloading() || sticker.isZipDownloading()) {
                            Animation loadAnimation = AnimationUtils.loadAnimation(this.context, R.anim.w);
                            loadAnimation.setInterpolator(new LinearInterpolator());
                            loadingMark.setVisibility(View.VISIBLE);
                            loadingMark.startAnimation(loadAnimation);
                        } else {
                            loadingMark.clearAnimation();
                            loadingMark.setVisibility(View.GONE);
                        }
                        int thumbSize = DensityUtil.dpToPx(this.context, this.context.getResources().getInteger(R.integer.ae));
                        ImageRequestBuilder requestBuilder = ImageRequestBuilder.newBuilderWithSource(Uri.parse("file://" + sticker.getImage()));
                        requestBuilder.setResizeOptions(new ResizeOptions(thumbSize, thumbSize));
                        ImageRequest request = requestBuilder.build();
                        PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder().setImageRequest(request).setOldController(stickerImage.getController());
                        controllerBuilder.setAutoPlayAnimations(true);
                        stickerImage.setController(controllerBuilder.build());
                    }
                    // Both the add button and the stickers are highlighted by plain position
                    // comparison, so a selectedPosition of 0 highlights the add button.
                    selectionView.setSelected(this.selectedPosition == position);
                } else {
                    // Both file names are derived from the sticker's URLs and placed in the folder
                    // for its id.
                    File zipFile = new File(StickerStorage.getStickerFolder(sticker.getStickerId()), StickerStorage.toZipName(sticker.getUrl()));
                    File jsonFile = new File(StickerStorage.getStickerFolder(sticker.getStickerId()), StickerStorage.toJsonName(sticker.getJsonUrl()));
                    if (sticker.isJsonDownloading() || sticker.isZipDownloading()) {
                        Animation loadAnimation = AnimationUtils.loadAnimation(this.context, R.anim.w);
                        loadAnimation.setInterpolator(new LinearInterpolator());
                        loadingMark.setVisibility(View.VISIBLE);
                        loadingMark.startAnimation(loadAnimation);
                        downloadMark.setVisibility(View.GONE);
                        // A sticker that is still downloading is never highlighted, even when
                        // selectedPosition matches.
                        selectionView.setSelected(false);
                    } else {
                        loadingMark.setVisibility(View.GONE);
                        loadingMark.clearAnimation();
                        // only a fully downloaded sticker can be shown as selected
                        if (!zipFile.exists() || !jsonFile.exists()) {
                            downloadMark.setVisibility(View.VISIBLE);
                            selectionView.setSelected(false);
                        } else {
                            downloadMark.setVisibility(View.GONE);
                            selectionView.setSelected(this.selectedPosition == position);
                        }
                    }
                    int thumbSize = DensityUtil.dpToPx(this.context, this.context.getResources().getInteger(R.integer.ae));
                    // In this mode getImage is parsed exactly as stored, with no scheme added.
                    ImageRequestBuilder requestBuilder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(sticker.getImage()));
                    requestBuilder.setResizeOptions(new ResizeOptions(thumbSize, thumbSize));
                    ImageRequest request = requestBuilder.build();
                    PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder().setImageRequest(request).setOldController(stickerImage.getController());
                    controllerBuilder.setAutoPlayAnimations(true);
                    stickerImage.setController(controllerBuilder.build());
                }
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        if (StickerAdapter.this.listener != null) {
                            // A click on the highlighted cell reports onDeselected and any other
                            // click reports onSelected. The highlight itself is left to select()
                            // or clearSelection().
                            if (position != StickerAdapter.this.selectedPosition) {
                                StickerAdapter.this.listener.onSelected(position);
                            } else {
                                StickerAdapter.this.listener.onDeselected(position);
                            }
                        }
                    }
                });
            }
            break;
        }
    }

    /**
     * Both the old and the new cell are redrawn. Selecting the same position twice just redraws it
     * twice.
     */
    public final void select(int position) {
        int lastSelectedPosition = this.selectedPosition;
        this.selectedPosition = position;
        notifyItemChanged(lastSelectedPosition);
        notifyItemChanged(this.selectedPosition);
    }

    /**
     * Only the previously highlighted cell needs redrawing.
     */
    public final void clearSelection() {
        int lastSelectedPosition = this.selectedPosition;
        this.selectedPosition = -1;
        notifyItemChanged(lastSelectedPosition);
    }

    public interface OnStickerSelectListener {
        void onDeselected(int position);

        void onSelected(int position);
    }
}
