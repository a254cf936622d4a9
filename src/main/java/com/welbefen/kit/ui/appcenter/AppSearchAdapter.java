/*
 * Binds app search results to list rows. Each row shows the app name with the search condition
 * highlighted, its icon, the names of its categories, a download progress label, and a button that
 * adds the app to or removes it from the user's common-use apps. The list passed in is kept by
 * reference, so callers change rows by editing that list and calling notifyDataSetChanged();
 * setCondition changes the highlight for the next bind. The add/remove button calls
 * AppCenterService and, on success, updates the local database and the AppInfo itself before
 * refreshing.
 */
package com.welbefen.kit.ui.appcenter;

import android.content.Context;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.appstore.AppInfo;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.internal.common.util.StringUtils;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;
import com.welbefen.kit.internal.core.service.AppCenterService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.ui.appcenter.internal.AppCenterDownloadManager;
import com.welbefen.kit.ui.widget.MXButton;
import com.welbefen.kit.utils.ResourceUtil;

import java.util.ArrayList;
import java.util.List;

public class AppSearchAdapter extends BaseAdapter {

    private Context context;

    private List<AppInfo> list;

    private String condition;

    /**
     * Identity id used for the database lookups; it stays 0 if no user identity exists when the
     * adapter is built.
     */
    private int currentUseId;

    public AppSearchAdapter(Context context, List<AppInfo> list, String condition) {
        this.context = context;
        this.list = list;
        this.condition = condition;
        UserAccount currentUser = MXCacheManager.getInstance().getCurrentUser();
        if (currentUser == null || currentUser.getCurrentIdentity() == null) {
            return;
        }
        currentUseId = currentUser.getCurrentIdentity().getId();
    }

    @Override
    public int getCount() {
        // A null list is treated as empty.
        return null == list ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {
        return null == list ? null : list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Row views are inflated once and reused; the ViewHold tag caches the child views so
        // recycled rows skip the lookups.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.mx_app_search_item_layout, null);
            ViewHold viewHold = new ViewHold();
            viewHold.appIcon = (ImageView) convertView.findViewById(R.id.mx_app_icon);
            viewHold.appName = (TextView) convertView.findViewById(R.id.mx_app_name);
            viewHold.appPosition = (TextView) convertView.findViewById(R.id.mx_app_position);
            viewHold.appHandleBtn = (MXButton) convertView.findViewById(R.id.mx_handle_app_btn);
            viewHold.app_upgrade_progress = (TextView) convertView.findViewById(R.id.app_upgrade_progress);
            convertView.setTag(viewHold);
        }
        ViewHold viewHold = (ViewHold) convertView.getTag();
        StringBuilder appName = new StringBuilder(list.get(position).getName());
        // If highlighting yields no HTML, the plain name is shown.
        String html = StringUtils.buildConditionHighlight(context, appName, condition, 0);
        if (TextUtils.isEmpty(html)) {
            viewHold.appName.setText(list.get(position).getName());
        } else {
            viewHold.appName.setText(Html.fromHtml(html));
        }
        ImageLoader.getInstance().displayImage(Uri.parse(list.get(position).getAvatar_url()), viewHold.appIcon, MXKit.getInstance().getAppIconImageOptions(), false);
        List<String> categories = list.get(position).getCategories();
        String categoriesDesc = "";
        // Apps without categories get the "others" label.
        if (categories == null || categories.size() == 0) {
            categoriesDesc = context.getString(R.string.mx_app_category_others);
        } else {
            // Category ids are resolved through the local database and joined with " | ", with the
            // separator left off only after the last index. For ids [a, b] found as Tools and
            // Office, the text is "Tools | Office". Ids that resolve to nothing are skipped.
            for (int i = 0; i < categories.size(); i++) {
                String oid = categories.get(i);
                AppInfo appInfo = DBStoreHelper.getInstance(context).queryCateAppByOid(currentUseId, oid);
                if (appInfo == null) {
                    continue;
                }
                if (i == categories.size() - 1) {
                    categoriesDesc += appInfo.getName();
                } else {
                    categoriesDesc = categoriesDesc + appInfo.getName() + " | ";
                }
            }
        }
        viewHold.appPosition.setText(categoriesDesc);
        // Default-installed apps have no add/remove button.
        if (list.get(position).isIs_default_install()) {
            viewHold.appHandleBtn.setVisibility(View.GONE);
        } else {
            viewHold.appHandleBtn.setVisibility(View.VISIBLE);
        }
        // "Y" in commonUse marks the app as already in the common-use set, so the button is
        // selected and offers removal. Any other value offers adding.
        if (TextUtils.equals("Y", list.get(position).getCommonUse())) {
            viewHold.appHandleBtn.setSelected(true);
            viewHold.appHandleBtn.setText(R.string.mx_app_search_item_handle_app_delete);
        } else {
            viewHold.appHandleBtn.setSelected(false);
            viewHold.appHandleBtn.setText(R.string.mx_app_search_item_handle_app_add);
        }
        // Registers this row's progress label with the download manager under the app id. Its
        // visibility then follows whether that app is downloading now.
        AppCenterDownloadManager.getInstance().addProgressView(list.get(position).getApp_id(), viewHold.app_upgrade_progress);
        if (AppCenterDownloadManager.getInstance().appIsDownloading(list.get(position).getApp_id())) {
            viewHold.app_upgrade_progress.setVisibility(View.VISIBLE);
        } else {
            viewHold.app_upgrade_progress.setVisibility(View.GONE);
        }
        // A new listener is set on every bind, so a recycled button acts on the row's current
        // position.
        viewHold.appHandleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at click time from the shared list, not at bind time.
                final AppInfo appInfo = list.get(position);
                AppCenterService appCenterService = new AppCenterService();
                if (TextUtils.equals("Y", appInfo.getCommonUse())) {
                    appCenterService.deleteApp(appInfo.getApp_id(), new WBViewCallBack(AppSearchAdapter.this.context) {
                        @Override
                        public void success(Object data) {
                            super.success(data);
                            // After the server removal succeeds, the local record is removed and
                            // the flag set to "N", so the rebind shows the add state.
                            DBStoreHelper.getInstance(context).removeAppById(appInfo.getApp_id(), currentUseId);
                            appInfo.setCommonUse("N");
                            notifyDataSetChanged();
                        }

                        @Override
                        public void failure(MXError error) {
                            super.failure(error);
                        }
                    });
                } else {
                    appCenterService.AddApp(appInfo.getApp_id(), currentUseId, new WBViewCallBack(AppSearchAdapter.this.context) {
                        @Override
                        public void success(Object data) {
                            super.success(data);
                            appInfo.setCommonUse("Y");
                            // A config flag chooses how the local common-use record is updated.
                            // With the flag set, the existing app row is only marked; without it,
                            // the app is added to the common-use list.
                            boolean displayOrderByServerForever = ResourceUtil.getConfBoolean(mContext, "mx_appcenter_display_order_by_server_forever", false);
                            if (displayOrderByServerForever) {
                                DBStoreHelper.getInstance(context).updateAppCommonUse(appInfo.getApp_id(), currentUseId);
                            } else {
                                List<AppInfo> appTemps = new ArrayList<AppInfo>();
                                appTemps.add(appInfo);
                                DBStoreHelper.getInstance(context).addAppsCommonUse(appTemps, null);
                            }
                            // For every category of the added app, moves the app's oid to the end
                            // of the category's stored app order and saves it. For example, order
                            // [3, 7, 9] with oid 7 becomes [3, 9, 7], and oid 5 gives [3, 7, 9,
                            // 5]. A category with no order list gets a new one holding just this
                            // oid.
                            List<String> categories = appInfo.getCategories();
                            if (categories != null && categories.size() != 0) {
                                for (String oid : categories) {
                                    AppInfo cateAppInfo = DBStoreHelper.getInstance(context).queryCateAppByOid(currentUseId, oid);
                                    if (cateAppInfo != null) {
                                        List<String> appsOrder = cateAppInfo.getApps();
                                        if (appsOrder != null) {
                                            if (appsOrder.contains(String.valueOf(appInfo.getOid()))) {
                                                appsOrder.remove(String.valueOf(appInfo.getOid()));
                                                appsOrder.add(String.valueOf(appInfo.getOid()));
                                            } else {
                                                appsOrder.add(String.valueOf(appInfo.getOid()));
                                            }
                                            DBStoreHelper.getInstance(mContext).updateCategoryAppsOrder(cateAppInfo.getApp_id(), appsOrder, currentUseId);
                                        } else {
                                            List<String> appsTemp = new ArrayList<String>();
                                            appsTemp.add(String.valueOf(appInfo.getOid()));
                                            DBStoreHelper.getInstance(mContext).updateCategoryAppsOrder(cateAppInfo.getApp_id(), appsTemp, currentUseId);
                                        }
                                    }
                                }
                            }
                            notifyDataSetChanged();
                        }

                        @Override
                        public void failure(MXError error) {
                            super.failure(error);
                        }
                    });
                }
            }
        });
        return convertView;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    /**
     * Cached child views of one row, stored as the row's tag.
     */
    class ViewHold {
        ImageView appIcon;

        TextView appName;

        TextView appPosition;

        TextView app_upgrade_progress;

        Button appHandleBtn;
    }

}
