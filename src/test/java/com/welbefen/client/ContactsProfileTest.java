package com.welbefen.client;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welbefen.kit.internal.common.EditAccountChangeItemActivity;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.contact.ContactDetailMeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.ContactsArea;
import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My profile (the kit's "me" card): its rows, and a field edited. */
@RunWith(RobolectricTestRunner.class)
public class ContactsProfileTest {

    private StandInServer server;

    private Activity me;

    @Before
    public void setUp() throws Exception {
        server = AppHost.server();
        Activity main = AppHost.login("zhangsan", "zs123456");
        // User 101 is zhangsan; the wait below on his email text makes sure the card has loaded
        // before any test reads its rows.
        WBSysUtils.viewCurrentDetail(main, 101);
        me = AppHost.next(main);
        assertTrue(me instanceof ContactDetailMeActivity);
        AppHost.await(() -> AppHost.texts(me).contains("zhangsan@welbefen.example"));
    }

    @After
    public void tearDown() throws Exception {
        // Runs after every test, whether it passed or failed.
        CircleScreens.settle();
    }

    /** Taps the row of my profile with this label; the editor it opens. */
    private Activity edit(String label) throws Exception {
        // Rows are matched by the exact text of their item_name label; the click goes to the row's
        // item_container, and a label with no row fails the test.
        ViewGroup rows = (ViewGroup) me.findViewById(R.id.detail_content_container);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            TextView name = (TextView) row.findViewById(R.id.item_name);
            if (name != null && label.equals(name.getText().toString())) {
                row.findViewById(R.id.item_container).performClick();
                Activity editor = AppHost.next(me);
                assertTrue(editor instanceof EditAccountChangeItemActivity);
                return editor;
            }
        }
        throw new AssertionError("no row " + label);
    }

    @Test
    public void aFieldIsEditedAndTheProfileShowsIt() throws Exception {
        String shown = AppHost.texts(me);
        // The full shown text is the assert message, so a failure prints what the card actually
        // held.
        assertTrue(shown, shown.contains("Office") && shown.contains("Clerk") && shown.contains("13800000001"));
        final Activity editor = edit("Title");
        // The editor opens with the field's current value, the seeded "Clerk".
        assertEquals("Clerk", ((TextView) editor.findViewById(R.id.mx_edit_account_item_value)).getText().toString());
        AppHost.type(editor, R.id.mx_edit_account_item_value, "Team lead");
        AppHost.click(editor, R.id.mx_edit_account_item_save);
        // The editor finishes after saving, which can come later than the click, so the test waits
        // before checking the server.
        AppHost.await(editor::isFinishing);
        assertEquals("Team lead", server.account("zhangsan").getString("title"));
        // The result is not delivered on its own: the editor's result intent is passed to the
        // profile's pending request, and only then does the profile show "Team lead".
        shadowOf(me).receiveResult(shadowOf(me).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                shadowOf(editor).getResultIntent());
        assertTrue(AppHost.texts(me).contains("Team lead"));
    }

    @Test
    public void anInvalidEmailIsRefusedWithTheServersMessage() throws Exception {
        final Activity editor = edit("Email");
        AppHost.type(editor, R.id.mx_edit_account_item_value, "not-an-address");
        AppHost.click(editor, R.id.mx_edit_account_item_save);
        // The toast carries the server's refusal text word for word; the editor stays open and the
        // stored email keeps its old value.
        AppHost.await(() -> "The e-mail address is not valid".equals(AppHost.lastToast()));
        assertFalse(editor.isFinishing());
        assertEquals("zhangsan@welbefen.example", server.account("zhangsan").getString("email"));
    }

    @Test
    public void myQrCardShowsTheServersCode() throws Exception {
        ViewGroup rows = (ViewGroup) me.findViewById(R.id.detail_content_container);
        // Clicks every row labelled "My QR card"; the loop does not stop at the first match.
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView name = (TextView) rows.getChildAt(i).findViewById(R.id.item_name);
            if (name != null && "My QR card".equals(name.getText().toString())) {
                rows.getChildAt(i).findViewById(R.id.item_container).performClick();
            }
        }
        Activity qr = AppHost.next(me);
        android.widget.ImageView image = (android.widget.ImageView) qr.findViewById(R.id.user_qr_image);
        // The code image is set after the screen opens, so the test waits for a bitmap drawable
        // and then expects a width of 200.
        AppHost.await(() -> image.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
        assertEquals(200, ((android.graphics.drawable.BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        assertEquals("Zhang San", ((TextView) qr.findViewById(R.id.user_name)).getText().toString());
        assertEquals("http://127.0.0.1/qr_add_friend/add?user_id=101", server.area(ContactsArea.class).friendQrLink(101));
    }
}
