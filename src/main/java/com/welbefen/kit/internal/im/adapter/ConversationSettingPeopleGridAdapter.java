/*
 * Backs a grid of conversation members in which entries with sentinel person ids render as an add
 * tile or a delete-mode tile instead of a member. Taps are not handled here: each becomes a
 * Handler message whose what code names the action, carrying the member id as a string when one
 * applies. The delete tile flips a shared isDeleteStatus flag and redraws the grid, which shows or
 * hides the remove badge on every member tile except the current identity's. setHandler must be
 * called before any tile is tapped.
 */
package com.welbefen.kit.internal.im.adapter;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.bean.contact.ContactPeople;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;
import com.welbefen.kit.internal.im.ConversationSettingActivity;
import com.welbefen.kit.runtimepermission.PermissionListener;
import com.welbefen.kit.runtimepermission.PermissionRequest;
import com.welbefen.kit.utils.logutils.MXLog;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ConversationSettingPeopleGridAdapter extends BaseAdapter {

	private final static String MX_LOG_TAG = "mx_app_warning";

	private List<ContactPeople> data = null;

	private Context ctx;

	/**
	 * Reassigned on each getView call, so it only holds the holder of the view being bound at that
	 * moment.
	 */
	private ViewHolder holder;

	private Handler handler;

	/**
	 * Delete mode is toggled by the delete tile and switched off when adding is granted; it is
	 * read while binding member tiles.
	 */
	private boolean isDeleteStatus = false;

	private boolean isForVipSetting = false;

	private PermissionRequest permissionRequest;

	public ConversationSettingPeopleGridAdapter(Context ctx, List<ContactPeople> data) {
		super();
		this.ctx = ctx;
		this.data = data;
		// The context must be an Activity because the permission request is built on one; any
		// other Context fails this cast.
		permissionRequest = new PermissionRequest((Activity) ctx);
	}

	public List<ContactPeople> getData() {
		return data;
	}

	public void setData(List<ContactPeople> data) {
		this.data = data;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;

	}

	public void setForVipSetting(boolean isForVipSetting) {
		this.isForVipSetting = isForVipSetting;
	}

	@Override
	public int getCount() {
		return data != null ? data.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Must match the three values getItemViewType returns, so the grid only hands back a
		// recycled view of the same type and the tag cast in getView finds the right holder
		// fields.
		return 3;
	}

	@Override
	public int getItemViewType(int position) {

		if (data == null)
			return 0;

		ContactPeople p = data.get(position);

		if (p == null)
			return 0;

		// Type 1 is either add sentinel and type 2 either delete sentinel; null entries and
		// everything else render as members.
		if (p.getPerson_id() == ConversationSettingActivity.CONVERSATION_SETTING_PEOPLE_ADD_BUTTON
			|| p.getPerson_id() == ConversationSettingActivity.CONVERSATION_SETTING_VIP_ADD_BUTTON) {
			return 1;
		} else if (p.getPerson_id() == ConversationSettingActivity.CONVERSATION_SETTING_PEOPLE_DEL_BUTTON
			|| p.getPerson_id() == ConversationSettingActivity.CONVERSATION_SETTING_VIP_DEL_BUTTON) {
			return 2;
		} else {
			return 0;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = convertView;

		try {
			final ContactPeople person = data.get(position);
			if (view != null) {
				// A recycled view already carries a holder whose fields fit this position's type.
				holder = (ViewHolder) view.getTag();
			} else {
				holder = new ViewHolder();
				switch (getItemViewType(position)) {
					case 0:
						view = LayoutInflater.from(ctx).inflate(R.layout.mx_conversation_message_setting_people_grid_item, null);
						holder.person_avatar = (ImageView) view.findViewById(R.id.person_avatar);
						holder.person_del = (TextView) view.findViewById(R.id.person_del);
						holder.person_name = (TextView) view.findViewById(R.id.person_name);
						break;
					case 1:
						view = LayoutInflater.from(ctx).inflate(R.layout.mx_conversation_message_setting_add_grid_item, null);
						holder.person_add_btn = (ImageView) view.findViewById(R.id.person_add_btn);
						break;
					case 2:
						view = LayoutInflater.from(ctx).inflate(R.layout.mx_conversation_message_setting_delete_grid_item, null);
						holder.person_delete_btn = (ImageView) view.findViewById(R.id.person_delete_btn);
						break;

				}
				view.setTag(holder);
			}

			int user_id = person.getPerson_id();
			String user_avatar_url = person.getAvatar_url();
			String user_name = person.getPerson_name();

			// Used to keep the remove badge off the signed-in identity's own tile.
			int currentIdentity_id = MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity().getId();

			switch (getItemViewType(position)) {
				case 0:

					// A null or empty avatar URL falls back to the bundled default avatar.
					if (user_avatar_url != null && !"".equals(user_avatar_url)) {
						ImageLoader.getInstance().displayImage(user_avatar_url, holder.person_avatar, MXKit.getInstance()
							.getAvatarDisplayImageOptions());
					} else {
						ImageLoader.getInstance().displayImage(R.drawable.mx_default_icon_avatar, holder.person_avatar, MXKit.getInstance()
							.getAvatarDisplayImageOptions());
					}

					holder.person_avatar.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// what 1 carries the tapped member's id as a string, e.g. id 42 is
							// sent as "42".
							Message message = handler.obtainMessage(1, String.valueOf(person.getPerson_id()));
							handler.sendMessage(message);
						}
					});

					holder.person_name.setVisibility(View.VISIBLE);
					holder.person_name.setText(user_name);

					// the current user cannot remove itself
					if (!isDeleteStatus || user_id == currentIdentity_id) {
						holder.person_del.setVisibility(View.GONE);
					} else {
						holder.person_del.setVisibility(View.VISIBLE);
						holder.person_del.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {

								// Removal sends what 4 in VIP mode and what 2 otherwise, both with
								// the member id as a string.
								if (isForVipSetting) {

									Message message = handler.obtainMessage(4, String.valueOf(person.getPerson_id()));
									handler.sendMessage(message);
								} else {

									Message message = handler.obtainMessage(2, String.valueOf(person.getPerson_id()));
									handler.sendMessage(message);
								}
							}
						});
					}

					break;
				case 1:
					holder.person_add_btn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Adding requires external storage write permission. Only onGranted
							// leaves delete mode and sends what 3 (VIP) or what 0; a denial sends
							// nothing, and the rationale case shows an explanation dialog.
							permissionRequest.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									new PermissionListener() {
										@Override
										public void onGranted() {
											if (isDeleteStatus) {
												isDeleteStatus = false;
											}

											if (isForVipSetting) {
												handler.sendEmptyMessage(3);
											} else {
												handler.sendEmptyMessage(0);
											}

										}

										@Override
										public void onDenied(List<String> deniedPermissions) {

										}

										@Override
										public void onShouldShowRationale(List<String> shouldShowRequestPermissionRationale) {
											PermissionRequest.showDialog(ctx, PermissionRequest.deniedPermissionToMsg(shouldShowRequestPermissionRationale));
										}
									});


						}
					});
					break;
				case 2:
					holder.person_delete_btn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Flipping the flag and redrawing the whole grid makes every member's
							// remove badge appear or disappear together.
							isDeleteStatus = !isDeleteStatus;
							notifyDataSetChanged();
						}
					});
					break;
			}

		} catch (OutOfMemoryError e) {
			// After running out of memory, the runtime is asked to collect garbage and whatever
			// view was built so far is returned.
			Runtime.getRuntime().gc();
		} catch (Exception e) {
			// Any other failure is logged, and the view is returned as far as it was bound.
			MXLog.e(MX_LOG_TAG, e);
		}

		return view;
	}

	/**
	 * Moves the first member whose id equals sortUserID to the front, e.g. ids [5, 7, 9] with 9
	 * become [9, 5, 7]; with no match the order stays as it is. data must be a LinkedList for
	 * addFirst, and the grid is not redrawn here.
	 */
	public void sortPeople(int sortUserID) {
		ContactPeople sortPerson = null;
		Iterator<ContactPeople> iter = data.iterator();
		while (iter.hasNext()) {
			ContactPeople p = iter.next();
			if (p.getPerson_id() == sortUserID) {
				sortPerson = p;
				break;
			}
		}

		if (sortPerson != null) {
			data.remove(sortPerson);
			((LinkedList) data).addFirst(sortPerson);
		}
	}

	private class ViewHolder {

		TextView person_name;
		ImageView person_add_btn;
		ImageView person_avatar;
		ImageView person_delete_btn;
		TextView person_del;

	}

}
