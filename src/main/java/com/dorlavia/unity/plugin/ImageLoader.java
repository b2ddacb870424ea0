/*
 * Fetches images over HTTP on background threads and reports each result on the UI thread under
 * the caller's key. Each load call starts its own AsyncTask, which opens a connection, decodes the
 * stream at the configured sample size and always disconnects. The Listener then gets the bitmap,
 * or only the key when the fetch threw an IOException or decoding gave null; results may arrive in
 * any order.
 */
package com.dorlavia.unity.plugin;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads images off the UI thread, each on its own, and hands each result to the listener on
 * the UI thread.
 */
public class ImageLoader {

    /**
     * The key is the one passed to load, so one listener can tell several downloads apart.
     */
    public interface Listener {
        void onImageLoaded(String key, Bitmap bitmap);

        void onImageFailedToLoad(String key);
    }

    private int sampleSize;
    private Listener listener;

    /**
     * @param sampleSize the inSampleSize the images are decoded with.
     */
    public ImageLoader(Activity activity, int sampleSize, Listener listener) {
        this.sampleSize = sampleSize;
        this.listener = listener;
    }

    public void load(final String key, final String url) {
        AsyncTask<Void, Void, Bitmap> asyncTask = new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    InputStream inputStream = connection.getInputStream();

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // With 1 the image decodes at full size; with 2 each side is halved, so 152x30
                    // becomes 76x15.
                    options.inSampleSize = sampleSize;
                    return BitmapFactory.decodeStream(inputStream, null, options);
                } catch (IOException e) {
                    Log.w(DorlaViaPlugin.TAG, key + " image not loaded: " + e);
                    return null;
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (bitmap != null) {
                    listener.onImageLoaded(key, bitmap);
                } else {
                    listener.onImageFailedToLoad(key);
                }
            }
        };
        // The thread-pool executor lets several downloads run at once rather than queue on
        // AsyncTask's default serial executor.
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
