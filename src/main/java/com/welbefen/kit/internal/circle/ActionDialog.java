/*
 * A dialog for answering an activity invitation with yes, no or maybe, which also shows who gave
 * each answer. onCreate reads the activity attachment from the message, hides the answer buttons
 * once the confirm end time has passed, and builds three collapsible avatar grids from the id
 * lists in the responses. A button tap calls setStatus. It sends the chosen answer to the
 * activity's API url, and on success moves the current user's id between the three id lists,
 * notifies the MessageChangeListener and closes the dialog. The inner MyAdapter draws one avatar
 * and name per id, looked up in the person cache.
 */
package com.welbefen.kit.internal.circle;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.circle.adapter.MessageChangeListener;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.cache.CachePerson;
import com.welbefen.kit.internal.common.bean.circle.ActivityAttachmentPO;
import com.welbefen.kit.internal.common.bean.circle.ActivityResponsePO;
import com.welbefen.kit.internal.common.bean.circle.MessageAttributePO;
import com.welbefen.kit.internal.common.bean.circle.MessagePO;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.cache.MXPersonCacheHolder;
import com.welbefen.kit.internal.common.util.SystemDateUtils;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.core.service.WBMessageService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;

import java.util.List;

public class ActionDialog extends Dialog {

	private Context mContext;

	private Button joinMemberListStatus;
	private Button unjoinMemberListStatus;
	private Button uncertaintyMemberListStatus;

	private int userId;

	private ScrollView joinMemberList;
	private ScrollView unjoinMemberList;
	private ScrollView uncertaintyMemberList;

	private Button yes;
	private Button no;
	private Button uncertainty;

	private View viewJoinMember;
	private View viewUnjoinMember;
	private View viewUncertaintyMember;

	private WBMessageService messageService;

	MessagePO message;

	private MessageChangeListener changeListener;

	/**
	 * Pairs each answer with the string resource for its count header and with the status value
	 * sent to the server: "yes", "no" or "maybe".
	 */
	enum ActivityStatus {
		JOIN(R.string.mx_join_count, "yes"), UNJOIN(R.string.mx_unjoin_count,
				"no"), UNCERTAINTY(R.string.mx_uncertainty_count, "maybe");

		String status;

		int stringId;

		ActivityStatus(int stringId, String status) {
			this.status = status;
			this.stringId = stringId;
		}
	}

	/**
	 * Holds the three answer buttons; it is hidden once the confirm deadline has passed.
	 */
	private View radioOption;

	private TextView dialogTitle;

	/**
	 * themeResId is passed to Dialog. The message must carry an activity attachment with
	 * responses, because onCreate reads them without null checks.
	 */
	public ActionDialog(Context context, MessageChangeListener listener,
			MessagePO messagePO, int themeResId) {
		super(context, themeResId);
		mContext = context;
		changeListener = listener;
		message = messagePO;
		messageService = new WBMessageService();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mx_action_dialog);

		dialogTitle = (TextView) findViewById(R.id.dialog_title);
		radioOption = findViewById(R.id.radio_option);

		yes = (Button) findViewById(R.id.yes);
		no = (Button) findViewById(R.id.no);
		uncertainty = (Button) findViewById(R.id.uncertainty);
		viewJoinMember = findViewById(R.id.gallery_join_member);
		viewUnjoinMember = findViewById(R.id.gallery_unjoin_member);
		viewUncertaintyMember = findViewById(R.id.gallery_uncertainty_member);

		joinMemberList = (ScrollView) viewJoinMember
				.findViewById(R.id.member_list);
		unjoinMemberList = (ScrollView) viewUnjoinMember
				.findViewById(R.id.member_list);
		uncertaintyMemberList = (ScrollView) viewUncertaintyMember
				.findViewById(R.id.member_list);

		joinMemberListStatus = (Button) viewJoinMember
				.findViewById(R.id.member_list_status_icon);
		unjoinMemberListStatus = (Button) viewUnjoinMember
				.findViewById(R.id.member_list_status_icon);
		uncertaintyMemberListStatus = (Button) viewUncertaintyMember
				.findViewById(R.id.member_list_status_icon);
		// The divider is always made invisible, whatever the answers are.
		ImageView statusDivider = (ImageView) findViewById(R.id.member_status_list_divider);

		statusDivider.setVisibility(View.INVISIBLE);

		ActivityAttachmentPO attachmentPO = message.getMessageItemPO()
				.getActivityVO();

		// The confirm end time is turned from ISO 8601 into "yyyy-M-d HH:mm:ss" text and then into
		// milliseconds, so it can be compared with the current clock.
		String confirmTime = attachmentPO.getConfirm_end_time(mContext);

		long confirmTimeLong = SystemDateUtils
				.fromDateStringToLong(SystemDateUtils.iso8601ToCustomerDate(
						confirmTime, "yyyy-M-d HH:mm:ss"));

		boolean c = System.currentTimeMillis() > confirmTimeLong;

		// Past the deadline, the answer buttons are hidden and the expired title is shown; the
		// member grids are still built below.
		if (c) {
			radioOption.setVisibility(View.GONE);
			dialogTitle.setText(mContext.getResources().getString(
					R.string.mx_r_u_sure_join_expired));
		} else {
			radioOption.setVisibility(View.VISIBLE);
			dialogTitle.setText(mContext.getResources().getString(
					R.string.mx_r_u_sure_join));
		}

		// Kept in fields so that setStatus can check and update the same three id lists after a
		// successful reply.
		ActivityResponsePO responsePO = attachmentPO.getResponses();
		yesAttr = responsePO.getYes();
		noAttr = responsePO.getNo();
		maybeAttr = responsePO.getMaybe();

		UserAccount userAccount = MXCacheManager.getInstance().getCurrentUser();
		// Without a current identity, onCreate returns before any click listener is attached or
		// any grid is filled, so the buttons do nothing.
		if (userAccount == null || userAccount.getCurrentIdentity() == null) {
			return;
		}

		userId = MXCacheManager.getInstance().getCurrentUser()
				.getCurrentIdentity().getId();

		View.OnClickListener joinListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ActionDialog.this.setStatus(ActivityStatus.JOIN);
			}
		};

		View.OnClickListener unjoinListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ActionDialog.this.setStatus(ActivityStatus.UNJOIN);
			}
		};

		View.OnClickListener uncertaintyListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ActionDialog.this.setStatus(ActivityStatus.UNCERTAINTY);
			}
		};

		yes.setOnClickListener(joinListener);
		no.setOnClickListener(unjoinListener);
		uncertainty.setOnClickListener(uncertaintyListener);

		// If any answer list is missing, the grids are not built and setStatus also returns early,
		// so a tap sends nothing.
		if (yesAttr == null || noAttr == null || maybeAttr == null) {
			return;
		}

		// Only the first non-empty member list starts expanded
		boolean bind = false;

		// The user's current answer gets its button disabled and its listener removed, so it
		// cannot be sent again. The lists are checked in the order yes, no, maybe, and the first
		// match wins. Both sides of the SDK check set the same states.
		if (yesAttr.getIds().contains(String.valueOf(userId))) {
		    
			if (Build.VERSION.SDK_INT >= 16) {
				yes.setEnabled(false);
				no.setEnabled(true);
				uncertainty.setEnabled(true);
			} else {
				yes.setEnabled(false);
				no.setEnabled(true);
				uncertainty.setEnabled(true);
			}

			yes.setOnClickListener(null);
		} else if (noAttr.getIds().contains(String.valueOf(userId))) {
		    
			if (Build.VERSION.SDK_INT >= 16) {
				yes.setEnabled(true);
				no.setEnabled(false);
				uncertainty.setEnabled(true);
			} else {
				yes.setEnabled(true);
				no.setEnabled(false);
				uncertainty.setEnabled(true);
			}

			no.setOnClickListener(null);
		} else if (maybeAttr.getIds().contains(String.valueOf(userId))) {
		    
		    if (Build.VERSION.SDK_INT >= 16) {
		        yes.setEnabled(true);
		        no.setEnabled(true);
		        uncertainty.setEnabled(false);
		    } else {
		        yes.setEnabled(true);
                no.setEnabled(true);
                uncertainty.setEnabled(false);
		    }

		    uncertainty.setOnClickListener(null);
		}

		// The existing comment's rule in numbers: if yes is empty, no has 2 ids and maybe has 3,
		// then the no list opens and yes and maybe stay collapsed.
		if (yesAttr.getIds() != null && yesAttr.getIds().size() > 0) {
			initGallery(viewJoinMember, ActivityStatus.JOIN, yesAttr.getIds(),
					true);

			bind = true;
		} else {
			initGallery(viewJoinMember, ActivityStatus.JOIN, yesAttr.getIds(),
					false);
		}

		if (!bind && noAttr.getIds() != null && noAttr.getIds().size() > 0) {
			initGallery(viewUnjoinMember, ActivityStatus.UNJOIN,
					noAttr.getIds(), true);

			bind = true;
		} else {
			initGallery(viewUnjoinMember, ActivityStatus.UNJOIN,
					noAttr.getIds(), false);
		}

		if (!bind && maybeAttr.getIds() != null && maybeAttr.getIds().size() > 0) {
			initGallery(viewUncertaintyMember, ActivityStatus.UNCERTAINTY,
					maybeAttr.getIds(), true);
		} else {
			initGallery(viewUncertaintyMember, ActivityStatus.UNCERTAINTY,
					maybeAttr.getIds(), false);
		}
	}

	private MessageAttributePO yesAttr;

	private MessageAttributePO noAttr;

	private MessageAttributePO maybeAttr;

	/**
	 * Sends the chosen status string to the activity's API url. It returns without a request when
	 * any answer list is missing, and it checks again in the callback before editing the lists.
	 */
	public void setStatus(final ActivityStatus status) {
		if (yesAttr == null || noAttr == null || maybeAttr == null) {
			return;
		}
		messageService.confirmActivityMessage(message.getMessageItemPO()
				.getActivityVO().getApi_url(), status.status,
				new WBViewCallBack(mContext, false, mContext.getResources()
						.getString(R.string.mx_warning_dialog_title),
						mContext.getResources().getString(
								R.string.mx_warning_dialog_in_progress)) {

					@Override
					public void success(Object o) {
						super.success(o);

						if (yesAttr == null || noAttr == null
								|| maybeAttr == null) {
							return;
						}

						// Ids are stored as strings, so userId is converted before it is compared
						// or added.
						String userIdStr = String.valueOf(userId);

						// Each case adds the user to the chosen list and removes the user from the
						// other two, leaving the id in one list. If the user is already in the
						// chosen list nothing changes, but the listener still fires and the dialog
						// closes.
						switch (status) {
						case JOIN:
							if (yesAttr.getIds().contains(userIdStr)) {
								break;
							}
							yesAttr.getIds().add(userIdStr);
							noAttr.getIds().remove(userIdStr);
							maybeAttr.getIds().remove(userIdStr);
							break;
						case UNJOIN:
							if (noAttr.getIds().contains(userIdStr)) {
								break;
							}
							noAttr.getIds().add(userIdStr);
							yesAttr.getIds().remove(userIdStr);
							maybeAttr.getIds().remove(userIdStr);
							break;
						case UNCERTAINTY:
							if (maybeAttr.getIds().contains(userIdStr)) {
								break;
							}
							maybeAttr.getIds().add(userIdStr);
							yesAttr.getIds().remove(userIdStr);
							noAttr.getIds().remove(userIdStr);
							break;
						default:
							break;
						}

						// The listener gets the message after its lists were edited, so it can
						// redraw the new counts.
						changeListener.messageDataChange(message);

						ActionDialog.this.dismiss();

					}

					// On failure the id lists are left as they were and the dialog closes.
					@Override
					public void failure(MXError error) {
						super.failure(error);

						ActionDialog.this.dismiss();
					}
				});
	}

	/**
	 * Fills one answer section: the header shows the count, so for example 3 ids fill the
	 * resource's format argument with 3. hasMembers sets whether the section starts open. ids must
	 * not be null, because its size is read at once.
	 */
	private void initGallery(final View layout, ActivityStatus status,
			List<String> ids, boolean hasMembers) {
		String content = String.format(
				mContext.getResources().getString(status.stringId),
				ids.size());

		TextView textView = (TextView) layout.findViewById(R.id.member_status);

		RelativeLayout memberLayout = (RelativeLayout) layout
				.findViewById(R.id.member_status_container);

		GridView member_head = (GridView) layout.findViewById(R.id.member_head);

		final ScrollView memberList = (ScrollView) layout
				.findViewById(R.id.member_list);

		MyAdapter adapter = new MyAdapter(mContext);
		adapter.setIds(ids);

		member_head.setAdapter(adapter);

		if (hasMembers) {
			memberList.setVisibility(View.VISIBLE);
		} else {
			memberList.setVisibility(View.GONE);
		}

		textView.setText(content);

		// Tapping the header closes an open section. Otherwise it closes all three sections,
		// resets all three arrows to down, and then opens this one with an up arrow, so taps leave
		// at most one section open.
		memberLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Button btn = (Button) layout
						.findViewById(R.id.member_list_status_icon);
				if (memberList.getVisibility() == View.VISIBLE) {
					memberList.setVisibility(View.GONE);
					btn.setBackgroundDrawable(mContext.getResources()
							.getDrawable(R.drawable.mx_arrow_down_black));
				} else {
					joinMemberList.setVisibility(View.GONE);
					unjoinMemberList.setVisibility(View.GONE);
					uncertaintyMemberList.setVisibility(View.GONE);

					joinMemberListStatus.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.mx_arrow_down_black));
					unjoinMemberListStatus.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.mx_arrow_down_black));
					uncertaintyMemberListStatus.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.mx_arrow_down_black));

					btn.setBackgroundDrawable(mContext.getResources()
							.getDrawable(R.drawable.mx_arrow_up_black));
					memberList.setVisibility(View.VISIBLE);
				}
			}
		});

	}

	/**
	 * One grid cell per id; setIds must be called before the grid asks for getCount.
	 */
	class MyAdapter extends BaseAdapter {
		private List<String> ids;

		public void setIds(List<String> ids) {
			this.ids = ids;
		}

		private Context context;

		MyAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return ids.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than the id, and so does getItemId.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Views are filled on every call, so a recycled view shows the person at this
			// position.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.mx_action_join_avatar, null);
			}
				ImageView avatar = (ImageView) convertView
						.findViewById(R.id.avatar);

				final TextView nameTextView = (TextView) convertView
						.findViewById(R.id.avatar_name);
				// The default icon is set first so that a recycled cell does not show the previous
				// person's face while this one is looked up or missing.
				avatar.setImageResource(R.drawable.mx_default_icon_attach);

				final CachePerson person = MXPersonCacheHolder.getInstance()
						.getCachePersonByID(context, ids.get(position));

				// For an id not found in the cache, the name is cleared and the click listener is
				// removed so that a recycled cell does not open the previous person.
				if (person == null) {
					nameTextView.setText("");
					avatar.setOnClickListener(null);
					return convertView;
				}

				WBSysUtils.initHead(person.getAvatar_url(), avatar);

				avatar.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The dialog closes before the person's profile is opened.
						ActionDialog.this.dismiss();
						WBSysUtils.viewPersonInfo(context, person.getPersonID());
					}
				});

				nameTextView.setText(person.getName());

			return convertView;
		}
	}

}
