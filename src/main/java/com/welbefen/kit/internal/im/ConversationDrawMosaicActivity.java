/*
 * Lets the user brush a mosaic onto the image named by the "photoedit_path" extra and returns the
 * edited image's path. The image is decoded once and passed to MosaicUtil to build a pixelated
 * copy. DrawMosaicView gets the file path as its background and the pixelated copy as its mosaic
 * resource. Save writes the view's combined bitmap, while cancel first releases the decoded source
 * bitmap.
 */
package com.welbefen.kit.internal.im;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jarlen.photoedit.mosaic.DrawMosaicView;
import cn.jarlen.photoedit.mosaic.MosaicUtil;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.util.WBSysUtils;

public class ConversationDrawMosaicActivity extends BaseActivity implements View.OnClickListener {

	private LinearLayout drawLayout;
	private TextView     btn_cancel;
	private TextView     btn_save;
	private DrawMosaicView mosaic;
	private boolean isBottomHidden;
	private LinearLayout bottom_linear;
	private String       photo_path;
	/**
	 * Kept so that cancel can recycle it; it is set to null after recycling, so a second recycle()
	 * call does nothing.
	 */
	private Bitmap       srcBitmap = null;
	private int          mWidth;
	private int          mHeight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_drawmosaic);
		handleIntent();
		initView();
	}

	private void handleIntent() {
		Intent it  = getIntent();
		photo_path = it.getStringExtra("photoedit_path");
	}

	private void initView() {
		drawLayout = (LinearLayout)findViewById(R.id.draw_layout);
		btn_cancel = (TextView)findViewById(R.id.btn_edit_cancel);
		btn_cancel.setOnClickListener(this);
		btn_save   = (TextView)findViewById(R.id.btn_edit_save);
		btn_save.setOnClickListener(this);
		mosaic     = ((DrawMosaicView)findViewById(R.id.mosaic));
		bottom_linear = (LinearLayout)findViewById(R.id.bottom_linear);
		// The view takes the path and loads its background separately from srcBitmap below.
		mosaic.setMosaicBackgroundResource(photo_path);
		srcBitmap = BitmapFactory.decodeFile(photo_path);
		mWidth = srcBitmap.getWidth();
		mHeight = srcBitmap.getHeight();
		// The pixelated copy is computed from srcBitmap, so srcBitmap must already be decoded.
		Bitmap mosaicBit = MosaicUtil.getMosaic(srcBitmap);
		mosaic.setMosaicResource(mosaicBit);
		mosaic.setMosaicBrushWidth(30);
	}

	private void showBottomControl(boolean hidden) {
		if (hidden){
			bottom_linear.setVisibility(View.GONE);
		}else{
			bottom_linear.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_edit_cancel) {
			setResult(RESULT_CANCELED, new Intent());
			// Frees the source bitmap before leaving; srcBitmap must not be drawn after this.
			recycle();
			finish();
			this.finish();
		} else if (id == R.id.btn_edit_save) {
			// If the view returns no bitmap, nothing is saved and the screen stays open.
			Bitmap mosaicBitmap = mosaic.getMosaicBitmap();
			if (mosaicBitmap != null) {
				photo_path = WBSysUtils.SaveBitmapToPath(mosaicBitmap,photo_path);
				Intent it = new Intent();
				it.putExtra("photoedit_path", photo_path);
				setResult(RESULT_OK, it);
				finish();
			}
		}
	}

	private void recycle() {
		if (srcBitmap != null) {
			srcBitmap.recycle();
			srcBitmap = null;
		}
	}

}
