/*
 * Shows a list of month calendars for one conversation. The conversation id comes from the intent,
 * and the database supplies the dates on which that conversation has messages for the current
 * identity. The months are built from the month of the first returned date. They are handed,
 * together with the dates, to SimpleCalendarAdapter, and the list is scrolled to its end. The
 * static selectedCalendar is set to null when the activity is destroyed.
 */
package com.welbefen.kit.internal.im;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.internal.common.view.wheel.Common;
import com.welbefen.kit.internal.im.adapter.SimpleCalendarAdapter;
import com.welbefen.kit.internal.im.util.CalendarUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ConversationSearchByDate extends BaseActivity implements OnClickListener {
    public static final String CONVERSATION_ID = "conversation_id";
    private Calendar calendar;
    /**
     * Static, so its value outlives any single instance until onDestroy sets it to null.
     */
    public static Calendar selectedCalendar;
    private int conversationID;
    private SimpleCalendarAdapter mAdapter;
    private ListView simple_calendar_list;
    private TextView titleView;
    private ImageButton backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mx_conversation_search_by_date_layout);
        simple_calendar_list = (ListView) findViewById(R.id.simple_calendar_list);
        titleView = (TextView) findViewById(R.id.title_name);
        backButton = (ImageButton) findViewById(R.id.title_left_button);
        handleIntent();
        titleView.setText(R.string.mx_conversation_search_by_date);
        backButton.setOnClickListener(this);

        UserAccount account = MXCacheManager.getInstance().getCurrentUser();
        // Falls back to identity 0 when there is no current user or no current identity.
        int identity_id = 0;
        if (account != null && account.getCurrentIdentity() != null) {
            identity_id = account.getCurrentIdentity().getId();
        }
        // 获得有消息的日期
        List<String> dates = DBStoreHelper.getInstance(this).getConversationMsgDateById(conversationID, identity_id);
        // With no dates, no adapter is set and the list stays empty.
        if (dates != null && !dates.isEmpty()) {

            Date date = Common.dateTimeFromCustomStr(dates.get(0));

            calendar = Calendar.getInstance();
            calendar.setTime(date);
            // Moves to the first day of that month; for example, a first date on the 17th becomes
            // the 1st of the same month.
            calendar.set(Calendar.DAY_OF_MONTH, 1);

            List<Calendar> calendars = new ArrayList<Calendar>();
            if (calendar != null) {
                calendars = CalendarUtils.getCalendarList(calendar);
            }
            mAdapter = new SimpleCalendarAdapter(this, calendars, dates);
            mAdapter.setConversationID(conversationID);
            simple_calendar_list.setAdapter(mAdapter);
            // Position calendars.size() is one past the last index, so this scrolls the list to
            // its end.
            simple_calendar_list.setSelection(calendars.size());
        }

    }

    private void handleIntent() {
        Intent intent = getIntent();
        // Defaults to -999 when the intent carries no conversation id.
        conversationID = intent.getIntExtra(CONVERSATION_ID, -999);
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        if (id == R.id.title_left_button) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        selectedCalendar = null;
    }

}
