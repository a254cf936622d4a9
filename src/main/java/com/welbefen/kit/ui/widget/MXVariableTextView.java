/*
 * Text view whose text size follows the app-wide font size style, recomputed in every constructor
 * and before each draw from a base size captured once. A subclass can override the style with a
 * fixed multiplier through setScale; when that multiplier is not 1, it replaces the style ratio in
 * both resizeTextSize and getScale. When no style is set, the size is left as it is. Setting the
 * MXIsSupportChangeSize attribute to false turns scaling off completely.
 */
package com.welbefen.kit.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.Constant;
import com.welbefen.kit.internal.core.MXContext;

public class MXVariableTextView extends TextView {

    /**
     * Marks the absence of a custom multiplier: while mScale equals 1, the font style decides the
     * ratio.
     */
    private static final float DEFAULT_SCALE = 1.0F;

    /**
     * Unscaled size in px; -1 until first captured, after which every computed size starts from
     * it.
     */
    private float defaultTextSize = -1;
    private float mScale = DEFAULT_SCALE;
    private boolean fixedSize = true;
    private Context context;

    public MXVariableTextView(Context context) {
        super(context);
        this.context = context;
        initFontStyle(context, null);
        resizeTextSize();
    }

    /**
     * The caller's size is applied before resizing, so that size, not the theme default, becomes
     * the captured base.
     */
    public MXVariableTextView(Context context, int unit, float size) {
        super(context);
        this.context = context;
        initFontStyle(context, null);
        setTextSize(unit, size);
        resizeTextSize();
    }

    public MXVariableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initFontStyle(context, attrs);
        resizeTextSize();
    }

    public MXVariableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initFontStyle(context, attrs);
        resizeTextSize();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With no style the text is drawn unchanged; resizeTextSize would also return early in
        // that case.
        if (MXContext.getInstance().getCurrentFontSizeStyle(context) == null) {
            super.onDraw(canvas);
            return;
        }
        resizeTextSize();
        super.onDraw(canvas);
    }

    private void initFontStyle(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MXVariableTextView);
            fixedSize = typedArray.getBoolean(R.styleable.MXVariableTextView_MXIsSupportChangeSize, true);
            typedArray.recycle();
        }
    }

    private void resizeTextSize() {
        if (!fixedSize)
            return;
        float scale;
        FontStyle currentStyle = MXContext.getInstance().getCurrentFontSizeStyle(context);
        float currentSize = getTextSize();
        // The base is captured before the null-style check, so it is recorded even when no style
        // exists yet.
        if (defaultTextSize == -1)
            defaultTextSize = currentSize;
        if (currentStyle == null)
            return;
        int base = Constant.FontSize.textSizeBase;
        switch (currentStyle) {
            case Small:
                scale = Constant.FontSize.textSizeSmall;
                break;
            case Base:
                scale = Constant.FontSize.textSizeBase;
                break;
            case Larger:
                scale = Constant.FontSize.textSizeLarger;
                break;
            case Largest:
                scale = Constant.FontSize.textSizeLargest;
                break;
            case Big:
                scale = Constant.FontSize.textSizeBig;
                break;
            case BigX:
                scale = Constant.FontSize.textSizeBigX;
                break;
            default:
                scale = Constant.FontSize.textSizeBase;
                break;
        }
        // With a custom multiplier, a 20px base and mScale 1.5 give 30px whatever the style.
        // Otherwise the size is base times style value over base value; for example, 20px at a
        // style value 1.2 times the base gives 24px.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, mScale != DEFAULT_SCALE ? defaultTextSize * mScale : (defaultTextSize * scale) / Constant.FontSize.textSizeBase);
    }

    /**
     * Returns 1 when scaling is off. Otherwise it returns the multiplier resizeTextSize applies:
     * mScale if it is set, else the style value divided by the base value. It also captures the
     * base size if that is not yet known.
     */
    protected float getScale() {
        if (!fixedSize)
            return 1.0f;
        float scale;
        FontStyle currentStyle = MXContext.getInstance().getCurrentFontSizeStyle(context);
        float currentSize = getTextSize();
        if (defaultTextSize == -1)
            defaultTextSize = currentSize;
        int base = Constant.FontSize.textSizeBase;
        switch (currentStyle) {
            case Small:
                scale = Constant.FontSize.textSizeSmall;
                break;
            case Base:
                scale = Constant.FontSize.textSizeBase;
                break;
            case Larger:
                scale = Constant.FontSize.textSizeLarger;
                break;
            case Largest:
                scale = Constant.FontSize.textSizeLargest;
                break;
            case Big:
                scale = Constant.FontSize.textSizeBig;
                break;
            case BigX:
                scale = Constant.FontSize.textSizeBigX;
                break;
            default:
                scale = Constant.FontSize.textSizeBase;
                break;
        }
        // Float division, because scale is a float even though the base constant is an int.
        float targetScale = scale / Constant.FontSize.textSizeBase;
        return mScale != DEFAULT_SCALE ? mScale : targetScale;
    }

    /**
     * Rejects zero and negative values; a value equal to the current mScale does nothing. The new
     * size is mScale times the current text size. For example, a current size of 20px with scale
     * 1.5 becomes 30px, and the next draw recomputes the size as the captured base times mScale.
     */
    protected void setScale(float scale) {
        if (scale <= 0) {
            throw new IllegalStateException("scale must not be a negative");
        }
        if (scale != mScale) {
            mScale = scale;
            setTextSize(TypedValue.COMPLEX_UNIT_PX, this.mScale * getTextSize());
        }
    }

}
