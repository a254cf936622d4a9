/*
 * Lists network files as rows with a thumbnail, the name with its size in KB, the creator's name
 * and the creation date, and marks rows whose file is in the selectedFiles list. The selection
 * list is kept by reference, so the caller changes the selection by editing that same list and
 * then refreshing the adapter. Creator names are looked up in the person cache each time a row is
 * bound.
 */
package com.welbefen.kit.internal.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.bean.FilePO;
import com.welbefen.kit.internal.common.bean.cache.CachePerson;
import com.welbefen.kit.internal.common.cache.MXPersonCacheHolder;
import com.welbefen.kit.internal.common.util.SystemDateUtils;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;

import java.util.ArrayList;

public class FileAdapter extends BaseAdapter {
	ArrayList<FilePO> files;
	Context mContext;
	/**
	 * Shared with the caller; contains decides membership, so FilePO equality sets which rows show
	 * the check.
	 */
	ArrayList<FilePO> selectedFiles;

	public FileAdapter(Context mContext, ArrayList<FilePO> files,
					   ArrayList<FilePO> selectedFiles) {
		super();
		this.mContext = mContext;
		this.files = files;
		this.selectedFiles = selectedFiles;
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
		ViewHolder viewHolder = null;
		FilePO file = files.get(position);
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.mx_net_file_item, null);
			viewHolder = new ViewHolder();
			viewHolder.file_thumbnail = (ImageView) convertView
					.findViewById(R.id.file_thumbnail);
			viewHolder.file_name = (TextView) convertView
					.findViewById(R.id.file_name);
			viewHolder.file_creator = (TextView) convertView
					.findViewById(R.id.file_creator);
			viewHolder.file_create_date = (TextView) convertView
					.findViewById(R.id.file_create_date);
			viewHolder.file_ischeck = (ImageView) convertView
					.findViewById(R.id.file_ischeck);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// The default attachment icon is set before the load, so it replaces whatever image a
		// recycled row showed.
		viewHolder.file_thumbnail
				.setImageResource(R.drawable.mx_default_icon_attach);

		// The stored thumbnail URL is joined straight onto the configured server host, so it acts
		// as a path on that host.
		ImageLoader.getInstance().displayImage(
				MXKit.getInstance().getKitConfiguration().getServerHost()
						+ file.getThumbnail_url(), viewHolder.file_thumbnail);

		// Integer division by 1000: a size of 2500 shows as "name(2KB)", and any size below 1000
		// shows as 0KB.
		viewHolder.file_name.setText(file.getName() + "(" + file.getSize()
				/ 1000L + "KB)");

		// An unknown creator id gets an empty string, so a recycled row does not keep another
		// file's creator.
		CachePerson cachePerson = MXPersonCacheHolder.getInstance()
				.getCachePersonByID(mContext, file.getCreator_id());
		if (cachePerson != null) {
			viewHolder.file_creator.setText(cachePerson.getName());
		} else {
			viewHolder.file_creator.setText("");
		}
		// The ISO 8601 creation time is reformatted with the year-month-day pattern from
		// resources.
		viewHolder.file_create_date.setText(SystemDateUtils.iso8601ToCustomerDate(file.getCreated_at(), mContext.getString(R.string.mx_date_format_y_m_d)));
		if (selectedFiles.contains(file)) {
			viewHolder.file_ischeck.setVisibility(View.VISIBLE);
		} else {
			viewHolder.file_ischeck.setVisibility(View.GONE);
		}
		return convertView;
	}

	class ViewHolder {
		ImageView file_thumbnail;
		TextView file_name;
		TextView file_creator;
		TextView file_create_date;
		ImageView file_ischeck;

	}

}
