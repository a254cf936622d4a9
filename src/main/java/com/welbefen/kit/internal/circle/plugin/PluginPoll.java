/*
 * Renders a poll attached to a circle message and lets the current user vote on it. `injectPlugin`
 * inflates the poll layout into the message's container and keeps its views, and `initPlugin` must
 * run after it to read the vote data and choose a panel. The rate panel (`showRate`) shows
 * per-option percentages, and the option panel (`showOption`) shows selectable rows and a vote
 * button. The shared `currentOptions` list carries the user's selection from row taps to `vote()`.
 * `vote()` sends the chosen indexes through `WBMessageService`, then stores the returned vote data
 * on the message and notifies the change listener.
 */
package com.welbefen.kit.internal.circle.plugin;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.circle.adapter.MessageChangeListener;
import com.welbefen.kit.internal.common.bean.circle.MessagePO;
import com.welbefen.kit.internal.common.bean.circle.WBVoteAttachmentPO;
import com.welbefen.kit.internal.common.bean.circle.WBVoteOptionPO;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.util.SystemDateUtils;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.core.service.WBMessageService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.ui.widget.MXDialog;
import com.welbefen.kit.utils.ThemeUtils;

import java.util.ArrayList;

/**
 * One instance drives one inflated poll view, and its view fields stay null until `injectPlugin`
 * has run.
 */
public class PluginPoll extends Plugin {
    /**
     * Records which of the two panels was last drawn: `RATE` for results, `OPTION` for selectable
     * options.
     */
    enum PanelType {
        RATE, OPTION
    }

    private String max_option_quantity;
    PanelType panelType;
    MessagePO message;
    /**
     * Starts as true and is overwritten from the attachment in `initPlugin`. When false, the link
     * to the results view is hidden and never gets a click listener.
     */
    boolean seeResult = true;
    ArrayList<WBVoteOptionPO> options;
    Button vote_modify;
    private TextView vote_count_title;
    TextView vote_time_title;
    TextView vote_title;
    TextView vote_count;
    TextView vote_countdown;
    LinearLayout vote_rate;
    LinearLayout vote_radio_group;
    Button vote_button;
    RelativeLayout vote_rate_layout;
    RelativeLayout vote_option_layout;
    TextView view_vote_result;
    ImageView mx_vote_v_line;
    /**
     * Options currently selected in the option panel. `showOption` seeds it from `selectedIndex`,
     * row taps add and remove entries, and `vote()` sends it.
     */
    ArrayList<WBVoteOptionPO> currentOptions;
    private String min_option_quantity;
    private boolean can_modify;
    private boolean has_voted;
    /**
     * Option indexes the user has already chosen, kept as strings so they can be compared with
     * `optionItem.getIndex() + ""`.
     */
    private String[] selectedIndex;
    /**
     * True only when both the minimum and the maximum option quantity are "1". Rows then act as a
     * radio group with a single selection, and otherwise as checkboxes.
     */
    private boolean isRadio = true;
    WBVoteAttachmentPO voteAttachement;
    public Context mContext;
    MessageChangeListener changeListener;


    WBMessageService messageService;
    int currentUserId;
    public View sub;

    /**
     * Reads the current identity id once, so the cache must already hold a current user when the
     * plugin is built.
     */
    public PluginPoll(Context ctx, MessageChangeListener changeListener) {
        this.mContext = ctx;
        this.changeListener = changeListener;
        messageService = new WBMessageService();
        currentUserId = MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity().getId();
    }

    @Override
    public void injectPlugin(View messageItem, RelativeLayout contianer) {
        sub = LayoutInflater.from(mContext).inflate(R.layout.mx_message_type_poll_item, null);
        vote_rate = (LinearLayout) sub.findViewById(R.id.vote_rate);
        vote_modify = (Button) sub.findViewById(R.id.vote_modify_button);
        vote_radio_group = (LinearLayout) sub.findViewById(R.id.vote_radio_group);
        vote_button = (Button) sub.findViewById(R.id.vote_button);
        vote_count_title = (TextView) sub.findViewById(R.id.vote_count_title);
        vote_count = (TextView) sub.findViewById(R.id.vote_count);
        vote_countdown = (TextView) sub.findViewById(R.id.vote_countdown);
        vote_time_title = (TextView) sub.findViewById(R.id.vote_time_title);
        vote_title = (TextView) sub.findViewById(R.id.vote_title);
        vote_rate_layout = (RelativeLayout) sub.findViewById(R.id.vote_rate_layout);
        vote_option_layout = (RelativeLayout) sub.findViewById(R.id.vote_option_layout);
        view_vote_result = (TextView) sub.findViewById(R.id.view_vote_result);
        mx_vote_v_line = (ImageView) sub.findViewById(R.id.mx_vote_v_line);
        contianer.addView(sub);
    }

    @Override
    public void initPlugin(MessagePO message, boolean isOw) {
        this.message = message;
        this.voteAttachement = message.getMessageItemPO().getVoteVO();
        if (voteAttachement == null) {
            return;
        }
        setButtonDrawable(vote_button, true);
        Resources resources = mContext.getResources();
        // Fills the `mx_ballot_count` format string with the number of users who voted, turned
        // into a string.
        String usersVoted = String.format(resources.getString(R.string.mx_ballot_count), voteAttachement.getUsers_voted() + "");
        vote_title.setText("#" + voteAttachement.getTitle() + "#");
        options = voteAttachement.getOptions();
        seeResult = voteAttachement.isSee_result();
        can_modify = voteAttachement.isCan_modify();
        has_voted = voteAttachement.isHas_voted();
        // A missing min or max quantity defaults to "1", so a poll with neither field becomes a
        // single-choice poll.
        min_option_quantity = voteAttachement.getMin_option_quantity() == null ? "1" : voteAttachement.getMin_option_quantity();
        max_option_quantity = voteAttachement.getMax_option_quantity() == null ? "1" : voteAttachement.getMax_option_quantity();
        String select_index = voteAttachement.getSelect_index();
        // A null selection leaves an empty array. For example, "1,3" becomes ["1","3"], and "2"
        // becomes ["2"].
        selectedIndex = new String[0];
        if (select_index != null) {
            if (select_index.contains(",")) {
                selectedIndex = select_index.split(",");
            } else {
                selectedIndex = new String[1];
                selectedIndex[0] = select_index;
            }
        }
        currentOptions = new ArrayList<WBVoteOptionPO>();
        if (TextUtils.equals(max_option_quantity, "1") && TextUtils.equals(min_option_quantity, "1")) {
            isRadio = true;
        } else {
            isRadio = false;
        }
        // is this vote poll expire
        if (checkOutDate()) {
            String end_date = voteAttachement.getEnd_date();
            String countdown = SystemDateUtils
                    .iso8601ToCustomerDate(end_date, "yyyy-M-d HH:mm:ss");
            // Started polls show the end date and the voter count. Polls not yet started show the
            // start date and the end date instead.
            if (isVoteBegin()) {
                vote_time_title.setText(resources
                        .getString(R.string.mx_vote_countdown));
                vote_countdown.setText(countdown);
                vote_count_title
                        .setText(resources.getString(R.string.mx_vote_number));
                vote_count.setText(usersVoted);
                if (has_voted) {
                    if (seeResult) {
                        // voted and not expired, see the voting results
                        showRate(options, false, false);
                    } else {
                        // voted option and not expired, but can't see the
                        // voting results
                        showOption(options, true, true);
                    }
                } else {
                    // not voted and not expired, show the options
                    showOption(options, true, false);
                }
            } else {
                String starup_date = voteAttachement.getStart_date();
                String start_date = SystemDateUtils
                        .iso8601ToCustomerDate(starup_date,
                                "yyyy-M-d HH:mm:ss");
                vote_time_title.setText(resources
                        .getString(R.string.mx_vote_startup));
                vote_countdown.setText(start_date);
                vote_count_title.setText(resources
                        .getString(R.string.mx_vote_countdown));
                vote_count.setText(countdown);
                // can't vote
                showOption(options, false, false);
            }
        } else {
            // voting results
            vote_time_title.setText(resources
                    .getString(R.string.mx_vote_countdown));
            vote_countdown.setText(R.string.mx_vote_countdown_closed);
            vote_count_title.setText(resources
                    .getString(R.string.mx_vote_number));
            vote_count.setText(usersVoted);
            vote_modify.setVisibility(View.GONE);
            showRate(options, true, false);
        }
        // Reopens the option panel in the not-voted state, so a tap on "modify" or "back" makes
        // the rows selectable again.
        vote_modify.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showOption(options, true, false);
            }
        });
        // current option result
        if (seeResult) {
            // Opens the results with `disModifyButton` true, which turns the modify button into a
            // "back" button.
            view_vote_result.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    showRate(options, false, true);
                }
            });
        }
    }

    /**
     * An enabled button gets the blue frame background and name-colour text, and a disabled one
     * gets the grey solid background and white text. The enabled state is set here too.
     */
    private void setButtonDrawable(Button button, boolean flag) {
        button.setEnabled(flag);
        if (flag) {
            int id = R.color.mx_text_circle_name_color;
            button.setBackground(mContext.getResources().getDrawable(
                    R.drawable.mx_btn_circle_blue_frame_normal));
            button.setTextColor(mContext.getResources().getColor(id));
        } else {
            int bgId = R.color.mx_semi_circle_stroke_color;

            button.setBackground(mContext.getResources().getDrawable(R.drawable.mx_btn_circle_grey_solid_bg));
            button.setTextColor(mContext.getResources().getColor(R.color.mx_white));
        }
    }

    /**
     * A missing start date counts as started. An unconvertible start date gives 0 from
     * `transTime2Long`, which also counts as started.
     */
    private boolean isVoteBegin() {
        long currentTimeMillis = System.currentTimeMillis();
        if (voteAttachement.getStart_date() == null) {
            return true;
        }
        long startTimeMillis = transTime2Long(voteAttachement.getStart_date());
        return currentTimeMillis >= startTimeMillis;
    }

    /**
     * Returns true while the poll is still open, meaning now is strictly before the end time.
     */
    private boolean checkOutDate() {
        long currentTimeMillis = System.currentTimeMillis();
        long endTimeMillis = transTime2Long(voteAttachement.getEnd_date());
        return currentTimeMillis < endTimeMillis;
    }

    /**
     * Formats the ISO-8601 string into "yyyy-M-d HH:mm:ss" and parses that back into milliseconds.
     * A null or empty formatted result gives 0.
     */
    private long transTime2Long(String date) {
        String end_date = date;
        String iso8601ToCustomerDate = SystemDateUtils.iso8601ToCustomerDate(
                end_date, "yyyy-M-d HH:mm:ss");
        long transTime2Long = (iso8601ToCustomerDate == null || "".equals(iso8601ToCustomerDate)) ? 0
                : SystemDateUtils.fromDateStringToLong(iso8601ToCustomerDate);
        return transTime2Long;
    }

    /**
     * `outOfdate` hides the modify button. Otherwise `disModifyButton` shows it as "back", and if
     * that is false too the label is "modify" or a disabled "voted" depending on `can_modify`.
     */
    public void showRate(ArrayList<WBVoteOptionPO> votedOptions,
                         boolean outOfdate, boolean disModifyButton) {
        panelType = PanelType.RATE;
        vote_option_layout.setVisibility(View.GONE);
        vote_rate_layout.setVisibility(View.VISIBLE);
        if (outOfdate) {
            // voted and expired
            vote_modify.setVisibility(View.GONE);
        } else {
            if (disModifyButton) {
                // view results
                vote_modify.setVisibility(View.VISIBLE);
                vote_modify.setText(R.string.mx_back);
                vote_modify.setEnabled(true);
                setButtonDrawable(vote_modify, true);
            } else {
                if (can_modify) {
                    vote_modify.setVisibility(View.VISIBLE);
                    vote_modify.setText(R.string.mx_vote_modify);
                    vote_modify.setEnabled(true);
                    setButtonDrawable(vote_modify, true);
                } else {
                    vote_modify.setVisibility(View.VISIBLE);
                    vote_modify.setText(R.string.mx_is_voted);
                    vote_modify.setEnabled(false);
                    setButtonDrawable(vote_modify, false);
                }
            }
        }
        // Rows are cleared before rebuilding, so calling this again does not stack duplicate bars.
        vote_rate.removeAllViews();
        // When nobody has voted, every option shows 0.0%, which avoids dividing by zero.
        int total_user_count = voteAttachement.getUsers_voted();
        if (votedOptions == null) {
            return;
        }
        for (int i = 0; i < votedOptions.size(); i++) {
            WBVoteOptionPO rateItem = votedOptions.get(i);
            View rateItemView = LayoutInflater.from(mContext).inflate(
                    R.layout.mx_common_progress_bar, null);
            String desc = rateItem.getName();
            double rate = 0;
            if (total_user_count != 0) {
                // Rounds to one decimal place. With 1 of 3 users: 1*100.0/3 = 33.33, times 10 is
                // 333.3, rounded to 333, divided by 10 gives 33.3.
                rate = Math.round(rateItem.getUsers_count() * 100.0
                        / total_user_count * 10) / 10.0;
            }
            TextView rate_desc = (TextView) rateItemView
                    .findViewById(R.id.option_desc);
            ProgressBar rateview = (ProgressBar) rateItemView
                    .findViewById(R.id.progress_bar);
            TextView rateview_count = (TextView) rateItemView
                    .findViewById(R.id.rate);
            // The bar takes the truncated whole percent (33.3 becomes 33), while the label keeps
            // the decimal.
            rateview.setProgress((int) rate);
            rate_desc.setText(desc);
            rateview_count.setText(rate + "%");
            vote_rate.addView(rateItemView);
        }
    }

    /**
     * `voteBegin` decides whether voting is possible at all. `hadVoted` locks the rows and turns
     * the button into a "modify" action.
     */
    public void showOption(final ArrayList<WBVoteOptionPO> options,
                           final boolean voteBegin, final boolean hadVoted) {
        panelType = PanelType.OPTION;
        vote_rate_layout.setVisibility(View.GONE);
        vote_option_layout.setVisibility(View.VISIBLE);
        vote_modify.setVisibility(View.GONE);
        // The selection is rebuilt from `selectedIndex` below, so reopening the panel preselects
        // the earlier vote and drops any unsaved taps.
        currentOptions.clear();
        if (voteBegin) {
            if (!seeResult) {
                mx_vote_v_line.setVisibility(View.INVISIBLE);
                view_vote_result.setVisibility(View.INVISIBLE);
            } else {
                mx_vote_v_line.setVisibility(View.VISIBLE);
                view_vote_result.setVisibility(View.VISIBLE);
            }
            // These button states are provisional, because the block after the row loop sets the
            // enabled state again from the selection size.
            if (hadVoted) {
                if (can_modify) {
                    setButtonDrawable(vote_button, true);
                    vote_button.setEnabled(true);
                    vote_button.setText(R.string.mx_vote_modify);
                } else {
                    setButtonDrawable(vote_button, false);
                    vote_button.setEnabled(false);
                    vote_button.setText(R.string.mx_is_voted);
                }
            } else {
                setButtonDrawable(vote_button, true);
                vote_button.setEnabled(true);
                vote_button.setText(R.string.mx_vote);
            }
        } else {
            mx_vote_v_line.setVisibility(View.INVISIBLE);
            view_vote_result.setVisibility(View.INVISIBLE);
            setButtonDrawable(vote_button, false);
            vote_button.setEnabled(false);
            vote_button.setText(R.string.mx_toast_vote_unStart);
        }
        // Old rows are removed so the tap listeners and tags always match the current `options`
        // list.
        vote_radio_group.removeAllViews();
        if (options == null) {
            return;
        }
        for (int j = 0; j < options.size(); j++) {
            WBVoteOptionPO optionItem = options.get(j);
            LinearLayout micButton = (LinearLayout) LayoutInflater
                    .from(mContext).inflate(
                            R.layout.mx_message_type_poll_radio_button_item,
                            null);
            ImageView imgRadio = (ImageView) micButton
                    .findViewById(R.id.mx_vote_option_img_radio);
            ImageView imgCheck = (ImageView) micButton
                    .findViewById(R.id.mx_vote_option_img_check);
            TextView btnText = (TextView) micButton
                    .findViewById(R.id.mx_vote_option_text);
            View divide = micButton.findViewById(R.id.divide);
            btnText.setText(optionItem.getName());
            // Every row starts unchecked, and only the icon that matches the poll type is visible.
            if (isRadio) {
                setPollSelectedImageDrawable(imgRadio, false);
                setPollSelectedImageDrawable(imgCheck, false);
                imgRadio.setVisibility(View.VISIBLE);
                imgCheck.setVisibility(View.GONE);
            } else {
                setPollSelectedImageDrawable(imgRadio, false);
                setPollSelectedImageDrawable(imgCheck, false);
                imgRadio.setVisibility(View.GONE);
                imgCheck.setVisibility(View.VISIBLE);
            }
            vote_radio_group.addView(micButton);
            // Marks rows whose index appears in the saved selection and adds those options to
            // `currentOptions`.
            if (ArraysContains(selectedIndex, optionItem.getIndex() + "")) {
                if (isRadio) {
                    setPollSelectedImageDrawable(imgRadio, true);
                    imgRadio.setVisibility(View.VISIBLE);
                    imgCheck.setVisibility(View.GONE);
                } else {
                    setPollSelectedImageDrawable(imgCheck, true);
                    imgRadio.setVisibility(View.GONE);
                    imgCheck.setVisibility(View.VISIBLE);
                }
                currentOptions.add(optionItem);
            }
            // The click handlers read the option back from this tag.
            micButton.setTag(optionItem);
        }
        // not voted and see the option
        if (!hadVoted) {
            // 可以选择投票选项
            setOptionClick(vote_radio_group, voteBegin);
        }
        // An empty selection always disables the button. A voted poll that cannot be modified also
        // stays disabled even with a selection.
        if (currentOptions.size() == 0) {
            setButtonDrawable(vote_button, false);
            vote_button.setEnabled(false);
        } else {
            if (hadVoted && !can_modify) {
                setButtonDrawable(vote_button, false);
                vote_button.setEnabled(false);
            } else {
                setButtonDrawable(vote_button, true);
                vote_button.setEnabled(true);
            }
        }

        vote_button.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // After voting, the button redraws the panel as editable. Before voting, it
                // submits the current selection.
                if (hadVoted) {
                    showOption(options, voteBegin, false);
                } else {
                    vote();
                }
            }
        });
    }

    /**
     * The checked drawable is tinted with the theme colour using SRC_IN, while the unchecked
     * drawable is shown as loaded.
     */
    private void setPollSelectedImageDrawable(ImageView view, boolean isChecked) {
        if (isChecked) {
            Drawable checkDrawable = mContext.getResources().getDrawable(R.drawable.mx_task_status_checkbox_bg_complete);
            checkDrawable.setColorFilter(ThemeUtils.currentColor(mContext),
                    PorterDuff.Mode.SRC_IN);
            view.setImageDrawable(checkDrawable);
        } else {
            Drawable checkDrawable = mContext.getResources().getDrawable(R.drawable.mx_task_status_checkbox_bg);
            view.setImageDrawable(checkDrawable);
        }
    }

    /**
     * Attaches a toggle listener to each row currently in the group, so it must run after the rows
     * have been added.
     */
    private void setOptionClick(final LinearLayout layoutRadioGroup,
                                final boolean voteBegin) {
        for (int i = 0; i < layoutRadioGroup.getChildCount(); i++) {
            View child = layoutRadioGroup.getChildAt(i);
            child.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Guards rows of a poll that has not started: the tap only shows a toast and
                    // the selection stays unchanged.
                    if (!voteBegin) {
                        WBSysUtils.toast(
                                mContext,
                                mContext.getResources().getString(
                                        R.string.mx_toast_vote_unStart),
                                Toast.LENGTH_SHORT);
                        return;
                    }
                    // In radio mode the previous choice is unchecked before the new one is set, so
                    // `currentOptions` holds at most one entry.
                    if (isRadio) {
                        if (currentOptions.size() != 0) {
                            WBVoteOptionPO optionPO = currentOptions.get(0);
                            int index = optionPO.getIndex();
                            currentOptions.clear();
                            // Finds the previously selected row by the option's index, which
                            // relies on option indexes matching child positions in the group.
                            LinearLayout old = (LinearLayout) layoutRadioGroup
                                    .getChildAt(index);
                            ImageView radio = (ImageView) old
                                    .findViewById(R.id.mx_vote_option_img_radio);
                            setPollSelectedImageDrawable(radio, false);
                        }
                        WBVoteOptionPO optionPO = (WBVoteOptionPO) v.getTag();
                        currentOptions.add(optionPO);
                        ImageView radio = (ImageView) v
                                .findViewById(R.id.mx_vote_option_img_radio);
                        setPollSelectedImageDrawable(radio, true);
                    } else {
                        // In checkbox mode a tap on a selected row removes it, and a tap on any
                        // other row adds it unless the maximum is reached.
                        ImageView check = (ImageView) v
                                .findViewById(R.id.mx_vote_option_img_check);
                        WBVoteOptionPO optionPO = (WBVoteOptionPO) v.getTag();
                        if (currentOptions.contains(optionPO)) {
                            currentOptions.remove(optionPO);
                            setPollSelectedImageDrawable(check, false);
                        } else {
                            // A max of "0" or the "no limit" string skips the cap. With max "2"
                            // and two rows already chosen, a third tap only shows the limit toast.
                            if (!TextUtils.equals("0", max_option_quantity)
                                    && !TextUtils.equals(
                                    mContext.getResources().getString(
                                            R.string.mx_poll_option_no_limit),
                                    max_option_quantity)
                                    && currentOptions.size() >= Integer
                                    .parseInt(max_option_quantity)) {
                                WBSysUtils.toast(mContext, String.format(
                                        mContext.getResources().getString(
                                                R.string.mx_toast_max_limit_count),
                                        max_option_quantity), Toast.LENGTH_SHORT);
                            } else {
                                currentOptions.add(optionPO);
                                setPollSelectedImageDrawable(check, true);
                            }
                        }
                    }

                    // The button stays enabled only while at least one option is selected.
                    if (currentOptions.isEmpty()) {
                        setButtonDrawable(vote_button, false);
                        vote_button.setEnabled(false);
                    } else {
                        setButtonDrawable(vote_button, true);
                        vote_button.setEnabled(true);
                    }
                }

            });
        }
    }

    /**
     * Builds a confirmation dialog where OK dismisses it and submits the vote, and Cancel only
     * dismisses it.
     */
    private void prompt() {
        MXDialog.Builder builder = new MXDialog.Builder(mContext);
        builder.setTitle(mContext.getResources().getString(
                R.string.mx_prompt_info));
        builder.setMessage(R.string.mx_can_not_modify);
        builder.setPositiveButton(R.string.mx_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                vote();
            }
        });
        builder.setNegativeButton(R.string.mx_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Compares with `TextUtils.equals`, so null entries and null targets do not throw.
     */
    private boolean ArraysContains(String[] array, String string) {
        for (String temp : array) {
            if (TextUtils.equals(temp, string)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks run in order: the poll must still be open, then at least one option must be selected,
     * then the minimum count must be met.
     */
    public void vote() {
        if (!checkOutDate()) {
            WBSysUtils.toast(mContext, mContext.getResources().getString(
                    R.string.mx_toast_vote_expired), Toast.LENGTH_SHORT);
            return;
        }
        if (currentOptions.size() == 0) {
            WBSysUtils.toast(mContext, mContext.getResources().getString(
                    R.string.mx_toast_vote_select_needed), Toast.LENGTH_SHORT);
            return;
        }
        // A min of "0" or the "no limit" string accepts any non-empty selection. With min "2" and
        // one option chosen, the min-limit toast is shown instead.
        if (TextUtils.equals("0", min_option_quantity)
                || TextUtils.equals(
                mContext.getResources().getString(
                        R.string.mx_poll_option_no_limit),
                min_option_quantity)
                || currentOptions.size() >= Integer.parseInt(min_option_quantity)) {
            WBVoteAttachmentPO voteVO = message.getMessageItemPO().getVoteVO();
            StringBuilder sb = new StringBuilder();
            // Indexes are joined with a trailing comma, so options 1 and 3 are sent as "1,3,".
            for (WBVoteOptionPO po : currentOptions) {
                sb.append(po.getIndex()).append(",");
            }
            // `has_voted` is passed along so the service call knows whether this replaces an
            // earlier vote.
            messageService.vote(voteVO.getApi_url(), sb.toString(), has_voted, new WBViewCallBack(
                    mContext,
                    true,
                    mContext.getResources().getString(R.string.mx_warning_dialog_title),
                    mContext.getResources().getString(R.string.mx_warning_dialog_in_progress)) {
                @Override
                public void success(Object data) {
                    super.success(data);
                    String msg = null;
                    if (data instanceof WBVoteAttachmentPO) {
                        // Only a returned `WBVoteAttachmentPO` replaces the message's vote data
                        // and triggers the change listener. Any other result leaves `msg` null.
                        PluginPoll.this.message.getMessageItemPO().setVoteVO(((WBVoteAttachmentPO) data));
                        changeListener.messageDataChange(PluginPoll.this.message);
                        msg = mContext.getResources().getString(R.string.mx_toast_vote_success);
                    }
                    WBSysUtils.toast(mContext, msg, Toast.LENGTH_SHORT);
                }

                @Override
                public void failure(MXError error) {
                    super.failure(error);
                }
            });
        } else {
            String format = String.format(mContext.getResources().getString(R.string.mx_toast_min_limit_count), min_option_quantity);
            WBSysUtils.toast(mContext, format, Toast.LENGTH_SHORT);
        }
    }

}
