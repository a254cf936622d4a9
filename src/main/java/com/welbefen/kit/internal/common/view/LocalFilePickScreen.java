/*
 * Browses the file system from a starting folder, lists non-hidden entries with folders first, and
 * reports file picks to an OnItemSelectListener. The first load, clicking a folder and goParentDir
 * all run the same sequence: prepareFiles refills the shared mFilesList, listSetAdapter builds the
 * FilesListAdapter once and afterwards notifies it and the OnRefreshListener, and filePathChange
 * updates the path bar. Clicking a file checks size limits first. In multi-select mode, a file
 * already in selectedFileList is removed and reported as reduced, while a new file is only
 * reported as added; it is marked selected only when handleSelectedFile is called.
 */
package com.welbefen.kit.internal.common.view;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.common.util.WindowUtils;
import com.welbefen.kit.internal.filepicker.FilesListAdapter;
import com.welbefen.kit.utils.ResourceUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class LocalFilePickScreen extends LinearLayout {

	private Context mContext;
	private String startPath;
	private ListView local_file_list;
	/**
	 * Cleared and refilled in place, never reassigned, and handed to the adapter once when the
	 * adapter is built.
	 */
	private List<File> mFilesList = new ArrayList<>();
	private List<File> selectedFileList = new ArrayList<>();
	private FilesListAdapter adapter;
	private TextView filePathTextView;
	private HorizontalScrollView filePathScrollView;
	private String currentPath;

	private OnItemSelectListener onItemSelectListener;
	/**
	 * The external storage root, inserted as row 0 of every listing except the storage root's own.
	 */
	private File BootFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
	private boolean mOptMultiFileItem = true; // 标识多文件可选
	private OnRefreshListener onRefreshListener;
	private boolean fromMailSelect;
	private int totalSize;

	public OnRefreshListener getOnRefreshListener() {
		return onRefreshListener;
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		this.onRefreshListener = onRefreshListener;
	}

	/**
	 * A null or empty startPath falls back to "/". totalSize is the byte count already attached
	 * and is used only in the mail-mode limit check.
	 */
	public LocalFilePickScreen(Context context, String startPath, OnItemSelectListener onItemSelectListener,
			boolean optMultiFileItem, int totalSize, boolean fromMailSelect) {
		super(context);
		this.mContext = context;
		if (TextUtils.isEmpty(startPath)) {
			this.startPath = "/";
		} else {
			this.startPath = startPath;
		}
		this.onItemSelectListener = onItemSelectListener;
		this.mOptMultiFileItem = optMultiFileItem;
		this.totalSize = totalSize;
		this.fromMailSelect = fromMailSelect;
		initView();
	}

	public LocalFilePickScreen(Context context, AttributeSet attrs, String startPath,
			OnItemSelectListener onItemSelectListener, boolean optMultiFileItem, int totalSize, boolean fromMailSelect) {
		super(context, attrs);
		if (TextUtils.isEmpty(startPath)) {
			this.startPath = "/";
		} else {
			this.startPath = startPath;
		}
		this.mContext = context;
		this.onItemSelectListener = onItemSelectListener;
		this.mOptMultiFileItem = optMultiFileItem;
		this.totalSize = totalSize;
		this.fromMailSelect = fromMailSelect;
		initView();
	}

	/**
	 * onItemAddListener fires when a file is picked; onItemReduceListener fires only in
	 * multi-select mode, when an already selected file is clicked again.
	 */
	public interface OnItemSelectListener {
		public void onItemAddListener(File file);

		public void onItemReduceListener(File file);
	}

	private void initView() {
		View view = View.inflate(mContext, R.layout.mx_file_pick_screen, null);
		local_file_list = (ListView) view.findViewById(R.id.local_file_list);
		filePathTextView = (TextView) view.findViewById(R.id.file_path_text);
		filePathScrollView = (HorizontalScrollView) view.findViewById(R.id.file_path_horizontal_sv);
		initData();
		initListener();
		addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

	}

	private void initData() {
		prepareFiles(startPath);
		listSetAdapter();
		filePathChange();
	}

	private void prepareFiles(String path) {
		/* 清除列表内容 */
		mFilesList.clear();
		File f = new File(path);
		// A missing path, a path that is not a folder, or a folder whose listFiles returns null
		// yields no entries, but the two navigation rows are still added unless the path is the
		// storage root.
		if (f.exists() && f.isDirectory()) {
			File[] filesAll = f.listFiles();
			if (filesAll != null) {
				for (int i = 0; i < filesAll.length; i++) {
					/** 判断文件是否为隐藏文件 **/
					if (!TextUtils.isEmpty(filesAll[i].getName()) && !filesAll[i].getName().startsWith(".")) {
						mFilesList.add(filesAll[i]);
					}
				}
			}
		}
		/** 文件夹和文件分开排序显示，获得效果是文件夹按照名称排序，然后文件按照名称进行排序 **/
		fileSort();
		/** 根目录不需要添加返回项 **/
		if (!TextUtils.equals(path, Environment.getExternalStorageDirectory().getAbsolutePath())) {
			File tmpFile = f.getParentFile();
			// Everywhere except the storage root, rows 0 and 1 are the storage root and then the
			// parent folder, or the folder itself at the file system root, which has no parent.
			// Both are directories, so clicking them navigates there. They are added after sorting
			// so they stay on top.
			mFilesList.add(0, BootFile);
			mFilesList.add(1, tmpFile != null ? tmpFile : f);
		}
	}

	/**
	 * 文件排序
	 */
	private void fileSort() {
		// The comparison ignores case using the default locale, so folders "b" and "A" and file
		// "a.txt" sort as A, b, a.txt.
		Collections.sort(mFilesList, new Comparator<File>() {
			@Override
			public int compare(File leftFile, File rightFile) {
				boolean leftIsDir = leftFile.isDirectory();
				boolean rightIsDir = rightFile.isDirectory();
				if (leftIsDir && !rightIsDir) {
					return -1;
				} else if (!leftIsDir && rightIsDir) {
					return 1;
				} else {
					return leftFile.getName().toLowerCase(Locale.getDefault())
							.compareTo(rightFile.getName().toLowerCase(Locale.getDefault()));
				}
			}
		});
	}

	/**
	 * 设置文件列表的适配器
	 */
	private void listSetAdapter() {
		// Only the first call sets currentPath. Later calls pass the new row count, including any
		// navigation rows, to the refresh listener before notifying the adapter.
		if (adapter == null) {
			adapter = new FilesListAdapter(mContext, mFilesList, startPath, mOptMultiFileItem);
			currentPath = startPath;
			local_file_list.setAdapter(adapter);
		} else {
			if (onRefreshListener != null) {
				onRefreshListener.onRefreshList(getFileListsSize());
			}
			adapter.notifyDataSetChanged();
		}
	}

	private void initListener() {
		local_file_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes mFilesList directly, so clicking row 0 or 1 navigates to the
				// storage root or the parent like any other folder.
				File file = mFilesList.get(position);
				if (file.isDirectory()) {
					adapter.setCurrentPath(file.getAbsolutePath());
					currentPath = file.getAbsolutePath();
					prepareFiles(file.getAbsolutePath());
					listSetAdapter();
					filePathChange();
				} else {
					int fileDefaultMaxsize = WBSysUtils.uploadFileMaxSize();
					// Outside mail mode the cap is uploadFileMaxSize megabytes. With 10, for
					// example, the cap is 10 * 1024 * 1024 = 10485760 bytes, and a larger file is
					// dropped from selectedFileList and an alert shows the limit.
					if (!fromMailSelect && (file.length() > fileDefaultMaxsize * 1024 * 1024)) {
						int maxSize = WBSysUtils.uploadFileMaxSize();
						selectedFileList.remove(file);
						WBSysUtils.showAlertDialog(mContext, null, String.format(
								ResourceUtil.getConfString(mContext, "mx_attachement_oversize"), maxSize));
						return;
					} else {
						// The configured value is read as a byte count and replaces the 50 MB
						// default of 52428800 bytes. This branch also runs for files within the
						// cap outside mail mode, but the limit below applies only when
						// fromMailSelect is set.
						int mailMaxFileSize = 50 * 1024 * 1024;
						String fileMaxSize = ResourceUtil.getConfString(mContext, "mx_mail_message_max_size");
						if (!TextUtils.isEmpty(fileMaxSize)) {
							mailMaxFileSize = Integer.parseInt(fileMaxSize);
						}
						// The limit covers the running total plus this file. The toast shows it in
						// whole megabytes, e.g. 52428800 / 1048576 = 50.
						if (fromMailSelect && (totalSize + file.length() > mailMaxFileSize)) {
							int mailMaxSize = mailMaxFileSize / (1024 * 1024);
							String tip = String.format(mContext.getResources().getString(R.string.mx_mail_attachement_add_max_size), mailMaxSize);
							WBSysUtils.toast(mContext, tip, Toast.LENGTH_LONG);
							return;
						}
					}
					if (mOptMultiFileItem) {// 可多选
						ImageView imageView = (ImageView) view.findViewById(R.id.checkbox);
						if (selectedFileList.contains(file)) {
							selectedFileList.remove(file);
							adapter.setSelectedFile(selectedFileList);
							onItemSelectListener.onItemReduceListener(file);
						} else {
							onItemSelectListener.onItemAddListener(file);
						}
					} else {
						onItemSelectListener.onItemAddListener(file);
					}
				}
			}
		});
	}

	/**
	 * 获取文件列表大小
	 */
	public int getFileListsSize() {
		if (mFilesList == null) {
			return 0;
		}
		return mFilesList.size();
	}

	/**
	 * 得到文件路径
	 */
	public String getCurrentPath() {
		return currentPath;
	}

	/**
	 * 返回上一级目录
	 */
	public void goParentDir() {
		// At the file system root getParent returns null, and nothing changes.
		File file = new File(currentPath);
		String parent = file.getParent();
		if (parent == null) {
			return;
		}
		currentPath = parent;
		// The adapter's path is updated only when the parent is the storage root.
		if (TextUtils.equals(Environment.getExternalStorageDirectory().getAbsolutePath(), currentPath)) {
			adapter.setCurrentPath(currentPath);
		}

		prepareFiles(parent);
		listSetAdapter();
		filePathChange();
	}

	/**
	 * Adds the file without checking for duplicates. Once a file is in selectedFileList, the next
	 * click on it takes the deselect path.
	 */
	public void handleSelectedFile(File file) {
		selectedFileList.add(file);
		adapter.setSelectedFile(selectedFileList);
	}

	/**
	 * 文件路径根据内容自适应变化
	 */
	private void filePathChange() {
		 // Each run measures the width of the text shown at that moment, then sets the text to
		 // currentPath. If that width exceeds the screen width it scrolls toward the far end,
		 // otherwise back to the start; 9999 and -9999 serve as those end positions.
		 filePathTextView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		        @Override
		        public void onGlobalLayout() {
		        	int pathTextLength = (int) filePathTextView.getPaint().measureText(filePathTextView.getText().toString().trim());
		            filePathTextView.setText(currentPath);
		            if (pathTextLength > WindowUtils.getScreenWidth(getContext()))
		            {
		            	filePathScrollView.smoothScrollTo(9999, 0);
		            }
		            else
		            {
		            	filePathScrollView.smoothScrollTo(-9999, 0);
		            }
		        }
		    });
	}

	/**
	 * Receives the row count after every refresh that follows the first load.
	 */
	public interface OnRefreshListener {

		public void onRefreshList(int size);

	}

}
