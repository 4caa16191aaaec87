package com.belribex.moe.widget.tablayout;

import android.content.Context;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.belribex.moe.IntCallback;
import com.belribex.moe.R;
import com.belribex.moe.StringTriple;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

/**
 * Strip of image tabs bound to a ViewPager. Each tab shows the icon of its StringTriple (second:
 * icon, third: selected icon, both image URIs loaded by Fresco) and holds a MsgView dot
 * (R.id.g_), hidden until the owner shows it. The owner sets viewPager and tabEntities, registers
 * this as the pager's page change listener and calls populateTabs.
 */
public class SlidingImgTabLayout extends HorizontalScrollView implements ViewPager.OnPageChangeListener {

    public ViewPager viewPager;
    public List<StringTriple> tabEntities;
    public int tabCount;
    public LinearLayout tabsContainer;
    /** Tab index -> whether its new-category dot has been shown. */
    public SparseArray<Boolean> msgFlags = new SparseArray<>();
    private int currentTab;
    private IntCallback onTabSelectListener;
    private final int tabWidth;
    private final int iconSize;
    private final int dotSize;

    public SlidingImgTabLayout(Context context) {
        this(context, null);
    }

    public SlidingImgTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingImgTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = context.getResources().getDisplayMetrics().density;
        tabWidth = (int) (56 * density);
        iconSize = (int) (32 * density);
        dotSize = (int) (8 * density);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabsContainer, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    /** Builds one tab per entity, anew, and marks the pager's current page. */
    public void populateTabs() {
        tabsContainer.removeAllViews();
        tabCount = tabEntities.size();
        for (int i = 0; i < tabCount; i++) {
            tabsContainer.addView(createTab(i), new LinearLayout.LayoutParams(tabWidth, LinearLayout.LayoutParams.MATCH_PARENT));
        }
        currentTab = viewPager.getCurrentItem();
        refresh();
    }

    private View createTab(final int position) {
        FrameLayout tab = new FrameLayout(getContext());
        SimpleDraweeView icon = new SimpleDraweeView(getContext());
        tab.addView(icon, new FrameLayout.LayoutParams(iconSize, iconSize, Gravity.CENTER));
        MsgView dot = new MsgView(getContext());
        dot.setId(R.id.g_);
        dot.setVisibility(View.GONE);
        FrameLayout.LayoutParams dotParams = new FrameLayout.LayoutParams(dotSize, dotSize, Gravity.TOP | Gravity.RIGHT);
        dotParams.topMargin = dotSize;
        dotParams.rightMargin = dotSize;
        tab.addView(dot, dotParams);
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setCurrentTab(position);
            }
        });
        return tab;
    }

    public void setCurrentTab(int position) {
        currentTab = position;
        viewPager.setCurrentItem(position);
    }

    public void setOnTabSelectListener(IntCallback listener) {
        this.onTabSelectListener = listener;
    }

    /** Shows the icons again for the current tab, e.g. when the panel is shown anew. */
    public void refresh() {
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            FrameLayout tab = (FrameLayout) tabsContainer.getChildAt(i);
            boolean selected = i == currentTab;
            tab.setSelected(selected);
            StringTriple entity = tabEntities.get(i);
            String uri = selected ? entity.third : entity.second;
            ((SimpleDraweeView) tab.getChildAt(0)).setImageURI(uri == null ? null : Uri.parse(uri));
        }
        View current = tabsContainer.getChildAt(currentTab);
        if (current != null) {
            // Keeps the current tab in sight, centred where the strip allows.
            smoothScrollTo(current.getLeft() - (getWidth() - current.getWidth()) / 2, 0);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        currentTab = position;
        refresh();
        if (onTabSelectListener != null) {
            onTabSelectListener.onResult(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
