/*
 * Robolectric tests for a provider that, when constructed, reads the service key, secret key and
 * game ID from the app's meta-data. It also records a timestamp in seconds and whether external
 * storage is mounted. Setup writes the meta-data into the package info after starting the
 * activity, so every provider built in a test sees it.
 */
package com.dorlavia.unity.plugin;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DorlaViaServiceProviderTest {

    @Before
    public void startGameWithMetaData() {
        Activity activity = Robolectric.buildActivity(DorlaViaPlugin.class).setup().get();
        Bundle metaData = new Bundle();
        metaData.putString("dorlavia_service_key", "service-key");
        metaData.putString("dorlavia_secret_key", "secret-key");
        metaData.putString("dorlavia_id", "1234");
        // The bundle goes into the package info that the shadow package manager reports, where
        // manifest meta-data entries would appear.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = metaData;
    }

    @Test
    public void readsTheKeysFromTheManifestMetaData() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        long before = System.currentTimeMillis() / 1000;

        DorlaViaServiceProvider provider = new DorlaViaServiceProvider();

        assertEquals("service-key", provider.serviceKey);
        assertEquals("secret-key", provider.secretKey);
        assertEquals("1234", provider.gameID);
        // The timestamp is in whole seconds, so it must lie between the second before construction
        // and the second after; a value in milliseconds would fail the upper bound.
        assertTrue(provider.timestamp >= before && provider.timestamp <= System.currentTimeMillis() / 1000);
        assertTrue(provider.isStorageSupport);
    }

    @Test
    public void storageIsUnsupportedWhenNotMounted() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);

        // With an unmounted state, storage is reported as unsupported.
        assertFalse(new DorlaViaServiceProvider().isStorageSupport);
    }
}
