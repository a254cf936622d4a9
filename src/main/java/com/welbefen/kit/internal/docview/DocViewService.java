/*
 * Background service that queues voice records, downloads each one into a "docview" cache folder
 * and plays it. A worker thread started in onCreate polls the head of a concurrent queue every 100
 * ms. A head record in "init" state is downloaded; the download callback marks it "play_ready" and
 * starts playback, which marks it "play_ing", and playback completion polls it off the queue. The
 * record stays at the head throughout, so the callbacks reach it with peek. onStartCommand must
 * run before a record is processed, because it sets the download manager and cache path.
 */
package com.welbefen.kit.internal.docview;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.manager.AudioMediaManager;
import com.welbefen.kit.internal.core.downloader.DownloadTask;
import com.welbefen.kit.internal.core.downloader.DownloadTaskListener;
import com.welbefen.kit.internal.core.downloader.DownloaderManager;
import com.welbefen.kit.internal.docview.bean.DocViewRecordBean;
import com.welbefen.kit.utils.logutils.MXLog;

import java.io.File;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DocViewService extends Service implements Runnable{

	//线程运行的标志
	private volatile boolean isRun = true;
	
	//轮询的频率,
	private static final long SLEEP_TIME = 100;
	
	//主循环线程
	private Thread voiceThread;
		
	//下载工具类
	private DownloaderManager downloadManager;

	//语音文件的缓存地址
	private String voiceFileCachePath = "";
		
	//语音队列
	private Queue<DocViewRecordBean> mediaQueue = new ConcurrentLinkedQueue<DocViewRecordBean>();
	
	@Override
	public IBinder onBind(Intent intent) {
		return new IDocViewServiceControl.Stub() {
			
			@Override
			public void basicTypes(int anInt, long aLong, boolean aBoolean,
					float aFloat, double aDouble, String aString) throws RemoteException {
				
				
			}
		};                                                                
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// The thread starts before onStartCommand runs; the queue already exists since it is
		// created with the service.
		voiceThread = new Thread(this, "voiceThread");
		voiceThread.start();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Every start command resets the download manager and cache path; the queue is kept.
		init();
		
		return super.onStartCommand(intent, flags, startId);
	}

	private void init(){
		
		// Called on every start command, so the download manager and cache path are reset each
		// time while the queue is kept.
		downloadManager = DownloaderManager.getInstance(DocViewService.this);
		
		voiceFileCachePath = MXKit.getInstance().getKitConfiguration().getCacheRoot()+File.separator+"docview";
		
		File fileDir = new File(voiceFileCachePath);
		// mkdir creates only the last folder, so the cache root must already exist.
		if(!fileDir.exists())
		{
			fileDir.mkdir();
		}
	}
	
	private int count = 0;
	/**
	 * Every 10 s after a first 10 s delay, queues one of three records in turn; count runs 0, 1, 2
	 * and then returns to 0.
	 */
	private void registBroadcastReceiver() {
		//测试代码，模拟发生语音消息
		Timer timer = new Timer();
		timer.schedule( new TimerTask(){
			public void run() {
				//模拟接收到一条语音消息，REST数据
				DocViewRecordBean bean = new DocViewRecordBean();
				
				if(count == 0)
				{
					bean.setDownloadUrl("http://test.host.example:8030/uploaded_file_versions/22476/original");
					bean.setLocalFilePath(voiceFileCachePath + "/1493361606449.amr");
					bean.setFileName("1493361606449.amr");
				}
				else if(count == 1)
				{
					bean.setDownloadUrl("http://test.host.example:8030/uploaded_file_versions/22477/original");
					bean.setLocalFilePath(voiceFileCachePath + "/1493361625747.amr");
					bean.setFileName("1493361625747.amr");
				}
				else if(count == 2)
				{
					bean.setDownloadUrl("http://test.host.example:8030/uploaded_file_versions/22478/original");
					bean.setLocalFilePath(voiceFileCachePath + "/1493361641743.amr");
					bean.setFileName("1493361641743.amr");
				}
				
				mediaQueue.offer(bean);
				
				MXLog.e("DocView", "=============收到了一条语音消息============");
				
				if(count == 2)
				{
					count = 0;
				}
				else
				{
					count++;
				}
			}
		}, 10000, 10000);
	}
	
	/**
	 * 轮询语音队列的状态
	 */
	@Override
	public void run() {
		try{
			while(isRun){
				if(!mediaQueue.isEmpty()){
					
					MXLog.e("DocView", "=============语音队列有数据了，开始轮询============");
					// peek, not poll: the record stays at the head while it downloads and plays,
					// and leaves only on completion or when it has no URL.
					DocViewRecordBean currentBean = mediaQueue.peek();
					if(currentBean != null)
					{
						//播放初始状态，则进入下载状态
						if(currentBean.getPlayStatus().equals("init"))
						{
							File localFile = new File(currentBean.getLocalFilePath());
							//本地已存在文件则删除
							if(localFile.exists())
							{
								// An existing file is deleted first; the record stays "init", so
								// the next pass downloads a fresh copy.
								localFile.delete();
								
							}else{
								
								//本地不存在则下载，需要有下载的URL地址
								if(!TextUtils.isEmpty(currentBean.getDownloadUrl())){
									
									MXLog.e("DocView", "=============语音文件不存在，有下载URl，语音不在下载中状态，开始下载============");
									// The status changes before the download starts, so the next
									// poll does not start a second download of the same record.
									currentBean.setPlayStatus("download_ing");
									
									//开始下载
									startDownloadVoiceFile(currentBean.getDownloadUrl(), currentBean.getFileName());										
								}else{
									
									MXLog.e("DocView", "=============语音文件不存在，没有下载URl，丢弃============");
									// A record with no local file and no URL can never play, so it
									// is dropped to let the next one run.
									mediaQueue.poll();
								}
							}
						
						}
						else
						{
							MXLog.e("DocView", "=============轮询停止，音频正在下载或播放...============");
							Thread.sleep(SLEEP_TIME);
						}
					}
					else
					{
						Thread.sleep(SLEEP_TIME);
					}
				}else
				{
					MXLog.e("DocView", "=============语音队列没有数据，等待中...============");
					Thread.sleep(SLEEP_TIME);
				}
			}
		
		}catch(InterruptedException ex){
			
			// The interrupt from onDestroy surfaces here when sleep throws, ending the loop.
			MXLog.e("mx_app_warning", ex);
		}	
	}

	
	/**
	 * 开始下载语音文件
	 * @param downloadUrl
	 * @param fileName
	 */
	private void startDownloadVoiceFile(String downloadUrl, final String fileName)
	{
		//指定下载地址，开始下载
		downloadManager.startDownload(downloadUrl, fileName, voiceFileCachePath,true, new DownloadTaskListener(){

			@Override
			public void preDownload(DownloadTask task) {
				
			}

			@Override
			public void updateProcess(DownloadTask task) {
				
			}

			@Override
			public void finishDownload(DownloadTask task) {
				
				MXLog.e("DocView", "=============语音文件下载完成============");
				// The head is still the record this download was started for, because the worker
				// does nothing while the head is not "init"; its local path is reset to the cache
				// folder plus the file name.
				mediaQueue.peek().setPlayStatus("play_ready");
				mediaQueue.peek().setLocalFilePath(voiceFileCachePath + File.separator + fileName);
				
				//如果没有正在播放，则开始播放，否则停止当前播放
				if(!AudioMediaManager.getInstance().isPlaying())
				{
					playVoice();
				}
				else
				{
					// While audio is playing the current playback is stopped and the new file
					// is started.
					AudioMediaManager.getInstance().stopAudio();
					playVoice();
				}
			}

			@Override
			public void errorDownload(DownloadTask task, MXError e) {
				
				MXLog.e("DocView", "=============语音文件下载失败============");
				File file = new File(voiceFileCachePath, fileName);
				if(file.exists())
				{
					file.delete();
				}
				// Back to "init" so the worker retries the same record on its next pass.
				mediaQueue.peek().setPlayStatus("init");
			}

			@Override
			public void cancelDownload(DownloadTask task) {
				
				MXLog.e("DocView", "=============语音文件下载取消============");
				File file = new File(voiceFileCachePath, fileName);
				if(file.exists())
				{
					file.delete();
				}
				mediaQueue.peek().setPlayStatus("init");
			}
		
		});
	}
	
	/**
	 * 开始播放语音文件
	 */
	private void playVoice()
	{
		MXLog.e("DocView", "=============语音开始播放============");
			
	    // 播放音频    
	    AudioMediaManager.getInstance().setAudioFile(
	    		new File(mediaQueue.peek().getLocalFilePath()));
	    AudioMediaManager.getInstance().setOnCompletionListener(
	    		new MediaPlayer.OnCompletionListener() {   
				@Override   
				public void onCompletion(MediaPlayer mp) {   

					// Removing the finished record lets the worker start on the next one.
					mediaQueue.poll();
				}   
			});
			
		// Plays on the music stream from the manager's current audio position.
		AudioMediaManager.getInstance().playAudio(AudioManager.STREAM_MUSIC, 
				AudioMediaManager.getInstance().getCurrentAudioPosition());    
		
		// Set after playback starts; "play_ing" keeps the worker idle until completion polls the
		// record off.
		mediaQueue.peek().setPlayStatus("play_ing");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// The interrupt wakes the worker from sleep; clearing isRun stops the loop at its next
		// check if no sleep is in progress.
		if(voiceThread != null)
			voiceThread.interrupt();
		isRun = false;
		
		//停止下载任务
		DocViewRecordBean currentBean = mediaQueue != null ? mediaQueue.peek() : null;
		// The download is cancelled by its URL, matching how it was started for the head record.
		if(currentBean != null && downloadManager != null)
			downloadManager.cancelTask(currentBean.getDownloadUrl());		
		
		//停止播放
		AudioMediaManager.getInstance().stopAudio();
	}
}
