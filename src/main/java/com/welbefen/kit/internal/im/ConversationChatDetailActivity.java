/*
 * Shows the text of one conversation message on a full-screen view with a watermark background,
 * and closes on any tap. The message arrives as a serialized intent extra that handleIntent stores
 * in msg before onCreate reads it. Notice messages get an "@" prefix with the all-members label,
 * bodies that contain a link are set as they are, and all other bodies pass through the HTML
 * conversion.
 */
package com.welbefen.kit.internal.im;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.util.StringUtils;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.common.util.WindowUtils;
import com.welbefen.kit.internal.common.view.SpannableTextView;

public class ConversationChatDetailActivity extends BaseActivity {
	
	private ConversationMessage msg;
	
	private SpannableTextView richText;
	
	private LinearLayout parentLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mx_conversation_chat_text_detail_layout);
		richText = (SpannableTextView) findViewById(R.id.message_text);
		parentLayout = (LinearLayout) findViewById(R.id.mx_conversation_chat_detail);
		
		// Must run before the body is read below, since msg is used with no null check and the
		// intent has to carry the extra.
		handleIntent();
		//设置屏幕水印背景
        WBSysUtils.showWatermarkBackground(parentLayout, WindowUtils.getDisplayMetrics(this).density);
		String body = msg.getBody_text();
		// For notice messages only the body is converted to HTML; the prefix of "@", the
		// all-members label and a space is added as plain text in front.
		if("notice_message".equals(msg.getMessage_type())){
			richText.setText("@"+getResources().getString(R.string.mx_target_all)+" "+StringUtils.textToHtml(body));
		}else if(StringUtils.checkLink(body)){
			richText.setText(body);
		}else{
			richText.setText(StringUtils.textToHtml(body));
		}
		
		
		// Both the background layout and the text view finish the activity, so a tap on either
		// closes the detail screen.
		parentLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		richText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	private void handleIntent(){
		msg = (ConversationMessage) getIntent().getSerializableExtra("mx_conversation_show_detail_msg");
	}

}
