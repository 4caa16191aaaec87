package com.belribex.moe;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter base: subclasses name their item layouts and bind one item into its view.
 * Every item of an adapter uses the view type given by getItemViewType().
 */
public abstract class BaseStickerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public List items = new ArrayList();
    public ItemClickListener itemClickListener;
    private LayoutInflater inflater;

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * One view type and the layout inflated for it.
     */
    public static final class ItemLayout {
        public final int viewType;
        public final int layoutRes;

        public ItemLayout(int viewType, int layoutRes) {
            this.viewType = viewType;
            this.layoutRes = layoutRes;
        }
    }

    /**
     * Looks views up once per item view and keeps them in the view's tag.
     */
    public static final class ViewHolderHelper {
        @SuppressWarnings("unchecked")
        public static View findView(View view, int id) {
            SparseArray<View> views = (SparseArray<View>) view.getTag();
            if (views == null) {
                views = new SparseArray<>();
                view.setTag(views);
            }
            View child = views.get(id);
            if (child == null) {
                child = view.findViewById(id);
                views.put(id, child);
            }
            return child;
        }
    }

    public BaseStickerAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    public abstract ItemLayout[] getLayouts();

    /**
     * The view type of every item.
     */
    public abstract int getItemViewType();

    public abstract void bindItem(int position, View view, int viewType, Object item);

    /**
     * A null list keeps the current items.
     */
    public void setData(List data, boolean notify) {
        if (data != null) {
            items.clear();
            items.addAll(data);
        }
        if (notify) {
            notifyDataSetChanged();
        }
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return getItemViewType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layoutRes = 0;
        for (ItemLayout layout : getLayouts()) {
            if (layout.viewType == viewType) {
                layoutRes = layout.layoutRes;
            }
        }
        return new RecyclerView.ViewHolder(inflater.inflate(layoutRes, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // The click listener is set before binding, so an adapter that sets its own replaces it.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(holder.getAdapterPosition());
                }
            }
        });
        bindItem(position, holder.itemView, holder.getItemViewType(), items.get(position));
    }
}
