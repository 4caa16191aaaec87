/*
 * Shows a web page in a WebFragment and acts on its callbacks: progress drives a progress bar,
 * titles fill the header, and links to certain app schemes or to .apk files are taken out of the
 * WebView. onCreate reads the url extra, attaches the fragment synchronously and configures its
 * WebView. It then runs initViews and loadData before loading the url, so the views and the scheme
 * list exist before any callback arrives. A DownloadStateReceiver listens for local download
 * broadcasts only between onResume and onPause.
 */
package com.belribex.moe.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belribex.moe.BaseActivity;
import com.belribex.moe.DownloadStateReceiver;
import com.belribex.moe.R;
import com.belribex.moe.WebFragment;
import com.belribex.moe.service.DownLoadService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WebActivity extends BaseActivity implements WebFragment.WebViewListener {

    private ProgressBar progressBar;
    private RelativeLayout rootLayout;
    private String url;
    private TextView titleView;
    private WebView webView;
    /**
     * The last progress below 100 that was shown; onProgress uses it to decide how the bar
     * finishes.
     */
    private int lastProgress;
    /**
     * Url prefixes that shouldOverrideUrl hands to other apps; filled in loadData.
     */
    private List<String> schemes;

    private WebFragment browser;

    /**
     * The page to load travels as the "url" extra, which onCreate reads back.
     */
    public static void start(Activity context, String url) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("url", url);
        context.startActivity(intent);
        context.overridePendingTransition(R.anim.ae, R.anim.af);
    }

    DownloadStateReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a8);

        url = getIntent().getStringExtra("url");

        browser = WebFragment.newInstance(WebView.class.getName());
        FragmentManager host = getSupportFragmentManager();
        FragmentTransaction change = host.beginTransaction();
        change.add(R.id.d4, browser, "BrowserFragment");
        change.commit();
        // Runs the add now rather than later, so the fragment is attached before its webView field
        // is read below.
        host.executePendingTransactions();
        JsBridge jsBridge = new JsBridge();
        WebSettings settings = browser.webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Exposes JsBridge to page scripts under this name; JsBridge declares no methods.
        browser.webView.addJavascriptInterface(jsBridge, "wecutapp");
        // Makes this activity receive the fragment's progress, title, url and page-load callbacks.
        browser.webViewListener = this;
        new StringBuilder("getWebView: ").append(browser.webView);
        webView = browser.webView;

        initViews();
        loadData();

        // Loading comes last so that schemes and the views used by the callbacks are ready when
        // the first callback arrives.
        webView.loadUrl(url);
    }

    final class JsBridge {
    }

    @Override
    protected final void initViews() {
        useCustomAnim = true;
        animType = 2;
        rootLayout = findViewById(R.id.ix);
        progressBar = findViewById(R.id.k9);
        findViewById(R.id.ds).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        titleView = findViewById(R.id.io);
    }

    @Override
    protected final void loadData() {
        // Prefixes are checked in list order; the last one matches only urls under that one intent
        // path.
        schemes = new ArrayList<String>();
        schemes.add("taobao://");
        schemes.add("tmall://");
        schemes.add("openapp.jdmobile://");

        schemes.add("intent://go/ju");
    }


    @Override
    public void onProgress(int progress) {
        // A finished load is shown in 50 ms steps instead of one jump. Example: progress goes from
        // 30 straight to 100, so lastProgress is 30; the bar shows 65, then 90 at 50 ms, then 100
        // and hides at 100 ms. Had lastProgress been 80, it would show 100 and hide after 50 ms.
        if (progress >= 100) {
            if (lastProgress > 65) {
                progressBar.setProgress(100);
                progressBar.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                }, 50);
            } else {
                progressBar.setProgress(65);
                progressBar.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setProgress(90);
                        progressBar.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setProgress(100);
                                progressBar.setVisibility(View.INVISIBLE);
                            }
                        }, 50);
                    }
                }, 50);
            }
        } else {
            progressBar.setProgress(progress);
            progressBar.setVisibility(View.VISIBLE);
            // Only updated below 100, so it keeps the last value seen before completion.
            lastProgress = progress;
        }
    }

    @Override
    public void onTitle(String title) {
        updateTitle(title);
    }

    @Override
    public boolean shouldOverrideUrl(String url) {
        Iterator<String> iterator = schemes.iterator();
        boolean handled = false;
        // Only the first scheme the url starts with is tried
        while (iterator.hasNext()) {
            String scheme = iterator.next();
            if (!url.startsWith(scheme)) {
                continue;
            }
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            // Starts the other app only when some activity can resolve the ACTION_VIEW intent;
            // otherwise handled stays false and the url falls through to the .apk check.
            if (WebFragment.isIntentResolvable(browser.getActivity(), intent)) {
                browser.startActivity(intent);
                handled = true;
            } else {
                new StringBuilder("Can not find activity to handle \"").append(scheme).append("\" schema.");
            }
            break;
        }
        boolean overrided = false;
        if (handled) {
            overrided = true;
        } else if (url.endsWith(".apk")) {
            DownLoadService.startDownload(this, url, null);
            overrided = true;
        }
        return overrided;
    }

    @Override
    public void onPageLoaded(WebView view) {
        updateTitle(view.getTitle());
    }

    private void updateTitle(String title) {
        // Checks the url this activity was started with, not the page now shown, so later
        // navigation keeps the fixed heading. A null url falls back to the page title.
        if (url != null && (url.contains(".taobao.com")
                || url.contains(".jd.com") || url.contains(".tmall.com"))) {
            titleView.setText("商品详情");
        } else {
            titleView.setText(title);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter("download_action");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // A new receiver is made on each resume and that same one is unregistered on pause, so
        // registrations stay paired and broadcasts arrive only while in the foreground.
        receiver = new DownloadStateReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }
}
