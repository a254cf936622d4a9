/*
 * Supplies list rows from a List<NewsArticles> that the caller keeps and changes before calling
 * notifyDataSetChanged. Each row is inflated once, and its views are cached in a ViewHolder stored
 * as the view's tag. getView then fills the title, the time, the author or the read count, and a
 * single image, marking video articles with an icon and pinned articles with a red label. Tapping
 * a row opens its URL either through the app-launch helper or in the in-app web activity.
 */
package com.welbefen.kit.ui.home.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welbefen.kit.R;
import com.welbefen.kit.api.internal.NativeOperation;
import com.welbefen.kit.internal.common.util.ImageUtil;
import com.welbefen.kit.internal.common.util.SystemDateUtils;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;
import com.welbefen.kit.plugin.web.MXWebActivity;
import com.welbefen.kit.ui.appcenter.internal.UrlAppLaunchHelper;
import com.welbefen.kit.ui.news.Uitls.ScreenWidthUtil;
import com.welbefen.kit.ui.news.common.NewsArticles;

import java.util.List;

public class HotArticlesAdapter extends BaseAdapter {
	private Context context;
	private List<NewsArticles> articlesList;
	private LayoutInflater layoutInflater;
	/**
	 * 单张imageView高度
	 */
	private int targetImgHeight;
	/**
	 * Holder from the latest getView call. Every call overwrites it, so it only means something
	 * within one call.
	 */
	private ViewHolder holder;
	private final String REQUEST_IMAGE_DOMAIN = "";

	private final ImageLoader imageLoader;

	public HotArticlesAdapter(Context context, List<NewsArticles> numberList) {
		this.context = context;
		articlesList = numberList;
		layoutInflater = LayoutInflater.from(context);
		int screenWidth = ScreenWidthUtil.getScreenWidth(context);
		int margin = ScreenWidthUtil.dp2px(context, 38.0F);
		// Height for each of three side-by-side images, 5/8 of a third of the width minus margins,
		// with integer division at each step. Example: 1080 px width and 38 dp = 114 px at density
		// 3 gives 966/3 = 322, then 322*5 = 1610, then 1610/8 = 201 px.
		targetImgHeight = (screenWidth - margin) / 3 * 5 / 8;
		imageLoader = ImageLoader.getInstance();
	}

	@Override
	public int getCount() {
		return articlesList.size();
	}

	@Override
	public Object getItem(int position) {
		return articlesList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id; no stable per-article id is used.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// With a null parent, inflate does not apply the root layout params from the XML.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = layoutInflater.inflate(R.layout.home_list_detail, null);
			holder.layout = (LinearLayout) convertView.findViewById(R.id.list_item01);
			holder.newsImage = (ImageView) convertView.findViewById(R.id.news_image);
			holder.newsImageContainer = (RelativeLayout) convertView.findViewById(R.id.news_img_container);
			holder.newsAuthor = (TextView) convertView.findViewById(R.id.news_author);
			holder.newsTime = (TextView) convertView.findViewById(R.id.news_time);
			holder.newsTitle = (TextView) convertView.findViewById(R.id.news_title);
			holder.news_text_has_pic_container = (RelativeLayout) convertView.findViewById(R.id.news_text_has_pic_container);
			holder.news_text_no_pic_container = (LinearLayout) convertView.findViewById(R.id.news_text_no_pic_container);
			holder.newsTitle2 = (TextView) convertView.findViewById(R.id.news_title2);
			holder.newsAuthor2 = (TextView) convertView.findViewById(R.id.news_author2);
			holder.newsTime2 = (TextView) convertView.findViewById(R.id.news_time2);
			holder.imgsContainer = (LinearLayout) convertView.findViewById(R.id.news_imgs_container);
			holder.img_first = (ImageView) convertView.findViewById(R.id.news_img_first);
			holder.img_second = (ImageView) convertView.findViewById(R.id.news_img_second);
			holder.img_third = (ImageView) convertView.findViewById(R.id.news_img_third);
			holder.newsVideoIcon = (ImageView) convertView.findViewById(R.id.news_video_icon);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Each of the three grid images gets the computed height and an equal weight of 1.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, targetImgHeight, 1.0F);
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, targetImgHeight, 1.0F);
		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, targetImgHeight, 1.0F);
		holder.img_first.setLayoutParams(lp);
		holder.img_second.setLayoutParams(lp1);
		holder.img_third.setLayoutParams(lp2);
		if (articlesList != null && !articlesList.isEmpty()) {
			articlesList.get(position).getPic_urls();
			articlesList.get(position).getAuthor();
			String article_type = articlesList.get(position).getArticle_type();
			// Only the exact type "video" takes the video branch; any other type, or none, is laid
			// out as a single-image row.
			if (!TextUtils.isEmpty(article_type) && "video".equals(article_type)) {
				initializeView(holder, position, true, false);
			} else {
				initializeView(holder, position, false, true);
			}

			Long created = articlesList.get(position).getCreated();
			// Both the with-image and the text-only text views get the same time and title,
			// whichever of them is visible.
			holder.newsTime.setText(SystemDateUtils.formatNewsTime(context, created.longValue()));
			holder.newsTime2.setText(SystemDateUtils.formatNewsTime(context, created.longValue()));
			// Pinned rows put the top label and a space before the title and color only the label
			// red. Example: a 2-character label colors indices 0 to 2, end exclusive.
			if (articlesList.get(position).isDisplayTop()) {
				String topStr = context.getResources().getString(R.string.mx_news_top);
				SpannableString ss = new SpannableString(topStr + " " + articlesList.get(position).getTitle());
				ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.RED);
				ss.setSpan(redSpan, 0, topStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				holder.newsTitle.setText(ss);
				holder.newsTitle2.setText(ss);
			} else {
				holder.newsTitle.setText(articlesList.get(position).getTitle());
				holder.newsTitle2.setText(articlesList.get(position).getTitle());
			}
			holder.layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// URLs that start with launchApp are parsed into a NativeOperation and
					// launched by UrlAppLaunchHelper. Any other non-empty URL opens MXWebActivity
					// under the MXKIT_WEB_LAUNCH_URL extra.
					String articleURL = "" + articlesList.get(position).getUrl();
					if(!TextUtils.isEmpty(articleURL) && articleURL.startsWith("launchApp")){
						NativeOperation operation = new NativeOperation();
						operation.construct(articleURL);
						UrlAppLaunchHelper.getInstance().launch(context,operation,null);
					}else if(!TextUtils.isEmpty(articleURL)){
						Intent intent = new Intent(context, MXWebActivity.class);
						intent.putExtra("MXKIT_WEB_LAUNCH_URL", articleURL);
						context.startActivity(intent);
					}
				}
			});
		}
		return convertView;
	}

	/**
	 * Both callers pass exactly one true flag, so the image layout is always chosen and the grid
	 * and text-only containers are hidden. A missing picUrl hides the image container. Without an
	 * author, the reading label plus the read count is shown instead.
	 */
	private void initializeView(ViewHolder holder, int position, boolean isVideo, boolean isSingleImg) {
		String author = articlesList.get(position).getAuthor();
		String picUrl = articlesList.get(position).getPicUrl();
		if (isVideo || isSingleImg) {
			holder.newsImageContainer.setVisibility(View.VISIBLE);
			holder.imgsContainer.setVisibility(View.GONE);
			holder.news_text_has_pic_container.setVisibility(View.VISIBLE);
			holder.news_text_no_pic_container.setVisibility(View.GONE);
			if (isVideo) {
				holder.newsVideoIcon.setVisibility(View.VISIBLE);
			} else {
				holder.newsVideoIcon.setVisibility(View.GONE);
			}
			if (!TextUtils.isEmpty(picUrl)) {
				// picUrl is prefixed with REQUEST_IMAGE_DOMAIN and passed through
				// ImageUtil.inspectUrl before the loader shows it in newsImage.
				imageLoader.displayImage(ImageUtil.inspectUrl(REQUEST_IMAGE_DOMAIN + picUrl), holder.newsImage);
			} else {
				holder.newsImageContainer.setVisibility(View.GONE);
			}
			if (!TextUtils.isEmpty(author)) {
				holder.newsAuthor.setText(articlesList.get(position).getAuthor());
			} else {
				holder.newsAuthor.setText(context.getResources().getString(R.string.mx_news_reading) + articlesList.get(position).getReading());
			}
		}
	}

	/**
	 * Views of one row, looked up once per inflated row and reused through the view tag.
	 */
	private class ViewHolder {
		LinearLayout layout, imgsContainer;
		ImageView newsImage, img_first, img_second, img_third, newsVideoIcon;
		TextView newsTitle, newsAuthor, newsTime, newsTitle2, newsAuthor2, newsTime2;
		RelativeLayout newsImageContainer, news_text_has_pic_container;
		LinearLayout news_text_no_pic_container;
	}
}
