/*
 * Displays the web page given in the "url" extra in a WebView that keeps followed links inside
 * itself and shows a progress layout while each page loads. Each finished page is appended to a
 * URL stack unless it repeats the top entry. The stack is saved with the instance state, used to
 * reload the newest page on create and on resume, and popped by Back to return to the previous
 * page. Terms-of-service and FAQ addresses get a fixed title, and the terms pages are also locked
 * to portrait.
 */
package com.rallerex.dumptruck.app.ui.activity;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.rallerex.dumptruck.app.R;
import com.rallerex.dumptruck.app.commons.analytics.AnalyticsPage;
import com.rallerex.dumptruck.app.core.GlobalVariables;

import java.util.ArrayList;

/**
 * Show HTML views using WebView.
 */
@AnalyticsPage(R.string.analytics_page_name_web_view)
public class WebViewActivity extends DtActivity {

    private static final String URL_LIST = "urlList";

    private RelativeLayout mProgressView;

    private WebView mWebView;
    /**
     * History of finished pages, oldest first; the last entry is the page being shown.
     */
    private ArrayList<String> mUrlStack = new ArrayList<String>();

    private String mUrl;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.webview);

        if (savedInstanceState != null && savedInstanceState.containsKey(URL_LIST)) {
            // After recreation the saved stack replaces the empty one, so the page that was shown
            // is reloaded instead of the starting URL.
            mUrlStack = savedInstanceState.getStringArrayList(URL_LIST);
        }

        mUrl = getIntent().getStringExtra("url");

        // Terms of service pages are shown in portrait mode with the terms of service title.
        if (mUrl.equals("http://www.vendor.example/app/android/terms-of-service") ||
                mUrl.equals("http://www.vendor.example/BR/app/android/terms-of-service") ||
                mUrl.equals("http://www.vendor.example/CN/app/android/terms-of-service") ||
                mUrl.equals("http://www.vendor.example/DE/app/android/terms-of-service") ||
                mUrl.equals("http://www.vendor.example/ES/app/android/terms-of-service") ||
                mUrl.equals("http://www.vendor.example/FR/app/android/terms-of-service") ||
                mUrl.equals("http://www.vendor.example/NL/app/android/terms-of-service")) {

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setTitle(getString(R.string.terms_of_service_title));
        } else if (mUrl.equals("http://www.vendor.example/app/android/faq") ||
                mUrl.equals("http://www.vendor.example/BR/app/android/faq") ||
                mUrl.equals("http://www.vendor.example/CN/app/android/faq") ||
                mUrl.equals("http://www.vendor.example/DE/app/android/faq") ||
                mUrl.equals("http://www.vendor.example/ES/app/android/faq") ||
                mUrl.equals("http://www.vendor.example/FR/app/android/faq") ||
                mUrl.equals("http://www.vendor.example/NL/app/android/faq")) {

            // FAQ addresses only change the title; the orientation is left as it is.
            setTitle(getString(R.string.help));
        }

        mWebView = (WebView) findViewById(R.id.web_view);
        mProgressView = (RelativeLayout) findViewById(R.id.web_progress_layout);

        mWebView.getSettings().setJavaScriptEnabled(true);

        // Set WebView to display at high-priority
        mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // Enable zoom controls
        mWebView.getSettings().setBuiltInZoomControls(true);
        // Enable DOM storage
        mWebView.getSettings().setDomStorageEnabled(true);
        // Pages are always fetched from the network, never from the WebView cache.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        mWebView.setBackgroundColor(Color.parseColor("#fffffe"));

        /*
         * Load followed links in this same WebView instead of handing them
         * to another application.
         */
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                // Returning true tells the WebView the load is handled here, since the URL has
                // already been loaded into this view.
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                mProgressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                mProgressView.setVisibility(View.GONE);
                // Skipping a URL equal to the top entry stops repeated loads of the same page,
                // such as the reload in onResume, from adding duplicates.
                if (mUrlStack.size() == 0 || !mUrlStack.get(mUrlStack.size() - 1).equals(url)) {
                    mUrlStack.add(url);
                }
            }
        });

        // Loads the newest page from a restored stack, or the starting URL when the stack is
        // empty.
        mWebView.loadUrl(mUrlStack.size() > 0 ? mUrlStack.get(mUrlStack.size() - 1) : mUrl);
        ((ImageView) findViewById(android.R.id.home)).setPadding(6, 0, 20, 0);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saving the stack lets it survive recreation, for example on rotation, and onCreate reads
        // it back.
        outState.putStringArrayList(URL_LIST, mUrlStack);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();

        // Loads again on every resume, including the first one right after onCreate; the duplicate
        // check in onPageFinished keeps the stack from growing when the same page finishes again.
        mWebView.loadUrl(mUrlStack.size() > 0 ? mUrlStack.get(mUrlStack.size() - 1) : mUrl);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBackPressed() {
        // The top entry is the current page, so going back needs at least two entries. Both the
        // current and the previous entry are removed because the previous page is added again when
        // it finishes loading; for example, [A, B, C] becomes [A], then [A, B] once B finishes.
        if (mUrlStack.size() > 1) {
            mUrlStack.remove(mUrlStack.size() - 1);
            String url = mUrlStack.remove(mUrlStack.size() - 1);
            mWebView.stopLoading();
            mWebView.loadUrl(url);
        } else {
            finish();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The options menu is offered only when a username is set.
        if (!GlobalVariables.USERNAME.equals("")) {
            return super.onCreateOptionsMenu(menu);
        } else {
            return false;
        }
    }
}
