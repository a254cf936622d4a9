/*
 * Asks the user for a new topic name and returns it to the calling screen. The layout is set up
 * with the keyboard kept hidden and the screen not resized, then the keyboard is forced open on
 * the name field after a 200 ms delay. Back finishes without a result; OK checks the field and
 * returns the name in a "topic_name" extra.
 */
package com.welbefen.kit.internal.circle;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.ui.widget.skin.MXThemeTitleBarButton;

public class TopicCreateActivity extends BaseActivity {

	private ImageButton leftButton;
	private TextView title_name;
	private EditText search_name;
	private MXThemeTitleBarButton title_right_btn;

	/**
	 * Passed to setResult when a name is returned; the value 0 is the same number as
	 * Activity.RESULT_CANCELED.
	 */
	private static final int	RESULT_CODE	= 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mx_create_topic);
		initView();
		popSoftInputPan();
	}

	private void popSoftInputPan() {
		// Delayed by 200 ms so the request runs after the window is set up; the name field is
		// assigned in initView before this runs.
		new Handler(getMainLooper()).postDelayed(new Runnable() {

			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(search_name, InputMethodManager.SHOW_FORCED);
			}
		}, 200);
	}

	private void initView() {
		// The keyboard starts hidden and the layout is not resized, so it only appears through the
		// delayed forced request.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		leftButton = (ImageButton) findViewById(R.id.title_left_button);
		title_name = (TextView) findViewById(R.id.title_name);
		leftButton.setVisibility(View.VISIBLE);
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TopicCreateActivity.this.finish();
			}
		});
		search_name = (EditText) findViewById(R.id.searchName);
		search_name.setFocusable(true);
		search_name.setFocusableInTouchMode(true);
		title_name.setText(R.string.mx_work_circle_comment_new_topic);
		title_right_btn = (MXThemeTitleBarButton) findViewById(R.id.title_right_button);
		title_right_btn.setVisibility(View.VISIBLE);
		title_right_btn.setText(R.string.mx_ok);
		title_right_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only a zero-length name is rejected; a name of spaces is returned unchanged,
				// since the text is not trimmed.
				if (null == search_name.getText().toString() || TextUtils.isEmpty(search_name.getText().toString())) {
					WBSysUtils.toast(TopicCreateActivity.this, "话题名称不能为空", Toast.LENGTH_SHORT);
				} else {
					Intent intent = new Intent();
					intent.putExtra("topic_name", search_name.getText().toString());
					setResult(RESULT_CODE, intent);
					TopicCreateActivity.this.finish();
				}
			}
		});

	}

}
