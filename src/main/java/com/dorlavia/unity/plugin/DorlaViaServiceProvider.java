/*
 * Gathers per-app settings when constructed: it reads the service key, secret key and game ID from
 * the application meta-data in the manifest, records whether external storage is mounted, takes
 * the telephony service from the current Unity activity and stamps the time.
 */
package com.dorlavia.unity.plugin;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;

public class DorlaViaServiceProvider {

    public String serviceKey;
    public String secretKey;

    public String gameID;
    public long timestamp;
    public boolean isStorageSupport = false;

    public TelephonyManager telephonyManager;

    public DorlaViaServiceProvider() {
        telephonyManager  = (TelephonyManager) UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);

        String status = Environment.getExternalStorageState();

        // Only the fully mounted state counts; read-only media leaves isStorageSupport false.
        if (status.equals(Environment.MEDIA_MOUNTED)) {
            isStorageSupport = true;
        }

        try {
            Context context = UnityPlayer.currentActivity;
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(UnityPlayer.currentActivity.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = ai.metaData;

            serviceKey = metaData.getString("dorlavia_service_key");
            secretKey = metaData.getString("dorlavia_secret_key");
            gameID = metaData.getString("dorlavia_id");
            // Seconds since the epoch, set only when the package lookup succeeds; on
            // NameNotFoundException all four values keep their defaults.
            timestamp = System.currentTimeMillis() / 1000;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }
}
