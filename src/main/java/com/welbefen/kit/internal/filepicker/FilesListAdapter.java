/*
 * Backs a list of File rows for a file picker. getView builds each row: a checkbox or a folder
 * image, a thumbnail or type icon, a name and a size. Image and video files look up their
 * thumbnail in an in-memory LRU cache keyed by absolute path. On a miss, getView starts a
 * ThumbnailLoader, which queries MediaStore in the background, fills the cache and then sets the
 * row's ImageView. The selection list and currentPath are replaced from outside; only
 * setSelectedFile triggers a redraw.
 */
package com.welbefen.kit.internal.filepicker;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.util.FileUtils;
import com.welbefen.kit.utils.logutils.MXLog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Description: 读取到的文件列表，自定义Adapter显示时使用
 */
public class FilesListAdapter extends BaseAdapter {
    private Context mContext;
    private List<File> mFilesList;
    /**
     * Maps an absolute path to its thumbnail, with size counted in kilobytes.
     */
    private LruCache<String, Bitmap> mBitmapsCache;

    /**
     * These extensions are lowercase to match the output of getFileExtension.
     */
    private final String[] mVideoExtensions = {"avi", "mp4", "3gp", "mov"};
    private final String[] mImagesExtensions = {"jpeg", "jpg", "png", "gif", "bmp", "wbmp"};

    /**
     * Compared against the external storage root to decide whether rows 0 and 1 get fixed labels.
     */
    private String currentPath;
    // files currently selected by the user
    private List<File> selectedFile = new ArrayList<File>();

    /**
     * When true, file rows show a checkbox, and directories show the folder image.
     */
    private boolean mOptMultiFileItem = true;

    public FilesListAdapter(Context context, List<File> filesList,
                            String currentPath, boolean optMultiFileItem) {
        this.mContext = context;
        this.mFilesList = filesList;
        this.currentPath = currentPath;
        this.mOptMultiFileItem = optMultiFileItem;
        // One eighth of the maximum heap, in KB. For example, a 256 MB heap gives 268435456 / 1024
        // / 8 = 32768 KB.
        final int cacheSize = (int) ((Runtime.getRuntime().maxMemory() / 1024) / 8);
        mBitmapsCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Returns kilobytes so that it matches the KB unit of cacheSize.
                return getBitmapSize(bitmap) / 1024;
            }
        };

    }

    @Override
    public int getCount() {
        // A null list shows as an empty list instead of throwing.
        return mFilesList == null ? 0 : mFilesList.size();
    }

    @Override
    public Object getItem(int i) {
        return mFilesList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View layout = inflater.inflate(R.layout.mx_activity_file_picker_list_item, parent, false);

        ImageView iconView = (ImageView) layout.findViewById(R.id.thumbnail);
        ImageView checkBox = (ImageView) layout.findViewById(R.id.checkbox);
        ImageView folderImageView = (ImageView) layout.findViewById(R.id.iv_submenu);

        if (mOptMultiFileItem) {
            // only files get a checkbox
            if (!mFilesList.get(position).isDirectory()) {
                checkBox.setVisibility(View.VISIBLE);
                folderImageView.setVisibility(View.GONE);
                // set checkBox for selected file
                if (selectedFile.contains(mFilesList.get(position))) {
                    checkBox.setBackgroundResource(R.drawable.mx_icon_checkbox_selected);
                } else {
                    checkBox.setBackgroundResource(R.drawable.mx_icon_checkbox_normal);
                }
            } else {
                checkBox.setVisibility(View.GONE);
                folderImageView.setVisibility(View.VISIBLE);
            }
        } else {
            checkBox.setVisibility(View.GONE);
            folderImageView.setVisibility(View.VISIBLE);
        }

        // set thumbnail
        if (mFilesList.get(position).isDirectory()) {
            iconView.setImageResource(R.drawable.mx_ic_fp_folder);
        } else {
            // A file gets a thumbnail attempt only when its lowercased extension appears in one of
            // the two lists, for example "Clip.MP4" becomes "mp4".
            if (Build.VERSION.SDK_INT >= 5
                    && (Arrays.asList(mVideoExtensions)
                    .contains(getFileExtension(mFilesList.get(position).getName())) ||
                    Arrays.asList(mImagesExtensions)
                            .contains(getFileExtension(mFilesList.get(position).getName())))) {
                Bitmap bitmap = getBitmapFromCache(
                        mFilesList.get(position).getAbsolutePath());

                // On a cache miss, the icon keeps the layout's default image until the loader's
                // onPostExecute sets a bitmap or the generic file icon.
                if (bitmap == null) {
                    new ThumbnailLoader(iconView).execute(mFilesList.get(position));
                } else {
                    iconView.setImageBitmap(
                            bitmap);
                }
            } else {
                String fileName = mFilesList.get(position).getName();
                String mime;
                // If guessing the type throws, the code logs it and passes an empty type to
                // getFileIconByContentType.
                try {
                    mime = FileUtils.guessContentTypeFromName(fileName);
                } catch (Exception e) {
                    MXLog.e("mx_app_warning", e);
                    mime = "";
                }
                int icon = FileUtils.getFileIconByContentType(mime);
                iconView.setImageResource(icon);
            }
        }

        TextView filenameView = (TextView) layout.findViewById(R.id.filename);
        // Outside the external storage root, positions 0 and 1 show resource strings instead of
        // their file names; at the root every row shows its own name.
        if (!TextUtils.equals(currentPath, Environment.getExternalStorageDirectory().getAbsolutePath())) {
            if (position == 0) {
                filenameView.setText(mContext.getResources().getString(R.string.mx_conversation_file_pick_bootfile));
            } else if (position == 1) {
                filenameView.setText(mContext.getResources().getString(R.string.mx_conversation_file_pick_parentfile));
            } else {
                filenameView.setText(mFilesList.get(position).getName());
            }
        } else {
            filenameView.setText(mFilesList.get(position).getName());
        }

        TextView filesizeView = (TextView) layout.findViewById(R.id.filesize);

        // Check view for null
        if (filesizeView != null) {
            if (mFilesList.get(position).isFile()) {
                filesizeView.setText(getHumanFileSize(
                        mFilesList.get(position).length()));
                filesizeView.setVisibility(View.VISIBLE);
            } else {
                filesizeView.setText("");
                filesizeView.setVisibility(View.GONE);
            }
        }

        return layout;
    }

    /**
     * Walks the units from largest to smallest and picks the first i with sizeBytes >= 1024^i,
     * then rounds. For example, 1536 bytes stops at i = 1, where 1536 / 1024 = 1.5 rounds to 2,
     * giving "2 " + units[1]. A size of 0 matches no unit and falls through to "0 " + units[0].
     * Sizes past the last unit stay in the last unit, with a number over 1024. An empty unit array
     * throws on the final line.
     */
    String getHumanFileSize(long sizeBytes) {

        String[] fileSizeUnits = mContext.getResources().getStringArray(
                R.array.mx_file_size_units);

        for (int i = fileSizeUnits.length - 1; i >= 0; i--) {
            if (sizeBytes >= Math.pow(1024, i)) {
                return Math.round(sizeBytes
                        / Math.pow(1024, i)) + " " + fileSizeUnits[i];
            }
        }

        return sizeBytes + " " + fileSizeUnits[0];
    }

    /**
     * Task for loading thumbnails of video and image files.
     */
    class ThumbnailLoader extends AsyncTask<File, Void, Bitmap> {
        /**
         * Holds the row's ImageView weakly, so the task does not keep the view alive;
         * onPostExecute skips the update if the view has been collected.
         */
        private final WeakReference<ImageView> imageViewReference;

        public ThumbnailLoader(ImageView imageView) {
            imageViewReference = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected Bitmap doInBackground(File... params) {
            Bitmap bitmap = null;

            if (params[0] != null) {
                try {
                    ContentResolver cr = mContext.getContentResolver();
                    Cursor cursor;
                    if (Arrays.asList(mVideoExtensions).contains(getFileExtension(params[0].getName()))) {

                        cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                new String[]{MediaStore.Video.Media._ID},
                                MediaStore.Video.Media.DATA + "=?",
                                new String[]{params[0].getAbsolutePath()}, null);
                        if (cursor != null) {
                            if (cursor.getCount() > 0) {
                                cursor.moveToFirst();
                                bitmap = MediaStore.Video.Thumbnails.getThumbnail(cr,
                                        cursor.getInt(0),
                                        MediaStore.Video.Thumbnails.MICRO_KIND, null);
                            }

                            cursor.close();
                        }
                    } else if (Arrays.asList(mImagesExtensions).contains(getFileExtension(params[0].getName()))) {
                        cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                new String[]{MediaStore.Images.Media._ID},
                                MediaStore.Images.Media.DATA + "=?",
                                new String[]{params[0].getAbsolutePath()}, null);
                        if (cursor != null) {
                            if (cursor.getCount() > 0) {
                                cursor.moveToFirst();
                                bitmap = MediaStore.Images.Thumbnails.getThumbnail(cr,
                                        cursor.getInt(0),
                                        MediaStore.Images.Thumbnails.MINI_KIND, null);
                            }

                            cursor.close();
                        }
                    }
                } catch (Exception e) {
                    MXLog.e("mx_app_warning", e);
                } catch (Error e) {
                    MXLog.e("mx_app_warning", e);
                }
            }

            // The cache is filled here on the background thread; a later getView call for the same
            // path then skips the query.
            if (bitmap != null) {
                FilesListAdapter.this.addBitmapToCache(params[0].getAbsolutePath(), bitmap);
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (imageViewReference != null) {
                ImageView imageView = imageViewReference.get();

                if (imageView != null) {
                    if (bitmap == null) {
                        imageView.setImageResource(R.drawable.mx_ic_fp_file);
                    } else {
                        imageView.setImageBitmap(bitmap);
                    }
                }
            }
        }
    }

    @SuppressLint("DefaultLocale")
    private String getFileExtension(String fName) {
        int i = fName.lastIndexOf(".");

        return i == -1 ? "" : fName.substring(i + 1, fName.length()).toLowerCase(Locale.getDefault());
    }

    /**
     * Both branches give the bitmap's byte size; getByteCount is used on API 12 and above, and
     * rowBytes × height below that.
     */
    private int getBitmapSize(final Bitmap bitmap) {

        if (Build.VERSION.SDK_INT >= 12) {
            return new OldApiHelper().getBtimapSize(bitmap);
        } else {
            return bitmap.getRowBytes() * bitmap.getHeight();
        }

    }

    private class OldApiHelper {
        @TargetApi(12)
        private int getBtimapSize(final Bitmap bitmap) {
            return bitmap.getByteCount();
        }
    }

    /**
     * Only stores the bitmap when the key is absent, so an existing entry for the path is kept.
     */
    private void addBitmapToCache(String key, Bitmap bitmap) {
        if (getBitmapFromCache(key) == null) {
            mBitmapsCache.put(key, bitmap);
        }
    }

    private Bitmap getBitmapFromCache(String key) {
        return mBitmapsCache.get(key);
    }

    /**
     * Does not call notifyDataSetChanged; the labels change at the next redraw.
     */
    public void setCurrentPath(String currentPath) {
        this.currentPath = currentPath;
    }

    /**
     * Keeps the caller's list itself and redraws, so later changes to that list show at the next
     * redraw.
     */
    public void setSelectedFile(List<File> selectedFile) {
        this.selectedFile = selectedFile;
        notifyDataSetChanged();
    }
}
