/*
 * Shows the support portal in a floating dialog sized from the screen, with a WebView above a 40
 * dp bar that holds a logo and a close button. The constructor sizes the window, hides the system
 * bars, builds the layout and starts two image requests; the ImageLoader callbacks add the logo
 * and close button when the images arrive. Callers then use setPage, which posts user and device
 * details as a form body to a page chosen by name. For a screenshot page, setScreenshotImage must
 * come first, because openPage consumes the bitmap and clears it.
 */
package com.dorlavia.unity.plugin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.dorlavia.unity.plugin.common.Util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

public class DorlaViaWebViewDialog extends Dialog implements ImageLoader.Listener {
    /**
     * Alias of this, passed to the web clients and used in the close listener, where this would
     * mean the listener.
     */
    private DorlaViaWebViewDialog dialog = this;
    private WebView webview;
    private Activity activity;

    /**
     * Held only between setScreenshotImage and the next openPage, which clears it.
     */
    private Bitmap screenshotImage;

    FrameLayout mainContainer;
    FrameLayout webViewFrame;
    RelativeLayout bottomFrame;

    /**
     * Content size in pixels computed by prepareWindow; marginX and marginY below centre that box
     * on the screen.
     */
    int screenWidth;
    int screenHeight;

    int marginX;
    int marginY;

    /**
     * The last URL openPage posted to; on forum pages it may be the caller's URI.
     */
    String pageURL;

    private ImageLoader imageLoader;

    DorlaViaWebViewDialog(Activity a) {
        super(a);

        this.activity = a;

        // prepareWindow has to run first: it calls requestFeature, which Android allows only
        // before content is set, and it fills the size and margin fields read below.
        prepareWindow();
        hideSystemUI();

        container();

        // The content box is placed by hand with setX and setY, because prepareWindow stretches
        // the window itself over the whole screen.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(screenWidth, screenHeight);
        mainContainer.setX(marginX);
        mainContainer.setY(marginY);

        setContentView(mainContainer, params);
    }

    @SuppressLint("NewApi")
    private void prepareWindow() {
        Window window = getWindow();

        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // NOT_TOUCH_MODAL lets touches outside this window reach the windows behind it;
        // ADJUST_RESIZE shrinks the window while the soft keyboard is open.
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // NOT_TOUCHABLE is set while the system UI flags of the activity are copied and cleared
        // again just after, so the window ends up touchable.
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        /*
         * Copy the system UI visibility of the activity.
         */
        window.getDecorView().setSystemUiVisibility(this.activity.getWindow().getDecorView().getWindowSystemUiVisibility());

        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);//Make touchable again.

        android.graphics.Point p = Util.screenSize(this.activity);
        window.setLayout(p.x, p.y);

        // Example on a 1920x1080 landscape phone where 40 dp is 120 px: width = ceil(1920*0.9) =
        // 1728, height = 1728/2 = 864 plus 120 = 984, which fits in 1080, so there is no shrink,
        // and the margins become 96 and 48.
        int width = Util.isTablet(activity) ? (int) Math.ceil(p.x * 0.6) : (int) Math.ceil(p.x * 0.9);
        int height = p.x > p.y ? (int) Math.ceil(width / 2) : (int) Math.ceil(p.y * 0.9);
        height += (int) Util.pxFromDp(this.activity, 40);

        // Shrink to 80% when taller than the screen, keeping the aspect ratio.
        if (height > p.y) {
            // Example in portrait with p = 600x1000 and 40 dp = 120 px: height = 900 + 120 = 1020
            // > 1000, so scaledHeight = 816, width = ceil(936 * 540 / 1020) = 496 and height =
            // 936.
            double scaledHeight = height * 0.8;
            width = (int) Math.ceil((scaledHeight + (int) Util.pxFromDp(this.activity, 40)) * width / height);
            height = (int) Math.ceil(scaledHeight + (int) Util.pxFromDp(this.activity, 40));
        }

        screenWidth = width;
        screenHeight = height;
        // Half the leftover space goes on each side; the integer division happens before ceil, so
        // an odd leftover rounds down.
        marginX = (int)Math.ceil((p.x - width) / 2);
        marginY = (int)Math.ceil((p.y - height) / 2);
    }

    /**
     * Sticky immersive mode keeps the system bars hidden, showing them only briefly after an edge
     * swipe. This runs after prepareWindow, so it replaces the flags copied from the activity.
     */
    void hideSystemUI() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
        );
    }

    private void container() {
        mainContainer = new FrameLayout(getContext());
        mainContainer.setBackgroundColor(Color.TRANSPARENT);

        LinearLayout rootLinearLayout = new LinearLayout(getContext());
        rootLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        rootLinearLayout.setOrientation(LinearLayout.VERTICAL);

        webViewFrame = new FrameLayout(getContext());
        LinearLayout.LayoutParams linearwebviewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // Weight 1 with MATCH_PARENT lets the web frame take whatever height the fixed 40 dp
        // bottom bar leaves.
        linearwebviewParams.weight = 1f;
        webViewFrame.setLayoutParams(linearwebviewParams);

        bottomFrame = new RelativeLayout(getContext());
        // The bar is 40 dp tall; it sits at the bottom because it is added after the web frame in
        // the vertical LinearLayout.
        RelativeLayout.LayoutParams bottomLinearParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int)Util.pxFromDp(this.activity, 40));
        bottomLinearParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bottomFrame.setLayoutParams(bottomLinearParams);
        bottomFrame.setBackgroundColor(Color.TRANSPARENT);

        rootLinearLayout.addView(webViewFrame);
        rootLinearLayout.addView(bottomFrame);

        mainContainer.addView(rootLinearLayout);

        // This dialog is the listener, so the logo and close results arrive in onImageLoaded or
        // onImageFailedToLoad.
        imageLoader = new ImageLoader(this.activity,1, this);

        // This URL uses gameID from the plugin statics, not the value read by
        // DorlaViaServiceProvider.
        imageLoader.load("logo", String.format("%s/%s/image_load?type=logo", "https://forum.portal.example", DorlaViaPlugin.gameID));
        // The keys "logo" and "close" must match the strings tested in the callbacks.
        imageLoader.load("close", String.format("%s/%s/image_load?type=close", "https://forum.portal.example", DorlaViaPlugin.gameID));

        // Called last in container, after webViewFrame exists, because addWebView adds its views
        // to that frame.
        addWebView();
    }

    @SuppressLint("NewApi")
    private void addWebView() {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL;
        // A small spinner, centred in the web frame and invisible at first, which is handed to
        // DorlaViaWebViewClient along with the dialog.
        ProgressBar p = new ProgressBar(getContext(),null,android.R.attr.progressBarStyleSmall);

        p.setLayoutParams(layoutParams);
        p.setVisibility(View.INVISIBLE);

        webview = new WebView(getContext());
        webview.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webview.setScrollbarFadingEnabled(true);

        webview.setWebViewClient(new DorlaViaWebViewClient(dialog, p));
        webview.setWebChromeClient(new DorlaViaWebViewChromeClient(this.activity, dialog));

        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(true);
        // LOAD_NO_CACHE makes each load go to the network even though the app cache is enabled
        // above.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // A wide viewport together with overview mode scales pages to fit the dialog's width.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // Compatibility mode lets some insecure subresources load on secure pages, as a browser
        // would.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        // The spinner is added first, so the WebView is drawn above it in the frame.
        webViewFrame.addView(p);
        webViewFrame.addView(webview);
    }

    /**
     * 사용자 정보 값들을 POST 데이터로 구성하여 페이지를 엽니다.
     */
    private void openPage(String page, String URI, HashMap<String, String> optional) {
        // The body is a form-encoded string, for example
        // mode=inapp&uuid=u7&nickname=A%26B&language=auto&version=3&platform=AOS, followed by the
        // device fields.
        String url = "";

        TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);

        StringBuilder sb = new StringBuilder();

        sb.append(String.format("mode=%s", "inapp"));
        // The user values are URL-encoded, so an & or = in a nickname stays inside its field. A
        // null value is sent as the text "null".
        try {
            sb.append(String.format("&uuid=%s", URLEncoder.encode(String.valueOf(DorlaViaPlugin.gameUUID), "UTF-8")));
            sb.append(String.format("&nickname=%s", URLEncoder.encode(String.valueOf(DorlaViaPlugin.gameNickname), "UTF-8")));
            sb.append(String.format("&language=%s", URLEncoder.encode(String.valueOf(DorlaViaPlugin.gameLanguage), "UTF-8")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The version and the build and telephony values below are appended without URL encoding.
        sb.append(String.format("&version=%s", DorlaViaPlugin.versionCode));
        sb.append(String.format("&platform=%s", "AOS"));
        // The country comes from the mobile network and is empty when the device is not registered
        // on one.
        sb.append(String.format("&device_country=%s", telephonyManager.getNetworkCountryIso()));
        sb.append(String.format("&device_brand=%s", Build.BRAND));
        sb.append(String.format("&device_model=%s", Build.MODEL));
        sb.append(String.format("&device_version=%s", Build.VERSION.RELEASE));
        sb.append(String.format("&device_version_sdk=%s", Build.VERSION.SDK_INT));

        // Each page name picks a URL under the portal path for DorlaViaPlugin.gameID; an unknown
        // name falls back to the forum root of the game.
        switch (page) {
            case "home":
                url = String.format("%s/%s/banner", "https://forum.portal.example", DorlaViaPlugin.gameID);
                break;
            case "forum":
                url = String.format("%s/%s", "https://forum.portal.example", DorlaViaPlugin.gameID);
                // A caller's URI replaces the whole URL, not just the path, and the same form body
                // is posted to it.
                if (URI != null) {
                    url = URI;
                }
                break;
            case "help":
                url = String.format("%s/%s/help/inquiry_new", "https://forum.portal.example", DorlaViaPlugin.gameID);
                // Optional values arrive already URL-encoded from DorlaViaPlugin.setHelpOptional
                // and go in as they are, while the keys are not encoded. HashMap order is
                // unspecified, so the field order may vary.
                if (optional != null) {
                    for (String key : optional.keySet()) {
                        sb.append(String.format("&%s=%s", key, optional.get(key)));
                    }
                }
                break;
            case "screenshot":
                url = String.format("%s/%s/forum/thread_new", "https://forum.portal.example", DorlaViaPlugin.gameID);
                if (screenshotImage != null) {
                    try {
                        // The bitmap becomes base64 text through Util.encodeTobase64 and is then
                        // URL-encoded, because form decoding would read a base64 + as a space.
                        sb.append(String.format("&%s=%s", "image", URLEncoder.encode(Util.encodeTobase64(screenshotImage),"UTF-8")));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } finally {
                        // Cleared in finally, so the bitmap is sent at most once, even if encoding
                        // fails.
                        screenshotImage = null;
                    }
                }
                break;
            default:
                url = String.format("%s/%s", "https://forum.portal.example", DorlaViaPlugin.gameID);
                break;
        }

        pageURL = url;

        // postUrl sends the body as a POST; getBytes uses the platform default charset, which is
        // UTF-8 on Android.
        webview.postUrl(url, sb.toString().getBytes());
    }

    /**
     * Must be called before setPage("screenshot"); otherwise the page opens without an image
     * field.
     */
    public void setScreenshotImage(Bitmap bitmap) {
        screenshotImage = bitmap;
    }

    /**
     * Each setPage overload forwards to openPage, passing null for whatever it leaves out.
     */
    public void setPage(String page) {
        openPage(page, null, null);
    }

    public void setPage(String page, HashMap<String, String> optional) {
        openPage(page, null, optional);
    }

    public void setPage(String page, String URI) {
        openPage(page, URI, null);
    }

    public void setPage(String page, String URI, HashMap<String, String> optional) {
        openPage(page, URI, optional);
    }

    private void setLogoImage(Bitmap image) {
        ImageView logo = new ImageView(getContext());
        // The logo is 152x30 dp, centred in the 40 dp bar and 5 dp from its top.
        RelativeLayout.LayoutParams logoParams = new RelativeLayout.LayoutParams((int)Util.pxFromDp(this.activity, 152), (int)Util.pxFromDp(this.activity, 30));
        logoParams.setMargins(0, (int)Util.pxFromDp(this.activity, 5), 0, 0);
        logoParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        logo.setLayoutParams(logoParams);
        logo.setBackgroundColor(Color.TRANSPARENT);
        logo.setImageBitmap(image);
        bottomFrame.addView(logo);
    }
    private void setCloseImage(Bitmap image) {

        ImageButton btnClose = new ImageButton(getContext());

        // The button is 30x30 dp at the top-right of the bar, with a 5 dp top margin.
        RelativeLayout.LayoutParams closeParams =new RelativeLayout.LayoutParams((int)Util.pxFromDp(this.activity, 30),(int)Util.pxFromDp(this.activity, 30));
        closeParams.setMargins(0, (int)Util.pxFromDp(this.activity, 5), 0, 0);
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        /*
         * Setting button attributes.
         */
        btnClose.setPadding(0,0,0,0);
        btnClose.setAdjustViewBounds(true);
        btnClose.setScaleType(ImageView.ScaleType.FIT_XY);
        btnClose.setLayoutParams(closeParams);

        /*
         * Setting button resource.
         */
        btnClose.setBackgroundColor(Color.TRANSPARENT);
        btnClose.setImageBitmap(image);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Blanking the page first stops any running content before the dialog is
                // dismissed.
                webview.loadUrl("about:blank");
                dialog.dismiss();
            }
        });

        bottomFrame.addView(btnClose);
    }

    @Override
    public void onImageLoaded(String key, Bitmap bitmap) {
        // The two checks run independently, and any key other than logo or close is ignored.
        if ("logo".equals(key)) {
            setLogoImage(bitmap);
        }

        if ("close".equals(key)) {
            setCloseImage(bitmap);
        }
    }

    @Override
    public void onImageFailedToLoad(String key) {
        // Only a failed close icon gets a fallback, so the dialog can still be closed; a failed
        // logo leaves the bar without one.
        if ("close".equals(key)) {
            // Built-in close icon used when the remote one cannot be loaded.
            String base64 = "iVBORw0KGgoAAAANSUhEUgAAAHgAAAB4CAMAAAAOusbgAAAAn1BMVEUAAAA3Nzc3Nzc3Nzc3Nzc3Nzc3Nzc3Nzc3Nzc3Nzc3Nzc3Nzc3Nzc3Nzc3Nzc3Nzc3Nzc3Nzc3Nzc3Nzc3Nzc3Nzc3Nzc3Nzc3Nzc3Nzc3Nzc3Nzc3Nzc3Nzc3Nzc3Nzc3Nzc3Nzc3Nzc3Nzc3Nzc3Nzc3Nzc3NzegoKDY2NiJiYnw8PBdXV2hoaHFxcU8PDxHR0fd3d16enr///83NzeRPU1IAAAAKHRSTlMA8/tkUu/lvT4cEAYCy9Ncr6Wf48fFq2xIODYuIBYAz52FsXRyTomFq0oNigAAAAlwSFlzAAAOxAAADsQBlSsOGwAAA9pJREFUaIHF22d72jAQAGAbT/ZeSQiZbZM2Yfj+/2+rDTh437CM7rOS9wFs6XQ6GQY3Or71PPYGrmMCmI478MbPlt9h/xtWdNdvL1MojOnL27rbjLqxFmYxGoc5sjaq1Y7ltarVc7Q8S+W3fjdBPmvqc0/u1Kg9e0ZXzzGze7XZR3vAZaMY2I/1XL8vYaPo+zXY9ljKRjFuC9nekvFIFYW5FP3UD/N6bBTzB747dOq7AM6QyXafVLBRPLEm0rb4Yc5Hn/GM3bvqXAD3nuquaj7N2TBXNNcmLQecaNkUd6jcDWXCw63+855k9DOvGnFDGfmd7xU/V9cwK5/tttL3KB1uxfvcVThv5KNfPocpmyeL46nMHTbrApS8VA9K1qOqcApXyZ6C9ReLeVFmsGzeBVjm3XZjb3AyzPw7tbiFC7DIuv5tXIBM1vvY6NSRjH4607dv5QKk1qmeaJ8ii0HylXq/nQvwnoDRueNzT/yvx3/okPnVvcPG/gkONPkY/MXl6/55goz8CgKafAwH4vIkdjvIpBW5JPl4GojKZlytsCguQT5eBqKydYG9ylG774Amx24QHBHYO7sbJLEkynQXWhvKN02UGW78XY/QcQSZ5cIocruEjAeVeS44UcK5poxEZKYLsA7hV9LISpntwivpJ8Zkvnv6kUvqwHRZ4MI0nC/Jg0tkiQvQ4SRbhbLMDVMvdPqoloVuOIU8c4bnZKkLvwxenTQji10YI0tTtSx3wwVqy/yLhPwpd2FrsIsPV7mGC67B3xTnZIELjiHYJGZkiQumIfmrlCxyAUQw7D5+3E+ZC5KvOvn+UjP9bJiChyvlSmWH/zplXKHssieQnCuTt9wpM+l+1JA95iKRWhfIe4yCGPOWxcx6VEP+zUoEcuugXLZ4dabcOiiWfUayV7juS+UOPb0tyTdk8pSe0JfmOSJ5RN7CVORXEvmVummrzOsE8pq4TUXySbZsdmkbczSP5cojWimCkD8zZYtUfCHl7Sz5UnxBFyhS3s6RPVqBjbhfYMhxga26pLg7kNykjCSAPyVFpIi6P5Dcq/yFjPspomJl47NMyJ/PMuYmysbGDJdJeXsko+6McTSwPxD3C7tv1E0dDaCHITuaSxmYOgzRdvxzwwOvbaa1TdcRn75DTX3HuNoOrm9yVD8rbOLT1Zygrx2j8QaUSZmrr+VGW5ORvrYqfY1k+lrn9DUL6muP1NcQqq8FVl/Tr742Z0NbY7ehppV9Jmhl19e8H0a7Vga4kF5XiMLnl7Mvsa1zQcPQdyXF0HYJ5xR6rh2dQtNFq1PouVp2Dj2X6eJQdH3wPzlP2zP5UkLaAAAAAElFTkSuQmCC";
            // The embedded text is decoded into image bytes, which BitmapFactory turns into the
            // button image.
            byte[] decodedString = Base64.decode(base64, Base64.DEFAULT);
            InputStream inputStream  = new ByteArrayInputStream(decodedString);

            Bitmap bitmap  = BitmapFactory.decodeStream(inputStream);
            setCloseImage(bitmap);
        }
    }
}
