/*
 * Binds news articles to RecyclerView rows and opens the article that is tapped. onBindViewHolder
 * gives the three thumbnail slots one shared height and calls initializeView to choose the picture
 * layout and text block, showing the video icon for articles of type "video". It then fills the
 * time and title, putting a red pinned label in front for top articles, and attaches a click
 * listener. That listener either hands a "launchApp" URL to the app launcher or opens the URL in
 * the web activity. The article list is shared with the caller by reference, and setNotification
 * refreshes the rows after the caller changes it.
 */
package com.welbefen.kit.internal.common.view.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class HotArticleAdapter extends RecyclerView.Adapter {
    private Context context;
    private LayoutInflater layoutInflater;
    private List<NewsArticles> articlesList;
    /**
     * Prefix joined to the front of each article URL and picture URL before they are used.
     */
    private final String REQUEST_IMAGE_DOMAIN = "";
    private final ImageLoader imageLoader;

    /**
     * Thumbnail height is the screen width minus 38 dp, split into three, scaled by 5/8 with
     * integer division at each step. For example, a 1080 px screen where 38 dp is 114 px gives 966
     * / 3 = 322, then 322 * 5 / 8 = 201.
     */
    private int targetImgHeight;

    public HotArticleAdapter(Context context, List<NewsArticles> articlesList) {
        this.context = context;
        this.articlesList = articlesList;
        layoutInflater = LayoutInflater.from(context);
        targetImgHeight = (ScreenWidthUtil.getScreenWidth(context) - ScreenWidthUtil.dp2px(context, 38.0F)) / 3 * 5 / 8;
        imageLoader = ImageLoader.getInstance();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The row is inflated without a parent, so the root's layout width and height from the XML
        // are not applied.
        View view = layoutInflater.inflate(R.layout.home_list_detail, null);
        return new HotArticleViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        final HotArticleViewHolder hotArticleViewHolder = (HotArticleViewHolder) holder;
        // Fresh params on every bind give each slot weight 1, so the three images share the row
        // width equally at targetImgHeight.
        LinearLayout.LayoutParams mImgParams1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, targetImgHeight, 1);
        LinearLayout.LayoutParams mImgParams2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, targetImgHeight, 1);
        LinearLayout.LayoutParams mImgParams3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, targetImgHeight, 1);
        hotArticleViewHolder.img_first.setLayoutParams(mImgParams1);
        hotArticleViewHolder.img_second.setLayoutParams(mImgParams2);
        hotArticleViewHolder.img_third.setLayoutParams(mImgParams3);
        if (articlesList != null && !articlesList.isEmpty()) {
            String article_type = articlesList.get(position).getArticle_type();
            // Any type other than "video", including null or empty, is treated as an article. Both
            // paths show the single-picture layout and differ only in the video icon.
            if (!TextUtils.isEmpty(article_type) && "video".equals(article_type)) {
                initializeView(hotArticleViewHolder, position, true, false);
            } else {
                initializeView(hotArticleViewHolder, position, false, true);
            }

            // Time and title are written to both text blocks, the one beside a picture and the one
            // without, so whichever is visible is filled.
            Long time = articlesList.get(position).getCreated();
            hotArticleViewHolder.newsTime.setText(SystemDateUtils.formatNewsTime(context, time));
            hotArticleViewHolder.newsTime2.setText(SystemDateUtils.formatNewsTime(context, time));
            if (articlesList.get(position).isDisplayTop()) {
                final SpannableString topSpanString = new SpannableString(context.getResources().getString(R.string.mx_news_top) + " " + articlesList.get(position).getTitle());
                // The red span covers only the label's characters. For example, a 2-character
                // label colours indices 0 to 2, while the space and the title keep the default
                // colour.
                topSpanString.setSpan(new ForegroundColorSpan(Color.RED), 0, context.getResources().getString(R.string.mx_news_top).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                hotArticleViewHolder.newsTitle.setText(topSpanString);
                hotArticleViewHolder.newsTitle2.setText(topSpanString);
            } else {
                hotArticleViewHolder.newsTitle.setText(articlesList.get(position).getTitle());
                hotArticleViewHolder.newsTitle2.setText(articlesList.get(position).getTitle());
            }

            // The listener is replaced on every bind and reads the article at the bound position
            // only when tapped, so it uses the list contents at click time.
            hotArticleViewHolder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url = REQUEST_IMAGE_DOMAIN + articlesList.get(position).getUrl();
                    // A URL starting with "launchApp" is parsed into a NativeOperation for the
                    // launcher. Any other non-empty URL goes to the web activity under the
                    // MXKIT_WEB_LAUNCH_URL extra, and an empty URL does nothing.
                    if (!TextUtils.isEmpty(url) && url.startsWith("launchApp")) {
                        NativeOperation op = new NativeOperation();
                        op.construct(url);
                        UrlAppLaunchHelper.getInstance().launch(context, op, null);

                    } else if (!TextUtils.isEmpty(url)) {
                        Intent intent = new Intent(context, MXWebActivity.class);
                        intent.putExtra("MXKIT_WEB_LAUNCH_URL", url);
                        context.startActivity(intent);
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return articlesList == null ? 0 : articlesList.size();
    }

    /**
     * Callers always set exactly one flag, so this shows the single-picture container and the
     * with-picture text block and hides the three-image strip and the no-picture text. It toggles
     * the video icon by isVideo. With no picture URL the picture container is hidden. With no
     * author, the reading label plus the reading count is shown instead.
     */
    private void initializeView(HotArticleViewHolder holder, int position, boolean isVideo, boolean isArticle) {
        String picUrl = articlesList.get(position).getPicUrl();
        String author = articlesList.get(position).getAuthor();
        if (isVideo || isArticle) {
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
                // The prefixed URL is passed through ImageUtil.inspectUrl before the shared loader
                // displays it in newsImage.
                String loadUrl = ImageUtil.inspectUrl(REQUEST_IMAGE_DOMAIN + picUrl);
                imageLoader.displayImage(loadUrl, holder.newsImage);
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
     * Full refresh for the caller to use after changing the shared article list, since the adapter
     * keeps no copy of it.
     */
    public void setNotification() {
        notifyDataSetChanged();
    }

    /**
     * Looks up every child view of home_list_detail once per inflated row. Each cast must match
     * the view type in the layout, or construction throws ClassCastException.
     */
    private class HotArticleViewHolder extends RecyclerView.ViewHolder {
        private final LinearLayout layout;
        private final ImageView newsImage;
        private final RelativeLayout newsImageContainer;
        private final TextView newsAuthor;
        private final TextView newsTime;
        private final TextView newsTitle;
        private final RelativeLayout news_text_has_pic_container;
        private final LinearLayout news_text_no_pic_container;
        private final TextView newsTitle2;
        private final TextView newsAuthor2;
        private final TextView newsTime2;
        private final LinearLayout imgsContainer;
        private final ImageView img_first;
        private final ImageView img_second;
        private final ImageView img_third;
        private final ImageView newsVideoIcon;

        public HotArticleViewHolder(View itemView) {
            super(itemView);
            layout = (LinearLayout) itemView.findViewById(R.id.list_item01);
            newsImage = (ImageView) itemView.findViewById(R.id.news_image);
            newsImageContainer = (RelativeLayout) itemView.findViewById(R.id.news_img_container);
            newsAuthor = (TextView) itemView.findViewById(R.id.news_author);
            newsTime = (TextView) itemView.findViewById(R.id.news_time);
            newsTitle = (TextView) itemView.findViewById(R.id.news_title);
            news_text_has_pic_container = (RelativeLayout) itemView.findViewById(R.id.news_text_has_pic_container);
            news_text_no_pic_container = (LinearLayout) itemView.findViewById(R.id.news_text_no_pic_container);
            newsTitle2 = (TextView) itemView.findViewById(R.id.news_title2);
            newsAuthor2 = (TextView) itemView.findViewById(R.id.news_author2);
            newsTime2 = (TextView) itemView.findViewById(R.id.news_time2);
            imgsContainer = (LinearLayout) itemView.findViewById(R.id.news_imgs_container);
            img_first = (ImageView) itemView.findViewById(R.id.news_img_first);
            img_second = (ImageView) itemView.findViewById(R.id.news_img_second);
            img_third = (ImageView) itemView.findViewById(R.id.news_img_third);
            newsVideoIcon = (ImageView) itemView.findViewById(R.id.news_video_icon);

        }
    }
}
