/*
 * Backs the attachment strip of the mail compose screen, drawing each entry of the shown list as a
 * media tile (picture or video thumbnail with its size) or a file tile (type icon, name and size).
 * The adapter holds two lists. The shown list drives the rows, and deleting a row also removes the
 * entry with the same attachmentId from the full list, then calls the size listener. An entry
 * whose loaderId is -1 is the add tile: tapping it asks the hosting MessageCompose to pick a file,
 * while tapping any other tile opens the attachment through FileViewTool. Video thumbnails are
 * tried from the URI's file path, then from a temporary copy of its content, then from the source
 * message's saved attachment file, and finally a default drawable is shown.
 */
package com.welbefen.kit.mail.k9.adapter;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.Constant;
import com.welbefen.kit.internal.common.assist.FileViewTool;
import com.welbefen.kit.internal.common.util.FileUtils;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;
import com.welbefen.kit.internal.im.util.ConversationCacheUtil;
import com.welbefen.kit.mail.k9.Account;
import com.welbefen.kit.mail.k9.Preferences;
import com.welbefen.kit.mail.k9.activity.MessageCompose;
import com.welbefen.kit.mail.k9.activity.misc.Attachment;
import com.welbefen.kit.mail.k9.mail.Message;
import com.welbefen.kit.mail.k9.mail.MessagingException;
import com.welbefen.kit.mail.k9.mail.internet.MimeUtility;
import com.welbefen.kit.mail.k9.provider.AttachmentProvider;
import com.welbefen.kit.mail.k9.view.AttachmentView;
import com.welbefen.kit.utils.logutils.MXLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class UploadAttachmentAdapter extends BaseAdapter {

    /**
     * Called after every deletion with no null check, so it must be set before any delete button
     * can be clicked.
     */
    private OnRefreshAttachmentSizeListener onRefreshAttachmentSizeListener;

    /**
     * Returns the same list object the adapter renders, so changes made through it show up after
     * notifyDataSetChanged.
     */
    public List<Attachment> getmShowAttachmentLists() {
        return mShowAttachmentLists;
    }

    /**
     * Replaces the rendered list; the caller must call notifyDataSetChanged for the ListView to
     * pick up the new rows.
     */
    public void setmShowAttachmentLists(List<Attachment> mShowAttachmentLists) {
        this.mShowAttachmentLists = mShowAttachmentLists;
    }

    public OnRefreshAttachmentSizeListener getOnRefreshAttachmentSizeListener() {
        return onRefreshAttachmentSizeListener;
    }

    public void setOnRefreshAttachmentSizeListener(OnRefreshAttachmentSizeListener onRefreshAttachmentSizeListener) {
        this.onRefreshAttachmentSizeListener = onRefreshAttachmentSizeListener;
    }

    /**
     * requestCode values for videos taken from the camera or album; such entries are always drawn
     * as videos and their size text is blank when the size is not positive.
     */
    private static final int SELECT_VEDIO_FROM_CAMERA      = 22;

    private static final int SELECT_VEDIO_FROM_ALBUM       = 23;

    /**
     * Full attachment list, held by reference; the adapter only removes from it, matching on
     * attachmentId when a row is deleted.
     */
    private List<Attachment> mAttachmentLists;

    /**
     * Rows actually rendered, possibly including the add tile (loaderId -1); positions in getView
     * and the click listeners index this list.
     */
    private List<Attachment> mShowAttachmentLists;

    private Context          mContext;

    LayoutInflater           layoutInflater;

    private String           mAccountUuid;

    private Message          mSourceMessage;

    /**
     * Both lists are stored by reference, so removals made by delete clicks are seen by the caller
     * that owns them.
     */
    public UploadAttachmentAdapter(Context mContext, Message mSourceMessage, String mAccountUuid,
            List<Attachment> attachmentLists, List<Attachment> showAttachmentLists) {
        this.mContext = mContext;
        this.mAttachmentLists = attachmentLists;
        this.mSourceMessage = mSourceMessage;
        this.mAccountUuid = mAccountUuid;
        this.mShowAttachmentLists = showAttachmentLists;
        layoutInflater = LayoutInflater.from(this.mContext);
    }

    @Override
    public int getCount() {
        // The count includes the add tile when the shown list contains one.
        return mShowAttachmentLists.size();
    }

    @Override
    public int getViewTypeCount() {
        // Type 0 uses the media layout and type 1 the file layout; ListView recycles views only
        // within a type, so a reused convertView always matches the row's layout.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        Attachment attachment = mShowAttachmentLists.get(position);
        // The declared content type and a type derived from the file name, with
        // application/octet-stream as the default, are both checked; if either one is a picture or
        // a video, the row gets the media layout.
        String mimeType = MimeUtility.getMimeTypeForViewing("application/octet-stream",
                attachment.name);
        boolean isImagePreview = (FileUtils.isPicture(attachment.contentType) || FileUtils.isVideo(attachment.contentType))
                || (FileUtils.isPicture(mimeType) || FileUtils.isVideo(mimeType));
        if (isImagePreview) {

            return 0;

        } else {
            // Every non-preview attachment ends at type 1, whatever its requestCode or content
            // type.
            if (attachment.requestCode == 15)
                if (attachment.contentType == null) {
                    return 1;
                }
            return 1;
        }
    }

    @Override
    public Object getItem(int position) {
        return mShowAttachmentLists.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id; ids are not stable across deletions.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A holder is made only when a layout is inflated and is kept in the view's tag, so a
        // recycled view brings its own holder back.
        if (convertView == null) {
            holder = new ViewHolder();
            switch (getItemViewType(position)) {
                case 0:
                    convertView = layoutInflater.inflate(R.layout.mx_mail_message_compose_attachment,
                            null);
                    break;
                case 1:
                    convertView = layoutInflater.inflate(
                            R.layout.mx_mail_message_compose_file_attachment, null);
                    break;
                default:
                    break;
            }

            convertView.setTag(holder);
        } else {

            holder = (ViewHolder) convertView.getTag();
        }
        // The holder's view fields are looked up again on every bind, not only at inflation.
        final Attachment attachment = mShowAttachmentLists.get(position);
        switch (getItemViewType(position)) {
            case 0:
                holder.attachment_thumbnail = (ImageView) convertView
                        .findViewById(R.id.attachment_thumbnail);
                holder.attachment_thumbnail_normal = (ImageView) convertView
                        .findViewById(R.id.attachment_thumbnail_normal);
                holder.mx_mail_camera = (ImageView) convertView.findViewById(R.id.mx_mail_camera);
                holder.nameView = (TextView) convertView.findViewById(R.id.attachment_size);
                holder.attachment_delete = (ImageButton) convertView
                        .findViewById(R.id.attachment_delete);
                final View progressBar = convertView.findViewById(R.id.progressBar);
                final String filename = MimeUtility.unfoldAndDecode(attachment.name);
                String contentType = "";
                // Only a non-null declared type is refined with the decoded file name; a null type
                // leaves an empty string for the checks below.
                if (attachment.contentType != null) {
                    contentType = MimeUtility.getMimeTypeForViewing(attachment.contentType,
                            filename);
                }
                String attachmentSize = getAttachmentSizeText(attachment);
                // A recycled view that last showed a file icon or the add tile had these hidden.
                holder.attachment_thumbnail.setVisibility(View.VISIBLE);
                holder.attachment_thumbnail_normal.setVisibility(View.GONE);
                holder.attachment_delete.setVisibility(View.VISIBLE);
                holder.nameView.setVisibility(View.VISIBLE);
                // Camera and album videos skip the content-type checks and always get the video
                // overlay and a video thumbnail.
                if (attachment.requestCode != SELECT_VEDIO_FROM_ALBUM && attachment.requestCode != SELECT_VEDIO_FROM_CAMERA) {
                    if (FileUtils.isVideo(contentType)) {
                        holder.mx_mail_camera.setVisibility(View.VISIBLE);
                        showVideoThumbnail(attachment, holder.attachment_thumbnail);
                    } else if (FileUtils.isPicture(contentType)) {// 图片
                        holder.mx_mail_camera.setVisibility(View.GONE);
                        // Pictures are loaded asynchronously by the shared ImageLoader from the
                        // URI string into the thumbnail view.
                        ImageLoader.getInstance().displayImage(attachment.uri.toString(), holder.attachment_thumbnail,
                                Constant.GRAPH_IMAGE_OPTION);
                    } else {
                        String attachmentName = MimeUtility.unfoldAndDecode(attachment.name);
                        // Anything that is neither picture nor video shows a static type icon in
                        // the normal image view and hides the thumbnail.
                        int fileIcon = FileUtils.getFileIconByContentType(contentType);
                        holder.mx_mail_camera.setVisibility(View.GONE);
                        holder.attachment_thumbnail.setVisibility(View.GONE);
                        holder.attachment_thumbnail_normal.setVisibility(View.VISIBLE);
                        holder.attachment_thumbnail_normal.setBackgroundResource(fileIcon);
                    }
                } else {
                    holder.mx_mail_camera.setVisibility(View.VISIBLE);
                    showVideoThumbnail(attachment, holder.attachment_thumbnail);
                }

                holder.nameView.setText(attachmentSize);
                holder.attachment_delete.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The row's id is read at click time using the position captured at bind
                        // time; only the first full-list entry with that id is removed.
                        long attachmentId = mShowAttachmentLists.get(position).attachmentId;
                        for (int i = 0; i < mAttachmentLists.size(); i++) {
                            if (mAttachmentLists.get(i).attachmentId == attachmentId) {
                                mAttachmentLists.remove(i);
                                break;
                            }
                        }
                        mShowAttachmentLists.remove(position);
                        // When only the add tile is left, the shown list is emptied so no lone add
                        // tile remains.
                        if (mShowAttachmentLists.size() == 1 && mShowAttachmentLists.get(0).loaderId == -1) {
                            mShowAttachmentLists.clear();
                        }
                        notifyDataSetChanged();
                        // The listener runs after notifyDataSetChanged, so it sees the lists with
                        // the entry already gone.
                        onRefreshAttachmentSizeListener.onRefresh();
                    }
                });

                // loader id 为-1表示是添加功能，其他的就是正常的执行时候的效果
                if (attachment.loaderId == -1) {
                    holder.attachment_thumbnail
                            .setBackgroundResource(R.drawable.mx_mail_message_compose_add);
                    holder.attachment_delete.setVisibility(View.GONE);
                    holder.attachment_thumbnail.setVisibility(View.GONE);
                    holder.nameView.setVisibility(View.GONE);

                }
                // The listener keeps the position and loaderId from this bind; loaderId -1 sends
                // the tap to the add-file action.
                holder.attachment_thumbnail.setOnClickListener(new ShowPreviewClickListener(
                        position, attachment.loaderId));
                // The progress bar is hidden on every bind.
                progressBar.setVisibility(View.GONE);
                break;

            case 1:
                holder.mIvAttachmentSize = (TextView) convertView.findViewById(R.id.attachment_size);
                holder.attachmentInfo = (TextView) convertView.findViewById(R.id.attachment_info);
                holder.mIvAttachmentIcon = (ImageView) convertView
                        .findViewById(R.id.attachment_icon);
                holder.attachment_delete = (ImageButton) convertView.findViewById(R.id.attachment_delete);
                holder.nameView = (TextView) convertView.findViewById(R.id.attachment_size);
                holder.mRlFileBg = (RelativeLayout) convertView
                        .findViewById(R.id.rl_mx_mail_compose_file_bg);
                final View progressBar2 = convertView.findViewById(R.id.progressBar);

                // A missing or generic type is replaced in place on the Attachment with one
                // derived from its name, so the icon, the size text and a later open via
                // showMailAttachment all use the refined type.
                if (attachment.contentType == null || attachment.contentType.equalsIgnoreCase("application/octet-stream")) {
                    attachment.contentType = MimeUtility.getMimeTypeForViewing("application/octet-stream",
                            attachment.name);
                }
                int fileIcon = FileUtils.getFileIconByContentType(attachment.contentType);

                String attachmentName = MimeUtility.unfoldAndDecode(attachment.name);
                String sizeText = getAttachmentSizeText(attachment);
                // loader id 为-1表示是添加功能，其他的就是正常的执行时候的效果
                if (attachment.loaderId == -1) {
                    // The add tile draws the add drawable as the whole tile's background and hides
                    // every child view.
                    holder.mRlFileBg.setBackgroundResource(R.drawable.mx_mail_message_compose_add);
                    holder.attachment_delete.setVisibility(View.GONE);
                    holder.mIvAttachmentIcon.setVisibility(View.GONE);
                    holder.nameView.setVisibility(View.GONE);
                    holder.attachmentInfo.setVisibility(View.GONE);
                } else {
                    // Clearing the drawable before setting the color removes an add background
                    // left on a recycled view that last showed the add tile.
                    holder.mRlFileBg.setBackground(null);
                    holder.mRlFileBg.setBackgroundColor(mContext.getResources().getColor(R.color.mx_mail_mail_attachment_file_bg));
                    holder.mIvAttachmentIcon.setVisibility(View.VISIBLE);
                    holder.attachment_delete.setVisibility(View.VISIBLE);
                    holder.nameView.setVisibility(View.VISIBLE);
                    holder.attachmentInfo.setVisibility(View.VISIBLE);
                    holder.mIvAttachmentSize.setText(sizeText);
                    holder.mIvAttachmentIcon.setImageResource(fileIcon);
                    holder.attachmentInfo.setText(attachmentName);
                }

                // Same deletion steps as the media row: drop the entry by id from the full list,
                // drop the row, clear a lone add tile, notify, then refresh sizes.
                holder.attachment_delete.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        long attachmentId = mShowAttachmentLists.get(position).attachmentId;
                        for (int i = 0; i < mAttachmentLists.size(); i++) {
                            if (mAttachmentLists.get(i).attachmentId == attachmentId) {
                                mAttachmentLists.remove(i);
                                break;
                            }
                        }
                        mShowAttachmentLists.remove(position);
                        if (mShowAttachmentLists.size() == 1 && mShowAttachmentLists.get(0).loaderId == -1) {
                            mShowAttachmentLists.clear();
                        }
                        notifyDataSetChanged();
                        onRefreshAttachmentSizeListener.onRefresh();
                    }
                });

                holder.mRlFileBg.setOnClickListener(new ShowPreviewClickListener(
                        position,attachment.loaderId));
                progressBar2.setVisibility(View.GONE);
                break;
        }
        return convertView;
    }

    /**
     * Routes a tap on a tile either to adding a file or to opening the attachment at the stored
     * position.
     */
    class ShowPreviewClickListener implements View.OnClickListener {



        private int mPosition;

        private int mLoaderId;

        public ShowPreviewClickListener(int mPosition, int mLoaderId) {

            this.mPosition = mPosition;
            this.mLoaderId = mLoaderId;
        }

        @Override
        public void onClick(View v) {
            if (mLoaderId == -1) {
                // The adapter's Context must be a MessageCompose whenever an add tile exists; any
                // other Context makes this cast throw ClassCastException.
                MessageCompose mMessageCompose = ((MessageCompose)mContext);
                mMessageCompose.addFileToSend();
            } else {
                showMailAttachment(mPosition);
            }
        }
    }

    /**
     * Entries with attachmentId -1 are opened through their own URI, others through the
     * AttachmentProvider URI built for the account and id. Nothing happens when attachment.uri is
     * null, and any exception is logged, not rethrown.
     */
    private void showMailAttachment(int position) {
        final Preferences prefs = Preferences.getPreferences(mContext);
        final Account account = prefs.getAccount(mAccountUuid);
        Attachment attachment = mShowAttachmentLists.get(position);
        Uri uri = null;
        if (attachment.uri != null) {
            try {
                if (attachment.attachmentId == -1) {
                    uri = attachment.uri;
                } else {
                    uri = AttachmentProvider.getAttachmentUriForViewing(account, attachment.attachmentId);
                }
                if (uri != null) {
                    new FileViewTool(mContext).showMailAttachment(uri, attachment.contentType, mContext);
                }
            } catch (Exception e) {
                MXLog.e("mx_app_warning", e);
            }
        }
    }

    /**
     * get attachment size
     * @param attachment
     * @return
     */
    private String getAttachmentSizeText(Attachment attachment) {
        // Pictures and videos, including camera and album videos, show an empty string when the
        // size is 0 or less; every other file always gets a formatted size, even 0.
        String attachmentSize;
        if (attachment.requestCode == SELECT_VEDIO_FROM_ALBUM || attachment.requestCode == SELECT_VEDIO_FROM_CAMERA) {
            attachmentSize = attachment.size > 0 ? FileUtils.bytesToHuman(attachment.size) : "";
        } else if (FileUtils.isVideo(attachment.contentType)) {
            attachmentSize = attachment.size > 0 ? FileUtils.bytesToHuman(attachment.size) : "";
        } else if(FileUtils.isPicture(attachment.contentType)){
            attachmentSize = attachment.size > 0 ? FileUtils.bytesToHuman(attachment.size) : "";
        } else {
            attachmentSize = FileUtils.bytesToHuman(attachment.size);
        }
        return attachmentSize;
    }

    /**
     * Display video thumbnail
     *
     * @param attachment
     * @param view
     */
    private void showVideoThumbnail(Attachment attachment, ImageView view) {
        // Resolves the URI to a file path by provider or scheme, then builds a MINI_KIND video
        // thumbnail; each later fallback runs only while the bitmap is still null.
        String path = null;
        Uri uri = attachment.uri;
        if (uri == null) {
            return;
        }
        // DocumentsContract only exists from KitKat on, so document URIs are recognized only on
        // those versions.
        boolean isKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
        Bitmap bitmap = null;
        if (isKitKat && DocumentsContract.isDocumentUri(mContext, uri)) {
            // DocumentProvider
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                // ExternalStorageProvider
                final String docId = DocumentsContract.getDocumentId(uri);
                // A document id such as "primary:DCIM/clip.mp4" splits into type "primary" and
                // "DCIM/clip.mp4", giving the path <sdCardFolder>/DCIM/clip.mp4.
                final String[] split = docId.split(":");
                final String type = split[0];
                if ("primary".equalsIgnoreCase(type)) {
                    MXKit instance = MXKit.getInstance();
                    String sdCardFolder = instance.getKitConfiguration().getSdCardFolder();
                    path = sdCardFolder + "/" + split[1];
                } else {
                    //若内部SD卡无文件，区分SD卡的情况暂未处理
                }
            } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                // DownloadsProvider
                final String id = DocumentsContract.getDocumentId(uri);
                // Ids that are not plain numbers (e.g. "msf:24") leave path null for the copy fallback.
                if (TextUtils.isDigitsOnly(id)) {
                    final Uri contentUri = ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
                    path = getDataColumn(mContext, contentUri, null, null);
                }
            } else if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                // MediaProvider
                final String docId = DocumentsContract.getDocumentId(uri);
                // An id such as "video:57" is split on the colon, and the part after it, "57", is
                // looked up as _id in the external video table.
                final String[] split = docId.split(":");
                final Uri contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                final String selection = "_id=?";
                final String[] selectionArgs = new String[]{
                        split[1]
                };
                path = getDataColumn(mContext, contentUri, selection, selectionArgs);
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            // MediaStore (and general)
            path = getDataColumn(mContext, uri, null, null);
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            // File
            path = uri.getPath();
        }

        // A null or empty path skips straight to the copy fallback.
        if (path != null && !"".equals(path)) {
            bitmap = ThumbnailUtils.createVideoThumbnail(path,
                    MediaStore.Images.Thumbnails.MINI_KIND);
        }

        if (bitmap == null) {
            // Copy the content to a temporary file and build the thumbnail from it
            ContentResolver resolver = mContext.getContentResolver();
            try (InputStream in = resolver.openInputStream(attachment.uri)) {
                // The copy is named after the current time in milliseconds, so repeated binds
                // create new files. The input stream is closed when this block ends.
                String fileName = System.currentTimeMillis() + ".jpg";
                // The copy goes into the conversation picture temp folder; the output stream is
                // closed in finally even if the copy fails.
                File tempFile = new File(ConversationCacheUtil.getConversationPictureTemp(), fileName);
                FileOutputStream outputStream = new FileOutputStream(tempFile);
                try {
                    IOUtils.copy(in, outputStream);
                    outputStream.flush();
                } finally {
                    outputStream.close();
                }
                // The thumbnail is built from the copied file's absolute path; any failure
                // opening, copying or decoding is logged and leaves the bitmap null.
                bitmap = ThumbnailUtils.createVideoThumbnail(tempFile.getAbsolutePath(),
                        MediaStore.Images.Thumbnails.MINI_KIND);
            } catch (Exception e) {
                MXLog.e("mx_app_warning", e);
            }
        }

        // Only attachments with a stored id (not -1) try the saved copy of the source message's
        // attachment.
        if (bitmap == null && attachment.attachmentId != -1) {
            bitmap = getPreviewIcon(attachment);
        }
        if (bitmap == null) {
            // With no thumbnail from any source, the default attachment drawable is shown.
            view.setImageResource(R.drawable.mx_file_attach_90x90);
        } else {
            view.setImageBitmap(bitmap);
        }
    }

    /**
     * Query value
     *
     * @param context
     * @param uri
     * @param selection
     * @param selectionArgs
     * @return
     */
    private String getDataColumn(Context context, Uri uri, String selection,
                                 String[] selectionArgs) {

        // Returns the "_data" column of the first matching row, or null when the query yields no
        // cursor, no rows or no such column (a FileProvider has none). The cursor is always closed.
        Cursor cursor = null;
        final String column = "_data";
        final String[] projection = {
                column
        };

        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs,
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                // getColumnIndex returns -1 when the provider has no such column, and that case
                // yields null.
                final int column_index = cursor.getColumnIndex(column);
                return column_index >= 0 ? cursor.getString(column_index) : null;
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    private Bitmap getPreviewIcon(Attachment attachment) {
        if (mSourceMessage == null) { // message 是移动端本地没有的信息，那么在原始邮件信息不存在的情况下也不需要预览了
            return null;
        }
        Bitmap bitmap = null;
        try {
            // The path is the source message's attachment folder joined with the attachment's raw
            // name; createVideoThumbnail returns null if that file is missing or not a readable
            // video.
            File file = new File(AttachmentView.getAttachFilePath(mSourceMessage));
            String filePath = new File(file, attachment.name).getAbsolutePath();

            bitmap = ThumbnailUtils.createVideoThumbnail(filePath,
                    MediaStore.Images.Thumbnails.MINI_KIND);
        } catch (MessagingException e) {
            // A MessagingException from resolving the folder is logged and the method returns
            // null.
            MXLog.e("mx_app_warning", e);
        }

        return bitmap;
    }

    /**
     * Holds the views of both layouts. Only the fields of the row's own layout are filled on each
     * bind, and in the file layout nameView and mIvAttachmentSize both point to the same
     * attachment_size view.
     */
    class ViewHolder {

        public ImageView    attachment_thumbnail_normal;

        public ImageView    attachment_thumbnail;

        public ImageView    mx_mail_camera;

        public TextView     nameView;

        public ImageButton  attachment_delete;

        // 下面的代码是文本附件布局中的样式
        public TextView     mIvAttachmentSize;

        public TextView     attachmentInfo;

        public ImageView    mIvAttachmentIcon;

        public RelativeLayout mRlFileBg;

    }

    /**
     *
     * @ClassName: OnRefreshAttachmentSizeListener
     * @Function: 当修改根据AttachmentSize做的修改
     */
    public interface OnRefreshAttachmentSizeListener {
        /**
         * Invoked after each deletion, once the lists are updated and notifyDataSetChanged has
         * run, so the listener can recompute the totals it shows.
         */
        void onRefresh();
    }
}
