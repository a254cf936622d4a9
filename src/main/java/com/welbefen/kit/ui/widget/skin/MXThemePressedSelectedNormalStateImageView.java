/*
 * Image view that shows up to three resource images, for the pressed, selected and normal states,
 * each tinted from the "group-4" color. The constructor takes the initial resource ids from the
 * delegate and passes them to setStateDrawable, which stores them and triggers refreshTheme. The
 * refresh then loads the images, tints them and packs them into a StateListDrawable. Callers can
 * swap the images later through setStateDrawable.
 */
package com.welbefen.kit.ui.widget.skin;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;

import com.welbefen.kit.ui.widget.skin.base.MXThemeBaseImageView;
import com.welbefen.kit.ui.widget.skin.base.ThemeDelegate;
import com.welbefen.kit.ui.widget.skin.base.ThemeParams;
import com.welbefen.kit.ui.widget.skin.base.ThemeStyle;
import com.welbefen.kit.utils.ThemeUtils;

/**
 *  该控件主要用于显示被按下／被选中／未按下／未选中时不同图片状态下的样式
 */
public class MXThemePressedSelectedNormalStateImageView extends MXThemeBaseImageView{

    private int mStatePressedRes;
    private int mStateSelectedRes;
    private int mStateNormalRes;

    /**
     * ThemeParams captured at construction and reused by setStateDrawable for each later refresh.
     */
    private ThemeParams mThemeParams;

    public MXThemePressedSelectedNormalStateImageView(Context context) {
        this(context, null);
    }

    public MXThemePressedSelectedNormalStateImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MXThemePressedSelectedNormalStateImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Must be assigned before the setStateDrawable call below, because that call passes this
        // field to refreshTheme.
        mThemeParams = ThemeParams.getInstance(context);
        ThemeDelegate themeDelegate = getThemeDelegate();
        int[] stateDrawableIds = new int[] {
                themeDelegate.getStatePressedRes(),
                themeDelegate.getStateSelectedRes(),
                themeDelegate.getStateNormalRes()
        };

        setStateDrawable(stateDrawableIds);
    }

    /**
     * Expects ids in pressed, selected, normal order. Entries past the third are ignored, and an
     * array shorter than three changes nothing and triggers no refresh. A zero id leaves that
     * state out of the image.
     */
    public void setStateDrawable(int[] res) {
        if (res.length >= 3) {
            mStatePressedRes = res[0];
            mStateSelectedRes = res[1];
            mStateNormalRes = res[2];
            refreshTheme(mThemeParams);
        }
    }

    @Override
    protected void innerRefreshTheme(ThemeParams themeParams) {
        ThemeDelegate themeDelegate = getThemeDelegate();
        themeDelegate.setThemeGroup("group-4");
        // Only a remote theme or a non-default title bar style rebuilds the image. The default
        // local style keeps whatever image the view already has.
        if (themeParams.getIsRemoteTheme() || (MXThemeSkinPreferenceUtil.getThemeTitlebarStyle(getContext()) != ThemeStyle.DEFAULT_MODE)){
            StateListDrawable stateListDrawable= new StateListDrawable();
            int themeColor = themeDelegate.getThemeGroupColorInt();
            Drawable pressedDrawable = null;
            Drawable selectedDrawable = null;
            Drawable normalDrawable = null;
            // Each image is loaded fresh from its resource on every refresh, so tints from earlier
            // refreshes do not carry over.
            if (mStatePressedRes != 0) {
                pressedDrawable =    ContextCompat.getDrawable(getContext(),mStatePressedRes);
            }
            if (mStateSelectedRes != 0) {
                selectedDrawable =   ContextCompat.getDrawable(getContext(),mStateSelectedRes);
            }
            if (mStateNormalRes != 0) {
                normalDrawable =     ContextCompat.getDrawable(getContext(),mStateNormalRes);
            }

            if (null != pressedDrawable) {
                // mutate() keeps the filter on this copy only, not on every drawable that shares
                // the resource's state. Only the pressed image uses the pressed variant of the
                // theme color.
                pressedDrawable.mutate().setColorFilter(ThemeUtils.getPressedColorFromNormalColor(themeColor), PorterDuff.Mode.SRC_IN);
                // States are added pressed, then selected, then default, and the first matching
                // entry wins. A view that is both pressed and selected therefore shows the pressed
                // image. Without a normal image, no entry matches the plain state and nothing is
                // drawn.
                stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
            }
            if (null != selectedDrawable) {
                selectedDrawable.mutate().setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                stateListDrawable.addState(new int[]{android.R.attr.state_selected}, selectedDrawable);
            }

            if (null != normalDrawable) {
                normalDrawable.mutate().setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                stateListDrawable.addState(new int[]{}, normalDrawable);
            }

            setImageDrawable(stateListDrawable);

        }
    }
}
