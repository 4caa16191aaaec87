/*
 * Shows beauty presets as icon-and-label cells and lets one of them be selected. A tap on a preset
 * that is not already selected builds a new AdvancedBeautyParams holding that preset's skin, nose,
 * mouth, jaw, eye, reshape, slim, smooth and brow values. It passes that copy to the fragment's
 * styleSelectedListener together with the style name from controller.styleNames. It then redraws
 * the old and new selected cells. selectedIndex is the only selection state, and styleNames is
 * read by the adapter position, so its order must match the item list.
 */
package com.belribex.moe;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belribex.st.AdvancedBeautyParams;

import java.util.List;

public final class BeautyPresetAdapter extends BaseStickerAdapter {

    /**
     * -1 until the first tap. bindItem compares every position against this value to choose the
     * selected look.
     */
    public int selectedIndex = -1;
    private BeautyStyleFragment controller;
    private Context context;

    @Override
    public final ItemLayout[] getLayouts() {
        return new ItemLayout[]{
                new ItemLayout(0, R.layout.bi)
        };
    }

    @Override
    public final int getItemViewType() {
        return 0;
    }

    public BeautyPresetAdapter(Context context, BeautyStyleFragment beautyStyleFragment) {
        super(context);
        this.context = context;
        this.controller = beautyStyleFragment;
    }

    @Override
    public final void setData(List data, boolean notify) {
        super.setData(data, notify);
    }

    @Override
    public final void bindItem(final int position, View containerView, int viewType, Object item) {
        final BeautyItem beautyItem = (BeautyItem) item;
        // Resources here come from the application instance rather than the context passed to the
        // constructor.
        Context context = MoeApplication.instance;
        TextView tv_title = (TextView) ViewHolderHelper.findView(containerView, R.id.jn);
        ImageView imgViewBeauty = (ImageView) ViewHolderHelper.findView(containerView, R.id.dw);
        // The selector switches between the two icons by selected state, so setSelected below
        // changes the icon and the text color together.
        DrawableBuilder.selector().selected(context, beautyItem.selectedIconRes).normal(context, beautyItem.iconRes).applyTo(imgViewBeauty);
        tv_title.setText(beautyItem.label);
        // The selected cell gets the selected icon and color e9. Every other cell gets the normal
        // icon and color e8.
        if (this.selectedIndex == position) {
            imgViewBeauty.setSelected(true);
            tv_title.setTextColor(context.getResources().getColor(R.color.e9));
        } else {
            imgViewBeauty.setSelected(false);
            tv_title.setTextColor(context.getResources().getColor(R.color.e8));
        }
        // The position is captured at bind time, so the cell must be rebound if items move.
        containerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                BeautyPresetAdapter.this.selectBeauty(position, beautyItem);
            }
        });
    }

    public final void selectBeauty(int position, BeautyItem beautyItem) {
        // Tapping the preset that is already selected does nothing: there is no listener call and
        // no redraw.
        if (this.selectedIndex != position) {
            BeautyStyleFragment controller = this.controller;
            // Without a listener no copy is made, but the selection below still moves and both
            // cells are redrawn.
            if (controller.styleSelectedListener != null) {
                // pass a copy so the preset itself stays unchanged
                AdvancedBeautyParams beautyParams = new AdvancedBeautyParams();
                AdvancedBeautyParams params = beautyItem.params;
                beautyParams.setSkin(params.getSkin());
                beautyParams.setNose(params.getNose());
                beautyParams.setMouth(params.getMouth());
                beautyParams.setJaw(params.getJaw());
                beautyParams.setEye(params.getEye());
                beautyParams.setReshapeFace(params.getReshapeFace());
                beautyParams.setSlimFace(params.getSlimFace());
                beautyParams.setSmooth(params.getSmooth());
                beautyParams.setBrow(params.getBrow());
                if (controller.styleSelectedListener != null) {
                    // The name is looked up by the same position as the item, e.g. tapping
                    // position 2 sends styleNames[2].
                    controller.styleSelectedListener.onStyleSelected(beautyParams, controller.styleNames[position]);
                }
            }
            // The previously selected cell is redrawn before selectedIndex changes, then the newly
            // selected one is redrawn, so only those two cells rebind.
            notifyItemChanged(this.selectedIndex);
            this.selectedIndex = position;
            notifyItemChanged(position);
        }
    }

    /**
     * One preset: icon, selected icon, label and params. The params reach the listener only as
     * copies.
     */
    public static final class BeautyItem {
        public AdvancedBeautyParams params;
        String label;
        int selectedIconRes;
        int iconRes;

        public BeautyItem(int iconRes, int selectedIconRes, String label, AdvancedBeautyParams params) {
            this.iconRes = iconRes;
            this.selectedIconRes = selectedIconRes;
            this.label = label;
            this.params = params;
        }
    }
}
