package com.welbefen.client;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.widget.CheckBox;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.internal.common.OnlineFileActivity;
import com.welbefen.kit.internal.common.util.FileQueryType;
import com.welbefen.kit.internal.screenlock.FingerPrintIdentifyActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

import server.ChatArea;
import server.StandInServer;
import server.UploadArea;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** More of the features area's jobs: the fingerprint lock asked for on return, online files, the mini-app loading screen. */
@RunWith(RobolectricTestRunner.class)
public class FeaturesMoreTest {

    private StandInServer server;

    private Activity main;

    @Before
    public void setUp() throws Exception {
        server = AppHost.server();
        main = AppHost.login("zhangsan", "zs123456");
    }

    /** Lets the app's requests in flight end before the next test resets the stand-in server. */
    @After
    public void settle() throws Exception {
        CircleScreens.settle();
    }

    /** The device's fingerprint reader with one finger enrolled; each touch is the test's to accept or refuse. */
    static ShadowFingerprintManager reader(Activity activity) {
        // Extracting the shadow of the activity's own FingerprintManager means the test drives the
        // same reader that the app authenticates with.
        ShadowFingerprintManager finger = org.robolectric.shadow.api.Shadow.extract(
                activity.getSystemService(FingerprintManager.class));
        finger.setIsHardwareDetected(true);
        // One enrolled finger lets the lock be turned on; a later test sets enrolled fingerprints
        // to false to reach the no-finger path.
        finger.setDefaultFingerprints(1);
        return finger;
    }

    /** Turns the fingerprint lock on in the Me tab's lock settings with an accepted finger; the settings screen. */
    static Activity fingerprintOn(Activity main, ShadowFingerprintManager finger) throws Exception {
        Activity settings = CommonScreensTest.openRow(main, R.id.setting_gesture);
        AppHost.click(settings, R.id.fingerprint_item);
        // Clicking the fingerprint item opens the app's prompt with a reader session; accepting
        // the touch should close that prompt, which the wait below checks.
        finger.authenticationSucceeds();
        AppHost.await(() -> !ShadowDialog.getLatestDialog().isShowing());
        return settings;
    }

    /** The app goes to the background for longer than the lock allows and comes back to the screen; the lock it shows. */
    static Activity awayAndBack(Activity screen) throws Exception {
        // getNextStartedActivity removes each started activity as it returns it, so the empty loop
        // drains them all and leaves nextFrom below to find only the lock.
        while (org.robolectric.Shadows.shadowOf(screen).getNextStartedActivity() != null) {
            // screens started before (the pattern-setup screen) are not the lock's
        }
        AppHost.home();
        // Six minutes of main-looper time is more than the lock's allowed away time, so coming
        // back through back starts a lock screen.
        ShadowLooper.idleMainLooper(6, TimeUnit.MINUTES);
        AppHost.back(screen);
        return CommonScreensTest.nextFrom(screen);
    }

    static boolean switchOn(Activity settings) {
        return ((CheckBox) settings.findViewById(R.id.fingerprint_switch)).isChecked();
    }

    @Test
    public void fingerprintLockAsksForTheFingerOnReturnAndAnAcceptedOneUnlocks() throws Exception {
        ShadowFingerprintManager finger = reader(main);
        Activity settings = fingerprintOn(main, finger);
        assertTrue(switchOn(settings));

        Activity lock = awayAndBack(settings);
        assertTrue(lock instanceof FingerPrintIdentifyActivity);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        // A refused touch should show the not-match tip and leave the lock open; only the accepted
        // touch after it finishes the lock.
        finger.authenticationFails();
        ShadowLooper.idleMainLooper();
        assertTrue(AppHost.texts(lock).contains(AppHost.string(R.string.mx_finger_dialog_tip_notmatch)));
        assertFalse(lock.isFinishing());
        finger.authenticationSucceeds();
        AppHost.await(lock::isFinishing);
        // The prompt closes along with the lock, and the switch stays on, so unlocking does not
        // turn the setting off.
        assertFalse(ask.isShowing());
        assertTrue(switchOn(settings));
    }

    @Test
    public void aChatNotificationTappedBehindTheFingerprintLockOpensTheChatOnceUnlocked() throws Exception {
        ShadowFingerprintManager finger = reader(main);
        Activity settings = fingerprintOn(main, finger);
        // The last of the chat area's messages under 1 is taken as the newest, and the push
        // payload below carries its id.
        List<JSONObject> sent = server.area(ChatArea.class).messages(1);
        JSONObject newest = sent.get(sent.size() - 1);
        // This waits until the client has stored that message locally for user 101, so the push
        // can resolve it to a chat.
        AppHost.await(() -> MXUIEngine.getInstance().getChatManager().getConversationMessageById(main, newest.getString("id"), 101) != null);
        Activity lock = awayAndBack(settings);
        // HMS hands the app the tap on the chat's notification: the app starts again and asks for the finger
        main.sendBroadcast(new Intent("com.huawei.intent.action.PUSH").setPackage(main.getPackageName())
                .putExtra("pushMsg", "[{\"mId\":\"" + newest.getString("id") + "\"}]"));
        // The push restarts the app through two screens from main, and the screen after them must
        // be the fingerprint lock again.
        Activity again = CommonScreensTest.nextFrom(AppHost.next(AppHost.next(main)), lock);
        assertTrue(again instanceof FingerPrintIdentifyActivity);
        finger.authenticationSucceeds();
        // Once the finger is accepted, the lock goes on to the chat screen, whose list must show
        // the newest message's body.
        ListView messages = (ListView) CommonScreensTest.nextFrom(again).findViewById(R.id.conversation_message_list);
        AppHost.await(() -> ChatScreens.shown(messages).contains(newest.getString("body")));
    }

    /** The reader gives up after too many refused fingers (the device's lockout), as the platform reports it. */
    static void lockedOut() throws Exception {
        // The lockout error is delivered straight to the pending session's callback, as the
        // platform reports it; one second of looper time lets the app show the error text.
        session().onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT, "Too many attempts");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** The callback of the reader's latest session, which the platform reports its errors to. */
    static FingerprintManager.AuthenticationCallback session() throws Exception {
        // The shadow's pendingCallback field is read by reflection; get(null) reads it as a static
        // field, so it holds the callback of the latest authenticate call.
        java.lang.reflect.Field pending = ShadowFingerprintManager.class.getDeclaredField("pendingCallback");
        pending.setAccessible(true);
        return (FingerprintManager.AuthenticationCallback) pending.get(null);
    }

    @Test
    public void fingersRefusedUntilTheReaderLocksLeadToThePasswordLogin() throws Exception {
        ShadowFingerprintManager finger = reader(main);
        Activity settings = fingerprintOn(main, finger);
        Activity lock = awayAndBack(settings);
        Dialog ask = ShadowDialog.getLatestDialog();
        android.view.View passwordLogin = ask.findViewById(R.id.dialog_userpass_login);
        // The password-login entry stays hidden until the reader locks out, and the click after
        // the lockout depends on it being shown by then.
        assertFalse(passwordLogin.isShown());
        finger.authenticationFails();
        lockedOut();
        assertTrue(AppHost.texts(lock).contains("Too many attempts"));
        passwordLogin.performClick();
        assertTrue(CommonScreensTest.nextFrom(main, lock) instanceof LoginActivity);
        assertTrue(lock.isFinishing());
        // A fresh launch also opening the login screen shows that the password-login path ended
        // the session, not just the lock.
        assertTrue(AppHost.next(AppHost.launch()) instanceof LoginActivity);
    }

    @Test
    public void aFingerPromptClosedAndOpenedAgainOnTheLockStillTakesTheFinger() throws Exception {
        ShadowFingerprintManager finger = reader(main);
        Activity lock = awayAndBack(fingerprintOn(main, finger));
        Dialog ask = ShadowDialog.getLatestDialog();
        // The first session's callback is kept before the cancel click, so its cancellation can be
        // reported after the second prompt has started.
        FingerprintManager.AuthenticationCallback first = session();
        ask.findViewById(R.id.dialog_identify_cacelbuton).performClick();
        AppHost.click(lock, R.id.fingerprint_click_pic);
        // the platform reports the first prompt's session cancelled once the second has started
        first.onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_CANCELED, "Fingerprint operation canceled.");
        ShadowLooper.idleMainLooper();
        // The late cancel of the old session must leave open the prompt that the new session uses.
        assertTrue(ask.isShowing());
        finger.authenticationSucceeds();
        AppHost.await(lock::isFinishing);
    }

    @Test
    public void aLockWhoseFingerWasRemovedFromTheDeviceTurnsOffAtThePasswordLogin() throws Exception {
        ShadowFingerprintManager finger = reader(main);
        Activity settings = fingerprintOn(main, finger);
        // Removing the enrolled finger after the lock is on makes the return show the no-finger
        // tip instead of a prompt.
        finger.setHasEnrolledFingerprints(false);
        Activity lock = awayAndBack(settings);
        Dialog tip = ShadowDialog.getLatestDialog();
        assertTrue(AppHost.texts(lock).contains(AppHost.string(R.string.mx_fingerprint_dialogtip_none)));
        tip.findViewById(R.id.dialog_ok).performClick();
        assertTrue(CommonScreensTest.nextFrom(main, lock) instanceof LoginActivity);
        // After the tip's OK leads to login, zhangsan's fingerprint-lock flag must be cleared.
        assertFalse(com.welbefen.kit.internal.common.preference.cipher.MXSharePreferenceEngine
                .isInitFingerPrintIdentify(lock, "zhangsan"));
    }

    /** Sets a gesture pattern in the lock settings; the settings screen, shown again once the pattern screen has gone. */
    static Activity patternSet(Activity main, String pattern) throws Exception {
        Activity settings = LockTest.setPattern(main, pattern);
        // the settings screen was under the pattern screen and shows again
        AppHost.home();
        // Going home and back brings the settings screen up again after the pattern screen has
        // gone, so callers get a live screen.
        AppHost.back(settings);
        return settings;
    }

    @Test
    public void gestureLockAsksForThePatternOnReturnAndTheRightOneUnlocks() throws Exception {
        Activity settings = patternSet(main, "12369");
        Activity lock = awayAndBack(settings);
        assertTrue(lock instanceof com.welbefen.kit.internal.screenlock.GesturePasswordActivity);
        // A wrong pattern should show the check-error toast and keep the lock; the right one
        // finishes it.
        LockTest.draw(lock, "14789");
        assertEquals(AppHost.string(R.string.gesture_password_check_error), AppHost.lastToast());
        assertFalse(lock.isFinishing());
        LockTest.draw(lock, "12369");
        AppHost.await(lock::isFinishing);
    }

    @Test
    public void aForgottenPatternLogsOutAndClearsTheLock() throws Exception {
        Activity settings = patternSet(main, "12369");
        Activity lock = awayAndBack(settings);
        // The left control, confirmed in its dialog, logs out: the login screen comes next, and
        // zhangsan's gesture flag must be cleared.
        AppHost.click(lock, R.id.left_control);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        assertTrue(CommonScreensTest.nextFrom(main, lock) instanceof LoginActivity);
        assertFalse(com.welbefen.kit.internal.common.preference.cipher.MXSharePreferenceEngine.isInitGesturePwd(lock, "zhangsan"));
    }

    /** The first field of a view tree of this type. */
    static <T extends android.view.View> T first(android.view.View root, Class<T> type) {
        // The search is depth-first with the root checked before its children and children in
        // index order, so the match nearest the top and left wins; it returns null when no view of
        // the type exists.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                T found = first(((android.view.ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void aNoteWrittenInTheSafeBoxIsSealedKeptAndListed() throws Exception {
        patternSet(main, "12369");
        Activity gesture = CommonScreensTest.openRow(main, R.id.setting_safe_box);
        LockTest.draw(gesture, "12369");
        AppHost.await(gesture::isFinishing);
        Activity box = AppHost.next(gesture);
        final ListView notes = (ListView) box.findViewById(R.id.list);
        // The server's strongbox starts with one entry, so the box shows one row before the new
        // note is added.
        AppHost.await(() -> CommonScreensTest.rows(notes) == 1);

        AppHost.click(box, R.id.right_btn_new_public_account);
        // The box starts the editor for a result; the test starts that intent itself, and first
        // finds the rich editor's text field.
        Activity edit = AppHost.start(org.robolectric.Shadows.shadowOf(box).getNextStartedActivityForResult().intent);
        first(edit.findViewById(R.id.richeditor), android.widget.EditText.class).setText("Wi-Fi password: tulip-42");
        AppHost.click(edit, R.id.finish_edit_btn);
        CircleScreens.finishInto(box, edit);
        com.alibaba.fastjson.JSONArray kept = server.area(server.CommonArea.class).list("strongbox");
        assertEquals(2, kept.size());
        // The stored data must not hold the plain text, which shows the note was sealed before it
        // was uploaded.
        assertFalse(kept.getJSONObject(1).getString("data").contains("tulip"));
        AppHost.await(() -> CommonScreensTest.rows(notes) == 2);
        assertTrue(CommonScreensTest.shown(box).contains("Wi-Fi password: tulip-42"));
    }

    /** The safe box, opened behind the pattern lock, once its list shows that many entries. */
    static Activity openBox(Activity main, int entries) throws Exception {
        patternSet(main, "12369");
        Activity gesture = CommonScreensTest.openRow(main, R.id.setting_safe_box);
        LockTest.draw(gesture, "12369");
        AppHost.await(gesture::isFinishing);
        Activity box = AppHost.next(gesture);
        AppHost.await(() -> CommonScreensTest.rows((ListView) box.findViewById(R.id.list)) == entries);
        return box;
    }

    /** The editor's picture button, and the album's answer: the picture chosen, as the original. */
    static void picture(Activity edit, String name) throws Exception {
        java.io.File photo = new java.io.File(edit.getCacheDir(), name);
        // A few bytes written to a file in the cache directory are enough to stand as the chosen
        // picture.
        java.nio.file.Files.write(photo.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 0, 1, 2});
        AppHost.click(edit, R.id.iv_safe_box_edit_image);
        // handBack gives the editor the album's result: the chosen path under all_path, and true
        // for the original-image flag.
        CircleScreens.handBack(edit, Activity.RESULT_OK, new Intent()
                .putExtra("all_path", new String[]{photo.getAbsolutePath()}).putExtra("IS_ORIGN_IMAGE_ENABLE", true));
    }

    /** The device's network goes down or comes back. */
    private void network(boolean connected) {
        // Replaces the active network with a Wi-Fi network info in the given state, which the
        // app's connectivity checks read.
        org.robolectric.Shadows.shadowOf(main.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(
                org.robolectric.shadows.ShadowNetworkInfo.newInstance(connected ? android.net.NetworkInfo.DetailedState.CONNECTED
                        : android.net.NetworkInfo.DetailedState.DISCONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true,
                        connected ? android.net.NetworkInfo.State.CONNECTED : android.net.NetworkInfo.State.DISCONNECTED));
    }

    /** Zhang San's box entries sealed (ENCRYPT_MODE) or opened (DECRYPT_MODE) as the client does it. */
    static byte[] sealing(int mode, byte[] in) throws Exception {
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The cipher uses the key bytes and an IV made from the second string's UTF-8 bytes,
        // padded with zero bytes to 16 by Arrays.copyOf, so entries sealed here open in the client
        // and the reverse.
        cipher.init(mode, new javax.crypto.spec.SecretKeySpec("Qm8gLl8oD5uNk3uP".getBytes("UTF-8"), "AES"),
                new javax.crypto.spec.IvParameterSpec(java.util.Arrays.copyOf("YOUR_AES_KEY".getBytes("UTF-8"), 16)));
        return cipher.doFinal(in);
    }

    static com.alibaba.fastjson.JSONArray opened(JSONObject entry) throws Exception {
        // The steps are Base64-decode the entry's data, decrypt it, then parse the UTF-8 text as
        // the JSON array of the entry's parts.
        return com.alibaba.fastjson.JSONArray.parseArray(new String(sealing(javax.crypto.Cipher.DECRYPT_MODE,
                java.util.Base64.getDecoder().decode(entry.getString("data"))), "UTF-8"));
    }

    @Test
    public void aPictureThatCannotBeUploadedEndsTheSaveWithAMessage() throws Exception {
        Activity box = openBox(main, 1);
        AppHost.click(box, R.id.right_btn_new_public_account);
        Activity edit = AppHost.start(org.robolectric.Shadows.shadowOf(box).getNextStartedActivityForResult().intent);
        picture(edit, "beach.jpg");
        // With the network down, the picture's upload fails; the save must show the upload-fail
        // toast, hide the spinner and keep the editor open.
        network(false);
        AppHost.click(edit, R.id.finish_edit_btn);
        AppHost.await(() -> AppHost.string(R.string.mx_toast_upload_fail).equals(AppHost.lastToast()));
        assertEquals(android.view.View.GONE, edit.findViewById(R.id.firstloading).getVisibility());
        assertFalse(edit.isFinishing());
    }

    @Test
    public void aNoteSavedAgainAfterAFailedSaveIsKeptOnce() throws Exception {
        Activity box = openBox(main, 1);
        AppHost.click(box, R.id.right_btn_new_public_account);
        Activity edit = AppHost.start(org.robolectric.Shadows.shadowOf(box).getNextStartedActivityForResult().intent);
        first(edit.findViewById(R.id.richeditor), android.widget.EditText.class).setText("Locker 12");
        network(false);
        AppHost.click(edit, R.id.finish_edit_btn);
        // With no picture to upload, the failed save shows the no-network toast instead.
        AppHost.await(() -> AppHost.string(R.string.mx_error_no_network).equals(AppHost.lastToast()));
        network(true);
        AppHost.click(edit, R.id.finish_edit_btn);
        AppHost.await(edit::isFinishing);
        com.alibaba.fastjson.JSONArray kept = server.area(server.CommonArea.class).list("strongbox");
        // The entry at index 1, after the seeded one, opens to a one-element array, so the retry
        // did not keep the note twice.
        assertEquals(1, opened(kept.getJSONObject(1)).size());
    }

    @Test
    public void aPictureAddedBetweenAnEntrysFilesIsKeptInItsPlace() throws Exception {
        JSONObject entry = new JSONObject();
        entry.put("id", 2);
        entry.put("owner", "zhangsan");
        // A second zhangsan entry, sealed as the client seals them, holding two file parts in
        // order: lease.pdf, then deed.pdf.
        entry.put("data", java.util.Base64.getEncoder().encodeToString(sealing(javax.crypto.Cipher.ENCRYPT_MODE,
                ("[{\"message_type\":\"file\",\"file_id\":71,\"file_name\":\"lease.pdf\",\"file_size\":9},"
                        + "{\"message_type\":\"file\",\"file_id\":72,\"file_name\":\"deed.pdf\",\"file_size\":9}]").getBytes("UTF-8"))));
        server.area(server.CommonArea.class).list("strongbox").add(entry);
        Activity box = openBox(main, 2);
        ((ListView) box.findViewById(R.id.list)).performItemClick(null, 0, 0);
        Activity edit = AppHost.start(org.robolectric.Shadows.shadowOf(box).getNextStartedActivityForResult().intent);
        // the cursor in the line under the lease, where the picture goes
        ((android.view.ViewGroup) ((android.view.ViewGroup) edit.findViewById(R.id.richeditor)).getChildAt(0)).getChildAt(1).requestFocus();
        picture(edit, "plan.jpg");
        AppHost.click(edit, R.id.finish_edit_btn);
        AppHost.await(edit::isFinishing);
        StringBuilder names = new StringBuilder();
        for (Object item : opened(entry)) {
            names.append(((JSONObject) item).getString("file_name")).append(' ');
        }
        // The picture lands at the focused line between the two files, and the order inside the
        // entry keeps it there.
        assertEquals("lease.pdf plan.jpg deed.pdf ", names.toString());
    }

    /** Picks an entry of the online files' title menu (a kind of files, or a circle). */
    static void titleMenu(Activity online, String entry) {
        online.findViewById(R.id.middle_title).performClick();
        android.widget.PopupWindow popup = org.robolectric.Shadows.shadowOf(online.getApplication()).getLatestPopupWindow();
        // find locates the entry by its text in the popup's content view.
        CircleScreens.find(popup.getContentView(), entry).performClick();
    }

    /** The online files' upload button, its camera and the camera choice; the capture the app asks the host for. */
    static org.robolectric.shadows.ShadowActivity.IntentForResult camera(Activity online) {
        AppHost.click(online, R.id.title_right_button);
        CircleScreens.tapOnDialog(R.id.camera);
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list)).performItemClick(null, 0, 0);
        org.robolectric.shadows.ShadowActivity.IntentForResult camera;
        // The loop skips other started activities until it reaches the image-capture intent.
        do {
            camera = org.robolectric.Shadows.shadowOf(online).getNextStartedActivityForResult();
        } while (!android.provider.MediaStore.ACTION_IMAGE_CAPTURE.equals(camera.intent.getAction()));
        return camera;
    }

    @Test
    public void onlineFilesShowWhatIFollowAndWhatIUploadedAndTakeAPhotoUpload() throws Exception {
        Activity online = AppHost.start(new android.content.Intent(main, OnlineFileActivity.class));
        final ListView files = (ListView) online.findViewById(R.id.xlist);
        AppHost.await(() -> CircleScreens.rows(files).contains("plan.pdf"));
        assertTrue(AppHost.texts(online).contains(FileQueryType.FILE_FOLLOW_BY_ME.getDesc(online)));

        titleMenu(online, FileQueryType.FILE_UPLOAD_BY_ME.getDesc(online));
        AppHost.await(() -> CircleScreens.rows(files).contains("budget-2027.xlsx"));
        assertFalse(CircleScreens.rows(files).contains("\nplan.pdf"));

        // upload: a photo from the host's camera, written where the app asked (the first time the camera is left)
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // A cancelled capture must upload nothing; 5001 is also where the search for uploads below
        // starts.
        org.robolectric.Shadows.shadowOf(online).receiveResult(camera(online).intent, Activity.RESULT_CANCELED, null);
        CircleScreens.settle();
        assertEquals(null, server.area(UploadArea.class).uploadedFile(5001));
        org.robolectric.shadows.ShadowActivity.IntentForResult camera = camera(online);
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The photo goes to the path of the EXTRA_OUTPUT URI that the app put in the capture
        // intent.
        java.io.File photo = new java.io.File(((android.net.Uri) camera.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT)).getPath());
        // ImageIO writes a real 40 by 30 RGB JPEG, all black, so the app gets a readable image.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", photo);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        org.robolectric.Shadows.shadowOf(online).receiveResult(camera.intent, Activity.RESULT_OK, null);
        AppHost.await(() -> CircleScreens.rows(files).contains(photo.getName()));
        assertTrue(CircleScreens.rows(files).contains("budget-2027.xlsx"));
        UploadArea store = server.area(UploadArea.class);
        JSONObject uploaded = null;
        // Upload ids are walked from 5001 up to the first gap, keeping the last file whose name is
        // the photo's.
        for (int id = 5001; store.uploadedFile(id) != null; id++) {
            if (photo.getName().equals(store.uploadedFile(id).getString("name"))) {
                uploaded = store.uploadedFile(id);
            }
        }
        assertEquals(101, uploaded.getIntValue("creator_id"));
        // The stored bytes must equal the file on disk, so the upload sent the photo whole.
        assertArrayEquals(java.nio.file.Files.readAllBytes(photo.toPath()), server.area(UploadArea.class).bytes(uploaded.getIntValue("id")));
    }

    /**
     * The mini-app loading screen, as the app centre's launch helper starts it when a web app's package downloads in the
     * deployment's silent mode (config mx_app_loading_is_silent, off in this build): it shows the app and the size, and
     * leaving it gives the app up (the download is cancelled and the app is no longer installing).
     */
    @Test
    public void miniAppLoadingScreenShowsTheAppAndLeavingItGivesTheAppUp() throws Exception {
        com.welbefen.kit.internal.common.bean.appstore.AppInfo app = new com.welbefen.kit.internal.common.bean.appstore.AppInfo();
        app.setApp_id("forms");
        app.setName("Forms");
        app.setType(3);
        // Marking forms as installing before the start lets the test see leaving the screen remove
        // it.
        com.welbefen.kit.ui.appcenter.internal.AppcenterLaunchHelper.getInstance().getInstallingApps().add("forms");
        com.welbefen.kit.internal.common.MXAppLoadingActivity.start(main, app, "1.2 KB", "http://127.0.0.1:8080/forms.zip");
        Activity loading = CommonScreensTest.nextFrom(main);
        String shown = AppHost.texts(loading);
        assertTrue(shown, shown.contains("Forms") && shown.contains(loading.getString(R.string.mx_app_loading_size_text, "1.2 KB")));
        // the load's end, as the launch helper reports it, closes the screen
        com.welbefen.kit.MXUIEngine.getInstance().getAppCenterManager().getOnAppLoadingListener().onFinish();
        assertTrue(loading.isFinishing());

        // Started a second time, the screen is now left by the user instead of closed by the
        // load's end.
        com.welbefen.kit.internal.common.MXAppLoadingActivity.start(main, app, "1.2 KB", "http://127.0.0.1:8080/forms.zip");
        Activity again = CommonScreensTest.nextFrom(main);
        AppHost.click(again, R.id.small_exit_icon);
        assertTrue(again.isFinishing());
        assertFalse(com.welbefen.kit.ui.appcenter.internal.AppcenterLaunchHelper.getInstance().getInstallingApps().contains("forms"));
    }
}
