package com.welbefen.kit.internal.im.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * A video view told the clip's display size (width and height already swapped for a clip
 * recorded turned by 90 or 270 degrees); it measures itself to that aspect ratio within the space
 * it is given.
 */
public class CustomVideoView extends VideoView {

    private int mVideoWidth;
    private int mVideoHeight;
    private boolean realRotation;

    public CustomVideoView(Context context) {
        super(context);
    }

    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setRealRotation(boolean realRotation) {
        this.realRotation = realRotation;
    }

    /** Whether the clip was recorded turned (its stored frame is sideways). */
    public boolean getIsRoration() {
        return realRotation;
    }

    public int getmVideoWidth() {
        return mVideoWidth;
    }

    public void setmVideoWidth(int mVideoWidth) {
        this.mVideoWidth = mVideoWidth;
        // Requests a new layout so the new ratio takes effect; setting width and height one after
        // another requests it twice.
        requestLayout();
    }

    public int getmVideoHeight() {
        return mVideoHeight;
    }

    public void setmVideoHeight(int mVideoHeight) {
        this.mVideoHeight = mVideoHeight;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Until both sizes are known, VideoView measures itself its own way.
        if (mVideoWidth <= 0 || mVideoHeight <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // The video size is used only for an UNSPECIFIED spec; AT_MOST and EXACTLY both give the
        // spec's size.
        int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
        int height = getDefaultSize(mVideoHeight, heightMeasureSpec);
        // Fit the clip inside the space, keeping its aspect ratio.
        if ((long) mVideoWidth * height > (long) width * mVideoHeight) {
            // The clip is relatively wider, so it takes the full width. For example, 1920x1080 in
            // 1080x1920 gives 1080x607. The products are long so large sizes cannot overflow int.
            height = (int) ((long) width * mVideoHeight / mVideoWidth);
        } else {
            // The clip is relatively taller or equal, so it takes the full height and the width is
            // scaled.
            width = (int) ((long) height * mVideoWidth / mVideoHeight);
        }
        setMeasuredDimension(width, height);
    }
}
