/*
 * Shows one recent or album image full screen under a translucent status bar and returns the
 * user's choice to the calling activity. Send finishes with the image path, or with the
 * GalleryItem, plus the original-size flag. Edit opens the image editor, which writes back to the
 * same file; on success the preview reloads and a later back press reports the edit. Tapping the
 * image hides or shows the header and footer bars.
 */
package com.welbefen.kit.internal.im;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.GalleryItem;
import com.welbefen.kit.internal.common.util.FileUtils;
import com.welbefen.kit.internal.common.view.photo.PhotoView;
import com.welbefen.kit.internal.core.image.edit.IMGEditActivity;

import java.io.File;

public class ConversationRecentImagePreviewActivity extends BaseActivity {

  private Button sendBtn = null;
  private LinearLayout checbox_click_area;
  /**
   * Boxed Boolean toggled by the original-size area and returned in the result under
   * "IS_ORIGN_IMAGE_ENABLE" or "isorigin".
   */
  private Boolean isOrigin = false;
  private CheckBox orignSendBtn;
  private RelativeLayout view_header;
  private RelativeLayout view_footer;
  private ImageButton title_left_back_button;
  private boolean isHidden;
  private PhotoView iv_showimg_detail;
  private GalleryItem recentImage;
  private View statusbar_holder;
  private boolean isFromAlbum = false;
  private TextView editBtn;
  /**
   * Set once an edit returns RESULT_OK; back then returns the item with an edit flag instead of
   * cancelling.
   */
  private boolean isPhotoEdited = false;
  private final static int REQUEST_FOR_IMAGE_EDIT = 1;
  private boolean isCompanyMode = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // requestWindowFeature has to come before setContentView, or the framework throws.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    // With a translucent status bar the layout draws under it, so handleStatusBar sizes a holder
    // view to push content below it.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    setContentView(R.layout.mx_recentimage_preview);
    handleStatusBar();
    // Must run before initView, which reads recentImage and isCompanyMode.
    getIntentData();
    initView();
  }

  /**
   * 处理状态栏高度
   */
  private void handleStatusBar() {
    statusbar_holder = findViewById(R.id.statusbar_holder);
    int statusBarHeight = getStatusBarHeight(getWindow().getContext());
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        statusBarHeight);
    // The holder is assumed to sit in a LinearLayout, since LinearLayout params are set on it.
    statusbar_holder.setLayoutParams(params);
  }

  /**
   * 获取前一个页面传递过来的数据
   */
  private void getIntentData() {
    recentImage = (GalleryItem) getIntent().getSerializableExtra("recent_image");
    isFromAlbum = getIntent().getBooleanExtra("IS_FROM_ALBUM",
        false);
    isCompanyMode = getIntent().getBooleanExtra("INTENT_KEY_COMPANY_MODE", false);
  }

  /**
   * 初始化所有view
   */
  private void initView() {
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    view_header = (RelativeLayout) findViewById(R.id.view_header);
    view_footer = (RelativeLayout) findViewById(R.id.view_footer);
    title_left_back_button = (ImageButton) findViewById(R.id.title_left_back_button);
    iv_showimg_detail = (PhotoView) findViewById(R.id.iv_showimg_detail);
    sendBtn = (Button) findViewById(R.id.media_send);
    checbox_click_area = (LinearLayout) findViewById(R.id.checbox_click_area);
    editBtn = (TextView) findViewById(R.id.media_edit);

    // In company mode the send button is relabelled for saving the picture; the action it performs
    // is unchanged.
    if (isCompanyMode) {
      sendBtn.setText(getString(R.string.company_save_pic));
    }

    sendBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Album callers get single-element path and thumbnail arrays, while other callers get the
        // GalleryItem itself.
        if (isFromAlbum) {
          String[] all_path = new String[1];
          String[] thumb_path = new String[1];
          all_path[0] = recentImage.getSdcardPath();
          thumb_path[0] = recentImage.getSdcardThumbnailPath();
          Intent intent = new Intent();
          intent.putExtra("all_path", all_path);
          intent.putExtra("THUMBNAIL_PATH", thumb_path);
          intent.putExtra("IS_ORIGN_IMAGE_ENABLE", isOrigin);
          setResult(RESULT_OK, intent);
          finish();
        } else {
          Intent intent = new Intent();
          intent.putExtra("recent_image", recentImage);
          intent.putExtra("isorigin", isOrigin);
          setResult(RESULT_OK, intent);
          finish();
        }
      }
    });
    editBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent it = new Intent(ConversationRecentImagePreviewActivity.this, IMGEditActivity.class);
        it.putExtra("IMAGE_URI", Uri.fromFile(new File(recentImage.getSdcardPath())));
        // The save path equals the source path, so the editor overwrites the previewed file in
        // place.
        it.putExtra("IMAGE_SAVE_PATH", recentImage.getSdcardPath());
        startActivityForResult(it, REQUEST_FOR_IMAGE_EDIT);
      }
    });
    title_left_back_button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // An edited image returns RESULT_OK with "EDIT_AND_SCAN" set to true and the item;
        // otherwise the result is cancelled.
        if (isPhotoEdited) {
          Intent intent = new Intent();
          intent.putExtra("EDIT_AND_SCAN", true);
          intent.putExtra("recent_image", recentImage);
          setResult(RESULT_OK, intent);
          finish();
        } else {
          setResult(RESULT_CANCELED);
          finish();
        }
      }
    });
    orignSendBtn = (CheckBox) findViewById(R.id.orign_send);
    iv_showimg_detail.setImageURI(Uri.fromFile(new File(recentImage.getSdcardPath())));
    checbox_click_area.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        isOrigin = !isOrigin;
        orignSendBtn.setChecked(isOrigin);
        if (isOrigin) {
          long length = recentImage.getLength();
          // The label adds the file size, formatted by FileUtils.bytesToHuman2 from the item's
          // length in bytes.
          orignSendBtn.setText(getString(R.string.mx_origin_picture) + "(" + FileUtils.bytesToHuman2(length) + ")");
        } else {
          orignSendBtn.setText(getString(R.string.mx_origin_picture));
        }
      }
    });
    iv_showimg_detail.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        isHidden = !isHidden;
        showMongolialayer();
      }
    });

  }

  /**
   * 获取状态栏高度
   */
  private int getStatusBarHeight(Context context) {
    // Stays 0 when the platform has no status_bar_height dimension, leaving the holder view zero
    // height.
    int result = 0;
    Resources res = context.getResources();
    int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
    if (resourceId > 0) {
      result = res.getDimensionPixelSize(resourceId);
    }
    return result;
  }

  /**
   * Both bars follow isHidden together, so a tap always hides or shows them as one.
   */
  private void showMongolialayer() {
    if (isHidden) {
      view_header.setVisibility(View.GONE);
      view_footer.setVisibility(View.GONE);
    } else {
      view_header.setVisibility(View.VISIBLE);
      view_footer.setVisibility(View.VISIBLE);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Any result other than RESULT_OK, including a cancelled edit, leaves the preview and
    // isPhotoEdited unchanged.
    if (resultCode != RESULT_OK) {
      return;
    }
    if (requestCode == REQUEST_FOR_IMAGE_EDIT) {
      isPhotoEdited = true;
      // The edited file keeps the same path and URI, so clearing the image first makes the view
      // load the file again instead of keeping the old picture.
      iv_showimg_detail.setImageURI(null);
      iv_showimg_detail.setImageURI(Uri.fromFile(new File(recentImage.getSdcardPath())));
    }
  }
}
