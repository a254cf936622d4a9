/*
 * Renders the replies under one parent message as list rows. Each row shows the sender's cached
 * name, a check-item marker when the reply targets one of the parent task's items, the reply's
 * rich body as HTML, and a strip of attachment icons. Tapping an icon opens an online preview, an
 * image gallery or a download, depending on the chat manager's download switch and whether the
 * attachment has a preview URL. The reply list is held by reference, not copied.
 */
package com.welbefen.kit.internal.circle.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.MXConstants;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.ImageDetailsActivity;
import com.welbefen.kit.internal.common.bean.ImageUrl;
import com.welbefen.kit.internal.common.bean.cache.CachePerson;
import com.welbefen.kit.internal.common.bean.circle.MessagePO;
import com.welbefen.kit.internal.common.bean.circle.WBNormalMessageAttachmentPO;
import com.welbefen.kit.internal.common.bean.circle.WBTaskItemPO;
import com.welbefen.kit.internal.common.cache.MXPersonCacheHolder;
import com.welbefen.kit.internal.common.util.FileType;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.common.view.SpannableTextView;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;
import com.welbefen.kit.plugin.web.MXWebActivity;

import java.util.ArrayList;
import java.util.List;

public class MessageReplyAdapter extends BaseAdapter {

	Context mContext;
	/**
	 * The parent message, read only to look up its task's check items.
	 */
	MessagePO message;

	ArrayList<MessagePO> replys;

	public MessageReplyAdapter(Context context, MessagePO messge, ArrayList<MessagePO> replys) {
		mContext = context;
		message = messge;
		this.replys = replys;
	}

	@Override
	public int getCount() {
		return replys.size();
	}

	@Override
	public Object getItem(int i) {
		return replys.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup parent) {

		ViewHolder holder = null;
		View v = view;
		MessagePO messagePO = replys.get(i);

		// A new row is inflated and tagged with its holder; v keeps the view that is returned in
		// both branches.
		if (view == null) {
			holder = new ViewHolder();
			view = LayoutInflater.from(mContext).inflate(R.layout.mx_message_reply_item, null);
			holder.name = (TextView) view.findViewById(R.id.name);
			holder.task_item = (TextView) view.findViewById(R.id.task_item);
			holder.attachement_file = (LinearLayout) view.findViewById(R.id.attachement_file);

			view.setTag(holder);
			v = view;
		} else {
			holder = (ViewHolder) view.getTag();
		}
		String owner = "";
		// When the sender is not in the person cache, the name is empty but the colon is still
		// shown.
		CachePerson person = MXPersonCacheHolder.getInstance().getCachePersonByID(mContext, messagePO.getMessageItemPO().getSender_id());
		owner = "<font color='#576b95'>" + (person != null ? person.getName() : "") + ":</font>";

		if (messagePO.getMessageItemPO().getReplied_to_objects() != null) {
			String type = messagePO.getMessageItemPO().getRepliedToType();
			// For a reply to a check item, the item is looked up by id among the parent task's
			// items, and the reply label plus that item's number is appended. If no id matches,
			// nothing is appended.
			if (type != null && type.equals("check_item")) {
				// 回复处理项
				int itemId = messagePO.getMessageItemPO().getRepliedToId();
				List<WBTaskItemPO> items = message.getMessageItemPO().getTaskVO().getCheck_items();

				for (WBTaskItemPO item : items) {
					if (item.getId() == itemId) {
						holder.task_item.setVisibility(View.VISIBLE);
						owner = owner + mContext.getString(R.string.mx_lable_circle_task_reply) + item.getNumber();
						break;
					}
				}

			}
		} else {
			holder.task_item.setVisibility(View.GONE);
		}

		// The rich body is concatenated unescaped into the HTML string, so any markup in it is
		// interpreted by Html.fromHtml.
		owner = owner + messagePO.getMessageItemPO().getBody().getRich();

		holder.name.setText(Html.fromHtml(owner));

		final ArrayList<WBNormalMessageAttachmentPO> attachements = messagePO.getMessageItemPO().getAttachments();

		// Cleared on every bind because a recycled row still holds the previous reply's icons.
		holder.attachement_file.removeAllViews();

		if (attachements != null && attachements.size() > 0) {

			holder.attachement_file.setVisibility(View.VISIBLE);

			for (final WBNormalMessageAttachmentPO attach : attachements) {
				final FileType attachFileType = attach.getFileType();
				View attachView = LayoutInflater.from(mContext).inflate(R.layout.mx_comm_attach_icon, null);
				ImageView iv = (ImageView) attachView.findViewById(R.id.attach_icon);
				ImageView play_icon = (ImageView) attachView.findViewById(R.id.play_icon);
				// Video and audio attachments show the play overlay; every other type hides it.
				switch (attachFileType) {
					case VIDEO :
					case AUDIO :
						play_icon.setVisibility(View.VISIBLE);
						break;
					default :
						play_icon.setVisibility(View.GONE);
						break;
				}

				// The default icon stays until the image loader replaces it with the thumbnail.
				iv.setImageResource(R.drawable.mx_default_icon_attach);

				ImageLoader.getInstance().displayImage(attach.getThumbnail_url(), iv);
				attachView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The switch is read at tap time, so rows already shown follow later
						// changes to it.
						final boolean fileDownloadEnable = MXUIEngine.getInstance().getChatManager().isFileDownloadEnabled();
						// With downloads off and a preview URL present, the preview opens in the
						// web view. With no preview URL, an image opens the gallery and any other
						// file downloads, or shows a toast when downloads are off. With downloads
						// on and a preview URL present, the file downloads.
						if (!fileDownloadEnable || TextUtils.isEmpty(attach.getOwa_url())) {
							if (!TextUtils.isEmpty(attach.getOwa_url())) {
								String url = attach.getOwa_url();
								// A preview path not starting with http is treated as relative and
								// prefixed with the configured server host.
								if (!TextUtils.isEmpty(url) && !url.startsWith("http")) {
									url = MXKit.getInstance().getKitConfiguration().getServerHost() + url;
								}
								MXWebActivity.loadUrl(mContext, url);
							} else if (attach.getFileType() == FileType.IMAGE) {
								int imagePosition = 0;
								ArrayList<ImageUrl> urls = new ArrayList<ImageUrl>();
								String previewUrl = attach.getOpen_preview_url();
								// Only image attachments are passed, so the returned index lines
								// up with positions in urls.
								imagePosition = generateImageUrlsForWorkMessage(getImageAttachments(attachements), previewUrl, urls);
								final Intent intent = new Intent(mContext, ImageDetailsActivity.class);
								intent.putExtra("image_position", imagePosition);
								intent.putExtra("image_urls", urls);
								intent.putExtra("activity_start_anim", MXConstants.MXActivityStartAnim.ACTIVITY_START_ALPHA);
								mContext.startActivity(intent);
							} else {
								if (fileDownloadEnable) {
									WBSysUtils.downloadAttachment(mContext, attach, true);
								} else {
									WBSysUtils.toast(mContext, R.string.mx_error_file_download_forbidden, Toast.LENGTH_SHORT);
								}
							}
						} else {
							if (fileDownloadEnable) {
								WBSysUtils.downloadAttachment(mContext, attach, true);
							} else {
								WBSysUtils.toast(mContext, R.string.mx_error_file_download_forbidden, Toast.LENGTH_SHORT);
							}
						}
					}
				});

				holder.attachement_file.addView(attachView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			}

		} else {
			holder.attachement_file.setVisibility(View.GONE);
		}

		return v;
	}

	class ViewHolder {
		TextView name;
		TextView task_item;
		SpannableTextView reply_content;
		LinearLayout attachement_file;
	}

	/**
	 * 获取所有图片类型的Attachments。
	 */
	private List<WBNormalMessageAttachmentPO> getImageAttachments(List<WBNormalMessageAttachmentPO> attachments) {
		List<WBNormalMessageAttachmentPO> imageAttachments = new ArrayList<WBNormalMessageAttachmentPO>();
		for (WBNormalMessageAttachmentPO attachment : attachments) {
			if (attachment.getFileType() == FileType.IMAGE) {
				imageAttachments.add(attachment);
			}
		}
		return imageAttachments;
	}

	/**
	 * Adds one ImageUrl per image attachment. The normal URL is the preview URL, or the thumbnail
	 * when there is no preview. The original URL is the download URL, else the preview URL, else
	 * the thumbnail. Returns the index i of the attachment whose preview URL equals previewUrl, or
	 * 0 if none does. For example, with two images where the second's preview matches, it returns
	 * 1.
	 */
	private int generateImageUrlsForWorkMessage(List<WBNormalMessageAttachmentPO> attachments, String previewUrl, ArrayList<ImageUrl> urls) {
		if (attachments == null || attachments.isEmpty())
			return 0;
		int imagePosition = 0;
		for (int i = 0; i < attachments.size(); i++) {
			WBNormalMessageAttachmentPO attachment = attachments.get(i);
			if (attachment.getFileType() == FileType.IMAGE) {
				ImageUrl iUrl = new ImageUrl();
				String url = attachment.getOpen_preview_url();
				String thumb_url = attachment.getThumbnail_url();
				String download_url = attachment.getDownload_url();

				iUrl.setThumbnailUrl(thumb_url);

				if (url != null && !"".equals(url)) {
					iUrl.setNormalUrl(url);
					if (url.equals(previewUrl)) {
						imagePosition = i;
					}
					if (download_url != null && !"".equals(download_url)) {
						iUrl.setOrignalUrl(download_url);
					} else {
						iUrl.setOrignalUrl(url);
					}
				} else {
					iUrl.setNormalUrl(thumb_url);
					iUrl.setOrignalUrl(thumb_url);
				}
				urls.add(iUrl);
			}
		}
		return imagePosition;
	}
}
