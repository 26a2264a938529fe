package com.valnorel.mobile.ui

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Shows a web page, e.g. the help page opened from StoryAddActivity. The address comes in the
 * String extra "url". The WebView is built in code, so there is no layout file.
 */
class WebviewActivity : AppCompatActivity() {

    private var webView: WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view = WebView(this)
        view.settings.javaScriptEnabled = true
        view.settings.domStorageEnabled = true
        // Links open inside this screen rather than in an outside browser.
        view.webViewClient = WebViewClient()
        setContentView(view)
        webView = view

        val url: String? = intent.getStringExtra("url")
        // Without an address the page just stays blank.
        if (!TextUtils.isEmpty(url)) {
            view.loadUrl(url!!)
        }
    }

    override fun onBackPressed() {
        // Back walks the page history first, then closes the screen.
        if (webView?.canGoBack() == true) {
            webView?.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        webView?.apply {
            stopLoading()
            (parent as? ViewGroup)?.removeView(this)
            destroy()
        }
        webView = null
        super.onDestroy()
    }
}
