/*
 * Builds the grid cells for a list of public service owners, each showing an avatar and a name. In
 * delete mode, a cell also shows a remove button, but only for services that are in the cache and
 * not auto-subscribed. Tapping that button sends a message to the handler given through
 * setHandler, so setHandler has to be called before delete mode can show a button. The delete flag
 * is read only in getView, so after enableDeleteStatus or disabeDeleteStatus a cell changes only
 * once it is drawn again.
 */
package com.welbefen.kit.internal.contact.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.bean.im.ConversationOCUOwner;
import com.welbefen.kit.internal.common.bean.im.ConversationOcuInfo;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;
import com.welbefen.kit.utils.logutils.MXLog;

import java.util.List;

public class ContactPublicGridAdapter extends BaseAdapter {

	private List<ConversationOCUOwner> data = null;

	private boolean isDeleteStatus = false;

	private Context ctx;

	/**
	 * Shared across getView calls: each call points it at the holder of the cell being bound, so
	 * it means something only inside one call.
	 */
	private ViewHolder holder;

	private Handler handler;

	public ContactPublicGridAdapter(Context ctx,
			List<ConversationOCUOwner> data) {
		super();
		this.ctx = ctx;
		this.data = data;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	@Override
	public int getCount() {
		return data.size();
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
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		try {
			final ConversationOCUOwner ocuOwner = data.get(position);
			// A recycled cell carries the holder that was attached as its tag when it was inflated
			// below.
			if (convertView != null) {
				holder = (ViewHolder) view.getTag();
			} else {
				holder = new ViewHolder();
				view = LayoutInflater.from(ctx).inflate(
						R.layout.mx_cmcontact_public_grid_item, null);
				view.setBackgroundResource(R.drawable.mx_grid_list_selector);

				holder.app_avatar_iv = (ImageView) view
						.findViewById(R.id.app_avatar_iv);
				holder.del_btn = (ImageView) view.findViewById(R.id.del_btn);
				holder.brand_service_nickname = (TextView) view
						.findViewById(R.id.brand_service_nickname);
				holder.app_info_container = (RelativeLayout) view
						.findViewById(R.id.app_info_container);

				view.setTag(holder);
			}

			// INVISIBLE rather than GONE keeps the placeholder cell's size in the grid, and the
			// early return skips avatar, name and button binding.
			if (ocuOwner.isPlaceHolder()) {
				holder.app_info_container.setVisibility(View.INVISIBLE);
				return view;
			} else {
				// This has to be reset because a recycled cell may last have held a placeholder.
				holder.app_info_container.setVisibility(View.VISIBLE);
			}
			ImageLoader instance = ImageLoader.getInstance();

			// A null URL shows the bundled default head image instead of calling the loader.
			if (ocuOwner.getAvatar_url() != null) {
				instance.displayImage(ocuOwner.getAvatar_url(),
						holder.app_avatar_iv,
						MXKit.getInstance().getAppIconImageOptions());
			} else {
				holder.app_avatar_iv
						.setImageResource(R.drawable.mx_brand_default_head);
			}
			holder.brand_service_nickname
					.setText(ocuOwner.getPerson_name());

			// The cache is looked up by the current user id (as a string) and the ocu id. A null
			// result hides the button, the same as an auto-subscribed service.
			ConversationOcuInfo ocuInfo = MXCacheManager.getInstance()
					.cachedOcu(
							String.valueOf(ocuOwner.getCurrent_user_id()),
							ocuOwner.getOcuID());
			if (isDeleteStatus && ocuInfo != null && !ocuInfo.isAuto_subscribed()) {
				holder.del_btn.setVisibility(View.VISIBLE);
				// The listener is replaced on every bind so it captures this row's owner. It sends
				// what = 0 with the public person id as a string.
				holder.del_btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// 注销公共服务
						Message temp = handler.obtainMessage(0,
								String.valueOf(ocuOwner
										.getPublic_person_id()));
						handler.sendMessage(temp);
					}
				});
			} else {
				// Setting GONE also clears a button left over from the owner the recycled cell
				// showed before.
				holder.del_btn.setVisibility(View.GONE);
			}

			return view;
		} catch (java.lang.OutOfMemoryError e) {
			// After an OutOfMemoryError or any other exception, the method returns whatever view
			// it had reached, which may be only partly bound.
			Runtime.getRuntime().gc();
		} catch (Exception e) {
			MXLog.e("mx_app_warning", e);
		}

		return view;
	}

	public void enableDeleteStatus() {
		isDeleteStatus = true;
	}

	public void disabeDeleteStatus() {
		isDeleteStatus = false;
	}

	private class ViewHolder {
		ImageView app_avatar_iv;
		ImageView del_btn;
		TextView brand_service_nickname;
		RelativeLayout app_info_container;
	}

}
