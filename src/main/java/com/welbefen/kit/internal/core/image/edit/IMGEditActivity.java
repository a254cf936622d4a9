/*
 * Works as a relay with no screen of its own. onCreate passes the input path to the editor
 * activity, and onActivityResult copies the editor's output file to the caller's save path before
 * setting this activity's result and finishing.
 */
package com.welbefen.kit.internal.core.image.edit;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.welbefen.kit.internal.common.bean.GalleryItem;
import com.welbefen.kit.internal.common.util.FileUtils;
import com.welbefen.kit.internal.im.ConversationEditImageActivity;
import com.welbefen.kit.utils.logutils.MXLog;

import java.io.File;

/**
 * Edits the picture at "IMAGE_URI" with the kit's image editor (ConversationEditImageActivity) and
 * writes the edited picture to "IMAGE_SAVE_PATH"; RESULT_OK once it is saved, RESULT_CANCELED if
 * the edit is abandoned or cannot be saved.
 */
public class IMGEditActivity extends Activity {

    private static final int REQUEST_EDIT = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the editor was already started, and its result still arrives through
        // onActivityResult. Starting it again would open a second editor.
        if (savedInstanceState != null) {
            return;
        }
        Uri uri = getIntent().getParcelableExtra("IMAGE_URI");
        if (uri == null || uri.getPath() == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        Intent edit = new Intent(this, ConversationEditImageActivity.class);
        edit.putExtra("image_edit", uri.getPath());
        startActivityForResult(edit, REQUEST_EDIT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Starts as cancelled, so the result is RESULT_CANCELED unless the copy succeeds. That
        // covers another request code, a cancelled edit, no data, no save path, or an item without
        // a path.
        int result = RESULT_CANCELED;
        String savePath = getIntent().getStringExtra("IMAGE_SAVE_PATH");
        if (requestCode == REQUEST_EDIT && resultCode == RESULT_OK && data != null && savePath != null) {
            GalleryItem item = (GalleryItem) data.getSerializableExtra("recent_image");
            try {
                if (item != null && item.getSdcardPath() != null) {
                    FileUtils.copyFile(new File(item.getSdcardPath()), new File(savePath));
                    result = RESULT_OK;
                }
            } catch (Exception e) {
                MXLog.e("mx_app_warning", e);
            }
        }
        setResult(result);
        finish();
    }
}
