/*
 * Edits the text and color of one label for ConversationDrawTextActivity and returns them. It
 * reads any existing text and color from the "edit_text_str" and "edit_text_color" extras, falling
 * back to the red picker color. It shows the keyboard on the text field after a delay and recolors
 * the field as the seek bar moves. OK refuses empty text; otherwise it returns both values with
 * RESULT_OK. Both buttons hide the keyboard before finishing.
 */
package com.welbefen.kit.internal.im;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.im.view.CustomSeekBar;

public class ConversationDrawTextItemActivity extends BaseActivity implements View.OnClickListener{

	private EditText    editText;
	private TextView    edit_item_cancel;
	private TextView    edit_item_ok;
	private CustomSeekBar color_seekbar;
	/**
	 * The color that will be returned; it starts from the extra or red and then follows the seek
	 * bar.
	 */
	private int          selectcolor;
	private String       editTextStr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_drawtext_item);
		handleIntentData();
		initView();
		final Window window = getWindow();
		WindowManager.LayoutParams windowParams = window.getAttributes();
		// Assigning flags replaces the whole flag set, so the FULLSCREEN flag set earlier no
		// longer applies and only keep-screen-on remains.
		windowParams.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		window.setAttributes(windowParams);
	}

	private void handleIntentData(){
		Intent it = getIntent();
		selectcolor = it.getIntExtra("edit_text_color",getResources().getColor(R.color.colorpicker_red));
		editTextStr = it.getStringExtra("edit_text_str");

	}

	private void initView(){
		edit_item_cancel = (TextView) findViewById(R.id.edit_item_cancel);
		edit_item_cancel.setOnClickListener(this);
		edit_item_ok     = (TextView) findViewById(R.id.edit_item_ok);
		edit_item_ok.setOnClickListener(this);
		editText         = (EditText)findViewById(R.id.edt_text);
		// editTextStr is null for a new label, and setText(null) leaves the field empty.
		editText.setText(editTextStr);
		editText.setTextColor(selectcolor);
		editText.requestFocus();
		Handler mHander = new Handler(getMainLooper());
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				InputMethodManager inputManager =
						(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
			}
		};
		// The keyboard is requested 500 ms after focus is requested, and the runnable runs on the
		// main looper.
		mHander.postDelayed(runnable,500);
		color_seekbar = (CustomSeekBar)findViewById(R.id.color_seekbar);

		color_seekbar.setOnColorSeekListener(new CustomSeekBar.OnColorSeekListener() {
			@Override
			public void onColorSeek(int color) {
				selectcolor = color;
				editText.setTextColor(selectcolor);
			}
		});
	}

	private void hiddenWindowSoftpan(){
		if (editText != null){
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.edit_item_cancel){
			setResult(RESULT_CANCELED,new Intent());
			hiddenWindowSoftpan();
			finish();
		} else if (v.getId() == R.id.edit_item_ok){
			// Empty text shows a short toast and keeps the screen open, so an OK result always
			// carries non-empty text.
			if(TextUtils.isEmpty(editText.getText().toString())){
				WBSysUtils.toast(this,"请输入文字",Toast.LENGTH_SHORT);
				return;
			}
			Intent it = new Intent();
			it.putExtra("edit_text_str",editText.getText().toString());
			it.putExtra("edit_text_color",selectcolor);
			setResult(RESULT_OK,it);
			// The keyboard is hidden through editText's window token while the window still
			// exists, before finish().
			hiddenWindowSoftpan();
			finish();

		}

	}

}
