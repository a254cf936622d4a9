/*
 * Checks that both the kit's location provider and the chat's location picker yield the fixed
 * position set through the amap.location system property. setUp sets the property before logging
 * in, and tearDown clears it after each test so later test classes do not see it.
 */
package com.welbefen.client;

import android.app.Activity;
import android.content.Intent;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.api.bean.MXLocationData;
import com.welbefen.kit.api.callback.MXCommonCallBack;
import com.welbefen.kit.ui.chat.LocationActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The device's position handed to the kit, and a map location picked for a chat. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    private Activity main;

    @Before
    public void setUp() throws Exception {
        System.setProperty("amap.location", "39.9090,116.3970");
        AppHost.server();
        main = AppHost.login("zhangsan", "zs123456");
    }

    @After
    public void tearDown() {
        System.clearProperty("amap.location");
    }

    @Test
    public void theKitGetsTheDevicePositionFromTheClientsProvider() {
        final Object[] got = new Object[1];
        // Both success and error land in got. An error object would then fail the cast to
        // MXLocationData.
        MXKit.getInstance().getLocationProvider().getLocationContent(new MXCommonCallBack() {
            @Override
            public void onSuccess(Object result) {
                got[0] = result;
            }

            @Override
            public void mxError(Object error) {
                got[0] = error;
            }
        }, true);
        AppHost.await(() -> got[0] != null);
        MXLocationData data = (MXLocationData) got[0];
        // Latitude and longitude must match the set position within 1e-6.
        assertEquals(39.909, data.getMXLatitude(), 1e-6);
        assertEquals(116.397, data.getMXLongitide(), 1e-6);
    }

    @Test
    public void aPickedLocationIsHandedBackToTheChat() throws Exception {
        // The chat screen's location plug-in opens this screen for a result.
        Activity pick = AppHost.start(new Intent(main, LocationActivity.class));
        // Each poll idles the main looper for 100 ms so posted work runs. The wait ends once the
        // list shows more than two rows.
        AppHost.await(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return CommonScreensTest.rows((android.widget.ListView) pick.findViewById(R.id.list)) > 2;
        });
        CommonScreensTest.shown(pick);
        AppHost.click(pick, R.id.send);
        // After send, the main looper is idled on each poll until the screen finishes.
        AppHost.await(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return pick.isFinishing();
        });
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        Intent result = shadowOf(pick).getResultIntent();
        // The result's coordinates are checked with a looser 1e-3 tolerance. A title must be
        // present and the image extra must not be empty.
        assertEquals(39.909, result.getDoubleExtra("amap_location_latitude", 0), 1e-3);
        assertEquals(116.397, result.getDoubleExtra("amap_location_longitude", 0), 1e-3);
        assertNotNull(result.getStringExtra("amap_location_title"));
        assertFalse(result.getStringExtra("amap_location_image").isEmpty());
    }
}
