/*
 * Handles one push payload per start. The JSON string passed in the intent is parsed with
 * fastjson, its "type" is logged, and the parsed object is handed to PushDataReceiver with a
 * listener whose onFinish stops the service. The service stops at once when it cannot hand the
 * payload on: a clear-cache intent, an empty string, unparsable JSON, or a payload the receiver
 * declines. onCreate reads the current user from MXCacheManager and stops the service when there
 * is none.
 */
package com.welbefen.kit.internal.core;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.core.push.PushDataReceiver;
import com.welbefen.kit.utils.logutils.MXLog;

public class PushDataHandleService extends Service {

	private static final String TAG = "PushDataHandleService";

	private UserAccount currentUser;

	public static void startService( Context context , String jsonData){
		Intent intent = new Intent(context, PushDataHandleService.class);
		// FLAG_INCLUDE_STOPPED_PACKAGES lets the intent reach the package even while it is in the
		// stopped state.
		intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		intent.putExtra("jsonData" , jsonData);
		context.startService(intent);
	}

	public static void startService(Context context , boolean clearCache){
		Intent intent = new Intent(context, PushDataHandleService.class);
		intent.putExtra("clearCache" , true);
		context.startService(intent);
	}

	private void stopService(){
		this.stopSelf();
	}

	@Override
	public void onCreate() {
		MXLog.i(TAG , "onCreate");
		currentUser = MXCacheManager.getInstance().getCurrentUser();
		if (null == currentUser) {
			stopService();
			return;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		MXLog.i(TAG , "onStartCommand");
		handleIntent(intent, startId);
		// START_REDELIVER_INTENT makes the system restart the service with this same intent if the
		// process is killed before the service stops itself.
		return START_REDELIVER_INTENT;
	}

	public void handleIntent(Intent intent, int startId) {

		MXLog.i(TAG , "handleIntent");
		// A clear-cache intent only stops the service, and no payload is read from it.
		boolean clearCache = intent.getBooleanExtra("clearCache" , false);
		if(clearCache){
			stopService();
			return;
		}
		String jsonData = intent.getStringExtra("jsonData");
		if ((jsonData == null) || ("".equals(jsonData))){
			MXLog.log("mxpush", "[PD] string jsonDatatype is null");
			MXLog.log("mxmessage", "[push]  PushDataHandleService receive  error jsonData!!");
			stopService();
			return;
		}

		final JSONObject jsonDatatype = JSONObject.parseObject(jsonData);
		if (jsonDatatype == null){
			MXLog.log("mxpush", "[PD] jsonDatatype is null");
			MXLog.log("mxmessage", "[push]  PushDataHandleService receive  error jsonData!!!");
			stopService();
			return;
		}
		String dataType = jsonDatatype.getString("type");
		MXLog.log("mxpush", "[PD] receive msg type {}", dataType);
		MXLog.log("mxmessage", "[PD] PushDataHandleService receive msg type {}", dataType);
		boolean isPrivate = TextUtils.equals(dataType, "private_message");

		if (isPrivate) {
			// Only private messages are read for a "data" object, whose id and seq are logged for
			// tracing.
			JSONObject json = jsonDatatype.getJSONObject("data");
			MXLog.log("mxmessage", "[PD] PushDataHandleService receive msg type is private_message, message_id is "
					+ json.getIntValue("id") + ", message sqe is " + json.getIntValue("seq"));
		}

		// handleMessage returns whether the receiver took the payload. When it did, the service
		// keeps running until the listener's onFinish calls stopSelf.
		boolean isHandled = PushDataReceiver.getInstance().handleMessage(PushDataHandleService.this, jsonDatatype,
				new PushDataReceiver.PushDataHandleListener() {
                    @Override
                    public void onFinish() {
                        stopService();
                    }
                });

		if (!isHandled) {
			stopService();
			return;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy(){

	}
}
