/*
 * Shows stickers as round thumbnails and keeps a multi-selection keyed by position. setData
 * replaces the list and resets every entry to unselected through selectAll(false). selectAll
 * rebuilds the selection, reports the count and the all-selected flag to the listener, and then
 * rebinds every cell. bindItem draws the selection ring from the stored flag and loads each
 * sticker's local image through Fresco at thumbnail size.
 */
package com.belribex.moe;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ImageView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.belribex.moe.entity.DynamicStickerInfo;

import java.util.ArrayList;
import java.util.List;

public final class MultiStickerAdapter extends BaseStickerAdapter {

    public OnMultiSelectListener listener;
    /**
     * Maps a position to its selected flag. A position with no entry reads as false.
     */
    public SparseBooleanArray selectedItems;
    /**
     * The number of selected entries. selectAll keeps it in step with selectedItems.
     */
    public int selectedCount = 0;

    private Context context;
    private List<DynamicStickerInfo.Sticker> stickers;

    @Override
    public final int getItemViewType() {
        return 0;
    }

    @Override
    public final ItemLayout[] getLayouts() {
        return new ItemLayout[]{
                new ItemLayout(0, R.layout.b3)
        };
    }

    public MultiStickerAdapter(Context context) {
        super(context);
        this.context = context;
        this.selectedItems = new SparseBooleanArray();
        this.stickers = new ArrayList<>();
    }

    @Override
    public final void setData(List data, boolean updateNotifyDataChanged) {
        super.setData(data, updateNotifyDataChanged);
        // The field refers to the list that was passed in, and selectAll sizes the selection from
        // it.
        this.stickers = data;
        this.selectAll(false);
    }

    @Override
    public final void bindItem(int position, View containerView, int viewType, Object item) {
        DynamicStickerInfo.Sticker sticker = null;
        if (item != null) {
            sticker = (DynamicStickerInfo.Sticker) item;
        }
        switch (viewType) {
            case 0: {
                ImageView selectionRing = (ImageView) ViewHolderHelper.findView(containerView, R.id.ea);
                SimpleDraweeView stickerImage = (SimpleDraweeView) ViewHolderHelper.findView(containerView, R.id.ef);
                DrawableBuilder.GradientBuilder imageBackground = DrawableBuilder.gradientBuilder();
                // An oval filled with color e3 sits behind each thumbnail.
                imageBackground.shape = GradientDrawable.OVAL;
                imageBackground.solidColor(this.context.getResources().getColor(R.color.e3)).applyTo(stickerImage);
                DrawableBuilder.SelectorBuilder backgroundDrawable = DrawableBuilder.selector();
                DrawableBuilder.GradientBuilder selectedRing = DrawableBuilder.gradientBuilder();
                selectedRing.shape = GradientDrawable.OVAL;
                // The selected ring uses fill e5 with an e7 stroke and the normal ring uses fill
                // e4 with an e6 stroke. Both strokes take their width from integer ai.
                DrawableBuilder.SelectorBuilder pressedBackground = backgroundDrawable.selected(selectedRing.solidColor(this.context.getResources().getColor(R.color.e5)).stroke(this.context, this.context.getResources().getInteger(R.integer.ai), this.context.getResources().getColor(R.color.e7)).build());
                DrawableBuilder.GradientBuilder normalRing = DrawableBuilder.gradientBuilder();
                normalRing.shape = GradientDrawable.OVAL;
                pressedBackground.normal = normalRing.solidColor(this.context.getResources().getColor(R.color.e4)).stroke(this.context, this.context.getResources().getInteger(R.integer.ai), this.context.getResources().getColor(R.color.e6)).build();
                pressedBackground.applyTo((View) selectionRing);
                // The selected state picks which of the two rings the selector shows.
                selectionRing.setSelected(this.selectedItems.get(position));
                // The thumbnail size in dp comes from integer ae and is converted to pixels, and
                // Fresco decodes the image to that square instead of full size.
                int thumbSize = DensityUtil.dpToPx(this.context, this.context.getResources().getInteger(R.integer.ae));
                ImageRequestBuilder requestBuilder = ImageRequestBuilder.newBuilderWithSource(Uri.parse("file://" + sticker.getImage()));
                requestBuilder.setResizeOptions(new ResizeOptions(thumbSize, thumbSize));
                ImageRequest request = requestBuilder.build();
                // Passing the old controller lets Fresco reuse it when the cell is recycled.
                PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder().setImageRequest(request).setOldController(stickerImage.getController());
                controllerBuilder.setAutoPlayAnimations(true);
                stickerImage.setController(controllerBuilder.build());
            }
            break;
        }
    }

    public final void selectAll(boolean isSelectAll) {
        // The selection is rebuilt from scratch with keys appended in increasing order, one per
        // sticker.
        this.selectedItems.clear();
        this.selectedCount = 0;
        for (int i = 0; i < this.stickers.size(); i++) {
            this.selectedItems.append(i, isSelectAll);
            if (isSelectAll) {
                // With true, the count ends equal to the number of stickers, e.g. 5 stickers give
                // 5. With false it stays 0.
                this.selectedCount = this.selectedItems.size();
            }
        }
        if (this.listener != null) {
            this.listener.onSelectedCountChanged(this.selectedCount);
            // All-selected is reported only when the count is nonzero and covers every entry, so
            // an empty list always reports false.
            if (this.selectedCount == 0 || this.selectedItems.size() != this.selectedCount) {
                this.listener.onAllSelectedChanged(false);
            } else {
                this.listener.onAllSelectedChanged(true);
            }
        }
        // Every cell is rebound so all rings match the new flags.
        this.notifyDataSetChanged();
    }

    public interface OnMultiSelectListener {
        void onAllSelectedChanged(boolean isAllSelected);

        void onSelectedCountChanged(int selectedCount);
    }
}
