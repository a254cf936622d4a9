/*
 * Shows the phone's own contacts as picker rows, with the avatar hidden and the number shown under
 * the name. The check mark is ticked when the contact's id is a key in the selection map, which
 * the caller owns and changes. A letter heading appears on the first row of each run of contacts
 * sharing a first letter. setSearchResult turns the headings off for search results.
 */
package com.welbefen.kit.internal.contact.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.bean.LocalContact;
import com.welbefen.kit.internal.common.util.GetPYUntl;
import com.welbefen.kit.internal.common.util.StringUtils;

import java.util.List;
import java.util.Map;

/**
 * The phone's own contacts to pick from: name and number with a check mark (ticked for those in
 * the selection map), under a letter heading at the start of each letter; search results have no
 * headings.
 */
public class LocalContactListAdapter extends BaseAdapter {

    private final Context context;

    private final List<LocalContact> contacts;

    /**
     * Keyed by contact id; only the keys are read here, to decide which check mark to show.
     */
    private final Map<String, LocalContact> selected;

    /**
     * When true, no row shows a letter heading; a change takes effect on the next redraw of the
     * rows.
     */
    private boolean searchResult;

    public LocalContactListAdapter(Context context, List<LocalContact> contacts, Map<String, LocalContact> selected) {
        this.context = context;
        this.contacts = contacts;
        this.selected = selected;
    }

    public void setSearchResult(boolean searchResult) {
        this.searchResult = searchResult;
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public Object getItem(int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.mx_contact_simple_item, null);
        }
        LocalContact contact = contacts.get(position);
        view.findViewById(R.id.avatar).setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.contact_name)).setText(contact.getName());
        TextView phone = (TextView) view.findViewById(R.id.contact_detail);
        phone.setVisibility(View.VISIBLE);
        phone.setText(contact.getPhone());
        ImageView selectIcon = (ImageView) view.findViewById(R.id.selectIcon);
        selectIcon.setVisibility(View.VISIBLE);
        // The tick reflects the map at bind time, so a row redraw is needed after the selection
        // changes.
        selectIcon.setImageResource(selected.containsKey(contact.getId()) ? R.drawable.mx_icon_checkbox_selected
                : R.drawable.mx_icon_checkbox_normal);
        TextView letter = (TextView) view.findViewById(R.id.contact_letter);
        String current = letterOf(contact);
        // A heading shows on row 0 and wherever the letter differs from the row above. With Ann,
        // Amy, Bob, rows 0 and 2 get A and B, and row 1 gets none. Each letter is shown once only
        // if the list is grouped by letter.
        if (!searchResult && (position == 0 || !current.equals(letterOf(contacts.get(position - 1))))) {
            letter.setVisibility(View.VISIBLE);
            letter.setText(current);
        } else {
            letter.setVisibility(View.GONE);
        }
        return view;
    }

    private static String letterOf(LocalContact contact) {
        // Takes the first word of the name, maps it to a single heading letter, and turns it into
        // a String so rows can be compared with equals.
        return String.valueOf(StringUtils.getFirstLetterForContact(GetPYUntl.getFristWord(contact.getName())));
    }
}
