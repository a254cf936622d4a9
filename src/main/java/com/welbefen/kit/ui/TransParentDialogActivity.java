/*
 * Shows a dialog-styled activity that can be opened from any context, with the title, tip text and
 * cancelable flag passed as intent extras. A listener cannot be carried in an intent, so
 * showSystemDialog stores it in a static map under a key made from the current time and passes
 * only the key. handleData looks the listener up by that key, and the positive button calls it.
 * The entry is removed when either button is clicked or when the activity finishes in some other
 * way.
 */
package com.welbefen.kit.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.welbefen.kit.R;
import com.welbefen.kit.utils.logutils.MXLog;

import java.util.HashMap;

public class TransParentDialogActivity extends Activity implements
		View.OnClickListener {

	/**
	 * 按key保存每次弹窗的点击回调，使多次唤起都能传对参数
	 */
	private static HashMap<String, SystemDiaLogClickListenner> listenerMap = new HashMap<String, SystemDiaLogClickListenner>();

	private TextView mTvTransParentTitle;
	
	private TextView mTvTransParentTip;
	
	private Button btnOK;
	
	private Button btnCancel;
	
	private SystemDiaLogClickListenner onClickListener;
	
	/**
	 * Read from the intent in handleData, where a missing extra counts as true, and checked in
	 * onKeyDown to block the back key.
	 */
	private boolean isCancelable = false;

	private SystemDiaLogClickListenner clicklistenner;

	/**
	 * Key into listenerMap for this instance's listener. It is null when the intent carries none,
	 * and then a click only closes the dialog.
	 */
	private String listenerKey;

	public static void showSystemDialog(Context ctx, String title, String tip, boolean isCancelable, SystemDiaLogClickListenner lisenner) {
		Intent intent = new Intent(ctx, TransParentDialogActivity.class);
		// NEW_TASK lets the caller pass an application or service context, not only an activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("title", title);
		intent.putExtra("tip", tip);
		intent.putExtra("isCancelable", isCancelable);
		MXLog.log("mxmdm", "[MDMDialogActivity]showSystemDialog ----------------------");
		// Two dialogs requested in the same millisecond get the same key, and the second listener
		// replaces the first in the map.
		String listenerKey = String.valueOf(System.currentTimeMillis()); // 用当前时间生成key
		listenerMap.put(listenerKey, lisenner);
		intent.putExtra("listenerKey", listenerKey);
		ctx.startActivity(intent);
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature has to be requested before initView calls setContentView.
		// handleData uses the views that initView looks up, so the two calls must stay in this
		// order.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		initView();
		handleData();
	}

	@SuppressWarnings("deprecation")
	private void initView() {
		setContentView(R.layout.activity_transparent_dialog);
		mTvTransParentTitle = (TextView) findViewById(R.id.dialog_transparent_title);
		mTvTransParentTip = (TextView) findViewById(R.id.dialog_transparent_tip);
		btnOK = (Button) findViewById(R.id.positiveButton);
		btnCancel = (Button) findViewById(R.id.negativeButton);
		btnOK.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@SuppressWarnings("deprecation")
	private void handleData() {
		String title = getIntent().getStringExtra("title");
		String tip = getIntent().getStringExtra("tip");
		// When not cancelable, touching outside does not close the dialog and the cancel button is
		// hidden, which leaves only the positive button.
		isCancelable = getIntent().getBooleanExtra("isCancelable", true);
        if(!isCancelable){
        	setFinishOnTouchOutside(false);
    		btnCancel.setVisibility(View.GONE);
    	}
		mTvTransParentTitle.setText(title);
		mTvTransParentTip.setText(tip);
		listenerKey = getIntent().getStringExtra("listenerKey");
		if (!TextUtils.isEmpty(listenerKey)) {
			// The lookup returns null if the entry is already gone, and a click then only finishes
			// the activity.
			clicklistenner = listenerMap.get(listenerKey);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// When the dialog is not cancelable, super.onKeyDown is skipped for the back key, so
		// pressing back does not close the dialog.
		if(!isCancelable && keyCode == KeyEvent.KEYCODE_BACK){
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View view){
		 int id = view.getId();
		// The entry is removed before the listener is called, so the map no longer holds it even
		// if the callback throws. The negative button only releases the entry, and every click
		// ends in finish.
		if (id == R.id.positiveButton) {
			if (clicklistenner != null) {
				listenerMap.remove(listenerKey); // 释放map中的key
				clicklistenner.onPositiveClick();
			}
		}   else if (id == R.id.negativeButton) {
			if (clicklistenner != null) {
				listenerMap.remove(listenerKey); // 释放map中的key
			}
		}
		finish();
	}

	@Override
	protected void onDestroy() {
		// This covers dismissal without a button, such as back or an outside touch, so that no
		// listener stays in the static map. An instance destroyed only to be recreated, as on
		// rotation, keeps it for the new instance.
		if (isFinishing()) {
			listenerMap.remove(listenerKey); // 再次确保map中移除key
		}
		super.onDestroy();
	}
	
	public interface SystemDiaLogClickListenner {
		public void onPositiveClick();
	}

}
