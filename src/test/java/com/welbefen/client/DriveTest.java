/*
 * Drives the cloud drive plug-in (Pan) and its PanMainActivity against the server's DriveArea,
 * logged in as zhangsan, whose drive the checks address as u101. startDrive runs the plug-in's
 * init, waits for its first sync to fill the local store, then starts the screen and refreshes it
 * until Documents shows; openDocuments goes one level down into Documents. The static helpers find
 * rows by their text, open a row's menu, pick an item in the latest dialog or fill its field, and
 * idle the main looper so each effect is shown. Each test acts on a screen, then checks the list
 * rows and the server's items and stored bytes.
 */
package com.welbefen.client;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import com.welbefen.kit.api.bean.MXAppInfo;
import com.welbefen.kit.internal.pan.activity.PanMainActivity;
import com.welbefen.kit.plugin.android.pan.Pan;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.DriveArea;
import server.StandInServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The cloud drive (P1-P9), opened as the app center opens its Pan app. */
@RunWith(RobolectricTestRunner.class)
public class DriveTest {

    private StandInServer server;
    /**
     * Server-side drive: find looks up an item by owner, parent and name, item gets one by id, and
     * bytes returns a stored file's content.
     */
    private DriveArea drive;
    private Activity main;

    @Before
    public void setUp() throws Exception {
        server = AppHost.server();
        drive = server.area(DriveArea.class);
        main = AppHost.login("zhangsan", "zs123456");
    }

    /** Lets the drive's background work (syncs, uploads) finish and post its results while this test's user is in. */
    @org.junit.After
    public void settle() throws Exception {
        // Runs after every test, so background drive work ends while this test's user is still
        // logged in.
        OfficeSettle.settle();
    }

    /** The app center's Pan app: the plug-in is initialised (its first sync), then started with no parameters. */
    private PanMainActivity openDrive() throws Exception {
        // A null params string starts the drive the way the app center does.
        return startDrive(null);
    }

    /** The Pan plug-in started with the parameters a caller gives it (null: as the app center does), after its init. */
    private PanMainActivity startDrive(String params) throws Exception {
        // A new plug-in object each time; its init starts the first sync, which writes into the
        // Pan content provider.
        Pan pan = new Pan();
        pan.init(main);
        // URI of the drive's local store; any row there means the first sync has written
        // something.
        android.net.Uri store = com.welbefen.kit.internal.pan.db.PanStoreContract.PanEntry.getPanStoreUri(main);
        // the init's sync ends (or, on a loaded machine, fails: the screen's refresh below syncs again) first
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // The cursor is closed by try-with-resources on every poll; a null cursor counts as
            // not ready.
            try (android.database.Cursor c = main.getContentResolver().query(store, null, null, null, null)) {
                if (c != null && c.getCount() > 0) {
                    break;
                }
            }
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // start is given an app info with only its name set.
        MXAppInfo app = new MXAppInfo();
        app.setName("Cloud drive");
        pan.start(main, app, null, params);
        // pan.start launches the screen from main, and AppHost.next hands back that activity.
        PanMainActivity screen = (PanMainActivity) AppHost.next(main);
        // The refresh syncs again in case the init's sync did not finish; Documents showing marks
        // the list as loaded.
        screen.onRefresh();
        AppHost.await(() -> AppHost.texts(screen).contains("Documents"));
        return screen;
    }

    /**
     * The Apps tab opened: the user's apps, the drive among them (its cloud_drive:// link), are known, and the tab's
     * background install of the Forms plug-in has ended (its grid reloads then).
     */
    private void openAppsTab() {
        AppCenterHost.freeStorage(); // the device has room for the tab's plug-in install
        AppCenterHost.openTab(main, "appcenter");
        int me = com.welbefen.kit.internal.common.cache.MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity().getId();
        AppHost.await(() -> com.welbefen.kit.internal.common.cache.MXCacheManager.getInstance()
                .getAppConfigByScheme("cloud_drive://", me) != null);
        AppHost.await(() -> com.welbefen.kit.ui.appcenter.internal.AppcenterUtils.getAPPVsrsionCode(main, "forms") == 2);
        // Settles the app center's remaining work before the test goes on.
        AppCenterHost.settle();
    }

    /** Taps the list row showing a name. */
    static void tapRow(Activity screen, String name) {
        // Only the rows laid out as children are searched, so a row scrolled out of view is not
        // found.
        ListView list = (ListView) screen.findViewById(R.id.pan_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (textsOf(row).contains(name)) {
                // Child i maps to adapter position getFirstVisiblePosition() + i; the click passes
                // that position and its item id, as a tap on the row would.
                list.performItemClick(row, list.getFirstVisiblePosition() + i, list.getItemIdAtPosition(list.getFirstVisiblePosition() + i));
                return;
            }
        }
        // The message includes all the screen's text, to show which rows were there.
        throw new AssertionError("no row " + name + " in " + AppHost.texts(screen));
    }


    /** The latest dialog, shown. */
    static Dialog dialog() {
        // Fails if no dialog has been shown or if the latest one is no longer showing.
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", d);
        assertTrue(d.isShowing());
        return d;
    }

    /**
     * Depth-first search that checks the root itself first and returns the first view of the given
     * type, or null if there is none.
     */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Picks the item of the latest (MXDialog item list) dialog that reads text. */
    static void choose(String text) {
        // The item list is the first ListView in the dialog's view tree.
        ListView list = find(dialog().getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are matched by the string form of the adapter's data, not by row views, so
            // items outside the visible rows can be picked too.
            if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                // No row view is passed; the click carries position i and i as its id.
                list.performItemClick(null, i, i);
                // Idles the main looper so whatever the choice opens, often another dialog or a
                // screen, is shown before returning.
                org.robolectric.shadows.ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no item " + text);
    }

    /** Types into the latest dialog's field and presses its positive button. */
    static void answer(String text) {
        Dialog d = dialog();
        android.widget.EditText field = find(d.getWindow().getDecorView(), android.widget.EditText.class);
        // A null text leaves the field as it is, for dialogs such as the delete confirmation that
        // only need OK.
        if (text != null) {
            field.setText(text);
        }
        // dialog_ok is the positive button of these dialogs.
        d.getWindow().getDecorView().findViewById(R.id.dialog_ok).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    /** Opens a row's operations (its "more" button). */
    static void rowMenu(Activity screen, String name) {
        ListView list = (ListView) screen.findViewById(R.id.pan_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Unlike tapRow, the name has to end one of the row's texts, so a row whose text only
            // starts with it, such as plan.txt.bak, is not picked.
            if (textsOf(row).contains(name + "\n")) {
                row.findViewById(R.id.mx_pan_item_more).performClick();
                org.robolectric.shadows.ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** The names the list shows, top to bottom. */
    static java.util.List<String> rows(Activity screen) {
        ListView list = (ListView) screen.findViewById(R.id.pan_list);
        java.util.List<String> names = new java.util.ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Child views with no name view add nothing, so the list holds file and folder names
            // only.
            android.widget.TextView name = list.getChildAt(i).findViewById(R.id.mx_pan_item_name);
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    private PanMainActivity openDocuments() throws Exception {
        PanMainActivity screen = openDrive();
        tapRow(screen, "Documents");
        // The folder's contents arrive asynchronously; plan.txt showing means Documents has
        // loaded.
        AppHost.await(() -> rows(screen).contains("plan.txt"));
        return screen;
    }

    /**
     * Concatenates the text of every TextView in the tree, depth first, each followed by a
     * newline; rowMenu relies on that newline.
     */
    static String textsOf(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof android.widget.TextView) {
            out.append(((android.widget.TextView) view).getText()).append('\n');
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                out.append(textsOf(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    @Test
    public void browseTheDriveAndOpenAFolder() throws Exception {
        PanMainActivity screen = openDrive();
        tapRow(screen, "Documents");
        AppHost.await(() -> AppHost.texts(screen).contains("plan.txt"));
        assertTrue(AppHost.texts(screen).contains("budget.csv"));
    }

    @Test
    public void sortByNameOrTimeAndSearchByName() throws Exception {
        PanMainActivity screen = openDocuments();
        // The default order is by name, so budget.csv comes before plan.txt.
        assertEquals(java.util.Arrays.asList("budget.csv", "plan.txt"), rows(screen));
        AppHost.click(screen, R.id.sort_btn);
        choose(AppHost.string(R.string.mx_pan_sort_by_time_asc));
        // Sorting by time ascending moves plan.txt to the top, so the drive's data must date it
        // before budget.csv.
        AppHost.await(() -> rows(screen).indexOf("plan.txt") == 0);
        assertEquals(java.util.Arrays.asList("plan.txt", "budget.csv"), rows(screen));

        // The title's left button goes up to the top folder before the search starts there.
        AppHost.click(screen, R.id.pan_title_left_button);
        AppHost.await(() -> rows(screen).contains("Documents"));
        AppHost.click(screen, R.id.search_btn);
        AppHost.type(screen, R.id.search_input, "budg");
        // A search from the top level still finds budget.csv inside Documents, and nothing else.
        AppHost.await(() -> rows(screen).equals(java.util.Collections.singletonList("budget.csv")));
        AppHost.type(screen, R.id.search_input, "nothing-like-this");
        // A key that matches nothing leaves the list empty.
        AppHost.await(() -> rows(screen).isEmpty());
    }

    @Test
    public void backLeavesAFolderOpenedFromTheResultsOfAnEarlierSearch() throws Exception {
        PanMainActivity screen = openDrive();
        AppHost.click(screen, R.id.search_btn);
        AppHost.type(screen, R.id.search_input, "Docu");
        AppHost.await(() -> rows(screen).equals(java.util.Collections.singletonList("Documents")));
        tapRow(screen, "Documents");
        AppHost.await(() -> rows(screen).contains("plan.txt"));
        AppHost.type(screen, R.id.search_input, "budg");
        // The second search runs inside the folder that was opened from the first search's
        // results.
        AppHost.await(() -> rows(screen).equals(java.util.Collections.singletonList("budget.csv")));

        // Back from there must still reach the top level, where Documents is listed.
        AppHost.click(screen, R.id.pan_title_left_button);
        AppHost.await(() -> rows(screen).contains("Documents"));
    }

    @Test
    public void createAFolder() throws Exception {
        PanMainActivity screen = openDrive();
        AppHost.click(screen, R.id.add_btn);
        // choose picks the new folder item from the add menu, and answer types the name and
        // presses OK.
        choose(AppHost.string(R.string.mx_pan_create_new_files));
        answer("Reports");
        AppHost.await(() -> rows(screen).contains("Reports"));
        // find takes owner, parent id and name; parent 0 is the top folder.
        com.alibaba.fastjson.JSONObject folder = drive.find("u101", 0, "Reports");
        assertEquals("dir", folder.getString("type"));
    }

    @Test
    public void aFolderNeedsANameNotYetTaken() throws Exception {
        PanMainActivity screen = openDrive();
        AppHost.click(screen, R.id.add_btn);
        choose(AppHost.string(R.string.mx_pan_create_new_files));
        answer("Documents");
        // Documents already exists at the top level, so the create is refused and the app shows
        // this toast.
        AppHost.await(() -> "A file or folder of that name is already there".equals(AppHost.lastToast()));
        AppHost.click(screen, R.id.add_btn);
        choose(AppHost.string(R.string.mx_pan_create_new_files));
        Dialog blank = dialog();
        // A name of spaces only must keep OK disabled, so the dialog cannot be sent.
        find(blank.getWindow().getDecorView(), android.widget.EditText.class).setText("  ");
        assertTrue(!blank.getWindow().getDecorView().findViewById(R.id.dialog_ok).isEnabled());
        // Neither the list nor the server gains a second Documents.
        assertEquals(rows(screen).toString(), 1, java.util.Collections.frequency(rows(screen), "Documents"));
        assertEquals(1, drive.items().stream().filter(i -> "Documents".equals(i.getString("name"))).count());
    }

    @Test
    public void renameAndDeleteAFile() throws Exception {
        PanMainActivity screen = openDocuments();
        rowMenu(screen, "plan.txt");
        choose(AppHost.string(R.string.mx_pan_op_rename));
        // Renaming plan.txt (item 2) to a name already in the folder is refused, and item 2 keeps
        // its name.
        answer("budget.csv");
        AppHost.await(() -> "A file or folder of that name is already there".equals(AppHost.lastToast()));
        assertEquals("plan.txt", drive.item(2).getString("name"));
        rowMenu(screen, "plan.txt");
        choose(AppHost.string(R.string.mx_pan_op_rename));
        answer("plan-2027.txt");
        AppHost.await(() -> rows(screen).contains("plan-2027.txt"));
        assertEquals("plan-2027.txt", drive.item(2).getString("name"));

        rowMenu(screen, "budget.csv");
        choose(AppHost.string(R.string.mx_pan_op_delete));
        // Delete needs only the confirmation's OK, so no text is typed.
        answer(null);
        AppHost.await(() -> !rows(screen).contains("budget.csv"));
        // Item 3, budget.csv, is gone from the server.
        assertEquals(null, drive.item(3));
        assertEquals(java.util.Collections.singletonList("plan-2027.txt"), rows(screen));
    }

    @Test
    public void moveAFileToTheTopFolderThenRenameAnother() throws Exception {
        PanMainActivity screen = openDocuments();
        rowMenu(screen, "plan.txt");
        choose(AppHost.string(R.string.mx_pan_op_move));
        // Move opens a second PanMainActivity as a folder picker, starting in the file's own
        // folder.
        PanMainActivity picker = (PanMainActivity) AppHost.next(screen);
        AppHost.await(() -> rows(picker).contains("budget.csv"));
        // The picker goes up to the top folder, and its save button moves the file there.
        AppHost.click(picker, R.id.pan_title_left_button);
        AppHost.await(() -> rows(picker).contains("Documents"));
        AppHost.click(picker, R.id.tv_pan_main_option_move_save);
        AppHost.await(picker::isFinishing);
        // Parent 0 is the top folder, so item 2 has been moved out of Documents.
        assertEquals(0, drive.item(2).getLongValue("parent"));
        // The first screen is resumed by hand, as it would be when the picker closes, so it
        // reloads and drops plan.txt.
        org.robolectric.shadows.ShadowInstrumentation.getInstrumentation().callActivityOnResume(screen);
        AppHost.await(() -> !rows(screen).contains("plan.txt"));
        // back on the first screen, a rename shows there
        rowMenu(screen, "budget.csv");
        choose(AppHost.string(R.string.mx_pan_op_rename));
        answer("budget-2027.csv");
        AppHost.await(() -> rows(screen).contains("budget-2027.csv"));
    }

    @Test
    public void sharedGroupFoldersShowTheGroupsFiles() throws Exception {
        PanMainActivity screen = openDrive();
        // file_sharing_layout switches the list to the shared group folders.
        AppHost.click(screen, R.id.file_sharing_layout);
        AppHost.await(() -> rows(screen).contains("Project team"));
        tapRow(screen, "Project team");
        AppHost.await(() -> rows(screen).contains("minutes.txt"));
    }

    /**
     * Writes a UTF-8 text file into the app's cache dir, ready to be picked for upload.
     */
    private java.io.File localFile(String name, String text) throws Exception {
        java.io.File f = new java.io.File(main.getCacheDir(), name);
        java.nio.file.Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    /** What the file picker hands back for one picked plain file. */
    private static android.content.Intent picked(java.io.File f) {
        // Each list holds one entry for the single file, and the last argument is its length.
        com.welbefen.kit.internal.filepicker.FilePickerParcelObject picked =
                new com.welbefen.kit.internal.filepicker.FilePickerParcelObject(
                        java.util.Collections.singletonList(f.getAbsolutePath()), java.util.Collections.singletonList(f.getName()),
                        java.util.Collections.singletonList("file"), java.util.Collections.singletonList((String) null),
                        new boolean[]{false}, new boolean[]{false}, 1, null, f.length());
        android.content.Intent data = new android.content.Intent();
        // The object is stored under its class's canonical name as the extra's key.
        data.putExtra(com.welbefen.kit.internal.filepicker.FilePickerParcelObject.class.getCanonicalName(), picked);
        return data;
    }

    private void pickToUpload(PanMainActivity screen, java.io.File f) {
        AppHost.click(screen, R.id.add_btn);
        choose(AppHost.string(R.string.mx_pan_upload_files));
        // The upload item asks the file picker for a result; the test checks which screen was
        // asked and answers in its place with RESULT_OK.
        org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(com.welbefen.kit.internal.filepicker.FilePickerActivity.class.getName(), asked.intent.getComponent().getClassName());
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, picked(f));
    }

    @Test
    public void aRefreshBringsWhatAnotherMemberAddedToTheGroup() throws Exception {
        PanMainActivity screen = openDrive();
        AppHost.click(screen, R.id.file_sharing_layout);
        AppHost.await(() -> rows(screen).contains("Project team"));
        tapRow(screen, "Project team");
        AppHost.await(() -> rows(screen).contains("minutes.txt"));
        // lisi, a member, makes a folder in the group from her app
        java.net.HttpURLConnection http = (java.net.HttpURLConnection) new java.net.URL(
                AppHost.string(R.string.client_conf_http_host) + "/api/v2/pan/createDir").openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        // lisi creates a folder directly on the server with her own token, so zhangsan's app
        // learns of it only through a sync.
        http.setRequestProperty("Authorization", "Bearer " + server.tokenAnswer(server.account("lisi")).getString("access_token"));
        http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // Parent 4 is the group folder opened above, the one the next refresh must show Drafts in.
        http.getOutputStream().write("parent=4&name=Drafts".getBytes("UTF-8"));
        // 200 means the server accepted the new folder before the app refreshes.
        assertEquals(200, http.getResponseCode());

        screen.onRefresh(); // pulled down: the incremental sync
        AppHost.await(() -> rows(screen).contains("Drafts"));
        // The incremental sync adds Drafts without dropping the group's existing file.
        assertTrue(rows(screen).contains("minutes.txt"));
    }

    @Test
    public void uploadAPickedFileIntoAFolder() throws Exception {
        PanMainActivity screen = openDocuments();
        java.io.File f = localFile("notes.txt", "Notes from the meeting\n");
        pickToUpload(screen, f);
        // Uploaded into Documents, which is parent 1 on the server.
        AppHost.await(() -> drive.find("u101", 1, "notes.txt") != null);
        AppHost.await(() -> rows(screen).contains("notes.txt"));
        // The server's stored bytes must equal the local file's exactly.
        assertArrayEquals(java.nio.file.Files.readAllBytes(f.toPath()), drive.bytes(drive.find("u101", 1, "notes.txt").getLongValue("fid")));
    }

    @Test
    public void aFileOverTheSizeLimitIsNotUploaded() throws Exception {
        PanMainActivity screen = openDocuments();
        java.io.File big = new java.io.File(main.getCacheDir(), "huge.iso");
        try (java.io.RandomAccessFile out = new java.io.RandomAccessFile(big, "rw")) {
            // setLength makes the file 51 MB without writing its content, one MB over the 50 MB
            // the toast names.
            out.setLength(51L * 1024 * 1024);
        }
        pickToUpload(screen, big);
        // The oversize toast is formatted with the limit in MB and is checked right after picking,
        // so the file is refused before any upload.
        assertEquals(String.format(AppHost.string(R.string.mx_attachement_oversize), 50), AppHost.lastToast());
        assertTrue(!rows(screen).contains("huge.iso"));
        assertEquals(null, drive.find("u101", 1, "huge.iso"));
        // Deleted so the large file does not stay in the cache dir for later tests.
        big.delete();
    }

    @Test
    public void previewDownloadAndOpenAFile() throws Exception {
        PanMainActivity screen = openDocuments();
        tapRow(screen, "plan.txt");
        // Preview starts the web screen; the URL it carries is fetched directly to check the
        // file's content.
        choose(AppHost.string(R.string.mx_pan_preview));
        AppHost.await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        android.content.Intent web = shadowOf(screen).getNextStartedActivity();
        java.net.URLConnection page = new java.net.URL(web.getStringExtra("MXKIT_WEB_LAUNCH_URL")).openConnection();
        assertTrue(new String(page.getInputStream().readAllBytes(), "UTF-8").contains("Quarter plan"));

        // the device's free space, as the host reports it
        org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        tapRow(screen, "plan.txt");
        // The download goes to the SD card folder under panfiles, following the drive path
        // Documents/plan.txt.
        choose(AppHost.string(R.string.mx_pan_download));
        java.io.File local = new java.io.File(com.welbefen.kit.MXKit.getInstance().getKitConfiguration().getSdCardFolder()
                + "/panfiles/Documents/plan.txt");
        // The download counts as done once the local file has the server's length; then the bytes
        // are compared.
        AppHost.await(() -> local.length() == drive.bytes(2).length);
        assertArrayEquals(drive.bytes(2), java.nio.file.Files.readAllBytes(local.toPath()));
        // Tapping a file already downloaded starts an ACTION_VIEW screen directly, with no item
        // menu to choose from.
        tapRow(screen, "plan.txt");
        AppHost.await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        android.content.Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_VIEW, open.getAction());
    }

    @Test
    public void sendADriveFileToAChat() throws Exception {
        // Started with conversation_id=7, tapping a file asks for confirmation, and OK sends it to
        // that chat and closes the drive.
        PanMainActivity screen = startDrive("conversation_id=7");
        tapRow(screen, "Documents");
        AppHost.await(() -> rows(screen).contains("plan.txt"));
        tapRow(screen, "plan.txt");
        answer(null);
        AppHost.await(screen::isFinishing);
        java.util.List<com.alibaba.fastjson.JSONObject> sent = server.area(server.ChatArea.class).messages(7);
        // Exactly one message in chat 7, with plan.txt as its first attachment.
        assertEquals(1, sent.size());
        assertEquals("plan.txt", sent.get(0).getJSONArray("attachments").getJSONObject(0).getString("name"));
    }

    @Test
    public void saveAChatFileIntoTheDrive() throws Exception {
        // A file stored by zhangsan's chat upload; its id is what launchCloudDriveApp takes.
        com.alibaba.fastjson.JSONObject chatFile = server.area(server.UploadArea.class)
                .storeFile(server.account("zhangsan"), "notes.txt", new byte[]{4, 5, 6});
        openAppsTab();
        // what a chat file's or the image viewer's "save to the drive" calls
        com.welbefen.kit.ui.appcenter.internal.UrlAppLaunchHelper.getInstance().launchCloudDriveApp(main, chatFile.getIntValue("id"));
        PanMainActivity screen = (PanMainActivity) AppHost.next(main);
        // The screen opens at the top folder, and its save button stores the chat file there, so
        // the file is looked up with parent 0.
        AppHost.click(screen, R.id.tv_pan_main_option_move_save);
        AppHost.await(screen::isFinishing);
        assertEquals(AppHost.string(R.string.mx_pan_save_toast_text), AppHost.lastToast());
        assertArrayEquals(new byte[]{4, 5, 6}, drive.bytes(drive.find("u101", 0, "notes.txt").getLongValue("fid")));
    }

    @Test
    public void aWebPagesFileSavedToTheDriveTellsItsCaller() throws Exception {
        java.io.File f = localFile("page.txt", "saved from a page");
        com.welbefen.kit.internal.pan.object.SavePanFileInfo info = new com.welbefen.kit.internal.pan.object.SavePanFileInfo();
        info.setFileName("page.txt");
        info.setFileType("file");
        info.setFilePath(f.getAbsolutePath());
        // The uniqueness key is what the finish listener reports back, checked below to match this
        // save.
        info.setUniqueness("saveFile2Cloud-1");
        java.util.ArrayList<com.welbefen.kit.internal.pan.object.SavePanFileInfo> files = new java.util.ArrayList<>();
        files.add(info);
        final com.welbefen.kit.internal.pan.object.PanUploadFinishInfo[] heard = new com.welbefen.kit.internal.pan.object.PanUploadFinishInfo[1];
        // as the web plug-in's save-to-cloud starts the drive
        android.content.Intent intent = new android.content.Intent(main, PanMainActivity.class);
        intent.putExtra("save_to_pan", true);
        intent.putExtra("savePanResKey", files);
        intent.putExtra("saveAfterFinish", false);
        // The listener is registered before the screen starts, so this upload's finish is not
        // missed.
        com.welbefen.kit.internal.pan.PanUploadQueue.getInstance().addUploadFinishListener(done -> heard[0] = done);
        PanMainActivity screen = (PanMainActivity) AppHost.start(intent);
        screen.onRefresh();
        AppHost.await(() -> rows(screen).contains("Documents"));
        // Saving at the top level uploads the page's file there.
        AppHost.click(screen, R.id.tv_pan_main_option_move_save);
        AppHost.await(() -> heard[0] != null);
        assertTrue(!heard[0].isError());
        assertEquals("saveFile2Cloud-1", heard[0].getUniqueness());
        assertEquals("saved from a page", new String(drive.bytes(drive.find("u101", 0, "page.txt").getLongValue("fid")), "UTF-8"));
    }

    @Test
    public void aWebPagePicksADriveFile() throws Exception {
        openAppsTab(); // the page's chooser offers the drive among the user's apps
        android.content.Intent web = new android.content.Intent(main, com.welbefen.kit.plugin.web.MXWebActivity.class);
        web.putExtra("MXKIT_WEB_LAUNCH_URL", AppHost.string(R.string.client_conf_http_host) + "/web/h5/notes/index.html");
        WebPage page = new WebPage(AppHost.start(web));
        page.load();
        // exec calls chooseFile on the page's MXCommon bridge, and the returned value is used
        // later to read the page's answer.
        String call = page.exec("MXCommon", "chooseFile", "[1, [\"camera\", \"album\", \"file\", \"cloud\"]]");
        // The cloud drive is picked among the chooser's sources.
        choose(AppHost.string(R.string.mx_dialog_option_from_cloud_drive));
        // The drive screen the web screen asked for is started by hand from the captured intent.
        android.content.Intent started = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        PanMainActivity picker = (PanMainActivity) AppHost.start(started);
        picker.onRefresh();
        AppHost.await(() -> rows(picker).contains("Documents"));
        OfficeSettle.idle(); // the drive's syncs have ended: the list stays as shown
        tapRow(picker, "Documents");
        AppHost.await(() -> rows(picker).contains("plan.txt"));
        OfficeSettle.idle();
        tapRow(picker, "plan.txt");
        // OK confirms the pick and the picker finishes with its result set.
        answer(null);
        AppHost.await(picker::isFinishing);
        // The picker's result code and data are handed back to the web screen by hand.
        shadowOf(page.activity).receiveResult(started, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        String answer = page.result(call);
        // the page hears the drive's file: its size, and its name (a copy in the download folder) or, where no
        // copy can be made there, the drive's download address of it
        assertTrue(answer, answer.contains(",true,1,")
                && answer.contains("\\\"size\\\":\\\"" + drive.item(2).getLongValue("size") + "\\\"")
                && (answer.contains("\\\"name\\\":\\\"plan.txt\\\"") || answer.contains("pan\\\\\\/download?fid=2&")));
    }

    @Test
    public void uploadAnAlbumPhotoAndVideo() throws Exception {
        PanMainActivity screen = openDrive();
        java.io.File photo = new java.io.File(main.getCacheDir(), "beach.jpg");
        // A small photo file in the cache dir for the gallery result to point at.
        java.nio.file.Files.write(photo.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 0, 1, 2});
        AppHost.click(screen, R.id.add_btn);
        // The album item opens a second menu offering photos or videos.
        choose(AppHost.string(R.string.mx_pan_upload_files_from_album));
        // the device's storage, mounted as the host reports it
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        choose(AppHost.string(R.string.mx_pan_upload_photos));
        org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(com.welbefen.kit.internal.common.GalleryActivity.class.getName(), asked.intent.getComponent().getClassName());
        android.content.Intent chosen = new android.content.Intent();
        chosen.putExtra("all_path", new String[]{photo.getAbsolutePath()});
        chosen.putExtra("IS_ORIGN_IMAGE_ENABLE", true);
        // The gallery's answer lists the picked paths under all_path.
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, chosen);
        // Album uploads land in the top folder, parent 0.
        AppHost.await(() -> drive.find("u101", 0, "beach.jpg") != null);
        AppHost.await(() -> rows(screen).contains("beach.jpg"));
        assertArrayEquals(java.nio.file.Files.readAllBytes(photo.toPath()), drive.bytes(drive.find("u101", 0, "beach.jpg").getLongValue("fid")));

        java.io.File video = new java.io.File(main.getCacheDir(), "trip.mp4");
        java.nio.file.Files.write(video.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        AppHost.click(screen, R.id.add_btn);
        choose(AppHost.string(R.string.mx_pan_upload_files_from_album));
        choose(AppHost.string(R.string.mx_pan_upload_videos));
        asked = shadowOf(screen).getNextStartedActivityForResult();
        // The videos item asks VideoActivity, not the gallery, for its result.
        assertEquals(com.welbefen.kit.internal.common.VideoActivity.class.getName(), asked.intent.getComponent().getClassName());
        chosen = new android.content.Intent();
        chosen.putExtra("all_path", new String[]{video.getAbsolutePath()});
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, chosen);
        AppHost.await(() -> drive.find("u101", 0, "trip.mp4") != null);
        AppHost.await(() -> rows(screen).contains("trip.mp4"));
    }

    @Test
    public void uploadAPhotoTakenWithTheCamera() throws Exception {
        PanMainActivity screen = openDrive();
        // the device: a camera app, the camera permission granted, storage mounted
        android.content.pm.ResolveInfo camera = new android.content.pm.ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        // A camera app is registered for ACTION_IMAGE_CAPTURE, so the screen has something to
        // start.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new android.content.Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE), camera);
        shadowOf(main.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        AppHost.click(screen, R.id.add_btn);
        choose(AppHost.string(R.string.mx_pan_upload_files_from_camera));
        org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, asked.intent.getAction());
        // the camera writes its picture where it was asked to
        android.net.Uri out = asked.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        // A 40 by 30 RGB image is written as a JPEG where EXTRA_OUTPUT points, as a camera would.
        java.awt.image.BufferedImage picture = new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB);
        javax.imageio.ImageIO.write(picture, "jpg", new java.io.File(out.getPath()));
        // The item count is taken before the upload, so the new item is found at index before.
        int before = drive.items().size();
        // The camera answers with no data intent; the picture is already at the output path.
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, null);
        AppHost.await(() -> drive.items().size() == before + 1);
        com.alibaba.fastjson.JSONObject taken = drive.items().get(before);
        // The app names the uploaded picture itself, so only its .jpg ending is checked.
        assertTrue(taken.getString("name").endsWith(".jpg"));
        AppHost.await(() -> rows(screen).contains(taken.getString("name")));
    }

    @Test
    public void forwardAFileToAPersonPicked() throws Exception {
        PanMainActivity screen = openDocuments();
        rowMenu(screen, "plan.txt");
        choose(AppHost.string(R.string.mx_pan_op_forward));
        android.content.Intent picker = shadowOf(screen).getNextStartedActivity();
        assertEquals(com.welbefen.kit.internal.im.ConversationSelecterActivity.class.getName(), picker.getComponent().getClassName());
        // Forward opens the conversation selector in pan-forward mode for file 2.
        assertTrue(picker.getBooleanExtra("pan_forward", false));
        assertEquals(2L, picker.getLongExtra("file_id", 0));
        // the selector sends it to the person picked there (lisi, user 102), as it calls the drive service
        final Object[] answer = new Object[1];
        // sendToChat is called as the selector would call it, with file 2 and user 102 as the
        // person picked.
        new com.welbefen.kit.internal.core.service.PanService().sendToChat(2L, "102", true,
                new com.welbefen.kit.internal.core.service.WBViewCallBack(screen) {
                    @Override
                    public void success(Object o) {
                        answer[0] = o;
                    }
                });
        AppHost.await(() -> answer[0] != null);
        // The test addresses the chat of users 101 and 102 as 101 * 100000 + 102, that is
        // 10100102.
        java.util.List<com.alibaba.fastjson.JSONObject> sent = server.area(server.ChatArea.class).messages(101 * 100000 + 102);
        assertEquals("plan.txt", sent.get(0).getJSONArray("attachments").getJSONObject(0).getString("name"));
        // The answer's first reference is parsed as a conversation, and its interlocutor must be
        // 102.
        com.welbefen.kit.internal.common.bean.im.Conversation chat = new com.welbefen.kit.internal.common.parser.ConversationParser()
                .parseConversation(screen, ((com.alibaba.fastjson.JSONObject) answer[0]).getJSONArray("references").getJSONObject(0));
        assertEquals("102", chat.getInterlocutor_user_ids());
    }
}
