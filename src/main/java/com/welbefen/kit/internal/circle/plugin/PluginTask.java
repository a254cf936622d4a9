/*
 * Renders a task attachment inside a circle message item and lets the user tick its check items.
 * injectPlugin inflates the task layout into the given container and caches its views. It must run
 * before initPlugin, which reads those cached fields and rebuilds everything from the message on
 * each bind. initPlugin fills the title, due date, progress bar and one cell per check item,
 * putting unchecked cells in a visible list and checked ones in a collapsible section. Ticking a
 * box goes through completeTask, which calls the message service and, on success, updates the item
 * and reports the changed message to the MessageChangeListener.
 */
package com.welbefen.kit.internal.circle.plugin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.Constant;
import com.welbefen.kit.internal.circle.UpdateMessageTaskActivity;
import com.welbefen.kit.internal.circle.adapter.MessageChangeListener;
import com.welbefen.kit.internal.common.bean.GroupPO;
import com.welbefen.kit.internal.common.bean.cache.CachePerson;
import com.welbefen.kit.internal.common.bean.circle.MessagePO;
import com.welbefen.kit.internal.common.bean.circle.WBTaskAttachmentPO;
import com.welbefen.kit.internal.common.bean.circle.WBTaskItemPO;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.cache.MXPersonCacheHolder;
import com.welbefen.kit.internal.common.util.SystemDateUtils;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.core.service.WBMessageService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.ui.widget.MXDialog;
import com.welbefen.kit.utils.ThemeUtils;

import java.util.ArrayList;

public class PluginTask extends Plugin {

  private RelativeLayout task_status_director_progress;
  private TextView task_expiration_date, task_progress, task_progress_value1, task_name, circle_btn_modify;
  private LinearLayout task_status;
  private ProgressBar task_progress_bar;
  private Context mContext;
  /**
   * Root of the inflated task layout, created by injectPlugin and shown or hidden by initPlugin.
   */
  private View sub;
  private MessagePO message;
  private MessageChangeListener changeListener;
  /**
   * Whether the completed section currently lists its cells; reset to false on each bind and
   * flipped by the count header's click listener.
   */
  private boolean completedItemsExpand;
  private LinearLayout uncompleted_cells, completed_cells;
  /**
   * Checked-item cells built during the last initPlugin; they are held here and only added to
   * completed_cells when the user expands the section.
   */
  private ArrayList<View> completedCells;
  private Resources resources;
  private WBMessageService service;
  /**
   * Task attachment of the bound message; initPlugin returns early, leaving the task view hidden,
   * when it or its check item list is null.
   */
  private WBTaskAttachmentPO taskAttachment;

  public PluginTask(Context mContext, boolean fullscreen,
                    MessageChangeListener changeListener) {
    super();
    this.mContext = mContext;
    this.changeListener = changeListener;
    // Each instance gets its own message service, used by completeTask.
    service = new WBMessageService();
  }

  @Override
  public void injectPlugin(View itemView, RelativeLayout relativelayout_subItem) {
    // Inflated without a parent and then added to relativelayout_subItem once all its child views
    // have been looked up.
    sub = LayoutInflater.from(mContext).inflate(R.layout.mx_message_type_task_item, null);

    task_status_director_progress = (RelativeLayout) sub.findViewById(R.id.task_status_director_progress);
    task_name = (TextView) sub.findViewById(R.id.task_name);
    task_progress_bar = (ProgressBar) sub.findViewById(R.id.task_progress_bar);
    task_progress_value1 = (TextView) sub.findViewById(R.id.task_progress_value1);
    uncompleted_cells = (LinearLayout) sub.findViewById(R.id.uncompleted_cells);
    completed_cells = (LinearLayout) sub.findViewById(R.id.completed_cells);
    task_expiration_date = (TextView) sub.findViewById(R.id.task_expiration_date);
    task_status = (LinearLayout) sub.findViewById(R.id.task_status);
    task_progress = (TextView) sub.findViewById(R.id.task_progress);
    // The modify button lives in the surrounding item view, not in the inflated task layout, so it
    // is looked up on itemView.
    circle_btn_modify = (TextView) itemView.findViewById(R.id.circle_btn_modify);
    resources = mContext.getResources();
    (relativelayout_subItem).addView(sub);
  }

  @Override
  public void initPlugin(final MessagePO message, boolean fullscreen) {
    this.message = message;
    // A plugin can be bound to another message, so the expand state and both visibilities are
    // reset before anything else.
    completedItemsExpand = false;
    circle_btn_modify.setVisibility(View.GONE);
    // The task view stays hidden if the message has no task attachment or no check items.
    sub.setVisibility(View.GONE);
    taskAttachment = message.getMessageItemPO().getTaskVO();
    if (taskAttachment == null)
      return;
    ArrayList<WBTaskItemPO> check_items = taskAttachment.getCheck_items();
    if (check_items == null)
      return;
    sub.setVisibility(View.VISIBLE);
    String due_data = taskAttachment.getDue_date();

    circle_btn_modify.setVisibility(View.GONE);
    // Opens the task editor with the whole message; the host Activity receives the result under
    // Constant.MESSAGE_IF_UPDATE, and the cast requires mContext to be an Activity.
    circle_btn_modify.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent updatePostIntent = new Intent(mContext, UpdateMessageTaskActivity.class);
        updatePostIntent.putExtra("message_key", message);
        ((Activity) mContext).startActivityForResult(updatePostIntent, Constant.MESSAGE_IF_UPDATE);
      }
    });

    // The edit button shows when the task can be modified, the group is cached, and either posting
    // is unrestricted or the current identity id is in the group's allowed list. A restricted user
    // gets INVISIBLE, which keeps its space, and a missing or uncached group leaves it GONE.
    if (taskAttachment.isCan_modify() && message.getGroupPO() != null) {
      GroupPO groupPO = MXCacheManager.getInstance().cachedGroups().get(String.valueOf(message.getGroupPO().getId()));
      if (groupPO != null) {
        if (groupPO.isLimit_post_reply()) {
          String currentIdentityId = Integer.toString(MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity().getId());
          if (groupPO.getCan_post_user_ids().contains(currentIdentityId)) {
            circle_btn_modify.setVisibility(View.VISIBLE);
          } else {
            circle_btn_modify.setVisibility(View.INVISIBLE);
          }
        } else {
          circle_btn_modify.setVisibility(View.VISIBLE);
        }
      }
    }

    // A finished task counts as completed whatever its status field says; otherwise the status
    // string is mapped by WBSysUtils.
    ScheduleStatus state;
    if (taskAttachment.isFinished()) {
      state = ScheduleStatus.COMPLETED;
    } else {
      state = WBSysUtils.getWBTaskStatus(taskAttachment.getStatus());
    }
    SpannableStringBuilder builder = new SpannableStringBuilder();
    // The title is wrapped in # marks, so a task titled Report shows as #Report#.
    String title = "#".concat(taskAttachment.getTitle()).concat("#");
    // Without a due date the status row is hidden and no expiry prefix is added.
    if (due_data == null || "".equals(due_data)) {
      task_status.setVisibility(View.GONE);
      builder.append(title);
    } else {
      task_status.setVisibility(View.VISIBLE);
      if (state != null && state == ScheduleStatus.OVERDUE) {
        builder.append(mContext.getResources().getString(
            R.string.mx_work_circle_task_status_expired).concat(" ").concat(title));
        // Colors characters 0 to 5 of the builder, where the expired label was appended; the span
        // length is fixed and does not follow the length of the string resource.
        builder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext,
            R.color.mx_task_state_expired_color)), 0, 5, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
      } else if (state != null && state == ScheduleStatus.ENDING) {
        builder.append(mContext.getResources().getString(
            R.string.mx_work_circle_task_status_will_expire).concat(" ").concat(title));
        // Same as the expired case, but colors characters 0 to 6 with the imminent-expiry color.
        builder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext,
            R.color.mx_task_state_imminent_expiry_color)), 0, 6,
            Spannable.SPAN_INCLUSIVE_INCLUSIVE);
      } else {
        builder.append(title);
      }

      // The due date is reformatted with the month-day pattern and shown after the expiry label.
      String time = SystemDateUtils.iso8601ToCustomerDate(due_data, mContext.getString(R.string.mx_date_format_m_d));
      task_expiration_date.setText(mContext.getResources().getString(R.string.mx_work_circle_task_expire_time) + time);
    }

    task_name.setText(builder);

    // The completed count comes from the attachment itself, not from counting checked items below,
    // so the two can differ.
    int completedCount = taskAttachment.getCompletedCount();
    int subItemCount = 0;
    if (taskAttachment.getCheck_items() != null) {
      subItemCount = taskAttachment.getCheck_items().size();
    }
    if (subItemCount > 0) {
      // Percentage rounded to one decimal: with 1 of 3 done, 100 / 3.0 gives 33.333..., times 10
      // rounds to 333, and divided by 10 gives 33.3, so the bar shows 33 and the label 33.3%.
      double rate = completedCount * 100 / (double) subItemCount;
      rate = Math.round(rate * 10) / 10d;
      String count = completedCount + "/" + subItemCount;
      // The bar takes the integer part of the rate; any rate whose integer part is not positive
      // sets it to 0.
      if (((int) rate) > 0) {
        task_progress_bar.setProgress((int) rate);
      } else {
        task_progress_bar.setProgress(0);
      }
      task_progress_value1.setText(rate + "%");
      task_progress.setText(mContext.getResources().getString(R.string.mx_work_circle_task_progress) + count);
      task_status_director_progress.setVisibility(View.VISIBLE);
    } else {
      // With zero check items the progress row is hidden and the labels fall back to 0.0% and 0/0.
      task_progress_bar.setProgress(0);
      task_progress_value1.setText("0.0%");
      task_progress.setText(mContext.getResources().getString(R.string.mx_work_circle_task_progress) + "0/0");
      task_status_director_progress.setVisibility(View.GONE);
    }
    // Cells are rebuilt from scratch on each bind; uncompleted_cells only becomes visible once an
    // unchecked item is added to it.
    uncompleted_cells.removeAllViews();
    uncompleted_cells.setVisibility(View.GONE);
    completedCells = new ArrayList<View>();
    for (int i = 0; i < check_items.size(); i++) {
      final WBTaskItemPO item = check_items.get(i);
      View cell;
      // Checked and unchecked items use different cell layouts that share the same child view ids.
      if (item.isChecked()) {
        cell = LayoutInflater.from(mContext).inflate(R.layout.mx_message_type_task_cell_complete, null);
      } else {
        cell = LayoutInflater.from(mContext).inflate(R.layout.mx_message_type_task_cell, null);
      }
      final TextView cell_order = ((TextView) cell.findViewById(R.id.cell_order));
      final TextView cell_title = ((TextView) cell.findViewById(R.id.cell_title));
      final TextView cell_director = ((TextView) cell.findViewById(R.id.cell_director));
      final TextView cell_date = ((TextView) cell.findViewById(R.id.cell_date));
      final CheckBox cell_check = ((CheckBox) cell.findViewById(R.id.cell_check));

      if (item.isChecked()) {
        Drawable drawable = mContext.getResources().getDrawable(R.drawable.mx_task_status_checkbox_bg_complete);
        // Checked boxes use the completed drawable tinted with the current theme color through
        // SRC_IN.
        drawable.setColorFilter(ThemeUtils.currentColor(mContext), PorterDuff.Mode.SRC_IN);
        cell_check.setButtonDrawable(drawable);
      } else {
        cell_check.setButtonDrawable(R.drawable.mx_task_status_checkbox_bg);
      }

      cell_order.setText("#" + item.getNumber());

      cell_title.setText(item.getContent());
      // The director column shows the assignee's cached name followed by spaces as a separator, or
      // stays empty when the assignee is not in the cache.
      CachePerson person = MXPersonCacheHolder.getInstance().getCachePersonByID(mContext, item.getAssignee_id());
      cell_director.setText("");
      if (person != null) {
        cell_director.setText(person.getName() + "    ");
      }
      String dueDate = SystemDateUtils.iso8601ToCustomerDate(item.getDue_date(), mContext.getString(R.string.mx_date_format_m_d));
      cell_date.setText(dueDate);
      if (person == null && "".equals(cell_date.getText().toString())) {
        cell_director.setText("");
      }

      Drawable drawable;
      int color;
      // The order badge starts with the blue frame and name color and switches to the expired or
      // expiring frame and color by the item's own status; other statuses keep these defaults.
      state = WBSysUtils.getWBTaskStatus(item.getStatus());
      color = R.color.mx_text_circle_name_color;
      drawable = mContext.getResources().getDrawable(R.drawable.mx_btn_circle_blue_frame_normal);
      switch (state) {
        case OVERDUE:
          drawable = mContext.getResources().getDrawable(R.drawable.mx_btn_circle_expired_frame_normal);
          color = R.color.mx_task_state_expired_color;
          break;
        case ENDING:
          drawable = mContext.getResources().getDrawable(R.drawable.mx_btn_circle_immediately_expire_frame_normal);
          color = R.color.mx_task_state_imminent_expiry_color;
          break;
        case ONGOING:
          drawable = mContext.getResources().getDrawable(R.drawable.mx_btn_circle_blue_frame_normal);
          color = R.color.mx_text_circle_name_color;
          break;
        default:
          break;
      }
      cell_order.setBackground(drawable);
      cell_order.setTextColor(mContext.getResources().getColor(color));

      cell_check.setChecked(item.isChecked());
      // A checked item is tagged with its data so the expand handler can read its completion
      // details. Its badge is then recolored: red only if it was completed after a non-empty due
      // date, otherwise blue. For example, a completed_at later than due_date gives the expired
      // frame, while a missing due_date makes dueTime 0 and the badge blue.
      if (item.isChecked()) {
        cell.setTag(item);
        long completeTime = 0;
        if (!TextUtils.isEmpty(item.getCompleted_at())) {
          completeTime = SystemDateUtils.iso8601FormateTimeToLong(mContext, item.getCompleted_at());
        }

        long dueTime = 0;
        if (!TextUtils.isEmpty(item.getDue_date())) {
          dueTime = SystemDateUtils.iso8601FormateTimeToLong(mContext, item.getDue_date());
        }
        if (completeTime > dueTime) {
          if (dueTime != 0) {
            drawable = mContext.getResources().getDrawable(R.drawable.mx_btn_circle_expired_frame_normal);
            color = R.color.mx_task_state_expired_color;
          } else {
            drawable = mContext.getResources().getDrawable(R.drawable.mx_btn_circle_blue_frame_normal);
            color = R.color.mx_text_circle_name_color;
          }
        } else {
          drawable = mContext.getResources().getDrawable(R.drawable.mx_btn_circle_blue_frame_normal);
          color = R.color.mx_text_circle_name_color;
        }
        cell_order.setBackground(drawable);
        cell_order.setTextColor(mContext.getResources().getColor(color));
        completedCells.add(cell);
      } else {
        uncompleted_cells.addView(cell);
        uncompleted_cells.setVisibility(View.VISIBLE);
      }

      // Unchecking a done item calls completeTask at once with false. Checking an open item first
      // clears the box and asks for confirmation; only the positive button ticks it and calls
      // completeTask with true. The box is set before the server answers.
      cell_check.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          if (item.isChecked()) {
            cell_check.setChecked(false);
            // The task's api url is passed as completeTask's first argument.
            completeTask(message.getMessageItemPO().getTaskVO().getApi_url(), item, false);
          } else {
            cell_check.setChecked(false);
            MXDialog.Builder builder = new MXDialog.Builder(mContext);
            builder.setTitle(mContext.getResources().getString(R.string.mx_warning_dialog_title));
            builder.setMessage(R.string.mx_work_circle_task_complete_alert);
            builder.setPositiveButton(R.string.mx_ok,
                new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                    cell_check.setChecked(true);
                    completeTask(message.getMessageItemPO().getTaskVO().getApi_url(), item, true);
                    dialog.dismiss();
                  }
                });

            builder.setNegativeButton(R.string.mx_cancel,
                new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                  }
                });
            Dialog alertDialog = builder.create();
            alertDialog.setCancelable(true);
            alertDialog.show();
          }
        }
      });
    }
    // With no checked cells the completed section is hidden; otherwise it starts collapsed,
    // showing only a header with the attachment's completed count.
    if (completedCells.size() == 0) {
      completed_cells.setVisibility(View.GONE);
      completed_cells.removeAllViews();
    } else {
      completed_cells.setVisibility(View.VISIBLE);
      completed_cells.removeAllViews();
      final LinearLayout completed_count_container = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.mx_work_circle_task_complete_count, null);
      TextView textView = ((TextView) completed_count_container.findViewById(R.id.completed_count));
      textView.setTextColor(resources.getColor(R.color.mx_circle_item_task_complete_label));
      textView.setText(String.format(resources.getString(R.string.mx_task_completed_count_str), String.valueOf(completedCount)));
      completed_cells.addView(completed_count_container);
      completed_count_container.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View view) {
          // Expanding re-adds the header and then every stored completed cell, rewriting each
          // cell's director and date columns to show who completed it and when; collapsing keeps
          // only the header. The rewritten texts stay on the cell views until the next bind
          // rebuilds them.
          if (!completedItemsExpand) {
            completed_cells.removeAllViews();
            completed_cells.addView(completed_count_container);
            for (View completedCell : completedCells) {
              completed_cells.addView(completedCell);
              TextView cell_date = ((TextView) completedCell.findViewById(R.id.cell_date));
              TextView cell_director = ((TextView) completedCell.findViewById(R.id.cell_director));
              WBTaskItemPO item = (WBTaskItemPO) completedCell.getTag();
              String completedTime = SystemDateUtils.iso8601ToCustomerDate(item.getCompleted_at(), resources.getString(R.string.mx_date_format_m_d));
              CachePerson person = MXPersonCacheHolder.getInstance().getCachePersonByID(mContext, item.getCompleter_id());
              // If the completer is not cached, the director column keeps the assignee text set at
              // bind time.
              if (person != null && person.getName() != null) {
                cell_director.setText(person.getName() + resources.getString(R.string.mx_work_circle_task_complete_time_at));
              }
              cell_date.setText(completedTime + resources.getString(R.string.mx_work_circle_task_complete_time_complete));
            }
          } else {
            completed_cells.removeAllViews();
            completed_cells.addView(completed_count_container);
          }
          completedItemsExpand = !completedItemsExpand;
        }
      });
    }
  }

  /**
   * Sends the new checked state of one check item, identified by its id, to the service; the
   * callback is given the warning title and the in-progress message strings.
   */
  public void completeTask(String taskid, final WBTaskItemPO item, final boolean isStatus) {
    service.completeTask(taskid, item.getId(), isStatus, new WBViewCallBack(mContext, true,
        mContext.getResources().getString(R.string.mx_warning_dialog_title),
        mContext.getResources().getString(R.string.mx_warning_dialog_in_progress)) {
      @Override
      public void success(Object returnValue) {
        super.success(returnValue);
        // Scans every items entry and its check_items for the entry whose id matches this item and
        // copies its completed_at; the break ends only the inner loop. A null result skips the
        // scan, and any parse exception is printed and ignored, so the local update below still
        // runs.
        try {
          if (returnValue != null) {
            JSONObject jsobj = (JSONObject) returnValue;
            JSONArray jsonArraty = jsobj.getJSONArray("items");
            for (int i = 0; i < jsonArraty.size(); i++) {
              JSONObject tempItem = (JSONObject) jsonArraty.get(i);
              JSONArray arry = tempItem.getJSONArray("check_items");
              for (int j = 0; j < arry.size(); j++) {
                tempItem = (JSONObject) arry.get(j);
                int id = tempItem.getIntValue("id");
                if (item.getId() == id) {
                  item.setCompleted_at(tempItem.getString("completed_at"));
                  break;
                }
              }
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
        // The item belongs to the bound message's task attachment, so setting its state and the
        // current identity as completer changes that message before the listener is told it
        // changed.
        item.setChecked(isStatus);
        Integer userid = new Integer(MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity().getId());
        item.setCompleter_id(userid.toString());
        changeListener.messageDataChange(message);
      }

      @Override
      public void failure(MXError error) {
        super.failure(error);
      }

    });
  }

}
