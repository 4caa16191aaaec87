package com.belribex.moe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.belribex.moe.widget.StartPointSeekBar;
import com.belribex.moe.widget.StringScrollPicker;
import com.belribex.moe.widget.tablayout.SlidingImgTabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The app's own widgets: values from touch, selection by dragging, tabs following the pager. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private static void touch(View view, int action, float x) {
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void startPointBarTakesItsValueFromTheTouchPosition() {
        StartPointSeekBar bar = new StartPointSeekBar(activity);
        bar.layout(0, 0, 1000, 100);
        final List<Float> values = new ArrayList<>();
        bar.setOnSeekBarChangeListener(values::add);
        // The thumb radius (9 dp) is kept free at both ends, so the track is 0..1000 less 9 px a side.
        float left = 9, right = 991;

        touch(bar, MotionEvent.ACTION_DOWN, right);
        touch(bar, MotionEvent.ACTION_MOVE, left + (right - left) / 4);
        touch(bar, MotionEvent.ACTION_UP, -50);
        assertEquals(Arrays.asList(100f, -50f, -100f), values);

        // The middle is 0; setProgress reports a change like a touch, and nothing when unchanged.
        touch(bar, MotionEvent.ACTION_DOWN, (left + right) / 2);
        bar.setProgress(40);
        bar.setProgress(40);
        assertEquals(Arrays.asList(100f, -50f, -100f, 0f, 40f), values);
    }

    @Test
    public void pickerSelectsTheStringDraggedToTheMiddle() {
        StringScrollPicker picker = new StringScrollPicker(activity);
        picker.layout(0, 0, 300, 60);
        final List<Integer> selected = new ArrayList<>();
        picker.setData(Arrays.asList("Beauty", "Cute", "Third"));
        picker.setOnSelectedListener(selected::add);
        picker.setSelectedPosition(0);

        // Three strings fit across, 100 px each: pulling the strip left by one brings the next one.
        touch(picker, MotionEvent.ACTION_DOWN, 200);
        touch(picker, MotionEvent.ACTION_MOVE, 120);
        touch(picker, MotionEvent.ACTION_UP, 90);
        // Pulling right past the first string stops at the first.
        touch(picker, MotionEvent.ACTION_DOWN, 0);
        touch(picker, MotionEvent.ACTION_MOVE, 150);
        touch(picker, MotionEvent.ACTION_UP, 290);
        // A tap on the right-hand neighbour selects it; a tap on the middle one changes nothing.
        touch(picker, MotionEvent.ACTION_DOWN, 250);
        touch(picker, MotionEvent.ACTION_UP, 250);
        touch(picker, MotionEvent.ACTION_DOWN, 150);
        touch(picker, MotionEvent.ACTION_UP, 150);
        assertEquals(Arrays.asList(0, 1, 0, 1), selected);
    }

    @Test
    public void tabStripFollowsThePager() {
        FrameLayout root = new FrameLayout(activity);
        final ViewPager pager = new ViewPager(activity);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = new View(container.getContext());
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        SlidingImgTabLayout tabs = new SlidingImgTabLayout(activity);
        root.addView(tabs);
        root.addView(pager);
        activity.setContentView(root);
        List<StringTriple> entities = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            entities.add(new StringTriple("", "res://x/1", "res://x/2"));
        }
        // Bound the way StickerPagerFragment binds it.
        tabs.viewPager = pager;
        tabs.tabEntities = entities;
        pager.addOnPageChangeListener(tabs);
        tabs.populateTabs();
        final List<Integer> reported = new ArrayList<>();
        tabs.setOnTabSelectListener(reported::add);

        assertEquals(3, tabs.tabCount);
        assertTrue(tabs.tabsContainer.getChildAt(0).isSelected());
        // Each tab holds a hidden new-category dot.
        assertEquals(View.GONE, tabs.tabsContainer.getChildAt(2).findViewById(R.id.g_).getVisibility());

        pager.setCurrentItem(2);
        assertTrue(tabs.tabsContainer.getChildAt(2).isSelected());
        assertFalse(tabs.tabsContainer.getChildAt(0).isSelected());

        tabs.tabsContainer.getChildAt(1).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(tabs.tabsContainer.getChildAt(1).isSelected());
        assertEquals(Arrays.asList(2, 1), reported);
    }
}
