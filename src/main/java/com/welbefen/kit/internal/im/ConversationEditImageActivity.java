/*
 * Lets the user edit an image before sending it, then returns the result to the caller. It reads
 * the source path and an id from the launching intent, compresses and shows the image, and saves
 * that bitmap under a new name, whose returned path becomes the working path. Each of four edit
 * buttons opens an editor activity with the working path under "photoedit_path". A successful
 * result replaces the working path and reloads the preview, so edits chain on top of one another.
 * Save returns the final path, id and file length in a GalleryItem as "recent_image" with
 * RESULT_OK, and cancel finishes without setting a result.
 */
package com.welbefen.kit.internal.im;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.jarlen.photoedit.operate.OperateUtils;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.GalleryItem;
import com.welbefen.kit.internal.common.util.WBSysUtils;

import java.io.File;

public class ConversationEditImageActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout contentLayout;
    private Button title_cancel_button;
    private Button title_save_button;
    private ImageView showimageView;
    private ImageButton edit_pic_drawbase;
    private ImageButton edit_pic_drawtext;
    private ImageButton edit_pic_drawmosiac;
    private ImageButton edit_pic_crop;

    private OperateUtils operateUtils;
    private String originPath;

    /**
     * Working image path: starts as the intent path, is replaced by the compressed copy's path,
     * then by each editor's returned path. It is what every editor receives and what save returns.
     */
    private String editImagePath;
    /**
     * The default is overwritten by handleIntentData, which yields null when the launching intent
     * has no "image_edit_id" extra.
     */
    private String editImageId = "9999";

    private View statusbar_holder;

    /**
     * Each editor gets its own request code, but onActivityResult handles all four the same way.
     */
    private final static int REQUEST_DRAWBASE = 0;
    private final static int REQUEST_DRAWTEXT = 1;
    private final static int REQUEST_DRAWMOSASIC = 2;
    private final static int REQUEST_CROP = 3;

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // With a translucent status bar the content draws under the system bar, which is why
        // handleStatusBar sizes a placeholder view to the bar's height.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        setContentView(R.layout.activity_editpicture);

        // Intent data must be read before initView, because initView's compression step reads
        // editImagePath.
        handleIntentData();
        handleStatusBar();
        initView();
    }

    private void initView() {
        title_cancel_button = (Button) findViewById(R.id.title_cancel_button);
        title_cancel_button.setOnClickListener(this);
        title_save_button = (Button) findViewById(R.id.title_save_button);
        title_save_button.setOnClickListener(this);
        edit_pic_drawbase = (ImageButton) findViewById(R.id.edit_pic_drawbase);
        edit_pic_drawbase.setOnClickListener(this);
        edit_pic_drawtext = (ImageButton) findViewById(R.id.edit_pic_drawtext);
        edit_pic_drawtext.setOnClickListener(this);
        edit_pic_drawmosiac = (ImageButton) findViewById(R.id.edit_pic_drawmosaic);
        edit_pic_drawmosiac.setOnClickListener(this);
        edit_pic_crop = (ImageButton) findViewById(R.id.edit_pic_crop);
        edit_pic_crop.setOnClickListener(this);

        contentLayout = (LinearLayout) findViewById(R.id.content_layout);

        showimageView = (ImageView) findViewById(R.id.showview);
        operateUtils = new OperateUtils(this);

        compressed();
    }

    private void handleIntentData() {
        originPath = getIntent().getStringExtra("image_edit");
        editImagePath = originPath;
        editImageId = getIntent().getStringExtra("image_edit_id");
    }

    private void handleStatusBar() {
        statusbar_holder = findViewById(R.id.statusbar_holder);
        int statusBarHeight = getStatusBarHeight(this.getWindow().getContext());
        statusbar_holder.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, statusBarHeight));
    }

    private void compressed() {
        // 压缩图片
        Bitmap bitmap = operateUtils.compressionFiller(editImagePath);
        showimageView.setImageBitmap(bitmap);
        // The file name comes from the current milliseconds, so each opening of the screen saves
        // under a new name. The returned string is then the working path passed to the editors.
        editImagePath = WBSysUtils.SaveBitmap(bitmap, String.valueOf(System.currentTimeMillis()));
    }

    /**
     * Looks up the platform's "status_bar_height" dimension by name and returns its pixel size, or
     * 0 when the lookup fails, which collapses the placeholder.
     */
    private static int getStatusBarHeight(Context context) {
        int result = 0;

        Resources res = context.getResources();
        int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");

        if (resourceId > 0) {
            result = res.getDimensionPixelSize(resourceId);
        }
        return result;
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_cancel_button) {
            this.finish();
        } else if (id == R.id.title_save_button) {
            Intent data = new Intent();

            File file = new File(editImagePath);
            // Save only returns a result when the working file exists. Otherwise the click does
            // nothing and the screen stays open.
            if (file.exists()) {
                GalleryItem item = new GalleryItem();
                item.setSdcardPath(editImagePath);
                item.setId(editImageId);
                item.setLength(file.length());

                data.putExtra("recent_image", item);
                this.setResult(RESULT_OK, data);
                this.finish();
            }
        }  else if (id == R.id.edit_pic_drawbase) {
            Intent intent = new Intent(this, ConversationDrawBaseActivity.class);
            intent.putExtra("photoedit_path", editImagePath);
            startActivityForResult(intent, REQUEST_DRAWBASE);
        } else if (id == R.id.edit_pic_drawtext) {
            Intent intent = new Intent(this, ConversationDrawTextActivity.class);
            intent.putExtra("photoedit_path", editImagePath);
            startActivityForResult(intent, REQUEST_DRAWTEXT);
        } else if (id == R.id.edit_pic_drawmosaic) {
            Intent intent = new Intent(this, ConversationDrawMosaicActivity.class);
            intent.putExtra("photoedit_path", editImagePath);
            startActivityForResult(intent, REQUEST_DRAWMOSASIC);
        } else if (id == R.id.edit_pic_crop) {
            Intent intent = new Intent(this, ConversationCropActivity.class);
            intent.putExtra("photoedit_path", editImagePath);
            startActivityForResult(intent, REQUEST_CROP);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed edit leaves the working path and the preview as they were.
        if (resultCode != RESULT_OK)
            return;
        switch (requestCode) {
            case REQUEST_DRAWBASE:
            case REQUEST_DRAWTEXT:
            case REQUEST_DRAWMOSASIC:
            case REQUEST_CROP:
                    editImagePath = data
                            .getStringExtra("photoedit_path");
                    // Edited results are decoded straight from the file, without the compression
                    // used on first load.
                    Bitmap bitmap = BitmapFactory.decodeFile(editImagePath);
                    showimageView.setImageBitmap(bitmap);
                    break;
                }

    }
}
