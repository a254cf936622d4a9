/*
 * Entry point for the health feature. A lazily created singleton routes an "&"-separated key=value
 * string to the settings page, the rankings page or a user's main page. It also starts or stops
 * the step-counting SensorService and records a per-user install flag in shared preferences.
 */
package com.welbefen.kit.health;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.api.bean.MXAppInfo;
import com.welbefen.kit.api.bean.MXCurrentUser;
import com.welbefen.kit.health.service.SensorService;
import com.welbefen.kit.health.setting.HealthSettingActivity;
import com.welbefen.kit.health.utils.SpUtils;

import java.util.HashMap;
import java.util.Map;

public class MXHealth {

    private static MXHealth mxHealth;

    public static final String OPEN_PATH = "health_open_path";
    public static final String OPEN_SETTING = "health_setting";
    public static final String OPEN_RANKING = "health_ranking";
    public static final String OPEN_MAIN_PAGE = "health_main_page";

    public static final String SETTING_PARAM = "setting_param";

    public static final String RANKING_PARAM = "ranking_param";
    public static final String RANKING_MX_APP_INFO = "health_mx_app_info";

    public static final String MAIN_PAGE_PARAM = "main_page_param";
    public static final String RANKING_MAIN_PAGE_USER_ID = "health_main_page_user_id";
    public static final String RANKING_MAIN_PAGE_USER_NAME = "health_main_page_user_name";
    public static final String RANKING_MAIN_PAGE_IS_FIRST_PLACE = "health_main_page_is_first_place";

    private MXHealth() {
    }

    /**
     * The instance is created on the first call and reused after that; it holds no state.
     */
    public static MXHealth getInstance() {
        if (mxHealth == null) {
            mxHealth = new MXHealth();
        }
        return mxHealth;
    }

    /**
     * 打開健康管家
     *
     * @param context 上下文
     * @param appInfo mxAppInfo
     * @param param   以 & 分隔的 key=value 参数
     */
    public void startActivity(Context context, MXAppInfo appInfo, String param) {
        // A null or empty param opens the rankings page with no ranking parameter.
        if (TextUtils.isEmpty(param)) {
            RankingsActivity.startRankingsActivity(context, null, appInfo);
        } else {
            Map<String, String> parseValueMap = parseExtParams(param);
            // If health_open_path is missing or matches none of the three paths, no activity is
            // started.
            String path = parseValueMap.get(OPEN_PATH);
            if (TextUtils.equals(path, OPEN_SETTING)) {
                String settingParam = parseValueMap.get(SETTING_PARAM);
                HealthSettingActivity.startHealthSettingActivity(context, appInfo, settingParam);
            } else if (TextUtils.equals(path, OPEN_RANKING)) {
                String rankingsInfoParam = parseValueMap.get(RANKING_PARAM);
                RankingsActivity.startRankingsActivity(context, rankingsInfoParam, appInfo);
            } else if (TextUtils.equals(path, OPEN_MAIN_PAGE)) {
                String mainPageParam = parseValueMap.get(MAIN_PAGE_PARAM);
                // If main_page_param is missing or not numeric, Integer.valueOf throws
                // NumberFormatException.
                MainPageActivity.startMainPageActivity(context, Integer.valueOf(mainPageParam), null, false);
            }
        }
    }

    // 启动计步服务
    public void startSensorService(Context context) {
        // 保存安装信息
        MXCurrentUser currentUser = MXAPI.getInstance(context).currentUser();
        // With no current user, the flag is stored under id 0 as "health_install0"; a user with id
        // 42 gets "health_install42".
        int userId = 0;
        if (currentUser != null) {
            userId = currentUser.getId();
        }
        SpUtils spUtils = new SpUtils(context);
        spUtils.saveBoolean(Health.HEALTH_INSTALL + userId, true);
        Intent intent = new Intent(context, SensorService.class);
        // Passes the kit's proxy port to the service under the "proxy_port" extra.
        intent.putExtra("proxy_port", MXKit.getInstance().getProxyPort());
        context.startService(intent);
    }

    // 关闭计步服务
    public void unInstallApp(Context context, MXAppInfo appInfo) {
        // 保存安装信息
        MXCurrentUser currentUser = MXAPI.getInstance(context).currentUser();
        int userId = 0;
        if (currentUser != null) {
            userId = currentUser.getId();
        }
        SpUtils spUtils = new SpUtils(context);
        // Uses the same per-user key as startSensorService but sets it to false, so the two
        // methods switch the install flag on and off.
        spUtils.saveBoolean(Health.HEALTH_INSTALL + userId, false);
        Intent intent = new Intent(context, SensorService.class);
        context.stopService(intent);
    }

    private Map<String, String> parseExtParams(String params) {
        Map<String, String> parseValueMap = new HashMap<>();
        // For example, "health_open_path=health_setting&setting_param=x" gives two entries.
        String[] valuesNotParsed = params.split("&");
        for (String valueNotParsed : valuesNotParsed) {
            String[] parsedValue = valueNotParsed.split("=");
            // A piece is kept only if it splits into exactly two parts. "a=b=c" and "flag" are
            // dropped, and so is "a=", because split discards the trailing empty string. A
            // repeated key overwrites the earlier value.
            if (parsedValue.length == 2) {
                parseValueMap.put(parsedValue[0], parsedValue[1]);
            }
        }

        return parseValueMap;
    }
}
