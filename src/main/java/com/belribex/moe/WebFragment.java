/*
 * Hosts a configured WebView and relays its events to a WebViewListener. onAttach creates the
 * WebView, either a stock one or a subclass named in the arguments, then applies settings and
 * installs the chrome and view clients. onCreateView returns that same instance, so the view
 * exists only after attach. Progress, titles, finished loads and URL decisions go to the listener.
 * File-picker requests go through FileChooser, which launches a system chooser and answers the
 * page's callback from onActivityResult. The lifecycle methods pass resume, pause and destroy on
 * to the WebView, and onDestroy clears its cache, form data and history first.
 */
package com.belribex.moe;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.List;

public final class WebFragment extends Fragment {

    /**
     * Public, and only valid between onAttach and onDestroy.
     */
    public WebView webView;
    /**
     * Optional; every client callback checks it for null before using it.
     */
    public WebViewListener webViewListener;
    FileChooser fileChooser;
    String acceptType;

    /**
     * Stores the page's single-file callback and starts the chooser; the result arrives in
     * onActivityResult, which hands it to FileChooser. Only one such callback is held, so a second
     * request made before the result arrives replaces the first.
     */
    private void chooseFile(ValueCallback<Uri> callback) {
        prepareFileChooser();
        fileChooser.requestCode = FileChooser.REQUEST_CODE;
        fileChooser.singleCallback = callback;
        startActivityForResult(FileChooser.createChooserIntent(acceptType), fileChooser.requestCode);
    }

    /**
     * Same flow for the multi-file callback that onShowFileChooser passes in.
     */
    private void chooseFiles(ValueCallback<Uri[]> callback) {
        prepareFileChooser();
        fileChooser.requestCode = FileChooser.REQUEST_CODE;
        fileChooser.multiCallback = callback;
        startActivityForResult(FileChooser.createChooserIntent(acceptType), fileChooser.requestCode);
    }

    /**
     * The name may be empty or null, which means a stock WebView; see onAttach.
     */
    public static WebFragment newInstance(String webViewClassName) {
        WebFragment fragment = new WebFragment();
        Bundle bundle = new Bundle();
        bundle.putString("extra_webview_classname", webViewClassName);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        String className = null;
        if (getArguments() != null)
            className = getArguments().getString("extra_webview_classname");

        // An empty name, or the plain WebView class name, gives a stock WebView. Any other name
        // must be a WebView subclass with a public (Context) constructor. If not, a stock WebView
        // is used.
        if (TextUtils.isEmpty(className) || WebView.class.getName().equals(className)) {
            webView = new WebView(getActivity());
        } else {
            try {
                webView = (WebView) Class.forName(className).getConstructor(Context.class).newInstance(getActivity());
            } catch (Exception ignored) {
                webView = new WebView(getActivity());
            }
        }

        // The settings below favour wide-viewport pages, allow gesture zoom without on-screen
        // controls, enable DOM storage and databases, and keep cache files under the app cache
        // directory. The version checks limit each call to the API range it is written for.
        final int sdkVersion = Build.VERSION.SDK_INT;
        final Context context = webView.getContext();
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        final WebSettings settings = webView.getSettings();
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(false);
        if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
            settings.setDisplayZoomControls(false);
        }
        settings.setAppCacheEnabled(true);
        settings.setAppCachePath(context.getCacheDir().toString());
        if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            settings.setAppCacheMaxSize(Long.MAX_VALUE);
        }
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        if (sdkVersion < Build.VERSION_CODES.KITKAT) {
            settings.setDatabasePath(context.getCacheDir() + "/databases");
        }
        settings.setAllowFileAccess(true);
        if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
            settings.setAllowContentAccess(true);
        }
        if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
            settings.enableSmoothTransition();
            settings.setEnableSmoothTransition(true);
        }
        // File URLs may not read other files or other origins, even though file access itself is
        // allowed above.
        if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN) {
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
        }
        if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            settings.setMediaPlaybackRequiresUserGesture(true);
        }
        if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        }
        // From Lollipop onward, HTTP subresources on HTTPS pages are never loaded, while
        // third-party cookies are accepted.
        if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager cm = CookieManager.getInstance();
            cm.setAcceptThirdPartyCookies(webView, true);
        }
        settings.setBlockNetworkImage(false);
        settings.setLoadsImagesAutomatically(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        settings.setSavePassword(false);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (webViewListener != null) {
                    webViewListener.onProgress(newProgress);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                if (webViewListener != null) {
                    webViewListener.onTitle(title);
                }
            }

            // The requested type is ignored; the fragment's accept type is used.
            public void openFileChooser(ValueCallback<Uri> filePathCallback) {
                chooseFile(filePathCallback);
            }

            public void openFileChooser(ValueCallback<Uri> filePathCallback, String acceptTypes) {
                chooseFile(filePathCallback);
            }

            public void openFileChooser(ValueCallback<Uri> filePathCallback, String acceptTypes, String capture) {
                chooseFile(filePathCallback);
            }

            // Returning true tells the WebView that the app will answer valueCallback, which
            // FileChooser.handleResult does.
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> valueCallback, FileChooserParams params) {
                chooseFiles(valueCallback);
                return true;
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if ((webViewListener == null || !webViewListener.shouldOverrideUrl(url)) &&
                        (url.startsWith("http://") ||
                        url.startsWith("https://") ||
                        url.startsWith("file://") ||
                        url.startsWith("ftp://") ||
                        url.startsWith("javascript:") ||
                        url.startsWith("about:") ||
                        url.startsWith("folder://") ||
                        !url.contains("://"))) {
                    return super.shouldOverrideUrlLoading(view, url);
                }
                return true;
            }

            @Override
            public void onPageStarted(final WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // While a page loads, network images are blocked. onPageFinished lifts the block,
                // so network images are fetched after the page content.
                if (!view.getSettings().getBlockNetworkImage()) {
                    if (!view.getSettings().getLoadsImagesAutomatically())
                        view.getSettings().setLoadsImagesAutomatically(true);
                    view.getSettings().setBlockNetworkImage(true);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Undoes the block set in onPageStarted, then reports the loaded page to the
                // listener.
                if (view.getSettings().getBlockNetworkImage()) {
                    if (!view.getSettings().getLoadsImagesAutomatically())
                        view.getSettings().setLoadsImagesAutomatically(true);
                    view.getSettings().setBlockNetworkImage(false);
                }
                if (webViewListener != null) {
                    webViewListener.onPageLoaded(view);
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate error cancels the load; no error is ever allowed to proceed.
                handler.cancel();
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }
        });

        // Removes any JavaScript interfaces registered under these three names, so pages cannot
        // call them.
        webView.removeJavascriptInterface("searchBoxJavaBridge_");
        webView.removeJavascriptInterface("accessibility");
        webView.removeJavascriptInterface("accessibilityTraversal");
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns the instance built in onAttach; the container is not used and no layout is
        // inflated.
        return webView;
    }

    @Override
    public final void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    public final void onPause() {
        super.onPause();
        webView.onPause();
    }

    @Override
    public final void onDestroy() {
        // Clean-up runs before super.onDestroy and ends with destroy(), after which webView must
        // not be used.
        webView.clearCache(true);
        webView.clearFormData();
        webView.clearHistory();
        webView.destroy();
        super.onDestroy();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the chooser's request code is forwarded; other results are left to the base class.
        if (requestCode == FileChooser.REQUEST_CODE) {
            fileChooser.handleResult(requestCode, resultCode, data);
        }
    }

    final void prepareFileChooser() {
        if (fileChooser == null)
            fileChooser = new FileChooser();
        if (acceptType == null) acceptType = "*/*";
    }

    public interface WebViewListener {
        void onPageLoaded(WebView view);
        void onProgress(int progress);
        void onTitle(String title);
        boolean shouldOverrideUrl(String url);
    }

    /**
     * True if a default activity resolves the intent, or, failing that, if querying
     * default-category activities returns at least one match.
     */
    public static boolean isIntentResolvable(Context context, Intent intent) {
        PackageManager pm = context.getPackageManager();
        if (pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) == null) {
            List<ResolveInfo> res = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (res == null || res.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Holds the pending file-picker callback between launching the chooser and receiving its
     * result. At most one single-file and one multi-file callback are kept. Each is cleared after
     * it is answered, so it is called at most once.
     */
    static final class FileChooser {

        static final int REQUEST_CODE = 7890;

        ValueCallback<Uri> singleCallback;
        ValueCallback<Uri[]> multiCallback;
        /**
         * Stays -1 until chooseFile or chooseFiles sets it to REQUEST_CODE; handleResult ignores
         * results that carry any other code.
         */
        int requestCode = -1;

        static Intent createChooserIntent(final String acceptTypes) {
            final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType(acceptTypes);
            // Wraps a GET_CONTENT request for openable items of the given type in a system chooser
            // with no title.
            return Intent.createChooser(intent, null);
        }

        public void handleResult(int requestCode, int resultCode, Intent intent) {
            if (requestCode != this.requestCode) return;
            // A pending single-file callback is answered first. It gets the data URI only for
            // RESULT_OK with an intent; otherwise, for example after a cancel, it gets null.
            if (singleCallback != null) {
                Uri result = null;
                if (intent != null && resultCode == Activity.RESULT_OK) {
                    result = intent.getData();
                }
                singleCallback.onReceiveValue(result);
                singleCallback = null;
            } else if (multiCallback != null) {
                // The multi-file result is built from the intent alone; a null intent yields null.
                Uri[] results = null;
                if (intent != null) {
                    String dataString = intent.getDataString();
                    ClipData clipData = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        clipData = intent.getClipData();
                    }
                    // Clip data gives one URI per picked item; for example, three picks give an
                    // array of length 3.
                    if (clipData != null) {
                        results = new Uri[clipData.getItemCount()];
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            ClipData.Item item = clipData.getItemAt(i);
                            results[i] = item.getUri();
                        }
                    }
                    // A data string replaces any clip-data array with a single-element array, so
                    // when both are present only that one URI is returned.
                    if (dataString != null)
                        results = new Uri[]{Uri.parse(dataString)};
                }
                multiCallback.onReceiveValue(results);
                multiCallback = null;
            }
        }
    }
}
