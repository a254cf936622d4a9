/*
 * Builds an event message on top of the base new-message screen: it adds a form for subject,
 * location, body and three date-hour pickers (start, end and sign-up deadline), checks them,
 * uploads attachments and then asks the service to create the message. Each picker callback stores
 * three forms of its time: the shown text, a plain string used for comparisons, and an ISO 8601
 * string that is sent. Sending runs in two stages. commit picks the group id and starts the
 * attachment upload, and uploadAttachSuccess reads that id and makes the create call.
 * checkElementsOrTime is the validation hook this class overrides.
 */
package com.welbefen.kit.internal.circle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.WBPersonPO;
import com.welbefen.kit.internal.common.util.SystemDateUtils;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.common.view.wheel.WheelUtils;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.ui.widget.skin.MXThemeSwitch;
import com.welbefen.kit.utils.logutils.MXLog;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 用于创建活动消息的UI以及相关的处理。
 * 
 */
public class NewMessageActionActivity extends NewMessageActivity implements AtpersonListener {

    // principal element group

    /* 活动的主题 */
    EditText action_theme;

    /* 活动发生的地点 */
    EditText action_location;

    /* 活动的正文 */
    EditText action_content;

    /* 活动开始，显示用 */
    TextView action_start;

    /* 活动结束，显示用 */
    TextView action_end;

    /* 活动的截止时间，显示用 */
    TextView action_confirm;

    /* 开始时间，提交以及日期比较用 */
    String action_start_date;

    /* 结束时间，提交以及日期比较用 */
    String action_end_date;

    /* 截止时间，提交以及日期比较用 */
    String action_confirm_date;

    /**
     * ISO 8601 forms of the picked times, passed to createActivityMessage. Each stays null until
     * its picker is used, and checkElements treats null or blank as not yet chosen.
     */
    String iso8601_action_start_date;

    String iso8601_action_end_date;

    String iso8601_action_confirm_date;

    /* the group id when sending message */
    private int groupID = -1;

    /* the flag when sending message */
    private boolean forwardable = true;

    /**
     * Adds the event form to the base screen's plugin container, then wires the share switch and
     * the three time rows. The rows share one click listener.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set the title bar view, include the back button and title display
        // name.
        titeName.setText(title);
        leftButton.setVisibility(View.VISIBLE);
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setText(R.string.mx_send);

        RelativeLayout mPlugin_Layout = (RelativeLayout) baseView.findViewById(R.id.plugin);

        // The form is inflated with no parent and then added to the plugin layout, so the root
        // layout_ attributes from the XML are not applied at inflate time.
        final View action_view = LayoutInflater.from(this).inflate(R.layout.mx_new_message_sub_action, null);
        mPlugin_Layout.addView(action_view);

        // 找到创建活动消息所需要的UI元素
        action_theme = (EditText) findViewById(R.id.action_theme);
        action_location = (EditText) findViewById(R.id.action_location);
        action_content = (EditText) findViewById(R.id.action_content);

        final RelativeLayout start_item = (RelativeLayout) action_view.findViewById(R.id.action_start_item);
        action_start = (TextView) start_item.findViewById(R.id.action_start);
        final RelativeLayout end_item = (RelativeLayout) action_view.findViewById(R.id.action_end_item);
        action_end = (TextView) end_item.findViewById(R.id.action_end);
        final RelativeLayout confirm_item = (RelativeLayout) action_view.findViewById(R.id.action_confirm_item);
        action_confirm = (TextView) confirm_item.findViewById(R.id.action_confirm);

        final MXThemeSwitch aSwitch_mx_allow_share_action = (MXThemeSwitch) this.findViewById(R.id.switch_mx_allow_share);
        // forwardable starts as true and then follows this switch. Its current value goes out with
        // the create request.
        aSwitch_mx_allow_share_action.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                forwardable = isChecked;
            }
        });

        // add the listener for the date picker used for the activity start
        // time.
        start_item.setOnClickListener(onclickListener);
        // add the listener for the date picker used for the activity end time.
        end_item.setOnClickListener(onclickListener);

        // add the listener for the date picker used for the activity confirm
        // time.
        confirm_item.setOnClickListener(onclickListener);

        // Registering as the at-person listener sends picked people to onAtPerson, which writes
        // them into the body text. The bottom bar's own @ button is hidden.
        super.registerAtPersonListener(this);
        this.new_message_bottombar.hideAtButton();
    }

    /**
     * One listener serves all three rows and branches on the clicked view's id. Each branch opens
     * the same date-hour wheel, and its callback fills that row's display, plain and ISO fields.
     */
    View.OnClickListener onclickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            int id = view.getId();
            // handle the click event of the start time input.
            if (id == R.id.action_start_item) {
                WheelUtils.showDateHourWheel(NewMessageActionActivity.this, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The wheel returns the picked text in the view tag, and the label shows
                        // it unchanged. replaceToday then rewrites the stored copy for parsing.
                        // ":00" adds the seconds that the y-m-d-h-m-s format expects before the
                        // ISO conversion.
                        action_start_date = (String) view.getTag();
                        action_start.setText(action_start_date);
                        action_start_date = WheelUtils.replaceToday(NewMessageActionActivity.this, action_start_date);
                        iso8601_action_start_date = SystemDateUtils.dateStringToiso8601(getString(R.string.mx_date_format_y_m_d_h_m_s),
                                action_start_date + ":00");
                    }
                }, null);

            // handle the click event of the end time input.
            } else if (id == R.id.action_end_item) {
                WheelUtils.showDateHourWheel(NewMessageActionActivity.this, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Same steps as the start picker, applied to the end-time fields.
                        action_end_date = (String) view.getTag();
                        action_end.setText(action_end_date);
                        action_end_date = WheelUtils.replaceToday(NewMessageActionActivity.this, action_end_date);
                        iso8601_action_end_date = SystemDateUtils.dateStringToiso8601(getString(R.string.mx_date_format_y_m_d_h_m_s),
                                action_end_date + ":00");
                    }
                }, null);

            // handle the click event of the confirm time input.
            } else if (id == R.id.action_confirm_item) {
                WheelUtils.showDateHourWheel(NewMessageActionActivity.this, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Same steps as the start picker, applied to the deadline fields.
                        action_confirm_date = (String) view.getTag();
                        action_confirm.setText(action_confirm_date);
                        action_confirm_date = WheelUtils.replaceToday(NewMessageActionActivity.this, action_confirm_date);
                        iso8601_action_confirm_date = SystemDateUtils.dateStringToiso8601(
                                getString(R.string.mx_date_format_y_m_d_h_m_s), action_confirm_date + ":00");
                    }
                }, null);
            }
        }
    };

    @Override
    public void commit() {

        commitReady();
    }

    /**
     * The chosen group is used only when selection is required and a group has been picked;
     * otherwise defaultGroupID is used. This has to happen before the upload, because
     * uploadAttachSuccess sends whatever groupID holds.
     */
    protected void commitReady() {

        // copy the selected group id to groupID.
        if (this.isNeedGroupSelected && this.selectedGroup != null)
            groupID = this.selectedGroup.getId();
        else
            groupID = this.defaultGroupID;

        // Starts the attachment upload. The message itself is created later, in
        // uploadAttachSuccess.
        uploadAttach(false);

    }

    @Override
    protected boolean checkElementsOrTime() {

        // Because && short-circuits, checkTime runs only after checkElements has confirmed that
        // all three times were picked. This keeps it from parsing unset strings.
        if (checkElements() && checkTime()) {
            return true;
        }
        return false;
    }

    /**
     * 检查输入的活动信息
     * 
     * @return 当主题、开始/结束/截止时间或地点有一个为空时，返回false ; 否则 true;
     */
    private boolean checkElements() {
        // Checks run in a fixed order, so only the first missing item gets a toast. The body text
        // is not required.
        String action_theme_text = action_theme.getText().toString();
        if (action_theme_text == null || action_theme_text.trim().length() == 0) {
            WBSysUtils.toast(this, R.string.mx_toast_activity_subject_input, Toast.LENGTH_SHORT);
            return false;
        }

        if (iso8601_action_start_date == null || iso8601_action_start_date.trim().length() == 0) {
            WBSysUtils.toast(this, R.string.mx_toast_activity_start_time_select, Toast.LENGTH_SHORT);
            return false;
        }

        if (iso8601_action_end_date == null || iso8601_action_end_date.trim().length() == 0) {
            WBSysUtils.toast(this, R.string.mx_toast_activity_end_time_select, Toast.LENGTH_SHORT);
            return false;
        }

        if (iso8601_action_confirm_date == null || iso8601_action_confirm_date.trim().length() == 0) {
            WBSysUtils.toast(this, R.string.mx_toast_activity_stop_time_select, Toast.LENGTH_SHORT);
            return false;
        }

        String action_location_text = action_location.getText().toString();
        if (action_location_text == null || action_location_text.trim().length() == 0) {
            WBSysUtils.toast(this, R.string.mx_toast_activity_address_input, Toast.LENGTH_SHORT);
            return false;
        }

        return true;
    }

    /**
     * 检查输入的时间
     * 
     * @return 当开始时间不早于结束时间，或截止时间晚于开始时间时 返回false,否则 true
     */
    private boolean checkTime() {
        // Parses the plain strings, which use the hour-minute format without the added seconds.
        SimpleDateFormat formatter = new SimpleDateFormat(getString(R.string.mx_date_format_y_m_d_h_m));
        // 比较时间
        try {
            // The start must be strictly earlier than the end. If both are the same minute, equals
            // is true and the check fails.
            if (formatter.parse(action_start_date).after(formatter.parse(action_end_date))
                    || formatter.parse(action_start_date).equals(formatter.parse(action_end_date))) {
                WBSysUtils.toast(this, this.getResources().getString(R.string.mx_toast_start_time_late_than_end_time_warnning),
                        Toast.LENGTH_SHORT);
                return false;
            } else if (formatter.parse(action_confirm_date).after(formatter.parse(action_start_date))) {
                WBSysUtils.toast(this, this.getResources().getString(R.string.mx_toast_stop_time_late_than_start_time_warnning),
                        Toast.LENGTH_SHORT);
                return false;
            }

        } catch (ParseException e) {
            // An unparsable time is logged and counted as invalid, without a toast.
            MXLog.e(this.getClass().getSimpleName(), e.getMessage(), e);
            return false;
        }

        return true;
    }

    /**
     * Only forwards the attachment list to the base class's uploadAttachSuccess handling.
     */
    public void formatUploadAttach(ArrayList<String> attaches) {
        super.uploadAttachSuccess(attaches);
    }

    @Override
    public void uploadAttachSuccess(ArrayList<String> attaches) {
        // Taken before the base handling and the create request, so the reported duration covers
        // both and ends when success runs.
        final long beforeTime = System.currentTimeMillis();
        formatUploadAttach(attaches);

        String action_content_text = action_content.getText().toString();
        String action_theme_text = action_theme.getText().toString();
        String action_location_text = action_location.getText().toString();

        // Sends the subject, location, body, the three ISO times, the uploaded attachments,
        // selectedTopics and the share flag. The callback is given the warning title and
        // in-progress text.
        service.createActivityMessage(groupID, action_theme_text, action_location_text, action_content_text, iso8601_action_start_date,
                iso8601_action_end_date, iso8601_action_confirm_date, attaches, selectedTopics, forwardable, new WBViewCallBack(this, true,
                        getResources().getString(R.string.mx_warning_dialog_title), getResources().getString(R.string.mx_warning_dialog_in_progress))
                {

                    @Override
                    public void success(Object result) {
                        long afterTime = System.currentTimeMillis();
                        HashMap<String, String> args = new HashMap<String, String>();
                        // Reports a send-duration event with an empty argument map, using the
                        // millisecond gap between the two timestamps.
                        MXKit.getInstance().callBackCountDurationEvent(context, "mx_circles_event_send", args,
                                SystemDateUtils.msecDiffer(Long.valueOf(afterTime), Long.valueOf(beforeTime)));
                        WBSysUtils.toast(NewMessageActionActivity.this, R.string.mx_message_create_complete_toast_action, Toast.LENGTH_SHORT);
                        storeSelectedGroup();
                        Intent returnData = new Intent();
                        // The result is cast to a list, and its first element is returned to the
                        // caller as the "messagePO" extra with RESULT_OK.
                        returnData.putExtra("messagePO", (Serializable) ((ArrayList<?>) result).get(0));
                        setResult(Activity.RESULT_OK, returnData);
                        finish();
                        // Runs after finish() is called in the same callback.
                        updateFileComplete();
                    }

                    @Override
                    public void failure(MXError error) {
                        // Leaves failure handling entirely to WBViewCallBack.
                        super.failure(error);
                    }

                });
    }

    @Override
    public void onAtPerson(List<WBPersonPO> wdatas) {
        // Builds one string with a leading space before each "@name" and a final space; people A
        // and B give " @A @B ". It is inserted at the cursor when the cursor is inside the text,
        // otherwise appended, which gives the same result when the cursor is at the end or
        // selectionStart is -1.
        int selectionStart = action_content.getSelectionStart();
        Editable editable = action_content.getEditableText();
        String at = "";
        for (WBPersonPO item : wdatas) {
            at = at + " @" + item.getName();
        }
        at = at + " ";
        if (selectionStart >= 0 && selectionStart < editable.length()) {
            editable.insert(selectionStart, at);
        } else {
            editable.append(at);
        }
    }
}
