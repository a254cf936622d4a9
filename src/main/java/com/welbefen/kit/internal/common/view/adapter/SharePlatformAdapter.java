/*
 * Feeds a list or grid of share targets, showing an icon and a name per entry. getView reuses a
 * recycled cell and the ViewHolder tagged on it, so child lookups happen only at inflation.
 * getDrawableResource turns each entry's icon name into a drawable id. Custom-type entries set
 * that resource directly, and all other types pass the id to the shared ImageLoader.
 */
package com.welbefen.kit.internal.common.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.Constant;
import com.welbefen.kit.internal.common.bean.ShareAppInfo;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;

import java.util.List;

public class SharePlatformAdapter extends BaseAdapter {

    /**
     * Caches a cell's two child views; it is stored as the cell's tag and read back when the cell
     * is recycled.
     */
    class ViewHolder {

        ImageView share_app_icon;
        TextView  share_app_name;
    }

    private List<ShareAppInfo> shareAppInfos;
    private LayoutInflater     inflater;
    private Context            context;

    public SharePlatformAdapter(Context context, List<ShareAppInfo> shareAppInfos) {
        super();
        this.shareAppInfos = shareAppInfos;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return shareAppInfos.size();
    }

    @Override
    public Object getItem(int position) {
        return shareAppInfos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids belong to slots rather than entries and change
        // meaning when the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Inflation and lookups run only when no recycled cell is offered; otherwise the holder
        // comes from the recycled cell's tag.
        if (convertView == null) {

            holder = new ViewHolder();

            // 获取布局文件的视图
            convertView = inflater.inflate(R.layout.mx_shareapp_grad_item, null);

            // 获取控件对象
            holder.share_app_icon = (ImageView) convertView.findViewById(R.id.share_app_icon);
            holder.share_app_name = (TextView) convertView.findViewById(R.id.share_app_name);

            // 设置控件集到convertView
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();

        }
        if(shareAppInfos.get(position).getAppType()== Constant.ShareAppInfo_Type.CUSTOM_TYPE){
            holder.share_app_icon.setImageResource(getDrawableResource(shareAppInfos.get(position).getAppicon()));
        }else{
            int drawableId = getDrawableResource(shareAppInfos.get(position).getAppicon());
            ImageLoader.getInstance().displayImage(drawableId,holder.share_app_icon);
        }
        holder.share_app_name.setText(shareAppInfos.get(position).getAppName());
        return convertView;
    }

    /**
     * Resolves a drawable in the app's own package by name through getIdentifier, which returns 0
     * when no drawable has that name.
     */
    public int getDrawableResource(String icon){
       return context.getResources().getIdentifier(icon, "drawable", context.getPackageName());
    }

}
