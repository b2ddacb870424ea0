/*
 * Robolectric tests of the web view dialog: its size and position, its two web clients, and an
 * image placed through ImageLoader. Each test opens a dialog directly on the plug-in activity
 * after setting the game ID. The layout tests vary screen size, orientation and density through
 * qualifiers and compare the main container's size and position with worked pixel values. The logo
 * test serves a PNG from a local HTTP server and waits until the loader's callback adds it to the
 * bottom frame.
 */
package com.dorlavia.unity.plugin;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DorlaViaWebViewDialogTest {
    private Activity activity;

    @Before
    public void startGame() {
        activity = Robolectric.buildActivity(DorlaViaPlugin.class).setup().get();
        DorlaViaPlugin.setGameID("1234");
    }

    private DorlaViaWebViewDialog openDialog() {
        DorlaViaWebViewDialog dialog = new DorlaViaWebViewDialog(activity);
        dialog.show();
        return dialog;
    }

    @Test
    public void imageLoaderPlacesAServedLogo() throws Exception {
        final byte[] png = PostRecordingWebView.png(152, 30);

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/logo.png", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.sendResponseHeaders(200, png.length);
                OutputStream body = exchange.getResponseBody();
                body.write(png);
                body.close();
            }
        });
        server.start();
        try {
            DorlaViaWebViewDialog dialog = openDialog();
            // The dialog acts as the loader's listener, and sample size 1 decodes at full size, so
            // the placed bitmap must stay 152 by 30.
            new ImageLoader(activity, 1, dialog).load("logo", "http://127.0.0.1:" + server.getAddress().getPort() + "/logo.png");

            // With no network the dialog's own close icon is the built-in one, so two views come.
            PostRecordingWebView.waitForChildren(dialog.bottomFrame, 2);
            ImageView placed = null;
            // The logo is the child that is not the close ImageButton, so the order of the two
            // children does not matter.
            for (int i = 0; i < dialog.bottomFrame.getChildCount(); i++) {
                View child = dialog.bottomFrame.getChildAt(i);
                if (!(child instanceof ImageButton)) {
                    placed = (ImageView) child;
                }
            }
            assertNotNull(placed);
            Bitmap shown = ((BitmapDrawable) placed.getDrawable()).getBitmap();
            assertEquals(152, shown.getWidth());
            assertEquals(30, shown.getHeight());
        } finally {
            // Stopping with delay 0 releases the port even when an assertion above fails.
            server.stop(0);
        }
    }

    @Test
    public void clientsShowTheSpinnerAndCloseTheDialog() {
        DorlaViaWebViewDialog dialog = openDialog();
        // Child 0 is the spinner and child 1 the web view.
        View spinner = dialog.webViewFrame.getChildAt(0);
        WebView webView = (WebView) dialog.webViewFrame.getChildAt(1);

        shadowOf(webView).getWebViewClient().onPageStarted(webView, "https://forum.portal.example/1234", null);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://forum.portal.example/1234");
        assertEquals(View.INVISIBLE, spinner.getVisibility());

        // Calling the chrome client's callback directly acts as a page closing its own window.
        shadowOf(webView).getWebChromeClient().onCloseWindow(webView);
        assertFalse(dialog.isShowing());
    }

    /**
     * Sizes come from the container's layout params and positions from its X and Y in pixels,
     * truncated to int.
     */
    private void assertPlaced(int width, int height, int x, int y) {
        DorlaViaWebViewDialog dialog = openDialog();
        ViewGroup.LayoutParams params = dialog.mainContainer.getLayoutParams();
        assertEquals(width, params.width);
        assertEquals(height, params.height);
        assertEquals(x, (int) dialog.mainContainer.getX());
        assertEquals(y, (int) dialog.mainContainer.getY());
    }

    /**
     * The expected position centres the box: x = (720 − 648) / 2 = 36 and y = (1280 − 1232) / 2 =
     * 24, with 40dp being 80 px at xhdpi.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-port-xhdpi")
    public void phoneInPortraitTakesNineTenths() {
        // 720x1280 px: 90% of the width; 90% of the height plus 40dp.
        assertPlaced(648, 1152 + 80, 36, 24);
    }

    /**
     * Centred, x = (1280 − 1152) / 2 = 64 and y = (720 − 656) / 2 = 32.
     */
    @Test
    @Config(qualifiers = "w640dp-h360dp-land-xhdpi")
    public void phoneInLandscapeIsHalfAsHighAsWide() {
        // 1280x720 px: 90% of the width; half that plus 40dp.
        assertPlaced(1152, 576 + 80, 64, 32);
    }

    /**
     * At mdpi 40dp is 40 px, and centred, x = (800 − 480) / 2 = 160 and y = (1280 − 1192) / 2 =
     * 44.
     */
    @Test
    @Config(qualifiers = "w800dp-h1280dp-xlarge-port-mdpi")
    public void tabletTakesSixTenthsOfTheWidth() {
        // 800x1280 px: 60% of the width; 90% of the height plus 40dp.
        assertPlaced(480, 1152 + 40, 160, 44);
    }
}
