/*
 * Lists topics with a check button on each row, in one of two modes chosen by whether a select
 * listener is set. With a listener, tapping the row or its button flips the topic's checked flag
 * and reports the topic. Without one, the button is hidden and a tap opens the topic detail
 * screen. Checked state lives on the TopicAttachmentPO objects themselves, which is where
 * getSelectTopicList reads it back from.
 */
package com.welbefen.kit.internal.circle.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.circle.TopicsDetailActivity;
import com.welbefen.kit.internal.common.bean.circle.TopicAttachmentPO;

import java.util.ArrayList;
import java.util.List;

/**
 * 话题适配器
 *
 */
public class MessageTopicAdapter extends BaseAdapter {

    private Context mContext;
    private List<TopicAttachmentPO> topics;
    /**
     * Read both at bind time, to show or hide the button, and at tap time, to choose between
     * toggling and opening the detail screen.
     */
    public onTopicSelectedListener mOnTopicSelectListener;
    private Handler handler = null;
    private int pageType;
    /**
     * 条目事件
     */
    private View.OnClickListener mOnClickListener;

    public MessageTopicAdapter(Context context, List<TopicAttachmentPO> topics, int pageType) {
        super();
        this.mContext = context;
        this.pageType = pageType;
        // A null list is replaced with an empty one so getCount and getView can run before topics
        // arrive.
        this.topics = topics == null ? new ArrayList<TopicAttachmentPO>() : topics;
    }

    public void setTopics(List<TopicAttachmentPO> topics) {
        this.topics = topics;
    }

    public List<TopicAttachmentPO> getTopics() {
        return topics;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    @Override
    public int getCount() {
        return topics.size();
    }

    @Override
    public Object getItem(int position) {
        return topics.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        View t = convertView;
        final TopicAttachmentPO topic = topics.get(position);

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.mx_message_topic_list_item, null);
            holder.topic_name = (TextView) convertView.findViewById(R.id.topic_name);
            holder.imgbtn_checked = (ImageButton) convertView.findViewById(R.id.imgbtn_checked);
            convertView.setTag(holder);
            t = convertView;
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.topic_name.setText(topic.getName());

        final ViewHolder tempHolder = holder;

        if (mOnTopicSelectListener == null) {
            tempHolder.imgbtn_checked.setVisibility(View.GONE);
        } else {
            tempHolder.imgbtn_checked.setVisibility(View.VISIBLE);
        }
        // The button's selected state is re-synced from the model on every bind because recycled
        // rows keep the previous topic's state.
        tempHolder.imgbtn_checked.setSelected(topic.isChecked());
        // A new listener is built on each bind, capturing this row's topic and holder; the field
        // only ever holds the one from the latest bind.
        mOnClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (mOnTopicSelectListener != null) {
                    // The model is flipped first and onSelect is called in both states, so the
                    // listener must read isChecked to tell a check from an uncheck.
                    topic.setChecked(!topic.isChecked());

                    if (topic.isChecked()) {
                        tempHolder.imgbtn_checked.setSelected(true);
                        mOnTopicSelectListener.onSelect(topic);

                    } else {
                        tempHolder.imgbtn_checked.setSelected(false);
                        mOnTopicSelectListener.onSelect(topic);
                    }
                } else {
                    // mContext must be an Activity here, since it is cast before starting the
                    // detail screen. CLEAR_TOP removes activities above an existing instance of
                    // that screen in the task.
                    Intent intent = new Intent(mContext, TopicsDetailActivity.class);
                    intent.putExtra("topic_id", topic.getId());
                    intent.putExtra("topic_name", topic.getName());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    ((Activity) mContext).startActivity(intent);
                }
            }
        };

        tempHolder.imgbtn_checked.setOnClickListener(mOnClickListener);

        // The same listener is set on the whole row and on the button, so either tap has the same
        // effect.
        t.setOnClickListener(mOnClickListener);

        return t;
    }

    /**
     * 获取已选择的Topic集合
     *
     * @return List<TopicAttachmentPO>
     */
    public List<TopicAttachmentPO> getSelectTopicList() {
        // Walks the topics in list order, so the selection keeps the display order.
        List<TopicAttachmentPO> selectList = new ArrayList<TopicAttachmentPO>();
        for (TopicAttachmentPO topic : topics) {
            if (topic.isChecked()) {
                selectList.add(topic);
            }
        }
        return selectList;
    }

    public void setmOnTopicSelectListener(onTopicSelectedListener mOnTopicSelectListener) {
        this.mOnTopicSelectListener = mOnTopicSelectListener;
    }

    public interface onTopicSelectedListener {
        void onSelect(TopicAttachmentPO topic);
    }

    class ViewHolder {
        TextView topic_name;
        ImageButton imgbtn_checked;
    }
}
