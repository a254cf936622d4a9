/*
 * Provides a full-screen freehand pen over the image named by the "photoedit_path" extra and hands
 * the drawn image back to the caller. compressed() loads a scaled copy of the image through
 * OperateUtils and sizes the drawing board to match it. It then builds the ScrawlTools that paints
 * onto the board. The color seek bar and the save button both go through that ScrawlTools
 * instance, so it must exist before either is used. Tapping the board toggles the bottom controls.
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
import cn.jarlen.photoedit.scrawl.DrawAttribute;
import cn.jarlen.photoedit.scrawl.DrawingBoardView;
import cn.jarlen.photoedit.scrawl.ScrawlTools;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.im.view.CustomSeekBar;

public class ConversationDrawBaseActivity extends BaseActivity implements View.OnClickListener{

	private LinearLayout        drawLayout;
	private TextView            btn_cancel;
	private TextView            btn_save;
	private DrawingBoardView    drawView ;
	/**
	 * Created in compressed() and null until then.
	 */
	private ScrawlTools         casualWaterUtil = null;
	private LinearLayout        bottom_linear;
	/**
	 * True while the bottom bar is hidden; each board tap flips it.
	 */
	private boolean             hideBottomLiner = false;
	private CustomSeekBar		color_seekbar;
	private String              photo_path;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, or Android throws when the feature
		// is requested after content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_drawbase);
		handleIntent();
		initView();
	}

	private void handleIntent() {
		Intent it  = getIntent();
		photo_path = it.getStringExtra("photoedit_path");
	}


	private void initView(){
		bottom_linear = (LinearLayout) findViewById(R.id.bottom_linear);
		drawLayout    = (LinearLayout) findViewById(R.id.draw_layout);
		drawView      = (DrawingBoardView) findViewById(R.id.drawview);
		btn_cancel    = (TextView) findViewById(R.id.btn_edit_cancel);
		btn_cancel.setOnClickListener(this);
		btn_save      = (TextView)findViewById(R.id.btn_edit_save);
		btn_save.setOnClickListener(this);
		color_seekbar = (CustomSeekBar)findViewById(R.id.color_seekbar);
		// This runs before the color listener is attached, so a red default painter already
		// exists, and the first color pick replaces it.
		compressed();
		color_seekbar.setOnColorSeekListener(new CustomSeekBar.OnColorSeekListener() {
			@Override
			public void onColorSeek(int color) {
				Bitmap paintBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.point);
				// Each color change builds a fresh PEN_WATER painter that uses the point drawable
				// as the brush and the picked color.
				casualWaterUtil.creatDrawPainter(DrawAttribute.DrawStatus.PEN_WATER, paintBitmap, color);
			}
		});

		drawView.setOnDrawingBordViewClickListener(new DrawingBoardView.OnDrawingBordViewClickListener() {
			@Override
			public void onDrawBordClick() {
				// The first tap hides the bar and the second shows it again.
				hideBottomLiner = !hideBottomLiner;
				showDrawControl(hideBottomLiner);
			}
		});
	}

	private void showDrawControl(boolean hidden) {
		if (hidden) {
			bottom_linear.setVisibility(View.GONE);
		}
		else {
			bottom_linear.setVisibility(View.VISIBLE);
		}
	}

	private void compressed(){
		Bitmap mosaicBitmap = new OperateUtils(this).compressionFiller(photo_path);
		// The board takes the compressed bitmap's exact width and height, so it covers the image
		// and nothing more.
		LinearLayout.LayoutParams layoutParams= new LinearLayout.LayoutParams(mosaicBitmap.getWidth(),mosaicBitmap.getHeight());
		drawView.setLayoutParams(layoutParams);
		casualWaterUtil = new ScrawlTools(this,drawView, mosaicBitmap);
		Bitmap paintBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.point);
		casualWaterUtil.creatDrawPainter(DrawAttribute.DrawStatus.PEN_WATER, paintBitmap, getResources().getColor(R.color.colorpicker_red));
	}

	@Override
	public void onClick(View v){
		int id = v.getId();
		if (id == R.id.btn_edit_cancel) {
			setResult(RESULT_CANCELED,new Intent());
			finish();
		} else if (id == R.id.btn_edit_save) {
			// If ScrawlTools returns no bitmap, the screen stays open and no result is set.
			Bitmap drawBitmap = casualWaterUtil.getBitmap();
			if(drawBitmap != null){
				photo_path = WBSysUtils.SaveBitmapToPath(drawBitmap,photo_path);
				Intent it = new Intent();
				it.putExtra("photoedit_path",photo_path);
				setResult(RESULT_OK,it);
				finish();
			}
		}
	}

}
