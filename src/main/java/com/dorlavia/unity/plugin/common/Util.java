package com.dorlavia.unity.plugin.common;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * Screen measures and image encoding shared by the dialogs.
 */
public class Util {

    /**
     * The screen's full size in pixels.
     */
    public static Point screenSize(Activity activity) {
        Point size = new Point();
        // getRealSize includes the system bars, which getSize leaves out.
        activity.getWindowManager().getDefaultDisplay().getRealSize(size);
        return size;
    }

    /**
     * True when the screen size class is large or bigger.
     */
    public static boolean isTablet(Context context) {
        // The mask keeps only the size bits of screenLayout; the size values rise with size, so
        // LARGE and XLARGE both count.
        int screenLayout = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return screenLayout >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static float pxFromDp(Context context, float dp) {
        // At xhdpi the density is 2, so 40dp gives 80px.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * The bitmap compressed as PNG, then Base64.
     */
    public static String encodeTobase64(Bitmap image) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality of 100 is ignored; Base64.DEFAULT also breaks the text
        // into lines.
        image.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
    }
}
