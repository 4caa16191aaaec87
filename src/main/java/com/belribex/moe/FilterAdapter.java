/*
 * Lists filters, each with a rendered preview. Position 0 is a default entry that shows
 * defaultBitmap. Every other row loads its FilterData from the filter path, renders a preview
 * through thumbnailGenerator and caches the result in bitmapCache. A tap goes through selectItem,
 * which notifies the FilterListFragment and its listener and then refreshes the old and new rows.
 * setData and bindItem dereference thumbnailGenerator, which is a public field set from outside,
 * and setData accepts items only while its enabled flag is true.
 */
package com.belribex.moe;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belribex.entity.FilterData;
import com.belribex.entity.FilterInfo;

import java.util.List;

public final class FilterAdapter extends BaseStickerAdapter {
    public Bitmap defaultBitmap;
    public boolean cameraFilter;
    public Context context;
    public FilterListFragment listFragment;
    private boolean pendingUpdate;
    /**
     * Starts at 0, so the default entry is drawn as selected before any tap.
     */
    public int selectedPosition = 0;
    private Drawable selectedOverlay;
    /**
     * Keyed by the FilterData id plus the row position, with 100 added for filters loaded from a
     * file path. Entries are never removed, so each rendered preview stays for the adapter's
     * lifetime.
     */
    private SparseArray<Bitmap> bitmapCache;
    public GpuFilterProcessor thumbnailGenerator;

    @Override
    public final ItemLayout[] getLayouts() {
        return new ItemLayout[]{new ItemLayout(0, R.layout.a3)};
    }

    @Override
    public final void bindItem(final int position, View rootView, int type, Object rawItem) {
        final FilterInfo filterInfo = (FilterInfo) rawItem;
        switch (type) {
            case 0:
                TextView nameText;
                FilterData data;
                boolean isZplay;
                if (position != 0) {
                    String path = filterInfo.getFilterPath();
                    data = FilterLoader.loadFilterData(this.context, path);
                    // When only one intensity is set, the other is copied from it. Example: a LUT
                    // image with lut 0 and blend 0.7 makes lut 0.7. The second check runs after
                    // the first, so values that were both 0 stay 0.
                    if (data.getLutImage() != null && data.getLutIntensity() == 0.0f) {
                        data.setLutIntensity(data.getBlendIntensity());
                    }
                    if (data.getBlendImage() != null && data.getBlendIntensity() == 0.0f) {
                        data.setBlendIntensity(data.getLutIntensity());
                    }
                    isZplay = path.startsWith("file://") || path.startsWith("/");
                } else {
                    // The default entry gets an empty FilterData marked free, so the setFree call
                    // below always marks position 0 free.
                    data = new FilterData();
                    data.setFree(true);
                    isZplay = false;
                }
                filterInfo.setFree(data.isFree());
                nameText = (TextView) ViewHolderHelper.findView(rootView, R.id.fb);
                // The string b3 is used only when position 0 also has id 0. Any other row shows
                // the name from its FilterData.
                if (position == 0 && filterInfo.getId() == 0) {
                    nameText.setText(this.context.getResources().getString(R.string.b3));
                } else {
                    nameText.setText(data.getName());
                }
                ImageView selectedMask = (ImageView) ViewHolderHelper.findView(rootView, R.id.dq);
                ImageView proMask = (ImageView) ViewHolderHelper.findView(rootView, R.id.dp);
                if (this.selectedPosition == position) {
                    // INVISIBLE keeps the layout space. The pro mask
                    // shows only on a selected non-default entry.
                    selectedMask.setVisibility(View.VISIBLE);
                    if (position != 0) {
                        proMask.setVisibility(View.VISIBLE);
                    } else {
                        proMask.setVisibility(View.INVISIBLE);
                    }
                    selectedMask.setBackground(selectedOverlay);
                } else {
                    selectedMask.setVisibility(View.INVISIBLE);
                    proMask.setVisibility(View.INVISIBLE);
                }
                nameText.setTextColor(this.context.getResources()
                        .getColor(this.selectedPosition == position ? R.color.bp : R.color.bq));
                ImageView imageView = (ImageView) ViewHolderHelper.findView(rootView, R.id.dn);
                if (position == 0) {
                    imageView.setImageBitmap(this.defaultBitmap);
                } else {
                    // Example: data id 5 at position 3 gives key 8, and the same filter from a
                    // file path gives 108.
                    int id = data.getId() + position;
                    // Filters loaded from a file path get their own cache keys.
                    if (isZplay) {
                        id += 100;
                    }
                    Bitmap cachedBitmap = this.bitmapCache.get(id);
                    if (cachedBitmap == null) {
                        // Rendering happens synchronously inside bindItem, and only on a cache
                        // miss.
                        cachedBitmap = this.thumbnailGenerator.applyFilter(data);
                        this.bitmapCache.put(id, cachedBitmap);
                    }
                    imageView.setImageBitmap(cachedBitmap);
                }
                rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        FilterAdapter.this.selectItem(position, filterInfo);
                    }
                });
                return;
            default:
                return;
        }
    }

    public FilterAdapter(FilterListFragment listFragment, Context context) {
        super(context);
        this.listFragment = listFragment;
        this.context = context;
        int radius = context.getResources().getInteger(R.integer.r);
        // Built once and shared by selected rows: a solid fill in color bn, a stroke of width
        // integer q in color bo, and corner radius integer r.
        this.selectedOverlay = DrawableBuilder.gradientBuilder().solidColor(context, R.color.bn).stroke(context, context.getResources().getInteger(R.integer.q), context.getResources().getColor(R.color.bo)).cornerRadius(context, radius).build();
        this.bitmapCache = new SparseArray<>();
    }

    @Override
    public final int getItemViewType() {
        return 0;
    }

    @Override
    public final void setData(List elements, boolean notify) {
        // While the generator is disabled, the new list is dropped, including any notify.
        if (this.thumbnailGenerator.enabled) {
            super.setData(elements, notify);
        }
    }

    public final void selectPosition(int position) {
        // Fetches the item at that index from the adapter's items and runs the same path as a tap.
        selectItem(position, (FilterInfo) this.items.get(position));
    }

    final void selectItem(int position, FilterInfo filterInfo) {
        // Reselecting a non-default entry only fires onFilterRestored. Reselecting position 0
        // runs the full selection path again. listener may be null.
        if (this.selectedPosition == position && position != 0) {
            if (this.listFragment.listener != null) {
                this.listFragment.listener.onFilterRestored();
            }
        } else {
            // Position 0 clears through the listener instead of calling onFilterSelected on the
            // fragment. onScrollFinished follows in both cases.
            if (position == 0) {
                if (this.listFragment.listener != null) {
                    this.listFragment.listener.onListCleared();
                }
            } else {
                this.listFragment.onFilterSelected(filterInfo, position);
            }
            if (this.listFragment.listener != null) {
                this.listFragment.listener.onScrollFinished();
            }
            // The old row is refreshed before the index changes so it loses its selection frame.
            // The new row is refreshed after the change so it gains it.
            notifyItemChanged(this.selectedPosition);
            this.selectedPosition = position;
            this.pendingUpdate = true;
            notifyItemChanged(this.selectedPosition);
        }
    }
}
