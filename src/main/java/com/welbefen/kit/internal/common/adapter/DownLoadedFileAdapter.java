/*
 * Shows downloaded files as rows with a thumbnail or content-type icon, the name, the creator, the
 * download time with the size, and a downloaded marker. In edit mode each row also shows a check
 * icon taken from the file's own checked flag. setSelectAll writes that flag on every file and
 * records the matching selection state, and setEditable switches the mode; both refresh the list.
 * For original type 6 the marker depends on whether the local file exists, and for other types on
 * the file's download status.
 */
package com.welbefen.kit.internal.common.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.Constant;
import com.welbefen.kit.internal.common.bean.DecorateFilePO;
import com.welbefen.kit.internal.common.bean.GroupPO;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.util.FileUtils;
import com.welbefen.kit.internal.common.util.MXUrlUtils;
import com.welbefen.kit.internal.common.util.SystemDateUtils;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;
import com.welbefen.kit.utils.logutils.MXLog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class DownLoadedFileAdapter extends BaseAdapter {
	/**
	 * While false, rows hide the selection icon completely.
	 */
	private boolean isEditable = false;
	private Context mContext;
	private ArrayList<DecorateFilePO> files;
	private int mCurrentState = -4; // 全选（-3），全不选(-4)

	public DownLoadedFileAdapter(Context mContext, ArrayList<DecorateFilePO> files) {
		super();
		this.mContext = mContext;
		this.files = files;
	}

	@Override
	public int getCount() {
		// Needs a non-null list; unlike setSelectAll, there is no null check here.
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
		ViewHolder viewHolder = null;
		DecorateFilePO file = files.get(position);
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.mx_downloaded_file_item, null);
			viewHolder = new ViewHolder();
			viewHolder.icon_selected = (ImageView) convertView.findViewById(R.id.icon_selected);
			viewHolder.file_thumbnail = (ImageView) convertView.findViewById(R.id.file_thumbnail);
			viewHolder.file_creator = (TextView) convertView.findViewById(R.id.file_creator);
			viewHolder.file_create_date = (TextView) convertView.findViewById(R.id.file_create_date);
			viewHolder.file_name = (TextView) convertView.findViewById(R.id.file_name);
			viewHolder.file_download_flag = (ImageView) convertView.findViewById(R.id.file_downloaded_flag);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		if (isEditable) {
			viewHolder.icon_selected.setVisibility(View.VISIBLE);
			// The checked flag is kept on each DecorateFilePO, so a selection survives row
			// recycling.
			viewHolder.icon_selected.setImageResource(file.isChecked() ? R.drawable.mx_icon_forwardmsg_checked
					: R.drawable.mx_icon_forwardmsg_normal);
		} else {
			viewHolder.icon_selected.setVisibility(View.GONE);
		}

		String thurmbnailUrl = file.getThumbnail_url();
		// A non-empty thumbnail URL goes through MXUrlUtils.inspectUrl and is loaded by
		// ImageLoader; otherwise a static icon is picked from the content type.
		if (thurmbnailUrl != null && !"".equals(thurmbnailUrl)) {
			String url = MXUrlUtils.inspectUrl(thurmbnailUrl);
			ImageLoader.getInstance().displayImage(url, viewHolder.file_thumbnail, Constant.THUMBNAIL_FILE);
		} else {
			if (!TextUtils.isEmpty(file.getContent_type())) {
				int icon = FileUtils.getFileIconByContentType(file.getContent_type());
				viewHolder.file_thumbnail.setImageResource(icon);
			}
		}

		viewHolder.file_name.setText(file.getName());
		String originalType = file.getOriginal_type();
		// A missing or non-numeric original type falls back to 0. For example, "abc" logs the
		// parse error and takes the status-based branch below.
		int type = 0;
		if (!TextUtils.isEmpty(originalType)) {
			try {
				type = Integer.parseInt(originalType);
			} catch (NumberFormatException e) {
				MXLog.e("error", e);
				type = 0;
			}
		}

		// For type 6 the marker shows whether the file at the local path exists on disk right now;
		// a deleted file hides it.
		if (type == 6) {
			File fl = new File(file.getLocal_file_path());
			if (fl.exists()) {
				viewHolder.file_download_flag.setVisibility(View.VISIBLE);
			} else {
				viewHolder.file_download_flag.setVisibility(View.GONE);
			}
		} else {
			// Only DOWNLOADED shows the marker; undownloaded, downloading and any other status
			// hide it.
			switch (file.getFileStatus()) {
				case UNDOWNLOAD:
					viewHolder.file_download_flag.setVisibility(View.GONE);
					break;
				case DOWNLOADING:
					viewHolder.file_download_flag.setVisibility(View.GONE);
					break;
				case DOWNLOADED:
					viewHolder.file_download_flag.setVisibility(View.VISIBLE);
					break;
				default:
					viewHolder.file_download_flag.setVisibility(View.GONE);
			}
		}
		viewHolder.file_creator.setText(file.getFileCreator());
		String date = null;
		// A download time of 0 or less leaves date null, so no size is added and the date text is
		// cleared.
		if (file.getDownload_at() > 0) {
			date = SystemDateUtils.formateTime2(mContext, file.getDownload_at());
		}
		if (date != null) {
			// The date and the size string from WBSysUtils are joined by two spaces.
			date += "  " + WBSysUtils.getFileSize(file.getSize());
		}
		viewHolder.file_create_date.setText(date);
		return convertView;
	}

	/**
	 * Returns the cached group only when the current identity lists the id among its display
	 * groups; otherwise, or if the cache has no entry for the id, it returns null.
	 */
	private GroupPO getGroupById(String group_id) {
		HashMap<String, GroupPO> groups = MXCacheManager.getInstance().cachedGroups();
		if (!MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity().getDisplayGroups().contains(group_id)) {
			return null;
		}
		for (String t : groups.keySet()) {
			if (TextUtils.equals(t, group_id)) {
				return groups.get(t);
			}
		}
		return null;
	}

	public static class ViewHolder {
		ImageView icon_selected;
		ImageView file_thumbnail;
		TextView file_name;
		TextView file_creator;
		TextView file_create_date;
		ImageView file_download_flag;
	}

	public int getCurrentState() {
		return mCurrentState;
	}

	public void setCurrentState(int currentState) {
		mCurrentState = currentState;
	}

	public void setSelectAll(boolean isAll) {
		// A null or empty list changes nothing, including the stored selection state.
		if (files == null || files.size() == 0)
			return;

		mCurrentState = isAll ? -3 : -4;

		for (DecorateFilePO file : files) {
			file.setChecked(isAll);
		}
		// Rebinds the visible rows so their check icons pick up the new flags.
		notifyDataSetChanged();

		return;
	}

	public void setEditable(boolean isEditable) {
		// Refreshes right away so the selection icons appear or disappear on every visible row.
		this.isEditable = isEditable;
		notifyDataSetChanged();
	}
}
