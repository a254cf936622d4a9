/*
 * Takes content that another app shares or opens with this app and hands it to the circle-sharing
 * API. onCreate checks the network, then picks a handler from the intent action and MIME type.
 * Each handler stores its payload in the CacheManager singleton and calls startShare with an int
 * code: 4 for text, 5 for one image Uri, 6 for a list of image Uris, 13 for a list of file Uris,
 * and 10 for one file path. startShare reads the payload back and casts it by that code, so the
 * stored object's type must match the code. The link-share path builds a ShareLink instead. Each
 * handler ends by finishing the activity.
 */
package com.welbefen.client.activity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.Toast;

import com.welbefen.client.LoginActivity;
import com.welbefen.client.R;
import com.welbefen.client.RootActivity;
import com.welbefen.client.util.CacheManager;
import com.welbefen.client.util.FileUtils;
import com.welbefen.client.util.Utils;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.api.bean.MXCurrentUser;
import com.welbefen.kit.api.bean.ShareLink;
import com.welbefen.kit.internal.screenlock.BackgroundDetector;
import com.welbefen.kit.utils.logutils.MXLog;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class LaunchShareCircleActivity extends RootActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The network check runs before the intent is read, so offline shares get only a toast and
        // never touch the cache.
        super.onCreate(savedInstanceState);
        try {
	            if (!Utils.checkConnectState(LaunchShareCircleActivity.this)) {
	                Utils.toast(LaunchShareCircleActivity.this,
	                        getString(R.string.error_no_network), Toast.LENGTH_SHORT);
	                finish();
	                return;
	            }
	            Intent intent = getIntent();
	            String action = intent.getAction();
	            String type = intent.getType();
	
	            // ACTION_SEND carries one item. Text and image prefixes are matched first, so
	            // "text/plain" goes to handleSendText, not handleUnKnow.
	            if (Intent.ACTION_SEND.equals(action) && type != null) {
	                if (type.startsWith("text/")) {
	                    handleSendText(intent);
	                } else if (type.startsWith("image/")) {
	                    handleSendImage(intent);
	                } else if ("application/mx-share".equals(type)) {
	                    handleMXShare(intent);
	                } else {
	                    handleUnKnow(intent);
	                }
	            } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
	                if (type.startsWith("image/")) {
	                    handleSendMultipleImages(intent);
	                } else {
	                    handleSendMultipleFiles(intent);
	                }
	            } else if ("com.welbefen.intent.action.SHARE".equals(action)
	                    || "com.welbefen.intent.action.share.CIRCLE".equals(action)) {
	                if (type != null && "application/mx-share".equals(type)) {
	                    handleMXShare(intent);
	                }
	            } else if (Intent.ACTION_VIEW.equals(action) && type != null) {
	                // Only these Word, PowerPoint, Excel, PDF and plain-text types are opened from
	                // ACTION_VIEW. Other types fall through with no handler.
	                if ("application/msword".equals(type)
	                        || "application/vnd.openxmlformats-officedocument.wordprocessingml.document".equals(type)
	                        || "text/plain".equals(type)
	                        || "application/vnd.ms-powerpoint".equals(type)
	                        || "application/vnd.openxmlformats-officedocument.presentationml.presentation".equals(type)
	                        || "application/vnd.ms-excel".equals(type)
	                        || "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet".equals(type)
	                        || "application/pdf".equals(type)) {
	                    handleFile(intent);
	                }
	            }
        } catch (Exception e) {
            MXLog.e("mx_app_warning", e);
        }
    }

    /**
     * A null EXTRA_TEXT is retried as a stream share, in case the sender put a file in
     * EXTRA_STREAM instead.
     */
    private void handleSendText(Intent intent) {
        String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (sharedText != null) {
            CacheManager.getInstance()
                    .setHoldedShareContent(sharedText);
            startShare(4);
        } else {
            handleUnKnow(intent);
        }
        finish();
    }

    /**
     * The Uri is cached as given, with no path resolution, because code 5 casts the held content
     * to Uri.
     */
    private void handleSendImage(Intent intent) {
        Uri imageUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (imageUri != null) {
            CacheManager.getInstance()
                    .setHoldedShareContent(imageUri);
            startShare(5);
        } else {
            Utils.toast(
                    this,
                    getString(R.string.share_message_unsupport), Toast.LENGTH_SHORT);
        }
        finish();
    }

    private void handleSendMultipleImages(Intent intent) {
        ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (imageUris != null && !imageUris.isEmpty()) {
            CacheManager.getInstance()
                    .setHoldedShareContent(imageUris);
            startShare(6);
        } else {
            Utils.toast(
                    this,
                    getString(R.string.share_message_unsupport), Toast.LENGTH_SHORT);
        }
        finish();
    }

    private void handleSendMultipleFiles(Intent intent) {
        boolean isOnlyImage = true;
        ArrayList<Uri> fileUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        ArrayList<Uri> legalPaths = new ArrayList<Uri>();
        for (Uri uri : fileUris) {
            if (uri.toString().startsWith("content://")) {

                Uri fileUri = Uri.parse((uri.toString()));
                String sourcePath;
                // On N and later the content URI is turned into a real path. The first lookup is
                // retried with the second FileUtils method when it gives an empty or missing path.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    sourcePath = FileUtils.getFilePathForUri(this, fileUri);
                    if (TextUtils.isEmpty(sourcePath) || !(new File(sourcePath).exists()))
                        sourcePath = FileUtils.getFilePathFromUri(this, fileUri);
                    if (sourcePath != null && new File(sourcePath).exists() && isOutsideAppDataDir(sourcePath)) {
                        if (FileUtils.isTxt(sourcePath, null) || FileUtils.isMsExcel(sourcePath, null) || FileUtils.isMsPPT(sourcePath, null) || FileUtils.isMsWord(sourcePath, null) || FileUtils.isPDF(sourcePath, null)
                                || !String.valueOf(getContentResolver().getType(fileUri)).startsWith("image/"))
                            isOnlyImage = false;
                        legalPaths.add(Uri.parse("file://" + sourcePath));
                    }

                } else {

                    // Before N only the MIME type is queried. Content entries are kept only when
                    // it starts with "image/", and the original content URI is stored.
                    String[] filePathColumn = {MediaStore.Images.Media.MIME_TYPE};

                    Cursor cursor = managedQuery(fileUri, filePathColumn, null, null,
                            null);

                    if (cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndexOrThrow(filePathColumn[0]);
                        String mimeType = cursor.getString(columnIndex);


                        if (mimeType.startsWith("image/"))
                            legalPaths.add(uri);
                    }

                }
            } else if (uri.toString().startsWith("file://")) {
                try {
                    String path = URLDecoder.decode(uri.toString().replaceAll("file://", ""), "UTF-8");
                    if (new File(path).exists() && isOutsideAppDataDir(path)) {
                        isOnlyImage = false;
                        legalPaths.add(uri);
                    }
                } catch (Exception e) {
                    MXLog.e("mx_app_warning", e);
                }
            }
        }
        // If every entry was dropped, nothing is cached and only the unsupported toast is shown.
        if (!legalPaths.isEmpty()) {
            CacheManager.getInstance()
                    .setHoldedShareContent(legalPaths);
            if (!isOnlyImage) {
                startShare(13);
            } else {
                startShare(6);
            }
        } else {
            Utils.toast(
                    this,
                    getString(R.string.share_message_unsupport), Toast.LENGTH_SHORT);
        }
        finish();
    }

    /**
     * Dispatches the cached payload by its code. With no logged-in user, LoginActivity is opened
     * with the code in "app2app_data_type", and the payload stays in CacheManager for later.
     */
    private void startShare(int type) {
        MXAPI api = MXAPI.getInstance(LaunchShareCircleActivity.this);
        MXCurrentUser currentUser = api.currentUser();
        if (currentUser != null) {
            if (MXKit.getInstance().needShowPwdEntry(LaunchShareCircleActivity.this,
                    currentUser.getLoginName())) {
                // When a password entry is required and BackgroundDetector reports its time limit
                // passed, the password screen receives the code instead of sharing now. Otherwise
                // the share goes ahead as if no entry were needed.
                if (BackgroundDetector.getInstance().isOverTimes()) {
                    MXKit.getInstance().showPasswordEntry(LaunchShareCircleActivity.this,
                            currentUser.getLoginName(), -1, type);
                } else {
                    // A code outside 4, 5, 6, 10 and 13 matches no case, so nothing is shared.
                    switch (type) {
                        case 4:
                            api.shareTextToCircle(
                                    LaunchShareCircleActivity.this,
                                    (String) CacheManager.getInstance()
                                            .getHoldedShareContent());
                            break;
                        case 5:
                            api.shareImageToCircle(
                                    LaunchShareCircleActivity.this,
                                    (Uri) CacheManager.getInstance()
                                            .getHoldedShareContent());
                            break;
                        case 6:
                            api.shareImagesToCircle(
                                    LaunchShareCircleActivity.this,
                                    (List<Uri>) CacheManager.getInstance()
                                            .getHoldedShareContent());
                            break;
                        case 13:
                            api.shareFilesToCircle(
                                    LaunchShareCircleActivity.this,
                                    (List<Uri>) CacheManager.getInstance()
                                            .getHoldedShareContent());
                            break;
                        case 10:
                            api.shareFileToCircle(
                                    LaunchShareCircleActivity.this,
                                    (String) CacheManager.getInstance()
                                            .getHoldedShareContent());
                            break;
                    }
                }
            } else {
                switch (type) {
                    case 4:
                        api.shareTextToCircle(
                                LaunchShareCircleActivity.this,
                                (String) CacheManager.getInstance()
                                        .getHoldedShareContent());
                        break;
                    case 5:
                        api.shareImageToCircle(
                                LaunchShareCircleActivity.this,
                                (Uri) CacheManager.getInstance()
                                        .getHoldedShareContent());
                        break;
                    case 6:
                        api.shareImagesToCircle(
                                LaunchShareCircleActivity.this,
                                (List<Uri>) CacheManager.getInstance()
                                        .getHoldedShareContent());
                        break;
                    case 13:
                        api.shareFilesToCircle(
                                LaunchShareCircleActivity.this,
                                (List<Uri>) CacheManager.getInstance()
                                        .getHoldedShareContent());
                        break;
                    case 10:
                        api.shareFileToCircle(
                                LaunchShareCircleActivity.this,
                                (String) CacheManager.getInstance()
                                        .getHoldedShareContent());
                        break;
                }
            }
        } else {
            Intent intent = new Intent(LaunchShareCircleActivity.this, LoginActivity.class);
            intent.putExtra("start_type_app2app", true);
            intent.putExtra("app2app_data_type", type);
            startActivity(intent);
        }
    }

    /**
     * Copies the title, URL, description and thumbnail extras into a ShareLink and shares it
     * straight away, without using CacheManager. Missing extras reach the link as null.
     */
    private void handleMXShare(Intent intent) {
        MXAPI api = MXAPI.getInstance(LaunchShareCircleActivity.this);
        MXCurrentUser currentUser = api.currentUser();
        if (currentUser != null) {
            String title = intent.getStringExtra("com.welbefen.intent.action.data.share.TITLE");
            String url = intent.getStringExtra("com.welbefen.intent.action.data.share.URL");
            String description = intent.getStringExtra("com.welbefen.intent.action.data.share.DESCRIPTION");
            String imgUrl = intent.getStringExtra("com.welbefen.intent.action.data.share.THUMBNAIL_URL");
            String appName = intent.getStringExtra("com.welbefen.intent.share.APP_NAME");
            // Writes the app name back onto the incoming intent under the same key it was read
            // from.
            intent.putExtra("com.welbefen.intent.share.APP_NAME", appName);
            ShareLink link = new ShareLink();
            link.setTitle(title);
            link.setThumbnail(imgUrl);
            link.setUrl(url);
            link.setDesc(description);
            api.shareToCircle(LaunchShareCircleActivity.this, link, appName, true);
        } else {
            // Unlike startShare, this login intent carries no data type and nothing is cached, so
            // the link is not shared after login.
            Intent loginIntent = new Intent(LaunchShareCircleActivity.this, LoginActivity.class);
            loginIntent.putExtra("start_type_app2app", true);
            startActivity(loginIntent);
        }
        finish();
    }

    /**
     * Stores a single file path under code 10. A content URI is resolved with the same two-step
     * FileUtils lookup. Any other scheme uses uri.getPath() directly, and that path is not checked
     * for existence here.
     */
    private void handleFile(Intent intent) {
        Uri uri = intent.getData();
        String singKey = uri.getPath();
        if ("content".equals(uri.getScheme())) {
            singKey = FileUtils.getFilePathForUri(this, uri);
            if (TextUtils.isEmpty(singKey) || !(new File(singKey).exists()))
                singKey = FileUtils.getFilePathFromUri(this, uri);
        }
        if (!TextUtils.isEmpty(singKey) && isOutsideAppDataDir(singKey)) {
            CacheManager.getInstance().setHoldedShareContent(singKey);
            startShare(10);
        } else {
            Utils.toast(
                    this,
                    getString(R.string.share_message_unsupport), Toast.LENGTH_SHORT);
        }
        finish();
    }

    /**
     * Canonical paths resolve symlinks and "..", so "/data/user/0/app/files/../x" cannot slip past
     * the prefix test. With a data dir of "/data/user/0/app", "/storage/emulated/0/a.pdf" gives
     * true, and "/data/user/0/app/files/x" gives false unless it sits under cache/share. An
     * IOException gives false, which rejects the path.
     */
    private boolean isOutsideAppDataDir(String path) {
        try {
            String canonical = new File(path).getCanonicalPath();
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            // The copies FileUtils.getFilePathForUri makes of shared content count as outside.
            String copies = new File(getCacheDir(), "share").getCanonicalPath();
            // Adding the separator stops a sibling such as "/data/user/0/app2" from matching the
            // "/data/user/0/app" prefix.
            return canonical.startsWith(copies + File.separator)
                    || !(canonical.equals(dataDir) || canonical.startsWith(dataDir + File.separator));
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Fallback for one EXTRA_STREAM item of an unmatched type. It resolves the URI to a local path
     * and caches it under code 10. Every rejection shows the same unsupported toast.
     */
    private void handleUnKnow(Intent intent) {
        Uri uri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (uri != null) {
            try {
                if (uri.toString().startsWith("content://")) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        String sourcePath = FileUtils.getFilePathForUri(this, uri);
                        if (sourcePath == null || !(new File(sourcePath).exists()))
                            sourcePath = FileUtils.getFilePathFromUri(this, uri);
                        if (sourcePath != null && new File(sourcePath).exists() && isOutsideAppDataDir(sourcePath)) {
                            CacheManager.getInstance().setHoldedShareContent(sourcePath);
                            startShare(10);
                        } else {
                            Utils.toast(LaunchShareCircleActivity.this, getString(R.string.share_message_unsupport), Toast.LENGTH_SHORT);
                        }
                    } else {
                        // Before N the file path is read from the media DATA column instead of
                        // through FileUtils.
                        String[] filePathColumn = {MediaStore.Images.Media.DATA};
                        Cursor cursor = managedQuery(uri,
                                filePathColumn, null, null, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            int columnIndex = cursor.getColumnIndexOrThrow(filePathColumn[0]);
                            String path = cursor.getString(columnIndex);
                            if (new File(path).exists() && isOutsideAppDataDir(path)) {
                                CacheManager.getInstance().setHoldedShareContent(path);
                                startShare(10);
                            } else {
                                Utils.toast(LaunchShareCircleActivity.this, getString(R.string.share_message_unsupport), Toast.LENGTH_SHORT);
                            }

                        } else {
                            Utils.toast(LaunchShareCircleActivity.this, getString(R.string.share_message_unsupport), Toast.LENGTH_SHORT);
                        }
                    }

                } else if (uri.toString().startsWith("file://")) {
                    // Same decoding as in handleSendMultipleFiles: the scheme is stripped, then
                    // percent-escapes are decoded to form a filesystem path.
                    String path = URLDecoder.decode(uri.toString().replaceAll("file://", ""), "UTF-8");
                    if (new File(path).exists() && isOutsideAppDataDir(path)) {
                        CacheManager.getInstance().setHoldedShareContent(path);
                        startShare(10);
                    } else {
                        Utils.toast(
                                LaunchShareCircleActivity.this,
                                getString(R.string.share_message_unsupport), Toast.LENGTH_SHORT);
                    }
                }
            } catch (Exception e) {
                MXLog.e("mx_app_warning", e);
            }

        } else {
            Utils.toast(LaunchShareCircleActivity.this,
                    getString(R.string.share_message_unsupport), Toast.LENGTH_SHORT);
        }
        finish();
    }
}
