/*
 * Renders a service-account card message from JSON content. The name comes from the name field and
 * the avatar is loaded from avatar_url. Tapping marks the message read and opens the public
 * account for the id field. Content that cannot be parsed is logged and gives null.
 */
package com.welbefen.kit.ui.chat;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.util.ImageUtil;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;
import com.welbefen.kit.utils.logutils.MXLog;

public class OcuCardPlugin extends MXChatPlugin {

	@Override
	public View getPluginView(final Context context, String content, final int messageId) {
		JSONObject json = null;
		try {
			json = JSONObject.parseObject(content);
		} catch (Exception e) {
			MXLog.e("mxdebug", e);
		}
		if (json != null) {
			View view = LayoutInflater.from(context).inflate(R.layout.mx_chat_plugin_card, null);

			TextView name = (TextView) view.findViewById(R.id.name);
			TextView email = (TextView) view.findViewById(R.id.phone);
			TextView org = (TextView) view.findViewById(R.id.type);
			ImageView avatar = (ImageView) view.findViewById(R.id.avatar);

			name.setVisibility(View.VISIBLE);
			// The phone line is hidden, and the type line always shows the service-contact label
			// whatever the content holds.
			email.setVisibility(View.GONE);
			avatar.setVisibility(View.VISIBLE);

			org.setText(context.getString(R.string.mx_service_contact));

			final String nameString = json.getString("id");
			final String nick_nameString = json.getString("name");
			final String avatarURL = json.getString("avatar_url");

			//显示昵称
			if (!TextUtils.isEmpty(nick_nameString)) {
				name.setText(nick_nameString);
			}
			//显示头像
			if (!TextUtils.isEmpty(avatarURL)) {
				ImageLoader.getInstance().displayImage(ImageUtil.inspectUrl(avatarURL), avatar,
						MXKit.getInstance().getAvatarDisplayImageOptions());
			}

			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					markReadMessage(context, messageId);
					// id must hold an integer string, because Integer.valueOf throws on anything
					// else at tap time.
					WBSysUtils.viewPublicInfo(context, Integer.valueOf(nameString));
				}
			});

			return view;
		}

		return null;
	}

	/**
	 * Empty body, so this plugin sends nothing from here.
	 */
	@Override
	public void createPluginMessage(Context context, MXChatPluginMessageSender messageSender) {
	}
}
