package com.welbefen.kit.api.internal;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.circle.MessageDetailActivity;
import com.welbefen.kit.internal.common.bean.circle.MessageItemPO;
import com.welbefen.kit.internal.common.bean.circle.MessagePO;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.core.service.WBNotificationService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.internal.qr.CaptureActivity;
import com.welbefen.kit.plugin.android.dev.debug.wifi.WifiDebugActivity;
import com.welbefen.kit.ui.widget.MXDialog;

import java.util.Map;

public class NativeOperationInvoker {

	private static NativeOperationInvoker uniqueInstance = null;

	private NativeOperationInvoker() {}

	/**
	 * Creates the single instance lazily while holding the class lock, so every call takes that
	 * lock, even after the instance exists.
	 */
	public static NativeOperationInvoker getInstance() {
		Object object = NativeOperationInvoker.class;
		synchronized (object) {
			if (uniqueInstance == null) {
				synchronized (object) {
					uniqueInstance = new NativeOperationInvoker();
				}
			}
		}
		return uniqueInstance;
	}

	/**
	 * Of these callbacks, this class only calls onNativeOperationInvoked, after an apply or reject
	 * request succeeds.
	 */
	public interface NativeOperationInvokerListener {
		public void onNativeOperationInvoked();

		public void onNativeOperationCallBack(Object result);

		public void onNativeViewPlugin(View view);
	}

	/**
	 * Operation identifiers are compared with equals against the whole getOperation() value, so
	 * only an exact match selects a branch.
	 */
	private static final String NATIVE_SHOW_USER_DETAIL = "native://showUser";

	private static final String NATIVE_SHOW_SCAN = "native://showScan";

	private static final String NATIVE_PENDING_REQUEST = "native://pendingRequest";

	/**
	 * Public, unlike the other identifiers, so other classes can build or compare thread
	 * operations.
	 */
	public static final String NATIVE_SHOW_THREAD = "native://showThread";

	private static final String NATIVE_SHOW_WIFI_DEBUG = "native://mxDevApp";

	private static final String NATIVE_SHOW_GROUP = "native://showGroup";

	public synchronized boolean handleNativeInvoke(final Activity context, final NativeOperation nativeOperation, final NativeOperationInvokerListener listener) {
		if (nativeOperation == null)
			return false;
		if (nativeOperation.getOperation() == null || "".equals(nativeOperation.getOperation()))
			return false;
		if (!nativeOperation.getOperation().startsWith("native://"))
			return false;

		if (NATIVE_SHOW_THREAD.equals(nativeOperation.getOperation())) {
			// With no parameter, this branch is skipped and the method returns false.
			if (nativeOperation.getParam() != null && !nativeOperation.getParam().isEmpty()) {
				MessagePO message = new MessagePO();
				MessageItemPO messageItem = new MessageItemPO();
				// Integer.parseInt throws NumberFormatException for a non-numeric first parameter,
				// and the exception propagates out of this method.
				messageItem.setThread_id(Integer.parseInt(nativeOperation.getParam().getString(0)));
				message.setMessageItemPO(messageItem);
				Intent threadIntent = new Intent(context, MessageDetailActivity.class);
				if (nativeOperation.getExtParamMap() != null) {
					threadIntent.putExtra("isConversationTopicMessage", nativeOperation.getExtParamMap().get("isConversationTopicMessage"));
				}
				threadIntent.putExtra("message", message);
				Map<String, String> urlParams = nativeOperation.getUrlParamMap();
				if (urlParams != null) {
					// Boolean.valueOf gives true only for "true" in any case; a missing
					// "notification" key gives null, which becomes false.
					boolean requestAutoRead = Boolean.valueOf(urlParams.get("notification"));
					threadIntent.putExtra("notification", requestAutoRead);
				}
				// Request code 1 identifies this launch in the calling activity's
				// onActivityResult.
				context.startActivityForResult(threadIntent, 1);
				return true;
			}
		} else if (NATIVE_SHOW_GROUP.equals(nativeOperation.getOperation())) {
			if (nativeOperation.getParam() != null && !nativeOperation.getParam().isEmpty()) {
				int group_id = Integer.parseInt(nativeOperation.getParam().getString(0));
				// The group must exist under the current user's current identity. Both outcomes,
				// switching to it or showing the toast, return true.
				if (MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity().getCurrentGroup(group_id) != null) {
					MXUIEngine.getInstance().switchToCircle(context, group_id);
					// The calling activity is closed only when the chat manager reports that it
					// contains the circle tag.
					if (MXUIEngine.getInstance().getChatManager().isContainsCircleTag()) {
						context.finish();
					}
				} else {
					WBSysUtils.toast(context, R.string.mx_message_group_delete, Toast.LENGTH_SHORT);
				}
				return true;
			}
		} else if (NATIVE_SHOW_USER_DETAIL.equals(nativeOperation.getOperation())) {
			if (nativeOperation.getParam() != null && !nativeOperation.getParam().isEmpty()) {
				int mUserLoginId = Integer.parseInt(nativeOperation.getParam().getString(0));
				// Ids of zero or below fall through to return false.
				if (mUserLoginId > 0) {
					WBSysUtils.viewPersonInfo(context, mUserLoginId);
					return true;
				}
			}
		} else if (NATIVE_SHOW_SCAN.equals(nativeOperation.getOperation())) {
			// Needs no parameters and is always reported as handled.
			Intent captureIntent = new Intent(context, CaptureActivity.class);
			context.startActivity(captureIntent);
			return true;
		} else if (NATIVE_PENDING_REQUEST.equals(nativeOperation.getOperation())) {
			// Declared final so the anonymous click listener can read it when the user picks an
			// item.
			final JSONArray operationParam = nativeOperation.getParam();
			if (operationParam != null && !operationParam.isEmpty()) {
				MXDialog.Builder listDialogBuilder = new MXDialog.Builder(context);
				listDialogBuilder.setTitle(context.getResources().getString(R.string.mx_operation));
				// The item order fixes the meaning of which in onClick: 0 is agree, 1 is refuse,
				// and 2 is cancel.
				String[] items = new String[] {context.getResources().getString(R.string.mx_agree), context.getResources().getString(R.string.mx_refuse), context.getResources().getString(R.string.mx_cancel) };
				listDialogBuilder.setItems(items, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							WBNotificationService service = new WBNotificationService();
							int requestAutoRead = Integer.parseInt(operationParam.getString(0));
							// Sends the request id parsed from the first parameter together with
							// the operation's message id. The success override runs when the
							// service reports completion.
							service.applyRequest(requestAutoRead, nativeOperation.getMessageId(), new WBViewCallBack(context, true, context.getResources().getString(R.string.mx_warning_dialog_title), context.getResources().getString(R.string.mx_warning_dialog_in_progress)) {
								@Override
								public void success(Object result) {
									int userLoginId = MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity().getId();
									WBSysUtils.toast(mContext, mContext.getString(R.string.mx_toast_already_accept), Toast.LENGTH_SHORT);
									// The stored conversation message is marked "approved" only
									// when the message id is positive. The listener is notified
									// either way.
									if (nativeOperation.getMessageId() > 0) {
										DBStoreHelper.getInstance(mContext).updateConversationMessageAction(userLoginId, nativeOperation.getMessageId(), "approved");
									}
									if (listener != null) {
										listener.onNativeOperationInvoked();
									}
								};

								@Override
								public void failure(MXError e) {
									// Failure handling is left entirely to WBViewCallBack.
									super.failure(e);
								}
							});
							// The dialog closes right after the request is sent, before its result
							// arrives.
							dialog.dismiss();
						} else if (which == 1) {
							WBNotificationService service = new WBNotificationService();
							int requestAutoRead = Integer.parseInt(operationParam.getString(0));
							service.rejectRequest(requestAutoRead, nativeOperation.getMessageId(), new WBViewCallBack(context, true, context.getResources().getString(R.string.mx_warning_dialog_title), context.getResources().getString(R.string.mx_warning_dialog_in_progress)) {
								@Override
								public void success(Object result) {
									int userLoginId = MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity().getId();
									WBSysUtils.toast(mContext, mContext.getString(R.string.mx_toast_already_refuse), Toast.LENGTH_SHORT);
									if (nativeOperation.getMessageId() > 0) {
										// Mirrors the apply path but stores "rejected".
										DBStoreHelper.getInstance(mContext).updateConversationMessageAction(userLoginId, nativeOperation.getMessageId(), "rejected");
									}
									if (listener != null) {
										listener.onNativeOperationInvoked();
									}
								};

								@Override
								public void failure(MXError e) {
									super.failure(e);
								}
							});
							dialog.dismiss();
						} else {
							dialog.dismiss();
						}
					}
				});
				listDialogBuilder.show();
				return true;

			}
		} else if (NATIVE_SHOW_WIFI_DEBUG.equals(nativeOperation.getOperation())) {
			// Without URL parameters, ip and port stay null and are still put as extras.
			Map<String, String> params = nativeOperation.getUrlParamMap();
			String ip = null;
			String port = null;
			if (params != null) {
				ip = params.get("ip");
				port = params.get("port");
			}
			Intent intent = new Intent(context, WifiDebugActivity.class);
			// Starts the debug screen with FLAG_ACTIVITY_NEW_TASK.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("ip", ip);
			intent.putExtra("port", port);
			context.startActivity(intent);
		}

		return false;
	}
}
