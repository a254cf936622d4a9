/*
 * Binds contact people to rows that show an avatar and name, and can also show a selection icon.
 * Each inflated row is wrapped in a MultiSelectLayout that implements Checkable, so an AbsListView
 * in a choice mode can call setChecked on it, and that call swaps the checkbox image through the
 * row's ViewHolder. setShowCheckbox and setSelectedPeopleIds only affect rows bound afterwards, so
 * the caller has to refresh the list to see the change.
 */
package com.welbefen.kit.internal.im.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.bean.contact.ContactPeople;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * @ 聊天人员Adapter
 */
public class ConversationAtPersonAdapter extends BaseAdapter {

    private Context ctx;

    private List<ContactPeople> data;

    /**
     * Holder for the row currently being bound, overwritten on each getView call.
     */
    private ViewHolder holder;

    private boolean showCheckBox = false;

    /**
     * person_id values, as strings, of people already selected. In checkbox mode these rows hide
     * the select icon. The list starts empty and may be replaced, including by null, which getView
     * tolerates.
     */
    private List<String> selectedPeopleIds;

    public ConversationAtPersonAdapter(Context ctx, List<ContactPeople> data) {
        selectedPeopleIds = new ArrayList<>();
        this.ctx = ctx;
        this.data = data;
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

        ContactPeople cp = data.get(position);

        if (convertView == null) {
            holder = new ViewHolder();

            // Inflated without a parent and then added to the wrapper, so the wrapper, not this
            // view, becomes the row.
            View view = LayoutInflater.from(ctx).inflate(R.layout.mx_cmcontact_person_item, null);
            holder.avatar = (ImageView) view.findViewById(R.id.avatar);

            // Call, chat and cell number views of the shared contact layout are hidden once at
            // inflation and stay hidden when the row is recycled.
            view.findViewById(R.id.call_icon).setVisibility(View.GONE);
            view.findViewById(R.id.chat_icon).setVisibility(View.GONE);
            view.findViewById(R.id.cell_num).setVisibility(View.GONE);

            holder.selectIcon = (ImageView) view.findViewById(R.id.selectIcon);

            holder.name = (TextView) view.findViewById(R.id.name);

            MultiSelectLayout multiSelectLayout = new MultiSelectLayout(ctx, view, holder);

            // The tag is placed on the wrapper because the wrapper is the view the list hands back
            // as convertView.
            multiSelectLayout.setTag(holder);
            convertView = multiSelectLayout;
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ImageLoader imageLoader = ImageLoader.getInstance();

        // In checkbox mode the icon is hidden for people already selected and shown for the rest.
        // The ids are compared as String.valueOf of person_id, so person id 42 matches the entry
        // "42".
        if (showCheckBox) {
            if (selectedPeopleIds != null && selectedPeopleIds.contains(String.valueOf(cp.getPerson_id()))) {
                holder.selectIcon.setVisibility(View.GONE);
            } else {
                holder.selectIcon.setVisibility(View.VISIBLE);
            }


        } else {
            holder.selectIcon.setVisibility(View.GONE);
        }

        holder.name.setText(cp.getPerson_name());

        // A null avatar URL is loaded too, so a recycled row drops the previous person's avatar.
        imageLoader.displayImage(cp.getAvatar_url(), holder.avatar, MXKit.getInstance().getAvatarDisplayImageOptions());

        return convertView;
    }

    private class ViewHolder {

        ImageView avatar;

        ImageView selectIcon;

        TextView  name;

    }

    public void setShowCheckbox(boolean showCheckbox) {
        this.showCheckBox = showCheckbox;
    }

    public void setSelectedPeopleIds(List<String> selectedPeopleIds) {
        this.selectedPeopleIds = selectedPeopleIds;
    }

    /**
     * Every row is the same wrapper layout, so any recycled row can be rebound at any position.
     */
    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    /**
     * Row wrapper that keeps its own checked flag and mirrors it into the select icon image. It
     * requests a drawable state refresh after each change so state-based drawables can update.
     */
    private static class MultiSelectLayout extends FrameLayout implements Checkable {
        private ViewHolder holder;

        boolean isChecked = false;

        View convertView;

        public MultiSelectLayout(@NonNull Context context, View convertView, ViewHolder holder) {
            super(context);
            this.holder = holder;

            // Width and height of -1 are MATCH_PARENT, so the inflated row fills the wrapper.
            addView(convertView, -1, -1);
        }

        @Override
        public void setChecked(boolean checked) {
            holder.selectIcon.setImageResource(checked ? R.drawable.mx_icon_checkbox_selected : R.drawable.mx_icon_checkbox_normal);
            isChecked = checked;
            refreshDrawableState();
        }

        @Override
        public boolean isChecked() {
            return isChecked;
        }

        @Override
        public void toggle() {
            setChecked(!isChecked);
        }
    }
}
