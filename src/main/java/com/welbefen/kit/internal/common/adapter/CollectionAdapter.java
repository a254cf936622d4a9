/*
 * Turns a list of CollectionObject records into list rows. Each row has a sender header and a body
 * whose layout depends on the message type and on whether the record belongs to the safe deposit
 * box. getView picks or reuses a row view keyed by getLayoutKey, looks the sender up in the person
 * cache, fills the header, then fills the type-specific views from the record, loading remote
 * images through the shared ImageLoader. Voice rows rely on a PlayVoiceEngineImpl that is handed
 * this adapter, and its playing position decides which row shows the running animation. A search
 * condition set through setCondition highlights matching names and text the next time rows are
 * bound.
 */
package com.welbefen.kit.internal.common.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.bean.CollectionObject;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.cache.CachePerson;
import com.welbefen.kit.internal.common.bean.im.DocShareMessage;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.cache.MXPersonCacheHolder;
import com.welbefen.kit.internal.common.cache.cipher.MXCacheEngine;
import com.welbefen.kit.internal.common.manager.AudioMediaManager;
import com.welbefen.kit.internal.common.util.FileUtils;
import com.welbefen.kit.internal.common.util.ImageUtil;
import com.welbefen.kit.internal.common.util.MXUrlUtils;
import com.welbefen.kit.internal.common.util.StringUtils;
import com.welbefen.kit.internal.common.util.SystemDateUtils;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.common.view.SpannableTextView;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;
import com.welbefen.kit.internal.core.imageloader.listener.ImageLoadingListener;
import com.welbefen.kit.internal.im.adapter.PlayVoiceEngineImpl;
import com.welbefen.kit.internal.im.util.ConversationSmileyConversionUtil;
import com.welbefen.kit.mail.k9.mail.internet.MimeUtility;
import com.welbefen.kit.plugin.web.MXWebActivity;
import com.welbefen.kit.ui.chat.PlayVoiceEngine;
import com.welbefen.kit.ui.widget.MXVariableTextView;
import com.google.gson.Gson;

import java.util.List;

/**
 * List adapter for collection records; any error while binding a row is caught, and the list gets
 * a hidden placeholder view instead of an exception.
 */
public class CollectionAdapter extends BaseAdapter {
    /**
     * Backing records, kept by reference. getCount, getItem and getView read it directly, so
     * changes to the list show once the list view asks for rows again.
     */
    private List<CollectionObject> data = null;

    private Context ctx;

    /**
     * Reports which position is playing and whether playback is running. It is created in the
     * constructor and wired back to this adapter.
     */
    private PlayVoiceEngine playVoiceEngine = null;

    /**
     * Search text used to highlight matches in sender names and in normal text messages; null or
     * empty turns highlighting off.
     */
    private String condition;

    /**
     * Holder of the row most recently bound. getView reassigns it on every call before use, so its
     * value carries no meaning between calls.
     */
    private ViewHolder holder;

    /**
     * Single hidden view returned for any row whose binding failed; created on first need and then
     * reused.
     */
    private View mPlaceholder;

    private final ImageLoader mImageLoader;

    /**
     * Caches the child views of one row so a recycled row skips findViewById. Only the fields that
     * belong to the inflated layout are set; the rest stay null, and the body step touches only
     * the fields of its own type.
     */
    private class ViewHolder {
        ImageView user_avatar;
        TextView user_name;
        TextView message_time;
        TextView collection_message;
        SpannableTextView link_collection_msg;

        ImageView file_thumb;
        TextView file_name;
        TextView file_size;

        ImageView image_content;

        ImageView video_cover;
        ImageView video_mask;

        TextView message_voice_play_anim_tv;
        TextView message_voice_duration;
        LinearLayout link_message_header;
        LinearLayout link_message_web_header;
        TextView message_web_link_time;
        TextView linkTitle;
        ImageView linkThumb;
        RelativeLayout link_thumb_layout;

        TextView thread_title;
        RelativeLayout thread_thumb_layout;
        ImageView thread_thumb;

        LinearLayout message_map_layout;
        MXVariableTextView map_title;
        MXVariableTextView map_small_title;

        LinearLayout bottomLayout;
        SpannableTextView linkText;

        SpannableTextView docview_share_link;

        TextView topicTitle;
        ImageView topicThumb;
        RelativeLayout topicThumbLayout;

        /**
         * Key from getLayoutKey for the record this row was inflated for; getView reuses the row
         * only when the new record gives an equal key.
         */
        String layoutKey;
    }

    /**
     * Keeps the context and the list, then creates the voice engine and passes it this adapter so
     * playback can refer back to the rows.
     */
    public CollectionAdapter(Context ctx, List<CollectionObject> data) {
        this.ctx = ctx;
        this.data = data;
        playVoiceEngine = new PlayVoiceEngineImpl();
        ((PlayVoiceEngineImpl) playVoiceEngine).setAdapter(this);
        mImageLoader = ImageLoader.getInstance();
    }

    /**
     * Forwards the handler to the voice engine. The cast holds because the constructor always
     * creates a PlayVoiceEngineImpl.
     */
    public void setHandler(Handler handler) {
        ((PlayVoiceEngineImpl) playVoiceEngine).setHandler(handler);
    }

    public boolean isPlaying() {
        return playVoiceEngine.isPlaying();
    }

    public void setPlaying(boolean playing) {
        playVoiceEngine.setPlaying(playing);
    }

    /**
     * Toggles playback for a row. Calling it for the row that is playing stops that row. Calling
     * it for another row while something plays stops the current row and starts the new one. With
     * nothing playing, it just starts the row. For example, with row 3 playing, a call for 3 only
     * stops, while a call for 5 stops 3 and then plays 5.
     */
    public void playVoiceMessage(int position) {
        if (playVoiceEngine.getPlayingVoicePosition() == position && playVoiceEngine.isPlaying()) {
            playVoiceEngine.stopPlayVoice();
        } else if (playVoiceEngine.isPlaying()) {
            playVoiceEngine.stopPlayVoice();
            playVoiceEngine.playVoice(position);
        } else {
            playVoiceEngine.playVoice(position);
        }
    }

    /**
     * Runs when a voice finishes and clears the background-play flag on the shared audio manager.
     */
    public void onPlayingCompletion() {
        AudioMediaManager.getInstance().setBackgroundPlayFlag(false);
    }

    /**
     * Maps each known message type to a view-type id from 0 to 8. Any other type, notice_message
     * included, falls to 0 and so shares the recycling pool of text_message. getView's layout-key
     * check handles such mixes by inflating again when a recycled row does not fit.
     */
    @Override
    public int getItemViewType(int position) {
        String message_type = data.get(position).getMessage_type();
        int type = 0;
        if ("text_message".equals(message_type)) {
            type = 0;
        } else if ("file".equals(message_type)) {
            type = 1;
        } else if ("image".equals(message_type)) {
            type = 2;
        } else if ("video".equals(message_type)) {
            type = 3;
        } else if ("voice_file".equals(message_type)) {
            type = 4;
        } else if ("link".equals(message_type)) {
            type = 5;
        } else if ("thread".equals(message_type)) {
            type = 6;
        } else if ("plugin_message".equals(message_type)) { // 插件消息
            type = 7;
        } else if ("interact_message".equals(message_type)) { // 互动消息
            type = 8;
        }

        return type;
    }

    /**
     * Must stay one above the largest id getItemViewType returns, because the list view only
     * accepts view types below this count.
     */
    @Override
    public int getViewTypeCount() {
        return 9;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    /**
     * The id is just the position, so it follows the row's place in the list rather than the
     * record it shows.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Builds or rebinds one row in four steps: choose or inflate the layout, resolve the sender
     * from the cache, fill the shared header (avatar, name, time), then fill the body for the
     * message type. Everything runs inside a try block. An exception or OutOfMemoryError anywhere,
     * for example from parsing a non-numeric created_at, ends with the hidden placeholder instead
     * of a row.
     */
    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        try {
            // Position, record and type stay fixed for this call, and the click listeners created
            // below capture them as final values.
            final CollectionObject co = data.get(position);
            String message_type = co.getMessage_type();
            int message_id = co.getMessage_id();
            // true when the sender was found in the person cache
            boolean senderFound = false;
            CachePerson person;
            String name = null;
            String avatar_url = null;
            // A fresh view is inflated when none is recycled or the recycled one was built for a
            // different layout. A recycled view keeps the holder stored in its tag.
            String layoutKey = getLayoutKey(co);
            // Discards a recycled view when its tag is not a ViewHolder (the placeholder never
            // gets a tag) or when the view was built for another key. For example, a row inflated
            // for "image:true" is not reused for an "image:false" record.
            if (view != null && !(view.getTag() instanceof ViewHolder && layoutKey.equals(((ViewHolder) view.getTag()).layoutKey))) {
                view = null;
            }
            if (view == null) {
                // A new holder is made for each inflation and stored as the view's tag further
                // down, so it travels with the view when the view is recycled.
                holder = new ViewHolder();

                // Each branch inflates the safe-box or the normal layout for its type and picks
                // out the children the body step uses. Inflating with a null parent means the
                // root's own layout attributes in the XML are not applied.
                if ("text_message".equals(message_type)) {
                    // Safe-box text rows have linkText and no link_collection_msg, and normal rows
                    // have the reverse. This is why the body step checks the same flag before
                    // touching either view.
                    if (co.isSafe_deposit_box()) {
                        view = LayoutInflater.from(ctx).inflate(R.layout.mx_safe_box_list_item_text, null);
                        holder.linkText = (SpannableTextView) view.findViewById(R.id.collection_message_link_text);
                        // Long clicks are disabled once, at inflation, and a recycled row keeps
                        // that setting.
                        holder.linkText.forbidLongClick();
                    } else {
                        view = LayoutInflater.from(ctx).inflate(R.layout.mx_collections_list_item_text, null);
                        holder.link_collection_msg = (SpannableTextView) view.findViewById(R.id.link_collection_msg);
                        holder.link_collection_msg.forbidLongClick();
                    }
                    // collection_message exists in both text layouts, so it is looked up after the
                    // branch.
                    holder.collection_message = (TextView) view.findViewById(R.id.collection_message);
                } else if ("file".equals(message_type)) {
                    if (co.isSafe_deposit_box()) {
                        view = LayoutInflater.from(ctx).inflate(R.layout.mx_safe_box_list_item_file, null);
                        holder.bottomLayout = (LinearLayout) view.findViewById(R.id.layout_bottom);
                    } else {
                        view = LayoutInflater.from(ctx).inflate(R.layout.mx_collections_list_item_file, null);
                    }

                    holder.file_thumb = (ImageView) view.findViewById(R.id.file_thumb);
                    holder.file_name = (TextView) view.findViewById(R.id.file_name);
                    holder.file_size = (TextView) view.findViewById(R.id.file_size);
                } else if ("image".equals(message_type)) {
                    if (co.isSafe_deposit_box()) {
                        view = LayoutInflater.from(ctx).inflate(R.layout.mx_safe_box_list_item_image, null);
                        holder.bottomLayout = (LinearLayout) view.findViewById(R.id.layout_bottom);
                    } else {
                        view = LayoutInflater.from(ctx).inflate(R.layout.mx_collections_list_item_image, null);
                    }
                    holder.image_content = (ImageView) view.findViewById(R.id.image_content);
                } else if ("video".equals(message_type)) {
                    if (co.isSafe_deposit_box()) {
                        view = LayoutInflater.from(ctx).inflate(R.layout.mx_safe_box_list_item_video, null);
                        holder.bottomLayout = (LinearLayout) view.findViewById(R.id.layout_bottom);
                    } else {
                        view = LayoutInflater.from(ctx).inflate(R.layout.mx_collections_list_item_video, null);
                    }
                    holder.video_cover = (ImageView) view.findViewById(R.id.video_cover);
                    holder.video_mask = (ImageView) view.findViewById(R.id.video_mask);
                } else if ("voice_file".equals(message_type)) {
                    if (co.isSafe_deposit_box()) {
                        view = LayoutInflater.from(ctx).inflate(R.layout.mx_safe_box_list_item_voice, null);
                        holder.bottomLayout = (LinearLayout) view.findViewById(R.id.layout_bottom);
                    } else {
                        view = LayoutInflater.from(ctx).inflate(R.layout.mx_collections_list_item_voice, null);
                    }
                    // Voice rows draw their play icon as a compound drawable on this text view and
                    // show the duration in a separate view.
                    holder.message_voice_play_anim_tv = (TextView) view.findViewById(R.id.message_voice_play_anim_tv);
                    holder.message_voice_duration = (TextView) view.findViewById(R.id.message_voice_duration);
                } else if ("link".equals(message_type)) {
                    if (co.isSafe_deposit_box()) {
                        view = LayoutInflater.from(ctx).inflate(R.layout.mx_safe_box_list_item_link, null);
                        holder.bottomLayout = (LinearLayout) view.findViewById(R.id.layout_bottom);
                    } else {
                        view = LayoutInflater.from(ctx).inflate(R.layout.mx_collections_list_item_link, null);
                    }
                    // Link rows keep two alternative headers, one for a known sender and one web
                    // header with its own time, plus a thumb layout that can be hidden as a whole.
                    holder.link_message_header = (LinearLayout) view.findViewById(R.id.link_message_header);
                    holder.link_message_web_header = (LinearLayout) view.findViewById(R.id.link_message_web_header);
                    holder.message_web_link_time = (TextView) view.findViewById(R.id.message_web_link_time);
                    holder.linkTitle = (TextView) view.findViewById(R.id.link_title);
                    holder.link_thumb_layout = (RelativeLayout) view.findViewById(R.id.link_thumb_layout);
                    holder.linkThumb = (ImageView) view.findViewById(R.id.link_thumb);
                } else if ("thread".equals(message_type)) {
                    if (co.isSafe_deposit_box()) {
                        view = LayoutInflater.from(ctx).inflate(R.layout.mx_safe_box_list_item_thread, null);
                        holder.bottomLayout = (LinearLayout) view.findViewById(R.id.layout_bottom);
                    } else {
                        view = LayoutInflater.from(ctx).inflate(R.layout.mx_collections_list_item_thread, null);
                    }
                    holder.thread_thumb_layout = (RelativeLayout) view.findViewById(R.id.thread_thumb_layout);
                    holder.thread_thumb = (ImageView) view.findViewById(R.id.thread_thumb);
                    holder.thread_title = (TextView) view.findViewById(R.id.thread_title);
                } else if ("plugin_message".equals(message_type)) {
                    // The plugin title is HTML that wraps a JSON object, and its key field chooses
                    // between the map layout, the doc-share layout and a fallback text layout. A
                    // title that is not JSON, or has no key, throws here and sends the row to the
                    // placeholder.
                    String htmlStr = String.valueOf(Html.fromHtml(co.getTitle()));
                    JSONObject json = JSONObject.parseObject(htmlStr);
                    String key = (String) json.get("key");
                    if (key.equals("mx_location")) {
                        if (co.isSafe_deposit_box()) {
                            view = LayoutInflater.from(ctx).inflate(R.layout.mx_safe_box_list_item_map, null);
                            holder.bottomLayout = (LinearLayout) view.findViewById(R.id.layout_bottom);
                        } else {
                            view = LayoutInflater.from(ctx).inflate(R.layout.mx_collections_list_item_map, null);
                        }
                        holder.message_map_layout = (LinearLayout) view.findViewById(R.id.message_map_layout);
                        holder.map_title = (MXVariableTextView) view.findViewById(R.id.message_map_title);
                        holder.map_small_title = (MXVariableTextView) view.findViewById(R.id.message_map_small_title);
                    } else if (key.equals("mx_doc_view")) {
                        if (co.isSafe_deposit_box()) {
                            view = LayoutInflater.from(ctx).inflate(R.layout.mx_safe_box_list_item_sharedoc, null);
                            holder.bottomLayout = (LinearLayout) view.findViewById(R.id.layout_bottom);
                        } else {
                            view = LayoutInflater.from(ctx).inflate(R.layout.mx_collections_list_item_sharedoc, null);
                        }
                        // Doc-share rows use the message_map_layout id for their clickable card.
                        holder.message_map_layout = (LinearLayout) view.findViewById(R.id.message_map_layout);
                        holder.docview_share_link = (SpannableTextView) view.findViewById(R.id.docview_share_link);
                    } else {
                        if (co.isSafe_deposit_box()) {
                            view = LayoutInflater.from(ctx).inflate(R.layout.mx_safe_box_list_item_text, null);
                            holder.bottomLayout = (LinearLayout) view.findViewById(R.id.layout_bottom);
                        } else {
                            view = LayoutInflater.from(ctx).inflate(R.layout.mx_collections_list_item_text, null);
                        }
                        holder.collection_message = (TextView) view.findViewById(R.id.collection_message);
                        holder.collection_message.setText("无法显示该插件消息内容");
                    }
                } else if ("interact_message".equals(message_type)) {
                    if (co.isSafe_deposit_box()) {
                        view = LayoutInflater.from(ctx).inflate(R.layout.mx_safe_box_list_item_topic, null);
                        holder.bottomLayout = (LinearLayout) view.findViewById(R.id.layout_bottom);
                    } else {
                        view = LayoutInflater.from(ctx).inflate(R.layout.mx_collections_list_item_topic, null);
                    }
                    // Topic rows keep both the thumb image and its surrounding layout so the whole
                    // thumb area can be hidden.
                    holder.topicTitle = (TextView) view.findViewById(R.id.topic_title);
                    holder.topicThumb = (ImageView) view.findViewById(R.id.topic_thumb);
                    holder.topicThumbLayout = (RelativeLayout) view.findViewById(R.id.topic_thumb_layout);
                } else if ("notice_message".equals(message_type)) {
                    if (co.isSafe_deposit_box()) {
                        view = LayoutInflater.from(ctx).inflate(R.layout.mx_safe_box_list_item_text, null);
                        holder.bottomLayout = (LinearLayout) view.findViewById(R.id.layout_bottom);
                    } else {
                        view = LayoutInflater.from(ctx).inflate(R.layout.mx_collections_list_item_text, null);
                    }
                    holder.collection_message = (TextView) view.findViewById(R.id.collection_message);
                }

                // view is still null only for a type that none of the branches handle. Then no
                // holder is tagged, and that row ends in the placeholder once the header step
                // reaches the unset message_time.
                if (view != null) {
                    holder.user_avatar = (ImageView) view.findViewById(R.id.user_avatar);
                    // Safe-box layouts use different ids for the sender name and time, so the
                    // holder reads whichever pair this layout defines.
                    if (co.isSafe_deposit_box()) {
                        holder.user_name = (TextView) view.findViewById(R.id.safebox_user_name);
                        holder.message_time = (TextView) view.findViewById(R.id.safebox_message_time);
                    } else {
                        holder.user_name = (TextView) view.findViewById(R.id.user_name);
                        holder.message_time = (TextView) view.findViewById(R.id.message_time);
                    }
                    holder.layoutKey = layoutKey;
                    view.setTag(holder);
                }
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // Only positive sender ids are looked up. For zero, negative or uncached ids, name and
            // avatar stay null and senderFound stays false; the header and the link body both
            // depend on this.
            int sender_id = co.getSender_id();

            if (sender_id > 0) {
                person = MXPersonCacheHolder.getInstance().getCachePersonByID(ctx, sender_id);
                if (person != null) {
                    name = person.getName();
                    avatar_url = person.getAvatar_url();
                    senderFound = true;
                }
            }

            if (holder.user_avatar != null) {
                holder.user_avatar.setVisibility(View.VISIBLE);
                // The default avatar is set first, so a recycled row does not keep the previous
                // sender's picture while the new one loads or when there is none.
                holder.user_avatar.setImageResource(R.drawable.mx_default_icon_avatar);
                if (avatar_url != null && !"".equals(avatar_url)) {
                    // A value beginning with "/" is a server path. For example, "/a.png" becomes
                    // the configured host followed by "/a.png" and loads with the default options.
                    // Anything else is used as a full URL and loads with the avatar options.
                    if (avatar_url.startsWith("/")) {
                        mImageLoader.displayImage(MXKit.getInstance().getKitConfiguration().getServerHost() + avatar_url, holder.user_avatar,
                                ImageLoader.DEFAULT_OPTIONS);
                    } else {
                        mImageLoader.displayImage(avatar_url, holder.user_avatar, ImageLoader.AVATAR_OPTIONS);
                    }
                    // Tapping the avatar opens the sender's profile; this listener is attached
                    // only when an avatar URL is known.
                    holder.user_avatar.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            viewPersonInfo(co);
                        }
                    });
                }
            }

            if (holder.user_name != null) {
                // Cleared first, so a recycled row shows no name when the sender is unknown.
                holder.user_name.setText("");
                if (name != null && !"".equals(name)) {
                    if (TextUtils.isEmpty(condition)) {
                        holder.user_name.setText(name);
                    } else {
                        // buildConditionHighlight returns an HTML string built from the name and
                        // the condition. An empty result falls back to the plain name; otherwise
                        // the HTML is parsed for display.
                        String stringBuilder = StringUtils.buildConditionHighlight(ctx, new StringBuilder(name), condition, 0);

                        if (TextUtils.isEmpty(stringBuilder)) {
                            holder.user_name.setText(name);
                        } else {
                            holder.user_name.setText(Html.fromHtml(stringBuilder));
                        }
                    }
                    holder.user_name.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            viewPersonInfo(co);
                        }
                    });
                }
            }

            // created_at is parsed as a long, and safe-box rows and normal rows use two different
            // formatters. A value that does not parse throws, and the row becomes the placeholder.
            if (co.getCreated_at() != null && !"".equals(co.getCreated_at())) {
                if (co.isSafe_deposit_box()) {
                    holder.message_time.setText(SystemDateUtils.formateTime(ctx, Long.parseLong(co.getCreated_at())));
                } else {
                    holder.message_time.setText(SystemDateUtils.formateTime2(ctx, Long.parseLong(co.getCreated_at())));
                }
            } else {
                holder.message_time.setText("");
            }

            if ("text_message".equals(message_type)) {
                if (co.isSafe_deposit_box()) {
                    // In the safe box, a valid URL goes to the link view and the plain text view
                    // is hidden. Other text is parsed by StringUtils.parseContent, read as HTML
                    // and passed through the smiley converter together with the view's text size.
                    if (StringUtils.isValidUrl(co.getTitle())) {
                        holder.linkText.setVisibility(View.VISIBLE);
                        holder.collection_message.setVisibility(View.GONE);
                        holder.linkText.setText(co.getTitle());
                    } else {
                        holder.linkText.setVisibility(View.GONE);
                        holder.collection_message.setVisibility(View.VISIBLE);
                        String parseContent = StringUtils.parseContent(co.getTitle());
                        holder.collection_message.setText(ConversationSmileyConversionUtil
                                .getInstace(ctx)
                                .getExpressionStringByBuilder(ctx, (SpannableStringBuilder) Html.fromHtml(parseContent),
                                        holder.collection_message.getTextSize()
                                )
                        );
                    }
                } else {
                    String stringBuilder = null;
                    String title = co.getTitle();
                    // An empty title returns as soon as the header is filled, leaving the body
                    // views as they are.
                    if (TextUtils.isEmpty(title)) {
                        return view;
                    }
                    // Web addresses, phone numbers and e-mail addresses go to the link view as
                    // plain text. Anything else gets optional highlighting, HTML parsing and
                    // smiley conversion in the text view.
                    if (StringUtils.matchPageUrl(title) || StringUtils.checkMobileNumber(title) || StringUtils.checkEmail(title)) {
                        holder.link_collection_msg.setText(title);

                        holder.collection_message.setVisibility(View.GONE);
                        holder.link_collection_msg.setVisibility(View.VISIBLE);
                    } else {

                        if (!TextUtils.isEmpty(condition)) {
                            stringBuilder = StringUtils.buildConditionHighlight(ctx, new StringBuilder(co.getTitle()), condition, 0);
                        }

                        // With no condition, or when highlighting yields nothing, the raw title is
                        // parsed as HTML instead.
                        if (TextUtils.isEmpty(stringBuilder)) {
                            stringBuilder = co.getTitle();
                        }
                        holder.collection_message.setText(ConversationSmileyConversionUtil
                                .getInstace(ctx)
                                .getExpressionStringByBuilder(ctx, (SpannableStringBuilder) Html.fromHtml(stringBuilder),
                                        holder.collection_message.getTextSize()
                                )
                        );
                        holder.collection_message.setVisibility(View.VISIBLE);
                        holder.link_collection_msg.setVisibility(View.GONE);
                    }
                }
            } else if ("file".equals(message_type)) {
                // The thumbnail URL goes through inspectUrl before loading. If loading fails, the
                // listener falls back to an icon picked from the MIME type guessed from the file
                // name's extension; with no file name it sets nothing.
                String imageUrl = MXUrlUtils.inspectUrl(co.getThumbnail_url());
                mImageLoader.displayImage(imageUrl, holder.file_thumb, ImageLoader.ARTICLE_BIG_OPTIONS, new ImageLoadingListener.Impl() {
                    // 加载失败，使用本地图片
                    @Override
                    public void onLoadFailed(ImageView view) {
                        String fileName = co.getFile_name();
                        if (!TextUtils.isEmpty(fileName)) {
                            view.setImageResource(FileUtils.getFileIconByContentType(MimeUtility.getMimeTypeByExtension(fileName)));
                        }
                    }

                    @Override
                    public void onLoadCompleted(ImageView imageView, Drawable d) {
                        imageView.setImageDrawable(d);
                    }
                });
                holder.file_name.setText(co.getFile_name());
                // The raw file_size value is turned into display text by WBSysUtils.getFileSize.
                holder.file_size.setText(WBSysUtils.getFileSize(co.getFile_size()));
            } else if ("image".equals(message_type)) {
                // Made visible again because an earlier bind of this recycled row may have hidden
                // it.
                holder.image_content.setVisibility(View.VISIBLE);
                if (co.getThumbnail_url() != null && !"".equals(co.getThumbnail_url())) {
                    // Full http or https URLs load as they are. Other values are treated as server
                    // paths, get the host as a prefix and "/1280x1280" as a suffix.
                    if (co.getThumbnail_url().startsWith("http://") || co.getThumbnail_url().startsWith("https://")) {
                        if (co.isSafe_deposit_box()) {
                            mImageLoader.displayImage(co.getThumbnail_url(), holder.image_content);
                        } else {
                            // Normal rows resize the view to half the bitmap's width once the
                            // image arrives; for example, an 800-pixel-wide bitmap gives a
                            // 400-pixel-high view. Safe-box rows load without a listener and keep
                            // their layout size. The cast expects the loader to deliver a
                            // BitmapDrawable.
                            mImageLoader.displayImage(co.getThumbnail_url(), holder.image_content, new ImageLoadingListener.Impl() {
                                @Override
                                public void onLoadCompleted(ImageView imageView, Drawable d) {
                                    if (imageView == null) {
                                        return;
                                    }
                                    imageView.setImageDrawable(d);
                                    int width = ((BitmapDrawable) d).getBitmap().getWidth();
                                    ViewGroup.LayoutParams lp = imageView.getLayoutParams();
                                    lp.height = width / 2;
                                    imageView.setLayoutParams(lp);
                                }
                            });
                        }
                    } else {
                        // For example, a path "/f/9" loads from the host followed by
                        // "/f/9/1280x1280".
                        String thumbnail_url = MXKit.getInstance().getKitConfiguration().getServerHost() + co.getThumbnail_url() + "/1280x1280";

                        if (co.isSafe_deposit_box()) {
                            mImageLoader.displayImage(thumbnail_url, holder.image_content);
                        } else {
                            mImageLoader.displayImage(thumbnail_url, holder.image_content, new ImageLoadingListener.Impl() {
                                @Override
                                public void onLoadCompleted(ImageView imageView, Drawable d) {
                                    if (imageView == null) {
                                        return;
                                    }
                                    imageView.setImageDrawable(d);
                                    int width = ((BitmapDrawable) d).getBitmap().getWidth();
                                    ViewGroup.LayoutParams lp = imageView.getLayoutParams();
                                    lp.height = width / 2;
                                    imageView.setLayoutParams(lp);
                                }
                            });
                        }
                    }
                } else if (co.isSafe_deposit_box()) {
                    holder.image_content.setImageResource(R.drawable.mx_safety_deposit_box_list_photo_default);
                } else {
                    holder.image_content.setVisibility(View.GONE);
                }
            } else if ("video".equals(message_type)) {
                // The play mask is hidden first and shown again only when a cover is requested or
                // the safe-box default is set, so a normal row without a cover shows neither.
                holder.video_mask.setVisibility(View.GONE);
                holder.video_cover.setVisibility(View.VISIBLE);
                if (co.getThumbnail_url() != null && !"".equals(co.getThumbnail_url())) {
                    String thumbnail_url = null;
                    // Absolute URLs are used as they are. Other values get the server host as a
                    // prefix but, unlike images, no size suffix.
                    if (co.getThumbnail_url().startsWith("http://") || co.getThumbnail_url().startsWith("https://")) {
                        thumbnail_url = co.getThumbnail_url();
                    } else {
                        thumbnail_url = MXKit.getInstance().getKitConfiguration().getServerHost() + co.getThumbnail_url();
                    }
                    if (co.isSafe_deposit_box()) {
                        mImageLoader.displayImage(thumbnail_url, holder.video_cover);
                    } else {
                        // Once the cover loads, normal rows fit it into a square as wide as the
                        // mx_conversation_message_pic_size dimension, keeping its aspect ratio
                        // through getImageSizeByDefault.
                        mImageLoader.displayImage(thumbnail_url, holder.video_cover, new ImageLoadingListener.Impl() {
                            @Override
                            public void onLoadCompleted(ImageView imageView, Drawable d) {
                                if (imageView == null) {
                                    return;
                                }
                                imageView.setImageDrawable(d);
                                int[] size = getImageSizeByDefault(((BitmapDrawable) d).getBitmap(), ctx.getResources().getDimensionPixelSize(R.dimen.mx_conversation_message_pic_size));
                                imageView.setLayoutParams(new FrameLayout.LayoutParams(size[0], size[1]));
                            }
                        });
                    }
                    holder.video_mask.setVisibility(View.VISIBLE);
                } else if (co.isSafe_deposit_box()) {
                    holder.video_cover.setImageResource(R.drawable.mx_safety_deposit_box_list_photo_default);
                    holder.video_mask.setVisibility(View.VISIBLE);
                } else {
                    holder.video_cover.setVisibility(View.GONE);
                }
            } else if ("voice_file".equals(message_type)) {
                // The duration is hidden by default and shown only when positive, formatted with
                // the voice unit string; for example, 12 is filled into that string's placeholder.
                holder.message_voice_duration.setVisibility(View.GONE);
                if (co.getDuration() > 0) {
                    holder.message_voice_duration.setText(String.format(ctx.getString(R.string.mx_collections_voice_unit), co.getDuration()));

                    holder.message_voice_duration.setVisibility(View.VISIBLE);
                }
                final int p = position;
                // When the engine reports this position as playing, the row gets a new animation
                // drawable from resources and starts it; other rows show the static icon. The
                // animation therefore appears only when the row is bound while its position is
                // playing.
                if (playVoiceEngine.getPlayingVoicePosition() == p && playVoiceEngine.isPlaying()) {
                    AnimationDrawable anim = null;
                    if (co.isSafe_deposit_box()) {
                        anim = (AnimationDrawable) ctx.getResources().getDrawable(R.drawable.mx_voice_from_safebox_anim);
                    } else {
                        anim = (AnimationDrawable) ctx.getResources().getDrawable(R.drawable.mx_voice_from_icon_anim);
                    }
                    holder.message_voice_play_anim_tv.setCompoundDrawablesWithIntrinsicBounds(anim, null, null, null);
                    anim.start();
                } else {
                    if (co.isSafe_deposit_box()) {
                        holder.message_voice_play_anim_tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.mx_icon_voice_safebox_others_voice3, 0, 0, 0);
                    } else {
                        holder.message_voice_play_anim_tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.mx_icon_others_voice4, 0, 0, 0);
                    }
                }
            } else if ("link".equals(message_type)) {
                // A known sender shows the normal header, except in safe-box rows, where that
                // header is left untouched. An unknown sender hides the normal header and shows
                // the web header, whose time always uses formateTime.
                if (senderFound) {
                    if (!co.isSafe_deposit_box()) {
                        holder.link_message_header.setVisibility(View.VISIBLE);
                    }
                    holder.link_message_web_header.setVisibility(View.GONE);
                } else {
                    if (!co.isSafe_deposit_box()) {
                        holder.link_message_header.setVisibility(View.GONE);
                    }
                    holder.link_message_web_header.setVisibility(View.VISIBLE);
                    if (co.getCreated_at() != null && !"".equals(co.getCreated_at())) {
                        holder.message_web_link_time.setText(SystemDateUtils.formateTime(ctx, Long.parseLong(co.getCreated_at())));
                    } else {
                        holder.message_web_link_time.setText("");
                    }
                }
                // http, https and file URLs load directly, and other values get the server host as
                // a prefix. With no thumbnail, the whole thumb layout is hidden.
                if (co.getThumbnail_url() != null && !"".equals(co.getThumbnail_url())) {
                    final String url = co.getThumbnail_url();

                    String thumbnail_url = null;
                    if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file://")) {
                        thumbnail_url = url;
                        mImageLoader.displayImage(url, holder.linkThumb, ImageLoader.ARTICLE_SMALL_OPTIONS);
                    } else {
                        thumbnail_url = MXKit.getInstance().getKitConfiguration().getServerHost() + url;
                        mImageLoader.displayImage(thumbnail_url, holder.linkThumb, ImageLoader.ARTICLE_SMALL_OPTIONS);
                    }
                    holder.link_thumb_layout.setVisibility(View.VISIBLE);
                } else {
                    holder.link_thumb_layout.setVisibility(View.GONE);
                }
                holder.linkTitle.setText(co.getTitle());
                String url = co.getUrl();
                String appUrl = co.getApp_url();
            } else if ("thread".equals(message_type)) {
                // Thread thumbnails follow the same URL rule as links, but a missing one shows the
                // default link image instead of hiding the view.
                if (co.getThumbnail_url() != null && !"".equals(co.getThumbnail_url())) {
                    String thumbnail_url = null;
                    if (co.getThumbnail_url().startsWith("http://") || co.getThumbnail_url().startsWith("https://")
                            || co.getThumbnail_url().startsWith("file://")) {
                        thumbnail_url = co.getThumbnail_url();
                        mImageLoader.displayImage(co.getThumbnail_url(), holder.thread_thumb, ImageLoader.ARTICLE_SMALL_OPTIONS);
                    } else {
                        thumbnail_url = MXKit.getInstance().getKitConfiguration().getServerHost() + co.getThumbnail_url();
                        mImageLoader.displayImage(thumbnail_url, holder.thread_thumb, ImageLoader.ARTICLE_SMALL_OPTIONS);
                    }
                } else {
                    holder.thread_thumb.setImageResource(R.drawable.mx_bg_link_avatar);
                }
                if (co.getTitle() != null && !"".equals(co.getTitle())) {
                    holder.thread_title.setText(ConversationSmileyConversionUtil
                            .getInstace(ctx)
                            .getExpressionStringByBuilder(ctx, (SpannableStringBuilder) Html.fromHtml(co.getTitle()),
                                    holder.thread_title.getTextSize()
                            )
                    );
                } else {
                    // With no title, the text is built from a format string chosen by app_type,
                    // with the sender name filled in; for example, app_type "poll" uses the poll
                    // title string. With no known sender, or with any other app_type, the title
                    // becomes empty.
                    String appType = "", appTypeValue = "";
                    if (name != null && !"".equals(name)) {
                        if ("update".equals(co.getApp_type())) {
                            appType = ctx.getString(R.string.mx_collections_thread_title_update);
                            appTypeValue = String.format(appType, name);
                        } else if ("mini_task".equals(co.getApp_type())) {
                            appType = ctx.getString(R.string.mx_collections_thread_title_mini_task);
                            appTypeValue = String.format(appType, name);
                        } else if ("event".equals(co.getApp_type())) {
                            appType = ctx.getString(R.string.mx_collections_thread_title_event);
                            appTypeValue = String.format(appType, name);
                        } else if ("poll".equals(co.getApp_type())) {
                            appType = ctx.getString(R.string.mx_collections_thread_title_poll);
                            appTypeValue = String.format(appType, name);
                        } else if ("announcement".equals(co.getApp_type())) {
                            appType = ctx.getString(R.string.mx_collections_thread_title_announcement);
                            appTypeValue = String.format(appType, name);
                        }
                    }
                    holder.thread_title.setText(appTypeValue);
                }
            } else if ("plugin_message".equals(message_type)) {
                // The title is parsed again here, as it was during inflation, because a recycled
                // row keeps no parsed data.
                JSONObject result = JSONObject.parseObject(String.valueOf(Html.fromHtml(co.getTitle())));
                String key = (String) result.get("key");
                if (key.equals("mx_location")) {
                    if (result != null) {
                        // The data field is itself a JSON string. When the address is missing, the
                        // generic map title becomes the heading and the place name moves to the
                        // subtitle.
                        JSONObject mxLoactionObj = JSONObject.parseObject(result.getString("data"));
                        String MXLocationName = null;
                        String MXLocationAddress = null;
                        if (mxLoactionObj != null) {
                            MXLocationName = mxLoactionObj.getString("MXLocationName");
                            MXLocationAddress = mxLoactionObj.getString("MXLocationAddress");
                        }
                        if (!TextUtils.isEmpty(MXLocationAddress)) {
                            holder.map_title.setText(MXLocationName);
                            holder.map_small_title.setText(MXLocationAddress);
                        } else {
                            holder.map_title.setText(ctx.getString(R.string.mx_map_collection_title));
                            holder.map_small_title.setText(MXLocationName);
                        }
                    }

                } else if (key.equals("mx_doc_view")) {
                    if (result != null) {
                        final DocShareMessage docShareMessage;
                        // The current identity id as text, compared below with the creator id of
                        // the shared document.
                        String identityId = MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity().getId() + "";
                        String mysage = result.getString("data");
                        Gson gson = new Gson();
                        // The message is parsed fresh on every bind, so the role suffix below is
                        // appended once to a new object. The creator gets "&type=speaker" and
                        // everyone else gets "&type=audience".
                        docShareMessage = gson.fromJson(mysage, DocShareMessage.class);
                        if (docShareMessage.getCreator_id().equals(identityId)) {
                            docShareMessage.setDoc_URL(docShareMessage.getDoc_URL() + "&type=speaker");
                        } else {
                            docShareMessage.setDoc_URL(docShareMessage.getDoc_URL() + "&type=audience");
                        }

                        String result_string = docShareMessage.getMessage_string();
                        // The underlined part runs from two characters after the last double quote
                        // to the end. For example, in `x "y" z` the quote is at index 4, so the
                        // span starts at index 6. With no quote the span starts at index 1. A
                        // start past the length is held at the end, so the span is empty.
                        int start = Math.min(result_string.lastIndexOf("\"") + 2, result_string.length());
                        int end = result_string.length();
                        SpannableString link = new SpannableString(docShareMessage.getMessage_string());
                        link.setSpan(new UnderlineSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        link.setSpan(new ForegroundColorSpan(ctx.getResources().getColor(R.color.mx_color_click_in)), start, end,
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        holder.docview_share_link.setText(link);

                        // Tapping the card opens the document URL, role suffix included, in the
                        // web activity.
                        holder.message_map_layout.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                String url = docShareMessage.getDoc_URL();
                                MXWebActivity.loadUrl(ctx, url);
                            }
                        });

                    }
                }
            } else if ("interact_message".equals(message_type)) {
                // The title is set only when non-empty.
                if (!TextUtils.isEmpty(co.getTitle())) {
                    holder.topicTitle.setText(co.getTitle());
                }
                // The thumb area is shown only when a URL exists, and the URL is passed through
                // ImageUtil.inspectUrl before loading.
                String url = co.getThumbnail_url();
                if (!TextUtils.isEmpty(url)) {
                    holder.topicThumbLayout.setVisibility(View.VISIBLE);
                    mImageLoader.displayImage(ImageUtil.inspectUrl(url), holder.topicThumb, ImageLoader.ARTICLE_SMALL_OPTIONS);
                } else {
                    holder.topicThumbLayout.setVisibility(View.GONE);
                }
            } else if ("notice_message".equals(message_type)) {
                // Notice rows render the title as HTML through the smiley converter, without
                // highlighting.
                holder.collection_message.setText(ConversationSmileyConversionUtil
                        .getInstace(ctx)
                        .getExpressionStringByBuilder(ctx, (SpannableStringBuilder) Html.fromHtml(co.getTitle()),
                                holder.collection_message.getTextSize()
                        )
                );
            }

            return view;
        } catch (OutOfMemoryError e) {
            // On OutOfMemoryError a garbage collection is requested, and then, as with any other
            // caught exception, the row falls through to the placeholder.
            Runtime.getRuntime().gc();

        } catch (Exception e) {
        }

        // Reached only after one of the catches above.
        return createPlaceholder(ctx);
    }

    /**
     * Returns the one shared placeholder, created lazily and set to GONE on every call, for every
     * row that failed to bind.
     */
    private View createPlaceholder(Context context) {
        if (mPlaceholder == null) {
            mPlaceholder = new View(context);
        }

        mPlaceholder.setVisibility(View.GONE);

        return mPlaceholder;
    }

    /**
     * Combines the type and the safe-box flag, plus the plugin key for plugin messages; for
     * example "image:true" or "plugin_message:false:mx_location". The key must differ whenever
     * getView would inflate a different layout, because views are reused only when keys are equal.
     */
    private String getLayoutKey(CollectionObject co) {
        String key = co.getMessage_type() + ":" + co.isSafe_deposit_box();
        if ("plugin_message".equals(co.getMessage_type())) {
            key += ":" + JSONObject.parseObject(String.valueOf(Html.fromHtml(co.getTitle()))).get("key");
        }
        return key;
    }

    /**
     * Opens a profile only when a current user with a current identity exists. It looks the sender
     * up in MXCacheEngine rather than in the cache holder getView uses. A cached person with role
     * code 3 goes to viewPublicInfo; any other role, or no cache entry, goes to viewPersonInfo.
     */
    private void viewPersonInfo(CollectionObject co) {
        UserAccount user = MXCacheManager.getInstance().getCurrentUser();
        if (user == null || user.getCurrentIdentity() == null) {
            return;
        }
        CachePerson cp = MXCacheEngine.getInstance(ctx).getCachePersonById(co.getSender_id());
        if (cp != null) {
            if (cp.getRole_code() == 3) {
                WBSysUtils.viewPublicInfo(ctx, co.getSender_id());
            } else {
                WBSysUtils.viewPersonInfo(ctx, co.getSender_id());
            }
        } else {
            WBSysUtils.viewPersonInfo(ctx, co.getSender_id());
        }
    }

    /**
     * Scales the bitmap so its longer side equals size and the other side keeps the ratio; a
     * square counts as wide. For example, 400x200 with size 240 gives scale 0.6 and 240x120, while
     * 200x400 gives 120x240. Results are truncated to whole pixels.
     */
    private int[] getImageSizeByDefault(Bitmap bitmap, int size) {
        float scale = 0;
        int actureHeight = 0;
        int actureWidth = 0;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] sizes = new int[2];
        if (width >= height) {
            scale = (float) size / width;
        } else {
            scale = (float) size / height;
        }
        actureWidth = (int) (width * scale);
        actureHeight = (int) (height * scale);
        sizes[0] = actureWidth;
        sizes[1] = actureHeight;
        return sizes;
    }

    /**
     * Stores the highlight text, which applies the next time each row is bound.
     */
    public void setCondition(String condition) {
        this.condition = condition;
    }
}
