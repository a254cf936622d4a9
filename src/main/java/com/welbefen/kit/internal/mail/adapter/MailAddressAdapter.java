/*
 * Backs an auto-complete dropdown of mail addresses. Typing runs the Filter, which reads recent
 * mail contacts from the local database on the Filter's worker thread, and publishResults shows
 * them at once. For non-empty text it then posts a delayed MSG_SEARCH, replacing any pending one.
 * The handler runs a remote contact search through ContactsDataHelper and appends any hit whose
 * person id matches no recent contact. mData is the caller's list and is always cleared and
 * refilled in place, while mailRecentContacts keeps the last database rows for that merge.
 */
package com.welbefen.kit.internal.mail.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.cache.CachePerson;
import com.welbefen.kit.internal.common.bean.contact.ContactPeople;
import com.welbefen.kit.internal.common.bean.contact.IContact;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.cache.MXPersonCacheHolder;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.internal.common.view.MailAddressAutoComplete;
import com.welbefen.kit.internal.contact.service.ContactsDataHelper;
import com.welbefen.kit.internal.core.service.SearchCallBack;
import com.welbefen.kit.internal.mail.entity.MailContact;
import com.welbefen.kit.utils.logutils.MXLog;

import java.util.ArrayList;
import java.util.List;

public class MailAddressAdapter extends BaseAdapter implements Filterable {

	private Context context;

	/**
	 * List supplied by the caller and shown by the dropdown; every update clears and refills this
	 * same object.
	 */
	private List<MailContact> mData;
	private MailAddressDBFilter mFilter;
	/**
	 * Identity id read once in the constructor; every database query in the filter uses this id.
	 */
	private int currentUserID;
	private MailAddressAutoComplete mailAddressAutoComplete;
	/**
	 * Last rows returned by the database filter; the remote search puts these first and skips hits
	 * that duplicate them.
	 */
	private List<MailContact> mailRecentContacts = new ArrayList<MailContact>();

	private static final int MSG_SEARCH = 1;

	/**
	 * Debounces the remote search: publishResults removes any pending MSG_SEARCH before posting a
	 * new one 300 ms out, so only the latest text is searched.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
				case MSG_SEARCH:
					queryMailContact((CharSequence)msg.obj);
					break;
				default:
					break;
			}
		};
	};

	public MailAddressAdapter(Context context, List<MailContact> mData,
			MailAddressAutoComplete mailAddressAutoComplete) {
		super();
		this.context = context;
		this.mData = mData;
		this.mailAddressAutoComplete = mailAddressAutoComplete;
		// getCurrentUser is dereferenced without a null check, so the adapter must be built while
		// a user is logged in.
		UserAccount user = MXCacheManager.getInstance().getCurrentUser();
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

	/**
	 * There are two row types: type 1 is the row with id -1001 and type 0 covers every other
	 * contact; recycled views are only reused within the same type.
	 */
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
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
		// A recycled convertView has the same type as this position, so its tag holds a matching
		// holder; a holder made for the -1001 layout keeps every field null.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			if (contact.getId() == -1001) {
				convertView = View.inflate(context, R.layout.mx_mail_autocomplete_select_contact, null);
			} else {
				convertView = View.inflate(context, R.layout.mx_mail_contact_dropdown_item, null);
				viewHolder.contact_name = (TextView)convertView.findViewById(R.id.contact_name);
				viewHolder.contact_address = (TextView)convertView.findViewById(R.id.contact_address);
				viewHolder.contact_recent = (ImageView)convertView.findViewById(R.id.contact_recent);
			}
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder)convertView.getTag();
		}
		if (viewHolder.contact_name != null) {
			// For "user" contacts the cached person's name takes priority, and the stored name is
			// used only when the cache has no entry.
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
		// contact_recent is null in a -1001 row's holder, so that row skips this.
		if (viewHolder.contact_recent != null) {
			// Rows from the remote search (isSearch true) hide the recent marker, while database
			// rows show it.
			if (contact.isSearch()) {
				viewHolder.contact_recent.setVisibility(View.GONE);
			} else {
				viewHolder.contact_recent.setVisibility(View.VISIBLE);
			}
		}
		return convertView;
	}

	/**
	 * Returns the recent contacts for the current identity with no text filter. If no user is
	 * logged in, or the query throws and is logged, the initial empty list is returned.
	 */
	private List<MailContact> loadContactData() {
		List<MailContact> dbContacts = new ArrayList<MailContact>();
		UserAccount user = MXCacheManager.getInstance().getCurrentUser();
		if (user != null) {
			try {
				DBStoreHelper dbHelper = DBStoreHelper.getInstance(context);
				dbContacts = dbHelper.queryRecentMailContacts(user.getCurrentIdentity().getId(), null);
			} catch (Exception e) {
				MXLog.e("mx_app_warning", e);
			}
		}
		return dbContacts;
	}

	@Override
	public Filter getFilter() {
		// The filter is created lazily once and reused, so all filtering for this adapter goes
		// through one instance.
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
			if (constraint == null || "".equals(constraint.toString())) {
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
			// The list shows the recent contacts at once. For a non-empty constraint it is
			// replaced later by queryMailContact when the search returns.
			mData.clear();
			mailRecentContacts.clear();
			if (results.count > 0) {
				mailRecentContacts.addAll((List<MailContact>)results.values);
			}
			mData.addAll(mailRecentContacts);
			notifyDataSetChanged();
			// Empty text leaves the list showing recent contacts only and schedules no search.
			if (constraint != null && !"".equals(constraint.toString())) {
				// Typing "a" and then "an" within 300 ms removes the "a" message, so only "an" is
				// searched.
				if (mHandler.hasMessages(MSG_SEARCH)) {
					mHandler.removeMessages(MSG_SEARCH);
				}
				Message msg = new Message();
				msg.what = MSG_SEARCH;
				// The constraint is stored as given; queryMailContact converts it to a String when
				// the message fires.
				msg.obj = constraint;
				mHandler.sendMessageDelayed(msg, 300);
			}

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
						// When the person is cached, the id comes from the cache rather than from
						// the contact's user id.
						send_name_email.append(String.valueOf(cachePerson.getPersonID()));
					} else {
						send_name_email.append(contact.getName());
						send_name_email.append("|");
						send_name_email.append(contact.getEmail());
						send_name_email.append("|");
						send_name_email.append(String.valueOf(contact.getUser_id()));
					}
				} else {
					if (TextUtils.isEmpty(contact.getEmail())) {
						return null;
					}
					send_name_email.append(contact.getName());
					send_name_email.append("|");
					send_name_email.append(contact.getEmail());
				}
				send_name_email.append(",");
				return send_name_email.toString();
			}
		}

	}

	/**
	 * Runs the remote search for the text and rebuilds mData as the recent contacts followed by
	 * the new hits. Each hit carries only the name, email and isSearch flag set here.
	 */
	private void queryMailContact(CharSequence text) {
		ContactsDataHelper dataHelper = ContactsDataHelper.getInstance();
		dataHelper.searchContact(text.toString(), -1, false, null, new SearchCallBack(context, text.toString()) {

			@Override
			public void success(Object responseObject) {
				super.success(responseObject);
				final List<MailContact> contacts = new ArrayList<MailContact>();
				// Recent contacts are copied first so they stay at the top, ahead of any search
				// hits.
				contacts.addAll(mailRecentContacts);
				if (responseObject != null) {
					List<IContact> searchList = (List<IContact>)responseObject;
					if (!searchList.isEmpty()) {
						for (IContact iContact : searchList) {
							// Every IContact in the result is cast to ContactPeople; any other
							// implementation would throw ClassCastException here.
							ContactPeople people = (ContactPeople)iContact;
							MailContact mailContact = new MailContact();
							mailContact.setName(people.getPerson_name());
							mailContact.setEmail(people.getEmail());
							mailContact.setSearch(true);
							//跳过已在最近联系人中的人员
							int userId = people.getPerson_id();
							// The hit's person id is compared against the recent contacts' user
							// ids; a match means the person is already listed.
							if (!hasSameUser(mailRecentContacts, userId)) {
								contacts.add(mailContact);
							}
						}
					}
				}
				// The swap is posted to the main looper, so the mData change and
				// notifyDataSetChanged run on the UI thread whatever thread delivers success.
				Handler handler = new Handler(context.getMainLooper());
				handler.post(new Runnable() {

					@Override
					public void run() {
						if (mData != null) {
							mData.clear();
						}
						mData.addAll(contacts);
						notifyDataSetChanged();
					}
				});

			}

			@Override
			public void failure(MXError error) {
				// A failed search leaves just the recent contacts.
				mData.clear();
				mData.addAll(mailRecentContacts);
				notifyDataSetChanged();
			}
		});
	}

	/**
	 * Scans the list in order and stops at the first matching user id. An empty list gives false,
	 * so with no recent contacts every hit is kept.
	 */
	private boolean hasSameUser(List<MailContact> mailContacts, int userId) {
		boolean result = false;
		for (MailContact mailContact : mailContacts) {
			if (mailContact.getUser_id() == userId) {
				result = true;
				break;
			}
		}
		return result;
	}

	static class ViewHolder {

		public TextView contact_name;
		public TextView contact_address;
		public ImageView contact_recent;
	}
}
