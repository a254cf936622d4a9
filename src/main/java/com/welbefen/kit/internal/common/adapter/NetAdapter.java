/*
 * Lists external networks, each with a name, an avatar, a lock icon and one button whose look
 * follows the network's joined value. A tap on the button calls WBNetworkService.joinNetwork,
 * stores the joined value from the response on the same item, then reloads the user's identities
 * through WBUserService, and only after that shows a toast and redraws the list.
 */
package com.welbefen.kit.internal.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.ExternalNetworkPO;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;
import com.welbefen.kit.internal.core.service.WBNetworkService;
import com.welbefen.kit.internal.core.service.WBUserService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;

import java.util.ArrayList;

public class NetAdapter extends BaseAdapter {

	class ViewHolder {
		ImageView  net_thumbnail;
		TextView   net_name;
		Button     join_or_quit;
		ImageView lock ;
	}

	ArrayList<ExternalNetworkPO> nets;
	Context                      mContext;

	public NetAdapter(Context mContext, ArrayList<ExternalNetworkPO> list) {
		this.mContext = mContext;
		// A null list becomes an empty one so getCount and getItem work without a null check.
		nets = list == null ? new ArrayList<ExternalNetworkPO>() : list;
	}

	@Override
	public int getCount() {
		return nets.size();
	}

	@Override
	public Object getItem(int position) {
		return nets.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		final ExternalNetworkPO net = nets.get(position);
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.mx_net_item, null);
			holder.net_thumbnail = (ImageView) convertView.findViewById(R.id.net_thumbnail);
			holder.net_name = (TextView) convertView.findViewById(R.id.net_name);
			holder.join_or_quit = (Button) convertView.findViewById(R.id.join_or_quit);
			holder.lock = (ImageView) convertView.findViewById(R.id.lock);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.net_name.setText(net.getName());
		// Permission 0 shows the lock; any other value hides it.
		if(net.getPermission()==0)
		{
			holder.lock.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.lock.setVisibility(View.GONE);
		}
		// The default icon goes in first so a recycled row does not show the previous network's
		// avatar while the new one loads.
		holder.net_thumbnail.setImageResource(R.drawable.mx_default_icon_avatar);
		ImageLoader.getInstance().displayImage(net.getAvatar_url(), holder.net_thumbnail);
		final String joined = net.getJoined();
		// The three checks are independent; a joined value matching none of "true", "false" or
		// "pending" leaves the button as the row last showed it.
		if (joined.equals("true")) {
			holder.join_or_quit.setBackgroundResource(R.drawable.mx_comm_red_button);
			holder.join_or_quit.setText(R.string.mx_quit);
			holder.join_or_quit.setEnabled(true);
		}
		if (joined.equals("false")) {
			holder.join_or_quit.setBackgroundResource(R.drawable.mx_comm_blue_button);
			holder.join_or_quit.setText(R.string.mx_request_in);
			holder.join_or_quit.setEnabled(true);
		}
		if (joined.equals("pending")) {
			holder.join_or_quit.setBackgroundResource(R.drawable.mx_bg_button_disabled);
			holder.join_or_quit.setText(R.string.mx_pending);
			// Disabled so a pending request cannot be sent again from this row.
			holder.join_or_quit.setEnabled(false);
		}
		holder.join_or_quit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final WBNetworkService service = new WBNetworkService();
				// The second argument is the negation of Boolean.valueOf(joined): "true" sends
				// false, while "false" and "pending" both send true.
				service.joinNetwork(String.valueOf(net.getId()), !Boolean.valueOf(net.getJoined()), new WBViewCallBack(mContext,
						true,
						mContext.getResources().getString(R.string.mx_warning_dialog_title),
						mContext.getResources().getString(R.string.mx_warning_dialog_in_progress)){
					@Override
					public void success(Object data) {
						if (data == null) {
							return;
						}
						ExternalNetworkPO result = (ExternalNetworkPO) data;
						// A missing or empty joined value in the response is stored as "true".
						if (result.getJoined() == null || "".equals(result.getJoined())) {
							net.setJoined("true");
						} else {
							net.setJoined(result.getJoined());
						}

						WBUserService userService = new WBUserService();
						// The toast and the redraw wait for the identities reload; if it fails
						// only the superclass failure handling runs and the list is not redrawn.
						userService.getUserAllIdentify(new WBViewCallBack(mContext){
							@Override
							public void success(Object data) {
								WBSysUtils.toast(mContext, mContext.getResources().getString(R.string.mx_tip_handle_success), Toast.LENGTH_SHORT);
								NetAdapter.this.notifyDataSetChanged();
							}

							@Override
							public void failure(MXError error) {
								super.failure(error);
							}
						});

					}

				});
			}
		});

		return convertView;
	}

}
