/*
 * Shows the attachments of one mail message as list rows and handles what happens when a row is
 * tapped. Each row shows a name, size and icon, or a video or picture thumbnail once the
 * attachment is downloaded. An attachment counts as downloaded only if a file with its name exists
 * in the per-message attachment folder and the attachment provider can open its stream. Tapping a
 * row opens the downloaded file; otherwise, depending on the download and preview flags, it opens
 * a server preview page or asks the controller to load the part. A timer polls the
 * MimeUtility.getFilledBytes() count into the row's progress bar while the part loads. saveFile
 * passes this adapter inside the options array to loadAttachment; writeFile then copies the
 * provider stream into the message folder, records it in the downloaded-files database and either
 * opens it or reports to a callback.
 */
package com.welbefen.kit.mail.k9.adapter;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.Constant;
import com.welbefen.kit.internal.common.assist.FileViewTool;
import com.welbefen.kit.internal.common.bean.FilePO;
import com.welbefen.kit.internal.common.util.FileUtils;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.core.BaseCallBack;
import com.welbefen.kit.internal.core.MXFeatureEngine;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;
import com.welbefen.kit.internal.core.service.FileDBService;
import com.welbefen.kit.internal.im.util.ConversationCacheUtil;
import com.welbefen.kit.mail.MXMail;
import com.welbefen.kit.mail.k9.Account;
import com.welbefen.kit.mail.k9.controller.MessagingController;
import com.welbefen.kit.mail.k9.controller.MessagingListener;
import com.welbefen.kit.mail.k9.helper.Utility;
import com.welbefen.kit.mail.k9.mail.Message;
import com.welbefen.kit.mail.k9.mail.MessagingException;
import com.welbefen.kit.mail.k9.mail.Part;
import com.welbefen.kit.mail.k9.mail.internet.MimeUtility;
import com.welbefen.kit.mail.k9.mail.store.LocalStore.LocalAttachmentBodyPart;
import com.welbefen.kit.mail.k9.provider.AttachmentProvider;
import com.welbefen.kit.mail.k9.view.AttachmentView;
import com.welbefen.kit.plugin.web.MXWebActivity;
import com.welbefen.kit.ui.widget.MXDialog;
import com.welbefen.kit.ui.widget.skin.MXThemeSkinPreferenceUtil;
import com.welbefen.kit.utils.ResourceUtil;
import com.welbefen.kit.utils.logutils.MXLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.io.IOUtils;

/**
 * Items are LocalAttachmentBodyPart objects, and the item id is simply the position.
 */
public class DownloadAttachmentAdapter extends BaseAdapter {
    private Context mContext;
    private List<LocalAttachmentBodyPart> mAttachmentLists;
    private Message mSourceMessage;
    private Account mAccount;
    private MessagingController mController;
    private MessagingListener mListener;
    /**
     * Only stored and returned here; no method in this class reads it.
     */
    private String currentFolderName;
    /**
     * Set by each getView call to the viewing type of the row it binds, so it holds the type of
     * the last bound row; showFile uses it only in its error log.
     */
    private String contentType;

    /**
     * The attachment list is kept by reference rather than copied, so callers that change it must
     * notify the adapter before the list is redrawn.
     */
    public DownloadAttachmentAdapter(Context context, Message message, Account account, MessagingController controller, MessagingListener listener, List<LocalAttachmentBodyPart> localAttachmentBodyParts) {
        this.mContext = context;
        this.mAttachmentLists = localAttachmentBodyParts;
        this.mSourceMessage = message;
        this.mAccount = account;
        this.mController = controller;
        this.mListener = listener;
    }

    public String getCurrentFolderName() {
        return currentFolderName;
    }

    public void setCurrentFolderName(String currentFolderName) {
        this.currentFolderName = currentFolderName;
    }

    public List<LocalAttachmentBodyPart> getmAttachmentLists() {
        return mAttachmentLists;
    }

    /**
     * Replaces the backing list, so getCount and getItem follow the new list from the next call
     * on.
     */
    public void setmAttachmentLists(List<LocalAttachmentBodyPart> mAttachmentLists) {
        this.mAttachmentLists = mAttachmentLists;
    }

    public Message getmSourceMessage() {
        return mSourceMessage;
    }

    public void setmSourceMessage(Message mSourceMessage) {
        this.mSourceMessage = mSourceMessage;
    }

    public Account getmAccount() {
        return mAccount;
    }

    public void setmAccount(Account mAccount) {
        this.mAccount = mAccount;
    }

    @Override
    public int getCount() {
        // The list must not be null, since size() is called on it directly.
        return mAttachmentLists.size();
    }

    @Override
    public Object getItem(int position) {
        return mAttachmentLists.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so ids are not stable if the list is reordered or replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A new row caches its child views in a ViewHolder kept in the view tag, so recycled rows
        // skip the findViewById lookups.
        if(convertView == null){
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.mx_mail_message_compose_file_attachment, null);
            holder.mIvThumbnail = (ImageView) convertView.findViewById(R.id.attachment_thumbnail);
            holder.mIvThumbnailVideo = (ImageView) convertView.findViewById(R.id.attachment_thumbnail_video);
            holder.mIvAttachmentSize = (TextView) convertView.findViewById(R.id.attachment_download_size);
            holder.attachmentInfo = (TextView) convertView.findViewById(R.id.attachment_info);
            holder.attachmentDownloadInfo = (TextView) convertView.findViewById(R.id.attachment_download_info);
            holder.mIvAttachmentIcon = (ImageView) convertView.findViewById(R.id.attachment_icon);
            holder.mRlFileBg = (RelativeLayout) convertView.findViewById(R.id.rl_mx_mail_compose_file_bg);
            holder.mBtnDelete = (ImageButton) convertView.findViewById(R.id.attachment_delete);
            holder.mProgressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
            holder.mTvNameView = (TextView) convertView.findViewById(R.id.attachment_size);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }
        final LocalAttachmentBodyPart part = mAttachmentLists.get(position);
        // A MessagingException from any header read below skips the rest of the binding, so a
        // recycled row keeps whatever it showed before.
        try {
            MimeUtility.unfoldAndDecode(part.getContentType());
            MimeUtility.unfoldAndDecode(part.getDisposition());
            String name = getPartName(part);
            // Rows are recycled, so every visibility and the background must be reset here before
            // the downloaded or not-downloaded branch changes them.
            holder.mBtnDelete.setVisibility(View.GONE);
            holder.mTvNameView.setVisibility(View.GONE);
            holder.attachmentInfo.setVisibility(View.GONE);
            holder.mProgressBar.setVisibility(View.GONE);
            holder.attachmentDownloadInfo.setVisibility(View.VISIBLE);
            holder.mIvAttachmentSize.setVisibility(View.VISIBLE);
            holder.mRlFileBg.setBackground(mContext.getResources().getDrawable(R.drawable.mx_mail_shape_attachment_downloaded_bg));

            // The type used for viewing depends on both the stored MIME type and the file name,
            // and it drives both the icon and the thumbnail choice below.
            this.contentType = MimeUtility.getMimeTypeForViewing(part.getMimeType(), name);
            int icon = getFileIconByContentType(contentType);
            holder.mIvAttachmentIcon.setImageResource(icon);
            File attachFile = getAttachFile(name);
            // Both checks must pass: a file left on disk without a provider copy, or the reverse,
            // is still shown as not downloaded.
            if (attachFile == null || !dbFileExist(part)) {
                holder.attachmentDownloadInfo.setVisibility(View.VISIBLE);
                holder.mIvAttachmentSize.setVisibility(View.VISIBLE);
                holder.mIvAttachmentIcon.setVisibility(View.VISIBLE);
                holder.mIvThumbnail.setVisibility(View.GONE);
                // This local variable hides the field of the same name inside this branch; it is
                // taken from the icon view.
                Context mContext = holder.mIvAttachmentIcon.getContext();
                Drawable iconDrawable = ContextCompat.getDrawable(mContext, R.drawable.mx_mail_message_compose_download);
                int appThemeColor = MXThemeSkinPreferenceUtil.getThemeColor(mContext);
                // The download icon is tinted with the theme color unless the preference returns
                // -1; mutate() keeps the tint from spreading to other users of the same drawable.
                if ((iconDrawable != null) && (appThemeColor != -1)) {                                                                         
                                  iconDrawable.mutate().setColorFilter(appThemeColor, PorterDuff.Mode.SRC_IN);          
                 }                                                                                           
                 holder.mIvAttachmentIcon.setImageDrawable(iconDrawable); 
            } else {
                holder.mProgressBar.setVisibility(View.GONE);
                // Videos get a frame thumbnail plus a video marker overlay, and the name, size and
                // icon are hidden.
                if (FileUtils.isVideo(contentType)) {//show video thumb
                    holder.attachmentDownloadInfo.setVisibility(View.GONE);
                    holder.mIvAttachmentSize.setVisibility(View.GONE);
                    holder.mIvAttachmentIcon.setVisibility(View.GONE);
                    holder.mIvThumbnail.setVisibility(View.VISIBLE);
                    holder.mIvThumbnailVideo.setVisibility(View.VISIBLE);
                    showVideoThumbnail(part, holder.mIvThumbnail, name);
                } else if (FileUtils.isPicture(contentType)) {//show picture thumb
                    holder.attachmentDownloadInfo.setVisibility(View.GONE);
                    holder.mIvAttachmentSize.setVisibility(View.GONE);
                    holder.mIvAttachmentIcon.setVisibility(View.GONE);
                    holder.mIvThumbnail.setVisibility(View.VISIBLE);
                    holder.mIvThumbnailVideo.setVisibility(View.GONE);
                    // Pictures are loaded by the image loader straight from the attachment
                    // provider URI rather than from the saved copy.
                    Uri uri = AttachmentProvider.getAttachmentUri(getmAccount(), part.getAttachmentId());
                    ImageLoader.getInstance().displayImage(uri.toString(), holder.mIvThumbnail, Constant.GRAPH_IMAGE_OPTION);
                } else {
                    holder.mIvThumbnail.setVisibility(View.GONE);
                    holder.mIvThumbnailVideo.setVisibility(View.GONE);
                    holder.attachmentDownloadInfo.setVisibility(View.VISIBLE);
                    holder.mIvAttachmentSize.setVisibility(View.VISIBLE);
                    holder.mIvAttachmentIcon.setVisibility(View.VISIBLE);
                }
            }

            // A new listener is bound on every call, so a recycled row always acts on the part it
            // currently shows.
            holder.mRlFileBg.setOnClickListener(new DownloadAttachment(holder, part));
            // The thumbnail is only visible in the downloaded branch, so this listener opens the
            // saved copy found by the part's name in the message folder.
            holder.mIvThumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    File file = getAttachFile(getPartName(part));
                    String contentType = null;
                    try {
                        contentType = MimeUtility.getMimeTypeForViewing(part.getMimeType(), getPartName(part));
                    } catch (MessagingException e) {
                        MXLog.e("mx_app_warning", e);
                    }
					FileViewTool mFileViewTool =
			                new FileViewTool(mContext);
					mFileViewTool.showMailAttachment(file,contentType,mContext);
                }
            });

            // The progress maximum is the size declared in the disposition header, which is 0 when
            // the header has no usable size.
            holder.mProgressBar.setMax(getPartSize(part));
            // The decoded name is used only for display; file lookups elsewhere use the raw name
            // from getPartName.
            name = MimeUtility.unfoldAndDecode(name);
            holder.attachmentDownloadInfo.setText(name);
            holder.mIvAttachmentSize.setText(FileUtils.bytesToHuman(getPartSize(part)));
        } catch (MessagingException e) {
            MXLog.e("mx_app_warning", e);
        }
        return convertView;
    }

    /**
     * Holds the most recently started progress timer; a new download replaces the reference, and
     * writeFile and attachmentSaved cancel whichever timer is current.
     */
    private Timer timer;

    /**
     * Cached child views of one row, stored in the row's tag; the field names match the view ids
     * loosely, for example mIvAttachmentSize is the size text.
     */
    class ViewHolder {
        public ImageView mIvThumbnail;
        public ImageView mIvThumbnailVideo;
        public ImageView mIvAttachmentIcon;
        public TextView mTvNameView;
        public TextView mIvAttachmentSize;
        public TextView attachmentInfo;
        public TextView attachmentDownloadInfo;
        public ImageButton mBtnDelete;
        public ProgressBar mProgressBar;
        public RelativeLayout mRlFileBg;
    }

    /**
     * Click handler for the row background; it keeps the holder and part it was bound with so it
     * can update that row's progress bar.
     */
    class DownloadAttachment implements View.OnClickListener {

        private ViewHolder mHolder;
        private LocalAttachmentBodyPart part;

        public DownloadAttachment(ViewHolder mHolder, LocalAttachmentBodyPart part) {
            this.mHolder = mHolder;
            this.part = part;
        }

        /**
         * Repeats the downloaded check from getView at click time, since the file may have
         * appeared or vanished since the row was bound.
         */
        public void onClick(View v) {
            File file = getAttachFile(getPartName(part));
            if (file == null || !dbFileExist(part)) {
                mHolder.mProgressBar.setVisibility(View.VISIBLE);
                mHolder.mRlFileBg.setBackground(mContext.getResources().getDrawable(R.drawable.mx_mail_shape_attachment_bg));

                // The download and preview flags come from two different engines; each combination
                // leads to its own action below, and when neither flag is set a toast is shown.
                boolean fileDownload = MXUIEngine.getInstance().getChatManager().isFileDownloadEnabled();
                boolean filePreview = MXFeatureEngine.getInstance(mContext).isFilePreviewEnable();
                if (fileDownload && filePreview) {
                    // 下载或者预览
                    showChooseTypeDialog(mHolder, part);
                } else if (filePreview) {
                    //预览
                    previewFile(part);

                } else if (fileDownload) {
                    //下载 保存到本地;
                    saveFile(part, false);
                    // Starts polling progress only after the load request has been made, so the
                    // bar tracks that load.
                    showProgressBar(mHolder, part);
                } else {
                    WBSysUtils.toast(mContext, R.string.mx_error_file_download_forbidden, Toast.LENGTH_SHORT);
                }
            } else {
                // Already downloaded: the row goes back to the downloaded look and the saved file
                // opens with its viewing type.
                mHolder.mProgressBar.setVisibility(View.GONE);
                mHolder.mRlFileBg.setBackground(mContext.getResources().getDrawable(R.drawable.mx_mail_shape_attachment_downloaded_bg));
                String contentType = null;
                try {
                    contentType = MimeUtility.getMimeTypeForViewing(part.getMimeType(), getPartName(part));
                } catch (MessagingException e) {
                    MXLog.e("mx_app_warning", e);
                }
                new FileViewTool(mContext).showMailAttachment(file, contentType, DownloadAttachmentAdapter.this.mContext);
            }
        }
    }


    /**
     * Lets the user pick preview or download, unless the config flag disables preview, in which
     * case it downloads directly and starts the progress timer.
     */
    private void showChooseTypeDialog(final ViewHolder myHolder, final LocalAttachmentBodyPart part) {
        if (ResourceUtil.getConfBoolean(mContext, "mx_mail_attachment_preview_disable")) {
            saveFile(part, false);
            showProgressBar(myHolder, part);
            return;
        }
        // Item order must stay preview first and download second, because chooseMode maps index 0
        // to preview and 1 to download.
        String[] items = {mContext.getString(R.string.mx_mail_attachment_preview), mContext.getString(R.string.mx_mail_attachment_download)};
        new MXDialog.Builder(mContext).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                chooseMode(which, myHolder, part);
            }
        }).setCancelable(true).show();
    }

    /**
     * @param which 0.preview; 1.download
     * @param myHolder
     * @param part
     */
    private void chooseMode(int which, final ViewHolder myHolder, final LocalAttachmentBodyPart part) {
        // Index 0 previews, index 1 downloads and polls progress; any other index does nothing.
        if (which == 0) {
            //preview
            previewFile(part);
        } else if (which == 1) {
            //download
            saveFile(part, false);
            timer = new Timer();
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // Polls every 60 ms with no initial delay and updates only while the filled
                    // count is below the declared size, so a part with size 0 never moves the bar.
                    if (MimeUtility.getFilledBytes() < getPartSize(part))
                        myHolder.mProgressBar.setProgress(MimeUtility.getFilledBytes());
                }
            }, 0, 60);
        }
    }

    /**
     * Builds the server preview address from the configured host: account description, folder name
     * and message uid, the URL-encoded part name, and a 1-based index among the message's
     * non-inline attachments, then opens it in the web activity.
     */
    private void previewFile(LocalAttachmentBodyPart part) {
        StringBuilder sb = new StringBuilder();
        sb.append(MXKit.getInstance().getKitConfiguration().getServerHost());
        sb.append("/api/v2/exchange/attachment/preview?");
        sb.append("email=").append(mAccount.getDescription());
        sb.append("&folder=").append(mSourceMessage.getFolder().getName());
        sb.append("&mid=").append(mSourceMessage.getUid());
        sb.append("&attachment=");
        try {
            // If UTF-8 encoding were unsupported, the attachment value would stay empty and the
            // URL would still be built.
            sb.append(URLEncoder.encode(getPartName(part), "utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        //增加index字段
        sb.append("&index=");
        try {
            // Example: for attachments [inline logo, a.pdf, b.doc], viewList is [a.pdf, b.doc],
            // and tapping b.doc appends index 2.
            List attachments = MimeUtility.extractPartsFromDraft(mSourceMessage).attachments;
            List<Part> viewList = new ArrayList<>();
            for (int i = 0; i < attachments.size(); i++) {
                if (!MimeUtility.inlineAttachment((Part) attachments.get(i))) {
                    viewList.add((Part) attachments.get(i));
                }
            }
            if (viewList.size() > 0) {
                for (int i = 0; i < viewList.size(); i++) {
                    LocalAttachmentBodyPart viewPart = (LocalAttachmentBodyPart) viewList.get(i);
                    // Parts are matched by attachment id; if none matches, or extraction throws,
                    // the index value is left empty.
                    if (part.getAttachmentId() == viewPart.getAttachmentId()) {
                        sb.append(i + 1);
                        break;
                    }
                }
            }
        } catch (MessagingException e) {
            e.printStackTrace();
        }
        MXWebActivity.loadUrl(mContext, sb.toString());
    }

    /**
     * The name comes from the content-type name parameter, else from the disposition filename
     * parameter, else "noname" plus an extension taken from the MIME type; it returns null if
     * reading the headers throws.
     */
    public String getPartName(LocalAttachmentBodyPart part) {
        String name = null;
        try {
            String contentType = MimeUtility.unfoldAndDecode(part.getContentType());
            String contentDisposition = MimeUtility.unfoldAndDecode(part.getDisposition());
            name = MimeUtility.getHeaderParameter(contentType, "name");
            if (name == null) {
                name = MimeUtility.getHeaderParameter(contentDisposition, "filename");
            }
            if (name == null) {
                String type = MimeUtility.getExtensionByMimeType(contentType);
                // Example: a content type with no name and no filename, for which the extension
                // lookup returns pdf, gives noname.pdf; a null lookup gives plain noname.
                name = "noname" + (type != null ? "." + type : "");
            }
        } catch (MessagingException e) {
            MXLog.e("mx_app_warning", e);
        }
        return name;
    }

    /**
     * Returns the size parameter of the disposition header, or 0 when it is missing, non-numeric
     * or fails to read; for example size=2048 gives 2048, while size=3000000000 overflows int,
     * throws NumberFormatException and gives 0.
     */
    public int getPartSize(LocalAttachmentBodyPart part) {
        int mSize = 0;
        try {
            int size = 0;
            String contentDisposition = MimeUtility.unfoldAndDecode(part.getDisposition());
            String sizeParam = MimeUtility.getHeaderParameter(contentDisposition, "size");
            if (sizeParam != null) {
                try {
                    size = Integer.parseInt(sizeParam);
                } catch (NumberFormatException e) {
                }
            }
            if (size != 0) {
                mSize = size;
            }
        } catch (MessagingException e) {
            e.printStackTrace();
        }
        return mSize;
    }

    /**
     * Starts loading the part through the controller; it does nothing but show a toast when
     * external storage is not mounted, and nothing at all when there is no source message.
     */
    public void saveFile(LocalAttachmentBodyPart part, boolean autoDownload) {
        if (!(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))) {
            WBSysUtils.toast(mContext, mContext.getString(R.string.mx_mail_message_view_status_attachment_not_saved), Toast.LENGTH_SHORT);
            return;
        }

        if (mSourceMessage != null) {
            // The options array carries true, the autoDownload flag and this adapter, so the
            // loading side can hand the result back to writeFile.
            mController.loadAttachment(mAccount, mSourceMessage, part, new Object[]{true, autoDownload, this}, mListener);
        }
    }

    /**
     * Replaces the shared timer with one that copies the filled-byte count into this holder's bar
     * every 60 ms while the count is below the declared size.
     */
    public void showProgressBar(final ViewHolder holder, final LocalAttachmentBodyPart part) {
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (MimeUtility.getFilledBytes() < getPartSize(part))
                    holder.mProgressBar.setProgress(MimeUtility.getFilledBytes());
            }
        }, 0, 60);
    }

    private int getFileIconByContentType(String contentType) {
        return FileUtils.getFileIconByContentType(contentType);
    }

    /**
     * Looks for the sanitized name in the message's attachment folder, creating the folder if
     * needed, and returns the file only if it already exists; otherwise, or if the path cannot be
     * built, it returns null.
     */
    public File getAttachFile(String name) {
        name = Utility.sanitizeFilename(name);
        try {
            String path = getAttachFilePath(mSourceMessage);
            File storage = new File(path, name);
            if (storage.exists()) {
                return storage;
            }
        } catch (MessagingException e) {
            MXLog.e("mx_app_warning", e);
        }
        return null;
    }

    /**
     * Treats the part as stored only if the provider can open its stream; the stream is closed
     * right away, and any exception, including a null stream failing on close, gives false.
     */
    public boolean dbFileExist(LocalAttachmentBodyPart part) {
        Uri uri = AttachmentProvider.getAttachmentUri(mAccount, part.getAttachmentId());
        try {
            InputStream is = mContext.getContentResolver().openInputStream(uri);
            is.close();
            return true;
        } catch (FileNotFoundException e) {
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Builds the per-message folder as default attachment path plus message uid plus separator;
     * mkdir creates a single level, so the base folder is made first and the uid folder second.
     */
    public static String getAttachFilePath(Message mSourceMessage) throws MessagingException {
        String dir = MXMail.getAttachmentDefaultPath() + File.separator;
        String path = dir + mSourceMessage.getUid() + File.separator;
        File attachFile = new File(dir);
        File messageFile = new File(path);
        if (!attachFile.exists()) {
            attachFile.mkdir();
        }
        if (!messageFile.exists()) {
            messageFile.mkdir();
        }
        return path;
    }

    /**
     * Stops the progress timer before writing, then resolves the per-message folder, which throws
     * if the message uid cannot be read.
     */
    public void writeFile(LocalAttachmentBodyPart part, boolean autoDownload, BaseCallBack back) throws MessagingException {
        if (timer != null)
            timer.cancel();
        File directory = new File(getAttachFilePath(mSourceMessage));
        writeFile(part, autoDownload, directory, back);
    }

    /**
     * Copies the provider stream into the folder under the sanitized part name, using a unique
     * name if that file exists, records it through attachmentSaved, and then either reports the
     * attachment id to the callback or opens the file.
     */
    public void writeFile(LocalAttachmentBodyPart part, boolean autoDownload, File directory, BaseCallBack back) {
        try {
            String name = Utility.sanitizeFilename(getPartName(part));
            File file = new File(directory, name);
            if (!directory.exists()) {
                directory.mkdir();
            }
            if (file.exists()) {
                // An existing file is never overwritten; a second copy gets a name from
                // Utility.createUniqueFile.
                file = Utility.createUniqueFile(directory, name);
            }
            Uri uri = AttachmentProvider.getAttachmentUri(mAccount, part.getAttachmentId());
            InputStream in = mContext.getContentResolver().openInputStream(uri);
            OutputStream out = new FileOutputStream(file);
            IOUtils.copy(in, out);
            out.flush();
            out.close();
            in.close();
            // Called before opening so the database entry is posted even if opening fails; it
            // records the file found under the part's own name.
            attachmentSaved(part, file.toString(), uri.toString());

            String contentType = null;
            try {
                contentType = MimeUtility.getMimeTypeForViewing(part.getMimeType(), getPartName(part));
            } catch (MessagingException e) {
                MXLog.e("mx_app_warning", e);
            }
            // The callback is used only for auto downloads, so it must be non-null when
            // autoDownload is true.
            if (autoDownload) {
                MXLog.log("mxmail", "[DownloadAttachmentAdapter][writeFile] attachment auto download and save to local succeed!");
                back.success(part.getAttachmentId());
            } else {
                MXLog.log("mxmail", "[DownloadAttachmentAdapter][writeFile] write file succeed and open it");
                FileViewTool mFileViewTool =
                        new FileViewTool(mContext);
                mFileViewTool.showMailAttachment(file, contentType, mContext);
            }
        } catch (IOException e) {
            MXLog.e("mx_app_warning", e);
            if (MXMail.DEBUG) {
                MXLog.e("MXMail", "Error saving attachment", e);
            }
            // Any IOException during the copy ends here and only shows a toast; the caller is not
            // told of the failure.
            attachmentNotSaved();
        }
    }

    /**
     * Called when the message part has been saved at the given location.
     *
     * @param part
     * @param file A ready to use file handle. Never <code>null</code>.
     */
    public void attachmentSaved(final LocalAttachmentBodyPart part, final String file, final String downloadUrl) {
        // The work is posted to the main looper, so it runs on the UI thread whichever thread
        // calls this method.
        new Handler(mContext.getMainLooper()).post(new Runnable() {
            public void run() {
                if (timer != null)
                    timer.cancel();
                String name = getPartName(part);
                File downloadFile = getAttachFile(name);
                // Records the download only if the file is present both in the message folder and
                // in the provider, matching the downloaded check used for rows.
                if ((downloadFile != null) && dbFileExist(part)) {
                    FilePO filePO = new FilePO();
                    filePO.setName(name);
                    filePO.setSize(getPartSize(part));
                    String mimeType = null;
                    try {
                        mimeType = part.getMimeType();
                    } catch (MessagingException e) {
                        MXLog.e("mx_app_warning", e);
                    }
                    String viewingType = MimeUtility.getMimeTypeForViewing(mimeType, getPartName(part));
                    filePO.setContent_type(viewingType);
                    filePO.setOriginal_type(String.valueOf(6));
                    filePO.setDownload_at(System.currentTimeMillis());
                    filePO.setLocal_file_path(getAttachFile(name).getAbsolutePath());
                    filePO.setDownload_url(downloadUrl);
                    FileDBService.getInstance(mContext).saveDownloadedFile(filePO);
                }
            }
        });
    }

    /**
     * Reads the disposition size parameter like getPartSize; a missing value gives 0, and a
     * non-numeric one is caught and also gives 0.
     */
    private int getAttachmentSize(LocalAttachmentBodyPart part) {
        int size = 0;
        try {
            String attachmentDisposition = MimeUtility.unfoldAndDecode(part.getDisposition());
            String sizeParam = MimeUtility.getHeaderParameter(attachmentDisposition, "size");
            if (sizeParam != null) {
                size = Integer.parseInt(sizeParam);
            }
        } catch (NumberFormatException e) {
            // Ignore bad attachment size
        } catch (MessagingException me) {
            MXLog.e("mx_app_warning", me);
        }
        return size;
    }

    /**
     * Called when the message part could not be saved as a file.
     */
    public void attachmentNotSaved() {
        // Shown for any failed save in writeFile.
        WBSysUtils.toast(mContext, mContext.getString(R.string.mx_mail_message_view_status_attachment_loading), Toast.LENGTH_LONG);
    }

    /**
     * Opens the provider's viewing URI with an ACTION_VIEW intent, granting read access to the
     * receiving app; NEW_TASK lets a non-activity context start it, and a failure to start is
     * logged and shown as a toast.
     */
    public void showFile(LocalAttachmentBodyPart attachment, Context mContext) {
        Uri uri = AttachmentProvider.getAttachmentUriForViewing(mAccount, attachment.getAttachmentId());

        Intent intent = new Intent(Intent.ACTION_VIEW);
        String type = null;
        try {
            type = MimeUtility.getMimeTypeForViewing(attachment.getMimeType(), getPartName(attachment));
        } catch (MessagingException e) {
            MXLog.e("mx_app_warning", e);
        }
        intent.setDataAndType(uri, type);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            mContext.startActivity(intent);
        } catch (Exception e) {
            MXLog.e("MXMail", "Could not display attachment of type " + contentType, e);
            WBSysUtils.toast(mContext, mContext.getResources().getString(R.string.mx_toast_can_not_open_this_file), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Tries four sources in order until one yields a frame: a filesystem path resolved from the
     * URI, a temporary copy of the provider stream, the saved file in the message folder, and
     * finally a fixed placeholder image.
     */
    private void showVideoThumbnail(LocalAttachmentBodyPart part, final ImageView mIvThumbnail, String name) {
        Uri uri = AttachmentProvider.getAttachmentUri(getmAccount(), part.getAttachmentId());
        if (uri != null) {
            // 是否是 4.4 标准
            boolean isKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
            Bitmap bitmap = null;
            // Mediastore、file、external storage uri
            String path = null;
            // DocumentProvider
            if (isKitKat && DocumentsContract.isDocumentUri(mContext, uri)) {
                if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                    // ExternalStorageProvider
                    String docId = DocumentsContract.getDocumentId(uri);
                    // External-storage document ids look like volume:relative path; only the
                    // primary volume is mapped, for example primary:Movies/a.mp4 becomes the SD
                    // card folder plus /Movies/a.mp4.
                    String[] split = docId.split(":");
                    String type = split[0];
                    if ("primary".equalsIgnoreCase(type)) {
                        // 获取手机内存地址，如 /storage/emulated/0
                        path = MXKit.getInstance().getKitConfiguration().getSdCardFolder() + "/" + split[1];
                    }
                } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                    // DownloadsProvider
                    String id = DocumentsContract.getDocumentId(uri);
                    // Downloads document ids are parsed as a numeric row id and appended to the
                    // public downloads URI before the data column is read.
                    Uri downloadUri = ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
                    path = getDataColumn(mContext, downloadUri, null, null);
                } else if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                    // MediaProvider
                    String docId = DocumentsContract.getDocumentId(uri);
                    String[] split = docId.split(":");
                    // Media document ids are type:id; the id part is looked up in the video table,
                    // whatever the type part says.
                    Uri contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    String selection = "_id=?";
                    String[] selectionArgs = new String[]{
                            split[1]
                    };
                    path = getDataColumn(mContext, contentUri, selection, selectionArgs);
                }
            } else if ("content".equalsIgnoreCase(uri.getScheme())) {
                // MediaStore
                path = getDataColumn(mContext, uri, null, null);
            } else if ("file".equalsIgnoreCase(uri.getScheme())) {
                // File
                path = uri.getPath();
            }
            // An empty or unresolved path skips the direct thumbnail attempt.
            if (path != null && !"".equals(path)) {
                bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
            }

            if (bitmap == null) {
                ContentResolver resolver = mContext.getContentResolver();
                try {
                    InputStream in = resolver.openInputStream(uri);
                    // The temporary copy is named from the current time in milliseconds and
                    // written to the conversation picture temp folder, so the thumbnail tool can
                    // read it from a real path.
                    String fileName = System.currentTimeMillis() + ".jpg";
                    File file = new File(ConversationCacheUtil.getConversationPictureTemp(), fileName);
                    FileOutputStream out = new FileOutputStream(file);
                    try {
                        IOUtils.copy(in, out);
                        out.flush();
                    } finally {
                        out.close();
                    }
                    bitmap = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), MediaStore.Images.Thumbnails.MINI_KIND);
                } catch (Exception e) {
                    MXLog.e("mx_app_warning", e);
                }
            }

            // The saved copy is tried only for parts whose id is not -1.
            if (bitmap == null&&part.getAttachmentId()!=-1){
                bitmap = getPreviewIcon(name);
            }

            if (bitmap == null) {
                mIvThumbnail.setImageResource(R.drawable.mx_file_attach_90x90);
            } else {
                mIvThumbnail.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Makes a video thumbnail from the file with this name in the folder given by
     * AttachmentView.getAttachFilePath; it returns null without a source message or when no frame
     * can be read.
     */
    private Bitmap getPreviewIcon(String name) {
        if (mSourceMessage == null) return null;
        Bitmap bitmap = null;
        try {
            File directory = new File(AttachmentView.getAttachFilePath(mSourceMessage));
            File file = new File(directory, name);
            bitmap = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), MediaStore.Images.Thumbnails.MINI_KIND);
        } catch (MessagingException e) {
            MXLog.e("mx_app_warning", e);
        }
        return bitmap;
    }

    /**
     * Queries only the _data column and returns the value of the first row, or null when the
     * cursor is null or empty; the cursor is closed on every path, and a result without that
     * column throws from getColumnIndexOrThrow.
     */
    private String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {//获取数据列
        Cursor cursor = null;
        String column = "_data";
        String[] projection = {
                column
        };
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(column_index);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

}
