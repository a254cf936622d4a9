package com.welbefen.client;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.welbefen.kit.R;
import com.welbefen.kit.SafeConfig.SafeDialogActivity;
import com.welbefen.kit.internal.common.preference.cipher.MXPreferenceEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Network safety (SafeConfig, set up by AppApplication): with mx_is_wifi_exit_app on (values-mcc904), the app
 * warns when the device comes on Wi-Fi or an APN not in apn_name, and its exit button logs out to the login
 * screen; with it off nothing happens.
 */
@RunWith(RobolectricTestRunner.class)
public class SafeNetworkTest {

    private Application app;

    private Activity main;

    @Before
    public void setUp() throws Exception {
        AppHost.server();
        main = AppHost.login("zhangsan", "zs123456");
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        AppCenterHost.quiet();
    }

    // The device's connection changes, as the system announces it.
    private void connect(int type, String apn) {
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
        shadowOf(network).setExtraInfo(apn);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
    }

    // The warning the app started since the last call, or null.
    private Intent warning() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null
                    && SafeDialogActivity.class.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    @Config(qualifiers = "mcc904")
    public void onWifiTheAppWarnsAndExitsToLogin() throws Exception {
        warning();
        connect(ConnectivityManager.TYPE_WIFI, null);
        Intent shown = warning();
        assertNotNull(shown);
        Activity dialog = AppHost.start(shown);
        dialog.findViewById(R.id.negativeButton).performClick();
        assertFalse(dialog.isFinishing());
        assertNotNull(MXPreferenceEngine.getInstance(app).getUserToken());

        dialog.findViewById(R.id.positiveButton).performClick();
        AppHost.await(main::isFinishing);
        assertTrue(dialog.isFinishing());
        assertTrue(AppHost.next(main) instanceof LoginActivity);
        assertNull(MXPreferenceEngine.getInstance(app).getUserToken());
    }

    @Test
    @Config(qualifiers = "mcc904")
    public void onMobileOnlyTheListedApnPasses() throws Exception {
        warning();
        connect(ConnectivityManager.TYPE_MOBILE, "internet");
        assertNull(warning());
        connect(ConnectivityManager.TYPE_MOBILE, "cmwap");
        assertNotNull(warning());
    }

    @Test
    public void offNothingWarnsOnWifi() throws Exception {
        warning();
        connect(ConnectivityManager.TYPE_WIFI, null);
        assertNull(warning());
        assertFalse(main.isFinishing());
    }
}
