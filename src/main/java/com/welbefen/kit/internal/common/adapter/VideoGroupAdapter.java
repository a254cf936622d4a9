/*
 * Shows one row per video folder with a thumbnail, name, file count and a mark on the selected
 * folder. The thumbnail comes from the MediaStore thumbnail table through ImageLoader when a
 * stored file exists, otherwise from a micro thumbnail generated on the spot. keepBitmap holds the
 * bitmap each ImageView currently shows in bitmapList, replacing that view's earlier entry, and
 * clearBitMap drops them all.
 */
package com.welbefen.kit.internal.common.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.Constant;
import com.welbefen.kit.internal.common.bean.VideoGroupItem;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;
import com.welbefen.kit.internal.core.imageloader.listener.ImageLoadingListener;
import com.welbefen.kit.utils.logutils.MXLog;

import java.util.ArrayList;
import java.util.List;

public class VideoGroupAdapter extends BaseAdapter {

	private List<VideoGroupItem> data = null;

	public class ViewHolder {
		ImageView folder_thumb;
		TextView media_files_count;
		TextView folder_name;
		ImageView video_mask;
		ImageView media_selected_iv;
	}

	private Context mContext = null;
	private LayoutInflater infalter = null;
	private ImageLoader imageLoader = null;
	private List<Bitmap> bitmapList = new ArrayList<Bitmap>();

	/**
	 * Position of the marked folder; the first folder is marked until changeSelected sets another.
	 */
	private int mSelect = 0;

	public VideoGroupAdapter(Context mContext, List<VideoGroupItem> data) {
		this.mContext = mContext;
		this.infalter = LayoutInflater.from(this.mContext);
		this.imageLoader = ImageLoader.getInstance();
		this.data = data;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public VideoGroupItem getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View view, ViewGroup arg2) {
		ViewHolder holder = null;
		View item = view;
		if (item == null) {
			item = infalter.inflate(R.layout.mx_sd_card_medial_folder_item, null);
			holder = new ViewHolder();
			holder.folder_thumb = (ImageView) item.findViewById(R.id.folder_thumb);
			holder.media_files_count = (TextView) item.findViewById(R.id.media_files_count);
			holder.folder_name = (TextView) item.findViewById(R.id.folder_name);
			holder.video_mask = (ImageView) item.findViewById(R.id.video_mask);
			holder.media_selected_iv = (ImageView) item.findViewById(R.id.media_selected_iv);
			item.setTag(holder);
		} else {
			holder = (ViewHolder) item.getTag();
		}
		// Stores the position in the name view's tag under that view's own id.
		holder.folder_name.setTag(holder.folder_name.getId(), Integer.valueOf(position));
		VideoGroupItem gi = data.get(position);

		try {
			// The placeholder shows until the load below finishes, so a recycled row does not keep
			// another folder's thumbnail.
			holder.folder_thumb.setImageResource(R.drawable.mx_video_placeholder);
			long origId = gi.getID();
			final String[] projection = { MediaStore.Video.Thumbnails.DATA, MediaStore.Video.Thumbnails.VIDEO_ID };
			// Matches the folder item's id against the VIDEO_ID column of the thumbnail table.
			String selection = MediaStore.Video.Thumbnails.VIDEO_ID + "=" + gi.getID();
			Cursor cursor = mContext.getContentResolver().query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, projection, selection, null, null);
			String thumbPath = null;
			if (null != cursor && cursor.getCount() > 0 && cursor.moveToFirst()) {
				thumbPath = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA));
			}
			if (null != cursor) {
				cursor.close();
			}
			if (!TextUtils.isEmpty(thumbPath)) {
				// The listener hands the loaded bitmap, or the first frame of a GIF, to keepBitmap
				// so the list tracks what the view shows.
				imageLoader.displayImage(Uri.parse("file://" + thumbPath).toString(), holder.folder_thumb, Constant.GALLERY_GROUP_OPTIONS, new ImageLoadingListener.Impl() {
					@Override
					public void onLoadCompleted(ImageView view, Drawable resource) {
						if (resource instanceof BitmapDrawable) {
							keepBitmap(view, ((BitmapDrawable) resource).getBitmap());
						} else if (resource instanceof GifDrawable) {
							keepBitmap(view, ((GifDrawable) resource).getFirstFrame());
						}
					}
				});
			} else {
				Bitmap bitmap = MediaStore.Video.Thumbnails.getThumbnail(mContext.getContentResolver(), origId, MediaStore.Video.Thumbnails.MICRO_KIND, null);
				holder.folder_thumb.setImageBitmap(bitmap);
				keepBitmap(holder.folder_thumb, bitmap);
			}
			// Example: a count of 12 is shown as "(12)".
			holder.media_files_count.setText("(" + String.valueOf(gi.getGroupPictureCount()) + ")");
			holder.folder_name.setText(gi.getName());
			holder.video_mask.setVisibility(View.VISIBLE);
			// Only the row at mSelect shows the mark; every other row hides it, which also clears
			// it from recycled rows.
			if (mSelect == position) {
				holder.media_selected_iv.setVisibility(View.VISIBLE);
			} else {
				holder.media_selected_iv.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			MXLog.e("mx_app_warning", e);
		}
		return item;
	}

	public void changeSelected(int position) {
		// Does not redraw; callers call notifyDataSetChanged for the mark to move.
		if (position != mSelect) {
			mSelect = position;
		}
	}

	private void keepBitmap(ImageView view, Bitmap bitmap) {
		// The view's tag under its own id holds the bitmap last kept for it, so each view has at
		// most one entry in bitmapList.
		Object old = view.getTag(view.getId());
		if (old != null) {
			bitmapList.remove(old);
		}
		view.setTag(view.getId(), bitmap);
		// A null bitmap still replaces the tag, dropping the view's earlier entry, but is not
		// added to the list.
		if (bitmap != null) {
			bitmapList.add(bitmap);
		}
	}

	public void clearBitMap() {
		bitmapList.clear();
	}
}
