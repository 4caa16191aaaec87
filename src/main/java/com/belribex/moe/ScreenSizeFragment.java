/*
 * Base fragment that keeps the screen width and height in pixels and offers small fragment and
 * resource helpers. It reads the size in onCreate and again in onStart. It registers with
 * ActivityLifecycleHelper in onCreate and unregisters in onResume. onCreate is final, so
 * subclasses hook in through later callbacks such as onCreateView.
 */
package com.belribex.moe;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;

public class ScreenSizeFragment extends Fragment implements ActivityLifecycleHelper.LifecycleListener {

    public int screenWidth;
    private int screenHeight;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityLifecycleHelper.register(this);
        initScreenSize();
    }

    @Override
    public void onStart() {
        super.onStart();
        initScreenSize();
    }

    @Override
    public void onResume() {
        super.onResume();
        ActivityLifecycleHelper.unregister(this);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Does nothing for a fragment that is not added. Otherwise it removes the fragment without
     * animation and runs the transaction at once, ignoring any IllegalStateException from that
     * immediate run.
     */
    public final void removeFragment(Fragment fragment) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        if (!fragment.isAdded())
            return;
        fragmentManager.beginTransaction().setCustomAnimations(0, 0).remove(fragment).commit();
        try {
            fragmentManager.executePendingTransactions();
        } catch (IllegalStateException ignored) {

        }
    }

    public static boolean isFragmentReady(Fragment fragment) {
        return fragment != null && fragment.isAdded() && !fragment.isHidden();
    }

    /**
     * Follows resource references (the true flag) before reading the value as a float.
     */
    public static float getFloatResource(Context context, int resId) {
        TypedValue value = new TypedValue();
        context.getResources().getValue(resId, value, true);
        return value.getFloat();
    }

    /**
     * Recomputes the height on every call and caches it in screenHeight. If the display query
     * throws, it falls back to the resource display metrics.
     */
    public final int getScreenHeight() {
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        try {
            screenHeight = wm.getDefaultDisplay().getHeight();
        } catch (Exception e) {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            screenHeight = dm.heightPixels;
        }

        return screenHeight;
    }

    private void initScreenSize() {
        // Needs an attached activity, which is the case in onCreate and onStart where this is
        // called.
        WindowManager wm = (WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE);
        try {
            screenWidth = wm.getDefaultDisplay().getWidth();
            screenHeight = wm.getDefaultDisplay().getHeight();
        } catch (Exception e) {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            screenWidth = dm.widthPixels;
            screenHeight = dm.heightPixels;
        }
    }
}
