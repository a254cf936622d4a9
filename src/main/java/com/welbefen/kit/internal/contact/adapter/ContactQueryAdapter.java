/*
 * Turns a list of IContact search results into rows of icon and name. Only ContactPeople entries
 * get a name and an avatar; any other entry gets an empty name. setList swaps the list in, and
 * getCount treats a null list as empty.
 */
package com.welbefen.kit.internal.contact.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.bean.contact.ContactPeople;
import com.welbefen.kit.internal.common.bean.contact.IContact;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;
import com.welbefen.kit.utils.ResourceUtil;

import java.util.List;

public class ContactQueryAdapter extends BaseAdapter {
	private List<IContact> list = null;
	private Context mContext;

	class ViewHolder {
		ImageView icon;
		TextView name;
	}

	public ContactQueryAdapter(Context context, List<IContact> list) {
		this.mContext = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		// A null list shows zero rows, so setList(null) empties the view without any getView
		// calls.
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View v = convertView;
		// A new row is inflated and its holder stored as the tag, which the else branch reads back
		// on reuse.
		if (null == convertView) {
			holder = new ViewHolder();
			v = View.inflate(mContext,
					R.layout.mx_contact_query_new_friend_item, null);
			holder.icon = (ImageView) v
					.findViewById(R.id.mx_contact_query_add_friend_avail);
			holder.name = (TextView) v
					.findViewById(R.id.mx_contact_query_add_friend_name);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		if (list.get(position) instanceof ContactPeople) {
			ContactPeople cp = (ContactPeople) list.get(position);
			// The title is added only when the config flag (default false) is on and the title is
			// non-empty: a name "A" with title "B" shows "A | B", otherwise just "A".
			if (ResourceUtil.getConfBoolean(mContext,
					"mx_contact_person_name_show_title", false)
					&& !TextUtils.isEmpty(cp.getTitle())) {
				holder.name.setText(cp.getPerson_name() + " | "
						+ cp.getTitle());
			} else {
				holder.name
						.setText(((ContactPeople) list.get(position)).getPerson_name());
			}
		} else {

			// Clearing the text keeps a recycled row from showing the previous person's name.
			holder.name.setText("");
		}
		if (list.get(position) instanceof ContactPeople) {
			ImageLoader.getInstance().displayImage(
					((ContactPeople) list.get(position)).getAvatar_url(),
					holder.icon);
		}

		return v;
	}

	/**
	 * This only swaps the reference and does not call notifyDataSetChanged, so the caller must do
	 * that for the rows to update.
	 */
	public void setList(List<IContact> contactSearchList) {
		this.list = contactSearchList;
	}

}
