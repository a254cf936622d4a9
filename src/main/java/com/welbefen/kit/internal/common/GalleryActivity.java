/*
 * Lets the user pick images from the device's MediaStore image collection, showing either every
 * image or one bucket chosen from a drop-down popup, and returns the chosen paths to the calling
 * activity. onCreate reads the intent extras, then init() wires the views and the GalleryAdapter
 * and starts MyThread, which queries MediaStore off the UI thread and posts the list back through
 * mHandler. Selections held by the adapter drive the OK button label and the original-size
 * checkbox text, and the OK button returns parallel path and thumbnail arrays. Tapping a picture
 * either returns it at once or opens a preview activity whose result is merged back or passed on.
 * CAMERA_IMAGE_BUCKET_ID is the shared state that decides which images getGalleryPhotos loads.
 */
package com.welbefen.kit.internal.common;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.adapter.GalleryAdapter;
import com.welbefen.kit.internal.common.bean.GalleryGroupItem;
import com.welbefen.kit.internal.common.bean.GalleryItem;
import com.welbefen.kit.internal.common.util.FileUtils;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.common.util.WindowUtils;
import com.welbefen.kit.internal.common.view.pop.GalleryTopPhotoPopMenu;
import com.welbefen.kit.internal.im.ConversationRecentImagePreviewActivity;
import com.welbefen.kit.ui.widget.skin.MXThemeButton;
import com.welbefen.kit.utils.logutils.MXLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class GalleryActivity extends BaseActivity {

    /**
     * Result extra key for the String[] of full paths of the selected images.
     */
    public static final String           ALL_PATH                            = "all_path";
    /**
     * Result extra key for a String[] parallel to ALL_PATH, where an image with no thumbnail gets
     * its full path instead.
     */
    public static final String           THUMBNAIL_PATH                      = "THUMBNAIL_PATH";
    /**
     * 从相册中选择图片
     */
    public static final String           IS_FROM_ALBUM                       = "IS_FROM_ALBUM";
    /**
     * When true, the footer is hidden and a tap on a picture returns it as "single_path" instead
     * of opening the preview.
     */
    public static final String           NO_IMAGEEDIT                        = "MX_NO_IMAGEEDIT";
    /**
     * Read from the preview activity's result to tell whether the image was edited in place or
     * should be sent as is.
     */
    public static final String           EDIT_AND_SCAN                       = "EDIT_AND_SCAN";
    public static final String           IS_MULTI_SELECT_PICTURE             = "is_multi_select";

    //当前选中的图片是否为原图
    public static final String           IS_ORIGN_IMAGE_ENABLE               = "IS_ORIGN_IMAGE_ENABLE";

    /**
     * 图片的最大个数
     */
    public static final String           INTENT_KEY_IMAGE_MAX_SIZE           = "INTENT_KEY_IMAGE_MAX_SIZE";
    /**
     * 当前已选附件的大小
     */
    public static final String           INTENT_KEY_CURRENT_ATTACHMENTS_SIZE = "INTENT_KEY_CURRENT_ATTACHMENTS_SIZE";
    /**
     * 是否开启图片最大的个数标识
     */
    public static final String           IS_MAX_SIZE_ENABLE                  = "IS_MAX_SIZE_ENABLE";

    /**
     * Only forwarded to the preview activity; nothing else here reads it.
     */
    public static final String           INTENT_KEY_COMPANY_MODE             = "INTENT_KEY_COMPANY_MODE";
    /**
     * This flag and MAIL_SIZE_TOTAL are handed unchanged to the adapter, which applies them to
     * selection.
     */
    public static final String           IS_SERVER_SIZE_LIMIT                = "is_server_size_limit";
    public static final String           MAIL_SIZE_TOTAL                     = "total_size_mail";
    private GridView                     media_in_folder_gv                  = null;
    private Handler                      mHandler                            = null;
    private GalleryAdapter               adapter                             = null;
    private TextView                     titleTv                             = null;
    private LinearLayout                 titleLl                             = null;
    private MXThemeButton                sendBtn                             = null;
    private TextView                     sendText                            = null;
    /**
     * Holds either the gallery title string, which getGalleryPhotos treats as "all images", or a
     * MediaStore bucket id picked in the popup.
     */
    private String                       CAMERA_IMAGE_BUCKET_ID              = null;
    private ContentResolver              cr                                  = null;
    private GalleryTopPhotoPopMenu       galleryTopPhotoPopMenu              = null;
    private MyThread                     mThread;
    private boolean                      isMultiSelect                       = true;
    private boolean                      isMaxSizeEnable                     = true;
    private CheckBox orignSendBtn;
    private RelativeLayout       footerView;
    private int attachmentsSize;
    private int imageMaxSize;
    private boolean limitServerSize;
    private int totalMailAttachmentSize;

    private boolean noImageEdit = false;
    private boolean editedAndScan = false;
    private boolean isCompanyMode= false;

    /**
     * Starts the picker with no extras, so the defaults in handleIntentData apply: multi-select
     * on, limit enabled, at most 9 images, server size limit on.
     */
    public static void startGalleryActivityForResult(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, GalleryActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.mx_sd_card_media_folder_preview);
        handleIntentData();
        // finish() does not stop this method, so init() runs in either case.
        if (null == CAMERA_IMAGE_BUCKET_ID || "".equals(CAMERA_IMAGE_BUCKET_ID)) {
            finish();
        }
        init();
    }

    private void handleIntentData() {
        // The first load uses the title string as the bucket key, which selects the unfiltered
        // "all images" query.
        CAMERA_IMAGE_BUCKET_ID = getResources().getString(R.string.mx_gallery_title);
        isMultiSelect = getIntent().getBooleanExtra(IS_MULTI_SELECT_PICTURE, true);
        isMaxSizeEnable = getIntent().getBooleanExtra(IS_MAX_SIZE_ENABLE, true);
        attachmentsSize = getIntent().getIntExtra(INTENT_KEY_CURRENT_ATTACHMENTS_SIZE, 0);
        // Without the extra the picker allows up to 9 images.
        imageMaxSize = getIntent().getIntExtra(INTENT_KEY_IMAGE_MAX_SIZE, 9);
        noImageEdit = getIntent().getBooleanExtra(NO_IMAGEEDIT, false);
        isCompanyMode = getIntent().getBooleanExtra(INTENT_KEY_COMPANY_MODE, false);
        limitServerSize = getIntent().getBooleanExtra(IS_SERVER_SIZE_LIMIT, true);
        totalMailAttachmentSize = getIntent().getIntExtra(MAIL_SIZE_TOTAL, 0);
    }

    private void init() {
        cr = getContentResolver();
        // Created on the UI thread, so MyThread's posted Runnable runs there; it must exist before
        // mThread is started below.
        mHandler = new Handler();
        media_in_folder_gv = (GridView) findViewById(R.id.media_in_folder_gv);
        footerView = (RelativeLayout) findViewById(R.id.album_footer_bar);

        final View titleLayout = findViewById(R.id.system_title);

        // The adapter receives every limit from the intent before it is attached to the grid.
        adapter = new GalleryAdapter(this);
        adapter.setMaxSizeEnable(isMaxSizeEnable);
        adapter.setImageMaxSize(imageMaxSize);
        adapter.setCurrentAttachmentsSize(attachmentsSize);
        adapter.setLimitServerSize(limitServerSize);
        adapter.setTotalMailAttachmentSize(totalMailAttachmentSize);
        ImageButton back_ib = (ImageButton) findViewById(R.id.title_left_button);
        back_ib.setVisibility(View.VISIBLE);
        back_ib.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        titleTv = (TextView) findViewById(R.id.title_name);
        titleTv.setVisibility(View.VISIBLE);
        titleTv.setText(R.string.mx_gallery_title);
        titleTv.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.mx_btn_arrow_down, 0);

        galleryTopPhotoPopMenu = new GalleryTopPhotoPopMenu(this);
        // On dismiss the arrow is reset, and the grid reloads only when the popup picked a bucket
        // other than the one shown.
        galleryTopPhotoPopMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {

            public void onDismiss() {
                titleTv.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.mx_btn_arrow_down, 0);
                GalleryGroupItem gralleryGroupItem = galleryTopPhotoPopMenu.getGralleryGroupItem();
                // Choosing the bucket already displayed, or a group with no id, leaves the grid
                // untouched; equals(null) is false, so the null case reaches the second test.
                if (CAMERA_IMAGE_BUCKET_ID.equals(gralleryGroupItem.getGroupID()) || gralleryGroupItem.getGroupID() == null) {
                    return;
                }
                // Scrolls back to the top because the new bucket's list replaces the old one.
                media_in_folder_gv.smoothScrollToPosition(0);
                CAMERA_IMAGE_BUCKET_ID = gralleryGroupItem.getGroupID();
                titleTv.setText(gralleryGroupItem.getName());
                // This reload queries MediaStore on the UI thread, unlike the first load done by
                // MyThread.
                photos = getGalleryPhotos();
                adapter.addAll(photos);
            }
        });

        titleLl = (LinearLayout) findViewById(R.id.middle_title);
        titleLl.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Ignores taps while the popup is open so it is not shown twice.
                if (galleryTopPhotoPopMenu.isShowing()) {
                    return;
                }
                titleTv.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.mx_btn_arrow_up, 0);
                WindowUtils.showAsDropDown(galleryTopPhotoPopMenu, titleLayout, 0, 0, Gravity.START | Gravity.TOP);

            }
        });

        sendBtn = (MXThemeButton) findViewById(R.id.media_send);
        // Stays disabled until the checkbox listener sees at least one selection.
        sendBtn.setEnabled(false);
        sendText = (TextView) findViewById(R.id.media_ok);
        orignSendBtn = (CheckBox) findViewById(R.id.orign_send);

        if(noImageEdit){
            footerView.setVisibility(View.GONE);
        }

        orignSendBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateSelectFileSizeText();
            }
        });
        sendBtn.setOnClickListener(mOkClickListener);

        adapter.setOnPictureClickListener(new GalleryAdapter.OnPictureClickListener() {
            @Override
            public void onPictureClick(GalleryItem item) {
                // In no-edit mode a single tap is the whole pick: the path goes back as
                // "single_path" and the activity closes.
                if(noImageEdit){
                    orignSendBtn.setVisibility(View.GONE);
                    Intent intent = new Intent()
                            .putExtra("single_path", item.getSdcardPath());
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }else{

					// Request code 3 is the one onActivityResult matches to handle the preview's
					// answer.
					Intent intent = new Intent(GalleryActivity.this, ConversationRecentImagePreviewActivity.class);
					intent.putExtra("recent_image", item);
					intent.putExtra(IS_FROM_ALBUM, true);
					intent.putExtra(INTENT_KEY_COMPANY_MODE,isCompanyMode);
					startActivityForResult(intent, 3);
                }
            }
        });


        // The checkbox listener, which counts selections and enables sending, is installed only in
        // multi-select mode.
        if (isMultiSelect) {
            adapter.setOnCheckBoxClickListener(onCheckBoxMulClickListener);
            sendBtn.setVisibility(View.VISIBLE);
        } else {
            sendBtn.setVisibility(View.GONE);
        }
        adapter.setMultiplePick(isMultiSelect);
        media_in_folder_gv.setAdapter(adapter);

        // The recycler listener only logs views moved to the scrap heap.
        media_in_folder_gv.setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
                Log.d("GalleryActivity", "onMovedToScrapHeap() called with: view = [" + view + "]");

            }
        });

       // Loads the images in the background; the result reaches the adapter later through
       // mHandler.
       mThread = new MyThread(this);
       mThread.start();
    }

    /**
     * Builds the result from the adapter's selected items and closes the activity.
     */
    View.OnClickListener mOkClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            List<GalleryItem> seletedList = adapter.getSelected();
            // An empty selection shows a toast and returns no result.
            if (seletedList.size() == 0) {
                WBSysUtils.toast(GalleryActivity.this, getString(R.string.mx_toast_select_pic_you_want_send), Toast.LENGTH_SHORT);
                return;
            }

            String[] files = new String[seletedList.size()];
            String[] thumbnails = new String[files.length];


            // Index i of both arrays refers to the same item; for an item at /a.jpg with no
            // thumbnail, both entries become /a.jpg.
            for (int i = 0; i < files.length; i++) {
                files[i] = seletedList.get(i).getSdcardPath();
                thumbnails[i] = seletedList.get(i).getSdcardThumbnailPath();
                if (thumbnails[i] == null) {
                    thumbnails[i] = files[i];
                }
            }

            Intent intent = new Intent();
            intent.putExtra(ALL_PATH, files);
            intent.putExtra(THUMBNAIL_PATH, thumbnails);

            // The original-image flag is always written, true or false, so callers can read it
            // without a default.
            if(orignSendBtn.isChecked()) {
                intent.putExtra(IS_ORIGN_IMAGE_ENABLE, true );
            }else {
                intent.putExtra(IS_ORIGN_IMAGE_ENABLE, false );
            }
            setResult(Activity.RESULT_OK, intent);

            GalleryActivity.this.finish();
        }
    };

    /**
     * Keeps the checkbox label in step with the selection: checked with items selected appends
     * their total size, otherwise shows the plain label.
     */
    protected void updateSelectFileSizeText() {
        boolean checked = orignSendBtn.isChecked();
        int selectCount  = adapter.getSelected().size();
        if(checked && selectCount > 0) {
            // For example, three selected items of 1,000,000, 1,000,000 and 500,000 bytes give a
            // total of 2,500,000 bytes formatted by bytesToHuman.
            String fileSize = FileUtils.bytesToHuman(getAllSelectFileLength());
            orignSendBtn.setText(getString(R.string.mx_button_send_original_pic)+"(" + fileSize + ")");
        }else {
            orignSendBtn.setText(getString(R.string.mx_button_send_original_pic));
            // A checked box with nothing selected is unchecked; that fires the checkbox listener
            // again, which finds it unchecked and only resets the text.
            if(checked && selectCount <= 0){
                orignSendBtn.setChecked(false);
            }
        }

    }

    /**
     * Sums the MediaStore SIZE values of the selected items; zero-size rows never reach the
     * adapter, since getGalleryPhotos skips them.
     */
    private long getAllSelectFileLength() {
        long size = 0;
        for (GalleryItem item: adapter.getSelected()) {
            size += item.getLength();
        }
        return size;
    }

    /**
     * Toggles the tapped item, then updates the OK label, e.g. two selections show the OK text
     * followed by "(2)" and enable the button.
     */
    GalleryAdapter.OnCheckBoxClickListener onCheckBoxMulClickListener = new GalleryAdapter.OnCheckBoxClickListener() {
        public void onCheckBoxClick(int position) {
            adapter.changeSelection(position);
            int selectSize = adapter.getSelected().size();
            if (selectSize > 0) {
                sendText.setText(getResources().getString(R.string.mx_ok) + "(" + String.valueOf(selectSize) + ")");
                sendBtn.setEnabled(true);
            } else {
                sendText.setText(getResources().getString(R.string.mx_ok));
                sendBtn.setEnabled(false);
            }
            updateSelectFileSizeText();
        }
    };


    /**
     * The back key finishes the activity and is still passed on to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    private void checkImageStatus() {
        adapter.isEmpty();
    }

    /**
     * The list last shown in the grid; the background load, the popup reload and onActivityResult
     * each replace it.
     */
    private List<GalleryItem> photos = new ArrayList<GalleryItem>();

    /**
     * Holds the activity only weakly, so the running thread does not by itself keep a finished
     * activity in memory beyond its query.
     */
    static class MyThread extends Thread {
        private WeakReference<GalleryActivity> weakReference;

        public MyThread(GalleryActivity activity) {
            weakReference = new WeakReference<GalleryActivity>(activity);
        }

        @Override
        public void run() {
            // This thread runs the query, then posts addAll to the thread that created mHandler,
            // which is the UI thread in init(); its looper is quit before loop(), so the thread ends.
            Looper.prepare();
            // If the activity has been collected the reference is null, the query is skipped and
            // nothing is posted.
            final GalleryActivity activity = weakReference.get();
            // The query runs on this thread while reading cr and CAMERA_IMAGE_BUCKET_ID, which
            // init() set on the UI thread before starting it.
            final ArrayList<GalleryItem> photos = activity != null ? activity.getGalleryPhotos() : null;
            if (photos != null) {
                activity.mHandler.post(new Runnable() {
                    public void run() {
                        // Runs on the UI thread, so the photos field and the adapter are touched
                        // only there.
                        activity.photos = photos;
                        activity.adapter.addAll(activity.photos);
                        activity.checkImageStatus();
                    }
                });
            }
            Looper.myLooper().quit();
            Looper.loop();
        }
    }

    /**
     * Queries MediaStore for images in the current bucket, newest _id first, keeping the id, path
     * and byte size of each.
     */
    private ArrayList<GalleryItem> getGalleryPhotos() {
        ArrayList<GalleryItem> galleryList = new ArrayList<GalleryItem>();
        String[] args = new String[]{CAMERA_IMAGE_BUCKET_ID};
        try {
            Cursor cursor;
            String[] items = new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID, MediaStore.Images.Media.SIZE};
            // The title string means no bucket filter; the empty selection string and null args
            // query all external images.
            if (CAMERA_IMAGE_BUCKET_ID.equals(getResources().getString(R.string.mx_gallery_title))) {//All image
                cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, items, "", null, "_id DESC");
            } else {

                // Any other value is matched against BUCKET_ID as a bound argument.
                cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, items, MediaStore.Images.Media.BUCKET_ID + " = ?", args, "_id DESC");
            }
            if (cursor != null && cursor.getCount() > 0) {
                GalleryItem albumItem;
                while (cursor.moveToNext()) {
                    albumItem = new GalleryItem();
                    albumItem.setId(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media._ID)));
                    albumItem.setSdcardPath(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)));
                    long length = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.SIZE));
                    // Rows reporting zero bytes are dropped, so every returned item has a positive
                    // length.
                    if (0 == length) {
                        continue;
                    }
                    albumItem.setLength(length);
                    galleryList.add(albumItem);
                }
            }

            if (cursor != null)
                cursor.close();
        } catch (Exception e) {
            MXLog.e("mx_app_warning", e);
        }
        return galleryList;
    }

    /**
     * Frees the adapter's bitmaps and drops pending posts, so a Runnable from MyThread never runs
     * after destruction.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(adapter != null) {
            adapter.clearBitMap();
        }

        if(mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result from the preview started with request code 3 is handled.
        if(resultCode == Activity.RESULT_OK && requestCode == 3 ){
        	editedAndScan = data.getBooleanExtra(EDIT_AND_SCAN,false);
        	if(editedAndScan){
				// An edited image is matched by id in the adapter's data, and its path, thumbnail
				// and size are copied from the preview's item so the grid shows the edited file.
				GalleryItem mItem = (GalleryItem)data.getSerializableExtra("recent_image");
        		photos = adapter.getData();
        		for (GalleryItem item:photos) {
        			if(item.getId().equals(mItem.getId())){
						item.setSdcardThumbnailPath(mItem.getSdcardThumbnailPath());
						item.setLength(mItem.getLength());
						item.setSdcardPath(mItem.getSdcardPath());
						item.setId(mItem.getId());

					}

				}
				adapter.notifyDataSetChanged();
			}else {
					setResult(Activity.RESULT_OK, data);
					finish();
           }

        }

    }
}
