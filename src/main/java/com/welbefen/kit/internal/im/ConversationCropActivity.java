/*
 * Lets the user crop, and rotate in 90-degree steps, the image whose file path arrives in the
 * "photoedit_path" extra, then writes the result back and returns the path to the caller. onCreate
 * reads the path before building the views, because initView decodes that file into the crop view.
 * Save returns RESULT_OK with the saved path; cancel returns RESULT_CANCELED with an empty intent.
 */
package com.welbefen.kit.internal.im;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jarlen.photoedit.crop.CropImageView;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.util.WBSysUtils;

public class ConversationCropActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout drawLayout;
    private TextView     btn_cancel;
    private TextView     btn_save;
    private TextView     btn_edit_rotate;
    private String       photo_path;
    private CropImageView cropImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
       setContentView(R.layout.activity_crop);
       handleIntent();
       initView();
    }

    private void handleIntent() {
        Intent it       = getIntent();
        photo_path = it.getStringExtra("photoedit_path");
    }

    private void initView() {
        drawLayout = (LinearLayout) findViewById(R.id.draw_layout);
        btn_cancel = (TextView) findViewById(R.id.btn_edit_cancel);
        btn_cancel.setOnClickListener(this);
        btn_save = (TextView) findViewById(R.id.btn_edit_save);
        btn_save.setOnClickListener(this);
        btn_edit_rotate = (TextView) findViewById(R.id.btn_edit_rotate);
        btn_edit_rotate.setOnClickListener(this);
        cropImage = (CropImageView) findViewById(R.id.cropmageView);
        // The file is decoded at full size; BitmapFactory returns null if the path cannot be
        // decoded.
        Bitmap pathBitmap = BitmapFactory.decodeFile(photo_path);
        // The crop_button drawable is drawn at the crop overlay's corners as the drag handle.
        Bitmap dragBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.crop_button);
        cropImage.setCropOverlayCornerBitmap(dragBitmap);
        cropImage.setImageBitmap(pathBitmap);
        cropImage.setGuidelines(1);
        // False lets the crop box be resized freely in width and height.
        cropImage.setFixedAspectRatio(false);
    }

    @Override
    public void onClick(View v){
        int id = v.getId();
        if (id == R.id.btn_edit_cancel) {
            setResult(RESULT_CANCELED, new Intent());
            finish();
            this.finish();
        } else if (id == R.id.btn_edit_save) {
            // If the crop view yields no bitmap, save does nothing and the screen stays open.
            Bitmap croppedImage = cropImage.getCroppedImage();
            if (croppedImage != null) {
                // photo_path is replaced by whatever path SaveBitmapToPath returns, and that
                // returned path is the one sent back in the result.
                photo_path = WBSysUtils.SaveBitmapToPath(croppedImage, photo_path);
                Intent it = new Intent();
                it.putExtra("photoedit_path", photo_path);
                setResult(RESULT_OK, it);
                finish();
            }
        } else if (id == R.id.btn_edit_rotate) {
            // Each tap turns the image another 90 degrees, so four taps bring it back to the
            // start.
            cropImage.rotateImage(90);
        }

    }

}
