/*
 * Backs a list view of the domains the current user belongs to. Each row shows the domain name, an
 * icon loaded from the configured server host joined with the domain's photo path, and an exit
 * button that appears only when the domain allows exit. Tapping exit opens a confirmation dialog,
 * and OK sends the exit request through DomainService. On success the entry is found again by id
 * and removed from the current identity's cached domain map, the saved current domain id is reset
 * from the list, and the row is removed before the adapter is notified. The list is held by
 * reference, so that removal also changes the caller's list.
 */
package com.welbefen.kit.ui.domain.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.Domain;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.UserIdentity;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.ui.domain.service.DomainService;
import com.welbefen.kit.ui.widget.MXDialog;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DomianAdapter extends BaseAdapter {

    private Context mContext;

    /**
     * May be null, which getCount reports as zero rows; getItem and getView index it without a
     * null check.
     */
    private List<Domain> mDomainLists;

    public DomianAdapter(Context context, List<Domain> domainLists) {
        this.mContext = context;
        this.mDomainLists = domainLists;
    }

    /**
     * Swaps the backing list without calling notifyDataSetChanged, so rows redraw only once the
     * caller notifies the adapter.
     */
    public void setmDomainLists(List<Domain> mDomainLists) {
        this.mDomainLists = mDomainLists;
    }

    @Override
    public int getCount() {
        return mDomainLists == null ? 0 : mDomainLists.size();
    }

    @Override
    public Object getItem(int position) {
        return mDomainLists.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, so it shifts when an earlier row is removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        // A recycled row already has its ViewHolder in its tag from when it was inflated, so the
        // child views are looked up only once per inflated row.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.item_list_domain, null);
            viewHolder.ivDomainIcon = (ImageView) convertView.findViewById(R.id.iv_item_list_domain_icon);
            viewHolder.tvDomainName = (TextView) convertView.findViewById(R.id.tv_item_list_domain_name);
            viewHolder.tvDomainQuit = (TextView) convertView.findViewById(R.id.tv_item_list_domain_join_or_exit);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Text, listener and visibility are all set on every bind because a recycled row still
        // carries the values it showed before.
        viewHolder.tvDomainName.setText(mDomainLists.get(position).getName());
        viewHolder.tvDomainQuit.setText(mContext.getResources().getString(R.string.mx_domain_exit));
        // The listener keeps only the position; the domain at that position is read when OK is
        // tapped, not when the row was bound.
        viewHolder.tvDomainQuit.setOnClickListener(new OnExitDomainListner(position));

        if (mDomainLists.get(position).isCan_exit()) {
            viewHolder.tvDomainQuit.setVisibility(View.VISIBLE);
        } else {
            viewHolder.tvDomainQuit.setVisibility(View.GONE);
        }

        // Host and photo path are joined with nothing between them, so any separator has to be
        // part of one of the two strings.
        String imageUrl = MXKit.getInstance().getKitConfiguration().getServerHost()
                + mDomainLists.get(position).getPhoto_url();
        ImageLoader.getInstance().displayImage(imageUrl, viewHolder.ivDomainIcon);

        return convertView;
    }

    /**
     * Handles a tap on a row's exit button for the position captured when that row was bound.
     */
    class OnExitDomainListner implements View.OnClickListener {

        private int mPosition;

        public OnExitDomainListner(int position) {
            mPosition = position;
        }

        @Override
        public void onClick(View v) {
            MXDialog.Builder builder = (MXDialog.Builder) new MXDialog.Builder(mContext).setMessage(
                    mContext.getResources().getString(R.string.mx_domain_search_exit_or_not)).setNegativeButton(
                    mContext.getString(R.string.mx_cancel), new android.content.DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).setPositiveButton(mContext.getString(R.string.mx_ok),
                    new android.content.DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            DomainService domainService = new DomainService();
                            // Held as final so the success callback can match the entry by id
                            // after the request returns.
                            final Domain exitDomain = mDomainLists.get(mPosition);
                            domainService.exitDomain(mContext,
                                    Integer.toString(exitDomain.getId()),
                                    new WBViewCallBack(mContext) {
                                        @Override
                                        public void success(Object object) {
                                            // The local cache is cleared before the entry is
                                            // removed from the list, because removeDomain reads
                                            // the id at that index.
                                            super.success(object);
                                            // The screen replaces the list on every resume, so
                                            // the entry is found again by its id.
                                            int index = -1;
                                            // The scan does not stop at the first match, so with
                                            // repeated ids the last one wins; with no match index
                                            // stays -1 and neither list nor cache changes.
                                            for (int i = 0; i < mDomainLists.size(); i++) {
                                                if (mDomainLists.get(i).getId() == exitDomain.getId()) {
                                                    index = i;
                                                }
                                            }
                                            if (index >= 0) {
                                                removeDomain(index);
                                                mDomainLists.remove(index);
                                                // Re-binding gives the shifted rows their new
                                                // positions and new listeners.
                                                notifyDataSetChanged();
                                            }
                                        }

                                        @Override
                                        public void failure(MXError mxError) {
                                            // On failure only the base callback runs; list and
                                            // cache are left as they were.
                                            super.failure(mxError);
                                        }
                                    });
                        }
                    });

            builder.create();
            builder.setCancelable(false);
            builder.show();

        }

    }

    class ViewHolder {

        ImageView ivDomainIcon;

        TextView tvDomainName;

        TextView tvDomainQuit;

    }

    /**
     * Deletes the entry whose key is the position's id from the current identity's cached domain
     * map, stores the user again, then saves a new current domain id taken from the list. With no
     * cached user or identity it returns before changing the cache or the saved id. Example: in a
     * list A, B, C, exiting A at position 0 saves B, exiting B at 1 saves A, and in a list of only
     * A it saves A's own id.
     */
    private void removeDomain(int position) {
        String domainId = String.valueOf(mDomainLists.get(position).getId());
        UserAccount userAccount = MXCacheManager.getInstance().getCurrentUser();
        if (null == userAccount || null == userAccount.getCurrentIdentity()) {
            return;
        }
        UserIdentity currentIdentity = userAccount.getCurrentIdentity();
        Map<String, Domain> maps = currentIdentity.getDomainMap();
        Iterator<String> iterator = maps.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            if (domainId.equals(key)) {
                iterator.remove();
                maps.remove(key);
            }
        }
        // The edited map goes back onto the identity and the identity onto the user before
        // cacheUser stores the user.
        currentIdentity.setDomainMap(maps);
        userAccount.setCurrentIdentity(currentIdentity);
        MXCacheManager.getInstance().cacheUser(userAccount);
        // Resets the saved current domain to the first list entry other than the exited one, which
        // is still in the list here (the exited one itself when it is the only entry).
        MXKit.getInstance().saveCurrentDomainId(mContext, mDomainLists.get(position == 0 && mDomainLists.size() > 1 ? 1 : 0).getId());
    }

}
