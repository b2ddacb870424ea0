package com.dorlavia.unity.plugin;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric's web view shadow does not record postUrl, by which every page opens: this one keeps
 * the URL and body that were posted.
 */
@Implements(WebView.class)
public class PostRecordingWebView extends ShadowWebView {
    String postedUrl;
    String postedBody;

    /**
     * Stands in for the shadow's postUrl; the body is decoded with the platform charset, which
     * fits the ASCII form bodies.
     */
    @Implementation
    protected void postUrl(String url, byte[] postData) {
        postedUrl = url;
        postedBody = new String(postData);
    }

    /**
     * Runs the main looper until the group holds the given number of views: images load on
     * background threads.
     */
    static void waitForChildren(ViewGroup group, int count) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about 5 s, before the assertion fails.
        for (int i = 0; i < 500 && group.getChildCount() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // At least, not exactly, so extra views do not fail the wait.
        assertTrue("views in the group: " + group.getChildCount(), group.getChildCount() >= count);
    }

    /**
     * The bytes of a PNG of one colour.
     */
    static byte[] png(int width, int height) {
        // One colour only, in ARGB_8888; PNG ignores the quality of 100.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }
}
