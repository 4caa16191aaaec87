/*
 * Turns raw touches on a view into four camera gestures for a CameraControlListener. It reports a
 * press when the finger goes down and one left or right swipe when the finger moves more than 50
 * px sideways. On release it reports a tap if no swipe happened and the press lasted at most 2000
 * ms. swiped and gestureConsumed carry state from the move events to the up event and are reset on
 * up or cancel.
 */
package com.belribex.moe.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class CameraControlView extends View {

    private float downX;
    private float downY;
    private float moveX;
    private long downTime;
    private long upTime;
    /**
     * Allows only one swipe callback per gesture, even while the finger keeps moving past the
     * threshold.
     */
    private boolean swiped = false;
    //相机手势的监听器
    private CameraControlListener listener;
    //当手势被消耗时，屏蔽touchUp事件
    private boolean gestureConsumed = false;
    public CameraControlView(Context context) {
        super(context);
    }

    public CameraControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CameraControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                downTime = System.currentTimeMillis();
                if (listener != null){
                    listener.onPress();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                moveX = event.getX();
                if (!swiped){
                    //判断是否滑动
                    if (moveX - downX > 50){
                        swiped = true;
                        gestureConsumed = true;
                        if (listener != null){
                            listener.onSwipeRight();
                        }
                    }else if (moveX - downX < -50){
                        swiped = true;
                        gestureConsumed = true;
                        if (listener != null){
                            listener.onSwipeLeft();
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                upTime = System.currentTimeMillis();
                if (!gestureConsumed){
                    // A release 1500 ms after down reports a tap, and one after 2500 ms reports
                    // nothing. Raw coordinates are relative to the screen, not to this view.
                    if (listener != null && upTime - downTime <= 2000){
                        listener.onTap(event.getRawX(), event.getRawY());
                    }
                }
                //置空状态变量
                swiped = false;
                gestureConsumed = false;
                break;
            // Cancel clears the state without a tap, so an interrupted gesture never reports one.
            case MotionEvent.ACTION_CANCEL:
                swiped = false;
                gestureConsumed = false;
                break;
        }
        // Returning true for every event, including down, keeps the following move and up events
        // coming to this view.
        return true;
    }

    public void setListener(CameraControlListener listener) {
        this.listener = listener;
    }


    public interface CameraControlListener {
        void onTap(float x, float y);

        //向左滑动超过阈值时回调
        void onSwipeLeft();

        //向右滑动超过阈值时回调
        void onSwipeRight();

        void onPress();
    }
}
