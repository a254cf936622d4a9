/*
 * Binds a list of AppInfo entries to list rows that each show an app's name and icon. The icon is
 * loaded through the shared image loader when the entry has an avatar URL, and a bundled default
 * head image is used otherwise. The list is kept by reference, so getCount, getItem and getView
 * read whatever the caller's list holds when they run.
 */
package com.welbefen.kit.internal.im.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.bean.appstore.AppInfo;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;

import java.util.List;

/**
 * 发送目标应用列表Adapter
 */
public class CmSendToAdapter extends BaseAdapter {

    private List<AppInfo> mAppInfos;
    private LayoutInflater  inflater;

    private ImageLoader imageLoader;

    public CmSendToAdapter(Context ctx, List<AppInfo> mAppInfos) {
        this.mAppInfos = mAppInfos;
        this.inflater = LayoutInflater.from(ctx);
        imageLoader = ImageLoader.getInstance();

    }

    @Override
    public int getCount() {
        return mAppInfos.size();
    }

    @Override
    public Object getItem(int position) {
        return mAppInfos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        AppInfo appInfo = mAppInfos.get(position);

        // A new row is inflated on every call and convertView is ignored, so rows are never
        // recycled. Passing false for attach lets the adapter view add the row itself while still
        // using parent for layout parameters.
        convertView = inflater.inflate(R.layout.item_dialog_cm_saveto, parent, false);

        TextView tNameApp = (TextView) convertView.findViewById(R.id.tv_name_app);
        ImageView imvIcon = (ImageView) convertView.findViewById(R.id.imv_icon_app);

        // A null URL never reaches the loader; the bundled default image is set instead.
        if (appInfo.getAvatar_url() != null) {
            imageLoader.displayImage(appInfo.getAvatar_url(), imvIcon, MXKit.getInstance().getAppIconImageOptions());
        } else {
            imvIcon.setImageResource(R.drawable.mx_brand_default_head);
        }

        tNameApp.setText(appInfo.getName());


        return convertView;

    }

}
