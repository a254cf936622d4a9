/*
 * Renders an activity attachment inside a message row. injectPlugin inflates the layout once,
 * keeps its child views in fields and adds it to the given container. initPlugin must come after
 * it and may run many times on the same views as rows are reused. Each bind writes the title, time
 * range, location, description and confirm deadline. When responses exist, it then picks the
 * answer button's text and style from the user's membership, the confirm deadline and the schedule
 * status, and shows the yes, maybe and no counts.
 */
package com.welbefen.kit.internal.circle.plugin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.circle.ActionDialog;
import com.welbefen.kit.internal.circle.adapter.MessageChangeListener;
import com.welbefen.kit.internal.common.bean.circle.ActivityAttachmentPO;
import com.welbefen.kit.internal.common.bean.circle.ActivityResponsePO;
import com.welbefen.kit.internal.common.bean.circle.MessageAttributePO;
import com.welbefen.kit.internal.common.bean.circle.MessagePO;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.util.SystemDateUtils;
import com.welbefen.kit.internal.common.view.SpannableTextView;

public class PluginAction extends Plugin {
	private LinearLayout scheduleContentLayout;

	private TextView scheduleTime = null;
	private TextView scheduleLocation = null;
	private TextView scheduleConfirm = null;
	private TextView scheduleTitle;
	private TextView actionResponse = null;
	private Button answerButton = null;
	private SpannableTextView desc;
	/**
	 * Kept for the click handler, which builds an ActionDialog from this context and the change
	 * listener.
	 */
	private Context mContext;
	private MessageChangeListener changeListener;

	public PluginAction(Context mContext, MessageChangeListener changeListener) {
		this.mContext = mContext;
		this.changeListener = changeListener;
	}

	@SuppressLint("NewApi")
	public void injectPlugin(final View convertView, final RelativeLayout plugin) {
		// With a null root, the root layout_* attributes of the inflated layout are not applied;
		// addView below gives it the container's default params.
		final View sub = LayoutInflater.from(mContext).inflate(R.layout.mx_message_type_action_item, null);
		scheduleContentLayout = (LinearLayout) sub.findViewById(R.id.schedual_content_layout);
		desc = (SpannableTextView) sub.findViewById(R.id.desc);
		scheduleTime = (TextView) sub.findViewById(R.id.schedual_time);
		scheduleLocation = (TextView) sub.findViewById(R.id.schedual_location);
		scheduleConfirm = (TextView) sub.findViewById(R.id.schedual_confirm);
		scheduleTitle = (TextView) sub.findViewById(R.id.schedual_title);
		actionResponse = (TextView) sub.findViewById(R.id.action_response);
		answerButton = (Button) sub.findViewById(R.id.answer_button);

		plugin.addView(sub);
	}

	@SuppressLint("NewApi")
	public void initPlugin(final MessagePO message, boolean isDetail) {
		// With no activity attachment nothing is written, so the views keep what they showed
		// before.
		ActivityAttachmentPO activityVO = message.getMessageItemPO().getActivityVO();
		if (activityVO == null) {
			return;
		}
		String title = activityVO.getTitle();
		String m8601TimeStart = activityVO.getStart(mContext);
		String m8601TimeEnd = activityVO.getEnd(mContext);
		String m8601Confirm_end_time = activityVO.getConfirm_end_time(mContext);
		String location = activityVO.getLocation(mContext);
		String description = activityVO.getDescription(mContext);
		// The three display strings use the short month-day-hour-minute format. formatEndTime
		// reformats the same end time with the full year-to-seconds format, which is what
		// getActionStatus receives.
		String timeStart = SystemDateUtils.iso8601ToCustomerDate(m8601TimeStart,
				mContext.getString(R.string.mx_date_format_m_d_h_m));
		String timeEnd = SystemDateUtils.iso8601ToCustomerDate(m8601TimeEnd,
				mContext.getString(R.string.mx_date_format_m_d_h_m));
		String confirm_end_time = SystemDateUtils.iso8601ToCustomerDate(m8601Confirm_end_time,
				mContext.getString(R.string.mx_date_format_m_d_h_m));
		String formatEndTime = SystemDateUtils.iso8601ToCustomerDate(m8601TimeEnd,
				mContext.getString(R.string.mx_date_format_y_m_d_h_m_s));
		ScheduleStatus actionStatus = ScheduleStatus.getActionStatus(mContext, formatEndTime);

		// A title "Meeting" is shown as "#Meeting#".
		scheduleTitle.setText("#".concat(title).concat("#"));
		scheduleTime.setText(timeStart.concat("~").concat(timeEnd));
		scheduleLocation.setText(location);
		// A blank description such as "  " hides the whole content block, but the text is still
		// set on desc either way.
		if (description != null && !"".equals(description.trim())) {
			scheduleContentLayout.setVisibility(View.VISIBLE);
		} else {
			scheduleContentLayout.setVisibility(View.GONE);
		}
		desc.setText(description);
		scheduleConfirm.setText(confirm_end_time);

		final ActivityResponsePO responses = message.getMessageItemPO().getActivityVO().getResponses();
		// Clear the answer button state left by the previous message bound to this recycled view.
		answerButton.setOnClickListener(null);
		answerButton.setText("");
		actionResponse.setText("");
		// With no responses, the button stays blank with no click handler and the count line stays
		// empty.
		if (responses == null) {
			return;
		}
		MessageAttributePO yes = responses.getYes();
		MessageAttributePO no = responses.getNo();
		MessageAttributePO maybe = responses.getMaybe();

		if (yes == null && no == null && maybe == null) {
			return;
		} else {
			// Falls back to id 0 when there is no current user or identity. The lists hold ids as
			// strings, so the id is converted before contains.
			int currentUserId = 0;
			if (MXCacheManager.getInstance().getCurrentUser() != null && MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity() != null) {

				currentUserId = MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity().getId();
			}

			// Only the case where all three are null returns early; a single null here is
			// treated as an empty list.
			if (yes != null && yes.getIds().contains(String.valueOf(currentUserId))) {
				// Membership in any of the three lists gives the same modify text; only users in
				// none of them see the confirm-now text.
				answerButton.setText(mContext.getResources().getString(R.string.mx_modify_selected));
			} else if (no != null && no.getIds().contains(String.valueOf(currentUserId))) {
				answerButton.setText(mContext.getResources().getString(R.string.mx_modify_selected));
			} else if (maybe != null && maybe.getIds().contains(String.valueOf(currentUserId))) {
				answerButton.setText(mContext.getResources().getString(R.string.mx_modify_selected));
			} else {
				answerButton.setText(mContext.getResources().getString(R.string.mx_confirm_now));
			}

			// Button text is overwritten in order: first the membership text, then the result text
			// once the confirm deadline has passed, then the out-of-date text when the status is
			// ACTION_OVERDUE. For example, a yes voter after the deadline on an activity that is
			// not overdue sees the result text.
			long now = System.currentTimeMillis();
			// The confirm deadline is reformatted into a fixed pattern and converted to a long, so
			// it can be compared with the current time in milliseconds.
			String tmpEndCome = SystemDateUtils.iso8601ToCustomerDate(m8601Confirm_end_time, "yyyy-M-d HH:mm:ss");

			long end = SystemDateUtils.fromDateStringToLong(tmpEndCome);

			if (now > end) {
				answerButton.setText(mContext.getResources().getString(R.string.mx_work_circle_action_status_result));
			}

			// Both branches set the background and text color, so a reused button never keeps the
			// previous row's style.
			if (actionStatus == ScheduleStatus.ACTION_OVERDUE) {
				answerButton
						.setBackground(mContext.getResources().getDrawable(R.drawable.mx_btn_circle_expired_frame_normal));
				answerButton.setText(mContext.getResources().getString(R.string.mx_out_of_date));
				answerButton.setTextColor(ContextCompat.getColor(mContext, R.color.mx_task_state_expired_color));
			} else {
				answerButton.setBackground(mContext.getResources().getDrawable(R.drawable.mx_btn_circle_blue_frame_normal));
				answerButton.setTextColor(ContextCompat.getColor(mContext, R.color.mx_text_circle_name_color));
			}

			// Set only once responses exist. The listener captures this message, so the dialog
			// acts on the row's current item.
			answerButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ActionDialog dialog = new ActionDialog(mContext, changeListener, message, R.style.mx_common_dialog);
					dialog.setCanceledOnTouchOutside(true);
					dialog.show();
				}
			});

			// Arguments go in yes, maybe, no order. With yes holding 3 ids, maybe 1 and no
			// missing, the format receives 3, 1, 0.
			String answer = String.format(mContext.getString(R.string.mx_work_circle_action_response),
					yes == null ? 0 : yes.getIds().size(), maybe == null ? 0 : maybe.getIds().size(),
					no == null ? 0 : no.getIds().size());
			actionResponse.setText(answer);
		}
	}
}
