/*
 * Binds a list of AppInfo items into app tiles in a RecyclerView. Each tile shows an icon, a name,
 * a delete badge, download progress and the "new" or "needs install" flags. Placeholder items hide
 * their content, and the add-button item gets a fixed icon. The adapter keeps a map from each app
 * id to the ViewHolder last bound for it, which updateDownUIByAppId uses to drive the progress
 * text from download callbacks. A separate queue filled by installApp holds apps whose install
 * listener fires the next time that app's tile is bound. Click and long-click events go to an
 * OnItemClickListener.
 */
package com.welbefen.kit.ui.appcenter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.app.DynamicListAdapter;
import com.welbefen.kit.internal.common.bean.AppUpgradeInfo;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.appstore.AppInfo;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;
import com.welbefen.kit.ui.appcenter.internal.AppCenterAutoDownHelper;
import com.welbefen.kit.ui.appcenter.internal.AppCenterDownloadManager;
import com.welbefen.kit.utils.ResourceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 应用中心每个应用对应的adapter
 *
 */
public class AppCenterRecyclerviewAdapter extends RecyclerView.Adapter<AppCenterRecyclerviewAdapter.ViewHolder> {

    /**
     * Apps queued by installApp. When an equal item is next bound, onAppInstallListener is
     * notified with the tile view and the item is removed from the queue. installApp and
     * removeInstallApp lock on this list.
     */
    private final ArrayList<AppInfo> waitInstallItems = new ArrayList<>();
    /**
     * Holds the caller's list by reference, so addAll, clear and removeItem change that same list.
     */
    private List<AppInfo> datas;
    private LayoutInflater inflater;
    private OnItemClickListener onItemClickListener;
    private Context context;
    private final ImageLoader mImageLoader;
    private final UserAccount mUserAccount;
    private AppCenterDownloadManager mDownloadManager;
    private DynamicListAdapter.OnAppInstallListener onAppInstallListener;
    private final AppCenterManager appCenterManager;
    /**
     * Read from the mx_app_loading_is_silent config, default false. When true, only type-1 apps
     * can show flags, and every download callback returns without touching the UI.
     */
    private final boolean isSilent;
    /**
     * Maps an app id to the holder most recently bound for it. Holders are recycled, so an entry
     * can point at a holder that now shows another app. Entries are added on bind and never
     * removed in this class.
     */
    private HashMap<String, ViewHolder> viewHolderMap = new HashMap<>();
    /**
     * Changing this flag does not notify the adapter, so the delete badges change only on the next
     * bind.
     */
    private boolean isDeleteStatus = false;

    /**
     * This constructor sets no click listener, so setOnItemClickListener must be called before any
     * tile is clicked, because ViewHolder calls the listener without a null check.
     */
    public AppCenterRecyclerviewAdapter(List<AppInfo> datas, Context context) {
        this.datas = datas;
        this.context = context;
        inflater = LayoutInflater.from(context);
        mDownloadManager = AppCenterDownloadManager.getInstance();
        mImageLoader = ImageLoader.getInstance();
        mUserAccount = MXCacheManager.getInstance().getCurrentUser();
        appCenterManager = new AppCenterManager(context);
        isSilent = ResourceUtil.getConfBoolean(context,
                "mx_app_loading_is_silent", false);
    }

    public AppCenterRecyclerviewAdapter(List<AppInfo> datas, Context context, OnItemClickListener onItemClickListener) {
        this.datas = datas;
        inflater = LayoutInflater.from(context);
        this.onItemClickListener = onItemClickListener;
        this.context = context;
        mDownloadManager = AppCenterDownloadManager.getInstance();
        mImageLoader = ImageLoader.getInstance();
        mUserAccount = MXCacheManager.getInstance().getCurrentUser();
        appCenterManager = new AppCenterManager(context);
        isSilent = ResourceUtil.getConfBoolean(context, "mx_app_loading_is_silent", false);
    }

    public boolean isDeleteStatus() {
        return isDeleteStatus;
    }

    public void enableDeleteStatus() {
        isDeleteStatus = true;
    }

    public void disabeDeleteStatus() {
        isDeleteStatus = false;
    }

    public void setOnAppInstallListener(
            DynamicListAdapter.OnAppInstallListener onAppInstallListener) {
        this.onAppInstallListener = onAppInstallListener;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public List<AppInfo> getDatas() {
        return datas;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.mx_cmcontact_public_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AppInfo info = datas.get(position);
        if (info == null) {
            return;
        }
        if (holder != null) {
            viewHolderMap.put(info.getApp_id(), holder);
        }
        View appView = holder.root;
        if (holder.app_remove_status_img != null) {
            if (isDeleteStatus) {
                holder.app_remove_status_img.setVisibility(View.VISIBLE);
            } else {
                holder.app_remove_status_img.setVisibility(View.GONE);
            }
        }
        // Registers the progress view under this app id with the shared download manager on every
        // bind, so a recycled TextView gets re-registered for its new app.
        mDownloadManager.addProgressView(info.getApp_id(),
                holder.app_upgrade_progress);
        // Progress visibility is reset from the download manager's state, because a recycled
        // holder still carries the previous app's state.
        if (mDownloadManager.appIsDownloading(info.getApp_id())) {
            holder.app_upgrade_progress.setVisibility(View.VISIBLE);
        } else {
            holder.app_upgrade_progress.setVisibility(View.GONE);
        }
        // A placeholder whose id is not "more" keeps its space, with content made invisible and
        // flags hidden. A "more" placeholder returns without changing the holder at all.
        if (info.isPlaceHolder()) {
            if (!"more".equals(info.getApp_id())) {
                holder.app_info_container.setVisibility(View.INVISIBLE);
                // 保留占位view显示
                appView.setVisibility(View.VISIBLE);
                getAppNeedInstallFlagIcon(holder).setVisibility(View.GONE);
                getAppNewFlagIcon(holder).setVisibility(View.GONE);
            }
            return;
        }
        holder.app_info_container.setVisibility(View.VISIBLE);
        mImageLoader.displayImage(info.getAvatar_url(),
                holder.app_avatar_iv,
                MXKit.getInstance().getAppIconImageOptions(), false);
        // A null avatar URL falls back to the default brand head image.
        if (info.getAvatar_url() != null) {
            mImageLoader.displayImage(info.getAvatar_url(),
                    holder.app_avatar_iv,
                    MXKit.getInstance().getAppIconImageOptions());
        } else {
            holder.app_avatar_iv
                    .setImageResource(R.drawable.mx_brand_default_head);
        }
        // The add button overrides the icon set above and hides both flags. It is also excluded
        // from showUpdateFlag below.
        if (info.isAppCenterAddButton()) {
            holder.app_avatar_iv
                    .setImageResource(R.drawable.mx_btn_bg_grid_add_selector);
            getAppNeedInstallFlagIcon(holder).setVisibility(View.GONE);
            getAppNewFlagIcon(holder).setVisibility(View.GONE);
        }
        holder.brand_service_nickname.setText(info.getName());
        // Update flags are computed only when a user with a current identity is cached.
        if (mUserAccount != null && mUserAccount.getCurrentIdentity() != null && !info.isAppCenterAddButton()) {
            showUpdateFlag(info, holder);
        }
        // A queued install fires once. The listener receives the tile's root view, and the item is
        // then removed so that later binds do not repeat it.
        if (this.waitInstallItems.contains(info)) {
            if (onAppInstallListener != null) {
                onAppInstallListener.onInstall(info, appView);
            }
            removeInstallApp(info);
        }
    }

    @Override
    public int getItemCount() {
        return datas.size();
    }

    public void addAll(List<AppInfo> list) {
        datas.addAll(list);
        notifyDataSetChanged();
    }

    public void addAllAfterClear(List<AppInfo> list) {
        datas.clear();
        datas.addAll(list);
        notifyDataSetChanged();
    }

    public void clear() {
        datas.clear();
        notifyDataSetChanged();
    }

    public void removeItem(int position) {
        datas.remove(position);
        notifyItemRemoved(position);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        View root;
        ImageView app_avatar_iv;
        ImageView app_need_install_flag_small;
        ImageView app_remove_status_img;
        ImageView app_new_flag_small;
        TextView brand_service_nickname;
        ImageView app_new_flag;
        ImageView app_need_install_flag;
        TextView app_upgrade_progress;
        RelativeLayout app_info_container;
        Switch enable_switch;

        public ViewHolder(View view) {
            super(view);
            root = view;
            app_avatar_iv = (ImageView) view.findViewById(R.id.app_avatar_iv);
            brand_service_nickname = (TextView) view.findViewById(R.id.brand_service_nickname);
            app_new_flag = (ImageView) view.findViewById(R.id.app_new_flag);
            app_need_install_flag = (ImageView) view.findViewById(R.id.app_need_install_flag);
            app_upgrade_progress = (TextView) view.findViewById(R.id.app_upgrade_progress);
            app_info_container = (RelativeLayout) view.findViewById(R.id.app_info_container);
            app_need_install_flag_small = (ImageView) view.findViewById(R.id.app_need_install_flag_small);
            app_new_flag_small = (ImageView) view.findViewById(R.id.app_new_flag_small);
            app_remove_status_img = (ImageView) view.findViewById(R.id.app_remove_status_img);
            enable_switch = (Switch) view.findViewById(R.id.app_add_switch);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position comes from getLayoutPosition, and the listener is called without a null
            // check.
            onItemClickListener.onItemClick(this.getLayoutPosition(), v);
        }

        @Override
        public boolean onLongClick(View v) {
            onItemClickListener.onItemLongClick(this.getLayoutPosition(), v, this);
            // Returning false leaves the long click unconsumed, so the view's normal click can
            // still be performed when the touch is released.
            return false;
        }
    }

    /**
     * Chooses the large flag icons when the grid item stroke dimension is nonzero, and the small
     * ones otherwise. The same rule applies to getAppNewFlagIcon below.
     */
    private ImageView getAppNeedInstallFlagIcon(ViewHolder holder) {
        if (isBoderShown()) {
            return holder.app_need_install_flag;
        } else {
            return holder.app_need_install_flag_small;
        }
    }

    private ImageView getAppNewFlagIcon(ViewHolder holder) {
        if (isBoderShown()) {
            return holder.app_new_flag;
        } else {
            return holder.app_new_flag_small;
        }
    }

    private boolean isBoderShown() {
        return context.getResources().getDimension(R.dimen.mx_appcenter_grid_item_stroke) != 0;
    }

    public interface OnItemClickListener {
        void onItemClick(int position, View v);

        void onItemLongClick(int position, View v, RecyclerView.ViewHolder holder);

    }

    /**
     * All flags are hidden first. In silent mode only type 1 goes on; otherwise types 1 and 3 go
     * on. An installed version of 0 shows the icon held in newFlag, the need-install icon.
     * Otherwise the icon held in installFlag, the new-flag icon, is shown only when the server
     * version is higher. For example, installed 5 and server 7 shows it, while installed 7 and
     * server 7 shows nothing.
     */
    private void showUpdateFlag(AppInfo appData, ViewHolder holder) {
        ImageView newFlag = getAppNeedInstallFlagIcon(holder);
        ImageView installFlag = getAppNewFlagIcon(holder);
        newFlag.setVisibility(View.GONE);
        installFlag.setVisibility(View.GONE);
        // The small need-install icon is hidden explicitly even when the large variant was chosen
        // above.
        holder.app_need_install_flag_small.setVisibility(View.GONE);
        if (isSilent) {
            if (appData.getType() != 1) {
                return;
            }
        }
        if (appData.getType() != 3 &&
                appData.getType() != 1) {
            return;
        }
        int currentVersion = appCenterManager.getCurrentVersion(context,
                appData);
        int version_code = appData.getVersion_code();
        if (currentVersion == 0) {
            newFlag.setVisibility(View.VISIBLE);
        } else if (version_code > currentVersion) {
            installFlag.setVisibility(View.VISIBLE);
        }
    }

    public void installApp(AppInfo appData) {
        synchronized (this.waitInstallItems) {
            // Type-0 apps are never queued, and an app already in the queue (by equals) is not
            // added a second time.
            if (appData.getType() == 0) {
                return;
            }
            if (!this.waitInstallItems.contains(appData)) {
                this.waitInstallItems.add(appData);
            }
        }
    }

    public void removeInstallApp(AppInfo appData) {
        synchronized (this.waitInstallItems) {
            if (this.waitInstallItems.contains(appData)) {
                this.waitInstallItems.remove(appData);
            }
        }
    }

    /**
     * Only apps that have been bound at least once get a listener, and every call registers a new
     * listener with the auto-download helper.
     */
    public void updateDownUIByAppId(String appId) {
        if (!viewHolderMap.containsKey(appId)) {
            return;
        }
        AppCenterAutoDownHelper.getInstance().addDownListener(appId,
                new AppCenterManager.OnAPPUpgradeListener() {
                    @Override
                    public void onUpdateFail(String appId, MXError error) {
                        if (!viewHolderMap.containsKey(appId)) {
                            return;
                        }
                        if (isSilent) {
                            return;
                        }
                        // On failure the progress text is hidden and every item is rebound, so the
                        // flags are recomputed.
                        viewHolderMap.get(appId).app_upgrade_progress
                                .setVisibility(View.GONE);
                        notifyDataSetChanged();
                    }

                    @Override
                    public void onStart(String appId) {
                        if (!viewHolderMap.containsKey(appId)) {
                            return;
                        }
                        if (isSilent) {
                            return;
                        }
                        ViewHolder holder = viewHolderMap.get(appId);
                        holder.app_upgrade_progress.setVisibility(View.VISIBLE);
                        // Starting a download resets the text to 0% and hides both sizes of both
                        // flag icons.
                        holder.app_upgrade_progress.setText("0%");
                        holder.app_need_install_flag.setVisibility(View.GONE);
                        holder.app_new_flag.setVisibility(View.GONE);
                        holder.app_new_flag_small.setVisibility(View.GONE);
                        holder.app_need_install_flag_small.setVisibility(View.GONE);
                    }

                    @Override
                    public void onProgressUpdate(int progress, String appId) {
                        if (!viewHolderMap.containsKey(appId)) {
                            return;
                        }
                        if (isSilent) {
                            return;
                        }
                        ViewHolder holder = viewHolderMap.get(appId);
                        // Progress is shown as an integer percentage, so 42 is displayed as "42%".
                        holder.app_upgrade_progress.setText(progress + "%");
                        holder.app_upgrade_progress.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onDownloadComplete(String appId) {
                        if (!viewHolderMap.containsKey(appId)) {
                            return;
                        }
                        if (isSilent) {
                            return;
                        }
                        ViewHolder holder = viewHolderMap.get(appId);
                        holder.app_upgrade_progress
                                .setText(context.getString(R.string.mx_tip_complete));
                        holder.app_upgrade_progress.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onStartInstall(String appId) {
                        if (!viewHolderMap.containsKey(appId)) {
                            return;
                        }
                        if (isSilent) {
                            return;
                        }
                        ViewHolder holder = viewHolderMap.get(appId);
                        // During installation the progress view stays visible but with blank text.
                        holder.app_upgrade_progress.setText("");
                        holder.app_upgrade_progress.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onInstallComplete(String appId) {
                        if (!viewHolderMap.containsKey(appId)) {
                            return;
                        }
                        if (isSilent) {
                            return;
                        }
                        // Completion only hides the progress view. Unlike the failure path, it
                        // does not rebind, so the flags are not recomputed here.
                        viewHolderMap.get(appId).app_upgrade_progress
                                .setVisibility(View.GONE);
                    }

                    @Override
                    public void onGetUpdateInfoSuccess(AppUpgradeInfo upgradeInfo) {

                    }
                });
    }

    public interface OnAppInstallListener {
        boolean onInstall(AppInfo appInfo, View view);
    }
}
