/*
 * Shows topic activity entries in a RecyclerView. Each row gets the entry's name as its title, its
 * HTML content rendered into a SpannableTextView, and its image loaded by URL through the shared
 * ImageLoader. Row clicks are passed on to a MyItemClickListener with the clicked view and its
 * layout position. The listener field is read at click time, so it can be set or replaced after
 * rows have been bound.
 */
package com.welbefen.kit.internal.common.view.adapter;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.bean.TopicActivityDataBean;
import com.welbefen.kit.internal.common.view.SpannableTextView;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;

import java.util.List;

public class TopicActivityAdapter extends RecyclerView.Adapter {

    private final LayoutInflater inflater;
    /**
     * Caller's list, kept by reference; getItemCount treats null as empty.
     */
    private List<TopicActivityDataBean.DataBean> list;

    public void setMyItemClickListener(MyItemClickListener myItemClickListener) {
        this.myItemClickListener = myItemClickListener;
    }

    private MyItemClickListener myItemClickListener;

    public TopicActivityAdapter(Context context, List<TopicActivityDataBean.DataBean> list) {
        inflater = LayoutInflater.from(context);
        this.list = list;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated without a parent, so the root's layout width and height from the XML are not
        // applied.
        View view = inflater.inflate(R.layout.topic_activity_item, null);
        return new TopicViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        TopicViewHolder viewHolder = (TopicViewHolder) holder;
        TopicActivityDataBean.DataBean dataBean = list.get(position);

        viewHolder.topicTitle.setText(dataBean.getName());
        // On API 24 and above, the flags overload renders in compact mode; older devices use the
        // single-argument form, the only one they provide.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            viewHolder.topicContent1.setText(Html.fromHtml(dataBean.getContent(), Html.FROM_HTML_MODE_COMPACT));
        } else {
            viewHolder.topicContent1.setText(Html.fromHtml(dataBean.getContent()));
        }
        // The URL is handed to the loader as given, without any prefixing or checks.
        ImageLoader.getInstance().displayImage(dataBean.getImageUrl(), viewHolder.topicImage);
    }

    @Override
    public int getItemCount() {
        return list == null ? 0 : list.size();
    }

    /**
     * Finds the row's three views once and installs one click listener per holder, so binding a
     * row never adds listeners.
     */
    private class TopicViewHolder extends RecyclerView.ViewHolder {
        private final ImageView topicImage;
        private final TextView topicTitle;
        private final SpannableTextView topicContent1;

        public TopicViewHolder(View itemView) {
            super(itemView);
            topicImage = (ImageView) itemView.findViewById(R.id.topic_activity_item_image);
            topicTitle = (TextView) itemView.findViewById(R.id.topic_activity_item_title);
            topicContent1 = (SpannableTextView) itemView.findViewById(R.id.topic_activity_item_content1);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getLayoutPosition gives the row's position in the latest layout pass. When
                    // no listener is set, the click is ignored.
                    if (myItemClickListener != null) myItemClickListener.onItemClick(v, getLayoutPosition());
                }
            });
        }
    }

    /**
     * Callback for row clicks, receiving the clicked row view and its layout position.
     */
    public interface MyItemClickListener {

        void onItemClick(View v, int position);

    }
}
