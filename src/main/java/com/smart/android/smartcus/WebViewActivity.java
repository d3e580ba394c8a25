/*
 * Shows one web page given by Intent extras. A missing URL ends the screen with a toast. Otherwise
 * JavaScript is turned on and the page loads in place.
 */
package com.smart.android.smartcus;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.smart.android.smartcus.base.BaseActivity;
import com.smart.android.smartcus.modules.ToastUtility;
import com.smart.android.smartcus.modules.Utility;

/**
 * Shows the page at the "vrUrl" extra (a VR view, the privacy policy) under the "title" extra.
 */
public class WebViewActivity extends BaseActivity {

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        String url = getIntent().getStringExtra("vrUrl");
        // With no URL there is nothing to show, so the screen finishes before any view setup.
        if (Utility.isObjectNull(url)) {
            ToastUtility.showShort("参数错误");
            MyApp.getInstance().finishActivity(this);
            return;
        }
        setTitle(Utility.myConvertToString(getIntent().getStringExtra("title")));
        showBackwardView("返回", true);

        WebView webView = findViewById(R.id.webView);
        // The VR pages are scripted.
        webView.getSettings().setJavaScriptEnabled(true);
        // Any WebViewClient makes links open inside this WebView rather than being handed to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
    }
}
