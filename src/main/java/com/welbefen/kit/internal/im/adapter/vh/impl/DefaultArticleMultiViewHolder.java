/*
 * Lays out a multi-article chat message as a header article, zero or more middle rows and a bottom
 * article, all taken from the message's article list. createCurrentView inflates the layout and
 * keeps its child views in fields, so it must run before init fills them for one message. A cover
 * is shown only for a non-empty URL starting with "http" or "/", and the "/" form gets the
 * configured server host in front. Secret articles get a mask, and read articles with read status
 * enabled get a dimmed title colour. Clicking any part marks that article read, then opens its
 * detail.
 */
package com.welbefen.kit.internal.im.adapter.vh.impl;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import com.welbefen.kit.ui.chat.vh.ArticleMultiViewHolder;
import com.welbefen.kit.utils.logutils.MXLog;

import java.util.ArrayList;
import java.util.List;

public final class DefaultArticleMultiViewHolder extends
		ArticleMultiViewHolder {

	private View currentView = null;

	private LinearLayout mx_message_descript_header = null;

	private LinearLayout header_layout = null;
	private RelativeLayout header_cover_container = null;
	private ImageView header_cover = null;
	private ImageView header_mask = null;
	private TextView header_title_textview_in_image = null;
	private RelativeLayout header_nocover_container = null;
	private TextView header_title_with_conver = null;

	private LinearLayout middle_container = null;

	private LinearLayout bottom_layout = null;
	private TextView bottom_title = null;
	private ImageView bottom_cover = null;
	private ImageView bottom_mask = null;
	private RelativeLayout bottom_cover_area = null;

	@Override
	public View createCurrentView(Context context) {
		currentView = LayoutInflater.from(context).inflate(
				R.layout.mx_conversation_message_item_biz_multi, null);

		mx_message_descript_header = (LinearLayout) currentView
				.findViewById(R.id.mx_message_descript_header);

		header_layout = (LinearLayout) currentView.findViewById(R.id.header);
		header_cover_container = (RelativeLayout) currentView
				.findViewById(R.id.header_cover_container);
		header_cover = (ImageView) currentView
				.findViewById(R.id.header_cover);
		header_mask = (ImageView) currentView.findViewById(R.id.header_mask);
		header_title_textview_in_image = (TextView) currentView
				.findViewById(R.id.header_title_textview_in_image);
		header_nocover_container = (RelativeLayout) currentView
				.findViewById(R.id.header_nocover_container);
		header_title_with_conver = (TextView) currentView
				.findViewById(R.id.header_title_without_conver);

		middle_container = (LinearLayout) currentView
				.findViewById(R.id.middle_container);

		bottom_layout = (LinearLayout) currentView.findViewById(R.id.bottom);
		bottom_title = (TextView) currentView.findViewById(R.id.bottom_title);
		bottom_cover = (ImageView) currentView.findViewById(R.id.bottom_cover);
		bottom_mask = (ImageView) currentView.findViewById(R.id.bottom_mask);
		bottom_cover_area = (RelativeLayout) currentView
				.findViewById(R.id.bottom_cover_area);

		return currentView;
	}

	@Override
	public void init(final Context context, final int position,
			List<ConversationMessage> conversationMessages) {

		ImageLoader imageLoader = ImageLoader.getInstance();
		final ConversationMessage message = conversationMessages.get(position);
		final List<ConversationMessageArticle> articles = message
				.getArticleList();
		// Needs at least one article, since get(0) throws on an empty list; with exactly one
		// article, that same article fills both the header and the bottom.
		final ConversationMessageArticle header_article = articles.get(0);

		// For example, a pic_url of "/img/a.png" loads from the server host plus "/img/a.png", one
		// starting "http" is used as is, and an empty one or any other scheme falls back to the
		// title-only header.
		if (header_article.getPic_url() != null
				&& !"".equals(header_article.getPic_url())
				&& (header_article.getPic_url().startsWith("http") || header_article
						.getPic_url().startsWith("/"))) {
			header_cover_container.setVisibility(View.VISIBLE);
			header_nocover_container.setVisibility(View.GONE);
			if (header_article.getPic_url().startsWith("/")) {
				imageLoader.displayImage(
						MXKit.getInstance().getKitConfiguration()
								.getServerHost()
								+ header_article.getPic_url(), header_cover,
						Constant.ARTICLE_BIG_OPTIONS);
			} else {
				imageLoader.displayImage(header_article.getPic_url(),
						header_cover, Constant.ARTICLE_BIG_OPTIONS);
			}
			if (header_article.isSecret()) {
				header_mask.setVisibility(View.VISIBLE);
			} else {
				header_mask.setVisibility(View.GONE);
			}
			header_title_textview_in_image.setText(header_article.getTitle());
		} else {
			header_cover_container.setVisibility(View.GONE);
			header_nocover_container.setVisibility(View.VISIBLE);
			header_title_with_conver.setText(header_article.getTitle());
		}
		// Both header title views are recoloured whichever one is visible, so neither keeps a
		// colour from an earlier bind.
		if (header_article.isEnable_readed_status()
				&& header_article.isReaded()) {
			header_title_with_conver.setTextColor(context.getResources()
					.getColor(
							R.color.mx_conversation_article_message_readed_text_color));
			header_title_textview_in_image.setTextColor(context.getResources()
					.getColor(
							R.color.mx_conversation_article_message_readed_text_color));
		} else {
			header_title_with_conver.setTextColor(context.getResources()
					.getColor(R.color.mx_black));
			header_title_textview_in_image.setTextColor(context.getResources()
					.getColor(R.color.mx_white));
		}

		header_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Index 0 is the header's position in the articles JSON array that handleReaded
				// edits.
				handleReaded(context, message, 0);
				handleDetailEvent(header_article);
			}
		});

		header_layout.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View arg0) {
				return handleLongClickEvent(arg0.getContext(), position,
						message);
			}
		});

		// Cleared first so that binding again does not add middle rows on top of those from the
		// previous message.
		middle_container.removeAllViews();

		// Middle rows cover indexes 1 through size-2. With 4 articles, rows are built for indexes
		// 1 and 2, index 0 is the header and 3 is the bottom; with 2 or fewer articles the loop
		// does not run.
		for (int index = 1; index < articles.size() - 1; index++) {
			final ConversationMessageArticle middle_article = articles
					.get(index);
			LinearLayout middle = (LinearLayout) LayoutInflater.from(context)
					.inflate(R.layout.mx_conversation_message_item_biz_slot_middle,
							null);
			// The loop variable changes each pass and cannot be captured by the listener, so the
			// index is stored as a tag and read back on click.
			middle.setTag(index);
			RelativeLayout middle_cover_area = (RelativeLayout) middle
					.findViewById(R.id.middle_cover_area);
			TextView middle_title = (TextView) middle
					.findViewById(R.id.middle_title);
			ImageView middle_cover = (ImageView) middle
					.findViewById(R.id.middle_cover);
			ImageView middle_mask = (ImageView) middle
					.findViewById(R.id.middle_mask);

			middle_title.setText(middle_article.getTitle());
			if (middle_article.getPic_url() != null
					&& !"".equals(middle_article.getPic_url())
					&& (middle_article.getPic_url().startsWith("http") || middle_article
							.getPic_url().startsWith("/"))) {
				middle_cover_area.setVisibility(View.VISIBLE);
				if (middle_article.getPic_url().startsWith("/")) {
					imageLoader.displayImage(
							MXKit.getInstance().getKitConfiguration()
									.getServerHost()
									+ middle_article.getPic_url(),
							middle_cover, Constant.ARTICLE_SMALL_OPTIONS);
				} else {
					imageLoader.displayImage(middle_article.getPic_url(),
							middle_cover, Constant.ARTICLE_SMALL_OPTIONS);
				}
				if (middle_article.isSecret()) {
					middle_mask.setVisibility(View.VISIBLE);
				} else {
					middle_mask.setVisibility(View.GONE);
				}
			} else {
				middle_cover_area.setVisibility(View.GONE);
			}
			middle.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Integer index = (Integer) arg0.getTag();
					handleReaded(context, message, index);
					handleDetailEvent(middle_article);
				}
			});
			middle.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View arg0) {
					return handleLongClickEvent(arg0.getContext(), position,
							message);
				}
			});
			middle_container.addView(middle);
			if (middle_article.isEnable_readed_status()
					&& middle_article.isReaded()) {

				middle_title
						.setTextColor(context
								.getResources()
								.getColor(
										R.color.mx_conversation_article_message_readed_text_color));
			} else {
				middle_title.setTextColor(context.getResources().getColor(
						R.color.mx_black));
			}
		}

		// The last article is the bottom row; with a single article this is the header article
		// again.
		final ConversationMessageArticle bottom_article = articles.get(articles
				.size() - 1);
		bottom_title.setText(bottom_article.getTitle());

		if (bottom_article.getPic_url() != null
				&& !"".equals(bottom_article.getPic_url())
				&& (bottom_article.getPic_url().startsWith("http") || bottom_article
						.getPic_url().startsWith("/"))) {
			bottom_cover_area.setVisibility(View.VISIBLE);
			if (bottom_article.getPic_url().startsWith("/")) {
				imageLoader.displayImage(
						MXKit.getInstance().getKitConfiguration()
								.getServerHost() + bottom_article.getPic_url(),
						bottom_cover, Constant.ARTICLE_SMALL_OPTIONS);
			} else {
				imageLoader.displayImage(bottom_article.getPic_url(),
						bottom_cover, Constant.ARTICLE_SMALL_OPTIONS);
			}
			if (bottom_article.isSecret()) {
				bottom_mask.setVisibility(View.VISIBLE);
			} else {
				bottom_mask.setVisibility(View.GONE);
			}
		} else {
			bottom_cover_area.setVisibility(View.GONE);
		}
		bottom_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// size()-1 is the bottom article's index, and handleReaded uses it to pick the
				// entry in the articles JSON.
				handleReaded(context, message, articles.size() - 1);
				handleDetailEvent(bottom_article);
			}
		});
		bottom_layout.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View arg0) {
				return handleLongClickEvent(arg0.getContext(), position,
						message);
			}
		});
		if (bottom_article.isEnable_readed_status()
				&& bottom_article.isReaded()) {

			bottom_title.setTextColor(context.getResources().getColor(
					R.color.mx_conversation_article_message_readed_text_color));
		} else {
			bottom_title.setTextColor(context.getResources().getColor(
					R.color.mx_black));
		}

		displayMessageDescriptHeader(mx_message_descript_header, position,
				conversationMessages);

	}

	/**
	 * Marks one article read: it parses the message's articles JSON, sets "readed" on the entry at
	 * index, writes the JSON back onto the message and passes the message as a one-row list to the
	 * cache update for its conversation. Parse or index failures happen before the message is
	 * touched, and they and any later failure are only logged.
	 */
	private void handleReaded(Context context, ConversationMessage message,
			int index) {
		try {
			JSONArray list = JSON.parseArray(message.getArticles_json());
			list.getJSONObject(index).put("readed", true);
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
