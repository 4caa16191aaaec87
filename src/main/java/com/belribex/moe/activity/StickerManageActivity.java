/*
 * Hosts a StickerSelectFragment and reports sticker deletions back to the activity that launched
 * it. start opens it for a result with request code 100. onCreate creates the fragment in
 * initViews, then attaches a delete listener in loadData that marks the result as 101. If no
 * deletion finishes, no result code is set here.
 */
package com.belribex.moe.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.belribex.moe.BaseActivity;
import com.belribex.moe.R;
import com.belribex.moe.StickerSelectFragment;

public class StickerManageActivity extends BaseActivity {

    private StickerSelectFragment selectFragment;

    public static void start(Activity activity) {
        activity.startActivityForResult(new Intent(activity, StickerManageActivity.class), 100);
        activity.overridePendingTransition(R.anim.a1, R.anim.a9);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a7);
        initViews();
        loadData();
    }

    @Override
    protected final void initViews() {
        selectFragment = StickerSelectFragment.newInstance();
        addFragment(selectFragment, R.id.et, R.anim.a1, R.anim.a2,
                StickerSelectFragment.class.getName(), true);
    }

    @Override
    protected final void loadData() {
        // Must run after initViews, because selectFragment is only assigned there. setResult only
        // records the code, and the caller sees it once this activity finishes.
        selectFragment.deleteListener = new StickerSelectFragment.StickerDeleteListener() {
            @Override
            public void onDeleteFinished() {
                setResult(101);
            }
        };
    }
}
