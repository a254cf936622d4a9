/*
 * Lists image folders, each with a thumbnail, a picture count in parentheses and a name, and marks
 * the row at index mSelect with a selected indicator. The list passed to the constructor is held
 * by reference, so changes to it appear on the next redraw. changeSelected only moves mSelect; the
 * marker follows when the list next calls getView.
 */
package com.welbefen.kit.internal.common.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.Constant;
import com.welbefen.kit.internal.common.bean.GalleryGroupItem;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;
import com.welbefen.kit.utils.logutils.MXLog;

import java.util.ArrayList;
import java.util.List;

public class GalleryGroupAdapter extends BaseAdapter {

    private Context mContext = null;
    private LayoutInflater infalter = null;
    private List<GalleryGroupItem> data = null;
    private ImageLoader imageLoader = null;
    private List<Bitmap> bitmapList = new ArrayList<Bitmap>();
    /**
     * Starts at 0, so the first folder is marked until changeSelected is called.
     */
    private int mSelect = 0;


    public GalleryGroupAdapter(Context context, List<GalleryGroupItem> lists) {
        super();
        this.mContext = context;
        infalter = LayoutInflater.from(mContext);
        imageLoader = ImageLoader.getInstance();
        data = lists;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public GalleryGroupItem getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = infalter.inflate(R.layout.mx_sd_card_medial_folder_item, null);
            holder = new ViewHolder();
            holder.folder_thumb = (ImageView) convertView.findViewById(R.id.folder_thumb);
            holder.media_files_count = (TextView) convertView.findViewById(R.id.media_files_count);
            holder.folder_name = (TextView) convertView.findViewById(R.id.folder_name);
            holder.media_selected_iv = (ImageView) convertView.findViewById(R.id.media_selected_iv);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Stores the position on the thumbnail, keyed by the layout id.
        holder.folder_thumb.setTag(R.layout.mx_sd_card_medial_folder_item, position);
        final GalleryGroupItem item = data.get(position);
        try {
            ViewGroup.LayoutParams layoutParams = holder.folder_thumb.getLayoutParams();
            // The placeholder is set before ImageLoader is asked for the folder image, so a reused
            // row starts blank rather than showing another folder's thumbnail.
            holder.folder_thumb.setImageResource(R.drawable.mx_image_placeholder);
            imageLoader.displayImage("file://" + item.getGroupThumbnailPath(), holder.folder_thumb, Constant.GALLERY_GROUP_OPTIONS.override(layoutParams.width, layoutParams.height));
            // A count of 12 is shown as "(12)".
            holder.media_files_count.setText(String.format("(%s)", String.valueOf(item.getGroupPictureCount())));
            holder.folder_name.setText(item.getName());
            if (mSelect == position) {
                holder.media_selected_iv.setVisibility(View.VISIBLE);
            } else {
                holder.media_selected_iv.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            MXLog.e("mx_app_warning", e);
        }
        return convertView;
    }

    /**
     * Does not call notifyDataSetChanged, so the indicator moves on the next redraw.
     */
    public void changeSelected(int positon) {
        if (positon != mSelect) {
            mSelect = positon;
        }
    }

    public class ViewHolder {
        ImageView folder_thumb;
        TextView media_files_count;
        TextView folder_name;
        ImageView media_selected_iv;
    }

    /**
     * Recycles each non-null bitmap not yet recycled; the list itself is left unchanged.
     */
    public void clearBitMap() {
        if (bitmapList.size() > 0) {
            for (int i = 0; i < bitmapList.size(); i++) {
                Bitmap bitmap = bitmapList.get(i);
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
        }
    }

}
