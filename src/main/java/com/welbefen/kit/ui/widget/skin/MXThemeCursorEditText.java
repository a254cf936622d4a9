/*
 * EditText whose text cursor is tinted with the "group-4" theme colour on platforms before API 28.
 * The two-argument constructor passes this library's editTextStyle attribute, and construction
 * ends with one theme refresh. The tint is applied by replacing the editor's cursor drawable
 * through reflection on TextView's private fields.
 */
package com.welbefen.kit.ui.widget.skin;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.TextView;

import com.welbefen.kit.R;
import com.welbefen.kit.ui.widget.skin.base.MXThemeBaseEditText;
import com.welbefen.kit.ui.widget.skin.base.ThemeDelegate;
import com.welbefen.kit.ui.widget.skin.base.ThemeParams;

import java.lang.reflect.Field;

public class MXThemeCursorEditText extends MXThemeBaseEditText {

    public MXThemeCursorEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        refreshTheme(ThemeParams.getInstance(context));
    }

    public MXThemeCursorEditText(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.editTextStyle);
    }

    public MXThemeCursorEditText(Context context) {
        this(context, null);
    }

    /**
     * Reads the cursor resource id from TextView.mCursorDrawableRes, falling back to the library's
     * cursor shape when it is 0. It then loads that drawable, tints it with SRC_IN and stores it
     * in the editor's mCursorDrawable field. If a field is missing or inaccessible, the stack
     * trace is printed and the cursor stays as it was.
     */
    private void modifyCursorDrawable(@ColorInt int color) {
        try {
            Field fCursorDrawableRes =
                    TextView.class.getDeclaredField("mCursorDrawableRes");
            fCursorDrawableRes.setAccessible(true);
            int mCursorDrawableRes =
                    fCursorDrawableRes.getInt(this);
            if (mCursorDrawableRes == 0) {
                mCursorDrawableRes = R.drawable.mx_shape_rectangle_edit_text_cursor;
            }
            Field fEditor = TextView.class.getDeclaredField("mEditor");
            fEditor.setAccessible(true);
            Object editor = fEditor.get(this);
            Field fCursorDrawable =
                    editor.getClass().getDeclaredField("mCursorDrawable");
            fCursorDrawable.setAccessible(true);
            // The field receives a new one-element array, so any cursor drawables assigned before
            // are replaced rather than tinted in place.
            Drawable[] drawables = new Drawable[1];
            drawables[0] = ContextCompat.getDrawable(getContext(), mCursorDrawableRes);

            if (drawables[0] != null) {
                drawables[0].setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
            fCursorDrawable.set(editor, drawables);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void innerRefreshTheme(ThemeParams params) {
        ThemeDelegate themeDelegate = getThemeDelegate();
        themeDelegate.setThemeGroup("group-4");
        // The cursor is only tinted before API 28; later versions are left as they are.
        if (Build.VERSION.SDK_INT < 28) {
            modifyCursorDrawable(themeDelegate.getThemeGroupColorInt());
        }
    }
}
