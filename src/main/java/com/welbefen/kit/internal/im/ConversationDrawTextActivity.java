/*
 * Places one or more text labels on the image named by the "photoedit_path" extra and saves the
 * result. On create it opens ConversationDrawTextItemActivity at once for the first label. Each OK
 * result either updates the label that was tapped or adds a new one, and both cases share the
 * request code REQUEST_ADDTEXT_ITEM. editTextObj records which label is being edited across the
 * round trip to the item screen. Save captures the view as a bitmap, writes it and returns the
 * saved path.
 */
package com.welbefen.kit.internal.im;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jarlen.photoedit.operate.OperateUtils;
import cn.jarlen.photoedit.operate.OperateView;
import cn.jarlen.photoedit.operate.TextObject;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.util.WBSysUtils;

public class ConversationDrawTextActivity extends BaseActivity implements View.OnClickListener{

	private LinearLayout drawLayout;
	private TextView     btn_cancel;
	private TextView     btn_save;
	private TextView     btn_edit_addtext;
	private OperateUtils operateUtils;
	private OperateView  operateView;
	/**
	 * One request code serves both adding and editing; editTextObj is what tells the two apart.
	 */
	private static final int REQUEST_ADDTEXT_ITEM = 1;
	private String       photo_path;
	/**
	 * Set when an existing label is tapped, then read and cleared in onActivityResult.
	 */
	private TextObject   editTextObj;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_drawtext);
		handleIntent();
		initView();
		// The text-entry screen opens immediately, so typing the first label is the first step the
		// user sees.
		Intent it = new Intent(ConversationDrawTextActivity.this, ConversationDrawTextItemActivity.class);
		startActivityForResult(it, REQUEST_ADDTEXT_ITEM);
	}

	private void handleIntent() {
		Intent it  = getIntent();
		photo_path = it.getStringExtra("photoedit_path");
	}

	private void initView() {
		drawLayout = (LinearLayout)findViewById(R.id.draw_layout);
		btn_cancel = (TextView)findViewById(R.id.btn_edit_cancel);
		btn_cancel.setOnClickListener(this);
		btn_save = (TextView)findViewById(R.id.btn_edit_save);
		btn_save.setOnClickListener(this);
		btn_edit_addtext = (TextView)findViewById(R.id.btn_edit_addtext);
		btn_edit_addtext.setOnClickListener(this);
		operateUtils = new OperateUtils(this);
		Bitmap addTextBitmap = BitmapFactory.decodeFile(photo_path);
		// The OperateView is built in code around the decoded image and added to drawLayout, sized
		// to the image's pixel width and height.
		operateView = new OperateView(this, addTextBitmap);
		LinearLayout.LayoutParams layoutParams= new LinearLayout.LayoutParams(addTextBitmap.getWidth(),addTextBitmap.getHeight());
		operateView.setLayoutParams(layoutParams);
		drawLayout.addView(operateView);
		// Allows several text items on the view at the same time.
		operateView.setMultiAdd(true);
	}

	private void btnSave(){
		operateView.save();
		Bitmap drawBitmap = WBSysUtils.getBitmapByView(operateView);
		if(drawBitmap != null){
			photo_path = WBSysUtils.SaveBitmapToPath(drawBitmap,photo_path);
			Intent it = new Intent();
			it.putExtra("photoedit_path",photo_path);
			setResult(RESULT_OK,it);
			finish();
		}

	}

	@Override
	public void onClick(View v){
		int id = v.getId();
		if (id == R.id.btn_edit_cancel) {
			setResult(RESULT_CANCELED,new Intent());
			finish();
		} else if (id == R.id.btn_edit_save) {
			btnSave();
		} else if (id == R.id.btn_edit_addtext) {
			Intent it = new Intent(ConversationDrawTextActivity.this, ConversationDrawTextItemActivity.class);
			startActivityForResult(it, REQUEST_ADDTEXT_ITEM);
		}
	}



	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The pending edit target is read and cleared before the result check, so a cancelled edit
		// cannot turn the next add into an edit.
		TextObject editObj = editTextObj;
		editTextObj = null;
		if (resultCode != RESULT_OK) {
			return;
		}
		if (requestCode == REQUEST_ADDTEXT_ITEM) {
			String text = data.getStringExtra("edit_text_str");
			// The fallback applies only if the extra is missing; the item screen always sets a
			// color on OK.
			int color   = data.getIntExtra("edit_text_color", 0xFF2B2B2B);
			// Editing path: the tapped label is updated in place and redrawn, and no new item is
			// added.
			if (editObj != null) {
				editObj.setText(text);
				editObj.setColor(color);
				editObj.commit();
				operateView.invalidate();
				return;
			}
			final TextObject textObj = operateUtils.getTextObject(text, operateView, 5, 150, 100);
			textObj.setColor(color);
			textObj.commit();
			// Every OK result for new text adds a new TextObject to the view.
			operateView.addItem(textObj);
			// The listener is set again after each add. On a tap it records that label in
			// editTextObj and reopens the item screen prefilled with the label's text and color.
			operateView.setOnListener(new OperateView.MyListener() {

				@Override
				public void onClick(final TextObject object) {
					Intent it = new Intent(ConversationDrawTextActivity.this, ConversationDrawTextItemActivity.class);
					editTextObj = object;
					it.putExtra("edit_text_str", object.getText());
					it.putExtra("edit_text_color", object.getColor());
					startActivityForResult(it, REQUEST_ADDTEXT_ITEM);
				}

			});
		}
	}
}
