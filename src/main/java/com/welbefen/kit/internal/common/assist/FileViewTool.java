package com.welbefen.kit.internal.common.assist;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.widget.Toast;

import com.welbefen.kit.MXConstants;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.ImageDetailsActivity;
import com.welbefen.kit.internal.common.bean.FilePO;
import com.welbefen.kit.internal.common.bean.ImageUrl;
import com.welbefen.kit.internal.common.bean.circle.WBNormalMessageAttachmentPO;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.util.FileUtils;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.utils.logutils.MXLog;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FileViewTool {
    /**
     * Only showVIDEO and showAUDIO use this field; every other path uses the context passed to the
     * call.
     */
    private Context context;

    public FileViewTool(Context context) {
        this.context = context;
    }

    /**
     * content_type here is a short category compared exactly, not a MIME type; anything other than
     * "video", "audio" or "image", including null, goes to showAttachmentFile.
     */
    public void show(String localFilePath, String content_type,
                     String url, int position, String filename, Context context) {
        MXLog.d("FileViewTool", "filePath=" + localFilePath);
        if ("video".equals(content_type))
            showVIDEO(localFilePath, url);
        else if ("audio".equals(content_type))
            showAUDIO(localFilePath, url);
        else if ("image".equals(content_type)) {
            showImageDetail(context, localFilePath, position);

        } else
            showAttachmentFile(localFilePath, url, context);
    }

    /**
     * Opens ImageDetailsActivity on a one-image list; an empty or null path does nothing.
     */
    private void showImageDetail(Context context, String filePath, int position) {
        if (TextUtils.isEmpty(filePath)) {
            return;
        }

        if (!filePath.startsWith("file://") && !filePath.startsWith("http")) {

            filePath = "file://" + filePath;

        }

        // The same address is used for thumbnail, normal and original images, so the viewer shows
        // the one file at every size.
        List imageList = new ArrayList<>();

        ImageUrl image = new ImageUrl();
        image.setThumbnailUrl(filePath);
        image.setOrignalUrl(filePath);
        image.setNormalUrl(filePath);

        imageList.add(image);

        Intent intent = new Intent(context, ImageDetailsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Position 0 is fixed because the list holds only this one image.
        intent.putExtra("image_position", 0);
        intent.putExtra("image_urls", (Serializable) imageList);
        intent.putExtra("activity_start_anim", MXConstants.MXActivityStartAnim.ACTIVITY_START_ALPHA);
        context.startActivity(intent);
    }

    /**
     * Dispatches on the attachment's file type enum; images and any other type fall through to
     * showAttachmentFile with the attachment's MIME type.
     */
    public void show(String localFilePath, WBNormalMessageAttachmentPO attachment, Context context) {

        MXLog.d("FileViewTool", "filePath=" + localFilePath);
        switch (attachment.getFileType()) {
            case AUDIO:

                showAUDIO(localFilePath, attachment.getContent_type());
                break;
            case VIDEO:

                showVIDEO(localFilePath, attachment.getContent_type());
                break;
            default:
                showAttachmentFile(localFilePath, attachment.getContent_type(), context);
        }
    }

    /**
     * Opens an existing URI directly; the read grant lets the receiving app read a content URI,
     * and FLAG_ACTIVITY_NEW_DOCUMENT opens it as its own entry in recents. A missing viewer only
     * produces a toast.
     */
    public void showMailAttachment(Uri uri, String content_type, Context context) {

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(uri, content_type);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            WBSysUtils.toast(context, context.getResources().getString(R.string.mx_toast_can_not_open_this_file), Toast.LENGTH_SHORT);
        }

    }

    /**
     * 打开邮件附件
     *
     * @param file
     * @param content_type
     * @param context
     */
    public void showMailAttachment(File file, String content_type, Context context) {

        // Unlike the string overload of show, this routes by MIME type through FileUtils.
        if (FileUtils.isVideo(content_type))

            showVIDEO(file.getPath(), content_type);
        else if (FileUtils.isAudio(content_type))
            showAUDIO(file.getPath(), content_type);
        else
            showAttachmentFile(file, content_type, context);
    }


    /**
     * The type for the video check is guessed from the file name, while non-video files open with
     * the message's own content type; audio is not special-cased and goes to showAttachmentFile.
     */
    public void show(String localFilePath, ConversationMessage message, Context context) {
        MXLog.d("FileViewTool", "filePath=" + localFilePath);

        String fileType = FileUtils.guessContentTypeFromName(localFilePath);

        if (FileUtils.isVideo(fileType))

            showVIDEO(localFilePath, fileType);
        else
            showAttachmentFile(localFilePath, message.getContent_type(), context);
    }


    /**
     * Always takes the generic path with the attachment's content type, whatever kind of file it
     * is.
     */
    public void show(String localFilePath, FilePO attachment, Context context) {
        MXLog.d("FileViewTool", "filePath=" + localFilePath);


        showAttachmentFile(localFilePath, attachment.getContent_type(), context);

    }


    public void show(String localFilePath, String contentType, Context context) {
        MXLog.d("FileViewTool", "filePath=" + localFilePath);


        showAttachmentFile(localFilePath, contentType, context);

    }

    /**
     * startActivity is not wrapped here, so an ActivityNotFoundException reaches the caller
     * instead of becoming a toast.
     */
    private void showVIDEO(String localFilePath, String content_type) {
        MXLog.e("FileViewTool", "[showVIDEO]");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        final Uri fileURI;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            MXLog.e("FileViewTool", "[showVIDEO]Build.VERSION.SDK_INT >= Build.VERSION_CODES.N");

            // The authority is the package name plus ".mx.file.provider", e.g.
            // "com.example.app.mx.file.provider", and just "mx.file.provider" for
            // com.welbefen.client.
            String packageName = context.getPackageName();
            String providerContext = "com.welbefen.client".equals(packageName) ? "" : packageName + ".";

            fileURI = FileProvider.getUriForFile(context, providerContext + "mx.file.provider", new File(localFilePath));

            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        } else {

            fileURI = Uri.parse("file://" + localFilePath);

        }


        intent.setDataAndType(fileURI, "video/*");

        context.startActivity(intent);


    }

    private void showAUDIO(String localFilePath, String content_type) {
        MXLog.e("FileViewTool", "[showAUDIO]");

        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        intent.putExtra("oneshot", 0);

        intent.putExtra("configchange", 0);


        final Uri fileURI;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            MXLog.e("FileViewTool", "[showAUDIO]Build.VERSION.SDK_INT >= Build.VERSION_CODES.N");

            String packageName = context.getPackageName();
            String providerContext = "com.welbefen.client".equals(packageName) ? "" : packageName + ".";

            fileURI = FileProvider.getUriForFile(context, providerContext + "mx.file.provider", new File(localFilePath));

            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        } else {

            // Uri.fromFile encodes special characters of the path when building the file URI.
            fileURI = Uri.fromFile(new File(localFilePath));

        }


        intent.setDataAndType(fileURI, "audio/*");

        context.startActivity(intent);


    }

    private void showAttachmentFile(
            String localFilePath, String content_type, Context context) {

        File f = new File(localFilePath);

        showAttachmentFile(f, content_type, context);

    }

    /**
     * Office-type files go to the custom action when the kit reports the office library; all other
     * files, and every file when the library is absent, use ACTION_VIEW.
     */
    private void showAttachmentFile(File f, String content_type, Context context) {

        MXLog.e("FileViewTool", "[showAttachmentFile]");

        boolean isOfficeAppEnable = MXKit.getInstance().isOfficeLibraryExits();

        MXLog.e("FileViewTool", "[showAttachmentFile]isOfficeAppEnable:" + isOfficeAppEnable);

        Intent intent;

        String filePath = f.getPath();

        MXLog.e("FileViewTool", "[showAttachmentFile]filePath:" + filePath);

        if (isOfficeAppEnable &&
                (FileUtils.isTxt(filePath, content_type) || FileUtils.isMsWord(filePath, content_type) ||
                        FileUtils.isMsExcel(filePath, content_type) || FileUtils.isMsPPT(filePath, content_type) ||
                        FileUtils.isPDF(filePath, content_type))) {
            MXLog.e("FileViewTool", "[showAttachmentFile]append OfficeApp param");

            intent = new Intent("mx.intent.action.VIEW");

            // The receiver of the custom action gets the raw path as an extra in addition to the
            // data URI set below.
            intent.putExtra("FILE", filePath);
        } else {

            intent = new Intent(Intent.ACTION_VIEW);
        }


        // This can allow multiple choices
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        final Uri fileURI;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {  // Android N 起需通过 FileProvider 共享文件并授予读取权限

            MXLog.e("FileViewTool", "[showAttachmentFile]Build.VERSION.SDK_INT >= Build.VERSION_CODES.N");

            String packageName = context.getPackageName();
            String providerContext = "com.welbefen.client".equals(packageName) ? "" : packageName + ".";

            fileURI = FileProvider.getUriForFile(context, providerContext + "mx.file.provider", f);

            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        } else {
            fileURI = Uri.fromFile(f);
        }

        MXLog.e("FileViewTool", "[showAttachmentFile]fileURI:" + fileURI.toString());

        // A null content_type leaves the intent without a type.
        intent.setDataAndType(fileURI, content_type);

        // Unlike showVIDEO and showAUDIO, a missing viewer here is caught and turned into a toast.
        try {

            context.startActivity(intent);

        } catch (ActivityNotFoundException e) {

            MXLog.e("FileViewTool", "[showAttachmentFile]ActivityNotFoundException!!");

            WBSysUtils.toast(context, context.getResources().getString(
                    R.string.mx_toast_can_not_open_this_file), Toast.LENGTH_SHORT);

        }

    }


}
