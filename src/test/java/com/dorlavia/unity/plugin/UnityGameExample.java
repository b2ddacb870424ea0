package com.dorlavia.unity.plugin;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does a game's part: starts the plug-in as the game's activity, sets the player's details as the
 * game's C# would, then makes each call in turn and prints the page each dialog opened. What
 * reaches Unity shows in the log under the tag "Unity". Not a test: run it with
 * mvn -B -q test -Dtest=UnityGameExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {

    @Test
    public void run() throws Exception {
        // Robolectric's log, with the Unity messages, goes to standard output.
        ShadowLog.stream = System.out;
        Robolectric.buildActivity(DorlaViaPlugin.class).setup();

        DorlaViaPlugin.setGameID("1234");
        DorlaViaPlugin.setGameUUID("player-42");
        DorlaViaPlugin.setGameNickname("Hero");
        DorlaViaPlugin.setGameLanguage("en");
        DorlaViaPlugin.setVersionCode(7);
        // Set before OpenHelp, whose body carries it.
        DorlaViaPlugin.setHelpOptional("category", "login problem");

        DorlaViaPlugin.AdvertisingID();
        // Up to 250 rounds of 20 ms, about 5 s; unlike the test, a missing ID does not stop the
        // run.
        for (int i = 0; i < 250 && ShadowLog.getLogsForTag("Unity").isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // Each Open call is followed by printPage, which reads the newest dialog, so the pairs
        // must stay in order.
        DorlaViaPlugin.OpenHome();
        printPage("OpenHome");
        DorlaViaPlugin.OpenForum();
        printPage("OpenForum");
        DorlaViaPlugin.OpenForumView("https://forum.portal.example/1234/forum/view/1");
        printPage("OpenForumView");
        DorlaViaPlugin.OpenHelp();
        printPage("OpenHelp");

        // The same image as PostRecordingWebView.png(64, 32), built inline.
        Bitmap screenshot = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
        screenshot.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        screenshot.compress(Bitmap.CompressFormat.PNG, 100, png);
        DorlaViaPlugin.OpenScreenshot(png.toByteArray());
        printPage("OpenScreenshot");
    }

    private static void printPage(String call) {
        // The newest dialog shows only after the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        DorlaViaWebViewDialog dialog = (DorlaViaWebViewDialog) ShadowDialog.getLatestDialog();
        System.out.println(call + " opened " + dialog.pageURL);
    }
}
