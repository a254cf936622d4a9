/*
 * Lists a conversation's file messages as rows with a thumbnail, name, size, creator and creation
 * date. The thumbnail starts as a default attachment icon and is then loaded from the configured
 * server host joined to the message's thumbnail path. The creator is the current identity's name
 * when the sender id matches it. Otherwise it is the name from the person cache, or empty if the
 * sender is not cached. setmList replaces the backing list, and the change appears when the list
 * next redraws.
 */
package com.welbefen.kit.internal.im.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.bean.cache.CachePerson;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.cache.MXPersonCacheHolder;
import com.welbefen.kit.internal.common.util.SystemDateUtils;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;
import com.welbefen.kit.ui.widget.MXVariableTextView;

import java.util.List;

/**
 * 聊天界面文件Activity的适配器
 */
public class ConversationFileAdapter extends BaseAdapter {

    private Context mContext;

    /**
     * Backing messages; a null list is counted as zero rows.
     */
    private List<ConversationMessage> mList;

    class ViewHolder {
        public ImageView           file_thumbnail;
        public ImageView           file_downloaded_flag;
        public ProgressBar         progress_bar;
        public MXVariableTextView file_name;
        public MXVariableTextView file_size;
        public MXVariableTextView file_creator;
        public MXVariableTextView file_create_date;
    }

    public ConversationFileAdapter(Context context, List<ConversationMessage> listMessageInfos) {
        super();
        mContext = context;
        mList = listMessageInfos;
    }

    public List<ConversationMessage> getmList() {
        return mList;
    }

    public void setmList(List<ConversationMessage> mList) {
        this.mList = mList;
    }

    @Override
    public int getCount() {
        return mList == null ? 0 : mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            // Inflated with no parent, so the item layout's root layout parameters are not applied
            // from a parent.
            convertView = View.inflate(mContext, R.layout.mx_net_file_complex_item, null);
            viewHolder.file_thumbnail = (ImageView) convertView.findViewById(R.id.file_thumbnail);
            viewHolder.file_downloaded_flag = (ImageView) convertView.findViewById(R.id.file_downloaded_flag);
            viewHolder.progress_bar = (ProgressBar) convertView.findViewById(R.id.progress_bar);
            viewHolder.file_name = (MXVariableTextView) convertView.findViewById(R.id.file_name);
            viewHolder.file_size = (MXVariableTextView) convertView.findViewById(R.id.file_size);
            viewHolder.file_creator = (MXVariableTextView) convertView.findViewById(R.id.file_creator);
            viewHolder.file_create_date = (MXVariableTextView) convertView.findViewById(R.id.file_create_date);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Setting the default icon first keeps a recycled row from showing the previous file's
        // thumbnail until the loader replaces it.
        viewHolder.file_thumbnail.setImageResource(R.drawable.mx_default_icon_attach);
        // The URL is the server host string concatenated directly with thumbnail_url. For example,
        // host H and path P give H followed by P, with no separator added.
        ImageLoader.getInstance().displayImage(MXKit.getInstance().getKitConfiguration().getServerHost() + mList.get(position).getThumbnail_url(), viewHolder.file_thumbnail);
        viewHolder.file_name.setText(mList.get(position).getName());
        viewHolder.file_size.setText(WBSysUtils.getFileSize(mList.get(position).getSize()));

        MXCacheManager cacheManager = MXCacheManager.getInstance();
        int creatorID = mList.get(position).getSender_id();
        // A file sent by the current identity takes that identity's name without a cache lookup.
        if (creatorID == cacheManager.getCurrentUser().getCurrentIdentity().getId()) {
            String name = cacheManager.getCurrentUser().getCurrentIdentity().getName();
            viewHolder.file_creator.setText(name);
        } else {
            CachePerson person = MXPersonCacheHolder.getInstance().getCachePersonByID(mContext, mList.get(position).getSender_id());
            if (person != null) {
                viewHolder.file_creator.setText(person.getName());
                viewHolder.file_creator.setVisibility(View.VISIBLE);
            } else {
                // An uncached sender gets an empty name, so a recycled row drops the previous
                // creator.
                viewHolder.file_creator.setText("");
            }
        }

        // created_at must be a numeric millisecond string; a null or empty value shows no date.
        String createdAt = mList.get(position).getCreated_at();
        String timeItem = (createdAt == null || createdAt.isEmpty()) ? "" : SystemDateUtils.formateTime2(mContext, Long.parseLong(createdAt));
        viewHolder.file_create_date.setText(timeItem);

        return convertView;
    }

}
