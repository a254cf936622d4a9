/*
 * Binds a list of NewsArticles to list rows, choosing one of three looks inside a single inflated
 * item: a large image (with a video badge for video articles), or a text block with an optional
 * strip of three thumbnails. getView reuses each row through a ViewHolder kept in the view's tag,
 * and gives the thumbnails a height computed once in the constructor. It hands the layout choice
 * to initializeView, then sets the time and title and attaches a click handler. The handler opens
 * either an app-launch operation or an in-app web page.
 */
package com.welbefen.kit.ui.news.adapter;

import android.content.Context;
import android.content.Intent;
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

public class NewsArticlesAdapter extends BaseAdapter {

	private Context context;
	private List<NewsArticles> articlesList;
	private LayoutInflater layoutInflater;
    /**
     * Overwritten at the start of every getView with the current row's holder; initializeView
     * receives it as a parameter, and nothing reads the field after getView returns.
     */
    private ViewHolder holder;
	private int targetImgHeight;
	private final ImageLoader imageLoader;
	private final String REQUEST_IMAGE_DOMAIN = "";

	public NewsArticlesAdapter(Context context,
							   List<NewsArticles> articlesList) {
		this.context = context;
		this.articlesList = articlesList;
		this.layoutInflater = LayoutInflater.from(context);
		// The screen width minus 38dp is split into three columns, and the thumbnail height is 5/8
		// of one column, all in integer arithmetic and fixed for the adapter's lifetime. Example:
		// a 1080px screen where dp2px returns 114 gives (1080 - 114) / 3 = 322, then 5 * 322 =
		// 1610, then 1610 / 8 = 201px.
		this.targetImgHeight = 5*((ScreenWidthUtil.getScreenWidth(context) - ScreenWidthUtil.dp2px(context, 38))/3)/8;
		this.imageLoader = ImageLoader.getInstance();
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
		// The position doubles as the id, so an article's id changes whenever items before it are
		// inserted or removed.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// A new row inflates home_list_detail and caches every child view in a ViewHolder attached
		// as its tag. A recycled row reads that holder back from the tag, so the tag must stay the
		// holder.
		if (convertView == null) {
            holder = new ViewHolder();
			convertView = this.layoutInflater.inflate(R.layout.home_list_detail,
					null);
			convertView
            .setTag(holder);
			holder.layout = (LinearLayout) convertView
                    .findViewById(R.id.list_item01);
			holder.newsImage = (ImageView) convertView
                    .findViewById(R.id.news_image);
			holder.newsImageContainer = (RelativeLayout) convertView.findViewById(R.id.news_img_container);
			holder.newsAuthor = (TextView) convertView
                    .findViewById(R.id.news_author);
			holder.newsTime = (TextView) convertView
                    .findViewById(R.id.news_time);
			holder.newsTitle = (TextView) convertView
                    .findViewById(R.id.news_title);
			holder.news_text_has_pic_container = (RelativeLayout)convertView.findViewById(R.id.news_text_has_pic_container);
			holder.news_text_no_pic_container = (LinearLayout)convertView.findViewById(R.id.news_text_no_pic_container);
			holder.newsTitle2 = (TextView)convertView.findViewById(R.id.news_title2);
			holder.newsAuthor2 = (TextView)convertView.findViewById(R.id.news_author2);
			holder.newsTime2 = (TextView)convertView.findViewById(R.id.news_time2);
			holder.imgsContainer = (LinearLayout)convertView.findViewById(R.id.news_imgs_container);
			holder.img_first = (ImageView)convertView.findViewById(R.id.news_img_first);
			holder.img_second = (ImageView)convertView.findViewById(R.id.news_img_second);
			holder.img_third = (ImageView)convertView.findViewById(R.id.news_img_third);
			holder.newsVideoIcon = (ImageView)convertView.findViewById(R.id.news_video_icon);
		}else{
            holder = (ViewHolder) convertView.getTag();
        }

		// Fresh params on each bind give all three thumbnails the same targetImgHeight and the
		// same layout weight of 1, whatever a recycled row carried before.
		LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,targetImgHeight,1);
		LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,targetImgHeight,1);
		LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,targetImgHeight,1);
		holder.img_first.setLayoutParams(layoutParams1);
		holder.img_second.setLayoutParams(layoutParams2);
		holder.img_third.setLayoutParams(layoutParams3);

		if (articlesList != null && !articlesList.isEmpty()) {

			List<String> pic_urls = articlesList.get(position).getPic_urls();
			String author = articlesList.get(position).getAuthor();
			String article_type = articlesList.get(position).getArticle_type();
			boolean judgeVideo = false ;
			// Layout choice: an article_type of exactly "video" wins over any pictures. Otherwise
			// exactly one non-empty picture URL gives the large-image layout. Anything else,
			// including two or four pictures, falls to the text layout, which shows thumbnails
			// only for exactly three.
			if(!TextUtils.isEmpty(article_type) && "video".equals(article_type) ){
				judgeVideo = true ;
				//视频新闻,展示圆角图片 + 视频标志 + 标题
				initializeView(holder,position,judgeVideo,false);
			}else if(pic_urls != null && pic_urls.size() == 1 && !TextUtils.isEmpty(pic_urls.get(0))){
				//单图新闻,展示圆角图片 + 标题
				initializeView(holder,position,false,true);
			}else{
				//文字 + 无图 + 作者
				initializeView(holder,position,false,false);
			}

			// The same formatted time goes to both time views, so whichever layout initializeView
			// made visible shows it.
			Long time = articlesList.get(position).getCreated();

            holder.newsTime.setText(SystemDateUtils
					.formatNewsTime(context, time));

            holder.newsTime2.setText(SystemDateUtils
					.formatNewsTime(context, time));

			// Titles are set after initializeView, so they replace the plain title the text layout
			// writes into newsTitle2. For a top article the title becomes the mx_news_top string,
			// a space and the title, with only the prefix coloured opaque red (ARGB 0xffff0000).
			if(articlesList.get(position).isDisplayTop()){
				SpannableString spannableTitle = new SpannableString(context.getResources().getString(R.string.mx_news_top)+" "+articlesList.get(position).getTitle());
                spannableTitle.setSpan(new ForegroundColorSpan(0xffff0000), 0, context.getResources().getString(R.string.mx_news_top).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.newsTitle.setText(spannableTitle);
				holder.newsTitle2.setText(spannableTitle);
			}else{
				holder.newsTitle.setText(articlesList.get(position).getTitle());
				holder.newsTitle2.setText(articlesList.get(position).getTitle());
			}

			// A new listener is attached on every bind. It captures the final position and reads
			// articlesList again when tapped, so it uses the list's contents at click time.
			holder.layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String url = "";
					url = url + articlesList.get(position).getUrl();
					if (!TextUtils.isEmpty(url)) {
						// URLs starting with "launchApp" are parsed into a NativeOperation and
						// handed to UrlAppLaunchHelper. Any other non-empty URL opens
						// MXWebActivity with the URL under the "MXKIT_WEB_LAUNCH_URL" extra.
						if (url.startsWith("launchApp")) {
							NativeOperation urlOperation = new NativeOperation();
							urlOperation.construct(url);
							UrlAppLaunchHelper.getInstance().launch(context,
									urlOperation, null);

						} else if (!TextUtils.isEmpty(url)) {
							Intent intent = new Intent(context,
									MXWebActivity.class);
							intent.putExtra("MXKIT_WEB_LAUNCH_URL", url);
							context.startActivity(intent);
						}
					}
				}
			});
		}
		return convertView;
	}

	/**
	 * Switches one row between the image layout (judgeVideo or judgeImg true) and the text layout,
	 * then fills the views that layout uses. Each branch sets every visibility it relies on,
	 * because the holder may come from a recycled row that last showed the other layout.
	 */
	private void initializeView(ViewHolder holder,int position,boolean judgeVideo,boolean judgeImg){
		List<String> pic_url = articlesList.get(position).getPic_urls();
		String author = articlesList.get(position).getAuthor();
		if(judgeVideo || judgeImg){
			String url = null;
			// Only the first picture URL is used. A video with no pictures leaves url null and
			// gets the default drawable.
			if(pic_url != null && !pic_url.isEmpty()){
				url = pic_url.get(0);
			}
			holder.newsImageContainer.setVisibility(View.VISIBLE);
			holder.imgsContainer.setVisibility(View.GONE);
			holder.news_text_has_pic_container.setVisibility(View.VISIBLE);
			holder.news_text_no_pic_container.setVisibility(View.GONE);

			if(judgeVideo){
				holder.newsVideoIcon.setVisibility(View.VISIBLE);
			}else{
				holder.newsVideoIcon.setVisibility(View.GONE);
			}

			if (!TextUtils.isEmpty(url)) {
				this.imageLoader.displayImage(ImageUtil.inspectUrl(REQUEST_IMAGE_DOMAIN + url + ""), holder.newsImage);
			} else {
				// The placeholder is set explicitly so that a recycled row does not keep another
				// article's image.
				holder.newsImage.setImageResource(R.drawable.news_default);
			}

			// With an empty author, the author slot shows the mx_news_reading string followed by
			// the reading value instead.
			if(!TextUtils.isEmpty(author)){
				holder.newsAuthor.setText(articlesList.get(position).getAuthor());
			}else{
				holder.newsAuthor.setText(context.getResources().getString(R.string.mx_news_reading) + articlesList.get(position).getReading());
			}

		}else{
			holder.newsImageContainer.setVisibility(View.GONE);
			holder.news_text_has_pic_container.setVisibility(View.GONE);
			holder.news_text_no_pic_container.setVisibility(View.VISIBLE);
			holder.newsVideoIcon.setVisibility(View.GONE);
			holder.newsTitle2.setText(articlesList.get(position).getTitle());

			if(!TextUtils.isEmpty(author)){
				holder.newsAuthor2.setText(articlesList.get(position).getAuthor());
			}else{
				holder.newsAuthor2.setText(context.getResources().getString(R.string.mx_news_reading) + articlesList.get(position).getReading());
			}

			if(pic_url != null && pic_url.size() == 3){
				holder.imgsContainer.setVisibility(View.VISIBLE);
				if (!TextUtils.isEmpty(pic_url.get(0))) {
					this.imageLoader.displayImage(ImageUtil.inspectUrl(REQUEST_IMAGE_DOMAIN + pic_url.get(0) + ""), holder.img_first);
				}
				if (!TextUtils.isEmpty(pic_url.get(1))) {
					this.imageLoader.displayImage(ImageUtil.inspectUrl(REQUEST_IMAGE_DOMAIN + pic_url.get(1) + ""), holder.img_second);
				}
				if (!TextUtils.isEmpty(pic_url.get(2))) {
					this.imageLoader.displayImage(ImageUtil.inspectUrl(REQUEST_IMAGE_DOMAIN + pic_url.get(2) + ""), holder.img_third);
				}
			}else {
				holder.imgsContainer.setVisibility(View.GONE);
			}
		}
	}

    /**
     * newsAuthor is filled for the image layout, while newsAuthor2 and newsTitle2 are filled for
     * the text layout. img_first to img_third fill the three-thumbnail strip inside imgsContainer.
     */
    private class ViewHolder {
        LinearLayout layout;

        ImageView newsImage;

        RelativeLayout newsImageContainer;
        RelativeLayout news_text_has_pic_container;

        TextView newsAuthor;
        TextView newsTime;
        TextView newsTitle;

        TextView newsTitle2;

		TextView newsAuthor2;

		TextView newsTime2;

		ImageView newsVideoIcon;

		LinearLayout imgsContainer;
		LinearLayout news_text_no_pic_container;
		ImageView img_first;
		ImageView img_second;
		ImageView img_third;
    }

}
