/*
 * Builds the poll form inside the base new-message screen and collects the question, the option
 * fields, the choice limit and the closing time. Pressing send runs checkElementsOrTime, and then
 * commit chooses the circle. The vote is created in uploadAttachSuccess after the attachments are
 * uploaded. A successful create returns the new message under "messagePO" with RESULT_OK.
 */
package com.welbefen.kit.internal.circle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.util.SystemDateUtils;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.common.view.wheel.WheelUtils;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.ui.widget.skin.MXThemeSwitch;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A new poll: its question, two options or more, how many may be chosen, when it closes,
 * whether a vote may be changed and whether results show before voting.
 */
public class NewMessagePollActivity extends NewMessageActivity {

    private EditText pollTitle;

    /**
     * Holds only EditText children; options() and addOption depend on that.
     */
    private LinearLayout optionsLayout;

    private TextView maxView;

    private TextView endView;

    private CheckBox canModify;

    private CheckBox seeResult;

    /** "0" is no limit. */
    private String maxOptions = "0";

    /**
     * Stays null until a closing time is picked from the wheel, and checkElementsOrTime refuses to
     * send until then.
     */
    private String iso8601EndDate;

    /**
     * Set in commit just before the upload; -1 is never sent.
     */
    private int groupID = -1;

    /**
     * Stays true when the layout has no share switch.
     */
    private boolean forwardable = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titeName.setText(title);
        leftButton.setVisibility(View.VISIBLE);
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setText(R.string.mx_send);
        RelativeLayout plugin = (RelativeLayout) baseView.findViewById(R.id.plugin);
        View pollView = LayoutInflater.from(this).inflate(R.layout.mx_new_message_sub_poll, null);
        plugin.addView(pollView);
        pollTitle = (EditText) pollView.findViewById(R.id.poll_title);
        optionsLayout = (LinearLayout) pollView.findViewById(R.id.poll_options);
        maxView = (TextView) pollView.findViewById(R.id.poll_max);
        endView = (TextView) pollView.findViewById(R.id.poll_end);
        canModify = (CheckBox) pollView.findViewById(R.id.poll_can_modify);
        seeResult = (CheckBox) pollView.findViewById(R.id.poll_see_result);
        // The poll starts with two fields, which is the minimum checkElementsOrTime accepts.
        addOption();
        addOption();
        // Matches the initial maxOptions of "0".
        maxView.setText(R.string.mx_poll_option_no_limit);
        pollView.findViewById(R.id.poll_add_option).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addOption();
            }
        });
        pollView.findViewById(R.id.poll_max_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseMax();
            }
        });
        pollView.findViewById(R.id.poll_end_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WheelUtils.showDateHourWheel(NewMessagePollActivity.this, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The wheel hands back its choice as the view's tag. The raw text is shown
                        // first, and only then converted for sending.
                        String picked = (String) view.getTag();
                        endView.setText(picked);
                        picked = WheelUtils.replaceToday(NewMessagePollActivity.this, picked);
                        // ":00" is appended so the text carries seconds for the pattern it is
                        // parsed with.
                        iso8601EndDate = SystemDateUtils.dateStringToiso8601(getString(R.string.mx_date_format_y_m_d_h_m_s),
                                picked + ":00");
                    }
                }, null);
            }
        });
        MXThemeSwitch allowShare = (MXThemeSwitch) findViewById(R.id.switch_mx_allow_share);
        if (allowShare != null) {
            allowShare.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    forwardable = isChecked;
                }
            });
        }
        new_message_bottombar.hideAtButton();
    }

    private void addOption() {
        EditText option = new EditText(this);
        option.setSingleLine(true);
        // The hint number is the field count plus one at the moment of adding, so the fields read
        // 1, 2, 3 in order.
        option.setHint(String.format(getString(R.string.mx_new_poll_option_hint), optionsLayout.getChildCount() + 1));
        optionsLayout.addView(option, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Options in field order, trimmed, with blank fields skipped. Three fields with one left blank
     * give two options.
     */
    private List<String> options() {
        List<String> options = new ArrayList<String>();
        for (int i = 0; i < optionsLayout.getChildCount(); i++) {
            String text = ((EditText) optionsLayout.getChildAt(i)).getText().toString().trim();
            if (text.length() > 0) {
                options.add(text);
            }
        }
        return options;
    }

    /**
     * No limit, or 1 up to the number of options filled in.
     */
    private void chooseMax() {
        List<String> choices = new ArrayList<String>();
        choices.add(getString(R.string.mx_poll_option_no_limit));
        // At least "1" is offered even when no option is filled in. With three filled, the choices
        // are no limit, 1, 2 and 3.
        for (int i = 1; i <= Math.max(options().size(), 1); i++) {
            choices.add(String.valueOf(i));
        }
        new SelectOptionNumDialog(this, getString(R.string.mx_new_poll_max), choices,
                new SelectOptionNumDialog.OptionClickListener() {
                    @Override
                    public void selectOption(SelectOptionNumDialog dialog, String option) {
                        // The choice is recognised by comparing it with the no-limit label, which
                        // maps it back to "0".
                        boolean noLimit = option.equals(getString(R.string.mx_poll_option_no_limit));
                        maxOptions = noLimit ? "0" : option;
                        maxView.setText(option);
                        dialog.dismiss();
                    }
                }).show();
    }

    @Override
    protected boolean checkElementsOrTime() {
        // The checks run in order (question, at least two non-blank options, closing time), and
        // only the first failure is toasted.
        if (pollTitle.getText().toString().trim().length() == 0) {
            WBSysUtils.toast(this, R.string.mx_toast_poll_title_needed, Toast.LENGTH_SHORT);
            return false;
        }
        if (options().size() < 2) {
            WBSysUtils.toast(this, R.string.mx_toast_poll_options_needed, Toast.LENGTH_SHORT);
            return false;
        }
        if (iso8601EndDate == null || iso8601EndDate.length() == 0) {
            WBSysUtils.toast(this, R.string.mx_toast_poll_end_needed, Toast.LENGTH_SHORT);
            return false;
        }
        return true;
    }

    @Override
    public void commit() {
        // The chosen circle is used only when one is required and selected; otherwise the default
        // circle is used.
        if (isNeedGroupSelected && selectedGroup != null) {
            groupID = selectedGroup.getId();
        } else {
            groupID = defaultGroupID;
        }
        uploadAttach(false);
    }

    @Override
    public void uploadAttachSuccess(ArrayList<String> attaches) {
        // The base class handles the upload result before the vote is built from the same attaches
        // list.
        super.uploadAttachSuccess(attaches);
        String question = pollTitle.getText().toString().trim();
        // The current time, in ISO 8601, is sent as the opening time.
        String now = SystemDateUtils.dateLongToiso8601(System.currentTimeMillis());
        // The question text is passed twice. The options are copied into a new list.
        service.createVoteMessage(this, groupID, question, question, new ArrayList<String>(options()), maxOptions, "1",
                canModify.isChecked(), seeResult.isChecked(), now, iso8601EndDate, attaches, selectedTopics, forwardable,
                new WBViewCallBack(this, true, getString(R.string.mx_warning_dialog_title),
                        getString(R.string.mx_warning_dialog_in_progress)) {
                    @Override
                    public void success(Object result) {
                        WBSysUtils.toast(NewMessagePollActivity.this, R.string.mx_message_create_complete_toast_poll,
                                Toast.LENGTH_SHORT);
                        storeSelectedGroup();
                        Intent returnData = new Intent();
                        // The new message is handed back only when the result is a non-empty list.
                        if (result instanceof List && !((List<?>) result).isEmpty()) {
                            returnData.putExtra("messagePO", (Serializable) ((List<?>) result).get(0));
                        }
                        setResult(Activity.RESULT_OK, returnData);
                        finish();
                        updateFileComplete();
                    }
                });
    }
}
