/*
 * Binds a single-article chat message, using the message's first article for the title, optional
 * action label, cover image, HTML description and read-state colours, and the message's created_at
 * for the time line. createCurrentView inflates the layout and keeps its child views, so it must
 * run before init. Clicking the content marks every article in the message's articles JSON as
 * read, stores the message through the message cache, then opens the article's detail; a long
 * press goes to the shared long-click handler.
 */
package com.welbefen.kit.internal.im.adapter.vh.impl;

import android.content.Context;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.Constant;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.bean.im.ConversationMessageArticle;
import com.welbefen.kit.internal.common.cache.ConversationMessageCache;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;
import com.welbefen.kit.ui.chat.vh.ArticleSingleViewHolder;
import com.welbefen.kit.utils.logutils.MXLog;

import java.util.ArrayList;
import java.util.List;

import net.nightwhistler.htmlspanner.HtmlSpanner;

import org.joda.time.DateTime;

public final class DefaultArticleSingleViewHolder extends
		ArticleSingleViewHolder {

	private View currentView = null;
	private TextView single_title = null;
	private TextView single_time = null;
	private ImageView single_cover = null;
	private ImageView single_mask = null;
	private TextView single_digest = null;
	private TextView action_label = null;
	private LinearLayout mx_message_descript_header = null;

	@Override
	public View createCurrentView(Context context) {
		currentView = LayoutInflater.from(context).inflate(
				R.layout.mx_conversation_message_item_biz, null);
		mx_message_descript_header = (LinearLayout) currentView
				.findViewById(R.id.mx_message_descript_header);
		single_title = (TextView) currentView.findViewById(R.id.single_title);
		single_time = (TextView) currentView.findViewById(R.id.single_time);
		single_cover = (ImageView) currentView.findViewById(R.id.single_cover);
		single_mask = (ImageView) currentView.findViewById(R.id.single_mask);
		single_digest = (TextView) currentView
				.findViewById(R.id.single_digest);
		action_label = (TextView) currentView.findViewById(R.id.action_label);
		return currentView;
	}

	@Override
	public void init(final Context context, final int position,
			List<ConversationMessage> conversationMessages) {

		ImageLoader imageLoader = ImageLoader.getInstance();
		final ConversationMessage message = conversationMessages.get(position);
		// Only the first article is shown, and an empty list makes get(0) throw.
		final ConversationMessageArticle article = (ConversationMessageArticle) message.getArticleList()
				.get(0);

		// The label is set only when it is non-empty; otherwise the view keeps whatever text it
		// already had.
		if (article.getAction_label() != null
				&& !"".equals(article.getAction_label())) {
			action_label.setText(article.getAction_label());
		}
		single_title.setText(article.getTitle());
		// created_at is parsed as epoch milliseconds for the Joda DateTime and formatted with the
		// mx_date_format_m_d_h_m pattern; a non-numeric value throws NumberFormatException, which
		// init does not catch.
		single_time
				.setText((new DateTime(Long.parseLong(message.getCreated_at())))
						.toString(context
								.getString(R.string.mx_date_format_m_d_h_m)));

		// Same cover rule as the multi-article row: a non-empty URL beginning with "http" is used
		// as is, and one beginning with "/" is prefixed with the configured server host.
		if (article.getPic_url() != null && !"".equals(article.getPic_url())
				&& (article.getPic_url().startsWith("http") || article.getPic_url().startsWith("/"))) {
			if (article.getPic_url().startsWith("/")) {
				imageLoader.displayImage(MXKit.getInstance().getKitConfiguration().getServerHost() + article.getPic_url(),
						single_cover, Constant.ARTICLE_BIG_OPTIONS);
			}else {
				imageLoader.displayImage(article.getPic_url(),
						single_cover, Constant.ARTICLE_BIG_OPTIONS);
			}
			
			single_cover.setVisibility(View.VISIBLE);
			if (article.isSecret()) {
				single_mask.setVisibility(View.VISIBLE);
			} else {
				single_mask.setVisibility(View.GONE);
			}
		} else {
			// The mask is hidden together with the cover, so no mask shows over an empty cover
			// area.
			single_cover.setVisibility(View.GONE);
			single_mask.setVisibility(View.GONE);
		}
		if (article.getDescription() != null
				&& !"".equals(article.getDescription())) {
			// HtmlSpanner turns the HTML description into styled text and strips extra whitespace;
			// a null or empty description instead clears and hides the digest.
			HtmlSpanner spanner = new HtmlSpanner(context);
			spanner.setStripExtraWhiteSpace(true);
			Spannable spannedContent = spanner.fromHtml(article.getDescription());
			single_digest.setText(spannedContent);
			single_digest.setVisibility(View.VISIBLE);
		} else {
			single_digest.setText("");
			single_digest.setVisibility(View.GONE);
		}
		currentView.findViewById(R.id.single_content).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						handleReaded(context, message);
						handleDetailEvent(article);
					}
				});
		currentView.findViewById(R.id.single_content).setOnLongClickListener(
				new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View arg0) {
						return handleLongClickEvent(arg0.getContext(),
								position, message);
					}
				});
		// Read colours apply only when the article both enables read status and is read; otherwise
		// each view gets its normal colour back.
		if (article.isEnable_readed_status() && article.isReaded()) {
			single_title
					.setTextColor(context
							.getResources()
							.getColor(
									R.color.mx_conversation_article_message_readed_text_color));
			single_time
					.setTextColor(context
							.getResources()
							.getColor(
									R.color.mx_conversation_article_message_readed_text_color));
			single_digest
					.setTextColor(context
							.getResources()
							.getColor(
									R.color.mx_conversation_article_message_readed_text_color));
			action_label.setTextColor(context.getResources().getColor(
					R.color.mx_conversation_article_message_readed_text_color));
		} else {
			single_title.setTextColor(context.getResources().getColor(
					R.color.mx_black));
			single_time.setTextColor(context.getResources().getColor(
					R.color.mx_conversation_single_article_time));
			single_digest.setTextColor(context.getResources().getColor(
					R.color.mx_darkgrey));
			action_label.setTextColor(context.getResources().getColor(
					R.color.mx_darkgrey));
		}
		displayMessageDescriptHeader(mx_message_descript_header, position,
				conversationMessages);
	}

	/**
	 * Unlike the multi-article holder, this sets "readed" on every entry in the articles JSON
	 * rather than one index, then saves the message through the cache as a one-row list; failures
	 * are logged.
	 */
	private void handleReaded(Context context, ConversationMessage message) {
		try {
			JSONArray list = JSON.parseArray(message.getArticles_json());
			for (int i = 0; i < list.size(); i++) {
				list.getJSONObject(i).put("readed", true);
			}
			message.setArticles_json(list.toJSONString());
			List<ConversationMessage> rows = new ArrayList<ConversationMessage>();
			rows.add(message);
			ConversationMessageCache.getInstance().updateArticleMessageReaded(
					context, message.getConversation_id(), rows);
		} catch (Exception e) {
			MXLog.e("mx_app_warning", e);
		}
	}

}
