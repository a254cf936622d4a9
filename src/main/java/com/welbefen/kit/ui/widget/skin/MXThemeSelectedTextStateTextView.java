/*
 * Sets only the text colour of a text view, through the delegate's getSelectedColorStateList. The
 * colour array holds the theme colour first and the normal tab text colour second; the delegate
 * decides which state each entry belongs to. The theme colour is the delegate's group-4 colour
 * under a remote theme, and the saved group-4 colour otherwise.
 */
package com.welbefen.kit.ui.widget.skin;

import android.content.Context;
import android.util.AttributeSet;

import com.welbefen.kit.R;
import com.welbefen.kit.ui.widget.skin.base.MXThemeBaseTextView;
import com.welbefen.kit.ui.widget.skin.base.ThemeDelegate;
import com.welbefen.kit.ui.widget.skin.base.ThemeParams;

public class MXThemeSelectedTextStateTextView extends MXThemeBaseTextView {

    public MXThemeSelectedTextStateTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        refreshTheme(ThemeParams.getInstance(getContext()));
    }

    public MXThemeSelectedTextStateTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MXThemeSelectedTextStateTextView(Context context) {
        this(context, null);
    }

    @Override
    protected void innerRefreshTheme(ThemeParams tp) {
        ThemeDelegate delegate = getThemeDelegate();

        // default group
        delegate.setThemeGroup("group-4");

        // The second entry is the same resource colour in both branches. Only the first entry
        // depends on whether the theme is remote.
        if (tp.getIsRemoteTheme()) {
            setTextColor(delegate.getSelectedColorStateList(new int[]{
                    delegate.getThemeGroupColorInt(),
                    getContext().getResources().getColor(R.color.mx_tab_text_normal),
            }));
        } else {
            setTextColor(delegate.getSelectedColorStateList(new int[]{
                    MXThemeSkinPreferenceUtil.getThemeColor(getContext()),
                    getContext().getResources().getColor(R.color.mx_tab_text_normal),
            }));
        }
    }

}
