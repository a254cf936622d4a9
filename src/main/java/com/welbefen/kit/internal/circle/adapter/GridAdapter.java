/*
 * Shows a message's attachments in a grid: each cell gets a thumbnail, plus a play badge for video
 * or audio or the file name for types other than image. A tap is routed by what the attachment
 * offers: an online-view URL goes to the MessageChangeListener or a web page, images open a
 * gallery of every image attachment, videos open a preview activity, and other files are
 * downloaded, passed to the listener, or refused depending on the chat manager's download setting.
 * A long press on a reply sent by the current user offers deletion through the listener; otherwise
 * it opens a reply screen. message, reply, mStrReplyName and changeListener are read only when a
 * cell is clicked, so they must be set before then.
 */
package com.welbefen.kit.internal.circle.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.welbefen.kit.MXConstants;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.Constant;
import com.welbefen.kit.internal.circle.MessageReplyActivity;
import com.welbefen.kit.internal.common.ImageDetailsActivity;
import com.welbefen.kit.internal.common.bean.ImageUrl;
import com.welbefen.kit.internal.common.bean.circle.MessagePO;
import com.welbefen.kit.internal.common.bean.circle.WBNormalMessageAttachmentPO;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.util.FileType;
import com.welbefen.kit.internal.common.util.MXUrlUtils;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;
import com.welbefen.kit.internal.core.imageloader.listener.LoggerRequestListener;
import com.welbefen.kit.internal.im.ConversationMessageRecordPreviewActivity;
import com.welbefen.kit.plugin.web.MXWebActivity;
import com.welbefen.kit.ui.widget.MXDialog;

import java.util.ArrayList;
import java.util.List;

public class GridAdapter extends BaseAdapter {

    /**
     * One-element item array for the long-press dialog; its text is filled from resources each
     * time just before the dialog is built.
     */
    private final CharSequence[]   arrayOption = {""};
    private Context                context;
    /**
     * Created in the constructor, so getCount works before any update, and updateAttachments then
     * refills this same list.
     */
    private List<WBNormalMessageAttachmentPO> attachments;
    private MessagePO              message;
    private MessagePO              reply;
    private MessageChangeListener  changeListener;
    private String                 mStrReplyName;
    /**
     * Shared by every Glide request here: RGB_565 decoding to cut memory, source data kept in the
     * disk cache, and the generic attachment icon as placeholder and error image.
     */
    private RequestOptions         options;

    public MessagePO getMessage() {

        return message;
    }

    public void setMessage(MessagePO message) {

        this.message = message;
    }

    public MessagePO getReply() {

        return reply;
    }

    public void setReply(MessagePO reply) {

        this.reply = reply;
    }

    public String getmStrReplyName() {

        return mStrReplyName;
    }

    public void setmStrReplyName(String mStrReplyName) {

        this.mStrReplyName = mStrReplyName;
    }

    public MessageChangeListener getChangeListener() {

        return changeListener;
    }

    public void setChangeListener(MessageChangeListener changeListener) {

        this.changeListener = changeListener;
    }

    public List<WBNormalMessageAttachmentPO> getAttachments() {

        return attachments;
    }

    /**
     * Because the constructor always creates the list, the null branch is not taken after
     * construction; normally the argument's items are copied into the adapter's own list, so later
     * changes to the caller's list do not reach the grid. notifyDataSetChanged is not called here.
     */
    public void updateAttachments(List<WBNormalMessageAttachmentPO> attachments) {

        if (this.attachments == null) {
            this.attachments = attachments;
        } else {
            this.attachments.clear();
            this.attachments.addAll(attachments);
        }
    }

    @Override
    public int getCount() {

        return attachments.size();
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public Object getItem(int position) {

        return attachments.get(position);
    }

    public GridAdapter(Context context) {

        this.context = context;
        attachments = new ArrayList<WBNormalMessageAttachmentPO>();
        options = new RequestOptions()
                .skipMemoryCache(false)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .format(DecodeFormat.PREFER_RGB_565)
                .placeholder(R.drawable.mx_default_icon_attach)
                .error(R.drawable.mx_default_icon_attach);

    }

    class ViewHolder {

        TextView   mx_attach_file_name;
        ImageView  attach_icon;
        ImageView  play_icon;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.mx_grid_attach_icon, null);
            holder.attach_icon = (ImageView) convertView.findViewById(R.id.attach_icon);
            holder.play_icon = (ImageView) convertView.findViewById(R.id.play_icon);
            holder.mx_attach_file_name = (TextView) convertView.findViewById(R.id.mx_attach_file_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final WBNormalMessageAttachmentPO attachement = attachments.get(position);

        FileType fileType = attachement.getFileType();
        // Every branch sets both play_icon and file-name visibility, so a recycled cell never
        // keeps the previous attachment's state.
        switch (fileType) {
            case VIDEO:
            case AUDIO:
                holder.play_icon.setVisibility(View.VISIBLE);
                holder.mx_attach_file_name.setVisibility(View.GONE);
                break;
            case IMAGE:
                holder.play_icon.setVisibility(View.GONE);
                holder.mx_attach_file_name.setVisibility(View.GONE);
                break;

            default:
                holder.play_icon.setVisibility(View.GONE);
                holder.mx_attach_file_name.setVisibility(View.VISIBLE);
                holder.mx_attach_file_name.setText(attachement.getName());
                break;
        }
        // The thumbnail request is issued on every bind; Glide's into() on the same ImageView
        // replaces the load the recycled cell had pending.
        handleThumbnail(this.context, holder.attach_icon, attachement);

        // A new listener is attached on each bind and captures this position's attachment, so a
        // recycled cell always acts on the item it currently shows.
        convertView.setOnClickListener(new View.OnClickListener() {

           @Override
           public void onClick(View v) {

               // Branches are checked in order: online-view URL with downloads on, online-view URL
               // with downloads off, image, video, then any other file.
               boolean isFileDownLoadEnable = MXUIEngine.getInstance().getChatManager().isFileDownloadEnabled();
               if (isFileDownLoadEnable && TextUtils.isEmpty(attachement.getOwa_url()) == false) {
                   if (WBSysUtils.isDisplaySaveToCloudDiskOption(context)) {
                       // The second argument is 5 when the save-to-cloud-disk option is shown and
                       // 6 otherwise; the third differs per branch (1, 2, 3 or 7).
                       changeListener.onMessageAttachClick(attachement, 5, 1);
                   } else {
                       changeListener.onMessageAttachClick(attachement, 6, 1);
                   }

                   return;
               } else if (TextUtils.isEmpty(attachement.getOwa_url()) == false) {
                   if (WBSysUtils.isDisplaySaveToCloudDiskOption(context)) {
                       changeListener.onMessageAttachClick(attachement, 5, 2);
                   } else {
                       String urlPath = attachement.getOwa_url();
                       if (!TextUtils.isEmpty(urlPath)) {
                           // A relative URL is prefixed with the configured server host, e.g.
                           // "/view/1" becomes host + "/view/1"; absolute http and https URLs pass
                           // through unchanged.
                           if (!urlPath.startsWith("http")) {
                               urlPath = MXKit.getInstance().getKitConfiguration().getServerHost() + urlPath;
                           }
                           MXWebActivity.loadUrl(context, urlPath);
                       }
                   }

                   return;
               } else if (attachement.getFileType() == FileType.IMAGE) {
                   ArrayList<ImageUrl> imageUrls = new ArrayList<ImageUrl>();
                   ArrayList<WBNormalMessageAttachmentPO> attachs = new ArrayList<WBNormalMessageAttachmentPO>();
                   // Only image attachments are passed, so the returned index counts images alone;
                   // imageUrls and attachs are filled in matching order for the gallery.
                   int initialPosition = generateImageUrlsForWorkMessage(getImageAttachments(attachments), attachement.getOpen_preview_url(), imageUrls, attachs);
                   Intent intent = new Intent(context, ImageDetailsActivity.class);
                   intent.putExtra("image_position", initialPosition);
                   intent.putExtra("image_urls", imageUrls);
                   intent.putExtra("image_file_id", attachement.getId());
                   intent.putExtra("image_file_attachement", attachs);
                   intent.putExtra("activity_start_anim", MXConstants.MXActivityStartAnim.ACTIVITY_START_ALPHA);
                   context.startActivity(intent);
                   return;
               } else if (attachement.getFileType() == FileType.VIDEO) {
                   final Intent intent = new Intent(context, ConversationMessageRecordPreviewActivity.class);

                   String getname = attachement.getName();

                   // The extension starts at the last dot: a name "clip.mp4" with id 42 gives
                   // fileName "42.mp4", and a name without a dot gives just "42".
                   int dotIndex = getname.lastIndexOf(".");
                   String extenstion = dotIndex >= 0 ? getname.substring(dotIndex, getname.length()) : "";
                   intent.putExtra("fileId", attachement.getId());
                   intent.putExtra("fileName", attachement.getId() + extenstion);
                   intent.putExtra("is_preview", false);
                   intent.putExtra("is_need_update", false);
                   intent.putExtra("video_donwload_url", attachement.getDownload_url());
                   intent.putExtra("video_length", (double) attachement.getSize());
                   context.startActivity(intent);
                   return;
               } else {
                   // Non-image, non-video files without an online-view URL: downloaded directly
                   // when downloads are enabled, otherwise refused with a toast unless the
                   // save-to-cloud-disk option is shown, in which case the listener decides.
                   if (isFileDownLoadEnable) {
                       if (WBSysUtils.isDisplaySaveToCloudDiskOption(context)) {
                           changeListener.onMessageAttachClick(attachement, 5, 3);
                       } else {
                           WBSysUtils.downloadAttachment(context, attachement, true);
                       }
                   } else {
                       if (WBSysUtils.isDisplaySaveToCloudDiskOption(context)) {
                           changeListener.onMessageAttachClick(attachement, 5, 7);
                       } else {
                           WBSysUtils.toast(context, R.string.mx_error_file_download_forbidden, Toast.LENGTH_SHORT);
                       }

                   }
               }
           }

        });
        convertView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {

                // Only the sender of this reply gets the delete dialog; anyone else long-pressing
                // a reply is sent to the reply screen instead.
                int currentUserId = MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity().getId();
                if (reply != null && reply.getMessageItemPO().getSender_id() == currentUserId) {
                    arrayOption[0] = context.getResources().getString(R.string.mx_work_circle_delete_message_reply);
                    MXDialog.Builder builder = new MXDialog.Builder(context);
                    builder.setItems(arrayOption, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // The dialog has a single item, so which == 0 means the delete entry
                            // was chosen.
                            if (which == 0) {
                                changeListener.messageReplyRemoved(message, reply);
                            }
                        }
                    });
                    builder.setCancelable(true).show();
                } else {
                    // With no reply set, the long press is not consumed and nothing opens.
                    if (reply == null) {
                        return false;
                    }
                    Intent intent = new Intent(context, MessageReplyActivity.class);
                    intent.putExtra("replied_to_id", String.valueOf(reply.getMessageItemPO().getId()));
                    intent.putExtra("send_group_key", message.getGroupPO());
                    intent.putExtra("reply_to_name", mStrReplyName);
                    intent.putExtra("reply_to_user", String.valueOf(reply.getMessageItemPO().getSender_id()));
                    // The result goes to the circle manager's custom activity when one is set;
                    // otherwise context itself must be an Activity for this cast to succeed.
                    Activity activity = MXUIEngine.getInstance().getCircleManager().getCustomActivity();
                    if (activity != null) {
                        activity.startActivityForResult(intent, Constant.MESSAGE_REPLY_UPDATE);
                    } else {
                        ((Activity) context).startActivityForResult(intent, Constant.MESSAGE_REPLY_UPDATE);
                    }

                }
                return true;
            }
        });
        return convertView;
    }

    // handle file icon from different URL.
    private void handleThumbnail(final Context context, final ImageView attachIcon, final WBNormalMessageAttachmentPO attach) {

        // The thumbnail URL is tried first; for images a failed thumbnail falls back to the
        // preview URL, and if that also fails on an original image the download URL is loaded.
        // Every URL goes through MXUrlUtils.inspectUrl and ImageLoader.checkModel before it
        // reaches Glide.
        String thumbnailUrl = MXUrlUtils.inspectUrl(attach.getThumbnail_url());
        String previewUrl = MXUrlUtils.inspectUrl(attach.getOpen_preview_url());
        final String sourceUrl = MXUrlUtils.inspectUrl(attach.getDownload_url());
        // The preview request also shows the same preview at 40% size while the full one loads; it
        // is only used as an error fallback for the thumbnail.
        RequestBuilder<Drawable> previewChatRequestBuilder = Glide
                .with(context)
                .load(ImageLoader.checkModel(previewUrl))
                .apply(options)
                .listener(new LoggerRequestListener<Drawable>("CirclePreview", true) {
                    @Override
                    protected void maybeSomethingElse(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // The last fallback, the download URL, applies only to images flagged
                        // original; the load is posted to the main looper because Glide requires
                        // into() on the main thread.
                        if ((attach.getFileType() == FileType.IMAGE) && attach.isOriginal_image()) {
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                public void run() {
                                    Glide.with(context)
                                            .load(ImageLoader.checkModel(sourceUrl))
                                            .apply(options)
                                            .listener(new LoggerRequestListener<Drawable>("CircleSource"))
                                            .into(attachIcon);
                                }
                            });
                        }
                    }
                })
                .thumbnail(0.4f);

        RequestBuilder<Drawable> thumbnailRequestBuilder = Glide
                .with(context)
                .asDrawable()
                .load(ImageLoader.checkModel(thumbnailUrl))
                .listener(new LoggerRequestListener<Drawable>("CircleThumbnail", true))
                .apply(options);

        // Non-image attachments get no fallback: a failed thumbnail leaves the error drawable from
        // options.
        if (attach.getFileType() == FileType.IMAGE) {
            thumbnailRequestBuilder = thumbnailRequestBuilder.error(previewChatRequestBuilder);
        }
        thumbnailRequestBuilder.into(attachIcon);
    }

    /**
     * Get the image attachments of the work message, to be displayed in the image browsing interface.
     */
    private List<WBNormalMessageAttachmentPO> getImageAttachments(List<WBNormalMessageAttachmentPO> originalAttachs) {

        // Keeps only image attachments in their original order, and that order defines the gallery
        // positions.
        List<WBNormalMessageAttachmentPO> attachments = new ArrayList<WBNormalMessageAttachmentPO>();
        for (WBNormalMessageAttachmentPO attach : originalAttachs) {
            if (attach.getFileType() == FileType.IMAGE) {
                attachments.add(attach);
            }
        }
        return attachments;
    }

    /**
     * To generate the picture URL work message, it is used to show browsing interface.
     */
    private int generateImageUrlsForWorkMessage(List<WBNormalMessageAttachmentPO> attachments, String previewUrl, ArrayList<ImageUrl> imageUrls, ArrayList<WBNormalMessageAttachmentPO> attachs) {

        // Returns 0 for an empty list or when no preview URL matches; if several images share the
        // tapped preview URL, the last one wins. Example: images A (preview p1), B (no preview)
        // and C (preview p3) with C tapped give index 2, and B uses its thumbnail URL for both
        // normal and original.
        int initialPosition = 0;
        if (attachments == null || attachments.isEmpty()) {
            return initialPosition;
        }

        for (int j = 0; j < attachments.size(); j++) {
            WBNormalMessageAttachmentPO attach = attachments.get(j);
            if (attach.getFileType() == FileType.IMAGE) {
                ImageUrl url = new ImageUrl();
                String normalUrl = attach.getOpen_preview_url();
                String thumbnailUrl = attach.getThumbnail_url();
                String orignalUrl = attach.getDownload_url();
                url.setThumbnailUrl(thumbnailUrl);
                url.setOriginal_image(attach.isOriginal_image());
                if (normalUrl != null && !"".equals(normalUrl)) {//Preview URL present: show the preview.
                    url.setNormalUrl(normalUrl);
                    // A tapped image with no preview URL never matches here, so the gallery opens
                    // at index 0.
                    if (normalUrl.equals(previewUrl)) {
                        initialPosition = j;
                    }
                    if (orignalUrl != null && !"".equals(orignalUrl)) {//Download URL present: use it as the original.
                        url.setOrignalUrl(orignalUrl);
                    } else {//Otherwise the preview serves as the original.
                        url.setOrignalUrl(normalUrl);
                    }
                } else {
                    url.setNormalUrl(thumbnailUrl);
                    url.setOrignalUrl(thumbnailUrl);
                }

                imageUrls.add(url);
                attachs.add(attach);
            }
        }
        return initialPosition;
    }
}
