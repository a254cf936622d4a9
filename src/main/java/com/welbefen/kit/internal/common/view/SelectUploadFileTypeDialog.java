/*
 * A dialog with camera, audio and video icons for choosing what to upload. A camera tap opens a
 * second MXDialog to choose between the camera and the media library, while audio and video hand
 * off to WBSysUtils; every tap dismisses this dialog. The camera path creates an empty file
 * through ready and starts the capture activity with request code 2, writing into that file. The
 * album path starts an in-package multiple-pick activity with request code 3. The context must be
 * an Activity, whose onActivityResult receives these results and can read the public targetFile.
 */
package com.welbefen.kit.internal.common.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.ui.widget.MXDialog;
import com.welbefen.kit.utils.logutils.MXLog;

import java.io.File;
import java.io.IOException;

public class SelectUploadFileTypeDialog extends Dialog {

    ImageView camera;

    ImageView audio;

    ImageView video;

    Context mContext;

    TextView dialog_title;

    public File targetFile;

    String IMAGE_CAPTURE_NAME;

    final int IMAGE_CAPTURE = 77777;

    final int IMAGE_PIC = 99999;

    final int IMAGE_CROP = 8888;

	final int REQUEST_CODE_TAKE_PICTURE = 12;

    /**
     * One listener serves all three icons by view id. This dialog is dismissed right after the
     * second MXDialog is shown, yet that dialog's choice still calls back into this instance,
     * which needs only mContext and targetFile.
     */
    View.OnClickListener listener = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            int id = arg0.getId();
            if (id == R.id.camera) {
				new MXDialog.Builder(mContext)
                        .setTitle(mContext.getString(R.string.mx_dialog_title_please_select_pic_src))
                        .setItems(new String[]{mContext.getString(R.string.mx_dialog_option_from_camera), mContext.getString(R.string.mx_dialog_option_from_media_library)}, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {

                                    MXKit.getInstance().refreshInitTimestamp();
                                    SelectUploadFileTypeDialog.this.selectImageFromCamera();
                                } else {
                                    SelectUploadFileTypeDialog.this.selectImageFromAlbum();
                                }
                            }

                        }).show();
            } else if (id == R.id.audio) {
                WBSysUtils.addAudio(mContext);
            } else if (id == R.id.video) {
                WBSysUtils.addVideo(mContext, 0);
            }
            SelectUploadFileTypeDialog.this.dismiss();
        }
    };

    public SelectUploadFileTypeDialog(Context context, int theme) {
        super(context, theme);
        mContext = context;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mx_select_uploadfile_type_dialog);

        camera = (ImageView) findViewById(R.id.camera);
        audio = (ImageView) findViewById(R.id.audio);
        video = (ImageView) findViewById(R.id.video);

        camera.setOnClickListener(listener);
        audio.setOnClickListener(listener);
        video.setOnClickListener(listener);

    }

    /**
     * Creates a timestamped empty file, e.g. "1700000000000TEMP.jpg", in the image engine path;
     * with no mounted external storage targetFile is set to null.
     */
    public void ready(String filename) {
        IMAGE_CAPTURE_NAME = System.currentTimeMillis()
				+ "TEMP." + filename;

        if (android.os.Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {

            targetFile = new File(MXKit.getInstance().getKitConfiguration().getImageEnginePath(),
                    IMAGE_CAPTURE_NAME);
            // A failed createNewFile is only logged; targetFile still points at the path, so the
            // capture can go ahead.
            try {
                targetFile.createNewFile();
            } catch (IOException e) {
                MXLog.e("mx_app_warning", e);
            }
        } else {
            targetFile = null;
            return;
        }
    }

    public void selectImageFromAlbum() {
        // Restricting the intent to this app's package means only an activity of this app that
        // handles the action can be started.
        Intent intent = new Intent("luminous.ACTION_MULTIPLE_PICK");
        intent.setPackage(mContext.getPackageName());
        ((Activity) mContext).startActivityForResult(intent,
				3);
    }

    public void selectImageFromCamera() {
        ready("jpg");
        // Without mounted external storage there is no file to write the photo into, so no
        // activity is started.
        if (targetFile == null) {
            return;
        }

		Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
		// EXTRA_OUTPUT asks the camera app to write the full image into targetFile, so the result
		// is read from that file rather than from the returned intent.
		intent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(targetFile));
		((Activity) mContext).startActivityForResult(intent,
				2);

	}
}
