/*
 * Shows a splash layout and moves to MainActivity after 2000 ms, but only while in the foreground.
 * The resumed flag links the delayed runnable and onResume: whichever of the two comes second
 * starts MainActivity, so a user who leaves during the splash reaches the main screen on return.
 * On a re-entry launch into an existing task, onCreate finishes at once without setting instance.
 */
package com.belribex.moe.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.view.KeyEvent;

import com.belribex.moe.BaseActivity;
import com.belribex.moe.MoeApplication;
import com.belribex.moe.R;

public class WelcomeActivity extends BaseActivity {

    private Handler handler;
    private ConstraintLayout contentLayout;
    /**
     * True while in the foreground, or after the timer fired while paused; read by jumpToMain and
     * onResume.
     */
    public boolean resumed;
    /**
     * Set in onCreate only on the normal path, and cleared in onDestroy.
     */
    public static WelcomeActivity instance = null;

    public WelcomeActivity() {
        super();
        resumed = false;
        handler = new Handler();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // && binds tighter than ||, so this finishes when the activity is not the task root and
        // either a launcher MAIN intent or the brought-to-front flag is present.
        if (!isTaskRoot()
                && (getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
                && getIntent().getAction().equals(Intent.ACTION_MAIN)
                || (getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)
                != 0)) {
            finish();
        } else {
            setContentView(R.layout.a9);
            instance = this;
            MoeApplication.onWelcomeCreated();
            initViews();
            loadData();
        }
    }

    @Override
    protected final void initViews() {
        contentLayout = findViewById(R.id.g9);
    }

    @Override
    protected final void loadData() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                jumpToMain();
            }
        }, 2000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (resumed) {
            jumpToMain();
        }
        resumed = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;
    }

    /**
     * Trace: if the timer fires while resumed, MainActivity starts. If the activity was paused
     * first, the timer only sets resumed to true; the next onResume sees true and calls here
     * again, which now starts MainActivity.
     */
    private void jumpToMain() {
        if (resumed) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        } else {
            resumed = true;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and home key events are consumed, so neither key leaves the splash.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
