/*
 * Backs a list of server-side files, drawing each DecorateFilePO row with its thumbnail, name,
 * size, creator, date and download state, and turning a tap into an online preview, an image
 * viewer, or a download followed by opening the local copy. Edit mode and select-all live in
 * fields that setEditable and setSelectAll change before calling notifyDataSetChanged, so getView
 * redraws the checkmarks. In edit mode a tap goes to the host Handler instead of opening anything.
 * Download callbacks hang on the file object itself, and they update its status and redraw the
 * list.
 */
package com.welbefen.kit.internal.common.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.MXConstants;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.Constant;
import com.welbefen.kit.internal.circle.adapter.FileClickListener;
import com.welbefen.kit.internal.common.ImageDetailsActivity;
import com.welbefen.kit.internal.common.assist.FileViewTool;
import com.welbefen.kit.internal.common.bean.DecorateFilePO;
import com.welbefen.kit.internal.common.bean.FilePO;
import com.welbefen.kit.internal.common.bean.GroupPO;
import com.welbefen.kit.internal.common.bean.ImageUrl;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.preference.cipher.MXPreferenceEngine;
import com.welbefen.kit.internal.common.util.FileStatus;
import com.welbefen.kit.internal.common.util.MXUrlUtils;
import com.welbefen.kit.internal.common.util.SystemDateUtils;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.core.downloader.DownloaderListener;
import com.welbefen.kit.internal.core.downloader.DownloaderManager;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;
import com.welbefen.kit.internal.core.service.WBFileService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.plugin.web.MXWebActivity;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FileComplexAdapter extends BaseAdapter {
    /**
     * Values stored in mCurrentState; setSelectAll chooses between them and getCurrentState
     * exposes the result to the host.
     */
    public static final int SELECT_ALL = -3;
    public static final int CANCEL_SELECT_ALL = -4;

    /**
     * Held by reference, and the adapter changes the checked flag and download status of these
     * same elements in place.
     */
    private ArrayList<DecorateFilePO> files;
    private Context mContext;
    /**
     * Must be set before edit mode is turned on, because the edit-mode tap calls it without a null
     * check; the long-press path does check for null.
     */
    private Handler handler = null;
    private boolean isSupportDelete = false;
    private boolean isEditState = false;
    private FileClickListener onFileClickListener;
    /**
     * Read in getView for image rows, keyed by file.hashString(), to tell whether a local copy is
     * recorded.
     */
    private final MXPreferenceEngine mPE;
    /**
     * Starts as the cleared state; only setSelectAll and setCurrentState change it, and getView
     * never reads it.
     */
    private int mCurrentState = CANCEL_SELECT_ALL;

    public FileComplexAdapter(Context mContext, ArrayList<DecorateFilePO> files) {
        this.mContext = mContext;
        this.files = files;
        mPE = MXPreferenceEngine.getInstance(mContext);
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setSupportDelete(boolean flag) {
        this.isSupportDelete = flag;
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public Object getItem(int position) {
        return files.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * isFollowed is the current state, so the server is asked for its opposite. On success the
     * toast text is picked from the old state, the local flag is flipped, and the list is redrawn.
     * On failure handling is left to WBViewCallBack, which is built with the warning title and
     * in-progress strings.
     */
    public void followOrUnfollow(final FilePO file, final boolean isFollowed) {
        WBFileService wbFileService = new WBFileService();
        wbFileService.followFile(file.getId(), !isFollowed, new WBViewCallBack(mContext, true, mContext.getString(R.string.mx_warning_dialog_title), mContext.getString(R.string.mx_warning_dialog_in_progress)) {
            @Override
            public void success(Object object) {
                WBSysUtils.toast(mContext, isFollowed ? mContext.getResources().getString(R.string.mx_circle_unfollowed) : mContext.getResources().getString(R.string.mx_circle_followed), Toast.LENGTH_SHORT);
                file.setIs_followed_by(!isFollowed);
                notifyDataSetChanged();
            }

            @Override
            public void failure(MXError mxError) {
                super.failure(mxError);

            }
        });
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        final DecorateFilePO file = files.get(position);
        // Standard view-holder reuse: the children are looked up once per inflated row and cached
        // in the tag for later binds.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.mx_net_file_complex_item, null);
            holder = new ViewHolder();
            holder.icon_selected = (ImageView) convertView.findViewById(R.id.icon_selected);
            holder.file_thumbnail = (ImageView) convertView.findViewById(R.id.file_thumbnail);
            holder.file_name = (TextView) convertView.findViewById(R.id.file_name);
            holder.file_size = (TextView) convertView.findViewById(R.id.file_size);
            holder.file_creator = (TextView) convertView.findViewById(R.id.file_creator);
            holder.file_create_date = (TextView) convertView.findViewById(R.id.file_create_date);
            holder.file_ischeck = (ImageView) convertView.findViewById(R.id.file_ischeck);
            holder.file_downloaded_flag = (ImageView) convertView.findViewById(R.id.file_downloaded_flag);
            holder.progress_bar = (ProgressBar) convertView.findViewById(R.id.progress_bar);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Every visible branch is set again on each bind, because a recycled row may still carry
        // the state of another file.
        if (isEditState) {
            holder.icon_selected.setVisibility(View.VISIBLE);
            holder.icon_selected.setImageResource(file.isChecked() ? R.drawable.mx_icon_forwardmsg_checked : R.drawable.mx_icon_forwardmsg_normal);
        } else {
            holder.icon_selected.setVisibility(View.GONE);
        }

        String url = MXUrlUtils.inspectUrl(file.getThumbnail_url());
        ImageLoader.getInstance().displayImage(url, holder.file_thumbnail, Constant.THUMBNAIL_FILE);
        holder.file_name.setText(file.getName());
        holder.file_size.setText(WBSysUtils.getFileSize(file.getSize()));
        holder.file_creator.setText(file.getFileCreator());

        // created_at is an ISO 8601 string; it is parsed into a millisecond timestamp and then
        // formatted for display.
        long timestamp = SystemDateUtils.iso8601FormateTimeToLong(mContext, file.getCreated_at());
        String date = SystemDateUtils.formateTime2(mContext, timestamp);
        holder.file_create_date.setText(date);

        switch (file.getFileStatus()) {
            case UNDOWNLOAD:
                holder.file_downloaded_flag.setVisibility(View.GONE);
                holder.progress_bar.setVisibility(View.GONE);
                break;
            case DOWNLOADING:
                holder.file_downloaded_flag.setVisibility(View.GONE);
                holder.progress_bar.setVisibility(View.VISIBLE);
                break;
            case DOWNLOADED:
                holder.file_downloaded_flag.setVisibility(View.VISIBLE);
                holder.progress_bar.setVisibility(View.GONE);
                break;
            // Any other status hides both indicators, so a recycled row never keeps a stale
            // progress bar or flag.
            default:
                holder.file_downloaded_flag.setVisibility(View.GONE);
                holder.progress_bar.setVisibility(View.GONE);
                break;
        }
        // The timing is used only for the debug log below.
        final long start = System.currentTimeMillis();
        // For images the flag is also shown when the preference holds "true" for this file. This
        // can only turn the flag on, overriding an UNDOWNLOAD status. Boolean.parseBoolean yields
        // false for null or any other text.
        if ("image".equalsIgnoreCase(file.getCatalog())) {
            boolean isLocalCash = Boolean.parseBoolean(mPE.readPreferenceValue(file.hashString()));
            if (isLocalCash) {
                holder.file_downloaded_flag.setVisibility(View.VISIBLE);
            }
        }
        Log.d("UploadFile", "is local cast " + (System.currentTimeMillis() - start) + "ms");

        // The listener is replaced on every bind so it captures this row's position, file and
        // holder rather than those of the view's earlier use.
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isEditState) {
                    // Sends the position as a boxed Integer, whereas the long-press path sends it
                    // as a String; a handler must read each in its own form.
                    Message msg = handler.obtainMessage(2048, position);
                    handler.sendMessage(msg);
                    return;
                }
                // The checks run in a fixed order. A file with an online-view URL goes to the
                // listener when downloads are allowed and a listener is set, and otherwise opens
                // as a web page. If downloads are disabled, only images can open. Otherwise images
                // open in the viewer and other files download or open.
                boolean file_download_enabled = MXUIEngine.getInstance().getChatManager().isFileDownloadEnabled();
                if (file_download_enabled && !TextUtils.isEmpty(file.getOwa_url()) && onFileClickListener != null) {
                    onFileClickListener.onFileOpenTypeChange(holder.progress_bar, file);
                    return;
                }
                if (!TextUtils.isEmpty(file.getOwa_url())) {
                    // The server host and owa_url are joined with no separator, so owa_url has to
                    // start with its own leading path.
                    String uri = MXKit.getInstance().getKitConfiguration().getServerHost() + file.getOwa_url();
                    MXWebActivity.loadUrl(mContext, uri);
                    return;
                }

                if (!file_download_enabled) {
                    if (!TextUtils.equals(file.getCatalog(), "image")) {
                        WBSysUtils.toast(mContext, R.string.mx_error_file_download_forbidden, Toast.LENGTH_SHORT);
                        return;
                    } else {
                        openImageDetail(file);
                        return;
                    }
                }

                if (TextUtils.equals(file.getCatalog(), "image")) {
                    openImageDetail(file);
                } else {
                    downloadOrOpenFile(holder.progress_bar, file);
                }
            }
        });
        // Set or cleared on every bind, so a recycled row never keeps a long-press handler when
        // deletion is off.
        if (isSupportDelete) {
            convertView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    // Returning true consumes the long press, so no click follows it, even when
                    // nothing is sent.
                    if (isEditState) {
                        return true;
                    }
                    if (handler != null) {
                        Message msg = handler.obtainMessage(1024, String.valueOf(position));
                        handler.sendMessage(msg);
                    }
                    return true;
                }
            });
        } else {
            convertView.setOnLongClickListener(null);
        }
        return convertView;
    }

    /**
     * Builds a one-image list and opens the viewer at index 0. The normal URL is the download URL
     * for original-size images; otherwise "/1280x1280" is appended to the thumbnail URL, so
     * ".../thumb" becomes ".../thumb/1280x1280". NEW_TASK lets the start work when mContext is not
     * an Activity.
     */
    public void openImageDetail(FilePO file) {
        List<ImageUrl> imageUrls = new ArrayList<>();
        ImageUrl image = new ImageUrl();
        image.setThumbnailUrl(file.getThumbnail_url());
        if (file.isOriginal_image()) {// 原始尺寸
            image.setNormalUrl(file.getDownload_url());
        } else {
            image.setNormalUrl(file.getThumbnail_url() + "/1280x1280");
        }
        image.setOrignalUrl(file.getDownload_url());
        image.setMxFileId(file.getFile_id());
        image.setUpload(true);
        imageUrls.add(image);

        Intent intent = new Intent(mContext, ImageDetailsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("image_position", 0);
        intent.putExtra("image_urls", (Serializable) imageUrls);
        intent.putExtra("activity_start_anim", MXConstants.MXActivityStartAnim.ACTIVITY_START_ALPHA);
        mContext.startActivity(intent);
    }

    /**
     * file must really be a DecorateFilePO, since the download callbacks cast it to update the row
     * status. When the file is already downloaded it opens the local copy at root plus name;
     * otherwise it attaches a listener and requests the download.
     */
    public void downloadOrOpenFile(final ProgressBar progress_bar, final FilePO file) {
        if (DownloaderManager.getInstance(mContext).getFileStauts(file) == FileStatus.DOWNLOADED) {
            final String origin_url = file.getDownload_url();
            FileViewTool fileViewTool = new FileViewTool(mContext);
            String downloadRoot = MXKit.getInstance().getKitConfiguration().getDownloadFileRoot();
            String localUrl = downloadRoot + file.getName();
            // A name such as "../x" resolves outside the root; in that case nothing is opened and
            // the tap has no effect.
            if (isInsideFolder(downloadRoot, localUrl)) {
                fileViewTool.show(localUrl, file.getCatalog(), file.getContent_type(), file.getId(), origin_url, mContext);
            }
        } else {
            file.setListener(new DownloaderListener() {

                @Override
                public void start() {
                    file.setStatus(FileStatus.DOWNLOADING);
                    ((DecorateFilePO) file).setFileStatus(FileStatus.DOWNLOADING);
                    notifyDataSetChanged();
                }

                @Override
                public void progress(long progressed, long total) {

                    // The early return avoids dividing by zero when the total size is unknown.
                    if (total == 0) {
                        return;
                    }
                    progress_bar.incrementProgressBy(1);
                    progress_bar.setMax(100);
                    double pro = 0;
                    if (total != 0) {
                        // Long integer division truncates before the conversion to double. For
                        // example, 512 of 2048 bytes gives 51200/2048 = 25.
                        pro = progressed * 100 / total;
                    }
                    progress_bar.setProgress((int) pro);
                }

                @Override
                public void error(String msg) {
                    file.setStatus(FileStatus.UNDOWNLOAD);
                    ((DecorateFilePO) file).setFileStatus(FileStatus.UNDOWNLOAD);
                    notifyDataSetChanged();
                }

                // Marks the file downloaded, shows a toast, then opens the local copy with the
                // same containment check as the already-downloaded branch.
                @Override
                public void completed() {
                    file.setStatus(FileStatus.DOWNLOADED);
                    ((DecorateFilePO) file).setFileStatus(FileStatus.DOWNLOADED);
                    String toastHeader = file.getName() + mContext.getResources().getString(R.string.mx_notification_file_download_complete_message);
                    WBSysUtils.toast(mContext, toastHeader, Toast.LENGTH_SHORT);
                    final String origin_url = file.getDownload_url();
                    FileViewTool fileViewTool = new FileViewTool(mContext);
                    String downloadRoot = MXKit.getInstance().getKitConfiguration().getDownloadFileRoot();
                    String localUrl = downloadRoot + file.getName();
                    if (isInsideFolder(downloadRoot, localUrl)) {
                        fileViewTool.show(localUrl, file.getCatalog(), file.getContent_type(), file.getId(), origin_url, mContext);
                    }
                    notifyDataSetChanged();
                }
            });
            // The configured root is passed here and is the same root later used to build the
            // local path.
            DownloaderManager.getInstance(mContext).startDownloadConfirm(file, MXKit.getInstance().getKitConfiguration().getDownloadFileRoot());
        }
    }

    /**
     * Both paths are made canonical, which resolves ".." and links, before the prefix test. The
     * added separator stops "/dl" from matching "/dl2/a". A path equal to the root itself fails,
     * because it lacks the trailing separator. A null root becomes "", which resolves to the
     * working directory. An IOException is treated as outside.
     */
    private boolean isInsideFolder(String root, String path) {
        try {
            String base = new File(root != null ? root : "").getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns null unless the current identity's display groups contain id. It then scans the
     * cached group keys linearly for an exact match.
     */
    private GroupPO getGroupById(String id) {
        HashMap<String, GroupPO> groups = MXCacheManager.getInstance().cachedGroups();
        if (!MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity().getDisplayGroups().contains(id)) {
            return null;
        }
        for (String key : groups.keySet()) {
            if (TextUtils.equals(key, id)) {
                return groups.get(key);
            }
        }

        return null;
    }

    public int getCurrentState() {
        return mCurrentState;
    }

    public void setCurrentState(int mCurrentState) {
        this.mCurrentState = mCurrentState;
    }

    /**
     * A null or empty list returns early and leaves mCurrentState unchanged; otherwise every
     * element's checked flag is set before one redraw.
     */
    public void setSelectAll(boolean isChecked) {
        if (files == null || files.size() == 0) {
            return;
        }
        mCurrentState = isChecked ? SELECT_ALL : CANCEL_SELECT_ALL;
        for (DecorateFilePO file : files) {
            file.setChecked(isChecked);
        }
        notifyDataSetChanged();
    }

    /**
     * Redrawing lets getView show or hide the checkmarks and switches taps to the Handler path.
     */
    public void setEditable(boolean isEditState) {
        this.isEditState = isEditState;
        notifyDataSetChanged();
    }

    public static class ViewHolder {
        ImageView icon_selected;
        ImageView file_thumbnail;
        TextView file_name;
        TextView file_size;
        TextView file_creator;
        TextView file_create_date;
        ImageView file_ischeck;
        ImageView file_downloaded_flag;
        ProgressBar progress_bar;
    }

    /**
     * When set, rows with an online-view URL hand their tap to it, provided file downloads are
     * enabled.
     */
    public void setOnFileClickListener(FileClickListener onFileClickListener) {
        this.onFileClickListener = onFileClickListener;
    }
}
