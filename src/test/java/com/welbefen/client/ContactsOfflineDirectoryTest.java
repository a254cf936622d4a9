package com.welbefen.client;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;
import android.os.Environment;

import com.welbefen.client.activity.PersonalInformationActivity;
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
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The offline company directory for caller ID: downloaded from the contacts data screen, then a caller's card shown. */
@RunWith(RobolectricTestRunner.class)
public class ContactsOfflineDirectoryTest {

    private StandInServer server;

    private Activity main;

    @Before
    public void setUp() throws Exception {
        server = AppHost.server();
        main = AppHost.login("zhangsan", "zs123456");
    }

    @Test
    public void theDirectoryIsDownloadedAndACallersNumberFindsTheirName() throws Exception {
        downloadTheDirectory(main);
        // Wang Wu calls
        View card = ring(main, "+86 138-0000-0003");
        assertEquals("Wang Wu", ((TextView) card.findViewById(R.id.phone_name)).getText().toString());
        assertEquals("Sales(Clerk)", ((TextView) card.findViewById(R.id.phone_description)).getText().toString());
    }

    @Test
    public void anotherUserOnThePhoneReadsTheirOwnDirectory() throws Exception {
        downloadTheDirectory(main);
        ring(main, "+86 138-0000-0003");
        hangUp(main);
        // Zhang San logs out, Li Si (real name bound) logs in and takes the directory after Wang Wu's title changed
        Activity info = AppHost.start(new Intent(main, PersonalInformationActivity.class));
        AppHost.click(info, R.id.title_right_button);
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        AppHost.next(AppHost.next(info));
        server.accountOfUser(102).put("bind_id_number", true);
        server.accountOfUser(103).put("title", "Sales manager");
        Activity lisi = AppHost.login("lisi", "ls123456");
        downloadTheDirectory(lisi);
        View card = ring(lisi, "+86 138-0000-0003");
        assertEquals("Sales(Sales manager)", ((TextView) card.findViewById(R.id.phone_description)).getText().toString());
    }

    /** Takes the offline directory from the contacts data screen, as the user on the phone. */
    private static void downloadTheDirectory(Activity main) throws Exception {
        // past the kit's one-second guard against starting the same screen twice, and no earlier toast
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        ShadowToast.reset();
        // the device's free storage, which the download checks
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        MXAPI.getInstance(main).contactsConfig(main);
        final Activity config = AppHost.next(main);
        assertTrue(config instanceof ContactsConfigActivity);
        AppHost.click(config, R.id.mx_contacts_config_update);
        AppHost.await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            if (d != null && d.isShowing() && d.findViewById(R.id.dialog_ok) != null) {
                d.findViewById(R.id.dialog_ok).performClick();
            }
            return config.getString(R.string.mx_contacts_config_updated).equals(AppHost.lastToast());
        });
    }

    /** The system's phone-state broadcast while the phone rings with a call from the number; the caller's card shown. */
    private static View ring(Activity main, String number) {
        TelephonyManager phone = (TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE);
        Shadows.shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        main.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        ShadowWindowManagerImpl windows = Shadow.extract(main.getApplicationContext().getSystemService(Context.WINDOW_SERVICE));
        View[] card = new View[1];
        AppHost.await(() -> {
            ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
            windows.getViews().stream().filter(v -> v.findViewById(R.id.phone_name) != null).forEach(v -> card[0] = v);
            return card[0] != null;
        });
        return card[0];
    }

    /** The call ends: the phone-state broadcast of an idle phone, which takes the card away. */
    private static void hangUp(Activity main) {
        TelephonyManager phone = (TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE);
        Shadows.shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        main.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        ShadowWindowManagerImpl windows = Shadow.extract(main.getApplicationContext().getSystemService(Context.WINDOW_SERVICE));
        AppHost.await(() -> windows.getViews().stream().noneMatch(v -> v.findViewById(R.id.phone_name) != null));
    }
}
