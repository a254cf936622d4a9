/*
 * Binds app objects to grid cells and keeps the state that has to outlive view recycling. Each
 * item gets an id from a running counter in set(); reorderItems moves the items, so their ids move
 * with them. getView fills a recycled or new cell and records which holder shows which app id in
 * viewHolderMap. updateDownUIByAppId and the download manager later reach the cell through that
 * map. Apps queued by installApp are handed to the install listener on the first bind that finds
 * them, so installApp has to be called before the app's cell is next drawn.
 */
package com.welbefen.kit.internal.app;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.AppUpgradeInfo;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.appstore.AppInfo;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;
import com.welbefen.kit.internal.third.grid.DynamicGridAdapterInterface;
import com.welbefen.kit.ui.appcenter.AppCenterManager;
import com.welbefen.kit.ui.appcenter.internal.AppCenterAutoDownHelper;
import com.welbefen.kit.ui.appcenter.internal.AppCenterDownloadManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * The app center's nine-grid cells (the grid counterpart of DynamicListAdapter): avatar, name,
 * install/new flags, download progress and, in delete status, a remove mark whose tap asks the
 * handler (message 0, app id in obj) to uninstall the app. Items keep stable ids so the dynamic
 * grid can reorder them.
 */
public class DynamicGridAdapter extends BaseAdapter implements DynamicGridAdapterInterface {

    public interface OnAppInstallListener {
        /** Callback to perform when app is prepared install. */
        boolean onInstall(AppInfo appInfo, View viewItem);
    }

    /**
     * Used to inflate the cell layout and to read resources when flags and progress texts are
     * chosen.
     */
    private final Context context;

    private final List<Object> items = new ArrayList<Object>();

    /**
     * Keyed by identity, not equals(), so two equal but separate items still get separate ids. If
     * the same object appears twice in one set(), the second put overwrites the first, and both
     * positions report the later id.
     */
    private final Map<Object, Long> stableIds = new IdentityHashMap<Object, Long>();

    /**
     * This counter is never reset, so ids keep growing across calls to set(). An item never
     * matches an id from an earlier list.
     */
    private long nextId;

    private final int columnCount;

    /**
     * Guarded by its own monitor, because installApp and getView may run on different threads.
     * Membership is checked with AppInfo's equals.
     */
    private final ArrayList<AppInfo> waitInstallItems = new ArrayList<AppInfo>();

    /**
     * Maps an app id to the holder that last bound it; getView keeps at most one key per holder.
     * The download callbacks look holders up here at the moment they fire. An app whose cell has
     * scrolled away, or was rebound to another app, is then simply not found.
     */
    private final HashMap<String, ViewHolder> viewHolderMap = new HashMap<String, ViewHolder>();

    private final AppCenterManager appCenterManager;

    private OnAppInstallListener onAppInstallListener;

    private Handler handler;

    private boolean isDeleteStatus = false;

    public DynamicGridAdapter(Context context, List<?> items, int columnCount) {
        this.context = context;
        this.columnCount = columnCount;
        this.appCenterManager = new AppCenterManager(context);
        set(items);
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setOnAppInstallListener(OnAppInstallListener onAppInstallListener) {
        this.onAppInstallListener = onAppInstallListener;
    }

    /**
     * Replaces the whole list and gives every incoming item a fresh id. A null list leaves the
     * adapter empty.
     */
    public void set(List<?> newItems) {
        items.clear();
        stableIds.clear();
        if (newItems != null) {
            for (Object item : newItems) {
                items.add(item);
                stableIds.put(item, nextId++);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the live backing list, not a copy. An item added to it directly gets no id, and
     * getItemId reports -1 for it.
     */
    public List<Object> getItems() {
        return items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // -1 is returned when the item at that position was never registered by set().
        Long id = stableIds.get(items.get(position));
        return id == null ? -1 : id;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public int getColumnCount() {
        return columnCount;
    }

    @Override
    public void reorderItems(int originalPosition, int newPosition) {
        // The move only happens when newPosition lies inside the list. For example, with five
        // items, reorderItems(0, 3) takes the first item out and inserts it at index 3 of the
        // shortened list.
        if (newPosition < items.size()) {
            items.add(newPosition, items.remove(originalPosition));
            notifyDataSetChanged();
        }
    }

    public void enableDeleteStatus() {
        this.isDeleteStatus = true;
    }

    public void disabeDeleteStatus() {
        this.isDeleteStatus = false;
    }

    /** Queues an app added to the list; the listener hears of it on the app's next bind. */
    public void installApp(AppInfo appInfo) {
        synchronized (waitInstallItems) {
            // Apps of type 0 are never queued, and an app already waiting is not added twice.
            if (appInfo.getType() != 0 && !waitInstallItems.contains(appInfo)) {
                waitInstallItems.add(appInfo);
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final AppInfo appInfo = (AppInfo) getItem(position);
        ViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.mx_app_center_grid_item, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Removes the first entry whose value is this holder. A recycled cell therefore stops
        // answering for the app it showed before it is registered under the new app's id.
        viewHolderMap.values().remove(holder);
        if (appInfo.getApp_id() != null) {
            viewHolderMap.put(appInfo.getApp_id(), holder);
        }

        AppCenterDownloadManager downloadManager = AppCenterDownloadManager.getInstance();
        // The progress view is registered on every bind, so the download manager always writes to
        // the view that shows this app now.
        downloadManager.addProgressView(appInfo.getApp_id(), holder.app_upgrade_progress);
        holder.app_upgrade_progress.setVisibility(downloadManager.appIsDownloading(appInfo.getApp_id()) ? View.VISIBLE : View.GONE);

        // The four flags are cleared before anything else, because a recycled cell may still show
        // flags from its previous app. showUpdateFlag turns at most one of them back on.
        holder.app_new_flag.setVisibility(View.GONE);
        holder.app_need_install_flag.setVisibility(View.GONE);
        holder.app_new_flag_small.setVisibility(View.GONE);
        holder.app_need_install_flag_small.setVisibility(View.GONE);
        // Placeholders only fill up the last row.
        if (appInfo.isPlaceHolder()) {
            // INVISIBLE rather than GONE, so the filler cell keeps its size and the row stays
            // aligned.
            holder.app_info_container.setVisibility(View.INVISIBLE);
            holder.app_remove_status_img.setVisibility(View.GONE);
            return convertView;
        }
        holder.app_info_container.setVisibility(View.VISIBLE);

        if (appInfo.isAppCenterAddButton()) {
            holder.app_avatar_iv.setImageResource(R.drawable.mx_btn_bg_grid_add_selector);
        } else if (appInfo.getAvatar_url() != null) {
            ImageLoader.getInstance().displayImage(appInfo.getAvatar_url(), holder.app_avatar_iv, MXKit.getInstance().getAppIconImageOptions());
        } else {
            holder.app_avatar_iv.setImageResource(R.drawable.mx_brand_default_head);
        }
        holder.brand_service_nickname.setText(appInfo.getName());

        UserAccount userAccount = MXCacheManager.getInstance().getCurrentUser();
        // Flags are only worked out when a user with a current identity is cached, and never for
        // the add button.
        if (userAccount != null && userAccount.getCurrentIdentity() != null && !appInfo.isAppCenterAddButton()) {
            showUpdateFlag(appInfo, holder);
        }

        if (isDeleteStatus && !appInfo.isAppCenterAddButton()) {
            holder.app_remove_status_img.setVisibility(View.VISIBLE);
            // The listener captures this bind's appInfo, so a tap sends the id of the app the cell
            // shows now. The message has what 0 and the app id as obj.
            holder.app_remove_status_img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (handler != null) {
                        handler.sendMessage(Message.obtain(handler, 0, appInfo.getApp_id()));
                    }
                }
            });
        } else {
            holder.app_remove_status_img.setVisibility(View.GONE);
            // The listener is cleared as well as hidden, so a recycled cell cannot send the id of
            // its previous app.
            holder.app_remove_status_img.setOnClickListener(null);
        }

        synchronized (waitInstallItems) {
            // The entry is removed from the queue even when no listener is set, so a queued app is
            // handled on one bind at most. The listener runs while the lock is held.
            if (waitInstallItems.remove(appInfo) && onAppInstallListener != null) {
                onAppInstallListener.onInstall(appInfo, convertView);
            }
        }
        return convertView;
    }

    /** Not installed (version 0) shows the install flag; an older version shows the new flag. */
    private void showUpdateFlag(AppInfo appInfo, ViewHolder holder) {
        // Only apps of type 1 or 3 get a flag.
        if (appInfo.getType() != 3 && appInfo.getType() != 1) {
            return;
        }
        // A non-zero stroke dimension selects the bordered flags; otherwise the small variants are
        // used.
        boolean border = context.getResources().getDimension(R.dimen.mx_appcenter_grid_item_stroke) != 0;
        // Example: an installed version of 0 shows the install flag. Installed 5 with a server
        // version_code of 7 shows the new flag. Installed 7 with version_code 7 shows neither
        // flag.
        int currentVersion = appCenterManager.getCurrentVersion(context, appInfo);
        if (currentVersion == 0) {
            (border ? holder.app_need_install_flag : holder.app_need_install_flag_small).setVisibility(View.VISIBLE);
        } else if (appInfo.getVersion_code() > currentVersion) {
            (border ? holder.app_new_flag : holder.app_new_flag_small).setVisibility(View.VISIBLE);
        }
    }

    /** Shows the automatic download of the app on its cell while it runs. */
    public void updateDownUIByAppId(String appId) {
        // Nothing is attached unless the app's cell is currently bound. Each call adds one more
        // listener for the app.
        if (!viewHolderMap.containsKey(appId)) {
            return;
        }
        AppCenterAutoDownHelper.getInstance().addDownListener(appId, new AppCenterManager.OnAPPUpgradeListener() {
            @Override
            public void onStart(String appId) {
                ViewHolder item = viewHolderMap.get(appId);
                if (item != null) {
                    // The start state shows "0%" and hides every flag, so the progress text is not
                    // drawn over an install or new badge.
                    item.app_upgrade_progress.setText("0%");
                    item.app_upgrade_progress.setVisibility(View.VISIBLE);
                    item.app_need_install_flag.setVisibility(View.GONE);
                    item.app_new_flag.setVisibility(View.GONE);
                    item.app_new_flag_small.setVisibility(View.GONE);
                    item.app_need_install_flag_small.setVisibility(View.GONE);
                }
            }

            @Override
            public void onProgressUpdate(int progress, String appId) {
                // For example, a progress of 42 shows as "42%".
                showProgress(appId, progress + "%");
            }

            @Override
            public void onDownloadComplete(String appId) {
                showProgress(appId, context.getString(R.string.mx_tip_complete));
            }

            @Override
            public void onStartInstall(String appId) {
                // An empty text stays visible while the install runs.
                showProgress(appId, "");
            }

            @Override
            public void onInstallComplete(String appId) {
                ViewHolder item = viewHolderMap.get(appId);
                if (item != null) {
                    item.app_upgrade_progress.setVisibility(View.GONE);
                }
            }

            @Override
            public void onUpdateFail(String appId, MXError error) {
                ViewHolder item = viewHolderMap.get(appId);
                if (item != null) {
                    item.app_upgrade_progress.setVisibility(View.GONE);
                }
                // Rebinding brings the install or new flags back.
                notifyDataSetChanged();
            }

            @Override
            public void onGetUpdateInfoSuccess(AppUpgradeInfo appUpgradeInfo) {
            }
        });
    }

    /**
     * Does nothing when the app has no bound cell at the moment the callback arrives.
     */
    private void showProgress(String appId, String text) {
        ViewHolder item = viewHolderMap.get(appId);
        if (item != null) {
            item.app_upgrade_progress.setText(text);
            item.app_upgrade_progress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the cell's child views once per inflated cell and is stored as the cell's tag.
     * Later binds of that cell reuse it without searching again.
     */
    static class ViewHolder {
        ImageView app_avatar_iv;
        TextView brand_service_nickname;
        ImageView app_new_flag;
        ImageView app_need_install_flag;
        ImageView app_new_flag_small;
        ImageView app_need_install_flag_small;
        TextView app_upgrade_progress;
        View app_info_container;
        ImageView app_remove_status_img;

        ViewHolder(View v) {
            app_avatar_iv = (ImageView) v.findViewById(R.id.app_avatar_iv);
            brand_service_nickname = (TextView) v.findViewById(R.id.brand_service_nickname);
            app_new_flag = (ImageView) v.findViewById(R.id.app_new_flag);
            app_need_install_flag = (ImageView) v.findViewById(R.id.app_need_install_flag);
            app_new_flag_small = (ImageView) v.findViewById(R.id.app_new_flag_small);
            app_need_install_flag_small = (ImageView) v.findViewById(R.id.app_need_install_flag_small);
            app_upgrade_progress = (TextView) v.findViewById(R.id.app_upgrade_progress);
            app_info_container = v.findViewById(R.id.app_info_container);
            app_remove_status_img = (ImageView) v.findViewById(R.id.app_remove_status_img);
        }
    }
}
