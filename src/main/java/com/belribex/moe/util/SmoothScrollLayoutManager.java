/*
 * Replaces RecyclerView's smooth scroll with one whose speed comes from the public
 * millisecondsPerInch field, while the scroll direction still comes from LinearLayoutManager. Set
 * an instance as the RecyclerView's layout manager, and smoothScrollToPosition calls then go
 * through the override below.
 */
package com.belribex.moe.util;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;

public class SmoothScrollLayoutManager extends LinearLayoutManager {

    //mRecyclerView.smoothScrollTo()需要修改滚动速度的时候
    //需要创建一个SmoothScrollLayoutManager的对象，然后设置mRecyclerView.setLayoutManager(smoothScrollLayoutManager);
    public float millisecondsPerInch = 300f;

    public SmoothScrollLayoutManager(Context context) {
        super(context);
    }

    @Override
    public void smoothScrollToPosition(final RecyclerView mRecyclerView, RecyclerView.State state, int pos) {
        //重写调用原滚动，并调整滚动速度

        //开始构建smoothScroller对象
        RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(mRecyclerView.getContext()) {
            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {
                return SmoothScrollLayoutManager.this.computeScrollVectorForPosition(targetPosition);
            }

            //每个像素的滚动耗时
            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // Time per pixel is the milliseconds per inch divided by the screen dpi. For
                // example, 300 / 480 dpi = 0.625 ms per pixel, so a 1000 px scroll takes about 625
                // ms.
                return SmoothScrollLayoutManager.this.millisecondsPerInch / displayMetrics.densityDpi;
            }
        };
        smoothScroller.setTargetPosition(pos);
        startSmoothScroll(smoothScroller);
    }
}
