/*
 * Drives one screen for creating, viewing, editing, deleting and marking done a backlog task,
 * either for the current user or for another person picked by id. The static start methods pack
 * Intent extras, and onCreate reads them through handleIntent, so they decide the mode, the task
 * and the owner before any view is filled. The model field switches between create, detail and
 * update, and the refresh methods repaint the title, editors, buttons and counters from it, so
 * model must change before they run. Start, end and remind times are kept as timestamp strings,
 * and BackLogService calls send them, then set the static NEED_REFRESH flag on success.
 */
package com.welbefen.kit.internal.backlog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.backlog.bean.BackLogBean;
import com.welbefen.kit.internal.backlog.bean.BackLogTask;
import com.welbefen.kit.internal.backlog.service.BackLogService;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.cache.CachePerson;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.cache.cipher.MXCacheEngine;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.common.view.calendar.bean.Calendar;
import com.welbefen.kit.internal.common.view.wheel.BottomDialog;
import com.welbefen.kit.internal.common.view.wheel.Common;
import com.welbefen.kit.internal.common.view.wheel.TimeRange;
import com.welbefen.kit.internal.common.view.wheel.WheelView;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.ui.widget.MXDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Every click listener and both text watchers point at this activity, so onClick dispatches on
 * view id and onTextChanged updates the counters.
 */
public class BackLogActivity extends BaseActivity implements View.OnClickListener, TextWatcher {

    public static final int BACKLOG_DELETE_RESULT_CODE = 10000;
    /**
     * Request code used when the screen is opened for result to create a task.
     */
    public static final int CREATE_BACKLOG_RESULT_CODE = 10002;
    /**
     * Request code used when the screen is opened for result with an already loaded task.
     */
    public static final int BACKLOG_DETAIL_RESULT_CODE = 10003;

    /**
     * Intent extra keys shared by the start methods and handleIntent; a key written by a start
     * method must match the one read there.
     */
    public static final String DEFAULT_CALENDAR_INTENT_KEY = "default_calendat";
    public static final String SHOW_MODEL_INTENT_KEY = "show_model";
    public static final String SHOW_BACKLOG_INTENT_KEY = "show_backlog";
    public static final String SHOW_BACKLOG_ID_INTENT_KEY = "show_backlog_id";
    public static final String PERSON_ID_INTENT_KEY = "person_id";
    public static final String TODO_ASSISTANT_INTENT_KEY = "todo_assistant";
    public static final String FINISH_RESULT_KEY = "finish_result_key";

    /**
     * Screen modes: detail is read-only, create and update show editors. A missing mode extra
     * falls back to create.
     */
    public static final int MODEL_DETAIL = 100;
    public static final int MODEL_CREATE = 200;
    public static final int MODEL_UPDATE = 300;

    /**
     * Passed to showDateWheelDialog to choose which time field the picked value updates.
     */
    private static final int FLAG_START = 1;
    private static final int FLAG_END = 2;
    private static final int FLAG_REMIND = 3;

    private ImageButton leftBtn;
    private TextView titleName;
    private ImageButton rightBtn;
    private EditText backLogTitleView;
    private EditText backLogRemarkView;
    private RelativeLayout startTimeLayout;
    private TextView startTimeTextView;
    private RelativeLayout endTimeLayout;
    private TextView endTimeTextView;
    private RelativeLayout remindLayout;
    private TextView remindTextView;
    private LinearLayout bottomBtn;
    private TextView bottomText;
    private ImageView bottomIcon;
    private RelativeLayout titleLayout;
    private TextView titleTextView;
    private TextView sourceTextView;
    private TextView remarkTextView;
    private TextView titleCountTipView;
    private TextView remarkCountTipView;

    private RelativeLayout setPublicLayout;
    private TextView setPublicTextView;
    /**
     * Day the screen was opened for; handleIntent replaces a missing one with today.
     */
    private Calendar selectedCalendar;
    private int model = MODEL_CREATE;
    /**
     * Null in create mode and, when opened by id, until requestTaskDetail returns.
     */
    private BackLogTask backLogTask;
    /**
     * -99 means no person extra was given; handleIntent turns it into the current user id.
     */
    private int personId = -99;


    /**
     * Timestamps as strings, passed unchanged to the service. Null end or remind means none is
     * set. Create mode always fills the start through setCreateStartTimeDefault.
     */
    private String startTimeAt;
    private String endTimeAt = null;
    private String remindTimeAt = null;

    /**
     * Hard caps set as LengthFilters in onCreate and shown as the denominator of the counters.
     */
    protected int titleTotalCount = 500;
    protected int remarkTotalCount = 140;

    /**
     * -1 when the extra is missing; refreshRightBtn hides the more button when it is 0 or 4.
     */
    private int todo_assistant = -1;
    /**
     * Sent to the service only when leaderPeople is non-null, otherwise null is passed.
     */
    private boolean isPublic = true;
    /**
     * Set by handleIntent only when personId names someone other than the current user. It drives
     * the leader title and the person id sent on create and update.
     */
    private CachePerson leaderPeople;

    /**
     * Opens without a calendar or task, so handleIntent falls back to today and reads the current
     * user as owner.
     */
    public static void start(Context actity, int model) {
        Intent intent = new Intent(actity, BackLogActivity.class);
        intent.putExtra(SHOW_MODEL_INTENT_KEY, model);
        actity.startActivity(intent);
    }

    /**
     * Same as start with a chosen day, but the caller gets a result for
     * CREATE_BACKLOG_RESULT_CODE.
     */
    public static void startActivityForResult(Activity actity, Calendar selectedCalendar, int model) {
        Intent intent = new Intent(actity, BackLogActivity.class);
        intent.putExtra(DEFAULT_CALENDAR_INTENT_KEY, selectedCalendar);
        intent.putExtra(SHOW_MODEL_INTENT_KEY, model);
        actity.startActivityForResult(intent, CREATE_BACKLOG_RESULT_CODE);
    }

    public static void start(Activity actity, Calendar selectedCalendar, int model, int personId, int todo_assistant) {
        Intent intent = new Intent(actity, BackLogActivity.class);
        intent.putExtra(DEFAULT_CALENDAR_INTENT_KEY, selectedCalendar);
        intent.putExtra(SHOW_MODEL_INTENT_KEY, model);
        intent.putExtra(PERSON_ID_INTENT_KEY, personId);
        intent.putExtra(TODO_ASSISTANT_INTENT_KEY, todo_assistant);
        actity.startActivityForResult(intent, CREATE_BACKLOG_RESULT_CODE);
    }

    /**
     * Passes a loaded task, so onCreate shows it through setBackLogDetail without a network fetch.
     */
    public static void start(Activity actity, Calendar selectedCalendar, int model, BackLogTask backLogTask) {
        Intent intent = new Intent(actity, BackLogActivity.class);
        intent.putExtra(DEFAULT_CALENDAR_INTENT_KEY, selectedCalendar);
        intent.putExtra(SHOW_MODEL_INTENT_KEY, model);
        intent.putExtra(SHOW_BACKLOG_INTENT_KEY, backLogTask);
        actity.startActivityForResult(intent, BACKLOG_DETAIL_RESULT_CODE);
    }

    public static void start(Context actity, Calendar selectedCalendar, int model, int personId, int todo_assistant, BackLogTask backLogTask) {
        Intent intent = new Intent(actity, BackLogActivity.class);
        intent.putExtra(DEFAULT_CALENDAR_INTENT_KEY, selectedCalendar);
        intent.putExtra(SHOW_MODEL_INTENT_KEY, model);
        intent.putExtra(PERSON_ID_INTENT_KEY, personId);
        intent.putExtra(TODO_ASSISTANT_INTENT_KEY, todo_assistant);
        intent.putExtra(SHOW_BACKLOG_INTENT_KEY, backLogTask);
        actity.startActivity(intent);
    }

    /**
     * Passes only the task id. When the mode is not create and no task object is present, onCreate
     * calls requestTaskDetail to load it by this id.
     */
    public static void start(Context actity, Calendar selectedCalendar, int model, int personId, int todo_assistant, String id) {
        Intent intent = new Intent(actity, BackLogActivity.class);
        intent.putExtra(DEFAULT_CALENDAR_INTENT_KEY, selectedCalendar);
        intent.putExtra(SHOW_MODEL_INTENT_KEY, model);
        intent.putExtra(PERSON_ID_INTENT_KEY, personId);
        intent.putExtra(TODO_ASSISTANT_INTENT_KEY, todo_assistant);
        intent.putExtra(SHOW_BACKLOG_ID_INTENT_KEY, id);
        actity.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mx_new_backlog_layout);
        leftBtn = (ImageButton) findViewById(R.id.title_left_button);
        titleName = (TextView) findViewById(R.id.title_name);
        rightBtn = (ImageButton) findViewById(R.id.title_right_more);
        backLogTitleView = (EditText) findViewById(R.id.mx_backlog_title_edit_text);
        backLogRemarkView = (EditText) findViewById(R.id.mx_backlog_remark_edit_text);
        startTimeLayout = (RelativeLayout) findViewById(R.id.trans_start_time_layout);
        startTimeTextView = (TextView) findViewById(R.id.trans_start_time);
        endTimeLayout = (RelativeLayout) findViewById(R.id.trans_confirm_layout);
        endTimeTextView = (TextView) findViewById(R.id.trans_confirm);
        remindLayout = (RelativeLayout) findViewById(R.id.trans_remind_layout);
        remindTextView = (TextView) findViewById(R.id.mx_trans_remind);
        bottomBtn = (LinearLayout) findViewById(R.id.mx_backlog_bottom_btn);
        bottomText = (TextView) findViewById(R.id.mx_backlog_bottom_btn_text);
        bottomIcon = (ImageView) findViewById(R.id.mx_backlog_bottom_btn_icon);
        titleLayout = (RelativeLayout) findViewById(R.id.mx_backlog_title_rl);
        titleTextView = (TextView) findViewById(R.id.mx_backlog_title_tv);
        sourceTextView = (TextView) findViewById(R.id.mx_backlog_source_tv);
        remarkTextView = (TextView) findViewById(R.id.mx_backlog_remark_tv);
        titleCountTipView = (TextView) findViewById(R.id.title_count_tips);
        remarkCountTipView = (TextView) findViewById(R.id.remark_count_tips);
        setPublicLayout = (RelativeLayout) findViewById(R.id.chose_public_layout);
        setPublicTextView = (TextView) findViewById(R.id.mx_chose_public);
        // Must run before refreshTitle and refreshRightBtn, since it sets currentUseId,
        // leaderPeople and the public row visibility that both read.
        handleIntent();
        // LengthFilter truncates typed or pasted text beyond the caps, so the counters can never
        // pass their totals.
        backLogTitleView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(titleTotalCount)});
        backLogRemarkView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(remarkTotalCount)});
        refreshTitle();
        // Create mode shows a default start and the no-end and no-remind labels. Other modes show
        // the passed task or fetch it. While a fetch is pending, backLogTask is null, so
        // refreshBottomBtn shows empty text until the callback repaints.
        if (model == MODEL_CREATE) {
            setCreateStartTimeDefault();
            endTimeTextView.setText(R.string.mx_new_backlog_no_end_time);
            remindTextView.setText(R.string.mx_new_backlog_no_remind);
        } else {
            if (backLogTask != null) {
                setBackLogDetail();
            } else {
                requestTaskDetail();
            }
        }
        refreshRightBtn();
        refreshInputView();
        refreshCountTipView();
        refreshBottomBtn();
        leftBtn.setOnClickListener(this);
        startTimeLayout.setOnClickListener(this);
        endTimeLayout.setOnClickListener(this);
        remindLayout.setOnClickListener(this);
        bottomBtn.setOnClickListener(this);
        rightBtn.setOnClickListener(this);
        setPublicLayout.setOnClickListener(this);
        backLogTitleView.addTextChangedListener(this);
        backLogRemarkView.addTextChangedListener(this);
    }

    /**
     * Counts trimmed text, so surrounding spaces are not shown in the counter even though the
     * filter counts them. For example, "  abc " in the title shows 3/500.
     */
    void refreshCountTipView() {
        int titleCurLeftCount = backLogTitleView.getText().toString().trim().length();
        int remarkCurLeftCount = backLogRemarkView.getText().toString().trim().length();
        titleCountTipView.setText(titleCurLeftCount + "/" + titleTotalCount);
        remarkCountTipView.setText(remarkCurLeftCount + "/" + remarkTotalCount);
    }

    void refreshRightBtn() {
        if (model == MODEL_DETAIL) {
            if (todo_assistant != 0 && todo_assistant != 4) {
                if (leaderPeople != null || (backLogTask != null && backLogTask.getCreateUserId() == currentUseId)) {
                    rightBtn.setVisibility(View.VISIBLE);
                } else {
                    rightBtn.setVisibility(View.GONE);
                }
            } else {
                rightBtn.setVisibility(View.GONE);
            }
        } else {
            rightBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Bottom button label and icon per mode. In detail mode it reflects completion, and tapping it
     * calls sign to flip that state. With no task loaded yet, it shows empty text and no icon.
     */
    void refreshBottomBtn() {
        if (model == MODEL_CREATE) {
            bottomText.setText(R.string.mx_new_backlog_compelte);
            bottomText.setTextColor(getResources().getColor(R.color.mx_create_backlog_bottom_btn_text_color));
            bottomIcon.setVisibility(View.GONE);
        } else if (model == MODEL_UPDATE) {
            bottomText.setText(R.string.mx_backlog_update_complete);
            bottomText.setTextColor(getResources().getColor(R.color.mx_create_backlog_bottom_btn_text_color));
            bottomIcon.setVisibility(View.GONE);
        } else if (model == MODEL_DETAIL) {
            if (backLogTask != null) {
                if (backLogTask.isCompleted()) {
                    bottomText.setText(R.string.mx_backlog_detail_complete_btn);
                    bottomText.setTextColor(getResources().getColor(R.color.mx_backlog_detail_complete_btn_text_color));
                    bottomIcon.setImageResource(R.drawable.mx_backlog_sign_todo);
                    bottomIcon.setVisibility(View.VISIBLE);
                } else {
                    bottomText.setText(R.string.mx_backlog_detail_no_complete_btn);
                    bottomText.setTextColor(getResources().getColor(R.color.mx_backlog_detail_no_complete_btn_text_color));
                    bottomIcon.setImageResource(R.drawable.mx_backlog_sign_done);
                    bottomIcon.setVisibility(View.VISIBLE);
                }
            } else {
                bottomText.setText("");
                bottomIcon.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the title from the mode, then replaces it with the leader-specific title when the
     * public row is visible and a leader person was found.
     */
    void refreshTitle() {
        if (model == MODEL_CREATE) {
            titleName.setText(R.string.mx_new_backlog_title);
        } else if (model == MODEL_DETAIL) {
            titleName.setText(R.string.mx_backlog_detail_title);
        } else if (model == MODEL_UPDATE) {
            titleName.setText(R.string.mx_common_edit);
        }
        if (setPublicLayout.getVisibility() == View.VISIBLE && leaderPeople != null) {
            titleName.setText(getString(R.string.mx_create_leader_backlog_title, leaderPeople.getName()));
        }
    }

    /**
     * Reads all extras into fields and resolves the current user and owner; called once from
     * onCreate before the views are filled.
     */
    private void handleIntent() {
        selectedCalendar = (Calendar) getIntent().getSerializableExtra(DEFAULT_CALENDAR_INTENT_KEY);
        model = getIntent().getIntExtra(SHOW_MODEL_INTENT_KEY, MODEL_CREATE);
        backLogTask = (BackLogTask) getIntent().getSerializableExtra(SHOW_BACKLOG_INTENT_KEY);
        personId = getIntent().getIntExtra(PERSON_ID_INTENT_KEY, -99);
        gtasksId = getIntent().getStringExtra(SHOW_BACKLOG_ID_INTENT_KEY);
        // java.util.Calendar months start at 0, hence the +1. setCreateStartTimeDefault subtracts
        // it again before building a date.
        if (selectedCalendar == null) {
            selectedCalendar = new Calendar();
            java.util.Calendar c = java.util.Calendar.getInstance();
            int year = c.get(java.util.Calendar.YEAR);
            int month = c.get(java.util.Calendar.MONTH) + 1;
            int day = c.get(java.util.Calendar.DATE);
            selectedCalendar.setYear(year);
            selectedCalendar.setMonth(month);
            selectedCalendar.setDay(day);
            selectedCalendar.setCurrentDay(true);
        }
        // currentUseId stays 0 when no user or identity is cached.
        UserAccount account = MXCacheManager.getInstance().getCurrentUser();
        if (account != null && account.getCurrentIdentity() != null) {
            currentUseId = account.getCurrentIdentity().getId();
        }
        // -99 makes the current user the owner. Another id loads that person from the cache and
        // shows the public/private row. The user's own id hides the row.
        if(personId == -99){
            personId = currentUseId;
        }else if(personId != currentUseId){
            leaderPeople = MXCacheEngine.getInstance(this).getCachePersonById(personId);
            setPublicLayout.setVisibility(View.VISIBLE);
        }else{
            setPublicLayout.setVisibility(View.GONE);
        }
        todo_assistant = getIntent().getIntExtra(TODO_ASSISTANT_INTENT_KEY, -1);
    }

    /**
     * Detail mode swaps the editors and counters for read-only text views; create and update do
     * the reverse.
     */
    void refreshInputView() {
        if (model == MODEL_DETAIL) {
            titleLayout.setVisibility(View.VISIBLE);
            titleTextView.setVisibility(View.VISIBLE);
            sourceTextView.setVisibility(View.VISIBLE);
            remarkTextView.setVisibility(View.VISIBLE);
            backLogRemarkView.setVisibility(View.GONE);
            backLogTitleView.setVisibility(View.GONE);
            titleCountTipView.setVisibility(View.GONE);
            remarkCountTipView.setVisibility(View.GONE);
        } else {
            titleLayout.setVisibility(View.GONE);
            titleTextView.setVisibility(View.GONE);
            sourceTextView.setVisibility(View.GONE);
            remarkTextView.setVisibility(View.GONE);
            backLogRemarkView.setVisibility(View.VISIBLE);
            backLogTitleView.setVisibility(View.VISIBLE);
            titleCountTipView.setVisibility(View.VISIBLE);
            remarkCountTipView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Default start is the next whole hour. For example, at 14:35 one hour is added, giving hour
     * 15, so the label reads the today string plus " 15:00". Only the hour is kept, so at 23:30
     * the hour becomes 0 and the text reads 0:00 on the same date.
     */
    private void setCreateStartTimeDefault() {
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.add(java.util.Calendar.HOUR_OF_DAY, 1);
        java.util.Calendar selectedDay = java.util.Calendar.getInstance();
        // Month minus 1 converts the bean's 1-based month back to java.util.Calendar's 0-based
        // month.
        selectedDay.set(selectedCalendar.getYear(), selectedCalendar.getMonth() - 1, selectedCalendar.getDay());
        // For today, the today label is shown but replaced with the real date before parsing,
        // because dataStrToTimestamp needs a date string. For other days, the date comes from
        // selectedCalendar.
        if (selectedCalendar.isCurrentDay()) {
            String todayDate = getString(R.string.mx_time_today) + " " + calendar.get(java.util.Calendar.HOUR_OF_DAY) + ":00";
            startTimeTextView.setText(todayDate);
            startTimeAt = String.valueOf(Common.dataStrToTimestamp(handleSelectedDateStr(todayDate)));
        } else {
            String startTime = Common.dateToStr(selectedDay.getTime()) + " " + calendar.get(java.util.Calendar.HOUR_OF_DAY) + ":00";
            startTimeTextView.setText(startTime);
            startTimeAt = String.valueOf(Common.dataStrToTimestamp(startTime));
        }
    }

    /**
     * Fills the read-only views and time fields from backLogTask. Stored times are multiplied by
     * 1000 before formatting, and a value of 0 means unset.
     */
    void setBackLogDetail() {
        titleTextView.setText(backLogTask.getTitle());
        sourceTextView.setText(getString(R.string.mx_backlog_list_item_source, backLogTask.getSource()));
        remarkTextView.setText(backLogTask.getRemark());
        long startTimeAt = backLogTask.getStartAt();
        // A task without a start gets the same next-hour default as create mode, so startTimeAt is
        // never left null here.
        if (startTimeAt == 0) {
            setCreateStartTimeDefault();
        } else {
            this.startTimeAt = String.valueOf(startTimeAt);
            String startTime = Common.timestampToDateStr(startTimeAt * 1000);
            startTimeTextView.setText(startTime);
        }
        long endTimeAt = backLogTask.getEndAt();
        // With no end time only the label changes; the endTimeAt field keeps whatever value it
        // already had.
        if (endTimeAt == 0) {
            endTimeTextView.setText(R.string.mx_new_backlog_no_end_time);
        } else {
            this.endTimeAt = String.valueOf(endTimeAt);
            String endTime = Common.timestampToDateStr(endTimeAt * 1000);
            endTimeTextView.setText(endTime);
        }
        List<Long> remindTimeAts = backLogTask.getRemindTimes();
        // Only the first reminder in the list is shown and kept; any others are ignored.
        if (remindTimeAts != null && !remindTimeAts.isEmpty()) {

            long remindAt = remindTimeAts.get(0);
            this.remindTimeAt = String.valueOf(remindAt);
            String remindTime = Common.timestampToDateStr(remindAt * 1000);
            remindTextView.setText(remindTime);
        } else {
            remindTextView.setText(R.string.mx_new_backlog_no_remind);
        }
    }

    /**
     * Time and public rows do nothing in detail mode, which keeps that mode read-only. The bottom
     * button creates, updates or toggles completion depending on the mode.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.trans_start_time_layout) {
            if (model == MODEL_DETAIL) {
                return;
            }
            showDateWheelDialog(FLAG_START);
        } else if (id == R.id.trans_confirm_layout) {
            if (model == MODEL_DETAIL) {
                return;
            }
            showDateWheelDialog(FLAG_END);
        } else if (id == R.id.trans_remind_layout) {
            if (model == MODEL_DETAIL) {
                return;
            }
            showDateWheelDialog(FLAG_REMIND);
        } else if (id == R.id.mx_backlog_bottom_btn) {
            if (model == MODEL_CREATE) {
                create();
            } else if (model == MODEL_UPDATE) {
                update();
            } else if (model == MODEL_DETAIL) {
                sign();
            }
        } else if (id == R.id.title_right_more) {
            showEditDialog();
        } else if (id == R.id.title_left_button) {
            handleBackEvent();
        }else if(id == R.id.chose_public_layout){
            if(model == MODEL_DETAIL){
                return;
            }
            showPublicDialog();
        }
    }

    /**
     * Leaving update mode discards unsaved edits by switching back to detail and repainting the
     * views and time fields from backLogTask. In any other mode the screen closes.
     */
    void handleBackEvent(){
        if (model == MODEL_UPDATE) {
            model = MODEL_DETAIL;
            refreshInputView();
            refreshBottomBtn();
            refreshRightBtn();
            setBackLogDetail();
        } else {
            finish();
        }
    }

    /**
     * System back follows the same path as the title bar's left button.
     */
    @Override
    public void onBackPressed() {
        handleBackEvent();
    }

    /**
     * The choice is matched by label text, not by index, so both labels must stay distinct. The
     * flag only reaches the service when leaderPeople is non-null.
     */
    void showPublicDialog() {
        MXDialog.Builder builder = new MXDialog.Builder(BackLogActivity.this);
        final List<String> optionLists = new ArrayList<String>();
        optionLists.add(getString(R.string.mx_backlog_is_public));
        optionLists.add(getString(R.string.mx_backlog_is_not_public));
        builder.setItems(optionLists.toArray(new String[optionLists.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (TextUtils.equals(optionLists.get(i), getString(R.string.mx_backlog_is_public))) {
                    isPublic = true;
                    setPublicTextView.setText(R.string.mx_backlog_is_public);
                } else if (TextUtils.equals(optionLists.get(i), getString(R.string.mx_backlog_is_not_public))) {
                    isPublic = false;
                    setPublicTextView.setText(R.string.mx_backlog_is_not_public);
                }
            }
        });
        builder.create();
        builder.show();
    }


    /**
     * Choosing edit copies the shown title and remark into the editors. model is set first because
     * every refresh call after it reads model. Delete asks for confirmation first.
     */
    void showEditDialog() {
        MXDialog.Builder builder = new MXDialog.Builder(BackLogActivity.this);
        final List<String> optionLists = new ArrayList<String>();
        optionLists.add(getString(R.string.mx_backlog_edit));
        optionLists.add(getString(R.string.mx_backlog_delete));
        builder.setItems(optionLists.toArray(new String[optionLists.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (TextUtils.equals(optionLists.get(i), getString(R.string.mx_backlog_edit))) {
                    model = MODEL_UPDATE;
                    String title = titleTextView.getText().toString().trim();
                    String remark = remarkTextView.getText().toString().trim();
                    // setText on the editors fires this activity's text watcher, so the counters
                    // update here as well as through the explicit refresh.
                    backLogTitleView.setText(title);
                    backLogRemarkView.setText(remark);
                    refreshInputView();
                    refreshBottomBtn();
                    refreshRightBtn();
                    refreshTitle();
                    refreshCountTipView();
                } else if (TextUtils.equals(optionLists.get(i), getString(R.string.mx_backlog_delete))) {
                    showDeleteWarnDialog();
                }
            }
        });
        builder.create();
        builder.show();
    }

    /**
     * Id from the intent; null makes requestTaskDetail return without a request, leaving the
     * detail views empty.
     */
    private String gtasksId = null;


    /**
     * Loads the task by gtasksId. On success it takes the first task of the result and repaints
     * details, the bottom button and the more button. A null result leaves the screen unchanged.
     */
    void requestTaskDetail() {
        if (gtasksId == null) {
            return;
        }
        BackLogService backLogService = new BackLogService();
        backLogService.queryBackLogDetail(gtasksId, new WBViewCallBack(this, true, getResources().getString(R.string.mx_warning_dialog_title), getResources().getString(R.string.mx_warning_dialog_in_progress)) {
            @Override
            public void success(Object o) {
                super.success(o);
                if (o == null) {
                    return;
                }
                BackLogBean backLogBean = (BackLogBean) o;
                backLogTask = backLogBean.getTasks().get(0);
                setBackLogDetail();
                refreshBottomBtn();
                refreshRightBtn();
            }

            @Override
            public void failure(MXError error) {
                super.failure(error);
            }
        });
    }

    /**
     * Sends the editor text and the current time strings for the loaded task. The owner id and
     * public flag go only when another person owns it. On success the screen returns to detail
     * mode and uses the returned object as backLogTask.
     */
    void update() {
        if (backLogTask == null) {
            return;
        }
        final String title = backLogTitleView.getText().toString().trim();
        final String remark = backLogRemarkView.getText().toString().trim();
        BackLogService backLogService = new BackLogService();
        backLogService.updateBackLog(String.valueOf(backLogTask.getId())
                , title
                , startTimeAt
                , endTimeAt
                , remindTimeAt
                , remark
                ,leaderPeople == null? null: String.valueOf(leaderPeople.getPersonID())
                ,leaderPeople == null? null: Boolean.valueOf(isPublic)
                , new WBViewCallBack(this, true, getResources().getString(R.string.mx_warning_dialog_title), getResources().getString(R.string.mx_warning_dialog_in_progress)) {
            @Override
            public void success(Object o) {
                super.success(o);
                model = MODEL_DETAIL;
                // The read-only views take the submitted strings, not fields from the returned
                // task, so they show exactly what was sent.
                titleTextView.setText(title);
                remarkTextView.setText(remark);
                backLogTask = (BackLogTask) o;
                refreshInputView();
                refreshBottomBtn();
                refreshRightBtn();
                refreshCountTipView();
                BackLogService.NEED_REFRESH = true;
            }

            @Override
            public void failure(MXError error) {
                super.failure(error);
            }
        });
    }

    /**
     * Flips completion: the request sends the opposite of the state captured before the call. The
     * local task and the button change only after the server reports success.
     */
    void sign() {

        if (backLogTask == null) {
            return;
        }
        final boolean status = backLogTask.isCompleted();
        BackLogService backLogService = new BackLogService();
        backLogService.signBackLog(String.valueOf(backLogTask.getId()), !status, new WBViewCallBack(this, true, getResources().getString(R.string.mx_warning_dialog_title), getResources().getString(R.string.mx_warning_dialog_in_progress)) {

            @Override
            public void success(Object o) {
                super.success(o);
                backLogTask.setCompleted(!status);
                refreshBottomBtn();
                BackLogService.NEED_REFRESH = true;
            }

            @Override
            public void failure(MXError error) {
                super.failure(error);
            }
        });
    }


    /**
     * Positive choice runs delete; the negative button gets no listener.
     */
    void showDeleteWarnDialog() {
        WBSysUtils.showSystemDialog(this,
                getString(R.string.mx_backlog_delete_warn_title),
                getString(R.string.mx_backlog_delete_warn_msg),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        delete();
                    }
                }, null, true);
    }

    /**
     * On success the list refresh flag is set and the screen closes without setting a result.
     */
    void delete() {
        if (backLogTask == null) {
            return;
        }
        BackLogService backLogService = new BackLogService();
        backLogService.deleteBackLog(String.valueOf(backLogTask.getId()), new WBViewCallBack(this, true, getResources().getString(R.string.mx_warning_dialog_title), getResources().getString(R.string.mx_warning_dialog_in_progress)) {

            @Override
            public void success(Object o) {
                super.success(o);
                BackLogService.NEED_REFRESH = true;
                finish();
            }

            @Override
            public void failure(MXError error) {
                super.failure(error);
            }
        });
    }

    /**
     * creatEnabel blocks a second submit while a create request is in flight. An empty title after
     * trimming shows a toast and sends nothing. The guard reopens on failure or on a non-null
     * success result, which also closes the screen.
     */
    void create() {
        if (!creatEnabel) {
            return;
        }
        String title = backLogTitleView.getText().toString().trim();
        String remark = backLogRemarkView.getText().toString().trim();
        if (TextUtils.isEmpty(title)) {
            WBSysUtils.toast(this,
                    getString(R.string.mx_new_backlog_title_is_empty_tip),
                    Toast.LENGTH_SHORT);
            return;
        }
        creatEnabel = false;
        BackLogService backLogService = new BackLogService();
        backLogService.addBackLog(title, startTimeAt, endTimeAt, remindTimeAt, remark
                ,leaderPeople == null? null: String.valueOf(leaderPeople.getPersonID())
                ,leaderPeople == null? null: Boolean.valueOf(isPublic)
                , new WBViewCallBack(this, true, getResources()
                .getString(R.string.mx_warning_dialog_title), getResources()
                .getString(R.string.mx_warning_dialog_in_progress)) {

            @Override
            public void success(Object o) {
                super.success(o);
                if (o == null) {
                    return;
                }
                BackLogService.NEED_REFRESH = true;
                creatEnabel = true;
                finish();
            }

            @Override
            public void failure(MXError error) {
                super.failure(error);
                creatEnabel = true;
            }
        });
    }

    /**
     * Builds a day wheel over getTimeRange and an hour wheel, both preset to today and the next
     * whole hour. On OK, the flag decides which field gets the picked "day hour" text and its
     * parsed timestamp.
     */
    void showDateWheelDialog(final int flag) {
        final BottomDialog dialog = new BottomDialog(this, R.style.ActionSheetDialogStyle);
        View contentView = LayoutInflater.from(this).inflate(R.layout.mx_date_hour_wheel_layout, null);
        final WheelView leftWheel = (WheelView) contentView.findViewById(R.id.mx_wv_left);
        final WheelView rightWheel = (WheelView) contentView.findViewById(R.id.mx_wv_right);
        ArrayList<String> leftList = Common.buildDays(this, getTimeRange());
        ArrayList<String> rightList = Common.buildNomalHourList();
        int curLeftIndex = leftList.indexOf(getString(R.string.mx_time_today));
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.add(java.util.Calendar.HOUR_OF_DAY, 1);
        // The hour label is built as "H:00" and must match an entry of the hour list to be found
        // by indexOf.
        int curRightIndex = rightList.indexOf(calendar.get(java.util.Calendar.HOUR_OF_DAY) + ":00");
        leftWheel.setItems(leftList, curLeftIndex);
        rightWheel.setItems(rightList, curRightIndex);
        TextView ok = (TextView) contentView.findViewById(R.id.tv_ok);
        TextView cancel = (TextView) contentView.findViewById(R.id.tv_cancel);
        TextView noRemind = (TextView) contentView.findViewById(R.id.tv_no_remind);
        // The no-remind option is only offered when editing the reminder; tapping it clears
        // remindTimeAt to null.
        if (flag == FLAG_REMIND) {
            noRemind.setVisibility(View.VISIBLE);
        } else {
            noRemind.setVisibility(View.GONE);
        }
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                String res = leftWheel.getSelectedItem() + " " + rightWheel.getSelectedItem();
                if (flag == FLAG_START) {
                    startTimeTextView.setText(res);
                    startTimeAt = String.valueOf(Common.dataStrToTimestamp(handleSelectedDateStr(res)));
                } else if (flag == FLAG_END) {
                    // End must be strictly after start. For example, start 15:00 and end 15:00
                    // gives equal timestamps, so a toast appears and endTimeAt is left as it was.
                    // The dialog is already dismissed at that point.
                    long timestamp = Common.dataStrToTimestamp(handleSelectedDateStr(res));
                    if (timestamp <= Long.parseLong(startTimeAt)) {
                        WBSysUtils.toast(BackLogActivity.this,
                                getString(R.string.mx_new_backlog_endAt_before_startAt_tip),
                                Toast.LENGTH_SHORT);
                        return;
                    }
                    endTimeAt = String.valueOf(timestamp);
                    endTimeTextView.setText(res);
                } else if (flag == FLAG_REMIND) {
                    // Reminder times are not checked against start or end.
                    remindTextView.setText(res);
                    remindTimeAt = String.valueOf(Common.dataStrToTimestamp(handleSelectedDateStr(res)));
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        noRemind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (flag == FLAG_REMIND) {
                    remindTextView.setText(R.string.mx_new_backlog_no_remind);
                    remindTimeAt = null;
                }
            }
        });
        if (dialog.isShowing()) {
            return;
        }
        dialog.setContentView(contentView);
        dialog.show();
    }

    /**
     * Swaps the today label for today's formatted date so the string can be parsed. For example,
     * the today label followed by " 15:00" becomes today's date followed by " 15:00"; any other
     * text is returned unchanged.
     */
    private String handleSelectedDateStr(String selectedStr) {
        if (selectedStr.contains(getString(R.string.mx_time_today))) {
            java.util.Calendar calendar = java.util.Calendar.getInstance();
            String dateStr = Common.dateToStr(calendar.getTime());
            return selectedStr.replace(getString(R.string.mx_time_today), dateStr);
        }
        return selectedStr;
    }

    /**
     * Window offered by the day wheel: from three months before now to nine months after, twelve
     * months in all.
     */
    private TimeRange getTimeRange() {
        java.util.Calendar rangeStart = java.util.Calendar.getInstance();
        rangeStart.add(java.util.Calendar.MONTH, -3);
        java.util.Calendar rangeEnd = java.util.Calendar.getInstance();
        rangeEnd.add(java.util.Calendar.MONTH, 9);
        TimeRange range = new TimeRange();
        range.setStart_time(rangeStart.getTime());
        range.setEnd_time(rangeEnd.getTime());
        return range;
    }

    /**
     * Guard for create: cleared when a create request starts, set again when it finishes.
     */
    boolean creatEnabel = true;

    /**
     * Stays 0 until handleIntent finds a cached identity. Compared with the task's creator in
     * refreshRightBtn and with personId in handleIntent.
     */
    private int currentUseId = 0;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Both editors share this watcher, so typing in either refreshes both counters.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        refreshCountTipView();
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
