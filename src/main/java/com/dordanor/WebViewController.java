/*
 * Shows a web page inside the app under a toolbar with a thin load-progress bar. showUrl pushes it
 * from the bottom for http, https and asset URLs and hands any other URL to an external activity.
 * The URL kept by setUrl is loaded in didAppear, either from the network or, for the assets
 * prefix, as HTML read from an app asset. Links with other schemes clicked inside the page also
 * open externally and pop this controller, and back steps through web history before leaving.
 */
package com.dordanor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.dordanor.Cloud.EventLogger;
import com.dordanor.Core.FileUtils;
import com.dordanor.Views.AbsoluteLayout;
import com.dordanor.Views.BorderDrawable;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.Toolbar;
import com.dordanor.Views.UIUtils;
import com.dordanor.Views.WindowLayout;

public class WebViewController extends Controller {

    private String mUrl;

    public WebViewController(@NonNull BaseActivity activity) {
        super(activity);
        setScreenOverlay(true);
        setStatusBarColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
        setLightStatusBar(true);
    }

    @Override
    @Nullable
    protected View createView() {
        return new ContentView(getActivity());
    }

    /**
     * Casts the controller's view, so it can only be called once createView has produced the
     * ContentView.
     */
    @NonNull
    public WebView getWebView() {
        return ((ContentView)getView()).mWebView;
    }

    @Override
    public void didAppear() {
        super.didAppear();

        // Loading happens on each appearance, not at construction, and only when a URL has been
        // set.
        if (mUrl != null) {
            if (mUrl.startsWith(ASSETS_PREFIX)) {
                String assetName = mUrl.substring(ASSETS_PREFIX.length());
                String html = FileUtils.loadStringAsset(assetName, getActivity());
                getWebView().loadData(html, "text/html", "UTF-8");
            } else {
                getWebView().loadUrl(mUrl);
            }
        }
    }

    @Override
    public void willDisappear() {
        super.willDisappear();
        // Stops any load still in progress once the page is leaving the screen.
        getWebView().stopLoading();
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    private static final String ASSETS_PREFIX = "dordanor://assets/";

    /**
     * Returns true when the URL is shown in-app and false when it is handed to an external
     * activity; every call is logged first.
     */
    public static boolean showUrl(@NonNull BaseActivity activity, @NonNull String url) {
        EventLogger.logEvent("SHOW_URL", "URL", url);
        if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith(ASSETS_PREFIX)) {
            WebViewController webViewController = new WebViewController(activity);
            webViewController.setUrl(url);

            ControllerStack controllerStack = activity.getControllerStack();
            controllerStack.push(webViewController, controllerStack.enterBottomTransition());
            return true;
        } else {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return false;
        }
    }

    /**
     * Back first walks the web view's own history and only falls through to the default handling
     * when there is nothing left to go back to.
     */
    @Override
    public boolean onBack() {
        WebView webView = getWebView();
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        } else {
            return super.onBack();
        }
    }

    private final class ContentView extends AbsoluteLayout {
        public final WebView mWebView;
        public final Toolbar mToolbar;
        private final View mProgressView;
        /**
         * Load progress as a fraction from 0 to 1; it sets the width of the progress bar.
         */
        private float mProgress = 0;

        public ContentView(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
            super(context, attributeSet, defStyleAttr, defStyleRes);
            setBackgroundColor(Color.WHITE);

            mWebView = new WebView(context);
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView webView, int newProgress) {
                    // Progress updates are ignored while the controller is not visible. A report
                    // of 40 gives 0.4 and a bar 40% of the width; at 100 the bar fades to alpha 0.
                    if (WebViewController.this.isVisible()) {
                        mProgress = newProgress / 100.0f;
                        recalculateFrames();
                        mProgressView.animate().alpha(mProgress == 1 ? 0 : 1);
                    }
                }
            });

            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    Toast.makeText(getContext(), "Oh no! " + description, Toast.LENGTH_SHORT).show();
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    Uri uri = request.getUrl();
                    if (uri != null) {
                        String scheme = request.getUrl().getScheme();
                        // A null scheme, http, https and asset URLs fall through to default
                        // loading; the assets prefix needs its own check because those URLs carry
                        // a scheme other than http or https. Anything else, such as a mailto link,
                        // opens externally and this controller is popped.
                        if (scheme != null &&
                                !scheme.equals("http") &&
                                !scheme.equals("https") &&
                                !uri.toString().startsWith(ASSETS_PREFIX)) {
                            view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));
                            ContentView.this.getControllerStack().pop();
                            return true;
                        }
                    }
                    return super.shouldOverrideUrlLoading(view, request);
                }
            });
            addView(mWebView);

            mToolbar = new Toolbar(context);
            mToolbar.setBackground(BorderDrawable.create(context, StyleGuide.COLOR.BACKGROUND_LIGHT, StyleGuide.COLOR.SEPARATOR, 8));
            mToolbar.setOutlineProvider(null);
            mToolbar.createCloseButton(0xFFF5D5B0);
            addView(mToolbar);

            mProgressView = new View(context);
            mProgressView.setWillNotDraw(true);
            mProgressView.setBackgroundColor(0xFFF5D5B0);
            // Raised above the toolbar so the bar draws over the toolbar's bottom edge instead of
            // beneath it.
            mProgressView.setZ(mToolbar.getZ() + 1);
            mProgressView.setOutlineProvider(null);
            addView(mProgressView);
        }

        /**
         * The shorter constructors chain down to the four-argument one, passing null and zero for
         * the missing arguments.
         */
        public ContentView(Context context) {
            this(context, null);
        }

        public ContentView(Context context, AttributeSet attributeSet) {
            this(context, attributeSet, 0);
        }

        public ContentView(Context context, AttributeSet attributeSet, int defStyleAttr) {
            this(context, attributeSet, defStyleAttr, 0);
        }

        /**
         * The toolbar's height includes the status bar; the web view fills from the toolbar's
         * bottom to the navigation bar. The progress bar is 2dp tall, ends 1px above the toolbar
         * bottom, and spans width times mProgress, e.g. 1080 times 0.4 gives a right edge of 432.
         */
        @Override
        protected void recalculateFrames(int width, int height) {

            final WindowLayout wl = getViewWindowLayout();

            setFrame(mToolbar, 0, 0,
                    width,
                    mToolbar.getDefaultHeight() + wl.getStatusBarHeight());

            mToolbar.setDefaultPadding(true);

            setFrame(mWebView, 0, mToolbar.getBottom(),
                    width, height - wl.getNavigationHeight());

            setFrame(mProgressView, 0, mToolbar.getBottom() - UIUtils.dpToPxi(2, getContext()) - 1,
                    (int)(width * mProgress), mToolbar.getBottom() - 1);
        }
    }
}
