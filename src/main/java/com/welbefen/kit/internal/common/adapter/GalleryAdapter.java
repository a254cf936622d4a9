/*
 * Backs a grid of local images for picking. addAll keeps only items whose file exists, getView
 * binds each cell's thumbnail and checkbox, and picks collect in selectResult. A checkbox click
 * checks a count limit, then either a per-file server limit or a total mail size limit, sets the
 * box to its expected state and passes the position to OnCheckBoxClickListener. changeSelection
 * applies the same count limit when it toggles an item. Thumbnails come from the MediaStore
 * thumbnail table, else from the original file, loaded by ImageLoader or compressed in place per
 * kit configuration.
 */
package com.welbefen.kit.internal.common.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Toast;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.Constant;
import com.welbefen.kit.internal.common.bean.GalleryItem;
import com.welbefen.kit.internal.common.util.ImageUtil;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;
import com.welbefen.kit.utils.ResourceUtil;
import com.welbefen.kit.utils.logutils.MXLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GalleryAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater infalter;
    private List<GalleryItem> data = new ArrayList<>();
    /**
     * Picked items; these are the same objects held in data, and contains/remove depend on
     * GalleryItem equality.
     */
    private List<GalleryItem> selectResult = new ArrayList<>();
    /**
     * Starts true, so the count limit applies in both changeSelection and the checkbox click until
     * setMaxSizeEnable(false).
     */
    private boolean isMaxSizeEnable = true;
    private boolean isActionMultiplePick;
    /**
     * A count of items already attached elsewhere; it is added to selectResult.size() in every
     * count check, so it shrinks the room left under imageMaxSize.
     */
    private int attachmentsSize;
    /**
     * Length already used by the mail; the checkbox click adds it to the new item's length and the
     * selected lengths before comparing with the mail size limit.
     */
    private int totalMailAttachmentSize;
    /**
     * Defaults to 0, so with the limit enabled every add is refused (0 + 0 >= 0) until
     * setImageMaxSize is called.
     */
    private int imageMaxSize;

    /**
     * Holds the bitmaps this adapter compressed itself; getView drops a cell's old bitmap from it
     * before binding a new one.
     */
    private List<Bitmap> bitmapList = new ArrayList<Bitmap>();

    /**
     * When true, each file is checked against the server upload limit; when false, the running
     * mail total is checked instead.
     */
    private boolean limitServerSize;

    private OnCheckBoxClickListener onCheckBoxClickListener;
    private OnPictureClickListener onPictureClickListener;

    public void setMultiplePick(boolean isActionMultiplePick) {
        this.isActionMultiplePick = isActionMultiplePick;
    }

    public int getAttachmentsSize() {
        return attachmentsSize;
    }

    public void setAttachmentsSize(int attachmentsSize) {
        this.attachmentsSize = attachmentsSize;
    }

    public void setTotalMailAttachmentSize(int totalMailAttachmentSize) {
        this.totalMailAttachmentSize = totalMailAttachmentSize;
    }

    public void setLimitServerSize(boolean limitServerSize) {
        this.limitServerSize = limitServerSize;
    }

    /**
     * Selects every item in data, skipping the count and size limits, and redraws so all
     * checkboxes show checked.
     */
    public void selectAll(boolean pictureMode) {
        selectResult.clear();
        selectResult.addAll(data);
        notifyDataSetChanged();
    }

    /**
     * Compares sizes only, so it is also true when both lists are empty.
     */
    public boolean isAllSelected() {
        return data.size() == selectResult.size();
    }

    public boolean isAnySelected() {
        return selectResult.size() > 0;
    }

    /**
     * Returns the live list, so callers that change it change the adapter's selection.
     */
    public List<GalleryItem> getSelected() {
        return selectResult;
    }

    public GalleryAdapter(Context mContext) {
        this.mContext = mContext;
        infalter = LayoutInflater.from(this.mContext);
    }

    /**
     * Replaces the items with those whose file is present on disk; a null list leaves the grid
     * empty. The selection is left as it was.
     */
    public void addAll(List<GalleryItem> itmList) {
        data.clear();
        if (itmList != null) {
            for (GalleryItem item : itmList) {
                File file = new File(item.getSdcardPath());
                if (file.exists()) {
                    data.add(item);
                }
            }
        }
        notifyDataSetChanged();
    }

    public List<GalleryItem> getData() {
        return data;
    }

    /**
     * Swaps in the caller's list by reference without notifyDataSetChanged, so the grid updates
     * only on its next redraw.
     */
    public void setData(List<GalleryItem> mData) {
        this.data = mData;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public GalleryItem getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Removes the item if it is picked; otherwise adds it unless the count limit is hit. Example:
     * imageMaxSize 9, attachmentsSize 3, six picked gives 6 + 3 >= 9, so a toast is shown with 9 -
     * 3 = 6 as its argument and nothing is added. This does not redraw the grid.
     */
    public void changeSelection(int index) {

        GalleryItem item = data.get(index);

        if (selectResult.contains(item))
            selectResult.remove(item);

        else if (isMaxSizeEnable && selectResult.size() + attachmentsSize >= imageMaxSize) {

            String toastMessage = String.format(mContext.getString(R.string.mx_work_circle_image_max_alert), imageMaxSize - attachmentsSize);

            WBSysUtils.toast(mContext, toastMessage, Toast.LENGTH_SHORT);

        } else {

            selectResult.add(item);
        }
    }

    /**
     * Recycles rows through ViewHolder. Click handlers are attached again on every bind so they
     * capture the current position.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {

            // Checkbox visibility is set only when a row is inflated, so a later change to
            // setMultiplePick does not reach recycled rows.
            convertView = infalter.inflate(R.layout.mx_sd_card_media_folder_preview_item, parent, false);
            holder = new ViewHolder();

            holder.media_thumb = (ImageView) convertView.findViewById(R.id.media_thumb);
            holder.media_cbx = (CheckBox) convertView.findViewById(R.id.media_cbx);

            if (isActionMultiplePick) {
                holder.media_cbx.setVisibility(View.VISIBLE);
            } else {
                holder.media_cbx.setVisibility(View.GONE);
            }

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Stores the position on the thumbnail under a layout id used as the tag key.
        holder.media_thumb.setTag(R.layout.mx_sd_card_media_folder_preview_item, position);
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                GalleryItem iitem = data.get(position);
                if (onPictureClickListener != null) {
                    onPictureClickListener.onPictureClick(iitem);
                }
            }
        });
        holder.media_cbx.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (onCheckBoxClickListener != null) {

                    // The same count rule as changeSelection; when it fails, the box is unchecked
                    // and the listener is still called.
                    if (!isMaxSizeEnable || selectResult.size() + attachmentsSize < imageMaxSize) {

                        GalleryItem item = data.get(position);
                        int uploadFileMaxSize = WBSysUtils.uploadFileMaxSize();

                        // The server limit is scaled by 1024 * 1024 before comparing with
                        // item.getLength(); for example, 20 becomes 20971520. An oversized file
                        // unchecks the box and shows a dialog, and the listener is not called.
                        if (limitServerSize && item.getLength() > uploadFileMaxSize * 1024 * 1024) {
                            CheckBox checkBox = (CheckBox) v;
                            checkBox.setChecked(false);
                            String toastMessage = String.format(ResourceUtil.getConfString(mContext, "mx_attachement_oversize"), uploadFileMaxSize);
                            WBSysUtils.showAlertDialog(mContext, null, toastMessage);
                            return;
                        }

                        String messageSizeStr = ResourceUtil.getConfString(mContext, "mx_mail_message_max_size");

                        // The default is 50 * 1024 * 1024 = 52428800. A non-empty config string
                        // replaces it and must parse as an int.
                        int messageSizeLong = 50 * 1024 * 1024;
                        if (!TextUtils.isEmpty(messageSizeStr)) {
                            messageSizeLong = Integer.parseInt(messageSizeStr);
                        }

                        if (!limitServerSize) {
                            CheckBox checkBox = (CheckBox) v;
                            boolean isChecked = checkBox.isChecked();
                            // The box has already toggled, so isChecked means the click is an add.
                            // Only adds are tested: mail total + this item + the lengths already
                            // selected must stay within the limit.
                            if (isChecked && totalMailAttachmentSize + item.getLength() + getCurrentSelectedItemSize() > messageSizeLong) {

                                checkBox.setChecked(false);
                                // Converts the limit back for the message; for example, 52428800 /
                                // 1048576 = 50.
                                int messageSizeM = messageSizeLong / (1024 * 1024);
                                String message = String.format(mContext.getResources().getString(R.string.mx_mail_attachement_add_max_size), messageSizeM);
                                WBSysUtils.toast(mContext, message, Toast.LENGTH_LONG);
                                return;
                            }
                        }

                        ((CheckBox) v).setChecked(!selectResult.contains(data.get(position)));

                    } else {
                        ((CheckBox) v).setChecked(false);
                    }

                    // Just before this, the box was set to the opposite of the item's current
                    // membership, which is the state after a toggle.
                    onCheckBoxClickListener.onCheckBoxClick(position);
                }
            }
        });

        // The outer catch keeps one bad cell from breaking the list; the inner catch lets the
        // checkbox state below still be bound when thumbnail loading fails.
        try {
            Bitmap bitmap = null;
            String sdCardFilePath = null;
            final GalleryItem item = data.get(position);
            try {

                // ids that are not numbers skip loading the thumbnail
                Long.parseLong(item.getId());
                sdCardFilePath = item.getSdcardPath();

                Cursor cursor = null;

                // Asks MediaStore for the stored thumbnail file of this image id; only the first
                // row is read, and the cursor is closed either way.
                String[] projection = {MediaStore.Images.Thumbnails.DATA};
                String selection = MediaStore.Images.Thumbnails.IMAGE_ID + " = ?";
                String[] selectionArgs = new String[]{item.getId()};
                Uri uri = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
                cursor = mContext.getContentResolver().query(uri, projection, selection, selectionArgs, null);
                String thumbnailPath = null;

                if (cursor != null && cursor.getCount() > 0 && cursor.moveToNext()) {
                    thumbnailPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA));
                }
                if (cursor != null) {
                    cursor.close();
                }

                // The cell may still show a bitmap compressed for an earlier position; it is taken
                // out of bitmapList so the list tracks only what is on screen.
                Drawable oldDrawable = holder.media_thumb.getDrawable();
                if (oldDrawable instanceof BitmapDrawable) {
                    bitmapList.remove(((BitmapDrawable) oldDrawable).getBitmap());
                }

                ViewGroup.LayoutParams layoutParams = holder.media_thumb.getLayoutParams();
                // A found thumbnail file is loaded at the view's layout size. Otherwise, a
                // compress setting of 0 loads the original file the same way, and any other value
                // compresses it on this thread and keeps the result in bitmapList.
                if (!TextUtils.isEmpty(thumbnailPath)) {
                    ImageLoader.getInstance().displayImage("file://" + thumbnailPath, holder.media_thumb, Constant.GALLERY_OPTIONS.override(layoutParams.width, layoutParams.height));
                } else {

                    float galleryImageCompressPercent = MXKit.getInstance().getKitConfiguration().getGalleryImageCompress();

                    if (galleryImageCompressPercent == 0) {
                        ImageLoader.getInstance().displayImage("file://" + sdCardFilePath, holder.media_thumb, Constant.GALLERY_OPTIONS.override(layoutParams.width, layoutParams.height));
                    } else {
                        bitmap = ImageUtil.compressImageFromFile(sdCardFilePath, galleryImageCompressPercent);
                        holder.media_thumb.setImageBitmap(bitmap);
                        bitmapList.add(bitmap);
                    }

                }

            } catch (Throwable e) {
                MXLog.e("mx_app_warning", e);
            }

            // Only in multi-pick mode is the checkbox synced with selectResult, which also resets
            // recycled rows.
            if (isActionMultiplePick)
                holder.media_cbx.setChecked(selectResult.contains(data.get(position)));

        } catch (Exception e) {
            MXLog.e("mx_app_warning", e);
        }

        return convertView;
    }

    /**
     * Sums item lengths into an int; an empty selection returns 0.
     */
    private int getCurrentSelectedItemSize() {

        int totalSize = 0;

        if (selectResult != null && selectResult.size() == 0) {
            return 0;
        }

        for (GalleryItem galleryItem : selectResult) {
            totalSize += galleryItem.getLength();
        }
        return totalSize;
    }

    public void setImageMaxSize(int maxSize) {
        this.imageMaxSize = maxSize;
    }

    /**
     * Writes the same field as setAttachmentsSize.
     */
    public void setCurrentAttachmentsSize(int attachmentsSize) {
        this.attachmentsSize = attachmentsSize;
    }

    public void setMaxSizeEnable(boolean enable) {
        this.isMaxSizeEnable = enable;
    }

    public OnCheckBoxClickListener getOnCheckBoxClickListener() {
        return onCheckBoxClickListener;
    }

    public interface OnCheckBoxClickListener {
        public void onCheckBoxClick(int position);
    }

    public interface OnPictureClickListener {
        public void onPictureClick(GalleryItem galleryItem);
    }

    public void setOnCheckBoxClickListener(OnCheckBoxClickListener onPictureClickListener) {
        this.onCheckBoxClickListener = onPictureClickListener;
    }

    /**
     * Empties the tracking list without recycling the bitmaps it held.
     */
    public void clearBitMap() {
        bitmapList.clear();
    }

    /**
     * Loads a micro thumbnail for an image id in the background. It checks that the view is still
     * shown before and after the load, and sets the bitmap only if the view is shown and the load
     * produced one.
     */
    private class GalleryDisplayThread extends AsyncTask<Void, Void, Bitmap> {

        private ImageView imageView;
        private long origId;

        public GalleryDisplayThread(long origId, ImageView imageView) {
            this.origId = origId;
            this.imageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(Void... param) {

            Bitmap bitmap = null;

            if (!imageView.isShown())
                return null;

            bitmap = MediaStore.Images.Thumbnails.getThumbnail(mContext.getContentResolver(), origId, MediaStore.Images.Thumbnails.MICRO_KIND, null);

            if (!imageView.isShown())
                return null;

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {

            if (bitmap == null)
                return;

            if (imageView.isShown()) {
                imageView.setImageBitmap(bitmap);
                bitmapList.add(bitmap);
            }
        }

    }

    public OnPictureClickListener getOnPictureClickListener() {
        return onPictureClickListener;
    }

    public void setOnPictureClickListener(OnPictureClickListener onPictureClickListener) {
        this.onPictureClickListener = onPictureClickListener;
    }

    public class ViewHolder {
        ImageView media_thumb;
        CheckBox media_cbx;
    }
}
