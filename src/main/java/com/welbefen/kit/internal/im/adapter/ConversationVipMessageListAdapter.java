/*
 * Renders VIP conversation messages as search-result rows: the sender's avatar and name come from
 * the person cache, followed by a formatted time and a one-line preview chosen by message type.
 * Text and notice bodies keep their HTML styling and go through smiley conversion. Revoked and
 * plugin messages get fixed or plugin-derived labels. Other types are labelled through a
 * key-to-label table loaded once in the constructor from two string arrays. Rows are recycled
 * through a ViewHolder stored in each view's tag.
 */
package com.welbefen.kit.internal.im.adapter;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.ShareLink;
import com.welbefen.kit.internal.common.bean.cache.CachePerson;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.cache.MXPersonCacheHolder;
import com.welbefen.kit.internal.common.util.SystemDateUtils;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;
import com.welbefen.kit.internal.im.util.ConversationSmileyConversionUtil;
import com.welbefen.kit.ui.chat.MXChatPlugin;
import com.welbefen.kit.utils.logutils.MXLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConversationVipMessageListAdapter extends BaseAdapter {

	private Context mContext = null;

	private List<ConversationMessage> messageList = null;

	private ImageLoader imageLoader = null;

	/**
	 * Maps message type keys to display labels.
	 */
	private Map<String, String> catalogMap = new HashMap<String, String>();

	private String[] catalogKeys = null;

	private String[] catalogs = null;

	public ConversationVipMessageListAdapter(Context ctx, List<ConversationMessage> messageList) {
		super();
		this.mContext = ctx;
		this.messageList = messageList;
		imageLoader = ImageLoader.getInstance();

		catalogKeys = mContext.getResources().getStringArray(R.array.mx_conversation_message_type_key);
		catalogs = mContext.getResources().getStringArray(R.array.mx_conversation_message_type_value);

		// Pairs the two arrays by index, so the labels array needs at least as many entries as the
		// keys array; a repeated key keeps its last label.
		for (int i = 0; i < catalogKeys.length; i++) {
			catalogMap.put(catalogKeys[i], catalogs[i]);
		}

	}

	@Override
	public int getCount() {
		return messageList.size();
	}

	@Override
	public Object getItem(int position) {
		return messageList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder holder = null;
		ConversationMessage msg = messageList.get(position);

		if (convertView == null) {
			holder = new ViewHolder();
			view = LayoutInflater.from(mContext).inflate(R.layout.mx_conversation_search_result_item, null);
			holder.avatar = (ImageView) view.findViewById(R.id.avatar);
			holder.conversation_name = (TextView) view.findViewById(R.id.conversation_name);
			holder.search_result = (TextView) view.findViewById(R.id.search_result);
			holder.message_time = (TextView) view.findViewById(R.id.search_message_time);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// A sender id of zero or below skips the cache lookup and shows the default avatar with an
		// empty name, and so does a sender missing from the cache.
		if (msg.getSender_id() > 0) {
			CachePerson cachePerson = MXPersonCacheHolder.getInstance().getCachePersonByID(mContext, msg.getSender_id());
			if (cachePerson != null) {
				if (cachePerson.getAvatar_url() != null && !"".equals(cachePerson.getAvatar_url())) {
					imageLoader.displayImage(cachePerson.getAvatar_url(), holder.avatar, MXKit.getInstance().getAvatarDisplayImageOptions());
				} else {
					holder.avatar.setImageResource(R.drawable.mx_default_icon_avatar);
				}
				holder.conversation_name.setText(cachePerson.getName());
			} else {
				holder.avatar.setImageResource(R.drawable.mx_default_icon_avatar);
				holder.conversation_name.setText("");
			}
		} else {
			holder.avatar.setImageResource(R.drawable.mx_default_icon_avatar);
			holder.conversation_name.setText("");
		}

		if (msg.getCreated_at() != null && !"".equals(msg.getCreated_at())) {
			// created_at must be a numeric string, because it is parsed as a long before
			// formatting.
			holder.message_time.setText(SystemDateUtils.formateTime(mContext, Long.parseLong(msg.getCreated_at())));
		} else {
			holder.message_time.setVisibility(View.GONE);
		}

		String msg_text = msg.getBody_text();
		String message_type = msg.getMessage_type();
		if ("text_message".equals(message_type) || "notice_message".equals(message_type)) {
			if (msg_text != null) {
				// The styled text from Html.fromHtml is cast to SpannableStringBuilder and passed,
				// with the row's text size, to the smiley conversion helper, whose result becomes
				// the preview.
				holder.search_result.setText(ConversationSmileyConversionUtil.getInstace(mContext).getExpressionStringByBuilder(mContext, (SpannableStringBuilder) Html.fromHtml(msg_text), holder.search_result.getTextSize()));
			}
		} else if ("revoked_message".equals(message_type)) {
			if (msg_text != null) {
				// Revoked messages show a fixed notice instead of their body, but only when a body
				// is present.
				holder.search_result.setText(mContext.getString(R.string.mx_conversation_vip_revoked_msg));
			}
		} else if ("plugin_message".equals(message_type)) {
			// The generic custom-message label is shown first. It stays when the body is not JSON,
			// has no key, or names no registered plugin.
			holder.search_result.setText(mContext.getString(R.string.mx_label_msg_type_custom_msg));
			JSONObject json = null;
			try {
				// A parse failure is only logged, which leaves json null.
				json = JSON.parseObject(msg_text);
			} catch (Exception e) {
				MXLog.e("mx_app_warning", e);
			}

			if (json != null) {
				String msg_pulgin = json.getString("key");
				if (msg_pulgin != null && !"".equals(msg_pulgin)) {

					MXChatPlugin chatPlugin = MXUIEngine.getInstance().getChatManager().getChatPlugin(msg_pulgin);
					if (chatPlugin != null) {

						String str_plugin = chatPlugin.getName();

						// An empty plugin name falls back to the plugin's string resource when one
						// is set; one specific resource label is then replaced by a shorter fixed
						// label.
						if ((str_plugin == null || "".equals(str_plugin)) && chatPlugin.getNameResStringID() != 0) {
							str_plugin = mContext.getString(chatPlugin.getNameResStringID());
							if(str_plugin.equals("发送位置")) {
								str_plugin = "位置";
							}
						}
						// A plugin named Vote, for example, shows as "[Vote]".
						holder.search_result.setText("[" + str_plugin + "]");
					}
				}
			}
		} else if (message_type != null && !"".equals(message_type)) {
			if (catalogMap.containsKey(message_type)) {
				// A shared link appends its title after the label, or nothing when the message has
				// no ShareLink.
				if (message_type.equals("share_link")) {
					ShareLink shareLink = msg.getShareLink();
					holder.search_result.setText(catalogMap.get(message_type) + " " + (shareLink != null ? shareLink.getTitle() : ""));

				} else {
					holder.search_result.setText(catalogMap.get(message_type));
				}
			} else {
				// An unknown non-empty type falls back to the label of the first key in the table.
				holder.search_result.setText(catalogMap.get(catalogKeys[0]));
			}
		} else {
			// A null or empty type clears the preview.
			holder.search_result.setText("");
		}

		return view;
	}

	class ViewHolder {

		ImageView avatar;

		TextView conversation_name;

		TextView search_result;

		TextView message_time;

	}

}
