/*
 * Keeps ScheduleUploadService in step with the login state and the schedule-upload setting on each
 * broadcast it receives. It stops a running service when no user or identity is signed in, and
 * starts the service when uploading is enabled and it is not already running.
 */
package com.welbefen.kit.internal.schedule.receive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.push.PushUtil;
import com.welbefen.kit.internal.schedule.service.ScheduleUploadService;

public class ScheduleUploadReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		boolean flag = PushUtil.isServiceRunning(context, ScheduleUploadService.class);
		UserAccount userAccount = MXCacheManager.getInstance().getCurrentUser();
		if(userAccount == null || userAccount.getCurrentIdentity() == null){
			if(flag){
				Intent uploadService = new Intent(context.getApplicationContext(), ScheduleUploadService.class);
				context.stopService(uploadService);
			}
			return;
		}
		boolean isScheduleUpload = WBSysUtils.isScheduleUpload(context);
		// The running check prevents a duplicate start; a running service is left alone when
		// uploading is disabled.
		if(isScheduleUpload && !flag){
			Intent uploadService = new Intent(context.getApplicationContext(), ScheduleUploadService.class);
			context.startService(uploadService);
		}
	}

}
