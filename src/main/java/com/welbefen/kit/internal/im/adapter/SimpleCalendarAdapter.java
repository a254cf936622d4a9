/*
 * Supplies one SimpleMonthView per Calendar in the list, each built with the current conversation
 * id and the dates that have records. conversationID stays 0 until setConversationID is called,
 * and views read it only when they are built, so it must be set first.
 */
package com.welbefen.kit.internal.im.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.welbefen.kit.internal.im.view.SimpleMonthView;

import java.util.Calendar;
import java.util.List;

public class SimpleCalendarAdapter extends BaseAdapter {

    private List<Calendar> list;
    private Context mContext;
    /**
     * 特殊日期,记录日期,有数据的日期
     */
    private List<String> recordDatas;
    /**
     * Passed into every month view built after it is set.
     */
    private int conversationID;

    public SimpleCalendarAdapter(Context context, List<Calendar> list,
                                 List<String> recordDatas) {
        this.mContext = context;
        this.list = list;
        this.recordDatas = recordDatas;
    }

    @Override
    public int getCount() {

        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new view is built on every call, and convertView is never reused.
        SimpleMonthView smv = new SimpleMonthView(mContext, list.get(position),conversationID, recordDatas);
        smv.invalidate();
        return smv;
    }

    public void setConversationID(int conversationID) {
        this.conversationID = conversationID;
    }
}
