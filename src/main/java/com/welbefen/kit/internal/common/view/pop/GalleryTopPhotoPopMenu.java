/*
 * Lists the device's image folders in a grid popup so the user can pick one, with an extra "all
 * photos" entry first in the list. The constructor queries the media store synchronously, builds
 * the group list once, and hands it to a GalleryGroupAdapter. Clicking a group stores it as the
 * current selection, readable through getGralleryGroupItem after the popup closes, and tells the
 * adapter which index is selected.
 */
package com.welbefen.kit.internal.common.view.pop;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.adapter.GalleryGroupAdapter;
import com.welbefen.kit.internal.common.bean.GalleryGroupItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GalleryTopPhotoPopMenu extends PopupWindow {
    private Context mContext;
    private View contentView;
    private LinearLayout mediaLl;
    private GridView media_gv;
    private GalleryGroupAdapter adapter;
    private List<GalleryGroupItem> data = new ArrayList<GalleryGroupItem>();
    /**
     * Keyed by bucket id; together with dataCountMap these fields are filled by getGalleryGroups,
     * which runs once from the constructor.
     */
    private Map<String, GalleryGroupItem> dataMap = new HashMap<String, GalleryGroupItem>();
    private Map<String, Integer> dataCountMap = new HashMap<String, Integer>();

    private ContentResolver cr = null;
    /**
     * Starts as an empty GalleryGroupItem, so a caller reading it before any click gets that empty
     * item rather than null.
     */
    private GalleryGroupItem gralleryGroupItem;

    public GalleryGroupItem getGralleryGroupItem() {
        return gralleryGroupItem;
    }

    public GalleryTopPhotoPopMenu(Context context) {
        // Calls the no-argument PopupWindow constructor; the context is used only for inflation
        // and the content resolver.
        super();
        mContext = context;
        setBackgroundDrawable(new BitmapDrawable());
        setOutsideTouchable(true);
        setFocusable(true);
        setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        contentView = LayoutInflater.from(mContext).inflate(R.layout.mx_sd_card_media_folder, null);
        setContentView(contentView);
        cr = mContext.getContentResolver();
        data = getGalleryGroups();
        gralleryGroupItem = new GalleryGroupItem();
        media_gv = (GridView) contentView.findViewById(R.id.media_gv);
        mediaLl = (LinearLayout) contentView.findViewById(R.id.media_ll);

        mediaLl.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        adapter = new GalleryGroupAdapter(mContext, data);
        media_gv.setAdapter(adapter);
        media_gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int index, long id) {
                // Stores the clicked group before dismiss so a dismiss listener can read the new
                // selection.
                gralleryGroupItem = data.get(index);
                dismiss();
                adapter.changeSelected(index);
            }
        });
    }

    private List<GalleryGroupItem> getGalleryGroups() {
        // 首先检索SDcard上所有的gallery
        String[] sd_card_NECESSARY_GALLERY_FILE_PROJECTION = {MediaStore.Images.Media._ID

                , MediaStore.Images.ImageColumns.DATE_ADDED, MediaStore.Images.ImageColumns.BUCKET_ID, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.DATA,};
        String sd_card_GALLERY_SORT_ORDER = MediaStore.MediaColumns._ID + " " + "DESC";
        // Queries every external image row with the newest ids first; a null cursor yields only
        // the "all photos" item with a count of 0.
        Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, sd_card_NECESSARY_GALLERY_FILE_PROJECTION, "", null, sd_card_GALLERY_SORT_ORDER);

        // 创建一个"所有图片"Gallery项目
        GalleryGroupItem allPhotosItem = new GalleryGroupItem();
        allPhotosItem.setGroupID(mContext.getResources().getString(R.string.mx_gallery_title));
        allPhotosItem.setName(mContext.getResources().getString(R.string.mx_gallery_title));
        // Counts every returned row, including zero-length files the bucket loop below skips. For
        // example, three images of which one is empty give 3 here but only 2 across the buckets.
        allPhotosItem.setGroupPictureCount(cursor != null ? cursor.getCount() : 0);

        // 将检索的结果存储到dataMap中
        if (cursor != null && cursor.getCount() > 0) {
            // The first row has the highest id under the DESC order and supplies the all-photos
            // date and thumbnail. moveToPrevious then rewinds to before the first row, so the loop
            // below starts from row 0 again.
            if (cursor.moveToNext()) {
                allPhotosItem.setLatestDateAdded(cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_ADDED)));
                allPhotosItem.setGroupThumbnailPath(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)));
                cursor.moveToPrevious();
            }
            while (cursor.moveToNext()) {
                String bucketID = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID));

                File f = new File(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)));
                // Files of zero length are skipped, which also drops paths that no longer exist,
                // since File.length returns 0 for them.
                if (f.length() == 0) {
                    continue;
                }
                // The first row seen for a bucket, which is its highest id, fixes the bucket's
                // name, date and thumbnail; later rows only raise the count. For example, rows in
                // buckets A, B, A give A a count of 2 and B a count of 1.
                if (dataMap.containsKey(bucketID)) {
                    int oldc = dataCountMap.get(bucketID);
                    dataCountMap.put(bucketID, oldc + 1);
                    continue;
                }
                GalleryGroupItem current = new GalleryGroupItem();
                current.setGroupID(bucketID);
                current.setName(cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME)));
                current.setLatestDateAdded(cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_ADDED)));
                current.setGroupThumbnailPath(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)));
                dataMap.put(bucketID, current);
                dataCountMap.put(bucketID, 1);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        List<GalleryGroupItem> ret = new ArrayList<GalleryGroupItem>();
        ret.add(allPhotosItem);
        for (Map.Entry<String, GalleryGroupItem> one : dataMap.entrySet()) {
            GalleryGroupItem current = one.getValue();
            // Buckets with a missing or empty name, or a name starting with "drawable-", are
            // dropped from the list.
            if (current.getName() == null || "".equals(current.getName()) || current.getName().startsWith("drawable-")) {
                continue;
            }
            current.setGroupPictureCount(dataCountMap.get(current.getGroupID()));
            ret.add(current);
        }

        // Sorts newest first by latest date added, with the "all photos" item sorted along with
        // the rest. For example, groups dated 300 and 500 end up ordered 500, 300.
        Collections.sort(ret, new Comparator<GalleryGroupItem>() {

            @Override
            public int compare(GalleryGroupItem lhs, GalleryGroupItem rhs) {
                return rhs.getLatestDateAdded() - lhs.getLatestDateAdded();
            }
        });
        return ret;

    }

}
