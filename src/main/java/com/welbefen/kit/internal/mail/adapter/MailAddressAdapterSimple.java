/*
 * Backs a simpler auto-complete dropdown of mail addresses that shows only recent contacts from
 * the local database, filtered by the typed text, with no follow-up remote search. The Filter
 * queries the database on its worker thread, and publishResults refills the caller's mData list in
 * place. Each row gets horizontal padding from a dimension resource and hides the soft keyboard
 * when touched, and rows with id -1001 use a separate layout. Picking a row inserts a
 * "name|email|id," or "name|email," string, or the widget's current text for the -1001 row.
 */
package com.welbefen.kit.internal.mail.adapter;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.cache.CachePerson;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.cache.MXPersonCacheHolder;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.internal.common.view.MailAddressAutoCompleteSimple;
import com.welbefen.kit.internal.mail.entity.MailContact;

import java.util.List;

public class MailAddressAdapterSimple extends BaseAdapter implements Filterable {

	private Context context;
	private MailAddressAutoCompleteSimple mailAddressAutoComplete;
	private List<MailContact> mData;
	private MailAddressDBFilter mFilter;
	private int currentUserID;

	public MailAddressAdapterSimple(Context context, List<MailContact> mData,
			MailAddressAutoCompleteSimple mailAddressAutoComplete) {
		super();
		this.context = context;
		this.mData = mData;
		this.mailAddressAutoComplete = mailAddressAutoComplete;
		UserAccount user = MXCacheManager.getInstance().getCurrentUser();
		// The identity id is captured once here and needs a logged-in user, because getCurrentUser
		// is not null-checked.
		currentUserID = user.getCurrentIdentity().getId();
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Type 1 marks the row with id -1001 and type 0 every other contact, so a recycled view
		// always matches its position's layout.
		MailContact contact = mData.get(position);
		if (contact.getId() == -1001) {
			return 1;
		} else {
			return 0;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		MailContact contact = mData.get(position);
		if (convertView == null) {
			viewHolder = new ViewHolder();
			if (contact.getId() == -1001) {
				convertView = View.inflate(context, R.layout.mx_mail_autocomplete_select_contact, null);
			} else {
				convertView = View.inflate(context, R.layout.mx_mail_contact_dropdown_item, null);
				viewHolder.contact_name = (TextView)convertView.findViewById(R.id.contact_name);
				viewHolder.contact_address = (TextView)convertView.findViewById(R.id.contact_address);
			}
			// Padding and the touch listener are set only at inflation; recycled views keep them,
			// so reuse does not repeat this work.
			int paddingHor = context.getResources().getDimensionPixelSize(R.dimen.mx_mail_auto_contact_list_padding);
			convertView.setPadding(paddingHor, 0, paddingHor, 0);
			convertView.setTag(viewHolder);
			// On ACTION_DOWN the keyboard is hidden through the auto-complete view's window token.
			// Returning false leaves the event unconsumed, so the normal row press and selection
			// still happen.
			convertView.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							InputMethodManager m = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
							m.hideSoftInputFromWindow(mailAddressAutoComplete.getWindowToken(), 0);
							break;
					}
					return false;
				}
			});
		} else {
			viewHolder = (ViewHolder)convertView.getTag();
		}
		// A holder for the -1001 layout has null fields, so that row skips both text updates. For
		// "user" contacts the cached name is preferred over the stored one.
		if (viewHolder.contact_name != null) {
			if ("user".equals(contact.getType())) {
				CachePerson cachePerson = MXPersonCacheHolder.getInstance().getCachePersonByID(context,
				                                                                               contact.getUser_id());
				if (cachePerson != null) {
					viewHolder.contact_name.setText(cachePerson.getName());
				} else {
					viewHolder.contact_name.setText(contact.getName());
				}
			} else {
				viewHolder.contact_name.setText(contact.getName());
			}
		}
		if (viewHolder.contact_address != null) {
			viewHolder.contact_address.setText(contact.getEmail());
		}
		return convertView;
	}

	@Override
	public Filter getFilter() {
		if (mFilter == null) {
			mFilter = new MailAddressDBFilter();
		}
		return mFilter;
	}

	private class MailAddressDBFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults filterResults = new FilterResults();
			List<MailContact> mailContacts;
			DBStoreHelper dbStoreHelper = DBStoreHelper.getInstance(context);
			if (constraint == null || "".equals(constraint)) {
				mailContacts = dbStoreHelper.queryRecentMailContacts(currentUserID, null);
			} else {
				mailContacts = dbStoreHelper.queryRecentMailContacts(currentUserID, constraint.toString());
			}
			if (mailContacts != null && !mailContacts.isEmpty()) {
				filterResults.values = mailContacts;
				filterResults.count = mailContacts.size();
			} else {
				filterResults.values = null;
				filterResults.count = 0;
			}
			return filterResults;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// The shown list is exactly the database result, and nothing replaces it afterwards,
			// unlike in MailAddressAdapter.
			mData.clear();
			if (results.count > 0) {
				mData.addAll((List<MailContact>)results.values);
			}
			notifyDataSetChanged();
		}

		@Override
		public CharSequence convertResultToString(Object resultValue) {
			StringBuilder send_name_email = new StringBuilder();
			MailContact contact = (MailContact)resultValue;
			if (contact.getId() == -1001) {
				return mailAddressAutoComplete.getText();
			} else {
				if ("user".equals(contact.getType())) {
					CachePerson cachePerson = MXPersonCacheHolder.getInstance().getCachePersonByID(context,
					                                                                               contact.getUser_id());
					if (cachePerson != null) {
						send_name_email.append(cachePerson.getName());
						send_name_email.append("|");
						send_name_email.append(contact.getEmail());
						send_name_email.append("|");
						send_name_email.append(String.valueOf(cachePerson.getPersonID()));
					} else {
						send_name_email.append(contact.getName());
						send_name_email.append("|");
						send_name_email.append(contact.getEmail());
						send_name_email.append("|");
						send_name_email.append(String.valueOf(contact.getUser_id()));
					}
				} else {
					send_name_email.append(contact.getName());
					send_name_email.append("|");
					send_name_email.append(contact.getEmail());
				}
				send_name_email.append(",");
				return send_name_email.toString();
			}
		}

	}

	static class ViewHolder {

		public TextView contact_name;
		public TextView contact_address;
	}
}
