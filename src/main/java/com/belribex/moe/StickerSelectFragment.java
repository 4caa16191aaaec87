/*
 * Lets the user pick stickers and delete them. Stickers from StickerStorage fill a 6-column grid.
 * Each tap toggles the adapter's selectedItems and selectedCount, and OnMultiSelectListener
 * reports the changes back. The listener updates the count button and the select-all label and
 * mirrors them into selectedCount and allSelected, which onClick reads. Confirming the delete
 * dialog removes the selected sticker folders and list entries, reloads the adapter and calls
 * deleteListener.
 */
package com.belribex.moe;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belribex.moe.entity.DynamicStickerInfo;

import java.io.File;
import java.util.List;

public class StickerSelectFragment extends ScreenSizeFragment implements View.OnClickListener {

    private RecyclerView recyclerView;
    MultiStickerAdapter adapter;
    private ImageView backButton;
    TextView selectAllText;
    TextView countText;
    private ConfirmDialog deleteDialog;
    /**
     * Kept in step by onSelectedCountChanged. The delete dialog opens only while it is above zero.
     */
    int selectedCount;
    /**
     * Set by onAllSelectedChanged. It decides whether a tap on the select-all text selects every
     * item or clears them all.
     */
    boolean allSelected;
    /**
     * Called after a confirmed delete without a null check, so it must be set before the user can
     * confirm.
     */
    public StickerDeleteListener deleteListener;

    public static StickerSelectFragment newInstance() {
        return new StickerSelectFragment();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.b0, container, false);
        selectAllText = view.findViewById(R.id.ja);
        backButton = view.findViewById(R.id.e2);
        countText = view.findViewById(R.id.j5);
        selectAllText.setOnClickListener(this);
        backButton.setOnClickListener(this);
        countText.setOnClickListener(this);
        // The left-to-right gradient from e2 to e1 goes in through selected(), and
        // normal is a plain e0 fill. The listener below switches between them by toggling
        // the selected and enabled states.
        DrawableBuilder.SelectorBuilder countTextBgBuilder = DrawableBuilder.selector()
                .selected(DrawableBuilder.gradientBuilder().gradient(GradientDrawable.Orientation.LEFT_RIGHT,
                        getContext().getResources().getColor(R.color.e2),
                        getContext().getResources().getColor(R.color.e1)).build());
        countTextBgBuilder.normal =
                DrawableBuilder.gradientBuilder().solidColor(getContext().getResources().getColor(R.color.e0)).build();
        countTextBgBuilder.applyTo(countText);

        recyclerView = view.findViewById(R.id.gc);
        // Six columns, vertical scrolling, not reversed.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 6, GridLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(null);
        adapter = new MultiStickerAdapter(getContext());
        // The padding and the decoration spacing of 6 are raw pixels, not dp.
        recyclerView.setPadding(6, 6, 6, 6);
        GridSpacingDecoration itemDecoration = new GridSpacingDecoration(6, 6, 6, 6);
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setAdapter(adapter);
        // The same list is given to the adapter and later edited by the delete handler before
        // being passed to setData again.
        stickers = StickerStorage.loadStickers();
        adapter.setData(stickers, true);

        adapter.itemClickListener = new BaseStickerAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // 切换选中状态并更新计数
                if (adapter.selectedItems.get(position)) {
                    adapter.selectedItems.put(position, false);
                    adapter.selectedCount--;
                } else {
                    adapter.selectedItems.put(position, true);
                    adapter.selectedCount++;
                }
                if (adapter.listener != null) {
                    adapter.listener.onSelectedCountChanged(adapter.selectedCount);
                    // All counts as selected when the count is non-zero and equals the number of
                    // positions stored in selectedItems. Positions stored as false also count
                    // toward that size.
                    if (adapter.selectedCount != 0
                            && adapter.selectedItems.size() == adapter.selectedCount) {
                        adapter.listener.onAllSelectedChanged(true);
                    } else {
                        adapter.listener.onAllSelectedChanged(false);
                    }
                }
                adapter.notifyItemChanged(position);
            }
        };
        adapter.listener = new MultiStickerAdapter.OnMultiSelectListener() {
            @Override
            public void onSelectedCountChanged(int count) {
                selectedCount = count;
                // Being both selected and enabled shows the gradient background. Zero items shows
                // the plain e0 fill and disables the button.
                if (count > 0) {
                    // 有删除项
                    countText.setSelected(true);
                    countText.setEnabled(true);
                    countText.setText(buildCountLabel(String.format(getContext().getResources()
                            .getString(R.string.d9), count)));
                } else {
                    // 无删除项
                    countText.setSelected(false);
                    countText.setEnabled(false);
                    countText.setText(buildCountLabel(getContext().getResources().getString(R.string.d_)));
                }
            }

            @Override
            public void onAllSelectedChanged(boolean selected) {
                if (selected) {
                    selectAllText.setText(getContext().getResources().getString(R.string.da));
                    allSelected = true;
                } else {
                    selectAllText.setText(getContext().getResources().getString(R.string.db));
                    allSelected = false;
                }
            }
        };

        return view;
    }

    /**
     * Builds the count button label. Three spaces go before the text, and an icon span replaces
     * the first space.
     */
    public final SpannableString buildCountLabel(String suffix) {
        String prefix = "   ";
        String fullText = prefix + suffix;
        int marginLeft = DensityUtil.dpToPx(getActivity(), getContext()
                .getResources().getInteger(R.integer.ag));
        int imgWidth = DensityUtil.dpToPx(getActivity(), getActivity()
                .getResources().getInteger(R.integer.ah));
        int imgHeight = DensityUtil.dpToPx(getActivity(), getActivity().getResources().
                getInteger(R.integer.af));

        SpannableString prefixSpan = new SpannableString(fullText);
        int prefixLen = fullText.length();
        prefixSpan.setSpan(new StrikethroughSpan(), prefixLen, prefixLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        Drawable drawable = getContext().getDrawable(R.drawable.hn);
        // The bounds shift the icon up by marginLeft and widen it by the same amount. For example,
        // marginLeft 4 px with a 16×16 px image gives bounds (0, -4, 20, 16).
        drawable.setBounds(0, -marginLeft, marginLeft + imgWidth, imgHeight);
        CenteredImageSpan imgSpan = new CenteredImageSpan(drawable);
        // The icon covers only character 0, and the other two spaces keep it apart from the text.
        prefixSpan.setSpan(imgSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return prefixSpan;
    }

    private List<DynamicStickerInfo.Sticker> stickers;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.e2:
                getActivity().onBackPressed();
                break;
            case R.id.j5:
                if (adapter != null) {
                    if (deleteDialog == null) {
                        // Created once on the first tap and reused afterwards, so both listeners
                        // keep referring to this fragment's adapter and stickers.
                        deleteDialog = new ConfirmDialog(getContext(), getContext().getResources().getString(R.string.bj));
                        deleteDialog.cancelListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                            }
                        };
                        deleteDialog.confirmListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                SparseBooleanArray selectedItems = adapter.selectedItems;
                                // Walks i from selectedItems.size() - 1 down to 0 and treats i
                                // both as a key of selectedItems and as an index into stickers.
                                // Going downward means removing entry i never shifts the lower
                                // indexes still to be visited. For example, with A, B and C all
                                // selected, C, B and A are removed in that order.
                                for (int i = selectedItems.size() - 1; i >= 0; i--) {
                                    if (selectedItems.get(i)) {
                                        //选中状态
                                        selectedItems.delete(i);
                                        // The sticker's files are deleted from storage before its
                                        // entry leaves the list.
                                        File stickerFolder = new File(StickerStorage.getStickerFolder(stickers.get(i).getStickerId()));
                                        StickerStorage.deleteRecursively(stickerFolder);
                                        stickers.remove(i);
                                    }
                                }
                                // The adapter is reloaded with the shortened list, and only then
                                // is the host told that deletion finished.
                                adapter.setData(stickers, true);
                                deleteListener.onDeleteFinished();
                            }
                        };
                    }
                    // 删除动态贴纸
                    if (selectedCount > 0) {
                        deleteDialog.show();
                    }
                }
                break;
            case R.id.ja:
                // 全选
                if (adapter != null && stickers.size() > 0) {
                    if (!allSelected) {
                        adapter.selectAll(true);
                    } else {
                        adapter.selectAll(false);
                    }
                }
                break;
        }
    }

    public interface StickerDeleteListener {
        public void onDeleteFinished();
    }
}
