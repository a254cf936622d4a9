package com.welbefen.client;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;
import android.os.Environment;

import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.internal.common.ContactsConfigActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowStatFs;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The offline company directory for caller ID: downloaded from the contacts data screen, then a caller's card shown. */
@RunWith(RobolectricTestRunner.class)
public class ContactsOfflineDirectoryTest {

    private Activity main;

    @Before
    public void setUp() throws Exception {
        AppHost.server();
        main = AppHost.login("zhangsan", "zs123456");
    }

    @Test
    public void theDirectoryIsDownloadedAndACallersNumberFindsTheirName() throws Exception {
        // the device's free storage, which the download checks
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        // Opens the contacts data screen, where the download is started.
        MXAPI.getInstance(main).contactsConfig(main);
        final Activity config = AppHost.next(main);
        assertTrue(config instanceof ContactsConfigActivity);
        AppHost.click(config, R.id.mx_contacts_config_update);
        // On each poll, any dialog with an OK button is confirmed, so a question asked before the
        // download cannot stall it. The loop ends only at the "updated" toast.
        AppHost.await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            if (d != null && d.isShowing() && d.findViewById(R.id.dialog_ok) != null) {
                d.findViewById(R.id.dialog_ok).performClick();
            }
            return config.getString(R.string.mx_contacts_config_updated).equals(AppHost.lastToast());
        });
        // Wang Wu calls: the system's phone-state broadcast while the phone rings
        TelephonyManager phone = (TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE);
        // Ringing is set before the broadcast, so the TelephonyManager reports the same state the
        // broadcast announces.
        Shadows.shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        // The number has a country code and dashes, while the directory holds 13800000003, so the
        // lookup must match across that formatting.
        main.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "+86 138-0000-0003"));
        // The caller card is a window added through the window manager, not an activity, so it is
        // looked for among its views.
        ShadowWindowManagerImpl windows = Shadow.extract(main.getApplicationContext().getSystemService(Context.WINDOW_SERVICE));
        View[] card = new View[1];
        AppHost.await(() -> {
            // Advances the main looper clock, so work posted up to 600 ms ahead runs on each poll.
            ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
            windows.getViews().stream().filter(v -> v.findViewById(R.id.phone_name) != null).forEach(v -> card[0] = v);
            return card[0] != null;
        });
        assertEquals("Wang Wu", ((TextView) card[0].findViewById(R.id.phone_name)).getText().toString());
        // The description is the department, then the title in brackets.
        assertEquals("Sales(Clerk)", ((TextView) card[0].findViewById(R.id.phone_description)).getText().toString());
    }
}
