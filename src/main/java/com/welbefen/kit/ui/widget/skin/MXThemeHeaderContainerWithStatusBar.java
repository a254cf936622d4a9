/*
 * Vertical header container whose first child is a placeholder view, as tall as the status bar,
 * coloured to stand behind it. Construction reads the optional mxStatusBarColor attribute, sets
 * vertical orientation, inserts the placeholder at index 0 and then refreshes the theme. The
 * refresh colours the placeholder and switches the status-bar mode of the host activity. The mode
 * depends on whether the colour is exactly opaque white, and setStatusBarColorInt lets callers
 * change the colour later.
 */
package com.welbefen.kit.ui.widget.skin;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.welbefen.kit.R;
import com.welbefen.kit.ui.MXStatusBarUtils;
import com.welbefen.kit.ui.widget.skin.base.MXThemeBaseLinearLayout;
import com.welbefen.kit.ui.widget.skin.base.ThemeDelegate;
import com.welbefen.kit.ui.widget.skin.base.ThemeParams;

public class MXThemeHeaderContainerWithStatusBar extends MXThemeBaseLinearLayout {

    /**
     * Lower-case form that opaque white takes after colorIntToColorString and toLowerCase,
     * compared exactly in setStatusBarMode.
     */
    private static final String WHITE_COLOR = "#ffffffff";

    @ColorInt
    private int mStatusBarColor = Color.WHITE;

    private View mPlaceHolderView;

    public MXThemeHeaderContainerWithStatusBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initStatusBarColor(attrs);
        setOrientation(VERTICAL);
        setupStatusBarPlaceHolderView();
        refreshTheme(ThemeParams.getInstance(getContext()));
    }

    public MXThemeHeaderContainerWithStatusBar(Context context) {
        this(context, null);
    }

    public MXThemeHeaderContainerWithStatusBar(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void initStatusBarColor(@Nullable AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.MXThemeHeaderContainerWithStatusBar);
            mStatusBarColor = typedArray.getColor(R.styleable.MXThemeHeaderContainerWithStatusBar_mxStatusBarColor, Color.WHITE);
            typedArray.recycle();
        }
    }

    /**
     * The placeholder goes in at index 0 because setStatusBarColorInt colours getChildAt(0), and
     * it must exist before the first refresh colours it.
     */
    private void setupStatusBarPlaceHolderView() {
        mPlaceHolderView = new View(getContext());
        int statusBarHeight = MXStatusBarUtils.getStatusBarHeight(getContext());
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, statusBarHeight);
        mPlaceHolderView.setLayoutParams(params);
        addView(mPlaceHolderView, 0);
    }

    /**
     * Recolours the first child, which is the placeholder unless another view has since been
     * inserted ahead of it, then updates the status-bar mode to match.
     */
    public void setStatusBarColorInt(@ColorInt int color) {
        getChildAt(0).setBackgroundColor(color);
        setStatusBarMode(color);
    }

    public void setStatusBarColorRes(@ColorRes int colorRes) {
        setStatusBarColorInt(ContextCompat.getColor(getContext(), colorRes));
    }

    /**
     * Formats all 32 bits as eight upper-case hex digits, alpha first, so Color.WHITE (0xFFFFFFFF)
     * becomes "#FFFFFFFF" and negative ints need no special case.
     */
    private String colorIntToColorString(@ColorInt int color) {
        return String.format("#%08X", color);
    }

    /**
     * The context must be an Activity, or the cast throws; when the activity has a parent, the
     * parent is used instead. Only exact opaque white selects true: "#FFFFFFFF" lowercases to
     * match WHITE_COLOR, but "#FEFFFFFF" does not.
     */
    private void setStatusBarMode(@ColorInt int color) {
        String colorString = colorIntToColorString(color).toLowerCase();
        Activity activity = (Activity) getContext();
        if (activity.getParent() != null) {
            activity = activity.getParent();
        }
        if (TextUtils.equals(WHITE_COLOR, colorString)) {
            MXStatusBarUtils.setStatusBarMode(activity, true);
        } else {
            MXStatusBarUtils.setStatusBarMode(activity, false);
        }
    }

    @Override
    protected void innerRefreshTheme(ThemeParams params) {
        ThemeDelegate themeDelegate = getThemeDelegate();
        themeDelegate.setThemeGroup("group-3");
        int backgroundColor;
        // Color.WHITE is the default, so white always switches to the "group-3" theme colour; any
        // other attribute colour is used as given.
        if (mStatusBarColor != Color.WHITE) {
            backgroundColor = mStatusBarColor;
        } else {
            backgroundColor = themeDelegate.getThemeGroupColorInt();
        }
        mPlaceHolderView.setBackgroundColor(backgroundColor);
        setStatusBarMode(backgroundColor);
    }
}
