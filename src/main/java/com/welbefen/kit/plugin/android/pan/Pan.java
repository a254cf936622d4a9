/*
 * Launches the pan main screen, optionally telling it to save a shared file or to open for a
 * conversation, based on an ampersand-separated params string. Init runs a pan data sync and, on
 * success, asks any registered UI change listener to refresh.
 */
package com.welbefen.kit.plugin.android.pan;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.welbefen.kit.api.bean.MXAppInfo;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.internal.pan.PanSyncHelp;
import com.welbefen.kit.internal.pan.activity.PanMainActivity;
import com.welbefen.kit.internal.pan.utils.PanUtils;
import com.welbefen.kit.plugin.android.MXPlugin;

import java.util.ArrayList;

public class Pan extends MXPlugin {

	@Override
	public void start(Context context, MXAppInfo app, String action, String params) {
		super.start(context, app, action, params);
		Intent intent = new Intent(context, PanMainActivity.class);
		// With null or empty params the screen starts with no extras.
		if (!TextUtils.isEmpty(params)) {
			String[] p = params.split("&");
			String conversationId = null;
			ArrayList<Integer> fileIds = new ArrayList<Integer>();

			if (p != null && p.length > 0) {
				// only the first matching "fileId=" or "conversation_id=" pair is taken
				for (int i = 0; i < p.length; i++) {
					// Example: "fileId=12&conversation_id=5" adds 12 and stops, so conversation_id
					// is never read. A value that is not an integer makes parseInt throw.
					if (p[i].contains("fileId")) {
						if (p[i].indexOf("=") != -1) {
							fileIds.add(Integer
									.parseInt(p[i].substring(p[i].indexOf("=") + 1, p[i].length())));
							break;
						}

					}
					if (p[i].contains("conversation_id")) {
						// Without an '=', indexOf gives -1, so the whole piece is taken, and that
						// piece then fails parseInt below.
						conversationId = p[i].substring(p[i].indexOf("=") + 1, p[i].length());
						break;
					}
				}
				// save_to_pan is only set when a file id was found.
				if (!fileIds.isEmpty()) {
					intent.putExtra("save_to_pan",true);
					intent.putIntegerArrayListExtra("pan_file_id", fileIds);
				}
				
				if (conversationId != null) {
					intent.putExtra("conversation_id_to_start_pan", Integer.parseInt(conversationId));
				}
			}
		}
		context.startActivity(intent);
	}

	@Override
	public void uninstall(Context context, MXAppInfo app) {
		super.uninstall(context, app);
	}

	@Override
	public void init(Context context) {
		super.init(context);
		PanSyncHelp.getInstance().syncPanData(false, false,
			new WBViewCallBack(context) {

				@Override
				public void success(Object obj) {
					super.success(obj);
					// The listener can be null, and then nothing is refreshed.
					PanUtils.PanUiChangeListener listener = PanUtils.getInstance().getPanUiChangeListener();
					if (listener!=null) {
						listener.refreshData();
					}
				}

				@Override
				public void failure(MXError mxError) {
					super.failure(mxError);
				}
			});
	}

}
