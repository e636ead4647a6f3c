/*
 * Shows the bundled FAQ page in a WebView with JavaScript on and the built-in zoom controls off.
 */
package com.fenvitor.activity.help;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.fenvitor.R;
import com.fenvitor.activity.BaseActivity;

/**
 * FAQ
 */
public class FAQActivity extends BaseActivity {
    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_faq);
        setToolbarTitle(R.string.help_faq);
        mWebView = findViewById(R.id.webview);
        WebSettings settings = mWebView.getSettings();
        settings.setBuiltInZoomControls(false);
        settings.setJavaScriptEnabled(true);
        mWebView.loadUrl("file:///android_asset/faq.html");
    }
}
