package com.welbefen.kit.internal.common.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXAppInfo;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.Constant;
import com.welbefen.kit.internal.circle.MessageOperator;
import com.welbefen.kit.internal.circle.MessageQueryType;
import com.welbefen.kit.internal.circle.MessageType;
import com.welbefen.kit.internal.circle.adapter.MessageAdapter;
import com.welbefen.kit.internal.circle.adapter.MessageChangeListener;
import com.welbefen.kit.internal.circle.plugin.ScheduleStatus;
import com.welbefen.kit.internal.common.VideoActivity;
import com.welbefen.kit.internal.common.WaitForCallActivity;
import com.welbefen.kit.internal.common.assist.FileDownloadHelper;
import com.welbefen.kit.internal.common.assist.FileViewTool;
import com.welbefen.kit.internal.common.bean.FilePO;
import com.welbefen.kit.internal.common.bean.GroupPO;
import com.welbefen.kit.internal.common.bean.PopCenterEntity;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.UserToken;
import com.welbefen.kit.internal.common.bean.WBNetworkPO;
import com.welbefen.kit.internal.common.bean.WBNotificationPO;
import com.welbefen.kit.internal.common.bean.WBPersonPO;
import com.welbefen.kit.internal.common.bean.appstore.AppInfo;
import com.welbefen.kit.internal.common.bean.cache.CachePerson;
import com.welbefen.kit.internal.common.bean.circle.MessageAttributePO;
import com.welbefen.kit.internal.common.bean.circle.MessageItemPO;
import com.welbefen.kit.internal.common.bean.circle.MessagePO;
import com.welbefen.kit.internal.common.bean.circle.WBNormalMessageAttachmentPO;
import com.welbefen.kit.internal.common.bean.circle.WBRequestPO;
import com.welbefen.kit.internal.common.bean.circle.WBTargetPO;
import com.welbefen.kit.internal.common.bean.circle.WBThreadStatusPO;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.cache.MXPersonCacheHolder;
import com.welbefen.kit.internal.common.cache.cipher.MXCacheEngine;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.internal.common.preference.cipher.MXPreferenceEngine;
import com.welbefen.kit.internal.common.sp.MXSharePreferenceUtils;
import com.welbefen.kit.internal.contact.ContactDetailActivity;
import com.welbefen.kit.internal.contact.ContactDetailMeActivity;
import com.welbefen.kit.internal.contact.ContactDetailPublicActivity;
import com.welbefen.kit.internal.core.MXFeatureEngine;
import com.welbefen.kit.internal.core.downloader.DownloaderListener;
import com.welbefen.kit.internal.core.downloader.DownloaderManager;
import com.welbefen.kit.internal.core.downloader.StorageUtils;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;
import com.welbefen.kit.internal.core.imageloader.TunnelUrlFetcher;
import com.welbefen.kit.internal.core.imageloader.cache.ImageCacheUtils;
import com.welbefen.kit.internal.core.service.ConversationService;
import com.welbefen.kit.internal.core.service.FileDBService;
import com.welbefen.kit.internal.core.service.WBMessageService;
import com.welbefen.kit.internal.core.service.WBNotificationService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.internal.im.ConversationActivity;
import com.welbefen.kit.internal.im.ConversationMessageCameraActivity;
import com.welbefen.kit.internal.im.assist.ConversationSynchronizer;
import com.welbefen.kit.internal.im.util.ConversationCacheUtil;
import com.welbefen.kit.mail.MXMail;
import com.welbefen.kit.mail.k9.activity.MessageCompose;
import com.welbefen.kit.runtimepermission.PermissionListener;
import com.welbefen.kit.runtimepermission.PermissionRequest;
import com.welbefen.kit.ui.chat.internal.ChatController;
import com.welbefen.kit.ui.widget.MXDialog;
import com.welbefen.kit.utils.ResourceUtil;
import com.welbefen.kit.utils.logutils.MXLog;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.CRC32;

public class WBSysUtils {

    /**
     * Monitor held by saveObj and deleteObj so a write and a delete on the serializable folder
     * cannot interleave; readObj reads without taking it.
     */
    private static final Object mLock = new Object();


    /**
     * 统一调用方法来添加TOKEN
     * @param context
     */
    public static void setHeader2ImageLoader(Context context){
        // The shared image-loader headers are replaced only when a user, a stored token and a
        // current identity all exist; otherwise the headers from the previous call stay in effect.
        // NETWORK_ID is always added on that path, while Authorization is added only for a
        // non-empty token.
        UserAccount uAcount = MXCacheManager.getInstance().getCurrentUser();
        UserToken uToken = MXPreferenceEngine.getInstance(context).getUserToken();
        if(uAcount != null && uToken != null && uAcount.getCurrentIdentity() != null) {
            Map<String, String> headers = new HashMap<String, String>();
            if(uToken.getAccess_token()!=null && !"".equals(uToken.getAccess_token())){
                headers.put("Authorization", "Bearer " + uToken.getAccess_token());
            }
            headers.put("NETWORK_ID", String.valueOf(uAcount.getCurrentIdentity().getNetwork_id()));
            // Assigning a new map replaces every header that TunnelUrlFetcher sends with image
            // requests, so an Authorization header from an earlier call is dropped when the token
            // is now empty.
            TunnelUrlFetcher.requestHeaders = headers;
        }
    }
    /**
     * Updates the caller's header map in place instead of the static image-loader map. Both
     * headers are written together and only when a token object with a non-null access token
     * exists; an empty token string still gives "Bearer " with nothing after it. Existing entries
     * are never removed, so a missing user leaves old values in the map.
     */
    public static void refreshToken(Context context, Map<String, String> header){
        if(header == null) return;
        UserAccount uAcount = MXCacheManager.getInstance().getCurrentUser();
        if(uAcount != null && uAcount.getCurrentIdentity() != null) {
            UserToken uToken = MXPreferenceEngine.getInstance(context).getUserToken();
            if(uToken != null && uToken.getAccess_token()!=null){
                header.put("Authorization", "Bearer " + uToken.getAccess_token());
                header.put("NETWORK_ID", String.valueOf(uAcount.getCurrentIdentity().getNetwork_id()));
            }
        }
    }

    /**
     * 获取文件大小 KB/MB
     *
     * @param fileSize
     * @return
     */
    public static String getFileSize(double fileSize) {

        // Input is a byte count that is divided down step by step, and the unit is chosen from the
        // MB value. For example, 1,572,864 bytes gives KB 1536 and MB 1.5, so the result is
        // "1.50MB". Exactly 1,048,576 bytes gives MB 1.0, which is not above 1, so it prints as
        // "1024.00KB". Values up to 1 MB, including 0, are shown in KB with two decimals.
        double KB = fileSize / 1024;

        double MB = KB / 1024;
        if (MB > 1024d) {
            return new DecimalFormat("#0.00").format(MB / 1024d) + "GB";
        } else if (MB > 1d) {
            return new DecimalFormat("#0.00").format(MB) + "MB";
        } else {
            return new DecimalFormat("#0.00").format(KB) + "KB";
        }
    }

    /**
     * 根据加密配置加密手机号码
     * @param celLPhone
     * @return
     */
    public static String getEncryptCellPhone(String celLPhone) {
        // The configured value is expected as "start,end" character positions to mask. An empty,
        // missing or malformed setting returns the input unchanged, including its dashes.
        String ecellPhoneString = MXKit.getInstance().getKitConfiguration().getEncryptCellphone();
        if (ecellPhoneString == null || "".equals(ecellPhoneString)) {
            return celLPhone;
        } else {
            // Any count of parts other than two, for example "3" or "3,7,9", disables masking.
            String[] param = ecellPhoneString.split(",");
            if (param.length != 2) {
                return celLPhone;
            }

            try {
                int covertStart = Integer.parseInt(param[0]);
                int covertEnd = Integer.parseInt(param[1]);
                //去掉所有分隔符 "-"
                String phone = celLPhone.replaceAll("-", "");
                // Only the last 11 characters are kept, so a longer value is cut from the front
                // before the mobile-number check.
                if (phone.length() > 11) {
                    phone = phone.substring(phone.length() - 11);
                }
                // A range with start at or past end, or a bound above 10, turns masking off. A
                // number that fails StringUtils.checkMobileNumber is also returned untouched. In
                // all these cases the original string is returned, not the stripped one.
                if (covertStart >= covertEnd || covertStart > 10 || covertEnd > 10 || !StringUtils.checkMobileNumber(phone)) {
                    return celLPhone;
                }

                String cString = "";
                // One asterisk per masked position keeps the length unchanged. With config "3,7"
                // and input "138-1234-5678", the stripped "13812345678" becomes "138****5678".
                for (int i = 0; i < covertEnd - covertStart; i++) {
                    cString = cString + "*";
                }
                StringBuilder strBulder = new StringBuilder(phone);
                strBulder.replace(covertStart, covertEnd, cString);
                return strBulder.toString();
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return celLPhone;
    }

    /**
     * 直接查看联系人 跳转逻辑处理
     * @param context
     * @param person_id
     */
    public static void viewPersonInfo(Context context, int person_id) {
        // Detail screens are not opened offline; the user gets a no-network toast instead.
        if (!WBSysUtils.isNetworkConnected(context)) {
            WBSysUtils.toast(context, R.string.mx_error_no_network, Toast.LENGTH_SHORT);
            return;
        }

        CachePerson item = MXPersonCacheHolder.getInstance().getCachePersonByID(context, person_id);
        // Role code 3 opens the public-account detail screen without FLAG_ACTIVITY_CLEAR_TOP.
        // Every other person, including one missing from the person cache, opens
        // ContactDetailActivity with CLEAR_TOP.
        if (item != null && item.getRole_code() == 3) {// 公众号
            // This chain dereferences the current user and identity directly, so it requires a
            // logged-in user with a current identity.
            DBStoreHelper.getInstance(context)
                         .queryConversationByInterlocutor(person_id,
                                                          MXCacheManager.getInstance()
                                                                        .getCurrentUser()
                                                                        .getCurrentIdentity()
                                                                        .getId(),
                                                          null,
                                                          false);
            Intent mIntent = new Intent(context, ConversationActivity.class);
            mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Intent intent = new Intent(context, ContactDetailPublicActivity.class);
            intent.putExtra("person_id", person_id);
            context.startActivity(intent);
        } else {
            Intent intent = new Intent(context, ContactDetailActivity.class);
            intent.putExtra("person_id", person_id);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        }
    }

    /**
     * 直接查看公众号信息
     * @param context
     * @param person_id
     */
    public static void viewPublicInfo(Context context, int person_id) {
        // Same offline guard as viewPersonInfo, but it always opens the public-account detail
        // screen without checking the person's role.
        if (!WBSysUtils.isNetworkConnected(context)) {
            WBSysUtils.toast(context, R.string.mx_error_no_network, Toast.LENGTH_SHORT);
            return;
        }
        Intent intent = new Intent(context, ContactDetailPublicActivity.class);
        intent.putExtra("person_id", person_id);
        context.startActivity(intent);
    }

    public static void viewCurrentDetail(Context context, int person_id) {
        // Opens the detail screen for the signed-in user's own profile, behind the same network
        // guard used by the other detail launchers.
        if (!WBSysUtils.isNetworkConnected(context)) {
            WBSysUtils.toast(context, R.string.mx_error_no_network, Toast.LENGTH_SHORT);
            return;
        }
        Intent intentMine = new Intent(context, ContactDetailMeActivity.class);
        intentMine.putExtra("person_id", person_id);
        context.startActivity(intentMine);
    }

    /**
     * 根据资源ID 获取 Dimen 尺寸
     * @param context
     * @param ID
     * @return
     */
    public static int getDimen(Context context, int ID) {
        // getDimension returns a float pixel value already scaled for the screen density. The cast
        // truncates it, so 10.7 px becomes 10.
        Resources resources = context.getResources();
        return (int) resources.getDimension(ID);
    }

    /**
     * 下载文件
     * @param context
     * @param attachement
     */
    public static void downloadAttachment(final Context context, final WBNormalMessageAttachmentPO attachement,
            boolean isSaveDialog) {
        // Copies the circle attachment into a FilePO so the shared DownloaderManager and
        // FileViewTool can handle it like any other file.
        final FilePO filePO = new FilePO();
        filePO.setCreated_at(attachement.getCreated_at());
        filePO.setDownload_url(attachement.getDownload_url());
        filePO.setThumbnail_url(attachement.getThumbnail_url());
        filePO.setSize(attachement.getSize());
        // The name is reduced to its last path component by getBaseFileName, so an attachment name
        // containing slashes cannot place the file outside the download root.
        filePO.setName(getBaseFileName(attachement.getName()));

        filePO.setContent_type(attachement.getContent_type());
        filePO.setCatalog(attachement.getCatalog());

        filePO.setCreator_id(attachement.getSender_id());
        // For attachments the original id is the group id and the original type is "4"; the
        // conversation download sets 1, 2 or 3 instead.
        filePO.setOriginal_id(String.valueOf(attachement.getGroup_id()));

        filePO.setLocal_file_path(MXKit.getInstance()
                                       .getKitConfiguration()
                                       .getDownloadFileRoot() + File.separator
                                          + filePO.getName());

        filePO.setOriginal_type(String.valueOf(4));

        final DownloaderManager downloaderManager = DownloaderManager.getInstance(context);
        final FileViewTool tool = new FileViewTool(context);
        // An already downloaded file is opened directly and no download, dialog or database change
        // happens.
        if (downloaderManager.getFileStauts(filePO) == FileStatus.DOWNLOADED) {
            tool.show(MXKit.getInstance()
                           .getKitConfiguration()
                           .getDownloadFileRoot()
                              + filePO.getName(),
                      attachement,
                      context);
            return;
        }
        FileDBService dbService = FileDBService.getInstance(context);
        // 如果原先该文件下载过，那么删除这条纪录
        int file_id = dbService.queryFileIDByDownLoadUrl(attachement.getDownload_url());
        if (file_id != -1) dbService.deleteDownloadedFileByID(file_id);

        // The listener keeps filePO's status in step with the transfer. Because the dialog is
        // created in start, error and completed dismiss a dialog that start must already have
        // shown.
        filePO.setListener(new DownloaderListener() {
            ProgressDialog myDialog = null;

            @Override
            public void start() {
                filePO.setStatus(FileStatus.DOWNLOADING);
                // An indeterminate, cancelable spinner is used here. Cancelling it only hides the
                // dialog; the download task itself is not cancelled.
                myDialog = ProgressDialog.show(context,
                                               context.getString(R.string.mx_dialog_please_wait),
                                               context.getString(R.string.mx_dialog_attachment_loading),
                                               true,
                                               true);
            }

            @Override
            public void progress(long current, long total) {
                filePO.setStatus(FileStatus.DOWNLOADING);
                Log.d("progress", "totel=" + current + ",size=" + total);
            }

            @Override
            public void error(String msg) {
                filePO.setStatus(FileStatus.UNDOWNLOAD);
                myDialog.dismiss();
            }

            @Override
            public void completed() {
                filePO.setStatus(FileStatus.DOWNLOADED);
                WBSysUtils.toast(context,
                                 context.getString(R.string.mx_toast_file)
                                    + attachement.getName()
                                    + context.getString(R.string.mx_toast_file_download_complete),
                                 Toast.LENGTH_SHORT);
                myDialog.dismiss();
                // After a successful download the file is opened straight away through the same
                // viewer used for files already present.
                tool.show(MXKit.getInstance()
                               .getKitConfiguration()
                               .getDownloadFileRoot()
                                  + filePO.getName(),
                          attachement,
                          context);
            }
        });
        // With isSaveDialog the request goes through startDownloadConfirm instead of starting
        // immediately; both calls use the configured download root.
        if (isSaveDialog)
            downloaderManager.startDownloadConfirm(filePO,
                                                   MXKit.getInstance()
                                                        .getKitConfiguration()
                                                        .getDownloadFileRoot());
        else {
            downloaderManager.startDownload(filePO,
                                            MXKit.getInstance()
                                                 .getKitConfiguration()
                                                 .getDownloadFileRoot());
        }
    }

    /**
     * Strips everything up to the last '/' or '\\', so "a/b\\c.txt" becomes "c.txt". A name that
     * reduces to "." or ".." has its dots replaced, so "x/.." becomes "__", and null returns null.
     */
    private static String getBaseFileName(String name) {
        if (name == null) {
            return null;
        }
        String baseName = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        if (".".equals(baseName) || "..".equals(baseName)) {
            return baseName.replace('.', '_');
        }
        return baseName;
    }

    /**
     * Returns a name not yet taken in rootPath. If "report.pdf" exists, the result is
     * "report(1).pdf", then "report(2).pdf", and so on. The name must be non-null, because
     * getBaseFileName returns null for null and lastIndexOf would then throw.
     */
    public static String getSaveFileName(String rootPath, String name) {
        name = getBaseFileName(name);
        // The last dot splits the name, so "a.tar.gz" keeps ".gz" as its type and numbers go
        // before it, as in "a.tar(1).gz". A leading-dot name such as ".cfg" gets "(1).cfg".
        int point = name.lastIndexOf(".");
        if (point != -1) {
            String namePrefix = name.substring(0, point);
            String fileType = name.substring(point);
            int count = 1;
            File file = new File(rootPath, namePrefix + fileType);
            while (file.exists()) {
                name = namePrefix + "(" + count + ")" + fileType;
                file = new File(rootPath, name);
                count++;
            }
            return name;
        } else {
            int count = 1;
            File file = new File(rootPath, name);
            while (file.exists()) {
                // Without an extension the suffix is appended to the current name, so repeated
                // collisions build "notes", then "notes(1)", then "notes(1)(2)".
                name = name + "(" + count + ")";
                file = new File(rootPath, name);
                count++;
            }
            return name;
        }
    }

    public static void downloadConversationFile(final Context context, final ConversationMessage msg,
            final boolean isSaveDialog) {
        // Same download and open flow as the four-argument version, with no completion callback.
        downloadConversationFile(context, msg, isSaveDialog, null);
    }


    /**
     * 会话文件下载
     * @param context
     * @param chatMsg
     * @param isSaveDialog
     * @param downloadListener
     */

    public static void downloadConversationFile(final Context context, final ConversationMessage chatMsg,
            final boolean isSaveDialog, final FileDownloadHelper.FileDownloadListener downloadListener) {
        // Conversation file flow: describe the file, classify its origin, open a local or
        // already-downloaded copy, or download it with a determinate, cancel-only progress dialog.
        // downloadListener, when given, receives the final File in every path that reaches a file.
        String raw_name = chatMsg.getName();
        final FilePO filePO = new FilePO();
        // created_at must be a decimal millisecond string; any other value makes Long.parseLong
        // throw before anything is shown.
        filePO.setCreated_at(SystemDateUtils.dateLongToiso8601(Long.parseLong(chatMsg.getCreated_at())));
        filePO.setDownload_url(chatMsg.getDownload_url());
        filePO.setThumbnail_url(chatMsg.getThumbnail_url());
        filePO.setSize(chatMsg.getSize());
        filePO.setContent_type(chatMsg.getContent_type());
        filePO.setCreator_id(chatMsg.getSender_id());
        filePO.setOriginal_id(String.valueOf(chatMsg.getConversation_id()));

        // 设置original_type
        UserAccount user = MXCacheManager.getInstance().getCurrentUser();
        int identity_id = user.getCurrentIdentity().getId();
        DBStoreHelper dbHelper = DBStoreHelper.getInstance(context);
        // The conversation must exist for this id and identity, because it is dereferenced
        // immediately. Multi-user chats map to "1", OCU conversations to "3" and all others to
        // "2".
        Conversation conversation = dbHelper.queryConversationByID(chatMsg.getConversation_id(), identity_id);
        if (conversation.isMultiUser()) {
            filePO.setOriginal_type(String.valueOf(1));
        } else if (conversation.isOCUConversation()) {
            filePO.setOriginal_type(String.valueOf(3));
        } else {
            filePO.setOriginal_type(String.valueOf(2));

        }

        final FileViewTool tool = new FileViewTool(context);
        if (chatMsg.getDownload_url().startsWith("file://")) {
            String filePath = chatMsg.getDownload_url().replaceFirst("file://", "");
            if (downloadListener != null)
                downloadListener.onComplete(new File(filePath));
            tool.show(filePath, chatMsg, context);
            return;
        }

        final DownloaderManager downloaderManager = DownloaderManager.getInstance(context);

        // For a finished download the name recorded by DownloaderManager is reused so the existing
        // file is found. Otherwise a collision-free name is picked in the download root.
        if (downloaderManager.getFileStauts(filePO) == FileStatus.DOWNLOADED) {
            String name = downloaderManager.getFileName(filePO.getDownload_url());
            filePO.setName(name);
        } else {
            String name = getSaveFileName(MXKit.getInstance()
                                                .getKitConfiguration()
                                                .getDownloadFileRoot(),
                                          raw_name);
            filePO.setName(name);
        }
        filePO.setLocal_file_path(MXKit.getInstance()
                                       .getKitConfiguration()
                                       .getDownloadFileRoot() + File.separator
                                          + filePO.getName());
        // Status is checked again after the name is set so that an existing download is opened
        // rather than fetched again.
        if (downloaderManager.getFileStauts(filePO) == FileStatus.DOWNLOADED) {
            tool.show(MXKit.getInstance()
                           .getKitConfiguration()
                           .getDownloadFileRoot()
                              + filePO.getName(),
                      chatMsg,
                      context);
            if (downloadListener != null)
                downloadListener.onComplete(new File(MXKit.getInstance()
                                                            .getKitConfiguration()
                                                            .getDownloadFileRoot()
                                                        + filePO.getName()));
            return;
        }
        FileDBService dbService = FileDBService.getInstance(context);
        // 如果原先该文件下载过，那么删除这条纪录
        int file_id = dbService.queryFileIDByDownLoadUrl(chatMsg.getDownload_url());
        // Clears a previous database record for the same URL before a fresh download, as in
        // downloadAttachment.
        if (file_id != -1) dbService.deleteDownloadedFileByID(file_id);

        filePO.setListener(new DownloaderListener() {
            ProgressDialog myDialog = null;

            @Override
            public void start() {
                filePO.setStatus(FileStatus.DOWNLOADING);
                myDialog = new ProgressDialog(context);
                myDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                myDialog.setTitle(context.getString(R.string.mx_warning_dialog_title));
                myDialog.setMessage(context.getString(R.string.mx_dialog_attachment_load_inprogress_please_wait));
                myDialog.setIndeterminate(false);
                // The dialog cannot be dismissed by back or outside touches, so the negative
                // button is the only way to stop the download while it runs.
                myDialog.setCancelable(false);
                myDialog.setCanceledOnTouchOutside(false);
                // change "0/100" to ""
                myDialog.setProgressNumberFormat("");
                myDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                                   context.getResources().getString(R.string.mx_dialog_button_download_cancel),
                                   new DialogInterface.OnClickListener() {
                                       @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling goes through DownloaderManager by download URL, then closes
                        // the dialog; the listener's error path may also run for the cancelled
                        // task.
                        downloaderManager.cancelTask(filePO.getDownload_url());
                        myDialog.dismiss();
                    }
                                   });
                myDialog.show();
            }

            @Override
            public void progress(long current, long total) {
                filePO.setStatus(FileStatus.DOWNLOADING);
                // A zero total, such as an unknown length, skips the update so that the division
                // below is never reached.
                if (total == 0) {
                    return;
                }
                Log.d("progress", "totel=" + current + ", size=" + total);

                // Long integer percentage: 512 of 2048 bytes gives 512*100/2048 = 25. The product
                // current*100 is computed in long, so large files do not overflow it.
                double progress = total != 0 ? current * 100 / total : 0;
                myDialog.setProgress((int) progress);
            }

            @Override
            public void error(String msg) {
                filePO.setStatus(FileStatus.UNDOWNLOAD);
                myDialog.dismiss();
            }

            @Override
            public void completed() {
                filePO.setStatus(FileStatus.DOWNLOADED);
                // The bar is forced to full before dismissal, because the last progress callback
                // may have reported less than 100.
                myDialog.setProgress(100);
                WBSysUtils.toast(context,
                                 context.getString(R.string.mx_toast_file)
                                    + chatMsg.getName()
                                    + context.getString(R.string.mx_toast_file_download_complete),
                                 Toast.LENGTH_SHORT);
                myDialog.dismiss();
                tool.show(MXKit.getInstance()
                               .getKitConfiguration()
                               .getDownloadFileRoot()
                                  + filePO.getName(),
                          chatMsg,
                          context);
                if (downloadListener != null)
                    downloadListener.onComplete(new File(MXKit.getInstance()
                                                                .getKitConfiguration()
                                                                .getDownloadFileRoot()
                                                            + filePO.getName()));
            }
        });
        if (isSaveDialog) {
            // Secret-chat files use the four-argument startDownloadConfirm with false and null;
            // other chats use the two-argument form.
            if (chatMsg.isSecretChat()) {
                downloaderManager.startDownloadConfirm(filePO,
                                                       MXKit.getInstance()
                                                            .getKitConfiguration()
                                                            .getDownloadFileRoot(),
                                                       false,
                                                       null);
            } else {
                downloaderManager.startDownloadConfirm(filePO,
                                                       MXKit.getInstance()
                                                            .getKitConfiguration()
                                                            .getDownloadFileRoot());
            }
        } else {
            downloaderManager.startDownload(filePO,
                                            MXKit.getInstance()
                                                 .getKitConfiguration()
                                                 .getDownloadFileRoot());
        }
    }

    /**
     * Works on the caller's FilePO directly, so its name, status and listener are changed in
     * place. Unlike the conversation variant, it does not set local_file_path, delete an older
     * database record or notify a completion callback. It also keeps the default "0/100" progress
     * number format.
     */
    public static void downloadFile(final Context context, final FilePO filePO, final boolean isSaveDialog) {
        String raw_name = filePO.getName();
        final FileViewTool tool = new FileViewTool(context);
        if (filePO.getDownload_url().startsWith("file://")) {
            tool.show(filePO.getDownload_url().replaceFirst("file://", ""), filePO, context);
            return;
        }

        final DownloaderManager downloaderManager = DownloaderManager.getInstance(context);

        // A finished download reuses the downloader's stored name; a new one gets a collision-free
        // name in the download root, as in downloadConversationFile.
        if (downloaderManager.getFileStauts(filePO) == FileStatus.DOWNLOADED) {
            String name = downloaderManager.getFileName(filePO.getDownload_url());
            filePO.setName(name);
        } else {
            String name = getSaveFileName(MXKit.getInstance()
                                                .getKitConfiguration()
                                                .getDownloadFileRoot(),
                                          raw_name);
            filePO.setName(name);
        }

        if (downloaderManager.getFileStauts(filePO) == FileStatus.DOWNLOADED) {
            tool.show(MXKit.getInstance()
                           .getKitConfiguration()
                           .getDownloadFileRoot()
                              + filePO.getName(),
                      filePO,
                      context);
            return;
        }

        filePO.setListener(new DownloaderListener() {
            ProgressDialog myDialog = null;

            @Override
            public void start() {
                filePO.setStatus(FileStatus.DOWNLOADING);
                myDialog = new ProgressDialog(context);
                myDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                myDialog.setTitle(context.getString(R.string.mx_warning_dialog_title));
                myDialog.setMessage(context.getString(R.string.mx_dialog_attachment_load_inprogress_please_wait));
                myDialog.setIndeterminate(false);
                myDialog.setCancelable(false);
                myDialog.setCanceledOnTouchOutside(false);
                myDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                                   context.getResources().getString(R.string.mx_dialog_button_download_cancel),
                                   new DialogInterface.OnClickListener() {
                                       @Override
                    public void onClick(DialogInterface dialog, int which) {
                        downloaderManager.cancelTask(filePO.getDownload_url());
                        myDialog.dismiss();
                    }
                                   });
                myDialog.show();
            }

            @Override
            public void progress(long current, long total) {
                filePO.setStatus(FileStatus.DOWNLOADING);

                // A zero total skips the progress update; otherwise the integer percentage is
                // computed as in the conversation download.
                if (total == 0) {
                    return;
                }
                Log.d("progress", "totel=" + current + ", size=" + total);

                double progress = total != 0 ? current * 100 / total : 0;
                myDialog.setProgress((int) progress);
            }

            @Override
            public void error(String msg) {
                filePO.setStatus(FileStatus.UNDOWNLOAD);
                myDialog.dismiss();
            }

            @Override
            public void completed() {
                filePO.setStatus(FileStatus.DOWNLOADED);

                myDialog.setProgress(100);
                WBSysUtils.toast(context,
                                 context.getString(R.string.mx_toast_file)
                                    + filePO.getName()
                                    + context.getString(R.string.mx_toast_file_download_complete),
                                 Toast.LENGTH_SHORT);
                myDialog.dismiss();
                tool.show(MXKit.getInstance()
                               .getKitConfiguration()
                               .getDownloadFileRoot()
                                  + filePO.getName(),
                          filePO,
                          context);
            }
        });
        if (isSaveDialog) {
            downloaderManager.startDownloadConfirm(filePO,
                                                   MXKit.getInstance()
                                                        .getKitConfiguration()
                                                        .getDownloadFileRoot());
        } else {
            downloaderManager.startDownload(filePO,
                                            MXKit.getInstance()
                                                 .getKitConfiguration()
                                                 .getDownloadFileRoot());
        }

    }

    /**
     * Context must be an Activity because of the casts below. Results arrive in onActivityResult
     * with request code 2 for the camera and 3 for the gallery, so callers must handle those
     * codes.
     */
    public static void addCamera(final Context context) {
        new AlertDialog.Builder(context)
                       .setTitle(context.getString(R.string.mx_dialog_title_please_select_pic_src))
                       .setItems(new String[] { context.getString(R.string.mx_dialog_option_from_camera),
                                                context.getString(R.string.mx_dialog_option_from_media_library) },
                                 new DialogInterface.OnClickListener() {
                                     @Override
                                     public void onClick(DialogInterface dialog, int which) {
                                         if (which == 0) {
                                             // The kit's init timestamp is refreshed before the
                                             // app hands control to the external camera activity.
                                             MXKit.getInstance().refreshInitTimestamp();
                                             Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                             intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                                             ((Activity) context).startActivityForResult(intent, 2);
                                         } else {
                                             Intent intent = new Intent();// 调用Gallery
                                             intent.setType("image/*");
                                             intent.setAction(Intent.ACTION_GET_CONTENT);
                                             ((Activity) context).startActivityForResult(intent, 3);
                                         }
                                     }
                                 })
                       .show();
    }

    /**
     * Context must be an Activity. Recording needs CAMERA and RECORD_AUDIO and returns with
     * request code 4; picking a local video needs WRITE_EXTERNAL_STORAGE and returns with code 5.
     * A denial does nothing, and a rationale case shows a dialog listing the permissions.
     */
    public static void addVideo(final Context mContext, final int currentAttachmentsSize) {
        final PermissionRequest permissionRequest = new PermissionRequest((Activity) mContext);
        new MXDialog.Builder(mContext).setTitle(mContext.getString(R.string.mx_dialog_title_please_select_video_src))
                                      .setItems(new String[] { mContext.getString(R.string.mx_dialog_option_from_camcorder),
                                                               mContext.getString(R.string.mx_dialog_option_from_media_library) },
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        if (which == 0) {
                                                            // 拍摄视频
                                                            permissionRequest.requestPermissions(new String[] {
                                                                    Manifest.permission.CAMERA,
                                                                    Manifest.permission.RECORD_AUDIO }, new PermissionListener() {
                                                                @Override
                                                                public void onGranted() {
                                                                    Intent intent = new Intent(mContext, ConversationMessageCameraActivity.class);
                                                                    ((Activity) mContext).startActivityForResult(intent, 4);
                                                                }

                                                                @Override
                                                                public void onDenied(List<String> deniedPermission) {

                                                                }

                                                                @Override
                                                                public void onShouldShowRationale(List<String> shouldShowRationalePermission) {
                                                                    PermissionRequest.showDialog(mContext,
                                                                                                 PermissionRequest.deniedPermissionToMsg(shouldShowRationalePermission));
                                                                }
                                                            });
                                                        } else {
                                                            permissionRequest.requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                                                                 new PermissionListener() {
                                                                                                     @Override
                                                                                                     public void onGranted() {
                                                                                                         // 选择本地视频
                                                                                                         Intent intent = new Intent(mContext, VideoActivity.class);
                                                                                                         // The current attachment count is passed to
                                                                                                         // VideoActivity under this extra key so that screen
                                                                                                         // knows how many attachments are already present.
                                                                                                         intent.putExtra("INTENT_KEY_CURRENT_ATTACHMENTS_SIZE",
                                                                                                                         currentAttachmentsSize);
                                                                                                         ((Activity) mContext).startActivityForResult(intent, 5);
                                                                                                     }

                                                                                                     @Override
                                                                                                     public void onDenied(List<String> deniedPermission) {
                                                                                                     }

                                                                                                     @Override
                                                                                                     public void onShouldShowRationale(List<String> shouldShowRationalePermission) {
                                                                                                         PermissionRequest.showDialog(mContext,
                                                                                                                                      PermissionRequest.deniedPermissionToMsg(shouldShowRationalePermission));
                                                                                                     }
                                                                                                 });
                                                        }
                                                    }
                                                })
                                      .show();
    }

    /**
     * Context must be an Activity. The first option asks for any audio type and returns with
     * request code 6; the second asks for AMR only through a chooser and returns with code 7.
     */
    public static void addAudio(final Context context) {
        new MXDialog.Builder(context).setTitle(context.getString(R.string.mx_dialog_title_please_select_voice_src))
                                     .setItems(new String[] { context.getString(R.string.mx_dialog_option_from_sound_recorder),
                                                              context.getString(R.string.mx_dialog_option_from_media_library) },
                                               new DialogInterface.OnClickListener() {
                                                   @Override
                                                   public void onClick(DialogInterface dialog, int which) {
                                                       if (which == 0) {
                                                           Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                                                           intent.setType("audio/*"); // 选择音频
                                                           ((Activity) context)
                                                                               .startActivityForResult(intent, 6);

                                                       } else {
                                                           Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                                                           intent.setType("audio/amr"); // 选择音频
                                                           Intent i = Intent.createChooser(intent, null);
                                                           ((Activity) context)
                                                                               .startActivityForResult(i, 7);
                                                       }
                                                   }
                                               })
                                     .show();
    }

    /**
     * 点赞、取消赞
     * @param mContext
     * @param messagePO
     * @param messageChangeListener
     */
    public static void like(final Context mContext, final MessagePO messagePO,
            final MessageChangeListener messageChangeListener) {
        // Toggles the current user's like on a circle message. The server call goes first, and the
        // in-memory attribute is changed only after it succeeds.
        final int messageId = messagePO.getMessageItemPO().getId();

        MessageAttributePO attribute = messagePO.getMessageItemPO().getLiked_by();
        // A message without a liked_by attribute cannot be toggled, so the method returns without
        // any request.
        if (attribute == null) return;

        final MessageAttributePO attributePO = attribute;
        final List<String> likeList = attributePO.getIds();

        int current_user_id = MXCacheManager.getInstance()
                                            .getCurrentUser()
                                            .getCurrentIdentity()
                                            .getId();
        // Likes are stored as string ids, so the current identity id is compared as text. Liked
        // means this request will unlike.
        final boolean isliked = likeList.contains(String.valueOf(current_user_id));
        final int current_user_idint = current_user_id;
        WBMessageService mssageService = new WBMessageService();
        mssageService.likeMessage(messageId, !isliked, new WBViewCallBack(mContext) {

            @Override
            public void success(Object result) {
                // Count and id list change together after a success: 5 likes become 4 after an
                // unlike, or 6 after a like. A new like is inserted at the front of the list. The
                // listener then refreshes the row; a failure leaves memory unchanged.
                super.success(result);
                int count = attributePO.getCount();
                if (isliked) {
                    // 1.修改内存
                    likeList.remove(String.valueOf(current_user_idint));
                    attributePO.setCount(--count);

                } else {
                    // 1.修改内存
                    likeList.add(0, String.valueOf(current_user_idint));
                    attributePO.setCount(++count);
                }
                // 2.刷新列表
                messageChangeListener.messageDataChange(messagePO);
            }

            @Override
            public void failure(MXError error) {
                super.failure(error);
            }
        });
    }

    /**
     * Uses the localized OK and Cancel texts as button labels.
     */
    public static void showSystemDialog(Context context, String title, String message,
            DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener,
            boolean cancelable) {
        showSystemDialog(context,
                         title,
                         message,
                         context.getString(R.string.mx_ok),
                         context.getString(R.string.mx_cancel),
                         okListener,
                         cancelListener,
                         cancelable);
    }

    /**
     * Each button first calls the caller's listener, which may be null, and then dismisses the
     * dialog. Any exception while building or showing the dialog is printed and swallowed, so
     * nothing is shown and nothing is thrown.
     */
    public static void showSystemDialog(Context context, String title, String message, String okText,
            String cancelText, final DialogInterface.OnClickListener okListener,
            final DialogInterface.OnClickListener cancelListener, boolean cancelable) {
        try {
            MXDialog.Builder builder = new MXDialog.Builder(context);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(okText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (okListener != null) {
                        okListener.onClick(dialog, which);
                    }
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (cancelListener != null) {
                        cancelListener.onClick(dialog, which);
                    }
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.setCancelable(cancelable);
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same dialog as the String overload, for callers that pass styled CharSequence button labels.
     */
    public static void showSystemDialog(Context context, String title, String message, CharSequence okText,
            CharSequence cancelText, final DialogInterface.OnClickListener okListener,
            final DialogInterface.OnClickListener cancelListener, boolean cancelable) {
        try {
            MXDialog.Builder builder = new MXDialog.Builder(context);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(okText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (okListener != null) {
                        okListener.onClick(dialog, which);
                    }
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (cancelListener != null) {
                        cancelListener.onClick(dialog, which);
                    }
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.setCancelable(cancelable);
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 创建对话框但不显示
     */
    public static Dialog createSystemDialog(Context context, String title, String message, String okText,
            String cancelText, final DialogInterface.OnClickListener okListener,
            final DialogInterface.OnClickListener cancelListener, boolean cancelable) {
        try {
            MXDialog.Builder builder = new MXDialog.Builder(context);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(okText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (okListener != null) {
                        okListener.onClick(dialog, which);
                    }
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (cancelListener != null) {
                        cancelListener.onClick(dialog, which);
                    }
                    dialog.dismiss();
                }
            });
            Dialog dialog = builder.create();
            dialog.setCancelable(cancelable);
            return dialog;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A single OK button that runs the optional listener and then dismisses; build or show errors
     * are swallowed as in showSystemDialog.
     */
    public static void showSystemOnlyOkDialog(Context context, String title, String message,
            final DialogInterface.OnClickListener okListener, boolean cancelable) {
        try {
            MXDialog.Builder builder = new MXDialog.Builder(context);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(R.string.mx_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (okListener != null) {
                        okListener.onClick(dialog, which);
                    }
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.setCancelable(cancelable);
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A new formatter is made per call, so the method can be used from any thread. The pattern is
     * parsed outside the try, so an invalid pattern throws. An unparseable date string returns
     * null.
     */
    @SuppressLint("SimpleDateFormat")
    public static Date parseDateTime(String dateStr, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        try {
            return format.parse(dateStr);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Case-sensitive mapping of the four server task states. Null or any other string returns
     * null, so callers must handle a missing status.
     */
    public static ScheduleStatus getWBTaskStatus(String status) {
        if (status != null && status.equals("ongoing")) {
            return ScheduleStatus.ONGOING;
        }
        if (status != null && status.equals("ending")) {
            return ScheduleStatus.ENDING;
        }
        if (status != null && status.equals("overdue")) {
            return ScheduleStatus.OVERDUE;
        }
        if (status != null && status.equals("unsetting")) {
            return ScheduleStatus.UNSETTING;
        }
        return null;
    }

    /**
     * Formats the current time with the default locale and time zone; an invalid pattern throws.
     */
    public static String getNowTime(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }

    public static void initHead(String url, ImageView avatar) {
        // Loads the avatar with the kit-wide avatar display options, so the placeholders and shape
        // follow the kit configuration.
        ImageLoader.getInstance().displayImage(url, avatar, MXKit.getInstance().getAvatarDisplayImageOptions());
    }

    public static void initShareLinkHead(String url, ImageView avatar) {
        ImageLoader.getInstance().displayImage(url, avatar, Constant.AVATAR_SHARE_OPTIONS);
    }

    /**
     * The list order fixes each entry's position: "followed by me" is at index 0 and "uploaded by
     * me" at index 1.
     */
    public static ArrayList<PopCenterEntity> initFileOption(Context context) {
        ArrayList<PopCenterEntity> options = new ArrayList<PopCenterEntity>();
        PopCenterEntity followByMe = new PopCenterEntity();
        followByMe.setName(FileQueryType.FILE_FOLLOW_BY_ME.getDesc(context));
        PopCenterEntity uploadByMe = new PopCenterEntity();
        uploadByMe.setName(FileQueryType.FILE_UPLOAD_BY_ME.getDesc(context));
        options.add(followByMe);
        options.add(uploadByMe);
        return options;
    }

    /**
     * Positions are fixed by insertion order: my attention, all, myself, then my store.
     */
    public static ArrayList<PopCenterEntity> initMeOption(Context context) {
        ArrayList<PopCenterEntity> options = new ArrayList<PopCenterEntity>();
        PopCenterEntity myAttention = new PopCenterEntity();
        myAttention.setName(MessageQueryType.MESSAGE_QUERY_TYPE_MY_ATTENTION.getDesc(context));
        PopCenterEntity all = new PopCenterEntity();
        all.setName(MessageQueryType.MESSAGE_QUERY_TYPE_ALL.getDesc(context));
        PopCenterEntity myself = new PopCenterEntity();
        myself.setName(MessageQueryType.MESSAGE_QUERY_TYPE_MYSELF.getDesc(context));
        PopCenterEntity myStore = new PopCenterEntity();
        myStore.setName(MessageQueryType.MESSAGE_QUERY_TYPE_MY_STORE.getDesc(context));
        options.add(myAttention);
        options.add(all);
        options.add(myself);
        options.add(myStore);
        return options;
    }

    /**
     * 将会话的未读数传给intent，并在后台清除未读和@我的标记
     */
    public static void handleUnreadMessage(final Context context, final Conversation conversation, Intent intent) {
        // The unread count is put into the intent before the background thread runs, because the
        // thread resets it to 0 on this same Conversation object.
        int unreadCount = conversation.getUnread_messages_count();
        if (unreadCount > 0) {
            intent.putExtra("conversation_unread", unreadCount);
        }
        // The database and network work runs off the calling thread. The conversation object is
        // mutated from this worker thread as well.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Clearing unread touches, in order, the local database row, the in-memory count,
                // the server read mark up to the last message id, the synchronizer and any chat
                // notification for this conversation.
                if (conversation.getUnread_messages_count() > 0) {
                    DBStoreHelper.getInstance(context).updateConversationUnread(conversation, 0);
                    conversation.setUnread_messages_count(0);
                    new ConversationService().markReadedMessage(conversation.getLast_msg_id(),
                                                                new WBViewCallBack(context));
                    ConversationSynchronizer.getInstance().markReadedMessage(conversation.getConversation_id());
                    MXKit.MXChatNotificationListener chatNotifyListener = MXKit.getInstance().getChatNotifyListener();
                    if (chatNotifyListener != null) {
                        chatNotifyListener.dismissNotification(context, conversation.getConversation_id());
                    }
                }
                // The "someone mentioned me" flag is cleared separately, and the chat list is
                // refreshed so its indicator disappears.
                if (conversation.isSomeoneAtMe()) {
                    conversation.setSomeoneAtMe(false);
                    DBStoreHelper.getInstance(context).updateConversationAtme(conversation);
                    ChatController.getInstance().refreshChatList(context);
                }
                // The unread broadcast is posted to the main looper and runs even when nothing was
                // cleared, using the local state without asking the server.
                new Handler(context.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        WBSysUtils.sendDispatchUnseen(context, false);
                    }
                });
            }
        }).start();
    }

    /**
     * Broadcasts the unread-dispatch action. With refreshFromServer the broadcast is sent only
     * from the success callback of the network unread-count request; without it, the broadcast is
     * sent at once.
     */
    public static void sendDispatchUnseen(Context mContext, boolean refreshFromServer) {
        final Intent intent = new Intent();
        intent.setAction("com.welbefen.kit.dispatch.unread");
        if (refreshFromServer) {
            new WBNotificationService().getNetworkUnreadCount(new WBViewCallBack(mContext) {
                @Override
                public void success(Object result) {
                    // context 为 WBViewCallBack 的成员
                    context.sendBroadcast(intent);
                }
            });
        } else {
            mContext.sendBroadcast(intent);
        }
    }

    /**
     * 消息变化--具体表现为消息被修改、删除、返回单条消息(update)
     * @param context
     * @param mMessagePOList
     * @param mMessageAdapter
     * @param requestCode
     * @param resultCode
     * @param data
     * @param groupId
     */
    public static void messageChange(Context context, ArrayList<MessagePO> mMessagePOList,
            MessageAdapter mMessageAdapter,
            int requestCode, int resultCode, Intent data, int groupId) {
        // Merges the result of a child screen into the list and adapter shown by a message feed.
        // Codes: 10003 replaces a returned message, 0 adds a draft, 1 applies an update or delete
        // plus any shares, 2 adds replies, and 3 records a share. A null data intent means there
        // is nothing to merge.
        if (data == null) {
            return;
        }

        // 消息跳转对联系人的修改
        if (requestCode == 10003) {
            MessagePO messagePO = (MessagePO) data.getSerializableExtra("message");
            MessagePO oMessagePO = null;

            int location = 0;
            for (int i = 0, len = mMessagePOList.size(); i < len; i++) {
                if (mMessagePOList.get(i).getThreadVO().getId() == messagePO.getThreadVO()
                                                                            .getId()) {
                    oMessagePO = mMessagePOList.get(i);
                    location = i;
                    break;
                }
            }
            if (oMessagePO != null) {
                mMessagePOList.remove(oMessagePO);
                if (MXUIEngine.getInstance().getCircleManager().isDisplayReported()) {
                    mMessagePOList.add(location, messagePO);
                }
                mMessageAdapter.notifyDataSetChanged();
            }
            return;
        }

        switch (requestCode) {
            case 0:
                // 草稿
                if (resultCode == Activity.RESULT_OK) {
                    // A draft is prepended and marked with setDraftItem so the adapter can render
                    // it differently from sent messages.
                    MessagePO draftMessage = (MessagePO) data.getSerializableExtra("messagePO");
                    draftMessage.setDraftItem(true);
                    mMessagePOList.add(0, draftMessage);
                    mMessageAdapter.notifyDataSetChanged();
                }
                break;
            case 1:
                // 消息修改或删除
                MessageOperator operator = (MessageOperator) data.getSerializableExtra("operator");
                // A result without an operator means nothing changed, so the method returns
                // without touching the list or the adapter.
                if (operator == null) {
                    return;
                }
                MessagePO messagePO = (MessagePO) data.getSerializableExtra("message");
                MessagePO oMessagePO = null;
                int location = 0;
                for (int i = 0, len = mMessagePOList.size(); i < len; i++) {
                    // Entries that quote the changed message get their body replaced with the
                    // "deleted" text on DELETE. The scan stops at the first thread match, so only
                    // quoting entries up to that position are rewritten.
                    MessageItemPO sharedM = mMessagePOList.get(i).getSharedMessagePO();
                    if (sharedM != null
                        && sharedM.getId() == messagePO.getMessageItemPO().getId()) {
                        // 这里为了删除
                        if (operator == MessageOperator.DELETE) {
                            sharedM.getBody()
                                   .setPlain(context.getString(R.string.mx_warnning_message_have_been_deleted));
                            sharedM.getBody()
                                   .setRich(context.getString(R.string.mx_warnning_message_have_been_deleted));
                        }
                    }
                    if (messagePO.getThreadVO() != null
                        && mMessagePOList.get(i).getThreadVO().getId() == messagePO.getThreadVO()
                                                                                   .getId()) {
                        oMessagePO = mMessagePOList.get(i);
                        location = i;
                        break;
                    }
                }
                if (oMessagePO != null) {
                    mMessagePOList.remove(oMessagePO);
                    // The old entry is always removed. DELETE only refreshes the adapter, while
                    // UPDATE reinserts the returned message at the same index so the row keeps its
                    // place.
                    switch (operator) {
                        case DELETE:
                            mMessageAdapter.notifyDataSetChanged();
                            break;
                        case UPDATE:
                            HashMap<String, String> conext = new HashMap<String, String>();
                            // An UPDATE also reports the "mx_circles_topic" click event to the kit
                            // with an empty parameter map.
                            MXKit.getInstance()
                                 .callBackClickNumberEvent(context,
                                                           "mx_circles_topic",
                                                           conext);
                            mMessagePOList.add(location, messagePO);
                            mMessageAdapter.notifyDataSetChanged();
                            break;
                        default:
                            break;
                    }
                }
                // 转发消息返回
                ArrayList<MessagePO> shareMessages = (ArrayList<MessagePO>) data.getSerializableExtra("share");
                if (shareMessages != null && shareMessages.size() > 0) {
                    // Inside a group feed (groupId != -1), only shares posted to that group are
                    // prepended; in the all-groups feed every share is added.
                    if (groupId != -1) {
                        List<MessagePO> copyList = new ArrayList<>();
                        for (MessagePO po : shareMessages) {
                            if (po.getGroupPO() != null && po.getGroupPO().getId() == groupId) {
                                copyList.add(po);
                            }
                        }
                        if (!copyList.isEmpty()) {
                            mMessagePOList.addAll(0, copyList);
                            mMessageAdapter.notifyDataSetChanged();
                        }
                    } else {
                        mMessagePOList.addAll(0, shareMessages);
                        mMessageAdapter.notifyDataSetChanged();
                    }
                }
                break;
            case 2:
                // 返回多条消息，包括原消息本身
                ArrayList<MessagePO> messagePOs = (ArrayList<MessagePO>) data.getSerializableExtra("reply");
                // 有可能没有任何reply回来
                if (messagePOs != null && !messagePOs.isEmpty()) {
                    for (MessagePO msgP : messagePOs) {
                        int messageIds = msgP.getThreadVO().getId();
                        for (MessagePO oMessaPO : mMessagePOList) {
                            // 找到原始的消息，刷新
                            if (oMessaPO.getThreadVO().getId() == messageIds) {
                                if (oMessaPO.getReplyList() == null) {
                                    // 可能没有评论信息
                                    oMessaPO.setReplyList(new ArrayList<MessagePO>());
                                }
                                oMessaPO.getReplyList().add(msgP);
                                int update_num = oMessaPO.getThreadVO()
                                                         .getStats()
                                                         .getUpdates();
                                oMessaPO.getThreadVO().getStats().setUpdates(update_num + 1);

                                // The entry's thread object is replaced by the reply's thread, so
                                // the stats shown come from the server's copy.
                                oMessaPO.setThreadVO(msgP.getThreadVO());
                                // 不显示全部回复时，只保留最后几条回复
                                if (ResourceUtil.getConfBoolean(context,
                                                                "mx_disable_circle_show_all_reply",
                                                                false) && update_num >= 3) {
                                    // When show-all is disabled by config and the thread already
                                    // had at least 3 updates, the list is trimmed to its two
                                    // newest replies. For example, a list of 5 loses indices 0
                                    // three times and keeps the last 2, and a list of 3 loses only
                                    // its first.
                                    if (oMessaPO.getReplyList().size() == 3) {
                                        oMessaPO.getReplyList().remove(0);
                                    } else {
                                        ArrayList<MessagePO> replyies = oMessaPO.getReplyList();
                                        for (int x = replyies.size() - 2; x > 0; x--) {
                                            replyies.remove(0);
                                        }
                                    }

                                }
                                break;
                            }
                        }
                    }
                }

                mMessageAdapter.notifyDataSetChanged();
                break;
            case 3:
                // 转发
                ArrayList<MessagePO> shareMessagePOList = (ArrayList<MessagePO>) data.getSerializableExtra("share");
                String messagePoID = data.getStringExtra("messageID");
                for (MessagePO msp : mMessagePOList) {
                    // messageID is parsed once per entry; a null or non-numeric extra throws
                    // NumberFormatException. Every entry with that thread id gets its share count
                    // raised by one.
                    if (msp.getThreadVO().getId() == Integer.valueOf(messagePoID)) {
                        WBThreadStatusPO wts = msp.getThreadVO().getStats();
                        wts.setShares(wts.getShares() + 1);
                    }
                }
                if (shareMessagePOList != null && shareMessagePOList.size() > 0) {
                    if (groupId != -1) {
                        List<MessagePO> copyList = new ArrayList<>();
                        for (MessagePO po : shareMessagePOList) {
                            if (po.getGroupPO() != null && po.getGroupPO().getId() == groupId) {
                                copyList.add(po);
                            }
                        }
                        if (!copyList.isEmpty()) {
                            mMessagePOList.addAll(0, copyList);
                        }
                    } else {
                        mMessagePOList.addAll(0, shareMessagePOList);
                    }
                }

                mMessageAdapter.notifyDataSetChanged();
                break;
            default:
                break;
        }
    }

    /**
     * Finds the joined network whose id matches the current identity's network id. It returns null
     * when no user is cached or no joined network matches; a cached user must have a current
     * identity.
     */
    public static WBNetworkPO getCurrentNetwork() {
        UserAccount ua = MXCacheManager.getInstance().getCurrentUser();
        if (ua == null) {
            return null;
        }
        int currentId = ua.getCurrentIdentity().getNetwork_id();

        for (WBNetworkPO network : ua.getJoined_networks()) {
            if (network.getId() == currentId) {
                return network;
            }
        }
        return null;
    }

    /**
     * Builds two HTML fragments, actors and targets, where each found person, group or network
     * becomes an anchor followed by a space. Ids missing from personData or groupData are skipped
     * silently. The array is returned as { actors, targets }.
     */
    public static String[] getNotificationActorsAndTarget(WBNotificationPO mwbNotification,
            HashMap<String, WBPersonPO> personData, HashMap<String, GroupPO> groupData) {
        String actorStr = "";
        String targetStr = "";
        JSONArray actorsArray = mwbNotification.getActivityPO().getActor_ids();
        for (int j = 0; j < actorsArray.size(); j++) {
            // Actor ids are cast to Integer, so a non-integer element throws ClassCastException.
            // Person links use the "#users/" form and group links the "group:" form.
            WBPersonPO person = personData.get(String.valueOf((Integer) actorsArray.get(j)));
            if (person != null) {
                actorStr += "<a href='#users/" + person.getId() + "'>" + person.getName()
                            + "</a> ";
            }
        }

        // A message notification names only the group of its first message, and only when that
        // message is not deleted.
        if (mwbNotification.getNotificationType()
                           .equals(NotificationType.NOTIFICATION_MESSAGE)) {
            if (mwbNotification.getMessagePOList() != null
                && mwbNotification.getMessagePOList().size() > 0) {
                MessagePO message = mwbNotification.getMessagePOList().get(0);
                if (!message.isDeleted()) {
                    GroupPO group = groupData.get(String.valueOf(message.getMessageItemPO()
                                                                        .getGroup_id()));
                    if (group != null) {
                        targetStr += "<a href='group:" + group.getId() + "'>" + group.getName()
                                     + "</a> ";
                    }
                }
            }
        } else if (mwbNotification.getNotificationType()
                                  .equals(NotificationType.NOTIFICATION_OTHERS)) {
            // Other notifications turn their activity targets into links by type; types other than
            // "group" and "user" add nothing.
            for (WBTargetPO target : mwbNotification.getActivityPO().getTargetList()) {
                if (target.getType().equals("group")) {
                    GroupPO group = groupData.get(String.valueOf(target.getId()));
                    if (group != null) {
                        targetStr += "<a href='group:" + group.getId() + "'>" + group.getName()
                                     + "</a> ";
                    }
                } else if (target.getType().equals("user")) {
                    WBPersonPO person = personData.get(String.valueOf(target.getId()));
                    if (person != null) {
                        targetStr += "<a href='#users/" + person.getId() + "'>"
                                     + person.getName() + "</a> ";
                    }
                }
            }
        } else {
            // Any remaining type is treated as requests. A network target uses the request's own
            // network object, not the lookup maps, and group and user targets go through the maps.
            for (WBRequestPO r : mwbNotification.getRequestPOList()) {
                if (r.getTargetPO().getType().equals("network")) {
                    targetStr += "<a href='network:" + r.getNetworkPO().getId() + "'>"
                                 + r.getNetworkPO().getName() + "</a> ";
                } else if (r.getTargetPO().getType().equals("group")) {
                    GroupPO group = groupData.get(String.valueOf(r.getTargetPO().getId()));
                    if (group != null) {
                        targetStr += "<a href='group:" + group.getId() + "'>" + group.getName()
                                     + "</a> ";
                    }
                } else if (r.getTargetPO().getType().equals("user")) {
                    WBPersonPO person = personData.get(String.valueOf(r.getTargetPO().getId()));
                    if (person != null) {
                        targetStr += "<a href='#users/" + person.getId() + "'>"
                                     + person.getName() + "</a> ";
                    }
                }
            }

            // In addition, every JSON object in the activity's targets array is read by its
            // integer "id" and looked up as a group.
            JSONArray taargets = mwbNotification.getActivityPO().getTargets();
            for (int n = 0; n < taargets.size(); n++) {
                JSONObject targetObj = (JSONObject) taargets.get(n);
                int id = targetObj.getIntValue("id");
                GroupPO group = groupData.get(String.valueOf(id));
                if (group != null) {
                    targetStr += "<a href='group:" + group.getId() + "'>" + group.getName()
                                 + "</a> ";
                }
            }
        }
        return new String[] { actorStr, targetStr };
    }

    /**
     * Streams the source into the target in 5 KB chunks and replaces any existing target. Errors
     * are printed, not thrown, so the target may be partial or missing after a failure, and the
     * caller is not told. Both streams are closed in finally.
     */
    public static void copyFile(File sourceFile, File targetFile) {
        BufferedInputStream inBuff = null;
        BufferedOutputStream outBuff = null;
        try {
            // 新建文件输入流并对它进行缓冲
            inBuff = new BufferedInputStream(new FileInputStream(sourceFile));

            // 新建文件输出流并对它进行缓冲
            outBuff = new BufferedOutputStream(new FileOutputStream(targetFile));

            // 缓冲数组
            byte[] b = new byte[1024 * 5];
            int len;
            while ((len = inBuff.read(b)) != -1) {
                outBuff.write(b, 0, len);
            }
            // 刷新此缓冲的输出流
            outBuff.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // 关闭流
            if (inBuff != null) try {
                inBuff.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (outBuff != null) try {
                outBuff.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 删除
     * @param fileName
     */
    public static void deleteObj(final String fileName) {
        // The lock keeps deletion from overlapping a saveObj. The exact file is
        // cache/serializable/<name>.so.
        synchronized (mLock) {
            String filePath = MXKit.getInstance()
                                   .getKitConfiguration()
                                   .getAppRomCache()
                                      + "/serializable/"
                                      + fileName
                                      + ".so";

            File file = new File(filePath);
            if (file.exists()) {
                file.delete();
            } else { // 没有.so后缀的文件，删除同前缀的所有文件
                File folder = new File(MXKit.getInstance()
                                            .getKitConfiguration()
                                            .getAppRomCache()
                                               + "/serializable");
                if (folder.exists() && folder.isDirectory()) {
                    // 获取该目录下所有以该文件名开始的文件
                    File[] listFiles = folder.listFiles(new FilenameFilter() {

                        @Override
                        public boolean accept(File dir, String filename) {
                            if (filename.startsWith(fileName)) {
                                return true;
                            }
                            return false;
                        }
                    });

                    if (listFiles.length > 0) {
                        for (int i = 0; i < listFiles.length; i++) {
                            if (listFiles[i].exists()) {
                                listFiles[i].delete();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 读取文件
     * @param fileName
     * @return
     */
    public static Serializable readObj(final String fileName) {
        // Returns null when the file is missing or when reading or class resolution fails. It does
        // not take mLock, so it is not ordered with saveObj or deleteObj.
        ObjectInputStream ois = null;

        try {
            Serializable objs = null;

            if (!new File(MXKit.getInstance()
                               .getKitConfiguration()
                               .getAppRomCache()
                                  + "/serializable/"
                                  + fileName
                                  + ".so").exists()) {
                return null;
            }

            ois = new ObjectInputStream(new FileInputStream(MXKit.getInstance()
                                                                 .getKitConfiguration()
                                                                 .getAppRomCache()
                                                                    + "/serializable/"
                                                                    + fileName
                                                                    + ".so"));

            objs = (Serializable) ois.readObject();// 返回一个Object对象,需要转换
            return objs;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (ois != null) try {
                ois.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 保存
     * @param fileName
     * @param saver
     */
    public static void saveObj(final String fileName, final Serializable saver) {
        // Writes one serialized object to cache/serializable/<name>.so under mLock, creating the
        // folder and file first. Any existing content is replaced, and IO errors are printed and
        // swallowed.
        synchronized (mLock) {
            ObjectOutputStream oos = null;
            try {
                File dir = new File(MXKit.getInstance()
                                          .getKitConfiguration()
                                          .getAppRomCache()
                                             + "/serializable/");
                if (!dir.exists()) dir.mkdirs();
                File file = new File(MXKit.getInstance()
                                          .getKitConfiguration()
                                          .getAppRomCache()
                                             + "/serializable/"
                                             + fileName
                                             + ".so");
                if (!file.exists()) file.createNewFile();
                oos = new ObjectOutputStream(new FileOutputStream(MXKit.getInstance()
                                                                       .getKitConfiguration()
                                                                       .getAppRomCache()
                                                                          + "/serializable/"
                                                                          + fileName
                                                                          + ".so")); // 保存对象输出流
                oos.writeObject(saver); // 将对象保存进入缓存文件
                oos.flush();
                oos.close(); // 关闭输出流
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the path of a named database file under the app cache's databases folder; nothing is
     * checked or created.
     */
    public static String getDBfile(String file) {
        return MXKit.getInstance()
                    .getKitConfiguration()
                    .getAppRomCache()
                       + "/databases/"
                       + file;
    }

    /**
     * Checks the same databases folder that getDBfile and clearDBFile use.
     */
    public static boolean checkDBExists(String file) {
        File dbFile = new File(MXKit.getInstance()
                                    .getKitConfiguration()
                                    .getAppRomCache()
                                       + "/databases/",
                               file);
        if (dbFile.exists()) {
            return true;
        }
        return false;

    }

    /**
     * Returns false both when the file is absent and when the delete fails, so callers cannot tell
     * the two apart.
     */
    public static boolean clearDBFile(String file) {
        File dbFile = new File(MXKit.getInstance()
                                    .getKitConfiguration()
                                    .getAppRomCache()
                                       + "/databases/",
                               file);
        if (dbFile.exists()) {
            return dbFile.delete();
        }
        return false;
    }

    /**
     * Linear scan over every installed package. packageName must be non-null, because equals is
     * called on it.
     */
    public static boolean isAppAvilible(Context context, String packageName) {
        final PackageManager packageManager = context.getPackageManager();// 获取packagemanager
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);// 获取所有已安装程序的包信息
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                if (packageName.equals(pinfo.get(i).packageName)) return true;
            }
        }
        return false;
    }

    /**
     * 得到当前的 packInfo
     * @param context
     * @return
     * @throws PackageManager.NameNotFoundException
     */
    public static PackageInfo getCurrentPackageInfo(Context context) throws PackageManager.NameNotFoundException {
        // Unlike getPackageInfo, this throws NameNotFoundException instead of returning null.
        PackageInfo info = null;
        PackageManager pkgMgr = context.getPackageManager();
        info = pkgMgr.getPackageInfo(context.getPackageName(), 0);
        return info;
    }

    /**
     * Finds the package by scanning the installed list; an empty or null name, or no match,
     * returns null.
     */
    public static PackageInfo getPackageInfo(Context context, String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return null;
        }

        final PackageManager packageManager = context.getPackageManager();// 获取packagemanager
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);// 获取所有已安装程序的包信息
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                if (packageName.equals(pinfo.get(i).packageName)) {
                    return pinfo.get(i);
                }
            }
        }

        return null;
    }

    /**
     * 检测当前手机是否有网络连接
     * @param context
     * @return
     */
    public static boolean isNetworkConnected(Context context) {
        // No active network counts as not connected; otherwise the active network's isConnected
        // state is returned.
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();

        if (networkInfo != null) {
            return networkInfo.isConnected();
        }
        return false;
    }

    /**
     * 压缩图片并保存到会话图片临时目录
     * @param path
     * @param reqWidth
     * @param reqHeight
     * @return
     */
    public static synchronized String prepareSmallBitmap(String path, int reqWidth, int reqHeight) {
        // Two-pass decode: the first pass reads only the bounds to pick a sample size, the second
        // decodes the scaled pixels. The result is then rotated upright from its EXIF data and
        // written as JPEG quality 90 into the conversation temp folder. It returns that file's
        // path, or null if decoding fails or runs out of memory.
        long start = System.currentTimeMillis();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true; // 先不加载图片到内存，只是触发图片大小的计算

        // Percent escapes are decoded first, so a path such as ".../my%20pic.jpg" is read as
        // ".../my pic.jpg".
        path = Uri.decode(path);

        BitmapFactory.decodeFile(path, options); // options进行了填充图片属性信息
        // Sampling is computed only when reqWidth is positive; otherwise the image decodes at full
        // size.
        if (reqWidth > 0 && reqWidth > 0) {
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = null;
        String smallPicPath = null;
        try {
            bitmap = BitmapFactory.decodeFile(path, options);
            // 处理旋转的问题
            try {
                ExifInterface exifInterface = new ExifInterface(path);
                // Only the 90, 180 and 270 degree orientations are applied; a missing tag (-1),
                // normal and mirrored values leave the pixels as they are.
                int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
                int angle = 0;
                if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    angle = 90;
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    angle = 180;
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    angle = 270;
                }

                if (angle != 0 && bitmap != null) {
                    Matrix matrix = new Matrix();
                    // Rotation is about the centre, and createBitmap with the matrix produces a
                    // bitmap whose bounds fit the rotated image, so 90 and 270 swap width and
                    // height.
                    matrix.setRotate(angle, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
                    Bitmap rotated = Bitmap.createBitmap(bitmap,
                                                         0,
                                                         0,
                                                         bitmap.getWidth(),
                                                         bitmap.getHeight(),
                                                         matrix,
                                                         true);
                    // createBitmap may return the same instance, which must not be recycled; only
                    // a distinct original is freed.
                    if (bitmap != rotated) {
                        bitmap.recycle();
                        bitmap = rotated;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // 将缩小后的图片保存到本地，返回地址
            File file = new File(ConversationCacheUtil.getConversationPictureTemp(),
                                 System.currentTimeMillis() + ".jpg");

            FileOutputStream fos = null;
            try {
                file.createNewFile();
                fos = new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // With a null bitmap no path is returned, even though an empty file may already exist.
            if (bitmap != null) {
                // 压缩到本地
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);

                try {
                    fos.flush();
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                smallPicPath = file.getAbsolutePath();
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        Log.d("WBSysUtils", "prepare small image: " + (System.currentTimeMillis() - start));
        return smallPicPath;
    }

    public static synchronized String prepareSmallBitmap(String path) {
        // Defaults to a 480 by 800 target for the sample-size calculation.
        return prepareSmallBitmap(path, 480, 800);
    }

    /**
     * Same shrink, rotate and save steps as prepareSmallBitmap with a fixed 480 by 800 target. It
     * does not Uri-decode the path and is not synchronized. When no smaller copy is produced, it
     * returns the original path so the mail attachment still has a file.
     */
    public static String prepareSmallBitmapForMailAtach(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true; // 先不加载图片到内存，只是触发图片大小的计算
        BitmapFactory.decodeFile(path, options); // options进行了填充图片属性信息
        options.inSampleSize = calculateInSampleSize(options, 480, 800);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = null;
        String smallPicPath = null;
        try {
            bitmap = BitmapFactory.decodeFile(path, options);

            // 处理旋转的问题
            try {
                ExifInterface exifInterface = new ExifInterface(path);
                int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
                int angle = 0;
                if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    angle = 90;
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    angle = 180;
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    angle = 270;
                }

                if (angle != 0 && bitmap != null) {
                    Matrix matrix = new Matrix();
                    matrix.setRotate(angle, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
                    Bitmap rotated = Bitmap.createBitmap(bitmap,
                                                         0,
                                                         0,
                                                         bitmap.getWidth(),
                                                         bitmap.getHeight(),
                                                         matrix,
                                                         true);
                    if (bitmap != rotated) {
                        bitmap.recycle();
                        bitmap = rotated;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // 将缩小后的图片保存到本地，返回地址
            File file = new File(ConversationCacheUtil.getConversationPictureTemp(),
                                 System.currentTimeMillis() + ".jpg");

            FileOutputStream fos = null;
            try {
                file.createNewFile();
                fos = new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (bitmap != null) {
                // 压缩到本地
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);

                try {
                    fos.flush();
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                bitmap.recycle();
                smallPicPath = file.getAbsolutePath();
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

        if (TextUtils.isEmpty(smallPicPath)) {
            return path;
        } else {
            return smallPicPath;
        }
    }

    /**
     * Resolves a content Uri to a file path through the DATA column. A null Uri returns null, and
     * a null cursor throws IllegalArgumentException. Anything other than exactly one row returns
     * null, and a missing DATA column throws from getColumnIndexOrThrow. The cursor is closed in
     * finally.
     */
    public static String getFilePathByContentResolver(final Context context, final Uri uri) {
        if (null == uri) return null;
        final Cursor c = context.getContentResolver().query(uri, null, null, null, null);
        String filePath = null;
        if (c == null) {
            throw new IllegalArgumentException("Query on "
                                               + uri
                                               + " returns null result.");
        }
        try {
            if ((c.getCount() != 1) || !c.moveToFirst()) {
            } else {
                filePath = c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
        } finally {
            c.close();
        }
        return filePath;
    }

    /**
     * widthRadio holds the height ratio and heightRadio the width ratio; only the smaller one is
     * used. For example, a 3000x4000 image with a 480x800 target gives round(4000/800)=5 and
     * round(3000/480)=6, so 5. BitmapFactory rounds that down to a power of two, 4, and decodes
     * 750x1000. Images already within the target return 1.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        int height = options.outHeight;
        int width = options.outWidth;
        if (height > reqHeight || width > reqWidth) {
            int widthRadio = Math.round((float) height / reqHeight);
            int heightRadio = Math.round((float) width / reqWidth);
            inSampleSize = heightRadio < widthRadio ? heightRadio : widthRadio;
        }
        return inSampleSize;
    }

    /**
     * 通过intent来安装APK
     * @param activity
     * @param filePath
     */
    public static void installApk(Context activity, String filePath) {

        MXLog.log("mxdebug", "[WBSysUtils][installApk]filePath is {}", filePath);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            startInstallN(activity, filePath);
            MXLog.log("mxdebug", "[WBSysUtils][installApk]Build.VERSION.SDK_INT is {}", Build.VERSION.SDK_INT);
        } else {
            //常规方式
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse("file://" + filePath),
                                  "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra("direct", true);
            activity.startActivity(intent);
        }
    }

    /**
     * @param context
     * @param filePath
     * @description :通过FileProvider安装APK
     */
    public static void startInstallN(Context context, String filePath) {
        try {
            File file = new File(filePath);
            // The provider authority is the package name plus ".mx.file.provider". For one
            // specific package name the prefix is empty, leaving just "mx.file.provider". It must
            // match the provider declared in the manifest, or getUriForFile throws; that exception
            // is caught and logged below.
            String packagename = "com.welbefen.client".equals(context.getPackageName()) ? "" : context.getPackageName() + ".";
            Uri uri = FileProvider.getUriForFile(context, packagename
                    + "mx.file.provider", file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The read grant lets the installer open the provider Uri, which it could not read
            // otherwise.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            context.startActivity(intent);
        } catch (Exception e) {
            MXLog.log("mxdebug", "[WBSysUtils][installApk]Exceptionis {}", e);
            e.printStackTrace();
        }
    }

    public static void toast(final Context context, final String msg,
                             final int showTime) {
        // Not forced, so the toast appears only while the kit reports the app in the foreground.
        toast(context, msg, showTime, false);
    }

    public static void toast(final Context context, final int msgID, final int showTime) {
        // Resource-id form, also shown only while the kit reports the app in the foreground.
        toast(context, msgID, showTime, false);
    }

    /**
     * 弹出ToastAlert
     * force 为true时即使应用不在前台也显示
     * @param context
     * @param msg
     * @param showTime
     * @param force
     */
    public static void toast(final Context context, final String msg, final int showTime, boolean force) {

        try {
            // The toast is always posted to the context's main looper, so this can be called from
            // background threads. force skips the foreground check; otherwise nothing is shown
            // while the app is in the background.
            if (force) {
                new Handler(context.getMainLooper()).post(new Runnable() {

                    @Override
                    public void run() {
                        // The toast is created with null text and set afterwards; the given
                        // duration is used as it is.
                        Toast toast = Toast.makeText(context, null, showTime);
                        toast.setText(msg);
                        toast.show();
                    }

                });
            } else {
                if (MXKit.getInstance().isForeground()) {
                    new Handler(context.getMainLooper()).post(new Runnable() {

                        @Override
                        public void run() {
                            Toast toast = Toast.makeText(context, null, showTime);
                            toast.setText(msg);
                            toast.show();
                        }

                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Same foreground and force rules as the String overload, with the text taken from a string
     * resource id.
     */
    public static void toast(final Context context, final int msgID, final int showTime, boolean force) {
        try {
            if (force) {
                new Handler(context.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast toast = Toast.makeText(context, null, showTime);
                        toast.setText(msgID);
                        toast.show();
                    }

                });
            } else {
                if (MXKit.getInstance().isForeground()) {
                    new Handler(context.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast toast = Toast.makeText(context, null, showTime);
                            toast.setText(msgID);
                            toast.show();
                        }

                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void clearImageLoaderCache(final String imgPatrh) {
        // Removes only the disk-cached entry for this image key; the memory cache is not touched
        // here.
        ImageCacheUtils.clearDiskCache(imgPatrh);
    }

    /**
     * 计算整数的CRC32值
     * @param code
     * @return
     */
    public static String getCRC32Code(int code) {
        // The int is written as 4 big-endian bytes, ByteBuffer's default order, before
        // checksumming. The result is the unsigned CRC32 as a decimal string from 0 to 4294967295,
        // so the same int always gives the same string.
        ByteBuffer intBuf = ByteBuffer.allocate(4);
        intBuf.putInt(code);
        CRC32 crc = new CRC32();
        crc.update(intBuf.array());
        return Long.toString(crc.getValue());

    }

    /**
     * 注销时清理Cookie、数据库连接和本地缓存
     */
    public static void doMasterClear(final Context context) {
        // The order matters here. The kit is torn down and cookies cleared, then other screens get
        // the "finish" broadcast. The encrypted stores are closed before their files under the
        // cache are deleted, and the kit callback runs last.
        MXKit.destroy();
        CookieSyncManager.createInstance(context);
        CookieManager.getInstance().removeAllCookie();
        context.sendBroadcast(new Intent("finish"));
        WBSysUtils.setWebViewEnabled(context, false);
        // close db connections
        DBStoreHelper.getInstance(context).close();
        MXPreferenceEngine.getInstance(context).close();
        MXCacheEngine.getInstance(context).close();

        // delete sdcard contents and get rid of downloaded files
        StorageUtils.delete(new File(MXKit.getInstance().getKitConfiguration().getSdCardFolder()));
        StorageUtils.delete(new File(MXKit.getInstance()
                                          .getKitConfiguration()
                                          .getAppRomCache()
                                             + "/serializable"));
        StorageUtils.delete(new File(MXKit.getInstance()
                                          .getKitConfiguration()
                                          .getAppRomCache()
                                             + "/databases"));
        MXKit.getInstance().callbackKitMasterClear();
    }

    public static void dialSystem(Context context, String number) {
        // Blank or null numbers are ignored. ACTION_DIAL only fills in the dialer with the trimmed
        // number and does not place the call.
        if (number != null && !"".equals(number.trim())) {
            context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"
                                                                           + number.trim())));
        }
    }

    public static void dialWaitForCall(Context context, String name, String icon_download_url,
            String number) {
        // The blank check uses a trimmed copy, but the number goes to WaitForCallActivity
        // untrimmed.
        if (number != null && !"".equals(number.trim())) {
            Intent intent = new Intent(context, WaitForCallActivity.class);
            intent.putExtra("call_name", name);
            intent.putExtra("call_avatar", icon_download_url);
            intent.putExtra("call_number", number);
            context.startActivity(intent);
        }
    }

    public static String getWatermarkBackgroundUrl() {
        // Returns null without a logged-in user. Otherwise it builds server host +
        // "/photos/watermark?loginname=<login>&<identity name>", where the identity name is a bare
        // query segment without a key.
        UserAccount user = MXCacheManager.getInstance().getCurrentUser();
        if (user == null) {
            return null;
        }

        String serverAddress;
        serverAddress = MXKit.getInstance().getKitConfiguration().getServerHost();
        String identityName = user.getCurrentIdentity().getName();
        String loginName = user.getLogin_name();
        try {
            // Both names are URL-encoded as UTF-8, so a space becomes "+" and, for example, "a b"
            // is sent as "a+b". If encoding failed, the login name is reset to its raw form.
            identityName = URLEncoder.encode(identityName, "UTF-8");
            loginName = URLEncoder.encode(loginName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            loginName = user.getLogin_name();
            e.printStackTrace();
        }
        String watermarkBackgroundPath = "/photos/watermark?loginname=" + loginName + "&" + identityName;
        return serverAddress + watermarkBackgroundPath;
    }

    /**
     * 显示水印背景
     * @param view         需要添加水印背景的view
     * @param contextWidth 内容区域的宽度
     */
    public static void showWatermarkBackground(final View view, float contextWidth) {
        // A runtime watermark setting, when present, takes precedence over the configuration flag;
        // if neither enables it, the view is left as is.
        if (!(MXKit.getInstance().isWaterMarkExist() ? MXKit.getInstance()
                                                            .isWaterMarkEnable() : MXKit.getInstance()
                                                                                        .getKitConfiguration()
                                                                                        .isWaterMarkEnable())) {
            return;
        }

        if (view != null) {
            String url = getWatermarkBackgroundUrl();
            ImageLoader.getInstance()
                       .loadImageAsync(view.getContext(), url, Bitmap.class)
                       .map(new Function<Bitmap, BitmapDrawable>() {
                           @Override
                           public BitmapDrawable apply(Bitmap sourceBitmap) throws Exception {
                               // The loaded image is halved in both dimensions and tiled across
                               // the view with REPEAT in both directions, so its size sets the
                               // spacing of the watermark pattern.
                               Bitmap scaledBitmap = Bitmap.createScaledBitmap(sourceBitmap,
                                                                               sourceBitmap.getWidth() > 0 ? sourceBitmap.getWidth() / 2 : 0,
                                                                               sourceBitmap.getHeight() > 0 ? sourceBitmap.getHeight() / 2 : 0,
                                                                               true);
                               BitmapDrawable bitmapDrawable = new BitmapDrawable(scaledBitmap);
                               bitmapDrawable.setTargetDensity(scaledBitmap.getDensity());
                               bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                               bitmapDrawable.setDither(true);
                               return bitmapDrawable;
                           }
                       })
                       .subscribe(new Consumer<BitmapDrawable>() {
                           @SuppressWarnings("deprecation")
                           @Override
                           public void accept(BitmapDrawable bitmapDrawable) throws Exception {
                               // setBackground exists from API 16; older platforms use the
                               // deprecated setBackgroundDrawable.
                               if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                   view.setBackground(bitmapDrawable);
                               } else {
                                   view.setBackgroundDrawable(bitmapDrawable);
                               }
                           }
                       }, new Consumer<Throwable>() {
                           @Override
                           public void accept(Throwable throwable) throws Exception {
                           }
                       });
        }
    }

    /**
     * 获取虚拟按键的高度(竖屏)
     * @param activity
     * @return
     */
    public static int getSoftButtonsBarSizePort(Activity activity) {
        // The usable height excludes the soft button bar, while getRealMetrics includes it, so the
        // difference is the bar height. For example, a 2340 px real height with 2210 px usable
        // gives 130. Before API 17, or when there is no difference, it returns 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // 这个方法获取可能不是真实屏幕的高度
            int usableHeight = metrics.heightPixels;
            // 获取当前屏幕的真实高度
            activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            int realHeight = metrics.heightPixels;
            if (realHeight > usableHeight) {
                return realHeight - usableHeight;
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }

    /**
     * Turns the four viewer activities loaded by name on or off. The four Class.forName calls all
     * run before any class is added, so if one is missing the exception leaves the list empty and
     * nothing is toggled.
     */
    public static void setOfficeEnabled(Context context, boolean enabled) {
        ArrayList<Class<?>> activities = new ArrayList<Class<?>>();
        try {
            Class<?> word = Class.forName("com.olivephone.sdk.demo.WordActivity");
            Class<?> spreadsheet = Class.forName("com.olivephone.sdk.demo.SpreadsheetActivity");
            Class<?> pdf = Class.forName("com.olivephone.sdk.demo.PDFActivity");
            Class<?> showsp = Class.forName("com.olivephone.sdk.demo.PresentationActivity");
            if (word != null) {
                activities.add(word);
            }
            if (spreadsheet != null) {
                activities.add(spreadsheet);
            }
            if (pdf != null) {
                activities.add(pdf);
            }
            if (showsp != null) {
                activities.add(showsp);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        PackageManager pm = context.getPackageManager();
        for (Class<?> act : activities) {
            // A component in its default state counts as not enabled, so enabling writes an
            // explicit enabled state. Only components whose state differs from the request are
            // changed, and DONT_KILL_APP keeps the process running.
            boolean isEnabled = pm.getComponentEnabledSetting(new ComponentName(context, act)) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
            if (enabled != isEnabled) {
                pm.setComponentEnabledSetting(new ComponentName(context, act),
                                              enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                                              PackageManager.DONT_KILL_APP);
            }
        }
    }

    /**
     * 附件大小判断
     * @param context
     * @param path
     * @return 0代表附件大小符合要求，1代表附件不存在，-1代表附件大小超过服务器限制
     */
    public static int checkAttachementSize(Context context, String path) {

        // Return values as implemented: -1 for a null or empty path, 1 for a missing file or one
        // larger than the limit, and 0 otherwise.
        if (path == null || "".equals(path)) {
            return -1;
        }
        File file = new File(path);
        if (!file.exists()) {
            return 1;
        }
        int maxSize = WBSysUtils.uploadFileMaxSize();

        // The limit is in MB and the multiplication is done in int, so 50 gives 52,428,800 bytes.
        // A limit of 2048 MB or more wraps to a negative number.
        if (file.length() > maxSize * 1024 * 1024) {
            return 1;
        }
        return 0;
    }

    public static String getDBCipherKey(Context mContext) {

        String message = "";

        // The key source falls back step by step: telephony device id, then Build.SERIAL, then
        // getUUId. That value is hashed with SHA1 twice. Any failure, including a missing
        // phone-state permission, is logged and yields an empty string.
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            String uuid = tm.getDeviceId();
            MXLog.log("mxdebug", "WBSysUtils [getDBCipherKey]uuid obtained");
            if (TextUtils.isEmpty(uuid)) {
                uuid = android.os.Build.SERIAL;
            }
            if (TextUtils.isEmpty(uuid)) {
                uuid = getUUId(mContext);
            }
            MXLog.log("mxdebug", "WBSysUtils [getDBCipherKey]uuid obtained");
            String deviceId = SHA1Util.SHA1(uuid);
            message = SHA1Util.SHA1(deviceId);
        } catch (NoSuchAlgorithmException e) {
            MXLog.log("error", "WBSysUtils [NoSuchAlgorithmException]Exception:{}" +
                                                                               e);
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            MXLog.log("error",
                      "WBSysUtils [UnsupportedEncodingException]Exception:{}" +
                          e);
        } catch (Exception e) {
            MXLog.log("error", "WBSysUtils [getDBCipherKey]Exception:{}" +
                                                                     e);
        }
        return message;
    }

    /**
     * Concatenates serial, telephony device id and package name. A null device id becomes the text
     * "null" through string concatenation, and getDeviceId is called outside any try.
     */
    public static String getUUId(Context mContext) {

        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

        String tmDevice, tmSerial;
        String id = "";
        try {
            id = android.os.Build.SERIAL;
        } catch (Exception e) {
            e.printStackTrace();
        }
        tmDevice = "" + tm.getDeviceId();

        tmSerial = "" + id;

        String packageName = mContext.getPackageName();
        return tmSerial + tmDevice + packageName;
    }

    /**
     * The identifier is computed and stored only when the stored value equals the
     * "NO_UNIQUE_IDENTIFIER" sentinel. Any other stored value, including null, is returned as is.
     */
    public static String getUniqueIdentifierByPre(Context context) {
        MXSharePreferenceUtils sp = new MXSharePreferenceUtils(context);
        String identifier = sp.getString("UNIQUE_IDENTIFIER");
        if (TextUtils.equals(identifier, "NO_UNIQUE_IDENTIFIER")) {
            identifier = getUniqueIdentifier(context);
            sp.saveString("UNIQUE_IDENTIFIER", identifier);
            return identifier;
        }
        return identifier;
    }

    /**
     * 获取不同用户同时在同台设备登陆的唯一标识，这里获取imei、android_id、sn和包名拼接加密作为返回结果
     * @param context
     * @return
     */
    private static String getUniqueIdentifier(Context context) {
        // Concatenates IMEI, Android id, serial and package name, with a failed lookup leaving ""
        // in its place, and hashes the result with SHA1 twice. If hashing throws, the raw
        // concatenation is returned instead of a hash.
        String imei = "";
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            imei = tm.getDeviceId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        //android_id
        String androidId = "";
        try {
            androidId = Settings.System.getString(context.getContentResolver(),
                                                  Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        //手机sn码
        String sn = android.os.Build.SERIAL;
        //当前app包名
        String packageName = context.getPackageName();

        String identifier = imei + androidId + sn + packageName;
        try {
            String deviceId = SHA1Util.SHA1(identifier);
            identifier = SHA1Util.SHA1(deviceId);
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return identifier;
    }

    /**
     * 根据类型字符串获取消息类型
     * @return MessageType
     */
    public static MessageType getMessageType(String type) {
        // Case-sensitive mapping of five server type names; null or any unknown type, such as a
        // plugin type, maps to MESSAGE_TYPE_THIRDPART.
        if ("update".equals(type)) {
            return MessageType.MESSAGE_TYPE_TEXT;
        }
        if ("mini_task".equals(type)) {
            return MessageType.MESSAGE_TYPE_TASK;
        }
        if ("event".equals(type)) {
            return MessageType.MESSAGE_TYPE_ACTIVITY;
        }
        if ("poll".equals(type)) {
            return MessageType.MESSAGE_TYPE_POLL;
        }
        if ("announcement".equals(type)) {
            return MessageType.MESSAGE_TYPE_ANNOUCEMENT;
        }
        return MessageType.MESSAGE_TYPE_THIRDPART;
    }

    /**
     * 判断加密数据库文件是否都存在
     * @return
     */
    public static boolean dbReday() {
        // All three encrypted database files must exist under the databases folder; if any one is
        // missing, the result is false.
        boolean pcDbReady = WBSysUtils.checkDBExists("PREFERENCE_CIPHERED.db");
        boolean lcDbReady = WBSysUtils.checkDBExists("LOCALCACHE_CIPHERED.db");
        boolean convDbReady = WBSysUtils.checkDBExists("CONVERSATION_CIPHERED.db");
        return pcDbReady && lcDbReady && convDbReady;
    }

    /**
     * 将AppInfo转换为MXAppInfo
     * @param appInfo
     * @return
     */
    public static MXAppInfo convertMXAppInfo(AppInfo appInfo) {

        // Only id, app id, name, avatar URL and chat display order are copied; every other
        // MXAppInfo field keeps its default value.
        MXAppInfo mxAppInfo = new MXAppInfo();
        mxAppInfo.setAppID(appInfo.getApp_id());
        mxAppInfo.setAvatarUrl(appInfo.getAvatar_url());
        mxAppInfo.setChatDisplayOrder(appInfo.getApp_order());
        mxAppInfo.setId(appInfo.getId());
        mxAppInfo.setName(appInfo.getName());

        return mxAppInfo;
    }

    /**
     * 将应用列表转换为JSONArray
     * @param appInfos
     * @return
     */
    public static org.json.JSONArray convertMXAppInfoListToObj(List<MXAppInfo> appInfos) {
        // Serializes each MXAppInfo into an org.json object with fixed keys. An exception from any
        // put ends the loop, so the returned array holds only the entries before the failure.
        if (appInfos == null) {
            return null;
        }

        org.json.JSONArray array = new org.json.JSONArray();
        try {
            for (MXAppInfo info : appInfos) {
                org.json.JSONObject obj = new org.json.JSONObject();
                obj.put("id", info.getId());
                obj.put("appID", info.getAppID());
                obj.put("name", info.getName());
                obj.put("avatarUrl", info.getAvatarUrl());
                obj.put("chatDisplayOrder", info.getChatDisplayOrder());
                obj.put("type", info.getType());
                obj.put("version_code", info.getVersion_code());
                obj.put("oid", info.getOid());

                obj.put("package_name", info.getPackage_name());
                obj.put("android_launcher", info.getAndroid_launcher());
                obj.put("url", info.getUrl());
                obj.put("auth_enable", info.isAuth_enable());
                obj.put("is_default_install", info.is_default_install());

                array.put(obj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return array;
    }

    public static InputMethodManager getInputMethodManager(Context ctx) {
        return (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public static void showSoftInput(Context ctx, View view) {
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED keeps the keyboard up until it is hidden explicitly, even if the user leaves
        // the view.
        imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
    }

    public static void hideSoftInput(Context ctx, View view) {
        // A null view has no window token to close the keyboard from, so the call is skipped.
        if (view == null) {
            return;
        }

        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

    }

    /**
     * 判断Android手机是否锁屏 、关闭屏幕
     * @return
     */
    public static boolean isScreenLocked(Context context) {
        // Returns true only when the screen is off; a lit screen showing the lock screen returns
        // false.
        PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (!manager.isScreenOn()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Title rules: a multi-user chat with no member list uses its name, or a default label, plus a
     * title suffix. A multi-user chat with members uses its name, or the label, plus a
     * member-count detail. A one-to-one chat uses its name, or the first cached member's name, or
     * "".
     */
    public static String getConversationTitle(Context context, Conversation conversation,
            String[] conversation_users) {
        if ((conversation_users == null || conversation_users.length == 0) && conversation.isMultiUser()) {
            if (!"".equals(conversation.getConversation_name())
                && conversation.getConversation_name() != null) {
                return conversation.getConversation_name()
                       + context.getResources()
                                .getString(R.string.mx_conversation_title_name);
            } else {
                return context.getResources()
                              .getString(R.string.mx_conversation_multi_title_label)
                       + context.getResources()
                                .getString(R.string.mx_conversation_title_name);
            }
        }

        // The count detail is formatted with the member-array length; for example, 5 users put 5
        // into mx_conversation_multi_title_detail.
        if (conversation.isMultiUser()) {

            if (conversation.getConversation_name() != null) {
                return conversation.getConversation_name()
                       + String.format(context.getResources()
                                              .getString(R.string.mx_conversation_multi_title_detail),
                                       conversation_users.length);
            }

            return context.getResources()
                          .getString(R.string.mx_conversation_multi_title_label)
                   + String.format(context.getResources()
                                          .getString(R.string.mx_conversation_multi_title_detail),
                                   conversation_users.length);
        }

        if (conversation != null && conversation.getConversation_name() != null) {
            return conversation.getConversation_name();
        }
        // 普通聊天室
        for (int i = 0; i < conversation_users.length; i++) {
            CachePerson p = MXPersonCacheHolder.getInstance()
                                               .getCachePersonByID(context, conversation_users[i]);
            if (p != null) { return p.getName(); }
        }
        return "";

    }

    /**
     * Scheduled upload is on only when the configured interval parses to a positive integer. For
     * example, " 30 " trims to 30 and gives true, while null, "", "0", "-5" and non-numeric text
     * give false.
     */
    public static boolean isScheduleUpload(Context context) {
        String intervalTimeStr = ResourceUtil.getConfString(context,
                                                            "mx_auto_upload_interval_time");
        if (intervalTimeStr == null) {
            intervalTimeStr = "";
        } else {
            intervalTimeStr = intervalTimeStr.trim();
        }
        if (TextUtils.isEmpty(intervalTimeStr) || "0".equalsIgnoreCase(intervalTimeStr)) { return false; }

        try {
            int intervalTime = Integer.parseInt(intervalTimeStr);
            return intervalTime > 0 ? true : false;
        } catch (Exception e) {
            return false;
        }

    }

    public static boolean isDisplaySaveToCloudDiskOption(Context context) {
        UserAccount ua = MXCacheManager.getInstance().getCurrentUser();
        if (ua != null && ua.getCurrentIdentity() != null) {
            int current_identity_id = MXCacheManager.getInstance()
                                                    .getCurrentUser()
                                                    .getCurrentIdentity()
                                                    .getId();
            return MXCacheManager.getInstance()
                                 .getAppConfigByScheme("cloud_drive://", current_identity_id) != null;
        }
        return false;

    }

    /**
     * 判断链接是否是外链白名单中的
     * @param context
     * @param url
     * @return
     */
    public static boolean isInParamWhiteList(Context context, String url) {
        // Prefix match against the resource array, so any URL that begins with a listed entry
        // passes. An empty or null URL is rejected.
        if (TextUtils.isEmpty(url)) { return false; }
        String[] whiteArray = context.getResources()
                                     .getStringArray(R.array.mx_web_param_white_list);
        for (int i = 0; i < whiteArray.length; i++) {
            if (url.startsWith(whiteArray[i])) return true;
        }
        return false;
    }

    /**
     * 检测vpn是否存在
     * @return
     */
    public static boolean checkVPNExit() {
        // Presence is detected by loading the VPN kit class by name; any loading failure counts as
        // absent.
        Class<?> mVpnKit = null;
        try {
            mVpnKit = Class.forName("com.welbefen.mxsocks.manager.MXVPNKit");
        } catch (Exception e) {
            return false;
        }
        return mVpnKit != null;
    }

    public static int getNavigationBarHeight(Context context) {
        // Uses the system dimension "navigation_bar_height" in pixels when hasNavBar says a bar is
        // shown, and returns 0 when it is not or the resource is missing.
        if (hasNavBar(context)) {
            Resources res = context.getResources();
            int resourceId = res.getIdentifier("navigation_bar_height",
                                               "dimen",
                                               "android");
            if (resourceId > 0) { return res.getDimensionPixelSize(resourceId); }
        }
        return 0;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static boolean hasNavBar(Context context) {
        Resources res = context.getResources();
        int resourceId = res.getIdentifier("config_showNavigationBar",
                                           "bool",
                                           "android");
        if (resourceId != 0) {
            boolean hasNav = res.getBoolean(resourceId);
            // check override flag
            String sNavBarOverride = getNavBarOverride();
            if ("1".equals(sNavBarOverride)) {
                hasNav = false;
            } else if ("0".equals(sNavBarOverride)) {
                hasNav = true;
            }
            return hasNav;
        } else { // fallback
            return !ViewConfiguration.get(context).hasPermanentMenuKey();
        }
    }

    /**
     * SystemProperties is hidden from the public SDK, so it is reached through reflection. Any
     * failure, or an API level below 19, returns null, which hasNavBar treats as no override.
     */
    private static String getNavBarOverride() {
        String sNavBarOverride = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                Class c = Class.forName("android.os.SystemProperties");
                Method m = c.getDeclaredMethod("get", String.class);
                m.setAccessible(true);
                sNavBarOverride = (String) m.invoke(null, "qemu.hw.mainkeys");
            } catch (Throwable e) {
            }
        }
        return sNavBarOverride;
    }

    /**
     * 保存bitmap
     *
     * @param bitmap
     * @param name
     * @return String
     */
    public static String SaveBitmap(Bitmap bitmap, String name) {
        // Requires mounted external storage and creates only the last folder level with mkdir. The
        // file is <name>edittemp.jpg, replacing any earlier one. The absolute path is returned
        // whether or not compress reported success.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File dir = new File(Constant.MX_PHOTO_EDIT_PATH);
            if (!dir.exists()) {
                dir.mkdir();
            }
        } else {
            return null;
        }

        File fil = new File(Constant.MX_PHOTO_EDIT_PATH + File.separator + name
                            + "edittemp.jpg");
        if (fil.exists()) {
            fil.delete();
            try {
                fil.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        FileOutputStream out;
        try {
            out = new FileOutputStream(fil);
            if (bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                out.flush();
                out.close();
            }
            return fil.getAbsolutePath();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Writes JPEG quality 90 to the given path. The storage check and the edit-folder creation
     * happen no matter where path points, and the path is returned even when compress returns
     * false.
     */
    public static String SaveBitmapToPath(Bitmap bitmap, String path) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File dir = new File(Constant.MX_PHOTO_EDIT_PATH);
            if (!dir.exists()) {
                dir.mkdir();
            }
        } else {
            return null;
        }

        File fil = new File(path);
        if (!fil.exists()) {
            try {
                fil.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        FileOutputStream out;
        try {
            out = new FileOutputStream(fil);
            if (bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                out.flush();
                out.close();
            }
            return fil.getAbsolutePath();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 根据view创建一个bitmap
     *
     * @param view
     * @return Bitmap
     */
    public static Bitmap getBitmapByView(View view) {
        // The view must already be measured and laid out; zero width or height makes createBitmap
        // throw. ARGB_8888 uses 4 bytes per pixel, so a 1080x1920 view needs about 8.3 MB.
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(),
                                                    view.getHeight(),
                                                    Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        view.draw(canvas);
        return returnedBitmap;
    }

    /**
     * 根据url加载图片
     *
     * @param urlStr
     * @param height
     * @return Bitmap
     */
    public static Bitmap loadImageFromUrl(String urlStr, int height) {
        // Downloads the whole body into memory, reading through the kit interceptor's URL when one
        // is set. It then decodes with a sample size from the ratio of the image height to the
        // requested height.
        Bitmap bitmap = null;
        URL url = null;
        InputStream is = null;
        BufferedInputStream bis = null;
        ByteArrayOutputStream baos = null;

        byte[] temp = new byte[1024];
        int size = 0;
        if (urlStr == null) return null;
        try {
            MXKit.Interceptor interceptor = MXKit.getInstance().getInterceptor();
            url = interceptor != null ? interceptor.createUrl(urlStr) : new URL(urlStr);
            is = (InputStream) url.getContent();
            bis = new BufferedInputStream(is, 4 * 1024);
            baos = new ByteArrayOutputStream();
            while ((size = bis.read(temp)) != -1) {
                baos.write(temp, 0, size);
            }
            baos.close();
            bis.close();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // baos is still null only when the failure came before the first read. A later IOException
        // keeps the bytes read so far, and decoding is attempted on that partial data.
        if (baos == null) { return null; }

        byte[] buffers = baos.toByteArray();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(buffers, 0, buffers.length, options);
        options.inJustDecodeBounds = false;
        // Truncated ratio clamped to 1..3: an image 2400 high with height 600 gives 4, clamped to
        // 3, and the decoder uses 2, its nearest lower power of two. A height of 0 makes the float
        // division infinite, which casts to Integer.MAX_VALUE and clamps to 3.
        int sampleSize = (int) (options.outHeight / (float) height);
        if (sampleSize <= 0) {
            sampleSize = 1;
        } else if (sampleSize > 3) {
            sampleSize = 3;
        }
        options.inSampleSize = sampleSize;
        try {
            bitmap = BitmapFactory.decodeByteArray(buffers,
                                                   0,
                                                   buffers.length,
                                                   options);
        } catch (OutOfMemoryError err) {
            bitmap = null;
            System.gc();
        }

        return bitmap;
    }

    /**
     * Content Uris are resolved through the DATA column. When that column is absent and the
     * authority is this app's ".fileprovider", parseOwnUri rebuilds the path. File Uris use their
     * path directly, and other schemes or an empty path return null.
     */
    public static File getFileWithUri(Uri uri, Activity activity) {
        String scheme = uri.getScheme();
        String filePath = null;
        if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            String[] projection = { MediaStore.Images.Media.DATA };
            Cursor cursor = activity.getContentResolver()
                                    .query(uri, projection, null, null, null);
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(projection[0]);
            if (columnIndex >= 0) {
                filePath = cursor.getString(columnIndex);
            } else if (TextUtils.equals(uri.getAuthority(),
                                        activity.getPackageName() + ".fileprovider")) {
                filePath = WBSysUtils.parseOwnUri(activity, uri);
            }
            cursor.close();
        } else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            filePath = uri.getPath();
        }
        return TextUtils.isEmpty(filePath) ? null : new File(filePath);
    }

    /**
     * For this app's own provider, the "camera_photos/" segment is removed from the Uri path, so
     * "/camera_photos/x.jpg" becomes "/x.jpg". Other authorities return the raw Uri path.
     */
    public static String parseOwnUri(Context context, Uri uri) {
        if (uri == null) { return null; }
        String path = null;
        if (TextUtils.equals(uri.getAuthority(),
                             context.getPackageName() + ".fileprovider")) {
            path = new File(uri.getPath().replace("camera_photos/", "")).getAbsolutePath();
        } else {
            path = uri.getPath();
        }
        return path;
    }

    /**
     * 隐藏身份证号
     * 前三位和后四位不隐藏，其他位数隐藏
     *
     * @param textCardId
     * @param cardId
     */
    public static void setHideCardId(TextView textCardId, String cardId) {
        // Shows the first three and the last three characters and masks the rest. An 18-character
        // id shows indices 0-2 and 15-17 with 12 asterisks between, and 6 or fewer characters show
        // unmasked.
        String showId = "";
        if (!TextUtils.isEmpty(cardId)) {
            char cardIdToChar[] = cardId.toCharArray();
            for (int i = 0; i < cardIdToChar.length; i++) {
                if (i < 3 || i > cardIdToChar.length - 4) {
                    showId += cardIdToChar[i];
                } else {
                    showId += "*";
                }
            }
            textCardId.setText(showId);
        } else {
            textCardId.setText("");
        }
    }

    /**
     * 获取url中指定字段的值
     *
     * @param url
     * @param name
     * @return
     */
    public static String getValueByName(String url, String name) {
        // Splits what follows the first '?', or the whole string when there is no '?'. The first
        // pair that merely contains name is taken, so a pair like "uid=7" also matches name "id".
        // "name=" is then removed from that pair; with no match the result is "".
        String value = "";
        String str = url.substring(url.indexOf("?") + 1);
        String[] split = str.split("&");
        for (String s : split) {
            if (s.contains(name)) {
                value = s.replace(name + "=", "");
                break;
            }
        }
        return value;
    }

    /**
     * 将uri转换成绝对路径
     */
    public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        // Reads the DATA column of the first row for a content Uri with an optional selection. It
        // returns null when the cursor is null or empty, and the cursor is closed in finally.
        Cursor cursor = null;
        final String column = MediaStore.Images.Media.DATA;
        final String[] projection = { column };
        String result = "";
        try {
            cursor = context.getContentResolver()
                            .query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                final int column_index = cursor.getColumnIndexOrThrow(column);
                result = cursor.getString(column_index);
                return result;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * With a current identity the id is <identityId>_<millis><random>; otherwise only the random
     * part is returned. msgLength characters are drawn from the 36 digits and capital letters. For
     * example, identity 12 and msgLength 4 give "12_" followed by the millis and four such
     * characters.
     */
    public static synchronized String getConversationMsgLocalId(int msgLength) {
        UserAccount ua = MXCacheManager.getInstance().getCurrentUser();
        char[] base = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F', 'G',
                        'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U',
                        'V', 'W', 'X', 'Y', 'Z' };
        int size = base.length;
        Random r = new Random();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < msgLength; i++) {
            int num = r.nextInt(size);
            sb.append(base[num]);
        }
        long timestamp = System.currentTimeMillis();
        String rel = ua == null || ua.getCurrentIdentity() == null ? "" + sb.toString()
                     : ua.getCurrentIdentity()
                                                                                   .getId()
                                                                               + "_"
                                                                               + timestamp
                                                                               + sb.toString();
        return rel;
    }

    public static void handleSpecialTextClick(Context context, Uri uri) {
        // mailto links need an activity that can handle SENDTO; without one, the user is told to
        // install a mail app. When both the kit mail feature and the mail app are enabled, the
        // link opens the built-in composer instead.
        if (uri != null && "mailto".equals(uri.getScheme())) {

            PackageManager pManager = context.getPackageManager();

            Intent sendIntent = new Intent(Intent.ACTION_SENDTO, uri);
            sendIntent.putExtra("com.android.browser.application_id",
                                context.getPackageName());
            if (pManager.resolveActivity(sendIntent, 0) == null) {
                toast(context,
                      R.string.mx_toast_please_install_mail_app,
                      Toast.LENGTH_SHORT);
            } else {
                if (MXFeatureEngine.getInstance(context).isMailEnable() && MXMail.isMailAppEnable(context)) {
                    sendIntent.setClass(context, MessageCompose.class);
                }
                context.startActivity(sendIntent);
            }
        } else {
            // Any other Uri, including one with no scheme, is opened with a generic VIEW intent
            // that carries this app's package name as the browser application id.
            Intent mIntent = new Intent("android.intent.action.VIEW", uri);
            mIntent.putExtra("com.android.browser.application_id",
                             context.getPackageName());
            context.startActivity(mIntent);
        }
    }

    public static int uploadFileMaxSize() {
        UserAccount user = MXCacheManager.getInstance().getCurrentUser();
        // Without a logged-in user the limit is 50 MB. Otherwise it comes from the client settings
        // of the current account, in MB, and checkAttachementSize turns it into bytes.
        int maxSize = 50;
        if (user != null) {
            int accountId = user.getAccount_id();
            maxSize = MXCacheManager.getInstance()
                                    .getClientSettings(accountId)
                                    .getUploaded_file_max_size();
        }
        return maxSize;
    }

    /**
     * A null title leaves the dialog without one. The single OK button only dismisses the dialog.
     */
    public static void showAlertDialog(Context context, String title, String message) {
        MXDialog.Builder tMessage = new MXDialog.Builder(context);
        if (title != null) tMessage.setTitle(title);
        tMessage.setMessage(message);
        tMessage.setPositiveButton(R.string.mx_ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        tMessage.create().show();
    }

    public static void setWebViewEnabled(Context mContext, boolean enabled) {
    }

}
