/*
 * Horizontal header bar inflated from a layout that shows either a single exit icon or a pair of
 * more and close buttons. Each button's click is forwarded to a listener the owner sets later, so
 * listeners can be registered or replaced at any time after construction; a click with no listener
 * set does nothing. setMenuVisible switches between the two modes and the bar starts in exit-only
 * mode; setMenuEnable then toggles the two menu buttons separately.
 */
package com.welbefen.kit.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welbefen.kit.R;

public class MXSmallProgramHeader extends LinearLayout {
    private ImageView leftMore;
    private ImageView rightClose;
    private ImageView exitIcon;
    /**
     * Owner callbacks are read at click time by the wrappers installed in init; null means the
     * click is ignored.
     */
    private View.OnClickListener mOnClose;
    private View.OnClickListener mOnMore;
    private View.OnClickListener mOnExit;
    private OnLongClickListener mOnCloseLongClick;

    public MXSmallProgramHeader(Context context) {
        this(context, null);
    }

    public MXSmallProgramHeader(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MXSmallProgramHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.setOrientation(HORIZONTAL);
        this.init(context);
    }

    private void init(Context context) {
        // Inflates into this view itself, so the lookups below search the inflated children and
        // must run after this call.
        inflate(context, R.layout.mx_small_program_header, this);
        leftMore = (ImageView) findViewById(R.id.small_left_more);
        rightClose = (ImageView) findViewById(R.id.small_right_close);
        exitIcon = (ImageView) findViewById(R.id.small_exit_icon);
        // Starts in exit-only mode, with more and close hidden.
        setMenuVisible(false);
        exitIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnExit != null) {
                    mOnExit.onClick(view);
                }
            }
        });
        leftMore.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnMore != null) {
                    mOnMore.onClick(view);
                }
            }
        });
        rightClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnClose != null) {
                    mOnClose.onClick(view);
                }
            }
        });
        rightClose.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (mOnCloseLongClick != null) {
                    return mOnCloseLongClick.onLongClick(view);
                }
                // Returning false when no listener is set leaves the long press unconsumed, so it
                // is not reported as handled.
                return false;
            }
        });
    }

    /**
     * true shows more and close as enabled and hides exit; false shows exit as enabled and hides
     * both menu buttons, leaving their enabled state unchanged.
     */
    public void setMenuVisible(boolean isVisible) {
        if (isVisible) {
            exitIcon.setVisibility(GONE);
            leftMore.setVisibility(VISIBLE);
            rightClose.setVisibility(VISIBLE);
            leftMore.setEnabled(true);
            rightClose.setEnabled(true);
        } else {
            exitIcon.setVisibility(VISIBLE);
            exitIcon.setEnabled(true);
            leftMore.setVisibility(GONE);
            rightClose.setVisibility(GONE);

        }
    }

    /**
     * Changes only the enabled state, not visibility; a later setMenuVisible(true) re-enables
     * both.
     */
    public void setMenuEnable(boolean isLeftEnable, boolean isRightEnable) {
        leftMore.setEnabled(isLeftEnable);
        rightClose.setEnabled(isRightEnable);
    }

    public void setOnClose(View.OnClickListener mOnClose) {
        this.mOnClose = mOnClose;
    }

    public void setOnMore(View.OnClickListener mOnMore) {
        this.mOnMore = mOnMore;
    }

    public void setOnExit(View.OnClickListener mOnExit) {
        this.mOnExit = mOnExit;
    }

    public void setOnCloseLongClick(OnLongClickListener mOnCloseLongClick) {
        this.mOnCloseLongClick = mOnCloseLongClick;
    }

    public void setSelfVisible(boolean isVisible) {
        // GONE rather than INVISIBLE, so the header gives up its space in the parent layout.
        this.setVisibility(isVisible ? VISIBLE : GONE);
    }
}
