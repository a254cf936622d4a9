/*
 * Themes a title-bar input field by setting its text and hint colors. Construction ends in
 * refreshTheme with the shared ThemeParams. innerRefreshTheme selects "group-1". For a remote
 * theme, it asks whether group "group-3" is white: if so it uses black text with the dark hint
 * color, otherwise white text with the normal hint color. For a local theme, setupTextColor takes
 * the text color from the delegate and picks the hint color from the saved title-bar style.
 */
package com.welbefen.kit.ui.widget.skin;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;

import com.welbefen.kit.R;
import com.welbefen.kit.ui.widget.skin.base.MXThemeBaseEditText;
import com.welbefen.kit.ui.widget.skin.base.ThemeDelegate;
import com.welbefen.kit.ui.widget.skin.base.ThemeParams;
import com.welbefen.kit.ui.widget.skin.base.ThemeStyle;

public class MXThemeTitleBarEditText extends MXThemeBaseEditText {
    public MXThemeTitleBarEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        refreshTheme(ThemeParams.getInstance(context));
    }

    public MXThemeTitleBarEditText(Context context, AttributeSet attrs) {
        // Passes the editTextStyle attribute instead of 0, so a field built without a style still
        // gets the edit-text default styling.
        this(context, attrs, R.attr.editTextStyle);
    }

    public MXThemeTitleBarEditText(Context context) {
        this(context, null);
    }

    /**
     * WHITE_MODE gets the dark hint color and any other saved style gets the normal hint color.
     * The text color itself is left to the delegate.
     */
    private void setupTextColor() {
        setTextColor(getThemeDelegate().getColorForTitleBarText(getContext()));
        int color = getResources().getColor(R.color.mx_search_common_edit_hint_color);
        int outerColor = color;
        if (MXThemeSkinPreferenceUtil.getThemeTitlebarStyle(getContext()) == ThemeStyle.WHITE_MODE) {
            outerColor = getResources().getColor(R.color.mx_search_common_edit_hint_drak_color);
        }
        setHintTextColor(outerColor);
    }

    @Override
    protected void innerRefreshTheme(ThemeParams themeParams) {
        ThemeDelegate themeDelegate = getThemeDelegate();
        themeDelegate.setThemeGroup("group-1");
        if (themeParams.getIsRemoteTheme()) {
            // Tests "group-3" even though "group-1" was just selected, so in a remote theme the
            // contrast choice follows that other group's color.
            boolean isWhite = themeDelegate.judgeIsWhiteColorByThemeGroup("group-3");
            if (isWhite) {
                setTextColor(ContextCompat.getColor(getContext(), R.color.mx_black));
                setHintTextColor(ContextCompat.getColor(getContext(), R.color.mx_search_common_edit_hint_drak_color));
            } else {
                setTextColor(ContextCompat.getColor(getContext(), R.color.mx_white));
                setHintTextColor(ContextCompat.getColor(getContext(), R.color.mx_search_common_edit_hint_color));
            }
        } else {
            setupTextColor();
        }
    }
}
