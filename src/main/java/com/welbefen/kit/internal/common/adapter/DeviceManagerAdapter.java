/*
 * Binds a list of DeviceManager entries to rows that show each device's name and its formatted
 * last-login time, reusing inflated rows through a ViewHolder stored in the row's tag. An editing
 * flag decides, row by row, whether the row shows the arrow or a delete button, and a delete tap
 * passes the row position to the registered OnDeleteClickListener. setEditing only stores the
 * flag, so rows change only when getView runs again, for example after notifyDataSetChanged.
 */
package com.welbefen.kit.internal.common.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.bean.DeviceManager;
import com.welbefen.kit.internal.common.util.SystemDateUtils;

import java.util.List;

public class DeviceManagerAdapter extends BaseAdapter {
	private List<DeviceManager> list;
	private Context context;
	private OnDeleteClickListener onDeleteClickListener;
	private boolean isEditing;

	public void setOnDeleteClickListener(
			OnDeleteClickListener onDeleteClickListener) {
		this.onDeleteClickListener = onDeleteClickListener;
	}

	public void setEditing(boolean isEditing) {
		this.isEditing = isEditing;
	}

	public DeviceManagerAdapter(Context context, List<DeviceManager> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list view shows no rows instead of failing.
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list == null ? null : list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is also the id, so an id does not stay with its device when the list
		// changes.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Only a new row inflates the layout and looks up its views; a recycled row reuses the
		// holder saved in its tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View
					.inflate(context, R.layout.mx_device_manager_item_layout,
							null);
			holder.name = (TextView) convertView
					.findViewById(R.id.device_manager_name);
			holder.time = (TextView) convertView
					.findViewById(R.id.device_manager_time);
			holder.arrow = convertView.findViewById(R.id.iv_arrow);
			holder.delete = (TextView) convertView
					.findViewById(R.id.tv_delete);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		DeviceManager deviceManager = list.get(position);
		holder.name.setText(deviceManager.getDevice_name());
		// The ISO 8601 login time is converted with the localized pattern from resources; an empty
		// value leaves the time text as it was.
		if (!TextUtils.isEmpty(deviceManager.getLast_login_at())) {
			String formate = context.getString(R.string.mx_device_manager_date_format);
			String date = SystemDateUtils.iso8601ToCustomerDate(deviceManager.getLast_login_at(), formate);
			holder.time.setText(date);
		}
		if (isEditing) {
			holder.arrow.setVisibility(View.GONE);
			holder.delete.setVisibility(View.VISIBLE);
			// The listener field is read at click time, so a listener set after binding still gets
			// the tap, with the position captured here.
			holder.delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (null != onDeleteClickListener) {
						onDeleteClickListener.onDeleteClick(position);
					}
				}
			});
		} else {
			holder.arrow.setVisibility(View.VISIBLE);
			holder.delete.setVisibility(View.GONE);
		}

		return convertView;
	}

	class ViewHolder {
		TextView name;
		TextView time;
		View arrow;
		TextView delete;
	}

	/**
	 * Callback for a delete tap; it receives the adapter position of the row.
	 */
	public interface OnDeleteClickListener {
		void onDeleteClick(int position);
	}
}
