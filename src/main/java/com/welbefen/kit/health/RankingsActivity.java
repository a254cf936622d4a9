/*
 * Shows a daily step-count leaderboard: the user's own row, the people who liked them (only when
 * opened from a like message) and the ranked list, under a header with the top user's blurred
 * cover image. onCreate reads the launch JSON into type and dateParam, builds the zoomable scroll
 * layout, and then asks HealthService for that date's data. The success callback parses the "me",
 * "like_me" and "ranking" fields into oneSelf, praiseList and rankingsList, and only after that
 * inflates one row per person. Tapping a row's like area calls praisePeople; tapping elsewhere on
 * the row opens that person's page. Scroll events fade the sharp cover into the blurred one and
 * shrink, then fade, the top-user badge.
 */
package com.welbefen.kit.health;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.welbefen.kit.R;
import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.api.bean.MXAppInfo;
import com.welbefen.kit.api.bean.MXCurrentUser;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.health.bean.HealthPeoplePO;
import com.welbefen.kit.health.bean.HealthPraiseMsgPo;
import com.welbefen.kit.health.bean.HealthRankingMsgPO;
import com.welbefen.kit.health.http.HealthService;
import com.welbefen.kit.health.setting.HealthSettingActivity;
import com.welbefen.kit.health.utils.DateUtils;
import com.welbefen.kit.health.utils.SpUtils;
import com.welbefen.kit.health.utils.StringUtils;
import com.welbefen.kit.health.view.CustomBlurBitmap;
import com.welbefen.kit.health.view.PullToZoomScrollViewEx;
import com.welbefen.kit.internal.common.util.ImageUtil;
import com.welbefen.kit.internal.common.util.WindowUtils;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;
import com.welbefen.kit.internal.core.imageloader.listener.ImageLoadingListener;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.utils.logutils.MXLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 名次以及点赞所有人列表页面
 */

public class RankingsActivity extends BaseActivity implements PullToZoomScrollViewEx.OnScrollViewChangedListener {

    /**
     * Header container that zooms on pull; its zoom view holds the blurred and sharp cover images,
     * and its content view holds the three row sections.
     */
    private PullToZoomScrollViewEx scrollViewEx;
    private LinearLayout oneselfLayout, praiseLayout, rankingsLayout, firstLayout;
    private RelativeLayout top100Img;
    private ImageButton leftBack;
    private ImageButton rightButton;
    private TextView headerTitle;
    private ImageView coverImg, ivOrginView;

    /**
     * Created in onCreate before getRankingData, which uses it for the leaderboard request;
     * praisePeople uses it to post likes.
     */
    private HealthService service;
    /**
     * Header height in pixels, one third of the screen height. It is set in loadViewForCode and
     * again in onConfigurationChanged.
     */
    private int coverImgH;

    /**
     * Row height in dp. Each row is converted with WindowUtils.dip2px when it is added, so rows
     * keep the same physical height across screen densities.
     */
    private final int item_h = 75;

    /**
     * Derived in loadViewForCode. move_scale_distance is the scroll range over which the cover
     * crossfades and the badge shrinks. move_alpha_distance is the further range over which the
     * badge then fades out.
     */
    private float move_alpha_distance;
    private float move_scale_distance;
    /**
     * The badge shrinks by at most 1/scale_min, so at full scroll it sits at 1 - 1/8 = 0.875 of
     * its size before the fade takes over.
     */
    private final float scale_min = 8.0f;
    private final int times = 3;

    private MXAppInfo mxAppInfo;
    private String params, type, dateParam;// 参数，数据来源类型，点赞时间
    private HealthPraiseMsgPo healthPraiseMsgPo;
    private HealthRankingMsgPO healthRankingMsgPO;

    /**
     * Both lists are only appended to by parserRanking and parserPraise, and are read by the fill
     * methods that inflate one row per entry.
     */
    private List<HealthPeoplePO> rankingsList = new ArrayList<HealthPeoplePO>();// 排行榜列表
    private List<HealthPeoplePO> praiseList = new ArrayList<HealthPeoplePO>();// 点赞列表
    /**
     * Starts as an empty object and is filled in place from the "me" field. Its user name is later
     * compared with the top user in fillFirstView.
     */
    private HealthPeoplePO oneSelf = new HealthPeoplePO();// 自己的数据

    private ImageView firstAvatal;// 登顶的头像
    private TextView firstText;// 登顶的文本
    private ProgressBar firstLoading;
    /**
     * Shared by every avatar load in this screen, including own, praise, ranking and top-user
     * rows.
     */
    private RequestOptions options;// 圆角头像下载属性设置

    /**
     * The JSON string is stored under "ranking_param" only when non-empty. Without it,
     * handleIntent falls back to today's date and no type.
     */
    public static void startRankingsActivity(Context context, String params) {
        Intent intent = new Intent(context, RankingsActivity.class);
        if (!TextUtils.isEmpty(params)) {
            intent.putExtra("ranking_param", params);
        }
        context.startActivity(intent);
    }

    /**
     * Same as the other starter, but also passes the app info under "health_mx_app_info"; the
     * settings button later forwards it to HealthSettingActivity.
     */
    public static void startRankingsActivity(Context context, String params, MXAppInfo mxAppInfo) {
        Intent intent = new Intent(context, RankingsActivity.class);
        if (!TextUtils.isEmpty(params)) {
            intent.putExtra("ranking_param", params);
        }
        if (mxAppInfo != null) {
            intent.putExtra("health_mx_app_info", mxAppInfo);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mx_health_rankings);
        // 8 * 25 gives a 200 px corner radius. DiskCacheStrategy.DATA caches the downloaded source
        // data, and the default avatar is shown both while loading and on error.
        options = new RequestOptions()
                .skipMemoryCache(false)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .error(R.drawable.mx_default_icon_avatar)
                .placeholder(R.drawable.mx_default_icon_avatar)
                .transform(new RoundedCorners(8 * 25));
        // Order matters here. handleIntent sets type and dateParam, and findViewById must run
        // before loadViewForCode, which uses scrollViewEx. getRankingData comes last because it
        // needs the service, the views and dateParam.
        handleIntent();// 接收其他页面传来的数据
        service = new HealthService();
        findViewById();
        loadViewForCode();
        setOnListener();
        getRankingData();
    }

    /**
     * 接收其他页面传来的数据
     */
    private void handleIntent() {
        // The app info may be absent, so mxAppInfo can stay null.
        mxAppInfo = (MXAppInfo) getIntent().getSerializableExtra("health_mx_app_info");
        params = getIntent().getStringExtra("ranking_param");
        if (!TextUtils.isEmpty(params)) {
            JSONObject jsonObject = null;
            // Any parse error is only logged. A null result then takes the early return below with
            // today's date and a null type, so no card-specific handling happens later.
            try {
                jsonObject = JSONObject.parseObject(params);
            } catch (Exception e) {
                MXLog.e("mx_app_warning", e);
            }
            if (jsonObject == null) {// 参数无法解析时选择今天
                dateParam = DateUtils.getCurDateTime(new SimpleDateFormat("yyyy-MM-dd"));
                return;
            }
            // The type decides the request later on. "like" sends the liker's id and fills the
            // praise section; "ranking" sets the ranking flag and overrides the user's rank and
            // step text with the card's values.
            type = jsonObject.getString("type");
            if (TextUtils.equals("like", type)) {
                // 该参数来源于点赞消息卡片，包含4个点赞数据：用户名，用户头像，用户帐号id，日期。
                healthPraiseMsgPo = new HealthPraiseMsgPo();
                healthPraiseMsgPo.setLike_username(jsonObject.getString("like_username"));
                healthPraiseMsgPo.setLike_avatar(jsonObject.getString("like_avatar"));
                healthPraiseMsgPo.setLike_userid(jsonObject.getInteger("like_userid"));
                healthPraiseMsgPo.setDate(jsonObject.getString("like_date"));

                // The like card's date field is "like_date", while the ranking card's is "date".
                // If the key is missing, dateParam stays null and getRankingData replaces it with
                // today.
                dateParam = healthPraiseMsgPo.getDate();
            } else if (TextUtils.equals("ranking", type)) {
                // 该参数来源于排名消息卡片，包含5个排名数据：我的排名，排第一用户头像，排第一用户帐号id，日期，我的当日步数。
                healthRankingMsgPO = new HealthRankingMsgPO();
                healthRankingMsgPO.setRanking(jsonObject.getInteger("ranking"));
                healthRankingMsgPO.setChampion_avatar(jsonObject.getString("champion_avatar"));
                healthRankingMsgPO.setChampion_userid(jsonObject.getInteger("champion_userid"));
                healthRankingMsgPO.setDate(jsonObject.getString("date"));
                healthRankingMsgPO.setStep(jsonObject.getInteger("step"));

                dateParam = healthRankingMsgPO.getDate();
            } else {// 其他类型默认选择今天
                dateParam = DateUtils.getCurDateTime(new SimpleDateFormat("yyyy-MM-dd"));
            }
        } else {// 选择今天
            dateParam = DateUtils.getCurDateTime(new SimpleDateFormat("yyyy-MM-dd"));
        }
    }

    /**
     * A private overload with no arguments that only looks up the header and top-user views from
     * the activity layout. The section views come from the inflated content in loadViewForCode.
     */
    private void findViewById() {
        leftBack = (ImageButton) this.findViewById(R.id.mx_health_header_left);
        headerTitle = (TextView) this.findViewById(R.id.mx_health_header_title);
        rightButton = (ImageButton) this.findViewById(R.id.mx_health_header_right);
        scrollViewEx = (PullToZoomScrollViewEx) this.findViewById(R.id.scroll_view);
        firstLayout = (LinearLayout) this.findViewById(R.id.mx_health_first);
        firstAvatal = (ImageView) this.findViewById(R.id.mx_health_first_avatar);
        firstText = (TextView) this.findViewById(R.id.mx_health_first_text);
        firstLoading = (ProgressBar) this.findViewById(R.id.mx_health_first_loading);

        headerTitle.setText(R.string.mx_health_app_rankings);
        // The right header button is shown here; setOnListener wires it to open the settings
        // screen.
        rightButton.setVisibility(View.VISIBLE);
    }

    private void setOnListener() {
        leftBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HealthSettingActivity.startHealthSettingActivity(RankingsActivity.this, mxAppInfo, null);
            }
        });
    }

    /**
     * 动态加载布局到主页面
     */
    private void loadViewForCode() {
        // Both layouts are inflated without a parent and handed to the scroll container, so their
        // children are looked up on those views rather than on the activity.
        View zoomView = View.inflate(this, R.layout.mx_health_main_page_zoom_view, null);
        View contentView = View.inflate(this, R.layout.mx_health_rankings_content_layout, null);
        scrollViewEx.setZoomView(zoomView);
        scrollViewEx.setScrollContentView(contentView);

        oneselfLayout = (LinearLayout) contentView.findViewById(R.id.mx_health_oneself_layout);
        praiseLayout = (LinearLayout) contentView.findViewById(R.id.mx_health_parise_layout);
        rankingsLayout = (LinearLayout) contentView.findViewById(R.id.mx_health_rankings_layout);
        top100Img = (RelativeLayout) contentView.findViewById(R.id.mx_health_top_100_img);
        coverImg = (ImageView) scrollViewEx.getZoomView().findViewById(R.id.activity_main_blur_img);
        ivOrginView = (ImageView) scrollViewEx.getZoomView().findViewById(R.id.activity_main_origin_img);
        PullToZoomScrollViewEx.InternalScrollView scrollView = scrollViewEx.getPullRootView();

        // Scroll changes of the inner scroll view are delivered to onInternalScrollChanged below.
        scrollView.setOnScrollViewChangedListener(this);

        DisplayMetrics localDisplayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(localDisplayMetrics);
        int mScreenHeight = localDisplayMetrics.heightPixels;
        int mScreenWidth = localDisplayMetrics.widthPixels;
        // For example, a 1920 px tall screen gives coverImgH = 640.
        coverImgH = mScreenHeight / 3;

        LinearLayout.LayoutParams localObject = new LinearLayout.LayoutParams(mScreenWidth, coverImgH);
        scrollViewEx.setHeaderLayoutParams(localObject);
        // With parallax off, the header is not moved at a different speed from the content while
        // scrolling.
        scrollViewEx.setParallax(false);

        // Uses integer division. With coverImgH = 640: 640 / 3 = 213, 213 / 3 = 71, so
        // move_alpha_distance = 142.
        move_alpha_distance = (coverImgH / 3) - ((coverImgH / 3) / 3);// 透明度渐变距离
        // With coverImgH = 640: 640 - 213 = 427 px of scroll for the crossfade and the shrink.
        move_scale_distance = coverImgH - (coverImgH / 3);// 缩放距离
    }

    /**
     * 加载‘登顶’用户的封面图，并生成模糊背景
     *
     * @param msg 封面图地址
     */
    private void getCoverImg(String msg) {
        // The loaded drawable is cast to BitmapDrawable, so this expects a bitmap image. The
        // blurred copy goes into coverImg, overwriting what the loader set, and the unblurred
        // drawable goes into ivOrginView, whose alpha the scroll handler changes.
        ImageLoader.getInstance().displayImage(ImageUtil.inspectUrl(msg), coverImg, new ImageLoadingListener.Impl() {
            @Override
            public void onLoadCompleted(final ImageView view, Drawable bitmap) {
                Bitmap bitmapBlur = CustomBlurBitmap.toBlur(((BitmapDrawable) bitmap).getBitmap(), 10);
                coverImg.setImageBitmap(bitmapBlur);
                ivOrginView.setImageDrawable(bitmap);
            }
        });
    }

    /**
     * 获取数据
     */
    private void getRankingData() {
        // Safety net for a like card without a date. The handleIntent branches that fall back to
        // today already set the value.
        if (TextUtils.isEmpty(dateParam)) {
            dateParam = DateUtils.getCurDateTime(new SimpleDateFormat("yyyy-MM-dd"));
        }

        // 读取本地保存的今日步数
        SpUtils spUtils = new SpUtils(this);
        MXCurrentUser currentUser = MXAPI.getInstance(this).currentUser();
        // The stored value is keyed by user id, with 0 used when no user is logged in. It is split
        // by StringUtils.handleSpValue, and the step count is used only when its stored day
        // matches DateUtils.getcurrentDay().
        String stepCountInfo = spUtils.getString("health_sp_today_step" + (currentUser != null ? currentUser.getId() : 0), StringUtils.getDefaultVal());
        String[] values = StringUtils.handleSpValue(stepCountInfo);
        String stepCount = null;
        if (TextUtils.equals(values[0], DateUtils.getcurrentDay())) {
            stepCount = values[1];
        }

        String other = null;
        boolean flag = false;

        // other stays null unless the screen came from a like card. flag stays false unless it
        // came from a ranking card.
        if (TextUtils.equals(type, "like")) {
            // 点赞接口，other就是点赞的人
            other = String.valueOf(healthPraiseMsgPo.getLike_userid());
        } else if (TextUtils.equals(type, "ranking")) {
            // 排名接口，如果值为true，则执行的是排名操作
            flag = true;
        }

        // 只有查看今日数据的时候才上传步数到当前页面，否则不上传。
        boolean isCurDate = TextUtils.equals(dateParam, DateUtils.getCurDateTime(new SimpleDateFormat("yyyy-MM-dd"))) ? true : false;
        // Viewing a past date never sends the local step count, so the server keeps its stored
        // value for that day.
        if (!isCurDate) {
            stepCount = null;
        }
        /**
         * {@param String date }: 日期，格式yyyy-MM-dd
         * {@param String count } : 步数
         * {@param String like_userid }: 点赞人的id
         * {@param boolean ranking }: 如果值为true，则执行的是排名操作
         */
        firstLoading.setVisibility(View.VISIBLE);
        // The server response drives all sections. On failure, only the spinner is hidden and the
        // sections stay as inflated, with no rows.
        service.getRankingPoly(dateParam, stepCount, other, flag, new WBViewCallBack(this) {
            @Override
            public void success(Object data) {
                super.success(data);

                firstLoading.setVisibility(View.GONE);

                // A null payload leaves all sections empty and the top-100 image hidden.
                if (data == null) {
                    return;
                }

                top100Img.setVisibility(View.VISIBLE);

                JSONObject jsonObject = (JSONObject) data;
                // Parsing fills oneSelf and both lists before any fill method runs. fillFirstView
                // needs both rankingsList and oneSelf's name, so it runs last.
                parserHealthPeoplePo(oneSelf, jsonObject.getJSONObject("me"));
                parserPraise(jsonObject.getJSONArray("like_me"));
                parserRanking(jsonObject.getJSONArray("ranking"));
                fillOneselfView();
                fillPraiseView();
                fillRankingView();
                fillFirstView();
            }

            @Override
            public void failure(MXError error) {
                super.failure(error);
                firstLoading.setVisibility(View.GONE);
            }
        });

    }

    /**
     * 填充自己的view
     */
    private void fillOneselfView() {

        if (oneSelf == null) {
            MXCurrentUser mxCurrentUser = MXAPI.getInstance(this).currentUser();
            if (mxCurrentUser != null) {
                oneSelf.setAvatar_url(mxCurrentUser.getAvatarUrl());
                oneSelf.setUser_name(mxCurrentUser.getName());
                oneSelf.setUser_id(mxCurrentUser.getId());
            }
        }

        View rankItemView = View.inflate(this, R.layout.mx_health_rankings_item, null);
        TextView rankItemNum = (TextView) rankItemView.findViewById(R.id.mx_health_rankings_item_num);
        ImageView rankItemAvatar = (ImageView) rankItemView.findViewById(R.id.mx_health_rankings_item_avatar);
        TextView rankItemName = (TextView) rankItemView.findViewById(R.id.mx_health_rankings_item_name);
        TextView rankItemRankNum = (TextView) rankItemView.findViewById(R.id.mx_health_rankings_item_rank_num);
        LinearLayout rankItemPraiseLayout = (LinearLayout) rankItemView.findViewById(R.id.mx_health_rankings_item_praise_layout);
        final TextView rankItemPraiseNum = (TextView) rankItemView.findViewById(R.id.mx_health_rankings_item_praise_num);
        final ImageView rankItemPraiseImg = (ImageView) rankItemView.findViewById(R.id.mx_health_rankings_item_praise_img);
        TextView rankItemStepCount = (TextView) rankItemView.findViewById(R.id.mx_health_rankings_item_step_count);

        rankItemPraiseImg.setTag(oneSelf);
        rankItemView.setTag(oneSelf);

        // INVISIBLE rather than GONE keeps the space of the rank-number column, so this row lines
        // up with the numbered ranking rows.
        rankItemNum.setVisibility(View.INVISIBLE);

        String url = ImageUtil.inspectUrl(oneSelf.getAvatar_url());
        ImageLoader.getInstance().displayImage(url, rankItemAvatar, options);

        rankItemName.setText(oneSelf.getUser_name());

        // A ranking of 0 hides the rank text; any other value is formatted into it.
        if (oneSelf.getRanking() == 0) {
            rankItemRankNum.setVisibility(View.GONE);
        } else {
            rankItemRankNum.setVisibility(View.VISIBLE);
            rankItemRankNum.setText(String.format(this.getString(R.string.mx_health_ranking_num), oneSelf.getRanking()));
        }

        rankItemPraiseNum.setText(String.valueOf(oneSelf.getLike_count()));

        // On the own row the highlighted icon means someone has liked the user, not that the user
        // liked someone.
        if (oneSelf.getLike_count() > 0) {
            rankItemPraiseImg.setSelected(true);
        } else {
            rankItemPraiseImg.setSelected(false);
        }

        // Counts of 10000 or more get the "bigger" color; 9999 and below get the "smaller" color.
        if (oneSelf.getStep_count() > 9999) {
            rankItemStepCount.setTextColor(getResources().getColor(R.color.mx_health_bigger_text_color));
        } else {
            rankItemStepCount.setTextColor(getResources().getColor(R.color.mx_health_smaller_text_color));
        }
        rankItemStepCount.setText(String.valueOf(oneSelf.getStep_count()));

        oneselfLayout.addView(rankItemView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, WindowUtils.dip2px(this, item_h)));

        // Runs after the texts above, so the ranking card's rank and step replace the server
        // values on this row. The rank text's visibility chosen above is left unchanged.
        if (TextUtils.equals(type, "ranking")) {// 来自排行版消息卡片
            rankItemRankNum.setText(String.format(this.getString(R.string.mx_health_ranking_num), healthRankingMsgPO.getRanking()));
            rankItemStepCount.setText(String.valueOf(healthRankingMsgPO.getStep()));
        }

        // On the own row the like area opens the list of likers for dateParam instead of posting a
        // like.
        rankItemPraiseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 查看给自己点赞的人
                HealthPraiseActivity.startHealthPraiseActivity(RankingsActivity.this, dateParam);
            }
        });

        rankItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row's tag is oneSelf, which openMainPage reads back.
                openMainPage(v);
            }
        });

    }

    /**
     * 点赞列表条目
     */
    private void fillPraiseView() {

        // praiseList is only filled when type is "like", so this section shows only when the
        // screen was opened from a like message that returned likers.
        if (praiseList.size() == 0) {
            praiseLayout.setVisibility(View.GONE);
        } else {
            praiseLayout.setVisibility(View.VISIBLE);
        }

        for (final HealthPeoplePO healthPeoplePO : praiseList) {
            View rankItemView = View.inflate(this, R.layout.mx_health_rankings_item, null);
            TextView rankItemNum = (TextView) rankItemView.findViewById(R.id.mx_health_rankings_item_num);
            ImageView rankItemAvatar = (ImageView) rankItemView.findViewById(R.id.mx_health_rankings_item_avatar);
            TextView rankItemName = (TextView) rankItemView.findViewById(R.id.mx_health_rankings_item_name);
            TextView rankItemRankNum = (TextView) rankItemView.findViewById(R.id.mx_health_rankings_item_rank_num);
            LinearLayout rankItemPraiseLayout = (LinearLayout) rankItemView.findViewById(R.id.mx_health_rankings_item_praise_layout);
            final TextView rankItemPraiseLikeCount = (TextView) rankItemView.findViewById(R.id.mx_health_rankings_item_praise_num);
            final ImageView rankItemPraiseLikeImg = (ImageView) rankItemView.findViewById(R.id.mx_health_rankings_item_praise_img);
            TextView rankItemStepCount = (TextView) rankItemView.findViewById(R.id.mx_health_rankings_item_step_count);

            // Both the icon and the row carry the person as a tag: praisePeople reads it from the
            // icon, and openMainPage reads it from the row.
            rankItemPraiseLikeImg.setTag(healthPeoplePO);
            rankItemView.setTag(healthPeoplePO);

            rankItemNum.setVisibility(View.INVISIBLE);

            String url = ImageUtil.inspectUrl(healthPeoplePO.getAvatar_url());
            ImageLoader.getInstance().displayImage(url, rankItemAvatar, options);

            rankItemName.setText(healthPeoplePO.getUser_name());

            if (healthPeoplePO.getRanking() == 0) {
                rankItemRankNum.setVisibility(View.GONE);
            } else {
                rankItemRankNum.setVisibility(View.VISIBLE);
                rankItemRankNum.setText(String.format(this.getString(R.string.mx_health_ranking_num), healthPeoplePO.getRanking()));
            }

            rankItemPraiseLikeCount.setText(String.valueOf(healthPeoplePO.getLike_count()));

            // Here the icon shows whether the current user has already liked this person.
            if (healthPeoplePO.isHas_like()) {
                rankItemPraiseLikeImg.setSelected(true);
            } else {
                rankItemPraiseLikeImg.setSelected(false);
            }

            if (healthPeoplePO.getStep_count() > 9999) {
                rankItemStepCount.setTextColor(getResources().getColor(R.color.mx_health_bigger_text_color));
            } else {
                rankItemStepCount.setTextColor(getResources().getColor(R.color.mx_health_smaller_text_color));
            }
            rankItemStepCount.setText(String.valueOf(healthPeoplePO.getStep_count()));

            praiseLayout.addView(rankItemView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, WindowUtils.dip2px(this, item_h)));

            // The like icon and count of this row are passed in so the callback can update exactly
            // this row.
            rankItemPraiseLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 点赞
                    praisePeople(rankItemPraiseLikeImg, rankItemPraiseLikeCount);
                }
            });

            rankItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openMainPage(v);
                }
            });
        }

    }

    /**
     * 排名列表条目
     */
    private void fillRankingView() {

        for (final HealthPeoplePO healthPeoplePO : rankingsList) {
            View rankItemView = View.inflate(this, R.layout.mx_health_rankings_item, null);
            TextView rankItemNum = (TextView) rankItemView.findViewById(R.id.mx_health_rankings_item_num);
            ImageView rankItemAvatar = (ImageView) rankItemView.findViewById(R.id.mx_health_rankings_item_avatar);
            TextView rankItemName = (TextView) rankItemView.findViewById(R.id.mx_health_rankings_item_name);
            TextView rankItemRankNum = (TextView) rankItemView.findViewById(R.id.mx_health_rankings_item_rank_num);
            LinearLayout rankItemPraiseLayout = (LinearLayout) rankItemView.findViewById(R.id.mx_health_rankings_item_praise_layout);
            final TextView rankItemPraiseLikeCount = (TextView) rankItemView.findViewById(R.id.mx_health_rankings_item_praise_num);
            final ImageView rankItemPraiseLikeImg = (ImageView) rankItemView.findViewById(R.id.mx_health_rankings_item_praise_img);
            TextView rankItemStepCount = (TextView) rankItemView.findViewById(R.id.mx_health_rankings_item_step_count);

            rankItemPraiseLikeImg.setTag(healthPeoplePO);
            rankItemView.setTag(healthPeoplePO);

            // Ranking rows show the position in the left column and hide the inline rank text
            // instead.
            rankItemNum.setVisibility(View.VISIBLE);
            rankItemNum.setText(String.valueOf(healthPeoplePO.getRanking()));

            String url = ImageUtil.inspectUrl(healthPeoplePO.getAvatar_url());
            ImageLoader.getInstance().displayImage(url, rankItemAvatar, options);

            rankItemName.setText(healthPeoplePO.getUser_name());

            rankItemRankNum.setVisibility(View.GONE);

            rankItemPraiseLikeCount.setText(String.valueOf(healthPeoplePO.getLike_count()));

            // The current user's row shows whether anyone liked them (like_count > 0), as on the
            // own row. Every other row, and every row when no user is logged in, shows has_like.
            MXCurrentUser mxCurrentUser = MXAPI.getInstance(this).currentUser();
            if (mxCurrentUser != null) {
                if (healthPeoplePO.getUser_id() == mxCurrentUser.getId()) {
                    if (healthPeoplePO.getLike_count() > 0) {
                        rankItemPraiseLikeImg.setSelected(true);
                    } else {
                        rankItemPraiseLikeImg.setSelected(false);
                    }
                } else {
                    if (healthPeoplePO.isHas_like()) {
                        rankItemPraiseLikeImg.setSelected(true);
                    } else {
                        rankItemPraiseLikeImg.setSelected(false);
                    }
                }
            } else {
                if (healthPeoplePO.isHas_like()) {
                    rankItemPraiseLikeImg.setSelected(true);
                } else {
                    rankItemPraiseLikeImg.setSelected(false);
                }
            }

            if (healthPeoplePO.getStep_count() > 9999) {
                rankItemStepCount.setTextColor(getResources().getColor(R.color.mx_health_bigger_text_color));
            } else {
                rankItemStepCount.setTextColor(getResources().getColor(R.color.mx_health_smaller_text_color));
            }
            rankItemStepCount.setText(String.valueOf(healthPeoplePO.getStep_count()));

            rankingsLayout.addView(rankItemView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, WindowUtils.dip2px(this, item_h)));

            rankItemPraiseLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 点赞
                    praisePeople(rankItemPraiseLikeImg, rankItemPraiseLikeCount);
                }
            });

            rankItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openMainPage(v);
                }
            });

            // On a ranking card, the current user's row in the list also shows the card's step
            // count instead of the server's.
            if (TextUtils.equals(type, "ranking") && mxCurrentUser != null && healthPeoplePO.getUser_id() == mxCurrentUser.getId()) {
                rankItemStepCount.setText(String.valueOf(healthRankingMsgPO.getStep()));
            }

        }

    }

    /**
     * 填充‘登顶’用户信息
     */
    private void fillFirstView() {
        // The first entry of rankingsList is taken as the top user, so the server order decides
        // the badge and the header cover. An empty list leaves both unset.
        if (rankingsList.size() > 0) {
            getCoverImg(rankingsList.get(0).getImage_url());
            ImageLoader.getInstance().displayImage(ImageUtil.inspectUrl(rankingsList.get(0).getAvatar_url()), firstAvatal, options);

            // Matching is by user name, not id. When the names are equal, the badge shows the text
            // for the current user instead of the formatted name.
            if (!TextUtils.isEmpty(oneSelf.getUser_name()) && oneSelf.getUser_name().equals(rankingsList.get(0).getUser_name())) {
                firstText.setText(this.getString(R.string.mx_chat_health_my_home_take_cover_me));
            } else {
                firstText.setText(String.format(this.getString(R.string.mx_health_first_text), rankingsList.get(0).getUser_name()));
            }
        }
    }

    /**
     * server获取json点赞数据 获取‘点赞我的’，jsonArray格式
     */
    private void parserPraise(JSONArray jsonArray) {
        if (jsonArray == null) {
            return;
        }

        // Likers are ignored unless the screen came from a like card, even if the server sends
        // them.
        if (!TextUtils.equals(type, "like")) {
            return;
        }
        if (jsonArray.size() == 0) {
            return;
        }

        for (int i = 0; i < jsonArray.size(); i++) {
            HealthPeoplePO healthPeoplePO = new HealthPeoplePO();
            parserHealthPeoplePo(healthPeoplePO, jsonArray.getJSONObject(i));
            praiseList.add(healthPeoplePO);
        }

    }

    /**
     * server获取json排名数据 获取排名，jsonArray格式
     */
    private void parserRanking(JSONArray jsonArray) {
        if (jsonArray == null) {
            return;
        }
        for (int i = 0; i < jsonArray.size(); i++) {
            HealthPeoplePO healthPeoplePO = new HealthPeoplePO();
            parserHealthPeoplePo(healthPeoplePO, jsonArray.getJSONObject(i));
            rankingsList.add(healthPeoplePO);
        }
    }

    /**
     * 解析数据
     */
    private void parserHealthPeoplePo(HealthPeoplePO healthPeoplePO, JSONObject jsonObject) {
        // Fields are set in order, and any exception, such as a missing integer or a null object,
        // is logged and stops at that field. The rest keep their previous values, which for a new
        // object are its defaults.
        if (healthPeoplePO == null) {
            return;
        }
        try {
            healthPeoplePO.setAccount_id(jsonObject.getInteger("account_id"));
            healthPeoplePO.setUser_name(jsonObject.getString("user_name"));
            healthPeoplePO.setStep_count(jsonObject.getInteger("step_count"));
            healthPeoplePO.setLike_count(jsonObject.getInteger("like_count"));
            healthPeoplePO.setRunning_date(jsonObject.getString("running_date"));
            healthPeoplePO.setAvatar_url(jsonObject.getString("avatar_url"));
            healthPeoplePO.setHas_like(jsonObject.getBoolean("has_like"));
            healthPeoplePO.setImage_url(jsonObject.getString("image_url"));
            healthPeoplePO.setUser_id(jsonObject.getInteger("user_id"));
            healthPeoplePO.setRanking(jsonObject.getInteger("ranking"));
        } catch (Exception e) {
            MXLog.e("mx_app_warning", e);
        }
    }

    /**
     * 点赞
     *
     * @param rankItemPraiseImg
     * @param rankItemPraiseLikeCount
     */
    private void praisePeople(final ImageView rankItemPraiseImg, final TextView rankItemPraiseLikeCount) {
        // The person comes from the icon's tag, set when the row was filled.
        final HealthPeoplePO otherPerson = (HealthPeoplePO) rankItemPraiseImg.getTag();
        MXCurrentUser mxCurrentUser = MXAPI.getInstance(RankingsActivity.this).currentUser();
        // Nothing happens when no user is logged in.
        if (mxCurrentUser != null) {
            // Tapping one's own like area opens the likers list rather than liking oneself.
            if (mxCurrentUser.getId() == otherPerson.getUser_id()) {
                HealthPraiseActivity.startHealthPraiseActivity(RankingsActivity.this, dateParam);
            } else {
                // has_like is set to true before the request, so further taps on the same person
                // send nothing while it is pending or after it succeeds.
                if (!otherPerson.isHas_like()) {
                    otherPerson.setHas_like(true);

                    service.postPraisePeople(otherPerson.getUser_id(), dateParam, new WBViewCallBack(RankingsActivity.this) {
                        @Override
                        public void success(Object data) {
                            super.success(data);

                            if (data == null) {
                                return;
                            }

                            JSONObject jsonObject = (JSONObject) data;

                            // The server returns the new total, which replaces the shown count
                            // rather than the count being increased locally.
                            String like_count = jsonObject.getString("like_count");

                            rankItemPraiseImg.setSelected(true);
                            rankItemPraiseLikeCount.setText(like_count);
                            otherPerson.setHas_like(true);
                        }

                        @Override
                        public void failure(MXError error) {
                            super.failure(error);
                            // Resetting has_like lets the user tap again to retry. The count text
                            // is left as it was.
                            otherPerson.setHas_like(false);

                            rankItemPraiseImg.setSelected(false);
                        }
                    });

                }
            }

        }
    }

    /**
     * 打开用户详情页面
     */
    private void openMainPage(View v) {
        HealthPeoplePO healthPoepleTag = (HealthPeoplePO) v.getTag();
        // Passes true only for the person ranked 1; ranking 0 or any other value gives false.
        boolean ranking = healthPoepleTag.getRanking() != 1 ? false : true;
        MainPageActivity.startMainPageActivity(this, healthPoepleTag.getUser_id(), healthPoepleTag.getUser_name(), ranking);
    }

    /**
     * 缩放动画
     *
     * @param fromX
     * @param toX
     * @param fromY
     * @param toY
     */
    private void scaleAnim(float fromX, float toX, float fromY, float toY) {
        // The pivot at 0.5 of the view's own width and height scales the badge around its center.
        ScaleAnimation animation = new ScaleAnimation(
                fromX, toX, fromY, toY, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(100);
        // fillAfter keeps the badge at the end state. Each call starts from the previous end
        // values saved in xLast/yLast or alphaLast, so successive short animations look
        // continuous.
        animation.setFillAfter(true);
        firstLayout.startAnimation(animation);
    }

    /**
     * 透明动画
     */
    private void alphaAnim(float fromAlpha, float alpha) {
        AlphaAnimation alphaAnimation = new AlphaAnimation(fromAlpha, alpha);
        alphaAnimation.setDuration(100);
        alphaAnimation.setFillAfter(true);
        firstLayout.startAnimation(alphaAnimation);
    }

    /**
     * The previous and current badge scale and alpha are kept across scroll events. All start at
     * 1, meaning unscaled and opaque.
     */
    private float xThis = 1.00f, xLast = 1.00f, yThis = 1.00f, yLast = 1.00f;
    private float alphaThis = 1f, alphaLast = 1f;

    /**
     * 滑动监听
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onInternalScrollChanged(int l, int t, int oldl, int oldt) {

        // alphaVal is 255 once t reaches move_scale_distance and scales linearly below it. For
        // example, with move_scale_distance = 427, a scroll of t = 200 gives 255 * 200 / 427 ≈
        // 119.4.
        double alphaVal = 255.0;// 模糊背景需要变化的透明度范围
        if (t < move_scale_distance) { // 布局上移时透明度变化
            alphaVal = 255 * ((1.0 * t) / move_scale_distance);
        }

        // 非模糊背景透明度变化
        ivOrginView.setImageAlpha((int) (255.0 - alphaVal));

        // With alphaVal ≈ 119.4, scaleNum = 119.4 / 255 / 8 ≈ 0.0585, so the badge is scaled to
        // about 0.94.
        float scaleNum = (float) (alphaVal / 255.0 / scale_min);
        xLast = xThis;
        yLast = yThis;
        xThis = 1.00f - scaleNum;
        yThis = 1.00f - scaleNum;

        // scaleNum reaches 1 / 8 only when alphaVal is 255, that is once t >= move_scale_distance.
        // Before that the badge shrinks; after it the badge keeps its last scale and fades
        // instead.
        if (scaleNum >= (1.0 / scale_min)) {
            alphaLast = alphaThis;
            // With move_scale_distance = 427 and move_alpha_distance = 142, t = 498 gives 1 - 71 /
            // 142 = 0.5, and t = 569 gives 0.
            alphaThis = 1.0f - ((t - move_scale_distance) / move_alpha_distance);
            alphaAnim(alphaLast, alphaThis);
        } else {
            scaleAnim(xLast, xThis, yLast, yThis);
        }

    }

    /**
     * 屏幕配置变化时重置头部高度
     */
    @Override
    public void onConfigurationChanged(Configuration paramConfiguration) {
        // Only the header size is recomputed here; the scroll distances set in loadViewForCode
        // keep their earlier values.
        super.onConfigurationChanged(paramConfiguration);
        DisplayMetrics localDisplayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(localDisplayMetrics);
        int mScreenHeight = localDisplayMetrics.heightPixels;
        int mScreenWidth = localDisplayMetrics.widthPixels;
        coverImgH = mScreenHeight / 3;
        LinearLayout.LayoutParams localObject = new LinearLayout.LayoutParams(mScreenWidth, coverImgH);
        scrollViewEx.setHeaderLayoutParams(localObject);
    }

}
