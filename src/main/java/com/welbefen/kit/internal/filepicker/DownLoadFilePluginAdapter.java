/*
 * Fills a list with file rows. Each row shows a thumbnail or a content-type icon, the file name,
 * an origin line and a checkbox. The origin line comes from original_type and original_id. The
 * checkbox is selected when the file matches an entry in selectedFiles by download URL and name.
 * The last line shows the download date plus the size. Rows are recycled through a ViewHolder
 * stored in the view tag. setSelectedFiles swaps the selection list and triggers a rebind, so the
 * checkbox backgrounds follow it.
 */
package com.welbefen.kit.internal.filepicker;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.Constant;
import com.welbefen.kit.internal.common.bean.FilePO;
import com.welbefen.kit.internal.common.bean.GroupPO;
import com.welbefen.kit.internal.common.bean.cache.CachePerson;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.cache.MXPersonCacheHolder;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.internal.common.util.FileUtils;
import com.welbefen.kit.internal.common.util.SystemDateUtils;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;
import com.welbefen.kit.utils.logutils.MXLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class DownLoadFilePluginAdapter extends BaseAdapter {

	Context mContext;
	ArrayList<FilePO> files;
	private boolean mOptMultiFileItem;
	/**
	 * Starts empty. setSelectedFiles replaces this reference with the caller's list rather than
	 * adding to it.
	 */
	private List<FilePO> selectedFiles;

	public DownLoadFilePluginAdapter(Context context, ArrayList<FilePO> files,
			boolean optMultiFileItem) {
		selectedFiles = new ArrayList<FilePO>();
		this.mContext = context;
		this.files = files;
		this.mOptMultiFileItem = optMultiFileItem;
	}

	@Override
	public int getCount() {
		return files.size();
	}

	@Override
	public Object getItem(int position) {
		return files.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FilePO po = files.get(position);
		ViewHolder viewHolder = null;
		// A new row is inflated only when no recycled view is offered; its child views are cached
		// in a ViewHolder on the tag, and reused rows read them back instead of calling
		// findViewById again.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.mx_download_file_plugin, null);
			viewHolder = new ViewHolder();
			viewHolder.file_thumbnail = (ImageView) convertView
					.findViewById(R.id.file_thumbnail);
			viewHolder.file_creator = (TextView) convertView
					.findViewById(R.id.file_creator);
			viewHolder.file_create_date = (TextView) convertView
					.findViewById(R.id.file_create_date);
			viewHolder.file_name = (TextView) convertView
					.findViewById(R.id.file_name);
			viewHolder.chexkImg=(ImageView)convertView.findViewById(R.id.checkbox);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// The flag is fixed at construction, but a recycled view still needs the visibility set on
		// each bind.
		if(mOptMultiFileItem){
			viewHolder.chexkImg.setVisibility(View.VISIBLE);
		}else{
			viewHolder.chexkImg.setVisibility(View.GONE);
		}

		String thumbnail_url = po.getThumbnail_url();
		if (thumbnail_url != null && !"".equals(thumbnail_url)) {
			// Relative thumbnail paths get the server host prepended, so "/thumb/a.png" becomes
			// host + "/thumb/a.png". Any value starting with "http", including "https", is used
			// unchanged.
			if (!thumbnail_url.startsWith("http")) {
				thumbnail_url = MXKit.getInstance().getKitConfiguration()
						.getServerHost()
						+ po.getThumbnail_url();
			}
			ImageLoader.getInstance().displayImage(thumbnail_url,
					viewHolder.file_thumbnail, Constant.THUMBNAIL_FILE);
		} else {
			// With no thumbnail URL, the icon is picked from the content type, and only when that
			// type is non-empty.
			if (!TextUtils.isEmpty(po.getContent_type())) {
				int iconId = FileUtils.getFileIconByContentType(po.getContent_type());
				viewHolder.file_thumbnail.setImageResource(iconId);
			}

		}
		viewHolder.file_name.setText(po.getName());
		Conversation conversation = null;
		// The current identity id is the second key for conversation lookups in cases 1 and 3.
		int currentUserId = MXCacheManager.getInstance().getCurrentUser()
				.getCurrentIdentity().getId();
		GroupPO groupPO = null;
		CachePerson person = MXPersonCacheHolder.getInstance().getCachePersonByID(
				mContext, po.getCreator_id());
		String fileOrigType = po.getOriginal_type();
		int origType = 0;
		int origUserId = 0;
		// Parsing stops at the first failure, which is logged. With type "1" and id "abc",
		// origType becomes 1 and origUserId stays 0. With a null or non-numeric type, both stay 0
		// and the switch falls to default.
		try {
			origType = Integer.parseInt(fileOrigType);
			String fileOrigId = po.getOriginal_id();
			origUserId = Integer.parseInt(fileOrigId);
		} catch (Exception e) {
			MXLog.e("mx_app_warning", e);

		}
		// The origin label is chosen by type: 1 chat, 2 creator, 3 ocu, 4 circle, 5 link, 6 mail.
		// Any other value, including 0, goes to default.
		switch (origType) {
		case 1:// chat
			conversation = DBStoreHelper.getInstance(
					mContext).queryConversationByID(origUserId, currentUserId);
			if (conversation != null) {
				// A conversation without a name is labelled with the other user's name instead.
				if (TextUtils.isEmpty(conversation.getName())) {
					viewHolder.file_creator.setText(String.format(mContext
							.getString(R.string.mx_conversation_file_pick_download_origin_multi),
							conversation.getInterlocutor_user_name()));
				} else {
					// secret chats show a generic origin instead of the conversation name
					if (conversation.isSecretChat()) {
						viewHolder
								.file_creator
								.setText(mContext
										.getResources()
										.getString(
												R.string.mx_conversation_secret_file_download_from));
					} else {
						viewHolder.file_creator
								.setText(String
										.format(mContext
												.getString(R.string.mx_conversation_file_pick_download_origin_multi),
												conversation.getName()));
					}

				}
			} else {
				viewHolder.file_creator.setText(mContext
						.getString(R.string.mx_conversation_file_pick_download_origin_unkown_chat));
			}

			break;
		case 2:
			// The name comes from the person looked up by creator_id, not from original_id.
			if (person != null) {
				viewHolder.file_creator.setText(String.format(mContext
						.getString(R.string.mx_conversation_file_pick_download_origin),
						person.getName()));
			}

			break;
		case 3:// ocu
			conversation = DBStoreHelper.getInstance(
					mContext).queryConversationByID(origUserId, currentUserId);
			// Same lookup as the chat case, but with the ocu format strings and no secret-chat
			// branch.
			if (conversation != null) {
				if (TextUtils.isEmpty(conversation.getName())) {
					viewHolder.file_creator.setText(String.format(mContext
							.getString(R.string.mx_conversation_file_pick_download_origin_ocu),
							conversation.getInterlocutor_user_name()));
				} else {
					viewHolder.file_creator.setText(String.format(mContext
							.getString(R.string.mx_conversation_file_pick_download_origin_ocu),
							conversation.getName()));
				}
			} else {
				viewHolder.file_creator.setText(mContext
						.getString(R.string.mx_conversation_file_pick_download_origin_unkown_ocu));
			}

			break;
		case 4:// circle
			// Circle lookups use the raw original_id string as the group cache key, not the parsed
			// int.
			groupPO = getGroupById(po.getOriginal_id());
			if (groupPO != null) {
				viewHolder.file_creator.setText(String.format(mContext
						.getString(R.string.mx_conversation_file_pick_download_origin_circle),
						groupPO.getName()));
			} else {
				viewHolder.file_creator.setText(mContext
						.getString(R.string.mx_conversation_file_pick_download_origin_unkown_circle));
			}
			break;
		case 5:
			viewHolder.file_creator.setText(mContext
					.getString(R.string.mx_conversation_file_pick_download_origin_link));
			break;
		case 6:
			viewHolder.file_creator.setText(mContext
					.getString(R.string.mx_conversation_file_pick_download_origin_mail));
			break;
		default:
			// Falls back to the creator's name when cached, else to the link label.
			if (person != null) {
				viewHolder.file_creator.setText(String.format(mContext
						.getString(R.string.mx_conversation_file_pick_download_origin),
						person.getName()));
			} else {
				viewHolder.file_creator.setText(mContext
						.getString(R.string.mx_conversation_file_pick_download_origin_link));
			}
			break;
		}
		// Selection is matched by content (download URL and name), so a different FilePO instance
		// with the same values still shows as selected.
		if (containObj(selectedFiles, po)==-1) {
			viewHolder.chexkImg.setBackgroundResource(R.drawable.mx_icon_checkbox_normal);
		}else {
			viewHolder.chexkImg.setBackgroundResource(R.drawable.mx_icon_checkbox_selected);
		}
		String dateStr = null;
		long downloadDate = po.getDownload_at();
		// A date of 0 or less leaves dateStr null. The size is then skipped as well, and the date
		// view gets null text.
		if (downloadDate > 0) {
			dateStr = SystemDateUtils.formateTime2(mContext, downloadDate);
		}
		if (dateStr != null) {
			String fileSize = WBSysUtils.getFileSize(po.getSize());
			// Example: a date string "X" and a size "1.2M" combine to "X  1.2M", with two spaces
			// between them.
			dateStr += "  " + fileSize;
		}
		viewHolder.file_create_date.setText(dateStr);
		return convertView;
	}

	class ViewHolder {
		ImageView file_thumbnail;
		TextView file_creator;
		TextView file_create_date;
		TextView file_name;
		ImageView chexkImg;
	}

	/**
	 * Scans the cached group keys with TextUtils.equals and returns the first match. It returns
	 * null when no key matches; a null id matches only a null key.
	 */
	private GroupPO getGroupById(String fileOrigId) {
		HashMap<String, GroupPO> groups = MXCacheManager.getInstance()
				.cachedGroups();
		Set<String> keys = groups.keySet();
		GroupPO tempGroup = null;
		for (String string : keys) {
			if (TextUtils.equals(string, fileOrigId)) {
				tempGroup = groups.get(string);
				return tempGroup;
			}
		}
		return null;

	}
	public void setSelectedFiles(List<FilePO> selectedFiles) {
		this.selectedFiles = selectedFiles;
		// Rebinds every visible row so the checkbox backgrounds reflect the new list.
		this.notifyDataSetChanged();
	}
	/**
	 * Returns the index of the first element whose download URL and name both equal obj's, or -1.
	 * TextUtils.equals treats two nulls as equal, so entries with null URL and name match each
	 * other.
	 */
	public int containObj(List<FilePO> list, FilePO obj) {
		for (int i = 0; i < list.size(); i++) {
			if (TextUtils.equals(list.get(i).getDownload_url(),
					obj.getDownload_url())
					&& TextUtils.equals(list.get(i).getName(),
							obj.getName())) {
				return i;
			}
		}
		return -1;
	}
}
