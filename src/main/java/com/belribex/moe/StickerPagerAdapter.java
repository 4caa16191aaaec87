/*
 * Supplies StickerFragment pages and titles to a FragmentPagerAdapter and hands each page one
 * shared view pool as that page is requested. It can also highlight a sticker by id in a single
 * page or across every page. Pages flagged isAllCategory reload their local stickers first, and
 * their adapter positions run one ahead of their sticker list. A null id, or an id that is not
 * found, clears the highlight in that page.
 */
package com.belribex.moe;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.widget.RecyclerView;

import java.util.List;

public final class StickerPagerAdapter extends FragmentPagerAdapter {

    public List<StickerFragment> pages;
    /**
     * One pool for all pages lets their lists reuse each other's recycled cell views.
     */
    private RecyclerView.RecycledViewPool recycledViewPool = new RecyclerView.RecycledViewPool();
    private List<String> titles;

    public StickerPagerAdapter(FragmentManager fragmentManager, List<StickerFragment> pages, List<String> titles) {
        super(fragmentManager);
        this.pages = pages;
        this.titles = titles;
    }

    @Override
    public final Fragment getItem(int position) {
        // all pages share one view pool
        this.pages.get(position).recycledViewPool = this.recycledViewPool;
        return this.pages.get(position);
    }

    @Override
    public final int getCount() {
        // A null page list counts as zero pages.
        if (this.pages != null) {
            return this.pages.size();
        }
        return 0;
    }

    public final void selectStickerInPage(int index, String stickerId) {
        // An out-of-range index or a null page is ignored without any effect.
        if (index < 0 || index >= this.pages.size() || this.pages.get(index) == null) {
            return;
        }
        StickerFragment page = this.pages.get(index);
        // A page whose adapter or sticker list is not yet set is skipped.
        if (page.adapter != null && page.stickers != null) {
            if (page.isAllCategory) {
                // The reload runs before the search, so the search walks the list as it stands
                // after reloading.
                page.loadLocalStickers();
            }
            if (stickerId != null) {
                for (int j = 0; j < page.stickers.size(); j++) {
                    if (page.stickers.get(j).getStickerId().equals(stickerId)) {
                        if (page.isAllCategory) {
                            // All-category positions are one ahead of the list, e.g. the third
                            // sticker (j = 2) selects position 3.
                            page.adapter.select(j + 1);
                            return;
                        } else {
                            page.adapter.select(j);
                            return;
                        }
                    }
                }
            }
            // This is reached only when the id is null or matches nothing in the page.
            page.adapter.clearSelection();
        }
    }

    public final void selectStickerInAllPages(String stickerId) {
        // After a match, the labelled continue moves on to the next page and skips its
        // clearSelection.
        outer:
        for (int i = 0; i < this.pages.size(); i++) {
            if (this.pages.get(i) != null) {
                StickerFragment page = this.pages.get(i);
                if (page.adapter != null && page.stickers != null) {
                    if (page.isAllCategory) {
                        page.loadLocalStickers();
                    } else {
                        // Pages outside the all category are fully rebound here, while
                        // all-category pages rely on their reload instead.
                        page.adapter.notifyDataSetChanged();
                    }
                    if (stickerId != null) {
                        for (int j = 0; j < page.stickers.size(); j++) {
                            if (page.stickers.get(j).getStickerId().equals(stickerId)) {
                                if (page.isAllCategory) {
                                    page.adapter.select(j + 1);
                                } else {
                                    page.adapter.select(j);
                                }
                                continue outer;
                            }
                        }
                    }
                    page.adapter.clearSelection();
                }
            }
        }
    }
}
