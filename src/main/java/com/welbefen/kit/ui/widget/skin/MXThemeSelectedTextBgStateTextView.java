/*
 * Styles a text view for a selected state: the delegate supplies both a selected-state background
 * with rounded corners and a matching text colour list, each built from one theme colour. The
 * corner radius is read from the layout attributes before the first refresh. A remote theme takes
 * the colour from the delegate's group-4 colour; a local theme takes the saved group-4 colour.
 */
package com.welbefen.kit.ui.widget.skin;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.welbefen.kit.R;
import com.welbefen.kit.ui.widget.skin.base.MXThemeBaseTextView;
import com.welbefen.kit.ui.widget.skin.base.ThemeDelegate;
import com.welbefen.kit.ui.widget.skin.base.ThemeParams;

public class MXThemeSelectedTextBgStateTextView extends MXThemeBaseTextView {

    private float mCornerRadius = 0;

    public MXThemeSelectedTextBgStateTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Must run before refreshTheme, because the background built there uses mCornerRadius.
        initAttributes(attrs);

        refreshTheme(ThemeParams.getInstance(getContext()));
    }

    public MXThemeSelectedTextBgStateTextView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public MXThemeSelectedTextBgStateTextView(Context context) {
        this(context, null);
    }

    private void initAttributes(AttributeSet attrs) {
        // The radius is a dimension and falls back to 0 when the attribute is absent. The
        // TypedArray is recycled once the value is read.
        TypedArray mxAttrs = getContext().obtainStyledAttributes(attrs, R.styleable.MXThemeSelectedTextBgStateTextView);
        mCornerRadius = mxAttrs.getDimension(R.styleable.MXThemeSelectedTextBgStateTextView_cornerRadius, 0);
        mxAttrs.recycle();
    }

    @Override
    protected void innerRefreshTheme(ThemeParams tp) {
        ThemeDelegate delegate = getThemeDelegate();

        // default group
        delegate.setThemeGroup("group-4");

        int currentThemeColor;

        // Both branches pass the same radius and make the same two calls. Only the source of the
        // colour differs between them.
        if (tp.getIsRemoteTheme()) {
            currentThemeColor = delegate.getThemeGroupColorInt();
            setBackground(delegate.getSelectedStateDrawable(getContext(), currentThemeColor, mCornerRadius));
            setTextColor(delegate.getSelectedColorList(getContext(), currentThemeColor));
        } else {
            currentThemeColor = MXThemeSkinPreferenceUtil.getThemeColor(getContext());
            setBackground(delegate.getSelectedStateDrawable(getContext(), currentThemeColor, mCornerRadius));
            setTextColor(delegate.getSelectedColorList(getContext(), currentThemeColor));
        }
    }
}
