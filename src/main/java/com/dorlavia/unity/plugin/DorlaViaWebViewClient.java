/*
 * Drives the dialog's progress bar from page-load callbacks, so the bar shows from the start of
 * each page load until that load finishes.
 */
package com.dorlavia.unity.plugin;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

/**
 * Shows the dialog's spinner while a page loads.
 */
public class DorlaViaWebViewClient extends WebViewClient {
    private ProgressBar progressBar;

    public DorlaViaWebViewClient(DorlaViaWebViewDialog dialog, ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // INVISIBLE, not GONE, keeps the bar's space in the layout, so the views around it do not
        // move when loading ends.
        progressBar.setVisibility(View.INVISIBLE);
    }
}
