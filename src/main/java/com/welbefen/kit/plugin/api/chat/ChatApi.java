/*
 * Bridges chat calls from a plugin layer to the messaging API: deleting a message, starting a
 * chat, reading a conversation or messages, creating a graph message and sending a plugin message.
 * Results go back through a generic callback, which is only answered when it is a Cordova
 * CallbackContext: JSON on success, handleError's mxError otherwise. Methods that read data first
 * need the cached current user and report an empty error when there is none.
 */
package com.welbefen.kit.plugin.api.chat;

import android.app.Activity;
import android.content.Context;

import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.api.callback.MXApiCallback;
import com.welbefen.kit.api.callback.MXJsonCallBack;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.bean.im.ConversationGraph;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.internal.common.util.JsonUtils;
import com.welbefen.kit.internal.core.MXContext;
import com.welbefen.kit.internal.im.ConversationActivity;
import com.welbefen.kit.internal.im.assist.ConversationMessageSender;
import com.welbefen.kit.internal.upload.UploadFileWrapper;
import com.welbefen.kit.ui.chat.ChatService;
import com.welbefen.kit.ui.chat.MXChatPluginMessge;
import com.welbefen.kit.ui.chat.internal.ChatController;
import com.welbefen.kit.utils.logutils.MXLog;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChatApi {

	/**
	 * Created lazily by getInstance on first use and reused afterwards.
	 */
	private static ChatApi instance;

	private ChatApi() {

	}

	public static ChatApi getInstance() {
		if (instance == null)
			instance = new ChatApi();
		return instance;
	}

	public boolean deleteMsgByID(Context context, String parameter) {
		// A null or empty id returns false without calling the API; a non-numeric id makes
		// parseInt throw.
		if (parameter == null || "".equals(parameter))
			return false;
		return MXAPI.getInstance(context).removeConversationMessage(Integer.parseInt(parameter));
	}

	public void chat(Context context, String[] members){
		// All callback methods are empty, so the outcome of starting the chat is not reported to
		// the caller.
		MXAPI.getInstance(context).chat(members, new MXApiCallback() {

			@Override
			public void onSuccess() {

			}

			@Override
			public void onLoading() {

			}

			@Override
			public void onFail(MXError error) {

			}
		});
	}
	
	public <T> void getConversationByID(Context context,int parameter,T callBack) {
		
		UserAccount cu = MXCacheManager.getInstance().getCurrentUser();
		if (cu == null) {
			handleError("", callBack);
			return;
		}
		// The lookup is scoped to the current identity's id. A missing conversation is reported as
		// an empty error.
		Conversation c = ChatController.getInstance().getConversationByID(context, parameter, cu.getCurrentIdentity().getId());
		if (c != null) {
			String jsonString = JsonUtils.toJson(ChatService.getInstance().convertMXConversation(context, c));
			if (callBack instanceof CallbackContext) {
				((CallbackContext) callBack).success(jsonString);
			}
		} else {
			handleError("", callBack);
		}
		
	}
	
	@SuppressWarnings("unchecked")
	public <T> void createGraph(Activity activity, String title,
			String image, String url, String appUrl,
			String description, String[] members, final T callBack) {
		
		ConversationGraph graph = new ConversationGraph();
		graph.setTitle(title);
		graph.setImage(image);
		graph.setUrl(url);
		graph.setApp_url(appUrl);
		graph.setDescription(description);
		// onResult passes the JSON from the API straight to the callback; onFail reports the
		// error's message.
		MXAPI.getInstance(activity).createGraph(activity, graph, members, new MXJsonCallBack() {

			@Override
			public void onSuccess() {
				
			}

			@Override
			public void onResult(String jsonString) {
				
				if (callBack instanceof CallbackContext)
					((CallbackContext) callBack).success(jsonString);
			}

			@Override
			public void onLoading() {
				
			}

			@Override
			public void onFail(MXError error) {
				handleError(error.getMessage(), callBack);
			}
			
		});
		
	}
	
	public <T> void getMessagesByIds(Context context, JSONArray numberArr,T callBack) {
		
		UserAccount cu = MXCacheManager.getInstance().getCurrentUser();
		if (cu == null) {
			handleError("", callBack);
			return;
		}
		// A null or empty array is rejected before any database access.
		if (numberArr == null || numberArr.length() < 1) {
			handleError("Wrong Message ids!", callBack);
			return;
		}
		List<Object> result = new ArrayList<Object>();
		// Example: ids [3, 0, "x"] query only 3. The positive check skips 0, and "x" fails getInt,
		// is logged and skipped, so the JSON holds one entry.
		for (int i = 0; i < numberArr.length(); i++) {
			try {
				int idStr = numberArr.getInt(i);
				if (idStr > 0) {
					ConversationMessage cm = DBStoreHelper.getInstance(context).queryMessageByID(String.valueOf(idStr), cu.getCurrentIdentity().getId());
					Object converMessage = ChatService.getInstance().convertMXMessage(context, cm);
					result.add(converMessage);
				}
			} catch (Exception e) {
				MXLog.e("mx_app_warning", e);
			}
		}
		// The list is sent even if every id was skipped, giving an empty JSON array.
		String jsonString = JsonUtils.toJson(result);
		if (callBack instanceof CallbackContext)
			((CallbackContext) callBack).success(jsonString);
	}
	
	@SuppressWarnings({ "unchecked", "static-access" })
	public <T> void sendPluginMessage(final Context context, int conversationId, final String linetype, JSONObject content, final T callBack) {
		
		UserAccount cu = MXCacheManager.getInstance().getCurrentUser();
		if (cu == null) {
			handleError("", callBack);
			return;
		}
		MXChatPluginMessge cpm = new MXChatPluginMessge(content.toString(), linetype);
		// A non-positive id sends without a conversation and without a callback, so callBack is
		// never answered on this path.
		if (conversationId <= 0) {
			ChatController.getInstance().sendPluginMessage(cpm, context, cu.getCurrentIdentity().getId());
		} else {
			Conversation cv = ChatController.getInstance().getConversationByID(context, conversationId, cu.getCurrentIdentity().getId());
			ConversationMessageSender.ConversationMessageFileUploadCallBack cb = new ConversationMessageSender.ConversationMessageFileUploadCallBack() {

				@Override
				public void onNewConversationSuccess(Conversation cv) {
					MXContext.getInstance().saveConversationRefreshMark();
				}

				@Override
				public void onMessageSendFail(MXError error) {
					handleError("send message fail!", callBack);
				}

				@Override
				public void onMessageReplySuccess(Conversation cv, ConversationMessage cm) {
					
					// On a reply, the refresh mark is saved, the chat list and open conversation
					// screen are reloaded, and the conversation's last message is updated for the
					// current identity.
					MXContext.getInstance().saveConversationRefreshMark();
					ChatController.getInstance().refreshChatList(context);
					ConversationActivity.reloadMessages(context, true);
					// The current user is read again from the cache at reply time.
					UserAccount cu = MXCacheManager.getInstance().getCurrentUser();
					ChatController.getInstance().updateConversationLastMessageByConversationID(context, cv.getConversation_id(), cu.getCurrentIdentity().getId());
				}

				@Override
				public void onFileProgressUpdate(ConversationMessage cm, UploadFileWrapper wrapper) {
					handleError("send message fail!", callBack);
				}
				
			};
			ChatController.getInstance().sendPluginMessage(cpm, context, cv, cu.getCurrentIdentity().getId(), cb);
		}
		
	}
	
	/**
	 * Only a CallbackContext receives the error; any other callback type is silently ignored.
	 */
	private <T> void handleError(String errorMsg, T callBack) {
		
		if (callBack instanceof CallbackContext)
			((CallbackContext) callBack).mxError(errorMsg);
	}
	
}
