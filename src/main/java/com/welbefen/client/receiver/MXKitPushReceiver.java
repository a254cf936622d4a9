/*
 * Handles two broadcast actions. For an outside push message it parses the JSON extra with
 * fastjson and fans it out: an upgrade event sets or clears the upgrade mark and broadcasts a
 * refresh, a pushType that passes the range check is rebroadcast as a call payload, and email
 * notifications are rebroadcast. Third-party app notifications are checked against a time
 * threshold, then shown as a system notification when the app is in the background, or as a
 * floating window when it is in the foreground. The second action relaunches the app.
 */
package com.welbefen.client.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.client.util.NotificationUtil;
import com.welbefen.client.util.PreferenceUtils;
import com.welbefen.client.util.ResourceUtil;
import com.welbefen.client.util.Utils;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.api.bean.ChatMessage;
import com.welbefen.kit.internal.common.bean.appstore.AppInfo;
import com.welbefen.kit.internal.common.preference.cipher.MXSharePreferenceEngine;
import com.welbefen.kit.internal.common.sp.MXSharePreferenceUtils;
import com.welbefen.kit.permission.FloatWindowManager;
import com.welbefen.kit.permission.listener.AppPermissionListener;
import com.welbefen.kit.ui.widget.CustomNoticWindow;
import com.welbefen.kit.utils.logutils.MXLog;

public class MXKitPushReceiver extends BroadcastReceiver {

	/**
	 * These are fields rather than locals because the floating-window callback reads them after
	 * onReceive returns. They keep values from earlier broadcasts handled by the same instance
	 * until they are overwritten.
	 */
	String app_url ="" , messageBody = "" , title = ""; 
	String icon = null; 
	
	public MXKitPushReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("com.welbefen.kit.outside.push.message")) {

			String message = intent.getStringExtra("outside_push_message_key");
			// A missing or empty payload ends handling here. A parse failure below is only logged,
			// and it leaves jsonObject null.
			if (message == null || "".equals(message)) {
				return;
			}
			JSONObject jsonObject = null;
			try {
				jsonObject = JSONObject.parseObject(message);
			} catch (Exception e) {
				MXLog.e("mx_app_warning", e);
			}
			if (jsonObject != null) {

				String event = jsonObject.getString("event");
				if (event != null && !"".equals(event)) {
					if ("upgrade".equals(event)) {
						// fastjson's getIntValue yields 0 when the key is absent.
						int code = jsonObject.getIntValue("version_code");
						if (code > ResourceUtil.getVerCode(context)) {
							PreferenceUtils.saveUpgradeMark(context);
						} else {
							PreferenceUtils.clearUpgradeMark(context);
						}

						// The refresh broadcast goes out whether the mark was set or cleared, so
						// listeners re-read it either way.
						Intent newIntent = new Intent();
						newIntent.setAction("com.welbefen.client.refrsh.new.version");
						newIntent.putExtra("com.welbefen.client.refrsh.new.version.runtime", true);
						context.sendBroadcast(newIntent);

					}
				}

				String pushType = jsonObject.getString("pushType");
				if (!TextUtils.isEmpty(pushType)) {
					// A pushType that fails the 0 to 11 range check returns from onReceive
					// entirely, so the email and third-party checks below are skipped too.
					if (!Utils.isRangeInSpecified(Integer.parseInt(pushType), 0, 11)){
						return;
					}
					
					Intent mIntent = new Intent();
					mIntent.setAction("com.welbefen.client.push.video");
					mIntent.putExtra("call_receive_data", message);
					
					// This is sent under the permission from getAppSignaturePermission, so only
					// receivers holding that permission get the raw call payload.
					context.sendBroadcast(mIntent,MXKit.getInstance().getAppSignaturePermission());

				}

				String type = jsonObject.getString("type");

				if (type != null && "EMAIL_NOTIFICATION".equals(type)) {
					Intent mIntent = new Intent();
					mIntent.setAction("com.welbefen.client.push.mail");
					mIntent.putExtra("mail_exchange_push_info", message);
					context.sendBroadcast(mIntent,MXKit.getInstance().getAppSignaturePermission());
				}else if(!TextUtils.isEmpty(type) && TextUtils.equals("MX_THIRDPART_APP_NOTIFICATION",type)) {// 第三方应用消息通知

					String bodyStr = intent.getStringExtra("outside_push_message_body_key");
					JSONObject bodyJson = null;
					try {
						bodyJson = JSONObject.parseObject(bodyStr);
					} catch (Exception e) {
						e.printStackTrace();
					}

					// The timestamp is read from a separate body extra, not from the main message.
					// Without it, nothing is shown.
					if(bodyJson != null && bodyJson.containsKey("timestamp")) {
						String bodyTimestamp = bodyJson.getString("timestamp");
						// The threshold is in seconds: synced server time plus the foreground
						// timestamp divided by 1000. For example, 100 plus 5000 ms gives 105. A
						// body timestamp of 104 is then dropped, while 105 or later is kept.
						int timeDiff = (Integer) MXAPI.readObj("SYNC_SERVER_TIME") + (int)(MXKit.getInstance().getBecomeForegroundTimeStmap() / 1000);
						if(timeDiff <= Integer.parseInt(bodyTimestamp)) {
							if(jsonObject.containsKey("app_url")) {
								app_url = jsonObject.getString("app_url");
							}
							if(jsonObject.containsKey("body")) {
								messageBody = jsonObject.getString("body");
							}
							if(jsonObject.containsKey("title")) {
								title = jsonObject.getString("title");
							}
						} else{
							return;
						}

						// Without app_url, the plain url key is used instead, and the icon lookup
						// is skipped.
						if(TextUtils.isEmpty(app_url)) {
							if(jsonObject.containsKey("url")) {
								app_url = jsonObject.getString("url");
							}
						} else {
							String tempAppId = app_url.substring("launchApp://".length());
							String[] split = tempAppId.split("/");
							AppInfo appInfo = MXUIEngine.getInstance().getAppCenterManager().getAppInfoByAppId(context, split[0]);
							if(appInfo != null) {
								icon = appInfo.getAvatar_url();
							}
						}

						if(!(MXKit.getInstance().isForeground())) {	//前后台判断
							String address = MXAPI.getInstance(context).getValue(context, "MX_PUSH_ASSISTENT_PREFERENCE_TOKEN");
							MXSharePreferenceUtils mxSharePreferenceUtils = new MXSharePreferenceUtils(context);
							boolean isRegisterHms = Boolean.parseBoolean(mxSharePreferenceUtils.getString(MXSharePreferenceEngine.MX_SHARED_PREFRENCE_HUAWEI_PUSH_REGISTED,"false"));
							String mi_push_id = MXAPI.getInstance(context).getValue(context, "mi_push_id");
							boolean isRegisterXiaomi = Boolean.parseBoolean(mxSharePreferenceUtils.getString(MXSharePreferenceEngine.MX_SHARED_PREFRENCE_XIAOMI_PUSH_REGISTED,"false"));
							// When either push channel has both a stored token and its registered
							// flag set, nothing is posted here.
							if((!TextUtils.isEmpty(address) && isRegisterHms) || (!TextUtils.isEmpty(mi_push_id) && isRegisterXiaomi)) {
								return;
							} else {
								ChatMessage msg = new ChatMessage();
								msg.setContent(messageBody);
								msg.setName(title);
								// Appending three zeros turns the seconds timestamp into
								// milliseconds, so 1600 becomes 1600000.
								msg.setCreatedTime(Long.parseLong(bodyTimestamp + "000"));
								msg.setChatID(0);
								NotificationUtil.handleThirdAppNoticMsg(context, msg,messageBody, app_url);
							}
						} else {					//前台
							// In the foreground, the notice is shown only from the listener, after
							// the overlay permission is available.
							FloatWindowManager.getInstance().applyOrShowFloatWindow(context, new AppPermissionListener() {
								@Override
								public void handleOverLaySuccess() {
									 CustomNoticWindow.getInstance().showNoticWindow(context,icon, title, messageBody, app_url);
								}
							});
						}
					}
				}
			}
		} else if (intent.getAction().equals("com.welbefen.client.auto.handle.third.push_msg")) {
			// an HMS notification tapped (HuaweiPushReceiver kept its payload): the app starts as for a MiPush tap
			MXKit.getInstance().refreshInitTimestamp();
			// FLAG_ACTIVITY_NEW_TASK is required because a receiver's context is not an activity.
			context.startActivity(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}

	}
	
}
