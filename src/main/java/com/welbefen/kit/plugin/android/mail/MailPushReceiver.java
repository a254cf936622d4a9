/*
 * Handles broadcasts with action com.welbefen.client.push.mail. It parses the JSON in the
 * mail_exchange_push_info extra and passes its email and count to MXMail.onMailNotify. A missing
 * or empty extra, JSON that doesn't parse, or the chat manager refusing display (checked with -1)
 * each stop processing before any notification.
 */
package com.welbefen.kit.plugin.android.mail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.mail.MXMail;
import com.welbefen.kit.utils.logutils.MXLog;

public class MailPushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction() != null && intent.getAction().equals("com.welbefen.client.push.mail")){
			String mailExchangePushData = intent.getStringExtra("mail_exchange_push_info");

		if (mailExchangePushData == null || "".equals(mailExchangePushData)) {
			return;
		}
		MXLog.log("mxmail", "[MailPushReceiver][onReceive] receive exchange mail data is {} ", mailExchangePushData);

		JSONObject data = null;

		try {
			data = JSONObject.parseObject(mailExchangePushData);
		} catch (Exception e) {
			MXLog.e("mx_app_warning",e);
		}

		if (data == null) {
			return;
		}
		if (!MXUIEngine.getInstance().getChatManager().isNotifyMessageValidToDisplay(context, -1)) {
			MXLog.log("mxmail", "registed other push service and return");
			return;
		}

		// fastjson's getIntValue gives 0 when count is absent, and getString gives null for a
		// missing email.
		int count = data.getIntValue("count");
		String email = data.getString("email");

		MXMail.onMailNotify(context, email, count);
	}
	}
}
