/*
 * Builds rows for a list of people, each with a name and an avatar, plus a letter header on the
 * first row of each initial-letter group. fillIndexBar compares the first letter of this person's
 * short pinyin with that of the previous row. It writes through the shared holder field that
 * getView sets just before, so it works only when called from getView after the holder is set.
 */
package com.welbefen.kit.internal.contact.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.bean.contact.ContactPeople;
import com.welbefen.kit.internal.common.bean.contact.IContact;
import com.welbefen.kit.internal.common.util.StringUtils;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;
import com.welbefen.kit.utils.logutils.MXLog;

import java.util.List;

public class ContactVipAdapter extends BaseAdapter {

	private List<ContactPeople> data = null;

	private Context ctx;

	/**
	 * getView reassigns this on every call, and fillIndexBar reads it.
	 */
	private ViewHolder holder;

	public ContactVipAdapter(Context ctx, List<ContactPeople> data) {
		super();
		this.ctx = ctx;
		this.data = data;
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * With a single view type, every recycled view has this layout and a ViewHolder tag.
	 */
	public int getViewTypeCount() {
		return 1;
	}

	public int getItemViewType(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		try {
			ContactPeople person = data.get(position);

			if (convertView != null) {
				holder = (ViewHolder) view.getTag();
			} else {
				holder = new ViewHolder();
					view = LayoutInflater.from(ctx).inflate(
						R.layout.mx_cmcontact_vip_item, null);

				holder.avatar = (ImageView) view.findViewById(R.id.avatar);
				holder.name = (TextView) view.findViewById(R.id.name);
				holder.index = (TextView) view.findViewById(R.id.index_label);

				view.setTag(holder);
			}

			ImageLoader instance = ImageLoader.getInstance();

			holder.name.setText(person.getPerson_name());

			// A null URL is loaded too, so a recycled row drops the previous contact's picture
			// and shows the default avatar.
			instance.displayImage(
					person.getAvatar_url(),
					holder.avatar,
					MXKit.getInstance().getAvatarDisplayImageOptions());

			// This must run after the holder is set above, because fillIndexBar writes to that
			// shared field.
			fillIndexBar(person, position);

			return view;

		} catch (java.lang.OutOfMemoryError e) {

			Runtime.getRuntime().gc();

		} catch (Exception e) {
			MXLog.e("mx_app_warning", e);
		}

		return view;
	}

	private void fillIndexBar(ContactPeople curPerson, int position) {

		String curLabel = null;
		String preLabel = null;

		String curPinyin = curPerson.getShort_pinyin();

		// A null or empty short pinyin hides the header, whatever the neighbouring rows hold.
		if (curPinyin == null || "".equals(curPinyin)) {
			holder.index.setVisibility(View.GONE);
			return;
		}

		curLabel = StringUtils.getFirstLetterForContact(curPinyin);

		// 获取上一个元素的pinyin
		if ((position - 1) >= 0) {
			IContact preContact = data.get((position - 1));
			if (preContact instanceof ContactPeople) {

				ContactPeople prePerson = (ContactPeople) preContact;

				// When the previous person's type is not PEOPLE, preLabel stays null, which also
				// shows the header.
				if (prePerson.getContactType() == IContact.ContactType.PEOPLE) {
					preLabel = StringUtils
							.getFirstLetterForContact(prePerson.getShort_pinyin());
				}
			} else {
				preLabel = " ";
			}

		} else {
			preLabel = " ";
		}

		// For rows labelled A, A, B, the header shows on row 0 (A against " "), is hidden on row
		// 1, and shows again on row 2.
		if (preLabel == null || !preLabel.equals(curLabel)) {
			holder.index.setVisibility(View.VISIBLE);
			holder.index.setText(curLabel);
		} else {
			holder.index.setVisibility(View.GONE);
		}
	}

	private class ViewHolder {
		ImageView avatar;
		TextView name;
		TextView index;
	}
}
