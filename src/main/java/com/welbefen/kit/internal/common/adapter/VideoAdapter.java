/*
 * Shows video thumbnails from device storage in a grid and tracks which videos the user picks.
 * addAll keeps only items whose file still exists, changeSelection adds or removes a pick after
 * checking the count limit and the upload size limit, and getView fills each cell from the
 * MediaStore thumbnail table, an ImageLoader request, or a micro thumbnail generated on the spot.
 * Generated bitmaps are kept in bitmapList until their cell is rebound or clearBitMap empties it.
 */
package com.welbefen.kit.internal.common.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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
import com.welbefen.kit.internal.common.bean.VideoItem;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;
import com.welbefen.kit.utils.logutils.MXLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoAdapter extends BaseAdapter {

	/**
	 * Items shown by the grid; addAll replaces them as a whole.
	 */
	private List<VideoItem>  data           = new ArrayList<VideoItem>();
	/**
	 * Read only when a cell is inflated, so setMultiplePick must be called before the grid first
	 * builds its views.
	 */
	private boolean          isActionMultiplePick;
	/**
	 * Number of attachments already chosen elsewhere, which share the limit mVideoMaxSize with the
	 * picks in selectResult.
	 */
	private int attachmentsSize;

	public class ViewHolder {
		CheckBox  media_cbx;
		ImageView media_thumb;
		ImageView video_mask;
	}

	private Context        mContext = null;
	private LayoutInflater infalter = null;
	/**
	 * Picks in tap order; getSelected returns this list itself, so callers see later changes.
	 */
	private List<VideoItem> selectResult = new ArrayList<VideoItem>();

	public void setVideoMaxSize(int mVideoMaxSize) {
		this.mVideoMaxSize = mVideoMaxSize;
	}

	private int mVideoMaxSize;

	private boolean isMaxSizeEnable = true;

	private List<Bitmap> bitmapList = new ArrayList<Bitmap>();

	public VideoAdapter(Context mContext) {
		this.mContext = mContext;
		infalter = LayoutInflater.from(this.mContext);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public VideoItem getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void setMultiplePick(boolean b) {
		isActionMultiplePick = b;
	}

	public List<VideoItem> getSelected() {
		return selectResult;
	}

	public void addAll(List<VideoItem> videoItemList) {
		// Old items are dropped even when the new list is null, which leaves the grid empty.
		data.clear();
		if (videoItemList != null) {
			for (VideoItem videoItem : videoItemList) {
				if (videoItem != null) {
					// Items whose file is gone from storage are skipped, so positions count only
					// existing files.
					File file = new File(videoItem.getSdcardPath());
					if (file.exists()) {
						data.add(videoItem);
					}
				}
			}
		}
		notifyDataSetChanged();

	}

	public void changeSelection(View v, int position) {
		VideoItem tmp_item = data.get(position);
		// A tap on a video already picked always removes it, whatever the limits.
		if (selectResult.contains(tmp_item)) {
			selectResult.remove(tmp_item);
		} else if(isMaxSizeEnable && (selectResult.size()+attachmentsSize) >= mVideoMaxSize) {
			// Reached when the limit is on and picks plus attachments already fill it; e.g. limit
			// 9, 3 attachments and 6 picks give 9 >= 9, and the toast reports 9 - 3 = 6.
			WBSysUtils.toast(mContext, String.format(mContext.getString(R.string.mx_work_circle_video_max_alert), mVideoMaxSize-attachmentsSize), Toast.LENGTH_SHORT);
		} else {
			long size = tmp_item.getLength();
			int maxSize = WBSysUtils.uploadFileMaxSize();
			// The limit from uploadFileMaxSize is in megabytes; with 10 the cutoff is 10 * 1024 *
			// 1024 = 10485760, compared with the item's getLength().
			if(size > maxSize*1024*1024)
			{
				WBSysUtils.showAlertDialog(
						mContext,
						null,
						String.format(
								mContext.getResources().getString(R.string.mx_attachement_oversize),
								maxSize)
				);
				// Returning here leaves the checkbox as it was, since the selection did not
				// change.
				return;
			}
			selectResult.add(tmp_item);
		}
		// The view passed in must be a cell built by getView, because its tag holds the
		// ViewHolder.
		ViewHolder holder = (ViewHolder) v.getTag();
		holder.media_cbx.setChecked(selectResult.contains(tmp_item));
	}

	@Override
	public View getView(final int position, View view, ViewGroup arg2) {
		ViewHolder holder = null;
		View item = view;
		if (item == null) {
			item = infalter.inflate(R.layout.mx_sd_card_media_folder_preview_item, null);
			holder = new ViewHolder();
			holder.media_thumb = (ImageView) item.findViewById(R.id.media_thumb);
			holder.media_cbx = (CheckBox) item.findViewById(R.id.media_cbx);
			holder.video_mask = (ImageView) item.findViewById(R.id.video_mask);
			if (isActionMultiplePick) {
				holder.media_cbx.setVisibility(View.VISIBLE);
			} else {
				holder.media_cbx.setVisibility(View.GONE);
			}
			item.setTag(holder);
		} else {
			holder = (ViewHolder) item.getTag();
		}

		// Tags the thumbnail view with its current position under the media_thumb key.
		holder.media_thumb.setTag(R.id.media_thumb, Integer.valueOf(position));
		holder.video_mask.setVisibility(View.VISIBLE);
		try {
			// The placeholder goes in first so a recycled cell does not keep the previous video's
			// thumbnail, whose bitmap is no longer kept.
			Drawable oldDrawable = holder.media_thumb.getDrawable();
			if (oldDrawable instanceof BitmapDrawable) {
				bitmapList.remove(((BitmapDrawable) oldDrawable).getBitmap());
			}
			holder.media_thumb.setImageResource(R.drawable.mx_video_placeholder);
			VideoItem videoItem = data.get(position);
			long origId = 0;
			try {
				String id = videoItem.getId();
				// A non-numeric id throws here; the inner catch logs it and the cell keeps the
				// placeholder.
				origId = Long.parseLong(id);
				String path = videoItem.getSdcardPath();
				String thumbPath = null;
				final String[] projection = { MediaStore.Video.Thumbnails.DATA };
				final String selection = MediaStore.Video.Thumbnails.VIDEO_ID + "=?";
				final String[] selectionArgs = new String[] { videoItem.getId() + "" };
				Cursor cursor = mContext.getContentResolver().query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, projection, selection,
						selectionArgs, null);
				// Only the first matching row is read; with no row thumbPath stays null.
				if (null != cursor && cursor.getCount() > 0 && cursor.moveToFirst()) {
					thumbPath = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA));
				}
				if (null != cursor) {
					cursor.close();
				}
				ViewGroup.LayoutParams params = holder.media_thumb.getLayoutParams();
				// A thumbnail file already stored by MediaStore is preferred to decoding the
				// video.
				if (!TextUtils.isEmpty(thumbPath)) {
					ImageLoader.getInstance().displayImage("file://" + thumbPath, holder.media_thumb, Constant.GALLERY_OPTIONS.override(params.width, params.height));
				} else {
					// With compression set to anything but 0.0 a micro thumbnail is generated
					// synchronously here; with 0.0 ImageLoader loads from the video file path
					// itself.
					if (MXKit.getInstance().getKitConfiguration().getGalleryImageCompress() != 0.0f) {
						// 开启画廊图片压缩,生成缩略图
						Bitmap bitmap = MediaStore.Video.Thumbnails.getThumbnail(mContext.getContentResolver(), origId, MediaStore.Video.Thumbnails.MICRO_KIND, null);
						holder.media_thumb.setImageBitmap(bitmap);
						// Generated bitmaps are held here until their cell is rebound or clearBitMap is called.
						bitmapList.add(bitmap);
					} else {
						ImageLoader.getInstance().displayImage("file://" + path, holder.media_thumb, Constant.GALLERY_OPTIONS.override(params.width, params.height));
					}
				}
			} catch (Throwable e) {
				// Thumbnail failures are logged here without leaving the outer try, so the
				// checkbox below is still updated.
				MXLog.e("mx_app_warning", e);
			}
			// The checked state is recomputed on every bind because a recycled cell keeps the last
			// one it showed.
			if (isActionMultiplePick) {
				holder.media_cbx.setChecked(selectResult.contains(data.get(position)));
			}
		} catch (Exception e) {
			MXLog.e("mx_app_warning", e);
		}
		return item;
	}

	private class GalleryDisplayThread extends AsyncTask<Void, Void, Bitmap> {

		private long      origId;
		private ImageView imageView;

		public GalleryDisplayThread(long origId, ImageView imageView) {
			this.origId = origId;
			this.imageView = imageView;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			if (!imageView.isShown())
				return null;
			Bitmap bitmap = MediaStore.Video.Thumbnails.getThumbnail(mContext.getContentResolver(), origId, MediaStore.Video.Thumbnails.MICRO_KIND, null);
			if (!imageView.isShown())
				return null;
			else
				return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if (result == null)
				return;
			super.onPostExecute(result);
			if (imageView.isShown()) {
				imageView.setImageBitmap(result);
				bitmapList.add(result);
			}
		}
	}

	public void setCurrentAttachmentsSize(int attachments) {
		this.attachmentsSize = attachments;
	}

	public void setMaxSizeEnable(boolean b){
		isMaxSizeEnable = b;
	}

	/**
	 * Drops the adapter's references to generated thumbnails; views still showing one keep it.
	 */
	public void clearBitMap(){
		bitmapList.clear();
	}

}
