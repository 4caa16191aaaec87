/*
 * Binds BeautyInfo items into a single-layout list in which at most one row is selected at a time.
 * A tap goes through selectItem, which reports the item to the owning BeautyListFragment's
 * listener, marks the fragment editable and refreshes the old and new rows. The selection is held
 * only in selectedPosition, which starts at -1 so that no row is selected at first.
 */
package com.belribex.moe;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belribex.moe.entity.BeautyInfo;

import java.util.List;

public final class BeautyAdapter extends BaseStickerAdapter {
    private Context context;
    private BeautyListFragment listFragment;
    private int selectedPosition = -1;

    @Override
    public final ItemLayout[] getLayouts() {
        return new ItemLayout[]{new ItemLayout(0, R.layout.a_)};
    }

    @Override
    public final void bindItem(final int position, View view, int type, Object rawItem) {
        final BeautyInfo item = (BeautyInfo) rawItem;
        // Resources come from the application context instead of the context field.
        Context context = MoeApplication.instance;

        TextView infoTitle = (TextView) ViewHolderHelper.findView(view, R.id.jm);
        ImageView img = (ImageView) ViewHolderHelper.findView(view, R.id.dv);
        // The selector swaps between img and img_select according to the ImageView's selected
        // flag, which is set just below for the current selection.
        DrawableBuilder.selector()
                .selected(context, item.getImg_select())
                .normal(context, item.getImg())
                .applyTo((View) img);
        infoTitle.setText(item.getTxt());
        // The selected row draws its title in color a6 and every other row in a5. Both branches
        // set the color, so a recycled view never keeps a stale one.
        if (this.selectedPosition == position) {
            img.setSelected(true);
            infoTitle.setTextColor(context.getResources().getColor(R.color.a6));
        } else {
            img.setSelected(false);
            infoTitle.setTextColor(context.getResources().getColor(R.color.a5));
        }
        // The bound position is captured here. After notifyItemChanged, the row is rebound and
        // gets a fresh listener with its current position.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                selectItem(position, item);
            }
        });
    }

    public BeautyAdapter(BeautyListFragment listFragment, Context context) {
        super(context);
        this.context = context;
        this.listFragment = listFragment;
    }

    @Override
    public final int getItemViewType() {
        return 0;
    }

    @Override
    public final void setData(List objs, boolean notify) {
        super.setData(objs, notify);
    }

    /**
     * Tapping the selected row again only calls notifyLoadStart. editable is set only when
     * listener is present. Old and new rows are both refreshed.
     */
    public final void selectItem(int position, BeautyInfo info) {
        if (this.selectedPosition == position) {
            this.listFragment.notifyLoadStart();
        } else {
            if (this.listFragment.listener != null) {
                this.listFragment.listener.onBeautyClick(info);
                this.listFragment.editable = true;
            }
            this.listFragment.notifyLoadStart();
            // The previous row is refreshed before selectedPosition moves, so it redraws as
            // unselected. The new row is refreshed after the move, so it redraws as selected.
            notifyItemChanged(this.selectedPosition);
            this.selectedPosition = position;
            notifyItemChanged(this.selectedPosition);
        }
    }
}
