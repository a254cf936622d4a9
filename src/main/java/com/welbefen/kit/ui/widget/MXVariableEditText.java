/*
 * Edit text whose text size follows the app-wide font size style. Scaling is applied in each
 * constructor and again before every draw, so a style change shows on the next redraw. The first
 * size seen is kept as the unscaled base, so repeated calls produce the same size instead of
 * compounding. Resizing is skipped during drawing when no style is set.
 */
package com.welbefen.kit.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.EditText;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.Constant;
import com.welbefen.kit.internal.core.MXContext;

public class MXVariableEditText extends EditText{
    /**
     * When false, the text size is never changed; set from the MXIsSupportChangeSize attribute and
     * true by default.
     */
    private  boolean fixedSize=true;
    /**
     * -1 until the first resize captures the size from layout or style; every later size is
     * derived from it.
     */
    private float defaultTextSize=-1;
    private Context context;
    public MXVariableEditText(Context context) {
        super(context);
        this.context=context;
        initFontStyle(context,null);
        resizeTextSize();
    }

    public MXVariableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
        initFontStyle(context,attrs);
        resizeTextSize();
    }

    public MXVariableEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context=context;
        initFontStyle(context,attrs);
        resizeTextSize();
    }
    @Override
    protected void onDraw(Canvas canvas) {
        // With no style the resize is skipped, which keeps the switch in resizeTextSize from
        // receiving null; a switch on a null enum throws NullPointerException.
        if (MXContext.getInstance().getCurrentFontSizeStyle(context) == null) {
            super.onDraw(canvas);
            return;
        }
        resizeTextSize();
        super.onDraw(canvas);
    }

    private void initFontStyle(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MXVariableEditText);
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
        // The base is captured only once, so a size set later by a caller is replaced on the next
        // draw by the base times the style ratio.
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
        // For example, a base of 24px with a style value 1.5 times the base value yields 36px; the
        // Base style yields the base size again.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, (defaultTextSize * scale) / Constant.FontSize.textSizeBase);
    }
}
