/*
 * Shows a read-only details screen for a pan subarea. onCreate inflates the details layout, and
 * initView hides the sort, add and search buttons, sets the title, and fills the group name and
 * member count from the launching intent's "group_name" and "group_member" string extras. The left
 * title button is the only click target, and it closes the screen.
 */
package com.welbefen.kit.internal.pan.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.ui.widget.MXVariableTextView;

public class PanSubareaDetailsActivity extends BaseActivity implements View.OnClickListener {

	private ImageButton pan_title_left_button, sort_btn, add_btn, search_btn;

	private MXVariableTextView title;

	private TextView group_name_tv, group_member_tv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pan_details_layout);

		initView();
	}

	private void initView() {
		title = (MXVariableTextView) findViewById(R.id.title);
		pan_title_left_button = (ImageButton) findViewById(R.id.pan_title_left_button);
		sort_btn = (ImageButton) findViewById(R.id.sort_btn);
		add_btn = (ImageButton) findViewById(R.id.add_btn);
		group_name_tv = (MXVariableTextView) findViewById(R.id.group_name_tv);
		group_member_tv = (MXVariableTextView) findViewById(R.id.group_member);
		search_btn = (ImageButton) findViewById(R.id.search_btn);
		// The three action buttons stay hidden for the whole life of this screen; nothing here
		// makes them visible again.
		sort_btn.setVisibility(View.GONE);
		add_btn.setVisibility(View.GONE);
		search_btn.setVisibility(View.GONE);

		title.setText(getResources().getString(R.string.mx_pan_subarea_info));
		pan_title_left_button.setOnClickListener(this);

		Intent intent = getIntent();
		String group_name = intent.getStringExtra("group_name");
		String group_member = intent.getStringExtra("group_member");
		group_name_tv.setText(group_name);
		// A missing "group_member" extra arrives as null, and string concatenation then shows
		// "null 人".
		group_member_tv.setText(group_member+" 人");
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.pan_title_left_button) {
			finish();
		}
	}

}
