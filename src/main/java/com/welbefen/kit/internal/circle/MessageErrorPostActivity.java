/*
 * Lets the user report a circle message, passed in through the MESSAGE_KEY intent extra, by
 * picking one reason and posting it. onCreate builds the sender line, handleContent builds a
 * preview, and getPostItem fetches the reasons shown in the grid by ReasonAdapter. A grid click
 * stores the chosen reason's type in selectedReason, which the adapter, the post button and
 * postErrorReason all read. On a successful post, handleBackKey returns the message, changed to
 * show the report notice, as the activity result. onLayouted trims the preview to at most three
 * lines after its first layout.
 */
package com.welbefen.kit.internal.circle;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.cache.CachePerson;
import com.welbefen.kit.internal.common.bean.circle.ActivityAttachmentPO;
import com.welbefen.kit.internal.common.bean.circle.AnnouceAttachmentPO;
import com.welbefen.kit.internal.common.bean.circle.ErrorReasonPO;
import com.welbefen.kit.internal.common.bean.circle.MessagePO;
import com.welbefen.kit.internal.common.bean.circle.WBNormalMessageAttachmentPO;
import com.welbefen.kit.internal.common.bean.circle.WBTaskAttachmentPO;
import com.welbefen.kit.internal.common.bean.circle.WBTextBodyPO;
import com.welbefen.kit.internal.common.bean.circle.WBVoteAttachmentPO;
import com.welbefen.kit.internal.common.cache.MXPersonCacheHolder;
import com.welbefen.kit.internal.common.util.FileType;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.common.view.SpannableTextView;
import com.welbefen.kit.internal.core.service.WBMessageService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MessageErrorPostActivity extends BaseActivity implements SpannableTextView.OnLayoutListener {
    public static final String MESSAGE_KEY = "message_key";

    /**
     * Read from the intent. The sender lookup and handleContent call getMessageItemPO on it
     * without a null check, so the extra must be present.
     */
    private MessagePO currentMessage = null;
    private ImageButton leftButton;
    private TextView titleName;
    private TextView messageSender;
    private SpannableTextView messageContent;
    private GridView reasonGridView;
    private Button postErrorBtn;

    /**
     * Replaced wholesale by the getPostItem reply. The adapter reads this field on every call, so
     * the new list shows after a notify.
     */
    private List<ErrorReasonPO> reasonPOList = new ArrayList<ErrorReasonPO>();

    /**
     * -999 means no reason is chosen: post clicks are ignored and the button shows the disabled
     * color, so a real reason type must differ from -999.
     */
    private int selectedReason = -999;

    private ReasonAdapter adapter;

    /**
     * Stays RESULT_CANCELED unless the post succeeds. handleBackKey sets a result only when it is
     * RESULT_OK.
     */
    private int resultCode = RESULT_CANCELED;

    private String htmlString;
    /**
     * The plain preview text that onLayouted shortens. It is kept apart from htmlString so
     * trimming never cuts the sender name.
     */
    private String content = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mx_message_error_post);
        leftButton = (ImageButton) findViewById(R.id.title_left_button);
        titleName = (TextView) findViewById(R.id.title_name);

        leftButton.setVisibility(View.VISIBLE);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                MessageErrorPostActivity.this.handleBackKey();
            }
        });

        titleName.setText(R.string.mx_work_circle_comment_error);

        messageSender = (TextView) findViewById(R.id.mx_message_error_name);
        messageContent = (SpannableTextView) findViewById(R.id.mx_message_error_content);
        reasonGridView = (GridView) findViewById(R.id.mx_message_error_reason);
        postErrorBtn = (Button) findViewById(R.id.post_error_btn);

        currentMessage = (MessagePO) getIntent().getSerializableExtra(MESSAGE_KEY);

        // sender
        String tx = getString(R.string.mx_work_circle_comment_error);
        // Looks up the sender in the person cache by id. When nothing is found, no name is added
        // and no color span is set.
        CachePerson cp = MXPersonCacheHolder.getInstance().getCachePersonByID(this, currentMessage.getMessageItemPO().getSender_id());
        int nameLength = 1;
        if (cp != null) {
            tx += cp.getName();
            // tx.length() marks the end of the colored span, which starts at the prefix length.
            // For example, a 4-character prefix and the name "Li" make tx 6 characters long, so
            // the span is [4,6) of the formatted string, which matches the name when the formatted
            // text begins with tx.
            nameLength = tx.length();
        }
        SpannableString spString = new SpannableString(getResources().getString(R.string.mx_work_circle_comment_error_senderName, tx));
        if (cp != null) {
            spString.setSpan(new ForegroundColorSpan(Color.parseColor("#1a85fe")), getString(R.string.mx_work_circle_comment_error).length(), nameLength, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        messageSender.setText(spString);

        // content
        handleContent(cp != null ? cp.getName() : "");

        // grid
        adapter = new ReasonAdapter();
        reasonGridView.setAdapter(adapter);

        // get post items
        getPostItem();

        reasonGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Placeholder entries fill grid cells but can't be chosen.
                if (reasonPOList.get(position).isPlaceHolder()) {
                    return;
                }
                selectedReason = reasonPOList.get(position).getType();
                adapter.notifyDataSetChanged();

                refreshPostBtn();
            }
        });

        refreshPostBtn();
        postErrorBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // No request is sent until a reason has been chosen.
                if (selectedReason != -999) {
                    postErrorReason();
                }
            }
        });

        // Registered last. onLayouted removes this listener after its first run.
        messageContent.setOnLayoutListener(this);
    }

    private void handleContent(String senderName) {
        // The sender name goes in an HTML font tag followed by a full-width colon.
        htmlString = "<font color=\"#1a85fe\">" + senderName + "：</font>";
        WBTextBodyPO textBody = currentMessage.getMessageItemPO().getBody();
        if (textBody != null && !TextUtils.isEmpty(textBody.getRich())) {
            content += textBody.getRich();
        }

        WBVoteAttachmentPO vote = currentMessage.getMessageItemPO().getVoteVO();
        WBTaskAttachmentPO task = currentMessage.getMessageItemPO().getTaskVO();
        ActivityAttachmentPO activity = currentMessage.getMessageItemPO().getActivityVO();
        AnnouceAttachmentPO annoucement = currentMessage.getMessageItemPO().getAnnouceVO();
        // A vote, task, activity or announcement replaces content instead of appending, so the
        // body text is dropped, and if several are present the announcement, checked last, wins.
        // The share tag and the attachment tags are appended afterwards. For example, body "hi", a
        // vote titled "Lunch" and one image give the vote label in brackets, then "Lunch", then
        // the picture label in brackets.
        if (vote != null) {
            content = "[" + getResources().getString(R.string.mx_vote) + "]" + vote.getTitle();
        }
        if (task != null) {
            content = "[" + getResources().getString(R.string.mx_work_circle_comment_error_type_task) + "]" + task.getTitle();
        }
        if (activity != null) {
            content = "[" + getResources().getString(R.string.mx_work_circle_comment_error_type_activity) + "]" + activity.getTitle();
        }
        if (annoucement != null) {
            content = "[" + getResources().getString(R.string.mx_work_circle_comment_error_type_Annoucement) + "]" + annoucement.getTitle();
        }
        if (currentMessage.getMessageItemPO().getGraphVO() != null) {
            content += "[" + getResources().getString(R.string.mx_work_circle_comment_error_type_share) + "]";
        }

        // if attachemnts
        ArrayList<WBNormalMessageAttachmentPO> attachments = currentMessage.getMessageItemPO().getAttachments();
        // Adds one tag per attachment, in list order. getAttachments must not return null here.
        if (attachments.size() != 0) {
            for (WBNormalMessageAttachmentPO attachment : attachments) {
                if (attachment.getFileType() == FileType.IMAGE) {
                    content += "[" + getResources().getString(R.string.mx_app_panel_item_picture) + "]";
                } else if (attachment.getFileType() == FileType.VIDEO) {
                    content += "[" + getResources().getString(R.string.mx_app_panel_item_video) + "]";
                } else {
                    content += "[" + getResources().getString(R.string.mx_work_circle_comment_error_type_attachment) + "]";
                }
            }
        }

        // Setting the text leads to a layout pass, which calls onLayouted.
        messageContent.setRichText(htmlString + content);

    }

    private void getPostItem() {
        new WBMessageService().getErrorReasons(new WBViewCallBack(this) {
            public void success(Object obj) {
                super.success(obj);

                if (obj != null) {
                    // Replaces the list reference, and notifyDataSetChanged makes the grid read
                    // the count and items again.
                    reasonPOList = (List<ErrorReasonPO>) obj;
                    adapter.notifyDataSetChanged();
                }
            }

            public void failure(MXError error) {
                super.failure(error);

            }
        });
    }

    private void postErrorReason() {
        // Sends the message id together with the chosen reason's type.
        new WBMessageService().postErrorReason(currentMessage.getMessageItemPO().getId(), selectedReason, new WBViewCallBack(this) {
            public void success(Object obj) {
                super.success(obj);
                HashMap m = new HashMap();
                MXKit.getInstance().callBackClickNumberEvent(mContext, "mx_circles_report", m);
                resultCode = RESULT_OK;
                WBSysUtils.toast(MessageErrorPostActivity.this, getResources().getString(R.string.mx_work_circle_comment_error_post_success), Toast.LENGTH_SHORT);
                // Closes the screen with RESULT_OK and the updated message.
                handleBackKey();
            }

            public void failure(MXError error) {
                super.failure(error);

            }
        });
    }

    @Override
    public void onLayouted(TextView arg0) {
        // More than 8 lines halves content and adds "...". From 4 to 8 lines, it cuts 4 characters
        // and adds 3, a net loss of one character per pass. For example, 200 characters on 10
        // lines become 100 + 3 = 103. The loop reads getLineCount again after each setRichText and
        // stops at 3 lines or fewer.
        while (messageContent.getLineCount() > 3) {
            if (messageContent.getLineCount() > 8) {
                content = content.substring(0, content.length() / 2);
                content += "...";
                messageContent.setRichText(htmlString + content);
            } else {
                content = content.substring(0, content.length() - 4);
                content = content + "...";
                messageContent.setRichText(htmlString + content);

            }

        }

        // Removed so that later layouts of the trimmed text don't trim it again.
        messageContent.removeOnLayoutListener(this);
    }

    /**
     * Only the color changes. The button stays clickable, and the click handler checks
     * selectedReason.
     */
    private void refreshPostBtn() {
        if (selectedReason == -999) {
            postErrorBtn.setTextColor(getResources().getColor(R.color.mx_app_add_confirm_disable));
        } else {
            postErrorBtn.setTextColor(getResources().getColor(R.color.mx_white));
        }
    }

    class ReasonAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return reasonPOList.size();
        }

        @Override
        public Object getItem(int position) {
            return reasonPOList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row view is inflated on every call, and convertView is not reused.
            View item = View.inflate(MessageErrorPostActivity.this, R.layout.mx_message_error_reason, null);
            ImageView checkBox = (ImageView) item.findViewById(R.id.mx_vote_option_img_radio);
            ImageView checkedBox = (ImageView) item.findViewById(R.id.mx_vote_option_img_check);
            TextView reasonName = (TextView) item.findViewById(R.id.mx_vote_option_text);
            checkBox.setVisibility(View.VISIBLE);
            // checkedBox is always hidden. The selection is shown through the background of
            // checkBox instead.
            checkedBox.setVisibility(View.GONE);
            reasonName.setText(reasonPOList.get(position).getContent());

            // update radio
            if (selectedReason == reasonPOList.get(position).getType()) {
                checkBox.setBackgroundDrawable(getResources().getDrawable(R.drawable.mx_radio_button_checked));
            } else {
                checkBox.setBackgroundDrawable(getResources().getDrawable(R.drawable.mx_radio_button_unchecked));
            }

            // A placeholder keeps its grid cell but hides its radio button and text.
            if (reasonPOList.get(position).isPlaceHolder()) {
                checkBox.setVisibility(View.GONE);
                reasonName.setVisibility(View.GONE);
            } else {
                checkBox.setVisibility(View.VISIBLE);
                reasonName.setVisibility(View.VISIBLE);
            }

            return item;
        }
    }

    /**
     * On success, it returns the message marked with state 1 and its body, if any, replaced by the report
     * notice, so the caller can show that notice right away.
     */
    private boolean handleBackKey() {
        // When the post did not succeed, setResult is not called, so the caller gets the default
        // canceled result. The screen finishes in both cases, and the method always returns true.
        if (resultCode == RESULT_OK) {
            Intent intent = new Intent();
            if (currentMessage != null) {
                // 根据约定的话，如果有返回的话，应该直接设置显示提醒.
                currentMessage.getMessageItemPO().setState(1);
                if (currentMessage.getMessageItemPO().getBody() != null) {
                    currentMessage.getMessageItemPO().getBody().setRich(getResources().getString(R.string.mx_work_circle_comment_error_text));
                }
                intent.putExtra("message", currentMessage);
            }
            this.setResult(resultCode, intent);
        }
        this.finish();
        return true;
    }
}
