/*
 * Backs a list view of recommended domains with the same row layout as DomianAdapter, where the
 * button toggles between join and exit. Every domain handed to the constructor or setmDomainLists
 * is marked joinable first, so each row starts out offering join. Join calls DomainService
 * directly and on success adds the domain to the current identity's cached map. Exit asks for
 * confirmation, calls DomainService and on success removes the domain from that map and moves the
 * saved current domain id. Rows are never removed: only the domain's joinable flag and the button
 * change, and the click handler works on the position captured at bind time.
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

public class DomianRecommendAdapter extends BaseAdapter {

    private Context mContext;

    private List<Domain> mDomainLists;

    /**
     * Marks every domain in the new list joinable, so the list must not be null; the adapter is
     * not notified.
     */
    public void setmDomainLists(List<Domain> mDomainLists) {
        this.mDomainLists = mDomainLists;
        for (Domain domain : mDomainLists) {
            domain.setDomainCanJoined(true);
        }
    }

    /**
     * The constructor also marks every domain joinable and reads domainLists.size() directly, so
     * unlike getCount it does not accept a null list.
     */
    public DomianRecommendAdapter(Context context, List<Domain> domainLists) {
        this.mContext = context;
        this.mDomainLists = domainLists;
        for (int i = 0; i < domainLists.size(); i++) {
            domainLists.get(i).setDomainCanJoined(true);
        }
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
        // Read once here and handed to the listener, so a tap acts on the state the row showed
        // when it was bound.
        boolean isDomainCanJoined = mDomainLists.get(position).isDomainCanJoined();

        // A domain that cannot be exited hides the button whatever its flag; otherwise selected
        // pairs with the join text and unselected with the exit text.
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

        // A fresh listener replaces the one a recycled row carried from its earlier position.
        viewHolder.tvDomainJoinOrQuit.setOnClickListener(new OnJoinOrQuitDomainListner(position, isDomainCanJoined,
                viewHolder));

        String imageUrl = MXKit.getInstance().getKitConfiguration().getServerHost()
                + mDomainLists.get(position).getPhoto_url();
        ImageLoader.getInstance().displayImage(imageUrl, viewHolder.ivDomainIcon);
        return convertView;
    }

    /**
     * Keeps the bind-time position, joinable flag and row holder; the holder lets the callbacks
     * switch the button text at once, before the list is redrawn.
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

            // Join goes straight to the request; only exit passes through the confirmation dialog.
            if (isDomainCanJoined) {
                DomainService domainService = new DomainService();
                // The id is read at mPosition at click time and the success callback reads
                // mPosition again, so it expects the same domain to sit there when the request
                // returns.
                domainService.joineDomain(mContext, Integer.toString(mDomainLists.get(mPosition).getId()),
                        new WBViewCallBack(mContext) {
                            @Override
                            public void success(Object object) {
                                super.success(object);
                                // The domain is cached first, then the button switches to exit
                                // through the holder, and the flag is cleared so the redraw from
                                // notifyDataSetChanged shows the same exit state.
                                addDomain(mPosition);
                                holder.tvDomainJoinOrQuit.setText(mContext.getResources().getString(
                                        R.string.mx_domain_exit));
                                holder.tvDomainJoinOrQuit.setSelected(false);
                                WBSysUtils.toast(mContext, mContext.getResources().getString(
                                        R.string.mx_domain_search_joined), Toast.LENGTH_SHORT);
                                mDomainLists.get(mPosition).setDomainCanJoined(false);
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
                // The dialog has a cancel button that only dismisses it and an OK button that
                // dismisses it and sends the exit request.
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
                                        Integer.toString(mDomainLists.get(mPosition).getId()),
                                        new WBViewCallBack(mContext) {
                                            @Override
                                            public void success(Object object) {
                                                super.success(object);
                                                // The cache entry is removed by the id of the domain
                                                // at mPosition; the row stays listed and the flag is
                                                // set back so it offers join again.
                                                removeDomain(mPosition);
                                                holder.tvDomainJoinOrQuit.setText(mContext.getResources().getString(
                                                        R.string.mx_domain_join));
                                                holder.tvDomainJoinOrQuit.setSelected(true);
                                                mDomainLists.get(mPosition).setDomainCanJoined(true);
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
     * Public holder for a row's three child views; listeners keep a reference to it to update the
     * button after a request returns.
     */
    public class ViewHolder {

        public ImageView ivDomainIcon;

        public TextView tvDomainName;

        public TextView tvDomainJoinOrQuit;

    }

    /**
     * 退出公司，删除该公司的信息
     * 
     * @param position
     */
    private void removeDomain(int position) {
        // Map keys are string ids, so the domain's int id is turned into a string before it is
        // compared. With no cached user or identity the method returns before changing the cache
        // or the saved current domain.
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
        // The saved current domain becomes the first domain the user is still in.
        if (!maps.isEmpty()) {
            // The first entry depends on the iteration order of the map from getDomainMap; when
            // the exited domain was the only one the map is empty and the saved id is left as it
            // was.
            MXKit.getInstance().saveCurrentDomainId(mContext, maps.values().iterator().next().getId());
        }
    }

    /**
     * 加入公司，缓存该公司的信息
     * 
     * @param position
     */
    private void addDomain(int position) {
        // Like removeDomain, nothing is cached when there is no user or identity.
        UserAccount userAccount = MXCacheManager.getInstance().getCurrentUser();
        if (null == userAccount || null == userAccount.getCurrentIdentity()) {
            return;
        }
        // The list's Domain object is added to the identity, which is set back on the user and
        // cached; joining leaves the saved current domain id unchanged.
        UserIdentity userIdentity = userAccount.getCurrentIdentity();
        userIdentity.addDomain(mDomainLists.get(position));
        userAccount.setCurrentIdentity(userIdentity);
        MXCacheManager.getInstance().cacheUser(userAccount);
    }

}
