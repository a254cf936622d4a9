/*
 * Backs a list view of domain search results with the same row layout and join or exit flow as
 * DomianRecommendAdapter. The list is taken as given, with no joinable flag set on the way in, so
 * each row shows join or exit by the flag its domain already carries. A tap reads the Domain
 * object once at click time and the request callbacks use that object, so the cache change and the
 * flag change follow the tapped domain rather than a list position. Joining adds the domain to the
 * current identity's cached map. Exiting, after confirmation, removes it by id and moves the saved
 * current domain id to the first domain left, if any.
 */
package com.welbefen.kit.ui.domain.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.Domain;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.UserIdentity;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.ui.domain.service.DomainService;
import com.welbefen.kit.ui.widget.MXDialog;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DomianSearchAdapter extends BaseAdapter {

    private Context mContext;

    private List<Domain> mDomainLists;

    /**
     * Replaces the list without touching any joinable flag and without notifying the adapter; a
     * null list shows as zero rows.
     */
    public void setmDomainInfo(List<Domain> mDomainLists) {
        this.mDomainLists = mDomainLists;
    }

    public DomianSearchAdapter(Context context, List<Domain> domainLists) {
        this.mContext = context;
        this.mDomainLists = domainLists;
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        // A recycled row carries its ViewHolder in its tag, so child views are looked up only when
        // a row is first inflated.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.item_list_domain, null);
            viewHolder.ivDomainIcon = (ImageView) convertView.findViewById(R.id.iv_item_list_domain_icon);
            viewHolder.tvDomainName = (TextView) convertView.findViewById(R.id.tv_item_list_domain_name);
            viewHolder.tvDomainJoinOrQuit = (TextView) convertView.findViewById(R.id.tv_item_list_domain_join_or_exit);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.tvDomainName.setText(mDomainLists.get(position).getName());
        // The flag is read at bind time and handed to the listener, which decides between join and
        // exit from that value rather than the domain's current flag.
        boolean isDomainCanJoined = mDomainLists.get(position).isDomainCanJoined();

        // For example, a domain that can be exited and is joinable shows the join text with
        // selected true; one that cannot be exited hides the button whatever its flag.
        if (mDomainLists.get(position).isCan_exit()) {
            viewHolder.tvDomainJoinOrQuit.setVisibility(View.VISIBLE);
            if (isDomainCanJoined) {
                viewHolder.tvDomainJoinOrQuit.setText(mContext.getResources().getString(R.string.mx_domain_join));
                viewHolder.tvDomainJoinOrQuit.setSelected(true);
            } else {
                viewHolder.tvDomainJoinOrQuit.setText(mContext.getResources().getString(R.string.mx_domain_exit));
                viewHolder.tvDomainJoinOrQuit.setSelected(false);
            }
        } else {
            viewHolder.tvDomainJoinOrQuit.setVisibility(View.GONE);
        }

        viewHolder.tvDomainJoinOrQuit.setOnClickListener(new OnJoinOrQuitDomainListner(position, isDomainCanJoined,
                viewHolder));

        // Host and photo path are joined with nothing between them.
        String imageUrl = MXKit.getInstance().getKitConfiguration().getServerHost()
                + mDomainLists.get(position).getPhoto_url();
        ImageLoader.getInstance().displayImage(imageUrl, viewHolder.ivDomainIcon);
        return convertView;
    }

    /**
     * Keeps the bind-time position, joinable flag and row holder; the holder lets the callbacks
     * switch the button text before the redraw.
     */
    class OnJoinOrQuitDomainListner implements View.OnClickListener {

        private int mPosition;

        private boolean isDomainCanJoined;

        private ViewHolder holder;

        public OnJoinOrQuitDomainListner(int position, boolean isDomainCanJoined, ViewHolder holder) {
            this.mPosition = position;
            this.isDomainCanJoined = isDomainCanJoined;
            this.holder = holder;
        }

        @Override
        public void onClick(View v) {

            // Captured as final so the request, the dialog and both success callbacks act on this
            // one object instead of reading mPosition again.
            final Domain domain = mDomainLists.get(mPosition);
            if (isDomainCanJoined) {
                DomainService domainService = new DomainService();
                domainService.joineDomain(mContext, Integer.toString(domain.getId()),
                        new WBViewCallBack(mContext) {
                            @Override
                            public void success(Object object) {
                                super.success(object);
                                // The domain is cached first, then the button switches to exit
                                // through the holder, and the flag is cleared so
                                // notifyDataSetChanged redraws the row in the same exit state.
                                addDomain(domain);
                                holder.tvDomainJoinOrQuit.setText(mContext.getResources().getString(
                                        R.string.mx_domain_exit));
                                holder.tvDomainJoinOrQuit.setSelected(false);
                                WBSysUtils.toast(mContext, mContext.getResources().getString(
                                        R.string.mx_domain_search_joined), Toast.LENGTH_SHORT);
                                domain.setDomainCanJoined(false);
                                notifyDataSetChanged();
                            }

                            @Override
                            public void failure(MXError mxError) {
                                // On failure only the base callback runs; flag, cache and button
                                // keep the join state.
                                super.failure(mxError);
                            }
                        });
            } else {
                // Exit needs confirmation: cancel only dismisses the dialog, while OK dismisses it
                // and sends the exit request for the captured domain.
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
                                domainService.exitDomain(mContext,
                                        Integer.toString(domain.getId()),
                                        new WBViewCallBack(mContext) {
                                            @Override
                                            public void success(Object object) {
                                                super.success(object);
                                                // The cache entry is removed by the exited domain's id;
                                                // the search entry stays listed and becomes
                                                // joinable.
                                                removeDomain(domain);
                                                holder.tvDomainJoinOrQuit.setText(mContext.getResources().getString(
                                                        R.string.mx_domain_join));
                                                holder.tvDomainJoinOrQuit.setSelected(true);
                                                // Setting the flag on the captured object makes the
                                                // redraw offer join again on whichever row now shows
                                                // it.
                                                domain.setDomainCanJoined(true);
                                                notifyDataSetChanged();
                                            }

                                            @Override
                                            public void failure(MXError mxError) {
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

    }

    /**
     * Public holder for a row's three child views; listeners keep it to update the button after a
     * request returns.
     */
    public class ViewHolder {

        public ImageView ivDomainIcon;

        public TextView tvDomainName;

        public TextView tvDomainJoinOrQuit;

    }

    /**
     * 退出公司，删除该公司的信息
     * 
     * @param domain
     */
    private void removeDomain(Domain domain) {
        // Matches by the given domain's id turned into a string, since map keys are string ids, so
        // no list position is involved. With no cached user or identity it returns before changing
        // the cache or the saved current domain.
        String domainId = String.valueOf(domain.getId());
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
        // The saved current domain becomes the first domain the user is still in.
        if (!maps.isEmpty()) {
            // Which entry comes first depends on the iteration order of the map from getDomainMap;
            // exiting the only domain leaves the map empty and the saved id unchanged.
            MXKit.getInstance().saveCurrentDomainId(mContext, maps.values().iterator().next().getId());
        }
    }

    /**
     * 加入公司，缓存该公司的信息
     * 
     * @param domain
     */
    private void addDomain(Domain domain) {
        // With no cached user or identity nothing is cached; otherwise the domain object goes onto
        // the identity, the user is cached again, and the saved current domain id is left
        // unchanged.
        UserAccount userAccount = MXCacheManager.getInstance().getCurrentUser();
        if (null == userAccount || null == userAccount.getCurrentIdentity()) {
            return;
        }
        UserIdentity userIdentity = userAccount.getCurrentIdentity();
        userIdentity.addDomain(domain);
        userAccount.setCurrentIdentity(userIdentity);
        MXCacheManager.getInstance().cacheUser(userAccount);
    }

}
