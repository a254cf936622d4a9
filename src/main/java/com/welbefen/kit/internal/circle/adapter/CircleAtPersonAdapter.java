/*
 * Binds a list of IContact entries to list rows, inflating one of two layouts by contact type.
 * People rows show an avatar, name, department and a checkbox icon that follows isChecked, while
 * option rows show a name and an optional icon. getItemViewType and getViewTypeCount report two
 * types, so a ListView hands getView a recycled row only of the same layout, which is what makes
 * reading the ViewHolder back from the row's tag valid. Every image load goes through the shared
 * ImageLoader with one RequestOptions built in the constructor.
 */
package com.welbefen.kit.internal.circle.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.bean.contact.ContactOption;
import com.welbefen.kit.internal.common.bean.contact.ContactPeople;
import com.welbefen.kit.internal.common.bean.contact.IContact;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;
import com.welbefen.kit.utils.logutils.MXLog;

import java.util.List;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

public class CircleAtPersonAdapter extends BaseAdapter {

    private Context ctx;
    /**
     * Held by reference to the caller's list, so getCount, getItem and getView all see the
     * caller's later changes once the list is refreshed.
     */
    private       List<IContact> data                  = null;
    /**
     * Built once and used for every image in this adapter: source data is kept in the disk cache,
     * the default avatar is both placeholder and error image, and corners are rounded by MXKit's
     * avatar radius.
     */
    private final RequestOptions mRequestOptions;

    public CircleAtPersonAdapter(Context ctx, List<IContact> datas) {
        super();
        this.ctx = ctx;
        this.data = datas;
        mRequestOptions = new RequestOptions()
                .skipMemoryCache(false)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .error(R.drawable.mx_default_icon_avatar)
                .placeholder(R.drawable.mx_default_icon_avatar)
                .transform(new RoundedCornersTransformation(MXKit.getInstance().getAvatarRoundPixels(), 0));
    }

    /**
     * Keeps a row's child views and is stored as the row's tag so recycled rows skip findViewById;
     * option rows fill only name and avatar, leaving dept and selectIcon null.
     */
    private class ViewHolder {
        TextView name;

        TextView dept;

        ImageView selectIcon;

        ImageView avatar;
    }

    /**
     * PEOPLE maps to type 0 and OPTION_AT to type 1; any other contact type falls back to 0, the
     * people layout, keeping every result inside 0..getViewTypeCount()-1.
     */
    @Override
    public int getItemViewType(int position) {
        IContact contact = data.get(position);
        switch (contact.getContactType()) {
            case PEOPLE:
                return 0;
            case OPTION_AT:
                return 1;
            default:
                return 0;
        }
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Two layouts, matching the two values getItemViewType can return.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    /**
     * A fresh row is inflated for the contact's type and its holder filled; a recycled row reuses
     * its tagged holder, and then both are bound from the contact. OutOfMemoryError and other
     * exceptions are caught, so the method always returns convertView in whatever state it
     * reached.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        try {
            IContact contact = data.get(position);
            ViewHolder holder;
            if (convertView != null) {
                // The cast holds because the view type makes the ListView pass back only a row of
                // this contact's layout, and each such row got its holder as tag at inflation.
                holder = (ViewHolder) convertView.getTag();
            } else {
                holder = new ViewHolder();
                View view;
                switch (contact.getContactType()) {
                    case PEOPLE:
                        view = LayoutInflater.from(ctx).inflate(R.layout.mx_cmcontact_person_item, null);
                        convertView = view;
                        holder.avatar = (ImageView) view.findViewById(R.id.avatar);
                        holder.selectIcon = (ImageView) view.findViewById(R.id.selectIcon);
                        // The shared person layout is reshaped for this list: checkbox and
                        // department are forced visible, while call, chat, cell number, index
                        // label and mail address are hidden.
                        holder.selectIcon.setVisibility(View.VISIBLE);
                        holder.name = (TextView) view.findViewById(R.id.name);
                        holder.dept = (TextView) view.findViewById(R.id.department);
                        holder.dept.setVisibility(View.VISIBLE);
                        View callIcon = view.findViewById(R.id.call_icon);
                        callIcon.setVisibility(View.GONE);
                        View chatIcon = view.findViewById(R.id.chat_icon);
                        chatIcon.setVisibility(View.GONE);
                        View cellNum = view.findViewById(R.id.cell_num);
                        cellNum.setVisibility(View.GONE);
                        View indexLabel = view.findViewById(R.id.index_label);
                        indexLabel.setVisibility(View.GONE);
                        View mailAddress = view.findViewById(R.id.mail_address);
                        mailAddress.setVisibility(View.GONE);
                        convertView.setTag(holder);
                        break;
                    case OPTION_AT:
                        view = LayoutInflater.from(ctx).inflate(R.layout.mx_cmcontact_option_item, null);
                        convertView = view;
                        holder.name = (TextView) view.findViewById(R.id.option_name);
                        holder.avatar = (ImageView) view.findViewById(R.id.option_icon);
                        convertView.setTag(holder);
                        break;
                }
            }
            final ImageLoader imageLoader = ImageLoader.getInstance();
            switch (contact.getContactType()) {
                case PEOPLE:
                    final ContactPeople people = (ContactPeople) contact;
                    holder.name.setText(people.getPerson_name());
                    // A null URL is loaded too, so a recycled row drops the previous contact's
                    // avatar.
                    imageLoader.displayImage(people.getAvatar_url(), holder.avatar, mRequestOptions);
                    holder.dept.setText(people.getDept_name());
                    // The icon is set on every bind in both states, so a recycled row never shows
                    // the previous contact's selection.
                    if (people.isChecked()) {
                        holder.selectIcon.setImageResource(R.drawable.mx_icon_checkbox_selected);
                    } else {
                        holder.selectIcon.setImageResource(R.drawable.mx_icon_checkbox_normal);
                    }
                    break;
                case OPTION_AT:
                    ContactOption option = (ContactOption) contact;

                    holder.name.setText(option.getName());
                    // Option icons load only when a URL exists; with a null URL the ImageView is
                    // left untouched, unlike the people branch above.
                    if (option.getAvatarUrl() != null) {
                        imageLoader.displayImage(option.getAvatarUrl(), holder.avatar, mRequestOptions);
                    }
                    break;
            }
        } catch (OutOfMemoryError e) {
            // On memory exhaustion a garbage collection is requested and the row is returned as
            // far as it was bound, instead of letting the error propagate.
            Runtime.getRuntime().gc();
        } catch (Exception e) {
            MXLog.e("mx_app_warning", e);
        }
        return convertView;
    }

}
