/*
 * Closes the plug-in's web view dialog when the loaded page asks for its window to be closed.
 */
package com.dorlavia.unity.plugin;

import android.app.Activity;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Dismisses the dialog when its page closes the window.
 */
public class DorlaViaWebViewChromeClient extends WebChromeClient {
    private DorlaViaWebViewDialog dialog;

    public DorlaViaWebViewChromeClient(Activity activity, DorlaViaWebViewDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onCloseWindow(WebView window) {
        super.onCloseWindow(window);
        // The dialog given at construction must not be null, or this call throws when a page
        // closes.
        dialog.dismiss();
    }
}
