/*
 * Robolectric tests of the plug-in's static entry points, checking the URL each Open call posts to
 * and the form body it sends. Setup starts the plug-in activity and sets the game ID, player
 * details, language and version through static setters. The helpers run the main looper, take the
 * newest dialog and read what the recording web view shadow, installed through @Config, captured.
 * The ID and screenshot tests also poll for background work and check what reaches Unity or the
 * posted image.
 */
package com.dorlavia.unity.plugin;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ImageButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostRecordingWebView.class)
public class DorlaViaPluginTest {
    private static final String FORUM = "https://forum.portal.example/1234";

    @Before
    public void startGame() {
        Robolectric.buildActivity(DorlaViaPlugin.class).setup();
        // The help fields live in a static collection, so without clearing them here the entries
        // added by the help test would leak into later tests.
        DorlaViaPlugin._helpOptional.clear();
        DorlaViaPlugin.setGameID("1234");
        DorlaViaPlugin.setGameUUID("player-42");
        DorlaViaPlugin.setGameNickname("Hero");
        DorlaViaPlugin.setGameLanguage("ko");
        DorlaViaPlugin.setVersionCode(7);
    }

    /**
     * Queued main-looper work runs first, so a dialog shown from posted work is already the latest
     * one.
     */
    private static DorlaViaWebViewDialog latestDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (DorlaViaWebViewDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Child 0 of the frame is the spinner and child 1 is the web view; the dialog test relies on
     * the same order.
     */
    private static WebView webView(DorlaViaWebViewDialog dialog) {
        return (WebView) dialog.webViewFrame.getChildAt(1);
    }

    private static PostRecordingWebView posted(DorlaViaWebViewDialog dialog) {
        return Shadow.extract(webView(dialog));
    }

    @Test
    public void openHomePostsThePlayerToTheBanner() {
        DorlaViaPlugin.OpenHome();

        DorlaViaWebViewDialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(FORUM + "/banner", posted(dialog).postedUrl);
        String body = posted(dialog).postedBody;
        // Only the prefix up to device_country has fixed values here; the SDK field further on is
        // checked on its own.
        assertTrue(body, body.startsWith("mode=inapp&uuid=player-42&nickname=Hero&language=ko&version=7&platform=AOS&device_country="));
        assertTrue(body, body.contains("&device_version_sdk=35"));

        // Form encoding turns spaces into '+', '&' into %26 and '=' into %3D, so the nickname
        // cannot split into extra fields.
        DorlaViaPlugin.setGameNickname("Tom & Jerry=1");
        DorlaViaPlugin.OpenHome();
        body = posted(latestDialog()).postedBody;
        assertTrue(body, body.contains("&nickname=Tom+%26+Jerry%3D1&language=ko&"));
    }

    @Test
    public void openForumPostsToTheForumOrTheGivenUri() {
        DorlaViaPlugin.OpenForum();
        assertEquals(FORUM, posted(latestDialog()).postedUrl);

        DorlaViaPlugin.OpenForumView("https://forum.portal.example/1234/forum/view/9");
        assertEquals("https://forum.portal.example/1234/forum/view/9", posted(latestDialog()).postedUrl);

        // A null URI falls back to the forum root.
        DorlaViaPlugin.OpenForumView(null);
        assertEquals(FORUM, posted(latestDialog()).postedUrl);
    }

    @Test
    public void openHelpAppendsTheEncodedOptionalFields() {
        DorlaViaPlugin.setHelpOptional("category", "first");
        // A second value for the same key replaces the first, which is why "first" must not appear
        // in the body.
        DorlaViaPlugin.setHelpOptional("category", "log in & pay");
        DorlaViaPlugin.setHelpOptional("server", "eu");

        DorlaViaPlugin.OpenHelp();

        PostRecordingWebView webView = posted(latestDialog());
        assertEquals(FORUM + "/help/inquiry_new", webView.postedUrl);
        assertTrue(webView.postedBody, webView.postedBody.contains("&category=log+in+%26+pay"));
        assertTrue(webView.postedBody, webView.postedBody.contains("&server=eu"));
        assertFalse(webView.postedBody, webView.postedBody.contains("first"));
    }

    @Test
    public void openScreenshotPostsTheImageAsPng() throws Exception {
        DorlaViaPlugin.OpenScreenshot(PostRecordingWebView.png(64, 32));

        PostRecordingWebView webView = posted(latestDialog());
        assertEquals(FORUM + "/forum/thread_new", webView.postedUrl);
        Matcher image = Pattern.compile("&image=([^&]+)").matcher(webView.postedBody);
        assertTrue(webView.postedBody, image.find());
        // The value is percent-decoded first, then MIME-decoded, because Android's Base64.DEFAULT
        // breaks the output into lines and a plain decoder rejects those.
        byte[] posted = Base64.getMimeDecoder().decode(URLDecoder.decode(image.group(1), "UTF-8"));
        ByteBuffer header = ByteBuffer.wrap(posted);
        // The opening bytes must match the PNG signature, and the big-endian ints at offsets 16
        // and 20 are the header's width and height, so 64 and 32 show the image arrived unscaled.
        assertEquals(0x89504e47, header.getInt(0));
        assertEquals(64, header.getInt(16));
        assertEquals(32, header.getInt(20));
    }

    @Test
    public void advertisingIdReachesTheDorlaViaObject() throws Exception {
        DorlaViaPlugin.AdvertisingID();

        // The ID arrives from background work, so this polls up to 500 × 10 ms, about five
        // seconds, and runs the looper between tries until a "Unity" log appears.
        for (int i = 0; i < 500 && ShadowLog.getLogsForTag("Unity").isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly one message must arrive, addressed to the DorlaVia object's OnADIDReceive and
        // carrying a lowercase hyphenated UUID.
        assertEquals(1, ShadowLog.getLogsForTag("Unity").size());
        String message = ShadowLog.getLogsForTag("Unity").get(0).msg;
        assertTrue(message, message.matches("DorlaVia\\.OnADIDReceive: [0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"));
    }

    @Test
    public void closeButtonWithNoNetworkIsBuiltInAndClosesTheDialog() throws Exception {
        DorlaViaPlugin.OpenHome();
        DorlaViaWebViewDialog dialog = latestDialog();

        // The close icon is added asynchronously, so the test waits for it before checking its 120
        // by 120 bitmap.
        PostRecordingWebView.waitForChildren(dialog.bottomFrame, 1);
        ImageButton close = (ImageButton) dialog.bottomFrame.getChildAt(0);
        Bitmap icon = ((BitmapDrawable) close.getDrawable()).getBitmap();
        assertEquals(120, icon.getWidth());
        assertEquals(120, icon.getHeight());

        // One click must both blank the web view and dismiss the dialog.
        close.performClick();
        assertEquals("about:blank", posted(dialog).getLastLoadedUrl());
        assertFalse(dialog.isShowing());
    }
}
