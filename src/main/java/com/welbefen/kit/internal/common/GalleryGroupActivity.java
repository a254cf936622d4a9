/*
 * Lists the device's image folders in a grid and hands a chosen folder to GalleryActivity. On
 * creation it reads selection limits and flags from the launching intent, then starts MyThread.
 * MyThread queries MediaStore images newest first, groups them by bucket ID, and posts the list
 * back to the UI thread through mHandler, where data is replaced and the adapter refreshed. The
 * list also holds a synthetic entry covering all images. When the picker it opens returns OK, the
 * result is forwarded to the caller and this activity finishes; result code 99 keeps it open.
 */
package com.welbefen.kit.internal.common;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.adapter.GalleryGroupAdapter;
import com.welbefen.kit.internal.common.bean.GalleryGroupItem;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GalleryGroupActivity extends BaseActivity {

    /**
     * Request code checked in onActivityResult next to 3, which is the code used when
     * GalleryActivity is started from the grid.
     */
    public final static int MY_SELECT_PIC = 21;
    public final static String IS_MULTI_SELECT_PICTURE = "is_multi_select";
    public final static String NO_IMAGEEDIT = "MX_NO_IMAGEEDIT";
    public final static String INTENT_KEY_COMPANY_MODE = "INTENT_KEY_COMPANY_MODE";
    /**
     * These three values are read from the launching intent in onCreate and passed unchanged to
     * GalleryActivity; imageMaxSize defaults to 9 and isMaxSizeEnable to true when the extras are
     * absent.
     */
    private int attachmentsSize;
    private int imageMaxSize;
    private boolean isMaxSizeEnable;
    private GalleryGroupAdapter adapter;
    private Handler mHandler = null;
    /**
     * Backing list of the adapter; it is replaced only inside the runnable MyThread posts, and the
     * click listener reads it by position.
     */
    private List<GalleryGroupItem> data = new ArrayList<>();
    /**
     * Keyed by bucket ID: dataMap keeps the item built from each bucket's first, newest row, and
     * dataCountMap counts the non-empty image files seen for that bucket.
     */
    private Map<String, GalleryGroupItem> dataMap = new HashMap<>();
    private Map<String, Integer> dataCountMap = new HashMap<>();
    private GridView media_gv;
    private MyThread mThread;
    private ContentResolver cr = null;
    private boolean noImageEdit = false;
    private boolean isCompanyMode = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.mx_sd_card_media_folder);
        attachmentsSize =
                this.getIntent().getIntExtra("INTENT_KEY_CURRENT_ATTACHMENTS_SIZE", 0);
        isMaxSizeEnable = this.getIntent().getBooleanExtra("IS_MAX_SIZE_ENABLE", true);
        imageMaxSize =
                this.getIntent().getIntExtra("INTENT_KEY_IMAGE_MAX_SIZE", 9);
        noImageEdit = this.getIntent().getBooleanExtra(NO_IMAGEEDIT, false);
        isCompanyMode = this.getIntent().getBooleanExtra(INTENT_KEY_COMPANY_MODE, false);
        init();

    }

    private void init() {
        cr = this.getContentResolver();
        media_gv = (GridView) this.findViewById(R.id.media_gv);
        adapter = new GalleryGroupAdapter(this, data);
        media_gv.setAdapter(adapter);
        media_gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i indexes data, which mirrors the adapter's list after each refresh.
                GalleryGroupItem group = data.get(i);
                Intent intent = new Intent(GalleryGroupActivity.this, GalleryActivity.class);
                intent.putExtra("SELECTED_GALLERY_ID", group.getGroupID());
                // Multi-select is read from this activity's own intent at click time, defaulting
                // to true, instead of being kept in a field.
                intent.putExtra(IS_MULTI_SELECT_PICTURE,
                        getIntent().getBooleanExtra(IS_MULTI_SELECT_PICTURE, true));
                intent.putExtra("INTENT_KEY_CURRENT_ATTACHMENTS_SIZE",
                        attachmentsSize);
                intent.putExtra("IS_MAX_SIZE_ENABLE", isMaxSizeEnable);
                intent.putExtra("INTENT_KEY_IMAGE_MAX_SIZE",
                        imageMaxSize);
                intent.putExtra(NO_IMAGEEDIT, noImageEdit);
                intent.putExtra(INTENT_KEY_COMPANY_MODE, isCompanyMode);
                // Request code 3 is what onActivityResult checks before forwarding the picked
                // result.
                startActivityForResult(intent, 3);
            }
        });
        // The handler is bound to the main looper here, so the adapter refresh posted by MyThread
        // runs on the UI thread, while the query itself runs on MyThread.
        mHandler = new Handler();
        mThread = new MyThread(this);
        mThread.start();
    }

    private void checkImageStatus() {
        if (data.isEmpty()) {} else {}
    }

    /**
     * Runs on MyThread. Builds the folder list from one MediaStore query sorted by DATE_ADDED
     * descending, so the first row seen for each bucket is its newest image and supplies its date
     * and thumbnail.
     */
    private List<GalleryGroupItem> getGalleryGroups() {
        String[] projection = {
                MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA
        };
        Cursor cursor =
                cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, "", null,
                        MediaStore.Images.Media.DATE_ADDED + " DESC");
        // The head item uses the gallery title string as both ID and name; its count is the raw
        // row count, which includes the zero-length files that the per-bucket counts skip.
        GalleryGroupItem headItem = new GalleryGroupItem();
        headItem.setGroupID(getResources().getString(R.string.mx_gallery_title));
        headItem.setName(getResources().getString(R.string.mx_gallery_title));
        headItem.setGroupPictureCount(cursor != null ? cursor.getCount() : 0);

        if (cursor != null && cursor.getCount() > 0) {
            // The first row gives the head item the newest date and thumbnail; moveToPrevious
            // steps back before that row so the loop below still processes it instead of starting
            // at the second row.
            if (cursor.moveToNext()) {
                headItem.setLatestDateAdded(cursor.getInt(cursor
                        .getColumnIndex(MediaStore.Images.Media.DATE_ADDED)));
                headItem.setGroupThumbnailPath(cursor.getString(cursor
                        .getColumnIndex(MediaStore.Images.Media.DATA)));
                cursor.moveToPrevious();
            }
            while (cursor.moveToNext()) {
                String groupID =
                        cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID));
                File image =
                        new File(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)));
                // Files of length 0, including paths that do not exist because File.length returns
                // 0 for them, are left out of bucket counts and never become a thumbnail.
                if (image.length() == 0) {
                    continue;
                }

                // Later rows of a bucket already seen only raise its count. Example: rows from
                // buckets A, B, A in that order give dataMap {A, B} with counts A=2 and B=1.
                if (dataMap.containsKey(groupID)) {
                    int count = dataCountMap.get(groupID);
                    dataCountMap.put(groupID, count + 1);
                    continue;
                }
                GalleryGroupItem item = new GalleryGroupItem();
                item.setGroupID(groupID);
                item.setName(cursor.getString(cursor
                        .getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)));
                item.setLatestDateAdded(cursor.getInt(cursor
                        .getColumnIndex(MediaStore.Images.Media.DATE_ADDED)));
                item.setGroupThumbnailPath(cursor.getString(cursor
                        .getColumnIndex(MediaStore.Images.Media.DATA)));
                dataMap.put(groupID, item);
                dataCountMap.put(groupID, 1);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        // The head item is added first; HashMap iteration order is unspecified, so folder order
        // comes only from the sort below.
        List<GalleryGroupItem> list = new ArrayList<GalleryGroupItem>();
        list.add(headItem);
        Iterator<Map.Entry<String, GalleryGroupItem>> entries = dataMap.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<String, GalleryGroupItem> entry = entries.next();
            GalleryGroupItem item = entry.getValue();
            // Buckets with no name, an empty name or a name starting with "drawable-" are dropped
            // from the list.
            if (item.getName() == null || "".equals(item.getName())
                    || item.getName().startsWith("drawable-")) {
                continue;
            }
            // Counts are copied from dataCountMap only here, after the whole cursor has been read.
            item.setGroupPictureCount(dataCountMap.get(item.getGroupID()));
            list.add(item);
        }
        // Sorts newest folder first. Collections.sort is stable, and the head item carries the
        // date of the newest row overall, so it stays ahead of any folder with the same date.
        Collections.sort(list, new Comparator<GalleryGroupItem>() {
            /*
             * int compare(Object o1, Object o2) 返回一个基本类型的整型，返回负数表示：o1
             * 小于o2，返回0 表示：o1和o2相等，返回正数表示：o1大于o2。
             */
            public int compare(GalleryGroupItem item1, GalleryGroupItem item2) {

                return item2.getLatestDateAdded() - item1.getLatestDateAdded();
            }
        });
        return list;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 99 leaves this screen open; a cancel closes it without setting a result.
        if (resultCode == 99) {
            return;
        } else if (resultCode == RESULT_CANCELED) {
            finish();
            return;
        }
        // An OK result from either request code is passed to this activity's caller with the same
        // intent data before this screen closes; any other combination leaves it open.
        if (resultCode == RESULT_OK && requestCode == 3) {
            setResult(RESULT_OK, data);
            finish();
            return;
        }
        if (resultCode == RESULT_OK && requestCode == MY_SELECT_PIC) {
            setResult(RESULT_OK, data);
            finish();
            return;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adapter != null)
            adapter.clearBitMap();
        // Clearing mHandler makes MyThread skip posting if it reads the field after destruction,
        // because it checks for null.
        if (mHandler != null) {
            mHandler = null;
        }
    }

    /**
     * Holds the activity only through a WeakReference, so a running query does not keep a
     * destroyed activity reachable; if the reference is already cleared, nothing is loaded or
     * posted.
     */
    static class MyThread extends Thread {
        private WeakReference<GalleryGroupActivity> weakReference;

        public MyThread(GalleryGroupActivity activity) {
            weakReference = new WeakReference<>(activity);
        }

        @Override
        public void run() {
            // This thread loads the folder list, posts the adapter refresh to the main-thread
            // handler created in init, then quits its looper so the thread ends.
            Looper.prepare();
            // This strong reference lasts for the rest of run and inside the posted runnable,
            // which reaches the activity's private data and adapter directly.
            final GalleryGroupActivity activity = weakReference.get();
            final List<GalleryGroupItem> groups =
                    activity != null ? activity.getGalleryGroups() : null;
            Handler handler = activity != null ? activity.mHandler : null;
            if (groups != null && handler != null) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        activity.data.clear();
                        activity.data.addAll(groups);
                        activity.adapter.notifyDataSetChanged();
                        activity.checkImageStatus();
                    }
                });
            }
            // quit is called before loop, so loop returns at once and run ends.
            Looper.myLooper().quit();
            Looper.loop();
        }
    }
}
