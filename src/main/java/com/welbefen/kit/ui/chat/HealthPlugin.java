/*
 * Renders health messages of two kinds, a like notice and a step ranking, from a JSON body.
 * getPluginView first needs the signed-in user's current identity. It then loads the message's
 * conversation from the local store and, through that conversation's ocu id, its ocu info. The
 * type field selects a layout, and both layouts open the same ocu app when tapped, passing the
 * ranking path and the raw message body as launch parameters. Other types and bodies that fail to
 * parse yield no view.
 */
package com.welbefen.kit.ui.chat;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.welbefen.kit.R;
import com.welbefen.kit.api.internal.NativeOperation;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.bean.im.ConversationOcuInfo;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.internal.common.util.ImageUtil;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;
import com.welbefen.kit.internal.core.service.ConversationService;
import com.welbefen.kit.ui.appcenter.internal.UrlAppLaunchHelper;
import com.welbefen.kit.utils.logutils.MXLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class HealthPlugin extends MXChatPlugin {
    /**
     * Shared by both avatar loads: memory caching stays on, the disk cache keeps source data, the
     * default avatar stands in while loading and on error, and corners are rounded with a radius
     * of 200 pixels.
     */
    private RequestOptions options = new RequestOptions().skipMemoryCache(false).diskCacheStrategy(DiskCacheStrategy.DATA).error(R.drawable.mx_default_icon_avatar).placeholder(R.drawable.mx_default_icon_avatar).transform(new RoundedCorners(200));

    @Override
    public boolean needShowUnreadMarker() {
        return false;
    }

    @Override
    public void createPluginMessage(Context context, MXChatPluginMessageSender sender) {
    }

    @Override
    public View getPluginView(final Context context, final String messageBody, int i) {
        UserAccount currentUser = MXCacheManager.getInstance().getCurrentUser();
        View view = null;
        // Without a signed-in user or a current identity there is no id to scope the conversation
        // lookup, so no view is built.
        if (currentUser == null || currentUser.getCurrentIdentity() == null) {
            return null;
        }
        int identityId = currentUser.getCurrentIdentity().getId();
        JSONObject json;
        try {
            json = JSONObject.parseObject(messageBody);
        } catch (Exception e) {
            MXLog.e("mx_app_warning", e);
            json = null;
        }
        if (json == null) {
            return null;
        }
        String type = json.getString("type");
        // conversation_id must be present, because a missing key makes getInteger return null and
        // intValue then throws.
        int conversationId = json.getInteger("conversation_id").intValue();
        // This lookup and the ocu info query run before the type check, so they happen for every
        // parsed body; the conversation must be found, since its ocu id is read directly.
        Conversation conversation = DBStoreHelper.getInstance(context).queryConversationByID(conversationId, identityId);
        final ConversationOcuInfo ocuInfo = new ConversationService().getOcuInfoByOcuId(context, conversation.getOcu_id(), identityId);
        // For like, the card shows the liker's avatar and a praise line formatted with their
        // username.
        if (TextUtils.equals("like", type)) {
            view = View.inflate(context, R.layout.mx_chat_health_praise_msg_layout, null);
            ImageView avatarView = (ImageView) view.findViewById(R.id.mx_praise_user_avatar);
            TextView praiseView = (TextView) view.findViewById(R.id.mx_praise_text);
            String likeAvatar = json.getString("like_avatar");
            String likeUsername = json.getString("like_username");
            ImageLoader.getInstance().displayImage(ImageUtil.inspectUrl(likeAvatar), avatarView, this.options);
            praiseView.setText(String.format(context.getString(R.string.mx_chat_health_praise_text), likeUsername));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // No ocu info, or an empty ocu id, shows a toast and launches nothing.
                    if (ocuInfo == null || TextUtils.isEmpty(ocuInfo.getOcu_id())) {
                        WBSysUtils.toast(context, context.getResources().getString(R.string.mx_app_store_app_install_alert), Toast.LENGTH_SHORT);
                        return;
                    }
                    NativeOperation nativeOperation = new NativeOperation();
                    nativeOperation.construct("launchApp://" + ocuInfo.getOcu_id());
                    nativeOperation.getExtParamMap().put("health_open_path", "health_ranking");
                    nativeOperation.getExtParamMap().put("ranking_param", messageBody);
                    UrlAppLaunchHelper.getInstance().launch(context, nativeOperation, null);
                }
            });
        } else if (TextUtils.equals("ranking", type)) {
            // For ranking, the card shows the rank, the step count, the champion's avatar and a
            // date line.
            view = View.inflate(context, R.layout.mx_chat_health_ranking_msg_layout, null);
            TextView rankingNumView = (TextView) view.findViewById(R.id.mx_chat_health_ranking_msg_num);
            TextView stepCountView = (TextView) view.findViewById(R.id.mx_chat_health_ranking_msg_step_count);
            ImageView championAvatarView = (ImageView) view.findViewById(R.id.mx_ranking_champion_user_avatar);
            TextView championTextView = (TextView) view.findViewById(R.id.mx_ranking_champion_text);
            TextView rankingTextView = (TextView) view.findViewById(R.id.mx_chat_health_ranking_text);
            TextView stepTextView = (TextView) view.findViewById(R.id.mx_chat_health_step_text);
            String ranking = json.getString("ranking");
            String step = json.getString("step");
            String championAvatar = json.getString("champion_avatar");
            String date = json.getString("date");
            rankingNumView.setText(ranking);
            stepCountView.setText(step);
            ImageLoader.getInstance().displayImage(ImageUtil.inspectUrl(championAvatar), championAvatarView, this.options);
            try {
                // date must be in yyyy-MM-dd form and is reformatted with a pattern from
                // resources. On a ParseException the error is logged and the champion text keeps
                // its layout default.
                Date parsedDate = new SimpleDateFormat("yyyy-MM-dd").parse(date);
                championTextView.setText(String.format(context.getString(R.string.mx_chat_health_ranking_text), new SimpleDateFormat(context.getResources().getString(R.string.mx_chat_health_rankingdate_formator)).format(parsedDate)));
            } catch (ParseException e2) {
                MXLog.e("mx_app_warning", e2);
            }
            // Long ranking numbers are shown in a different text colour
            if (ranking.trim().length() > 4) {
                rankingNumView.setTextColor(context.getResources().getColor(R.color.mx_health_bigger_text_color));
                stepCountView.setTextColor(context.getResources().getColor(R.color.mx_health_bigger_text_color));
                championTextView.setTextColor(context.getResources().getColor(R.color.mx_health_bigger_text_color));
                rankingTextView.setTextColor(context.getResources().getColor(R.color.mx_health_bigger_text_color));
                stepTextView.setTextColor(context.getResources().getColor(R.color.mx_health_bigger_text_color));
            } else {
                rankingNumView.setTextColor(context.getResources().getColor(R.color.mx_health_smaller_text_color));
                stepCountView.setTextColor(context.getResources().getColor(R.color.mx_health_smaller_text_color));
                championTextView.setTextColor(context.getResources().getColor(R.color.mx_health_smaller_text_color));
                rankingTextView.setTextColor(context.getResources().getColor(R.color.mx_health_smaller_text_color));
                stepTextView.setTextColor(context.getResources().getColor(R.color.mx_health_smaller_text_color));
            }
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This is the same launch as the like card, so both types open the ranking
                    // path with the full message body.
                    if (ocuInfo == null || TextUtils.isEmpty(ocuInfo.getOcu_id())) {
                        WBSysUtils.toast(context, context.getResources().getString(R.string.mx_app_store_app_install_alert), Toast.LENGTH_SHORT);
                        return;
                    }
                    NativeOperation nativeOperation = new NativeOperation();
                    nativeOperation.construct("launchApp://" + ocuInfo.getOcu_id());
                    nativeOperation.getExtParamMap().put("health_open_path", "health_ranking");
                    nativeOperation.getExtParamMap().put("ranking_param", messageBody);
                    UrlAppLaunchHelper.getInstance().launch(context, nativeOperation, null);
                }
            });
        }
        // view stays null for any type other than like or ranking.
        return view;
    }
}
