/*
 * Lets the user write or edit one sub-task: its text, the people who will carry it out (picked
 * from contacts), and a deadline (picked on a date-hour wheel). When started with a "taskItemPO"
 * extra, it prefills the text, that item's single person and its deadline shown in display format.
 * The chosen people live in selectedPersons and are mirrored as tag views in directorContainer.
 * Adding people rebuilds all tags, and a long press removes a tag together with its person. On
 * confirm, selectAddTaskMember turns text, deadline and people into result items, returned under
 * "taskItemPOList" with the original "taskItemIndex" when editing.
 */
package com.welbefen.kit.internal.circle;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.Constant;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.WBPersonPO;
import com.welbefen.kit.internal.common.bean.circle.WBNewTaskItemPO;
import com.welbefen.kit.internal.common.bean.contact.ContactsParams;
import com.welbefen.kit.internal.common.bean.contact.ContactsResult;
import com.welbefen.kit.internal.common.util.SystemDateUtils;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.common.util.WindowUtils;
import com.welbefen.kit.internal.common.view.cal.CalendarDialog;
import com.welbefen.kit.internal.common.view.wheel.WheelUtils;
import com.welbefen.kit.runtimepermission.PermissionListener;
import com.welbefen.kit.runtimepermission.PermissionRequest;
import com.welbefen.kit.ui.contacts.ContactIntentAdapter;
import com.welbefen.kit.ui.widget.skin.MXThemeRoundCornerStrokeTextView;
import com.welbefen.kit.ui.widget.skin.MXThemeTitleBarButton;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 添加微博类型的微博添加单个子任务界面
 *
 */
public class NewMessageTaskItemActivity extends BaseActivity{
    private ImageButton leftButton;
    private MXThemeTitleBarButton rightButton;
    private TextView titeName;
    //编辑子任务内容
    private EditText single_task_content;
    //截止时间
    private TextView completed_date;
    //选择执行者
    private RelativeLayout single_task_director;
    //截止时间点击事件
    private RelativeLayout single_task_completed_date;
    //任务执行者通过标签添加
    private LinearLayout directorContainer;

    //子任务选择时间本地控件
    private CalendarDialog dialog;

    //子任务截止时间
    private String iso8601_completedDate = null;
    /**
     * Holds the text the user chose after WheelUtils.replaceToday, or the prefilled deadline in
     * display format; only iso8601_completedDate goes into the result items.
     */
    private String editCompletedDate = null;//用户选择的截止时间年月日点:分

    /**
     * Set only from the edited item's person, and only to seed selectedPersons and the first tag.
     */
    private WBPersonPO person;
    //辅助选择执行者转化
    private List<WBPersonPO> selectedPersons = new ArrayList<WBPersonPO>();
    /**
     * Created once in onCreate and reused for each tap on the executor row.
     */
    private PermissionRequest permissionRequest;
    /**
     * Replaced by a new list on every confirm, so repeated taps never accumulate items.
     */
    private List<WBNewTaskItemPO> wbNewTaskItemPOList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mx_new_message_task_item);
        leftButton = (ImageButton) findViewById(R.id.title_left_button);
        rightButton = (MXThemeTitleBarButton) findViewById(R.id.title_right_button);
        titeName = (TextView) findViewById(R.id.title_name);

        leftButton.setVisibility(View.VISIBLE);
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setText(R.string.mx_circle_create_new_header_right);
        titeName.setText(R.string.mx_new_single_task_item);
        single_task_content = (EditText) findViewById(R.id.single_task_content);
        completed_date = (TextView) findViewById(R.id.completed_date);
        single_task_completed_date = (RelativeLayout) findViewById(R.id.single_task_completed_date);
        directorContainer = (LinearLayout) findViewById(R.id.director_container);

        // taskItemIndex defaults to 0, but it is sent back only when a taskItemPO was passed in.
        final WBNewTaskItemPO taskItemPO = (WBNewTaskItemPO) getIntent().getSerializableExtra("taskItemPO");
        final int index = getIntent().getIntExtra("taskItemIndex", 0);
        if (taskItemPO != null) {
            //显示事件上下文
            single_task_content.setText(taskItemPO.getTaskItemContent());
            // Places the cursor after the prefilled text.
            single_task_content.setSelection(taskItemPO.getTaskItemContent().length());
            //显示事件执行人
            person = taskItemPO.getPerson();
            if (person != null) {
                directorContainer.setVisibility(View.VISIBLE);
                // Seeding the list keeps the edited item's executor on an unchanged confirm, and
                // lets the picker show that person as already chosen.
                selectedPersons.add(person);
                addTaskChildView(person);
            }
            //显示事件截止时间
            editCompletedDate = SystemDateUtils.iso8601ToCustomerDate(taskItemPO.getCompleteDate(), getString(R.string.mx_date_format_y_m_d_h_m));
            completed_date.setText(editCompletedDate);
        }

        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        permissionRequest = new PermissionRequest(this);
        //选择执行者
        single_task_director = (RelativeLayout) findViewById(R.id.single_task_director);
        single_task_director.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The picker opens only after the storage permission is granted; a denial does
                // nothing, and the rationale case shows a dialog listing the denied permissions.
                permissionRequest.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionListener() {
                    @Override
                    public void onGranted() {
                        // The ids of the people already chosen are passed so the picker marks them
                        // as selected.
                        List<String> selectedPersonIds = new ArrayList<String>();
                        if (selectedPersons != null && selectedPersons.size() > 0) {
                            for (WBPersonPO po : selectedPersons) {
                                selectedPersonIds.add(String.valueOf(po.getId()));
                            }
                        }
                        ContactsParams params = new ContactsParams.Builder().setMode(ContactsParams.CONTACT_MULTI_COHICE_MODE)
                                .setAllowSelectSelf(true)
                                .setSelectedPersons(selectedPersonIds)
                                .build(NewMessageTaskItemActivity.this);
                        // The request code must match the check in onActivityResult.
                        ContactIntentAdapter.getInstance().startContactActivityForResult(NewMessageTaskItemActivity.this, params, Constant.ADD_PERSON);
                    }

                    @Override
                    public void onDenied(List<String> permissions) {
                    }

                    @Override
                    public void onShouldShowRationale(List<String> permissions) {
                        PermissionRequest.showDialog(NewMessageTaskItemActivity.this, PermissionRequest.deniedPermissionToMsg(permissions));
                    }
                });
            }
        });

        //确定
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String taskContent = single_task_content.getText().toString();
                // Text made only of whitespace counts as empty: a toast is shown and the screen
                // stays open.
                if(taskContent == null || taskContent.trim().length() == 0){
                    WBSysUtils.toast(NewMessageTaskItemActivity.this, getResources().getString(R.string.mx_toast_task_task_item_needed), Toast.LENGTH_SHORT);
                    return;
                }

                wbNewTaskItemPOList = new ArrayList<WBNewTaskItemPO>();
                selectAddTaskMember(taskItemPO, taskContent);
                Intent intent = new Intent();
                // The ArrayList is cast so it can travel as a Serializable extra.
                intent.putExtra("taskItemPOList", (Serializable) wbNewTaskItemPOList);
                // The index goes back only when editing, so the caller can tell a replacement from
                // a new item.
                if(taskItemPO != null){
                    intent.putExtra("taskItemIndex", index);
                }
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        //截止时间选择
        single_task_completed_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WheelUtils.showDateHourWheel(NewMessageTaskItemActivity.this, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The picker puts the chosen value into the clicked view's tag; this raw
                        // string is what is displayed.
                        String dateString = (String) v.getTag();//yyyy-mm-dd hh:mm
                        completed_date.setText(dateString);

                        // The value after WheelUtils.replaceToday, not the displayed tag text, is
                        // what gets stored and converted to ISO 8601.
                        String finalDate = WheelUtils.replaceToday(NewMessageTaskItemActivity.this, dateString);
                        editCompletedDate = finalDate;//用户选择的年月日点:分

                        // Appending ":00" supplies the seconds the y_m_d_h_m_s pattern expects, so
                        // "… 14:30" is parsed as "… 14:30:00".
                        iso8601_completedDate = SystemDateUtils.dateStringToiso8601(getString(R.string.mx_date_format_y_m_d_h_m_s), finalDate + ":00");

                    }
                }, null);
            }
        });

    }

    /**
     * Builds one item per chosen person, or a single item with no person when none are chosen. The
     * deadline is the newly picked ISO value, otherwise the edited item's date, otherwise unset.
     * Example: editing an item while three people are selected gives three items with the same
     * text, and only the first keeps the original ID.
     */
    private void selectAddTaskMember(WBNewTaskItemPO taskItemPO, String taskContent){
        if(selectedPersons != null && selectedPersons.size() > 0) {
            for(int i = 0;i<selectedPersons.size();i++){
                WBNewTaskItemPO wbNewTaskItemPO = new WBNewTaskItemPO();
                wbNewTaskItemPO.setTaskItemContent(taskContent);
                if(iso8601_completedDate != null && !"".equals(iso8601_completedDate)) {

                    wbNewTaskItemPO.setCompleteDate(iso8601_completedDate);

                } else if (taskItemPO != null){
                    wbNewTaskItemPO.setCompleteDate(taskItemPO.getCompleteDate());
                }
                // Only the first item carries the edited item's ID, so the remaining people come
                // back as items without an ID.
                if(taskItemPO != null && i == 0){
                    wbNewTaskItemPO.setID(taskItemPO.getID());
                }

                wbNewTaskItemPO.setPerson(selectedPersons.get(i));
                wbNewTaskItemPO.setChecked(false);
                wbNewTaskItemPOList.add(wbNewTaskItemPO);

            }
        }else {
            // With no people chosen, one item without a person is produced; when editing, it keeps
            // the original ID.
            WBNewTaskItemPO wbNewTaskItemPO = new WBNewTaskItemPO();
            wbNewTaskItemPO.setTaskItemContent(taskContent);
            if(iso8601_completedDate != null && !"".equals(iso8601_completedDate)) {

                wbNewTaskItemPO.setCompleteDate(iso8601_completedDate);

            } else if (taskItemPO != null){
                wbNewTaskItemPO.setCompleteDate(taskItemPO.getCompleteDate());
            }
            if(taskItemPO != null){
                wbNewTaskItemPO.setID(taskItemPO.getID());
            }
            wbNewTaskItemPO.setChecked(false);
            wbNewTaskItemPOList.add(wbNewTaskItemPO);
        }
    }

    /**
     * The null check also covers a cancelled picker that returns no Intent.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data == null) {
            return;
        }
        // Only the contact picker started with ADD_PERSON is handled; contactsResult is
        // assumed to be present once data is non-null.
        if (requestCode == Constant.ADD_PERSON) {
            ContactsResult contactsResult = (ContactsResult) data.getSerializableExtra("result_for_choice");
            List<WBPersonPO> results = contactsResult.getPersonResult();
            if (results != null && results.size() > 0) {
                directorContainer.setVisibility(View.VISIBLE);
                // All tags are rebuilt from selectedPersons, to which the picker's result is
                // appended; the picker keeps the persons already chosen fixed and returns only
                // the new ones.
                directorContainer.removeAllViews();
                selectedPersons.addAll(results);
                // Every person in the list gets a tag again, because all views were removed just
                // above.
                for (WBPersonPO po : selectedPersons) {
                    addTaskChildView(po);

                }
            }
        }
    }

    /**
     * Adds one tag for a person to directorContainer. A long press on the tag removes both the
     * view and that person from selectedPersons.
     */
    private void addTaskChildView(final WBPersonPO person) {
        MXThemeRoundCornerStrokeTextView popTextView = new MXThemeRoundCornerStrokeTextView(NewMessageTaskItemActivity.this);
        popTextView.setText(person.getName());
        // The pixel size of the dimension is passed as a pixel value, so it is not scaled again.
        popTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.mx_middle_textsize));
        // The padding is 10dp left and right and 2dp top and bottom, converted to pixels.
        popTextView.setPadding(WindowUtils.dip2px(NewMessageTaskItemActivity.this, 10), WindowUtils.dip2px(NewMessageTaskItemActivity.this, 2), WindowUtils.dip2px(NewMessageTaskItemActivity.this, 10), WindowUtils.dip2px(NewMessageTaskItemActivity.this, 2));
        popTextView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Every entry whose id equals this tag's person is removed, including duplicates
                // added by separate picks.
                directorContainer.removeView(v);
                if (selectedPersons != null && selectedPersons.size() > 0) {
                    Iterator<WBPersonPO> itr = selectedPersons.listIterator();
                    while (itr.hasNext()) {
                        WBPersonPO po = itr.next();
                        if (person != null && po.getId() == person.getId()) {
                            itr.remove();
                        }
                    }
                }
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The 10dp left margin spaces consecutive tags apart.
        params.setMargins(WindowUtils.dip2px(NewMessageTaskItemActivity.this, 10), 0, 0, 0);
        directorContainer.addView(popTextView, params);
    }
}
