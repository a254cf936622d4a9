/*
 * Shows a grid of device videos read from the MediaStore and returns the chosen file paths to the
 * caller as an activity result. onCreate reads the intent extras into fields, then init wires the
 * views and starts MyThread, which runs the first query and hands the rows to the adapter on the
 * main thread. The title drop-down menu lets the user pick a bucket, and closing it on a different
 * bucket reloads the grid on the main thread through getVideoItems. In multi-select mode taps
 * build up a selection that the send button returns as path and thumbnail arrays, while in
 * single-select mode one tap returns one path at once.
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
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.R;
import com.welbefen.kit.health.BaseActivity;
import com.welbefen.kit.internal.common.adapter.VideoAdapter;
import com.welbefen.kit.internal.common.bean.VideoGroupItem;
import com.welbefen.kit.internal.common.bean.VideoItem;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.common.util.WindowUtils;
import com.welbefen.kit.internal.common.view.pop.VideoTopPopMenu;
import com.welbefen.kit.ui.widget.skin.MXThemeButton;
import com.welbefen.kit.utils.logutils.MXLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 视频展示页面
 */
public class VideoActivity extends BaseActivity {
    /**
     * Result extra key for the String[] of selected video paths that mOkClickListener sets.
     */
    public static final String ALL_PATH = "all_path";
    /**
     * Result extra key for the thumbnail path array, which matches ALL_PATH index by index.
     */
    public static final String THUMBNAIL_PATH = "THUMBNAIL_PATH";
    /**
     * Read in handleIntentData and passed to the adapter as the current attachment count;
     * INTENT_KEY_IMAGE_MAX_SIZE is passed as the limit and defaults to 9 when absent.
     */
    public static final String INTENT_KEY_CURRENT_ATTACHMENTS_SIZE = "INTENT_KEY_CURRENT_ATTACHMENTS_SIZE";
    public static final String INTENT_KEY_IMAGE_MAX_SIZE = "INTENT_KEY_IMAGE_MAX_SIZE";
    /**
     * VideoGroupActivity also reads this key and forwards it unchanged, together with the two keys
     * above.
     */
    public static final String IS_MAX_SIZE_ENABLE = "IS_MAX_SIZE_ENABLE";

    private GridView mGvVideo = null;
    private Handler mHandler = null;// 主线程Handler
    private VideoAdapter adapter = null;
    private TextView titleTv = null;
    private LinearLayout titleLl = null;

    private VideoTopPopMenu videoTopPopMenu = null;

    private MXThemeButton sendBtn = null;
    private TextView sendText = null;
    private int attachmentsSize;
    private int imageMaxSize;
    private MyThread mThread;

    /**
     * Sends no extras, so handleIntentData falls back to its defaults: multi-select on, limit
     * enabled, 0 current attachments and a limit of 9.
     */
    public static void startVideoActivityForResult(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, VideoActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Holds either the mx_video_title string, which stands for all videos, or a MediaStore bucket
     * id after the user picks a group; getVideoItems compares it with that string to choose its
     * query.
     */
    private String CAMERA_IMAGE_BUCKET_ID = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.mx_sd_card_media_folder_preview);
        // Must run before init, because init copies the limit fields into the adapter and picks
        // the item listener from isMultiSelect.
        handleIntentData();
        // finish only asks for the activity to close, so init still runs in this same call.
        if (CAMERA_IMAGE_BUCKET_ID == null || "".equals(CAMERA_IMAGE_BUCKET_ID)) {
            finish();
        }
        init(); // 初始化，绑定UI控件
    }

    private ContentResolver cr = null;

    private void handleIntentData() {
        // Starts in the all-videos state by using the title string as the bucket value.
        CAMERA_IMAGE_BUCKET_ID = getResources().getString(R.string.mx_video_title);
        isMultiSelect = getIntent().getBooleanExtra("is_multi_select", true);
        isMaxSizeEnable = getIntent().getBooleanExtra(IS_MAX_SIZE_ENABLE, true);
        attachmentsSize = getIntent().getIntExtra(INTENT_KEY_CURRENT_ATTACHMENTS_SIZE, 0);
        imageMaxSize = getIntent().getIntExtra(INTENT_KEY_IMAGE_MAX_SIZE, 9);
    }

    private boolean isMultiSelect = true;
    private boolean isMaxSizeEnable = true;
    private List<VideoItem> videos = new ArrayList<>();

    /**
     * 初始化，绑定UI控件
     */
    private void init() {
        cr = this.getContentResolver();
        mHandler = new Handler();
        mGvVideo = (GridView) findViewById(R.id.media_in_folder_gv);
        adapter = new VideoAdapter(this);
        adapter.setMaxSizeEnable(isMaxSizeEnable);
        adapter.setVideoMaxSize(imageMaxSize);
        adapter.setCurrentAttachmentsSize(attachmentsSize);
        CheckBox checkBox = (CheckBox) findViewById(R.id.orign_send);
        // The shared layout includes this checkbox, and this screen hides it.
        checkBox.setVisibility(View.GONE);
        ImageButton leftButton = (ImageButton) findViewById(R.id.title_left_button);
        leftButton.setVisibility(View.VISIBLE);
        leftButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleTv = (TextView) findViewById(R.id.title_name);
        titleTv.setVisibility(View.VISIBLE);
        titleTv.setText(R.string.mx_video_title);
        // A down arrow means the menu is closed; the title click switches it to up and onDismiss
        // switches it back.
        titleTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.mx_btn_arrow_down, 0);
        videoTopPopMenu = new VideoTopPopMenu(this);

        videoTopPopMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                titleTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.mx_btn_arrow_down, 0);
                VideoGroupItem selectGroup = videoTopPopMenu.getVideoGroupItem();
                // Reloads only when the menu holds a group whose id is non-null and differs from
                // the current bucket, so closing the menu on the same group leaves the grid as it
                // is.
                if (!CAMERA_IMAGE_BUCKET_ID.equals(selectGroup.getGroupID()) && selectGroup.getGroupID() != null) {
                    mGvVideo.smoothScrollToPosition(0);
                    CAMERA_IMAGE_BUCKET_ID = selectGroup.getGroupID();
                    titleTv.setText(selectGroup.getName());
                    // This reload runs the query on the main thread, unlike the first load, which
                    // runs in MyThread.
                    videos = getVideoItems();
                    adapter.addAll(videos);
                }
            }
        });
        titleLl = (LinearLayout) findViewById(R.id.middle_title);
        final View titleLayout = findViewById(R.id.system_title);
        titleLl.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Prevents a second showAsDropDown while the menu is already open.
                if (!videoTopPopMenu.isShowing()) {
                    titleTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.mx_btn_arrow_up, 0);
                    WindowUtils.showAsDropDown(videoTopPopMenu, titleLayout, 0, 0, Gravity.TOP | Gravity.START);
                }
            }
        });
        sendBtn = (MXThemeButton) findViewById(R.id.media_send);
        // Stays disabled until mItemMulClickListener counts at least one selection.
        sendBtn.setEnabled(false);
        sendText = (TextView) findViewById(R.id.media_ok);
        sendBtn.setOnClickListener(mOkClickListener);

        // In single-select mode the send button is hidden, because a single tap finishes the
        // screen.
        if (isMultiSelect) {
            mGvVideo.setOnItemClickListener(mItemMulClickListener);
            sendBtn.setVisibility(View.VISIBLE);
        } else {
            mGvVideo.setOnItemClickListener(mItemSingleClickListener);
            sendBtn.setVisibility(View.GONE);
        }
        adapter.setMultiplePick(isMultiSelect);
        mGvVideo.setAdapter(adapter);

        // The worker thread runs the query and posts the result to mHandler, which is created in
        // init() and is bound to the main looper.
        mThread = new MyThread(this);
        mThread.start();
    }

    OnClickListener mOkClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            List<VideoItem> data = adapter.getSelected();
            // With nothing selected, a toast is shown and the screen stays open.
            if (data.size() == 0) {
                WBSysUtils.toast(VideoActivity.this, getString(R.string.mx_toast_select_video_you_want_send),
                        Toast.LENGTH_SHORT);
                return;
            }
            // Both arrays have the selection's length. With 2 selected videos, index 0 and index 1
            // of each array refer to the same video, and a null thumbnail takes the path at the
            // same index.
            String[] allpath = new String[data.size()];
            String[] thumbnailPaths = new String[data.size()];
            for (int i = 0; i < allpath.length; i++) {
                allpath[i] = data.get(i).getSdcardPath();
                thumbnailPaths[i] = data.get(i).getSdcardThumbnailPath();
                if (thumbnailPaths[i] == null) {
                    thumbnailPaths[i] = allpath[i];
                }
            }
            Intent data_inten = new Intent();
            data_inten.putExtra(ALL_PATH, allpath);
            data_inten.putExtra(THUMBNAIL_PATH, thumbnailPaths);
            // The caller reads the ALL_PATH and THUMBNAIL_PATH arrays from this Intent.
            setResult(RESULT_OK, data_inten);
            finish();
        }
    };

    // 多选监听
    OnItemClickListener mItemMulClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The adapter's selection changes first, so the count read next already includes this
            // tap. For example, a third selection makes the label read the ok text followed by
            // "(3)" and enables the button.
            adapter.changeSelection(view, position);
            int size = adapter.getSelected().size();
            if (size > 0) {
                sendText.setText(getResources().getString(R.string.mx_ok) + "(" + String.valueOf(size) + ")");
                sendBtn.setEnabled(true);
            } else {
                sendText.setText(getResources().getString(R.string.mx_ok));
                sendBtn.setEnabled(false);
            }
        }
    };
    // 单选监听
    OnItemClickListener mItemSingleClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Single select returns one path under the "single_path" extra instead of the ALL_PATH
            // array.
            VideoItem mediaItem = adapter.getItem(position);
            Intent data = new Intent();
            data.putExtra("single_path", mediaItem.getSdcardPath());
            setResult(RESULT_OK, data);
            finish();
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Finishes without calling setResult, so the caller receives RESULT_CANCELED; the key
            // is still passed to super.
            case KeyEvent.KEYCODE_BACK:
                finish();
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Builds the video list for the current bucket, newest _id first. Each item's thumbnail path
     * is set to the video's own DATA path, and rows whose SIZE is 0 are dropped. It is called both
     * from MyThread and from the main thread after a menu pick.
     */
    private ArrayList<VideoItem> getVideoItems() {
        ArrayList<VideoItem> data = new ArrayList<VideoItem>();
        String[] filterArgs = {CAMERA_IMAGE_BUCKET_ID};
        try {
            String[] projection = {MediaStore.Video.Media.DATA,
                            MediaStore.Video.Media._ID, MediaStore.Video.Media.SIZE};
            Cursor cursor;
            // All-videos mode queries with an empty selection, so every row matches; otherwise the
            // ? in the BUCKET_ID filter is bound to filterArgs.
            if (CAMERA_IMAGE_BUCKET_ID.equals(getResources().getString(R.string.mx_video_title))) {
                cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection,
                                "", null, "_id DESC");
            } else {
                cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection,
                                MediaStore.Video.Media.BUCKET_ID + " = ?", filterArgs, "_id DESC");
            }
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    VideoItem videoItem = new VideoItem();
                    videoItem.setId(cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media._ID)));
                    videoItem.setSdcardPath(cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA)));
                    videoItem.setLength(cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.SIZE)));
                    videoItem.setSdcardThumbnailPath(cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA)));
                    // Rows that report a size of 0 never reach the grid.
                    if (videoItem.getLength() != 0) {
                        data.add(videoItem);
                    }
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception ex) {
            // A failure is logged, and the items added before it are still returned.
            MXLog.e("mx_app_warning", ex);
        }
        return data;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            adapter.clearBitMap();
        }
        if (mHandler != null) {
            // Drops the pending load if the activity is destroyed before it runs. The worker
            // thread quits its own looper right after posting, so it has already ended or soon will.
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Holds the activity weakly so the thread alone does not keep it alive beyond its query; a
     * collected activity gets no query.
     */
    static class MyThread extends Thread {
        private WeakReference<VideoActivity> weakReference;

        public MyThread(VideoActivity videoActivity) {
            weakReference = new WeakReference<VideoActivity>(videoActivity);
        }

        @Override
        public void run() {
            // prepare() and loop() give this thread a looper, but nothing is posted to it. The
            // looper is quit before loop(), so loop() returns at once and the thread ends.
            Looper.prepare();// 初始化Looper
            // 在本线程查询视频列表，再通过主线程Handler加入列表
            final VideoActivity activity = weakReference.get();
            // When the activity has already been collected, items stays null and nothing is
            // posted.
            final ArrayList<VideoItem> items = activity != null ? activity.getVideoItems() : null;
            if (items != null) {
                activity.mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the main thread and hands the whole list to the adapter in one
                        // call.
                        activity.adapter.addAll(items);
                    }
                });
            }
            // 启动消息循环
            Looper.myLooper().quit();
            Looper.loop();

        }
    }
}
