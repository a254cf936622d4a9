package com.welbefen.client;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;

import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.internal.common.ContactsConfigActivity;
import com.welbefen.kit.internal.common.bean.CallRemindContact;
import com.welbefen.kit.internal.common.db.LocalContactStoreHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The offline company directory for caller ID: downloaded from the contacts data screen, then looked up by number. */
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
        CallRemindContact caller = LocalContactStoreHelper.getInstance(config).queryLocalContact(config, "13800000003", null, null);
        assertEquals("Wang Wu", caller.getName());
        assertEquals("Sales", caller.getDept_name());
    }
}
