/*
 * Shows the apps a user has added as rows of icon, name and delete button, one row per AppInfo in
 * the list given at construction. Each row's child views are found once and cached in the view's
 * tag. Clicking delete posts an ALLED_APPS_DELETE message carrying that row's AppInfo to the
 * handler given through setEditHandler; until it is set, clicks are dropped. Placeholder entries
 * keep their slot but draw nothing.
 */
package com.welbefen.kit.ui.appcenter;

import android.content.Context;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.bean.appstore.AppInfo;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;

import java.util.List;

public class AddedAppPanelAdapter extends BaseAdapter {
	private List<AppInfo> list;
	private Context mContext;
	/**
	 * Receives delete messages; while it is null the click listener builds the message but never
	 * sends it.
	 */
	private AllAppsActivity.AllAppsHandler editHandler;
	private final ImageLoader imageLoader;

	public AddedAppPanelAdapter(Context context, List<AppInfo> list) {
		this.mContext = context;
		this.list = list;
		imageLoader = ImageLoader.getInstance();
	}

	public int getCount() {
		// A null list counts as empty, so the host shows no rows rather than failing.
		return list == null ? 0 : list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	class ViewHolder {
		ImageView icon;
		ImageView delBtn;
		TextView name;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = View.inflate(mContext, R.layout.mx_added_app_panel_item_layout, null);
			viewHolder.icon = (ImageView) convertView.findViewById(R.id.app_avatar_iv);
			viewHolder.delBtn = (ImageView) convertView.findViewById(R.id.del_btn);
			viewHolder.name = (TextView) convertView.findViewById(R.id.brand_service_nickname);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		final AppInfo appInfo = list.get(position);
		// Placeholders hide all three children but leave the row itself visible, so the slot still
		// takes its space in the layout.
		if (appInfo.isPlaceHolder()) {
			viewHolder.icon.setVisibility(View.INVISIBLE);
			viewHolder.delBtn.setVisibility(View.INVISIBLE);
			viewHolder.name.setVisibility(View.INVISIBLE);
			convertView.setVisibility(View.VISIBLE);
			return convertView;
		}
		// A recycled view may come from a placeholder row, so icon and name are made visible
		// again; the delete button is reset just below.
		viewHolder.icon.setVisibility(View.VISIBLE);
		viewHolder.name.setVisibility(View.VISIBLE);
		if (appInfo.getAvatar_url() != null) {
			imageLoader.displayImage(Uri.parse(appInfo.getAvatar_url()), viewHolder.icon, ImageLoader.DEFAULT_OPTIONS,
					false);
			imageLoader.displayImage(appInfo.getAvatar_url(), viewHolder.icon, MXKit.getInstance()
					.getAppIconImageOptions());
		} else {
			viewHolder.icon.setImageResource(R.drawable.mx_brand_default_head);
		}

		viewHolder.name.setText(appInfo.getName());

		// Default installs get no delete button, and GONE also removes its space from the row.
		if (appInfo.isIs_default_install()) {
			viewHolder.delBtn.setVisibility(View.GONE);
		} else {
			viewHolder.delBtn.setVisibility(View.VISIBLE);
		}
		// The listener is replaced on every bind so it captures the AppInfo now shown in this
		// recycled row, not the one it showed before.
		viewHolder.delBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Message message = Message.obtain();
				// remove the app
				message.what = AllAppsActivity.ALLED_APPS_DELETE;
				message.obj = appInfo;
				if (editHandler != null) {
					editHandler.sendMessage(message);
				}
			}
		});

		return convertView;
	}

	public void setEditHandler(AllAppsActivity.AllAppsHandler editHandler) {
		this.editHandler = editHandler;
	}
}
