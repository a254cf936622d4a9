/*
 * Lists the folders holding external videos in a grid and remembers the one the user picks. The
 * constructor scans the media store once through getVideoGroups. That scan builds a leading entry
 * covering all videos plus one entry per bucket, then sorts them by newest video first. Tapping a
 * cell stores its group, closes the popup and marks the cell selected; tapping the outer layout
 * only closes. Callers read the choice with getVideoGroupItem, which returns an empty
 * VideoGroupItem until a cell is tapped.
 */
package com.welbefen.kit.internal.common.view.pop;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore.Video.Media;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.adapter.VideoGroupAdapter;
import com.welbefen.kit.internal.common.bean.VideoGroupItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class VideoTopPopMenu extends PopupWindow{
	private List<VideoGroupItem> data = new ArrayList<VideoGroupItem>();
	/**
	 * Bucket id to its group, built from the first, and so newest, video seen in that bucket.
	 */
	private Map<String, VideoGroupItem> dataMap = new HashMap<String, VideoGroupItem>();
	/**
	 * Bucket id to the number of non-empty video files found in it.
	 */
	private Map<String, Integer> dataCountMap = new HashMap<String, Integer>();
	private ContentResolver cr = null;
	private GridView media_gv;
	private VideoGroupAdapter adapter;
	
	private Context mContext;
	private View contentView;
	private VideoGroupItem videoGroupItem;
	private LinearLayout mediaLl;
	
	public VideoTopPopMenu(Context context){
		this.mContext = context;
		setBackgroundDrawable(new BitmapDrawable());
		setOutsideTouchable(true);
		setFocusable(true);
		setWidth(LayoutParams.MATCH_PARENT);
		setHeight(LayoutParams.WRAP_CONTENT);
		contentView = LayoutInflater.from(mContext).inflate(R.layout.mx_sd_card_media_folder, null);
		setContentView(contentView);
		// Set before getVideoGroups, which queries through this resolver.
		cr = this.mContext.getContentResolver();
		data = getVideoGroups();
		videoGroupItem = new VideoGroupItem();
		media_gv = (GridView) contentView.findViewById(R.id.media_gv);
		adapter = new VideoGroupAdapter(mContext, data);
		media_gv.setAdapter(adapter);
		mediaLl = (LinearLayout) contentView.findViewById(R.id.media_ll);
		mediaLl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		media_gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The choice is stored before dismiss so a dismiss callback can already read it.
				videoGroupItem =data.get(position);
				dismiss();
				adapter.changeSelected(position);
			}
		});
	}
	
	private List<VideoGroupItem> getVideoGroups(){
		
		String[] proj_video = new String[] { Media.DATE_ADDED, Media.BUCKET_ID, Media.BUCKET_DISPLAY_NAME,Media.DATA,Media._ID };
		// An empty selection applies no filter; ordering by date added descending puts the newest
		// video first.
		Cursor cur_video = cr.query(Media.EXTERNAL_CONTENT_URI, proj_video,"", null, Media.DATE_ADDED + " DESC");
		
		VideoGroupItem recentAlbum = new VideoGroupItem();
		recentAlbum.setGroupID(mContext.getResources().getString(R.string.mx_video_title));
		recentAlbum.setName(mContext.getResources().getString(R.string.mx_video_title));
		// This total counts every row, including zero-length files that the bucket counts below
		// skip.
		recentAlbum.setGroupPictureCount(cur_video != null ? cur_video.getCount() : 0);
		String bid;
		String fullpath;
		if(cur_video != null && cur_video.getCount() > 0){
			// Copies the newest row's id, date and thumbnail into the all-videos entry. It then
			// steps back before the first row so the loop below starts with that row too.
			if(cur_video.moveToNext()){
				recentAlbum.setID(cur_video.getInt(cur_video.getColumnIndex(Media._ID)));
				recentAlbum.setLatestDateAdded(cur_video.getInt(cur_video.getColumnIndex(Media.DATE_ADDED)));
				recentAlbum.setGroupThumbnailPath(cur_video.getString(cur_video.getColumnIndex(Media.DATA)));
				cur_video.moveToPrevious();
			}
			while(cur_video.moveToNext()){
				bid = cur_video.getString(cur_video.getColumnIndex(Media.BUCKET_ID));
				fullpath=cur_video.getString(cur_video.getColumnIndex(Media.DATA));
				File f = new File(fullpath);
				// File.length() is 0 for empty or missing files, so those videos count toward no
				// bucket.
				if(f.length()==0){
					continue;
				}
				// Rows arrive newest first, so a bucket's first row fixes its id, thumbnail and
				// latest date, and later rows only raise its count. A bucket with three non-empty
				// videos ends with a count of 3.
				if(dataMap.containsKey(bid)){
					int count = dataCountMap.get(bid);
					dataCountMap.put(bid, count+1);
				}else{
					VideoGroupItem group = new VideoGroupItem();
					group.setID(cur_video.getInt(cur_video.getColumnIndex(Media._ID)));
					group.setGroupID(bid);
					group.setName(cur_video.getString(cur_video.getColumnIndex(Media.BUCKET_DISPLAY_NAME)));
					group.setLatestDateAdded(cur_video.getInt(cur_video.getColumnIndex(Media.DATE_ADDED)));
					group.setGroupThumbnailPath(cur_video.getString(cur_video.getColumnIndex(Media.DATA)));
					dataMap.put(bid, group);
					dataCountMap.put(bid, 1);
				}
			}
		}
		if(cur_video != null){
			cur_video.close();
		}
		
		List<VideoGroupItem> data = new ArrayList<VideoGroupItem>();
		data.add(recentAlbum);
		
		Iterator<Entry<String, VideoGroupItem>> it = dataMap.entrySet().iterator();
        VideoGroupItem g;
        while (it.hasNext()){
        	g = it.next().getValue();
        	// 跳过无名称及资源目录的分组
        	if(g.getName() == null || "".equals(g.getName()) || g.getName().startsWith("drawable-")){
        		continue;
        	}
        	// Counts are attached only now, after every row has been tallied.
        	g.setGroupPictureCount(dataCountMap.get(g.getGroupID()));
        	data.add(g);
        }
        Collections.sort(data, new Comparator<VideoGroupItem>() {
            public int compare(VideoGroupItem o1, VideoGroupItem o2) {
                // Orders entries by latest date added, newest first. The all-videos entry holds
                // the newest date and was added first, and the sort is stable, so it stays ahead
                // of a bucket with the same date.
                return o2.getLatestDateAdded()-o1.getLatestDateAdded();
            }
        });
        return data;
	}
	public VideoGroupItem getVideoGroupItem() {
		return videoGroupItem;
	}

	
}
