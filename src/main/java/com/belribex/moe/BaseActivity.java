/*
 * Base class for the app's fragment-based screens. onCreate registers the activity with
 * ActivityLifecycleHelper, records it in the static currentActivity and measures the screen.
 * onResume reports to ActivityLifecycleHelper, and onPause and onResume both report to Analytics.
 * The back, touch and destroy callbacks are wrapped so that particular exceptions are logged,
 * swallowed or turned into finish() instead of reaching the framework. The fragment helpers build
 * transactions on the support FragmentManager and run them at once with
 * executePendingTransactions, so later isAdded/isHidden checks see the new state. Subclasses
 * supply initViews and loadData.
 */
package com.belribex.moe;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Process;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.belribex.moe.activity.MainActivity;
import com.belribex.moe.activity.WelcomeActivity;

public abstract class BaseActivity extends FragmentActivity implements ActivityLifecycleHelper.LifecycleListener {
    /**
     * Points at the most recently created screen. Screens whose simple name contains
     * "CutPasteActivity" never set it, and every onDestroy clears it to null. So if screen A and
     * then screen B are created and A is destroyed, it becomes null while B is still alive.
     */
    public static BaseActivity currentActivity = null;
    /**
     * Size in pixels, measured once in onCreate. It is not updated when the display changes.
     */
    private int screenHeight;
    protected int screenWidth;
    /**
     * Read only in onBackPressed. If this is true, animType picks the exit transition, and if it
     * is false the r/t pair is used.
     */
    protected boolean useCustomAnim = true;
    protected int animType = 1;

    protected abstract void initViews();

    protected abstract void loadData();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this activity as a LifecycleListener. onResume later reports it through
        // notifyResumed.
        ActivityLifecycleHelper.register(this);
        // Matched by substring of the simple class name, so any class whose name contains this
        // text also leaves currentActivity unchanged.
        if (!getClass().getSimpleName().contains("CutPasteActivity")) {
            currentActivity = this;
        }
        WindowManager wmanager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // If the Display calls throw, the size falls back to the resources' DisplayMetrics, which
        // are also in pixels.
        try {
            this.screenWidth = wmanager.getDefaultDisplay().getWidth();
            this.screenHeight = wmanager.getDefaultDisplay().getHeight();
        } catch (Exception e) {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            this.screenWidth = dm.widthPixels;
            this.screenHeight = dm.heightPixels;
        }

        // Every screen except the welcome and main ones ends the process when the signature check fails.
        if ((!getClass().getName().equals(WelcomeActivity.class.getName()))
                && (!getClass().getName().equals(MainActivity.class.getName()))
                && (!SignatureVerifier.verify(this, getPackageName(), "fa09d653dfe25d6e7abc397795bb1fa5"))) {
            Process.killProcess(Process.myPid());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onBackPressed() {
        try {
            // Any exception from the default back handling is answered by finishing the activity
            // directly. Execution then still reaches the transition override below.
            super.onBackPressed();
        } catch (Exception e) {
            super.finish();
        }
        // animType 1 gives a3/a4 and 2 gives ad/ag. Any other value returns without an override,
        // so the system default transition stays.
        if (this.useCustomAnim) {
            switch (this.animType) {
                case 1:
                    overridePendingTransition(R.anim.a3, R.anim.a4);
                    break;
                case 2:
                    overridePendingTransition(R.anim.ad, R.anim.ag);
                    break;
            }
            return;
        }
        overridePendingTransition(R.anim.r, R.anim.t);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Starts as true, so an event whose dispatch threw one of the two caught exceptions is
        // reported as consumed. Other exception types still propagate.
        boolean retVal = true;
        try {
            retVal = super.dispatchTouchEvent(ev);
        } catch (NullPointerException e) {
            Log.e("dispatchTouchEvent", "BaseActivity ate NullPointerException.", e);
        } catch (IndexOutOfBoundsException e2) {
            Log.e("dispatchTouchEvent", "BaseActivity ate IndexOutOfBoundsException.", e2);
        }
        return retVal;
    }

    @Override
    protected void onDestroy() {
        // A RuntimeException from super.onDestroy is swallowed only if its localized message
        // contains "AdapterDataSetObserver". A null message or any other text rethrows it, and
        // then currentActivity is not cleared.
        try {
            super.onDestroy();
        } catch (RuntimeException e) {
            String message = e.getLocalizedMessage();
            if (message == null || !message.contains("AdapterDataSetObserver")) {
                throw e;
            }
        }
        currentActivity = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with Analytics.onResume in onResume, so each visible period is reported as one
        // resume and one pause.
        Analytics.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityLifecycleHelper.notifyResumed(this);
        Analytics.onResume(this);
    }

    /**
     * Searches the support FragmentManager. It returns null when no fragment carries the tag.
     */
    public final Fragment findFragmentByTag(String tag) {
        return getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * The two branches differ only in the extra hide(baseFragment) call, which is made when noHide
     * is false.
     */
    public final void addFragment(Fragment baseFragment, int container, int enter, int exit, String tag, boolean noHide) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // With noHide false, the fragment is added already hidden. showFragment or switchFragment
        // can reveal it later with an animation.
        if (noHide) {
            fragmentManager
                    .beginTransaction()
                    .setCustomAnimations(enter, exit)
                    .add(container, baseFragment, tag)
                    .commit();
        } else {
            fragmentManager
                    .beginTransaction()
                    .setCustomAnimations(enter, exit)
                    .add(container, baseFragment, tag)
                    .hide(baseFragment)
                    .commit();
        }
        // An IllegalStateException from executePendingTransactions() is ignored, so the method
        // returns normally either way.
        try {
            // Runs the committed add synchronously, so isAdded() is already true for the fragment
            // when this method returns.
            fragmentManager.executePendingTransactions();
        } catch (IllegalStateException e) {
        }
    }

    /**
     * Does nothing unless the fragment is added. The hidden flag picks both the chain and the
     * animation pair: a1/a2 when it is set, a3/a4 otherwise.
     */
    public final void showFragment(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The call toggles visibility: a hidden fragment is shown and a visible one is hidden.
        // commitAllowingStateLoss lets this commit even after the activity state has been saved.
        if (fragment.isAdded()) {
            if (fragment.isHidden()) {
                fragmentManager
                        .beginTransaction()
                        .setCustomAnimations(R.anim.a1, R.anim.a2)
                        .show(fragment)
                        .commitAllowingStateLoss();
            } else {
                fragmentManager
                        .beginTransaction()
                        .setCustomAnimations(R.anim.a3, R.anim.a4)
                        .hide(fragment)
                        .commitAllowingStateLoss();
            }
            try {
                fragmentManager.executePendingTransactions();
            } catch (IllegalStateException e) {
            }
        }
    }

    /**
     * When noCheck is true and the fragment is not hidden, no chain is built, but
     * executePendingTransactions() is still called.
     */
    public final void switchFragment(Fragment fragment, int enter, int exit, boolean noCheck) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragment.isAdded()) {
            // The cases are these. noCheck true with a hidden fragment shows it. noCheck false
            // hides it whatever its current state. noCheck true with a visible fragment builds no
            // transaction. A fragment that is not added is ignored.
            if (fragment.isHidden() && noCheck) {
                fragmentManager
                        .beginTransaction()
                        .setCustomAnimations(enter, exit)
                        .show(fragment)
                        .commitAllowingStateLoss();
            } else if (!noCheck) {
                fragmentManager
                        .beginTransaction()
                        .setCustomAnimations(enter, exit)
                        .hide(fragment)
                        .commitAllowingStateLoss();
            }
            try {
                fragmentManager.executePendingTransactions();
            } catch (IllegalStateException e) {
                return;
            }
        }
    }

    /**
     * True only for a non-null f that is added and not hidden.
     */
    public static boolean isFragmentShown(Fragment f) {
        return f != null && f.isAdded() && !f.isHidden();
    }

    /**
     * Gives true only when the package is installed and its ApplicationInfo is enabled. An
     * uninstalled package raises NameNotFoundException, which yields false.
     */
    @SuppressLint("PackageManagerGetSignatures")
    public static boolean isPackageEnabled(Context context, String pkgname) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(pkgname, PackageManager.GET_SIGNATURES);
            if (pi == null || !pm.getApplicationInfo(pkgname, 0).enabled) {
                return false;
            }
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
