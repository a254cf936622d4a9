/*
 * Shows a pull-to-refresh file list for a person, or for a topic, fetched page by page through
 * WBFileService. The files list is handed to FileComplexAdapter at construction; the service
 * callbacks change it in place and then notify the adapter. One of the init methods must run
 * first, because it sets the query type and triggers the first refresh. After that, XListView
 * drives onRefresh and onLoadMore through this class as its listener. Each successful load ends in
 * onLoad, which stops the spinners and switches between the list and the empty view.
 */
package com.welbefen.kit.internal.common.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.circle.adapter.FileClickListener;
import com.welbefen.kit.internal.circle.adapter.MessageChangeListener;
import com.welbefen.kit.internal.common.adapter.FileComplexAdapter;
import com.welbefen.kit.internal.common.bean.DecorateFilePO;
import com.welbefen.kit.internal.common.bean.FilePO;
import com.welbefen.kit.internal.common.bean.circle.MessagePO;
import com.welbefen.kit.internal.common.bean.circle.WBNormalMessageAttachmentPO;
import com.welbefen.kit.internal.common.util.FileQueryType;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.common.util.WindowUtils;
import com.welbefen.kit.internal.common.view.cal.IXListViewListener;
import com.welbefen.kit.internal.core.downloader.DownloaderManager;
import com.welbefen.kit.internal.core.service.WBFileService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;

import java.util.ArrayList;

public class DetailFileListScreen extends RelativeLayout implements
      IXListViewListener, MessageChangeListener {
   /**
    * Shared with the adapter; it is replaced on refresh and appended to on load-more.
    */
   ArrayList<DecorateFilePO> files = new ArrayList<DecorateFilePO>();
   /**
    * Page number sent to the service: 1 after a refresh, then 2, 3 and so on with each load-more.
    */
   int currentSize = 0;
   int older_than = -1;
   int groupId = -1;
   int personId;
   FileQueryType type;
   Context context;
   WBFileService service;
   FileComplexAdapter adapter;
   private XListView list;
   ProgressBar firstloading;
   LinearLayout nodata;
   private int topicId;

   /**
    * The spinner and empty-state views come from the caller and are only toggled here. Load-more
    * on the inflated XListView stays off until onLoad sees a non-empty list.
    */
   public DetailFileListScreen(Context context, ProgressBar firstloading, LinearLayout nodata) {
      super(context);
      this.context = context;
      service = new WBFileService();
      adapter = new FileComplexAdapter(context, files);

      View view = LayoutInflater.from(this.context).inflate(R.layout.mx_contact_filelist_screen,
            null);
      list = (XListView) view.findViewById(R.id.xlist);
      list.setPullLoadEnable(false);
      list.setAdapter(adapter);
      list.setXListViewListener(this);
      this.firstloading = firstloading;
      this.nodata = nodata;
      WBSysUtils.showWatermarkBackground(list,
            WindowUtils.getDisplayMetrics(context).density);
      addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
   }

   public void init(int personId, FileQueryType type) {
      this.personId = personId;
      this.type = type;
      firstloading.setVisibility(View.VISIBLE);
      onRefresh();
   }
   
   /**
    * Topic variant: it leaves personId as it is and queries files about the given topic.
    */
   public void init(int topicId){
	   this.topicId = topicId;
	   this.type = FileQueryType.FILE_ABOUT_TOPIC;
	   firstloading.setVisibility(View.VISIBLE);
	   onRefresh();
   }
   
   public FileComplexAdapter getAdapter() {
      return adapter;
   }
   
   public ArrayList<DecorateFilePO> getFiles(){
	   return files;
   }

   @Override
   public void messageDataChange(Object object) {
      adapter.notifyDataSetChanged();
   }

   @Override
   public void messageRemoved(MessagePO message) {

   }

   @Override
   public void messageReplyRemoved(MessagePO message, MessagePO reply) {

   }

   @Override
   public void messageShare(MessagePO message) {

   }

   @Override
   public void messageMoreOption(MessagePO message) {

   }

   @Override
   public void onMessageAttachClick(WBNormalMessageAttachmentPO attachment, int messageIndex,
         int attachIndex) {

   }

   @Override
   public void onScrollTo(MessagePO message) {

   }

   /**
    * Runs after every refresh outcome and after a non-empty load-more. The spinners and refresh
    * time are always updated. If this view is not currently shown, the load-more switch and the
    * empty view are left untouched.
    */
   private void onLoad() {
      firstloading.setVisibility(View.GONE);
      list.stopRefresh();
      list.stopLoadMore();
      String nowTime = WBSysUtils.getNowTime(context
            .getString(R.string.mx_refresh_format_m_d));
      list.setRefreshTime(nowTime);
      if (!isShown()) {
         return;
      }

      if (files.size() > 0) {
         list.setPullLoadEnable(true);
         nodata.setVisibility(GONE);

      } else {
         list.setPullLoadEnable(false);
         nodata.setVisibility(VISIBLE);
      }

   }

   @Override
   public void onRefresh() {
      // Restarting at page 1 discards the load-more position.
      currentSize = 1;
      service.getFileList(type, groupId, personId, topicId,currentSize, new WBViewCallBack(
            context) {
         @Override
         public void success(Object object) {
            super.success(object);
            ArrayList list = (ArrayList) object;
            // Each file's status is taken from DownloaderManager before display, so the rows
            // reflect the download state it reports.
            for (FilePO file : (ArrayList<FilePO>) list) {
				file.setStatus(DownloaderManager.getInstance(context).getFileStauts(file));
			}
            // The same list object is cleared and refilled rather than replaced, so the adapter
            // built on it keeps seeing the current data.
            files.clear();
            files.addAll(list);
            adapter.notifyDataSetChanged();
            onLoad();
         }

         @Override
         public void failure(MXError error) {
            super.failure(error);
            // On failure the existing files stay on screen; the spinners stop and the empty state
            // is updated.
            DetailFileListScreen.this.onLoad();
         }
      });
   }

   @Override
   public void onLoadMore() {
      // The page is advanced before the request; a failed request rolls it back, so the next
      // load-more asks for the same page again.
      currentSize++;
      service.getFileList(type, -1, personId, topicId,currentSize, new WBViewCallBack(
            context) {
         @Override
         public void success(Object object) {
            ArrayList list = (ArrayList) object;
            // An empty page ends paging. Load-more is turned off and currentSize keeps the page
            // number just requested. onLoad is not run, so the empty view is not changed.
            if (list == null || list.isEmpty()) {
               firstloading.setVisibility(View.GONE);
               DetailFileListScreen.this.list.stopRefresh();
               DetailFileListScreen.this.list.stopLoadMore();
               DetailFileListScreen.this.list.setPullLoadEnable(false);
            } else {
               for (FilePO file : (ArrayList<FilePO>) list) {
     				file.setStatus(DownloaderManager.getInstance(context).getFileStauts(file));
     			}
               // Inserting at the current size appends the new page after the existing files.
               int offset = files.size();
               files.addAll(offset, list);
               adapter.notifyDataSetChanged();
               onLoad();
            }

         }

         @Override
         public void failure(MXError error) {
            super.failure(error);
            currentSize--;
            DetailFileListScreen.this.list.stopLoadMore();
         }
      });
   }

   public void setOnFileClickListener(FileClickListener onFileClickListener) {
      adapter.setOnFileClickListener(onFileClickListener);
   }
   
   public void downloadOrOpenFile(ProgressBar progressBar, FilePO file){
	   adapter.downloadOrOpenFile(progressBar, file);
   }
   
   public void notifyDataSetChanged(){
	   if(adapter != null)
		   adapter.notifyDataSetChanged();
   }
}
