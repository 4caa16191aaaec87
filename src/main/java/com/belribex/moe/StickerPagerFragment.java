/*
 * Hosts a tab bar over a ViewPager of StickerFragment pages. Page 0 is the all-category page, and
 * one page per category is appended once the category list arrives from the server. The tab bar is
 * bound to the pager by hand, which needs the tab entries and the pages to match in count, so the
 * load appends to both lists before repopulating the tabs. Selections from any page pass through
 * selectedStickerId to this fragment's listener, and switching tabs re-applies that id. Each
 * category's newtip value is stored when its tab is opened, and it drives the badge shown on tabs.
 */
package com.belribex.moe;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.belribex.moe.entity.DynamicStickerConfig;
import com.belribex.moe.entity.StBeautyInfo;
import com.belribex.moe.widget.tablayout.MsgView;
import com.belribex.moe.widget.tablayout.SlidingImgTabLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 贴纸总界面, 分类型浏览
 */
public class StickerPagerFragment extends ScreenSizeFragment {

    SlidingImgTabLayout        tabLayout;
    private ViewPager          viewPager;
    public StickerPagerAdapter pagerAdapter;
    /**
     * Set only after a response parses; while it stays false, showing the fragment again retries
     * the request.
     */
    boolean                    categoriesLoaded = false;
    /**
     * True while a category request is on its way, so showing the panel again asks no second time.
     */
    boolean                    categoriesLoading = false;
    /**
     * Kept parallel to tabEntities: index 0 is the all-category page, and the category at index k
     * of categories sits at k + 1 in both lists.
     */
    ArrayList<StickerFragment> fragments;
    List<StringTriple>         tabEntities;
    private List<String>       titles;
    private ImageButton        clearButton;
    Handler                    handler          = new Handler();
    /**
     * Server categories in tab order; tab position p maps to categories.get(p - 1).
     */
    List<DynamicStickerConfig.ListBean>     categories;

    public static StickerPagerFragment newInstance() {
        return new StickerPagerFragment();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.az, container, false);
        // Clears the remembered sticker, tells the current page to drop its selection, then asks
        // the listener to close the panel.
        clearButton = root.findViewById(R.id.al);
        tabLayout = root.findViewById(R.id.is);
        viewPager = root.findViewById(R.id.k8);

        // 这是清除按钮
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                selectedStickerId = null;
                if (pagerAdapter != null) pagerAdapter.selectStickerInPage(currentPosition, selectedStickerId);
                if (listener != null) listener.onCloseRequested();
            }
        });

        fragments = new ArrayList<>();
        tabEntities = new ArrayList<>();
        titles = new ArrayList<>();

        // 两个图标是未选中和选中时显示的图标
        StringTriple allTab = new StringTriple("", "res://" + MoeApplication.instance.getPackageName() + "/2131231029", "res://" + MoeApplication.instance.getPackageName() + "/2131231030");
        tabEntities.add(allTab);
        StickerFragment fragment = StickerFragment.newInstance("0");
        // ↑ 这里传的默认值 0 是让贴纸 Fragment 区分是全部 还是 某一类
        bindCallback(fragment);
        fragments.add(fragment);

        // The request is asynchronous, so the pager starts with only the all-category page and the
        // category pages are appended later.
        loadCategories();

        pagerAdapter = new StickerPagerAdapter(getChildFragmentManager(), fragments, titles);
        viewPager.setAdapter(pagerAdapter);
        // Keeps up to four pages on each side of the current one alive, so swiping back to them
        // does not recreate their views and refetch their lists.
        viewPager.setOffscreenPageLimit(4);

        // 绑定 ViewPager 与标签栏
        if (viewPager == null || viewPager.getAdapter() == null) {
            throw new IllegalStateException("ViewPager or ViewPager adapter can not be NULL !");
        }
        if (tabEntities == null || tabEntities.size() == 0) {
            throw new IllegalStateException("Titles can not be EMPTY !");
        }
        if (tabEntities.size() != viewPager.getAdapter().getCount()) {
            throw new IllegalStateException("Titles length must be the same as the page count !");
        }
        tabLayout.viewPager = viewPager;
        tabLayout.tabEntities = tabEntities;
        // Removing before adding keeps the tab layout from being registered twice as a page
        // listener.
        tabLayout.viewPager.removeOnPageChangeListener(tabLayout);
        tabLayout.viewPager.addOnPageChangeListener(tabLayout);
        tabLayout.populateTabs();

        tabLayout.setOnTabSelectListener(new IntCallback() {
            public final void onResult(int position) {
                // Remembered so the clear button can reset the selection on the visible page.
                currentPosition = position;
                if (pagerAdapter != null) pagerAdapter.selectStickerInPage(position, selectedStickerId);

                if (position != 0) {
                    // 当前点击的不是第一个
                    HashMap<String, String> map = StickerStorage.loadCategoryMap();
                    map.put(categories.get(position - 1).getCategoryId(), categories.get(position - 1).getNewtip());
                    StickerStorage.saveCategoryMap(map);

                    int tabIndex = position;
                    // Clamped so a position past the last tab still finds a view.
                    if (tabIndex >= tabLayout.tabCount) {
                        tabIndex = tabLayout.tabCount - 1;
                    }
                    MsgView tipView = tabLayout.tabsContainer.getChildAt(tabIndex).findViewById(R.id.g_);
                    if (tipView != null) tipView.setVisibility(View.GONE);
                }
            }
        });

        return root;
    }

    /**
     * Index of the tab last chosen in the tab bar; it starts at 0, the all-category page.
     */
    int currentPosition;

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (!hidden) {
            // 每次显示时刷新标签栏
            if (tabLayout != null) tabLayout.refresh();
            // 分类尚未加载成功且没有请求在途时重新请求
            if (!categoriesLoaded && !categoriesLoading) {
                // Covers a first request that failed or could not be parsed.
                loadCategories();
            }
        }
    }

    private void bindCallback(StickerFragment fragment) {
        if (fragment != null) {
            fragment.listener = new StickerFragment.StickerSelectListener() {
                @Override
                public final void onStickerSelected(String stickerId, String stickerPath, StBeautyInfo beautyInfo) {
                    // Remembered so the same sticker can be re-applied when another tab is shown;
                    // it is null after a deselect.
                    selectedStickerId = stickerId;
                    if (listener != null) listener.onStickerSelected(stickerPath, beautyInfo);
                }
            };
        }
    }

    public String selectedStickerId;

    private void loadCategories() {
        // 获取所有贴纸分类
        String url = ApiHelper.BASE_URL + "moe/getDynamicStickerCategory.php";
        String currentTime = IdGenerator.generate();
        Map<String, String> params = new HashMap<>();
        params.put("appId", ApiHelper.signPrefix);
        params.put("sign", Md5Util.md5(ApiHelper.signPrefix + currentTime + ApiHelper.signSuffix));
        params.put("ts", currentTime);
        params.put("index", "1");
        params.put("count", "500");
        ApiHelper.addCommonParams(params);
        // Set before posting so onHiddenChanged does not start a second request; both callbacks
        // clear it.
        categoriesLoading = true;
        ApiHelper.post(url, params, new ResultCallback() {
            public final void onSuccess(Object json) {
                categoriesLoading = false;
                String result = (String) json;
                // When the fragment is detached, the response is dropped and categoriesLoaded
                // stays false.
                if (getActivity() != null) {
                    DynamicStickerConfig response;
                    try {
                        response = JsonUtils.fromJson(result, DynamicStickerConfig.class);
                    } catch (Exception e) {
                        // Left unloaded, so the next time the fragment is shown it retries.
                        return;
                    }

                    if (response != null) {
                        categoriesLoaded = true;
                        final HashMap<String, String> map = StickerStorage.loadCategoryMap();
                        categories = response.getData();
                        // The tab rebuild runs 200 ms later on the handler's thread, reading
                        // categories at that time.
                        handler.postDelayed(new Runnable() {
                            public final void run() {
                                // Appends in category order, adding to fragments and tabEntities
                                // in step so their indices stay aligned.
                                for (int categoryIndex = 0; categoryIndex < categories.size(); ++categoryIndex) {
                                    StringTriple tab = new StringTriple("", categories.get(categoryIndex).getIconUnselected(), categories.get(categoryIndex).getIconSelected());
                                    StickerFragment fragment = StickerFragment.newInstance(categories.get(categoryIndex).getCategoryId());
                                    bindCallback(fragment);
                                    fragments.add(fragment);
                                    tabEntities.add(tab);
                                }

                                // The pager is notified first and then the tabs are rebuilt, so
                                // their counts match. With at least one category, the first
                                // category tab becomes current.
                                pagerAdapter.notifyDataSetChanged();
                                tabLayout.populateTabs();
                                if (categories.size() > 0) {
                                    tabLayout.setCurrentTab(1);
                                }

                                for (int i = 0; i < categories.size(); i++) {
                                    // A badge is shown when the stored newtip differs or is
                                    // absent. For example, stored "3" against server "4" for
                                    // category i shows the badge on tab i + 1.
                                    if (!categories.get(i).getNewtip().equals(map.get(categories.get(i).getCategoryId()))) {
                                        int tabIndex = i + 1;
                                        if (tabIndex >= tabLayout.tabCount) {
                                            tabIndex = tabLayout.tabCount - 1;
                                        }
                                        MsgView tipView = tabLayout.tabsContainer.getChildAt(tabIndex).findViewById(R.id.g_);
                                        if (tipView != null) {
                                            tipView.setVisibility(View.VISIBLE);
                                            // msgFlags records, per tab index, that a badge has
                                            // been shown.
                                            if (tabLayout.msgFlags.get(tabIndex) == null || !tabLayout.msgFlags.get(tabIndex)) {
                                                tabLayout.msgFlags.put(tabIndex, true);
                                            }
                                        }
                                    }
                                }
                            }
                        }, 200L);
                    }
                }
            }

            // Only the in-flight flag is cleared; categoriesLoaded stays false, so the next show
            // retries.
            public final void onFailure(Exception e) {
                categoriesLoading = false;
            }
        });
    }

    public StickerPagerListener listener;

    /**
     * onCloseRequested comes from the clear button. onStickerSelected receives the zip path and
     * beauty info, and both are null when a page clears its selection.
     */
    public interface StickerPagerListener {
        void onCloseRequested();

        void onStickerSelected(String stickerPath, StBeautyInfo beautyInfo);
    }

}
