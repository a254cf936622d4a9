/*
 * Chooses the app center layout style by comparing the mx_app_center_category_style config string
 * case-insensitively with each style's name, so cardstyle selects CARD_STYLE. A missing or
 * unmatched value leaves NORMAL_STYLE.
 */
package com.welbefen.kit.ui.appcenter;

import android.content.Context;

import com.welbefen.kit.utils.ResourceUtil;

public class MXAppCenterStyleManager {

    public enum AppCenterStyle {

        NORMAL_STYLE("NormalStyle"), CARD_STYLE("CardStyle");
        private String style;

        AppCenterStyle(String style) {
            this.style = style;
        }

    }

    private Context mContext;
    private AppCenterStyle mAppCenterStyle;

    public MXAppCenterStyleManager(Context context) {
        mContext = context;
        mAppCenterStyle = AppCenterStyle.NORMAL_STYLE;
        initAppCenterStyle();
    }

    /**
     * A null value returns before any comparison, keeping the default.
     */
    private void initAppCenterStyle() {
        String categoryStyle = ResourceUtil.getConfString(mContext, "mx_app_center_category_style");
        for (AppCenterStyle appCenterStyle : AppCenterStyle.values()) {
            if(categoryStyle == null){
                return;
            }
            if (appCenterStyle.style.toLowerCase().equals(categoryStyle.toLowerCase())) {
                mAppCenterStyle = appCenterStyle;
            }
        }
    }

    public AppCenterStyle getAppCenterStyle() {
        return mAppCenterStyle;
    }

}
