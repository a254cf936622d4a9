/*
 * Shows a person's avatar full screen and, when that person is the current user, lets them replace
 * it. The small image loads first and the large one after it. The title bar's more button, shown
 * only for the user's own avatar, opens a bottom sheet offering camera or album. A camera shot
 * goes through takeSuccess and an album pick through GalleryActivity and onActivityResult; both
 * are cropped to a square, and the crop result goes to selectedImagePath, which uploads the file
 * and then updates the account. On success the new avatar paths go back to the caller with
 * RESULT_OK and the screen closes.
 */
package com.welbefen.kit.internal.contact;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.GalleryActivity;
import com.welbefen.kit.internal.common.bean.UploadFile;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.util.FileType;
import com.welbefen.kit.internal.common.util.ImageUtil;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.common.view.crop.Crop;
import com.welbefen.kit.internal.core.MXContext;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;
import com.welbefen.kit.internal.core.imageloader.listener.LoggerRequestListener;
import com.welbefen.kit.internal.core.service.WBMessageService;
import com.welbefen.kit.internal.core.service.WBUserService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.internal.takephoto.app.TakePhotoActivity;
import com.welbefen.kit.internal.takephoto.model.TImage;
import com.welbefen.kit.internal.takephoto.model.TResult;
import com.welbefen.kit.internal.upload.HttpFileUploader;
import com.welbefen.kit.internal.upload.UploadFileWrapper;
import com.welbefen.kit.runtimepermission.PermissionListener;
import com.welbefen.kit.runtimepermission.PermissionRequest;
import com.welbefen.kit.utils.ResourceUtil;
import com.welbefen.kit.utils.logutils.MXLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LargeAvatarActivity extends TakePhotoActivity implements View.OnClickListener {

    /**
     * Intent extra keys for the large and small avatar URLs.
     */
    public static final String LARGE_AVATAR_URL = "large_avatar";
    public static final String SMALL_AVATAR_URL = "small_avatar";
    private static final String TAG = "LargeAvatarActivity";
    /**
     * Avatar loads skip Glide's memory cache and keep only the original source data in the disk
     * cache.
     */
    private static final RequestOptions sAvatarOptions = new RequestOptions()
            .skipMemoryCache(true)
            .diskCacheStrategy(DiskCacheStrategy.DATA);
    /**
     * request code, take picture
     */
    private static final int REQUEST_CODE_TAKE_PICTURE = 12;
    /**
     * request code, image picture
     */
    private static final int REQUEST_CODE_IMAGE_PIC = 14;
    private static final int REQUEST_CODE_CHANGE_ITEM = 15;
    private ImageView avatar;
    private ProgressBar firstloading;
    private String url;
    private String smallAvatarUrl;
    private ImageButton backButton;
    private ImageButton title_right_more;
    private Dialog dialog;
    private View chooserView;
    private TextView takephotos;
    private TextView choosetFromAlbum;
    /**
     * File made by ready() for the chosen image; its path is also stored in MXContext, where
     * onActivityResult reads it back.
     */
    private File targetFile = null;
    /**
     * True in the album flow and false in the camera flow. It decides whether selectedImagePath
     * prepares a small bitmap and whether a cancelled crop reopens the album.
     */
    private boolean isSelectImage = false;
    private String imageUrl;
    private WBUserService userService = null;
    /**
     * Id of the person whose avatar is shown; -1 when the intent does not carry one.
     */
    private int personId = -1;
    private PermissionRequest permissionRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        url = getIntent().getStringExtra(LARGE_AVATAR_URL);
        smallAvatarUrl = getIntent().getStringExtra(SMALL_AVATAR_URL);
        personId = getIntent().getIntExtra("person_id", -1);
        setContentView(R.layout.mx_common_large_avatar);
        initView();
        userService = new WBUserService();
    }

    private void initView() {
        avatar = (ImageView) findViewById(R.id.image_preview);
        ((TextView) findViewById(R.id.title_name)).setText(ResourceUtil.getConfString(this, "mx_personal_avatar"));
        firstloading = (ProgressBar) findViewById(R.id.firstloading);

        title_right_more = (ImageButton) findViewById(R.id.title_right_more);
        backButton = (ImageButton) findViewById(R.id.title_left_button);
        backButton.setOnClickListener(this);
        permissionRequest = new PermissionRequest(this);

        // The more button is shown only when the current identity's id equals personId; with no
        // current user or identity, its visibility is left as the layout sets it.
        UserAccount userAccount = MXCacheManager.getInstance().getCurrentUser();
        if (userAccount != null && userAccount.getCurrentIdentity() != null) {
            if (userAccount.getCurrentIdentity().getId() == personId) {
                title_right_more.setVisibility(View.VISIBLE);
            } else {
                title_right_more.setVisibility(View.GONE);
            }
        }

        Log.d(TAG, "small url -> " + smallAvatarUrl);
        Log.d(TAG, "large url -> " + url);

        // One builder serves both loads, so they share the same cache options.
        final RequestBuilder<Drawable> requestBuilder = Glide.with(this)
                .asDrawable()
                .apply(sAvatarOptions);

        firstloading.setVisibility(View.VISIBLE);
        // Posted from the small image's listener rather than run inside it, so the large request
        // starts after Glide's current callback has returned.
        final Runnable loadLarge = new Runnable() {
            @Override
            public void run() {
                requestBuilder
                        .load(url)
                        .listener(new LoggerRequestListener<>("LargeAvatar"))
                        .into(new SimpleTarget<Drawable>() {
                            @Override
                            public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                                avatar.setImageDrawable(resource);
                                firstloading.setVisibility(View.GONE);
                            }
                        });
            }
        };
        // Loads the small image first for quick display. The large image is requested only after
        // the small one is ready or has failed, and it replaces it through a separate target, so
        // the spinner stays until the large image arrives.
        requestBuilder
                .load(smallAvatarUrl)
                .listener(new LoggerRequestListener<Drawable>("SmallAvatar") {
                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // The logging listener's result is passed back unchanged; Glide delivers
                        // the small image to avatar only when onResourceReady returns false.
                        final boolean r = super.onResourceReady(resource, model, target, dataSource, isFirstResource);
                        new Handler(LargeAvatarActivity.this.getMainLooper()).post(loadLarge);

                        return r;
                    }

                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        final boolean r = super.onLoadFailed(e, model, target, isFirstResource);
                        // The large image is still requested when the small one fails, so a bad
                        // small URL does not leave the screen empty.
                        new Handler(LargeAvatarActivity.this.getMainLooper()).post(loadLarge);
                        return r;
                    }
                })
                .into(avatar);

        title_right_more.setOnClickListener(this);
    }

    /**
     * Builds a new bottom-sheet dialog on each call and stores it in dialog, which the permission
     * callbacks in onClick dismiss. With bottom gravity, lp.y = 20 lifts the sheet 20 pixels above
     * the bottom edge.
     */
    public void show() {
        dialog = new Dialog(this, R.style.ActionSheetDialogStyle);
        chooserView = LayoutInflater.from(this).inflate(R.layout.choose_image_layout, null);
        takephotos = (TextView) chooserView.findViewById(R.id.take_photos);
        choosetFromAlbum = (TextView) chooserView.findViewById(R.id.choose_from_album);
        takephotos.setOnClickListener(this);
        choosetFromAlbum.setOnClickListener(this);
        dialog.setContentView(chooserView);
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.y = 20;
        dialogWindow.setAttributes(lp);
        dialogWindow.setGravity(Gravity.BOTTOM);
        dialog.show();
    }


    @Override
    public void onClick(View v) {
        // Handles the back button, the more button and the two choices in the sheet; other ids
        // fall through with no action.
        int id = v.getId();
        if (id == R.id.title_right_more) {
            show();
        } else if (id == R.id.take_photos) {
            // Taking a photo needs both camera and storage permission. On grant, the capture
            // starts before the sheet is dismissed; each outcome dismisses the sheet.
            permissionRequest.requestPermissions(new String[]{"android.permission.CAMERA",
                            "android.permission.WRITE_EXTERNAL_STORAGE"},
                    new PermissionListener() {
                        @Override
                        public void onGranted() {
                            selectImageFromCamera();
                            dialog.dismiss();
                        }

                        @Override
                        public void onDenied(List<String> deniedPermissions) {
                            dialog.dismiss();
                        }

                        @Override
                        public void onShouldShowRationale(List<String> deniedPermissions) {
                            PermissionRequest.showDialog(LargeAvatarActivity.this,
                                    PermissionRequest.deniedPermissionToMsg(deniedPermissions));
                            dialog.dismiss();
                        }
                    });
        } else if (id == R.id.choose_from_album) {
            // Choosing from the album needs only storage permission; each outcome dismisses the
            // sheet.
            permissionRequest.requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    new PermissionListener() {
                        @Override
                        public void onGranted() {
                            MXLog.log("mxdebug", "[LargeAvatarActivity] choose photo from album");
                            selectImageFromAlbum(true);
                            dialog.dismiss();
                        }

                        @Override
                        public void onDenied(List<String> deniedPermissions) {
                            dialog.dismiss();
                        }

                        @Override
                        public void onShouldShowRationale(List<String> deniedPermissions) {
                            PermissionRequest.showDialog(LargeAvatarActivity.this,
                                    PermissionRequest.deniedPermissionToMsg(deniedPermissions));
                            dialog.dismiss();
                        }
                    });
        }else if (id == R.id.title_left_button) {
            finish();
        }
    }

    /**
     * Prepares a fresh empty JPEG in the kit's cache root, named after the current time in
     * milliseconds, deleting the file from any earlier attempt first. It returns without changing
     * targetFile when external storage is not mounted, and a failed createNewFile is only printed,
     * leaving targetFile set to a path with no file behind it.
     */
    public void ready() {
        if (!Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            return;
        }
        if (targetFile != null) {
            targetFile.delete();
        }
        targetFile = new File(MXKit.getInstance().getKitConfiguration().getCacheRoot(),
                System.currentTimeMillis() + ".jpg");
        try {
            targetFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * select photo from Camera
     */
    private void selectImageFromCamera() {
        // Marks the camera flow, then asks the TakePhoto helper to capture into targetFile; this
        // class handles the capture result in takeSuccess.
        isSelectImage = false;
        ready();
        // Stops when no target file exists, as when storage is not mounted on the first attempt.
        if (targetFile == null) {
            return;
        }
        // The path is kept in MXContext so that onActivityResult can find it after the other
        // activities return.
        MXContext.getInstance().saveConversationPicPath(targetFile.getAbsolutePath());
        Uri captureUri = Uri.fromFile(targetFile);
        getTakePhoto().onPickFromCapture(captureUri);

    }

    /**
     * select photo from local album
     */
    public void selectImageFromAlbum(boolean multi_seletable) {
        // Marks the album flow and opens the gallery for a single image with the MX_NO_IMAGEEDIT
        // extra set; the pick arrives in onActivityResult under REQUEST_CODE_IMAGE_PIC.
        isSelectImage = true;
        ready();
        if (targetFile == null) {
            return;
        }
        MXLog.log("mxdebug", "[LargeAvatarActivity] [selectImageFromAlbum] targetFile path is {} ", targetFile.getAbsolutePath());
        MXContext.getInstance().saveConversationPicPath(targetFile.getAbsolutePath());
        Intent selectImageIntent = new Intent(this, GalleryActivity.class);
        selectImageIntent.putExtra("is_multi_select", false);
        selectImageIntent.putExtra("MX_NO_IMAGEEDIT", true);
        startActivityForResult(selectImageIntent, REQUEST_CODE_IMAGE_PIC);
    }

    /**
     * handle select image
     *
     * @param path path of the selected image
     */
    public void selectedImagePath(String path) {
        // Shows the file at once. For the camera flow only, it then calls prepareSmallBitmap on
        // the file. After that it corrects the rotation where needed and uploads the result.
        avatar.setImageURI(Uri.parse("file://" + path));
        if (!isSelectImage)
            WBSysUtils.prepareSmallBitmap(path, 0, 0);
        ImageUtil.rotateBitmapIfNeed(path);

        uploadAttachments(path);
    }

    /**
     * Uploads the image as one attachment, then sets the uploaded key as the account's avatar. A
     * modal, non-cancelable progress dialog covers both steps and is dismissed on upload failure,
     * on account-update success and on account-update failure.
     */
    private void uploadAttachments(String filePath) {
        ImageLoader.getInstance().displayImage("file://" + filePath, avatar);
        WBMessageService messageService = new WBMessageService();
        java.util.List<UploadFileWrapper> uploads = new ArrayList<UploadFileWrapper>();
        UploadFile file = new UploadFile(new File(filePath));
        file.setFileType(FileType.IMAGE);
        file.setImageUris("file://" + filePath);
        file.setImageThumbnailUris("file://" + filePath);
        UploadFileWrapper uploadFileWrapper = new UploadFileWrapper(file);
        uploadFileWrapper.setSync_transform(true);
        uploads.add(uploadFileWrapper);
        final ProgressDialog dialog = ProgressDialog.show(this,
                getString(R.string.mx_warning_dialog_title),
                getString(R.string.mx_warning_dialog_in_progress), true, false);
        dialog.show();
        messageService.uploadAttachments(this, uploads, new HttpFileUploader.UploadUiCallback() {
            @Override
            public void onProgress(UploadFileWrapper file, int progress, String msg) {

            }

            @Override
            public void onFail(UploadFileWrapper file, MXError error) {
                MXLog.log("mxdebug", "[LargeAvatarActivity] upload attachment failed", error);
                dialog.dismiss();
            }

            @Override
            public void onComplete(java.util.ArrayList<String> keys, List<UploadFileWrapper> uploadFiles) {
                // Only the first key is used, and only its second colon-separated part: a key
                // "x:y" passes "y" to editAccount.
                String[] keyArray = keys.get(0).split(":");
                MXLog.log("mxdebug", "[LargeAvatarActivity] uploadAttachments succeed!");
                userService.editAccount(keyArray[1], new WBViewCallBack(LargeAvatarActivity.this) {
                    @Override
                    public void success(Object result) {
                        dialog.dismiss();
                        String avatarUrl = (String) result;
                        // The full image URL is the server host with the returned path appended as
                        // is. Both values go back to the caller with RESULT_OK before the screen
                        // closes.
                        imageUrl = MXKit.getInstance().getKitConfiguration().getServerHost() + avatarUrl;
                        MXLog.log("mxdebug", "[LargeAvatarActivity] update avatar url is {} and imageUrl is {} ", avatarUrl, imageUrl);
                        Intent intent = new Intent();
                        intent.putExtra("avatar_url", avatarUrl);
                        intent.putExtra("image_url", imageUrl);
                        setResult(RESULT_OK, intent);
                        WBSysUtils
                                .toast(LargeAvatarActivity.this,
                                        getString(R.string.mx_tip_handle_success),
                                        Toast.LENGTH_SHORT);
                        finish();
                    }

                    @Override
                    public void failure(MXError error) {
                        dialog.dismiss();
                        MXLog.log("mxdebug", "[LargeAvatarActivity] update avatar failed", error);
                        // The dialog is closed first; super.failure then handles the error.
                        super.failure(error);
                    }

                });

            }
        }, true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen directly and consumes the key.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }

    }

    @Override
    public void takeSuccess(TResult result) {
        super.takeSuccess(result);
        isSelectImage = false;
        ArrayList<TImage> images = result.getImages();
        long start = System.currentTimeMillis();
        if (images != null && !images.isEmpty()) {
            TImage image = images.get(0);

            Crop.of(Uri.parse("file://" + image.getOriginalPath()), Uri.parse("file://" + image.getOriginalPath())).asSquare()
                    .start(this);
        }
        long end = System.currentTimeMillis();
        Log.d(TAG, "decode token photos: " + (end - start));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_CHANGE_ITEM:
                    data.getStringExtra("change_value");
                    data.getStringExtra("change_column");
                    break;
                // crop result
                case Crop.REQUEST_CROP:
                case REQUEST_CODE_IMAGE_PIC:
                    // Read for both codes: it is the crop destination after a gallery pick and the
                    // file handed on after a crop.
                    String path = MXContext.getInstance().getConversationPicPath();
                    MXLog.log("mxdebug", "[LargeAvatarActivity] [onActivityResult] cache path is {} ", path);
                    if (requestCode == REQUEST_CODE_IMAGE_PIC) {
                        String singleImagePath = data.getStringExtra("single_path");
                        MXLog.log("mxdebug", "[LargeAvatarActivity] [onActivityResult] sourcePath path is {} ", singleImagePath);
                        // A missing or empty single_path is ignored, which ends the album flow.
                        if (singleImagePath != null && !"".equals(singleImagePath)) {
                            isSelectImage = true;
                            firstloading.setVisibility(View.VISIBLE);
                            // The rotation is corrected and the picked image is displayed before
                            // the square crop starts.
                            ImageUtil.rotateBitmapIfNeed(singleImagePath);
                            ImageLoader.getInstance().displayImage("file://" + singleImagePath, avatar);
                            firstloading.setVisibility(View.GONE);
                            Crop.of(Uri.parse("file://" + singleImagePath), Uri.parse("file://" + path)).asSquare()
                                    .start(this);
                        }
                    }
                    if (requestCode == Crop.REQUEST_CROP) {
                        selectedImagePath(path);
                    }

                    break;
            }
        } else {
            // A cancelled crop in the album flow reopens the gallery once storage permission is
            // granted; a cancelled crop in the camera flow just ends.
            if (resultCode == RESULT_CANCELED && requestCode == Crop.REQUEST_CROP && isSelectImage) {
                permissionRequest.requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        new PermissionListener() {
                            @Override
                            public void onGranted() {
                                selectImageFromAlbum(true);
                            }

                            @Override
                            public void onDenied(List<String> deniedPermissions) {

                            }

                            @Override
                            public void onShouldShowRationale(List<String> deniedPermissions) {

                            }
                        });
            }
        }
        // Every result is also passed to the superclass, including those handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
