/*
 * Shows a full-screen page that the game opens, given by the intent extra "url". JavaScript and
 * DOM storage are on, and links stay in this window. Back first steps through the page's history;
 * with none left, it finishes with result code 999, which the opening activity receives.
 */
package com.evtalix.h5qp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A full-screen page opened by the game (extra "url"). Back goes back in its history, else closes
 * it with result 999.
 */
public class InsideWebView extends Activity {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());      // links open in this window
        setContentView(webView);
        // This is called after setContentView because the workaround resizes the content's first
        // child, which here is the WebView.
        AndroidBug5497Workaround.assistActivity(this, false);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            setResult(999, new Intent());
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before super.onDestroy, while the activity still holds it.
        webView.destroy();
        super.onDestroy();
    }
}
