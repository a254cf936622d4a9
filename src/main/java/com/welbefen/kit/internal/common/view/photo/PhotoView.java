/*
 * Keeps the picture's placement as two matrices: a base one that fits the drawable into the padded
 * view, redone by resetMatrix on each new image or frame change, and a supplementary one that
 * gathers the user's zoom and pan. Touches go to a pinch detector and a gesture detector, and
 * onTouchEvent itself turns single-finger moves into drags. Each change is post-applied to the
 * supplementary matrix and then passed through applyMatrix, which clamps zoom and position and
 * hands their product to the image. Flings run on an OverScroller that computeScroll steps frame
 * by frame.
 */
package com.welbefen.kit.internal.common.view.photo;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.OverScroller;

/**
 * An image view that zooms: pinch to scale (1x to 3x), double tap to step through 1x, 1.75x and
 * 3x, drag and fling to move a zoomed picture. The picture is fitted and centred at 1x and kept
 * on screen. A single tap is a click and a long press a long click, as on any view. While the
 * zoomed picture can still move sideways the view keeps the touch from a pager around it.
 */
public class PhotoView extends ImageView implements OnGestureListener {

    /**
     * Zoom bounds are measured on the supplementary matrix, so 1 is the fitted size whatever the
     * picture's pixel size.
     */
    private static final float MIN_SCALE = 1f;
    private static final float MID_SCALE = 1.75f;
    private static final float MAX_SCALE = 3f;

    private final Matrix baseMatrix = new Matrix();
    private final Matrix suppMatrix = new Matrix();
    /**
     * Always rebuilt as base followed by supp; displayRect also maps through it, so it must be
     * current before a rect is read.
     */
    private final Matrix drawMatrix = new Matrix();
    /**
     * Scratch buffer for getValues, reused by each getScale call.
     */
    private final float[] values = new float[9];
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    private final OverScroller scroller;
    private final int touchSlop;
    private float lastX;
    private float lastY;
    private boolean dragging;
    /**
     * Last scroller position seen, so computeScroll can move the picture by the difference since
     * the previous frame.
     */
    private int flingX;
    private int flingY;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // ImageView applies the image matrix only with the MATRIX scale type.
        super.setScaleType(ScaleType.MATRIX);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        scroller = new OverScroller(context);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                PhotoView.this.onScale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Confirmed taps arrive only once a double tap is ruled out, so a double tap never
                // also clicks.
                return performClick();
            }

            @Override
            public void onLongPress(MotionEvent e) {
                performLongClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                float scale = getScale();
                // Below 1.75 goes to 1.75, from 1.75 up to just under 3 goes to 3, and 3 goes back
                // to 1.
                float target = scale < MID_SCALE ? MID_SCALE : (scale < MAX_SCALE ? MAX_SCALE : MIN_SCALE);
                setScale(target, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A fling at the end of a pinch would throw the picture after the zoom, so it is
                // dropped.
                if (scaleDetector.isInProgress()) {
                    return false;
                }
                PhotoView.this.onFling(e2.getX(), e2.getY(), velocityX, velocityY);
                return true;
            }
        });
    }

    /** The zoom of the picture against its fitted size (1 when fitted). */
    public float getScale() {
        suppMatrix.getValues(values);
        // Length of the matrix's x axis; with no rotation this is the x scale, e.g. 1.75 after one
        // double tap from fitted.
        return (float) Math.sqrt(values[Matrix.MSCALE_X] * values[Matrix.MSCALE_X] + values[Matrix.MSKEW_Y] * values[Matrix.MSKEW_Y]);
    }

    private void setScale(float scale, float focusX, float focusY) {
        // Ratio to the current zoom, e.g. from 1.75 to 3 the factor is about 1.714; scaling around
        // the tap point keeps that point still before applyMatrix recentres or clamps.
        float factor = scale / getScale();
        suppMatrix.postScale(factor, factor, focusX, focusY);
        applyMatrix();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        resetMatrix();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        resetMatrix();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        resetMatrix();
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        boolean changed = super.setFrame(l, t, r, b);
        // Any move or resize refits the picture and drops the zoom, since the base fit depends on
        // the view's size.
        if (changed) {
            resetMatrix();
        }
        return changed;
    }

    // Fits the picture into the view, centred, at zoom 1.
    private void resetMatrix() {
        if (scroller == null) {
            // Called by ImageView's constructor, before this view's own fields are set.
            return;
        }
        scroller.forceFinished(true);
        suppMatrix.reset();
        baseMatrix.reset();
        Drawable d = getDrawable();
        int vw = getWidth() - getPaddingLeft() - getPaddingRight();
        int vh = getHeight() - getPaddingTop() - getPaddingBottom();
        // Without a drawable, a laid-out view and positive intrinsic sizes, the base stays
        // identity.
        if (d != null && vw > 0 && vh > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            RectF src = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            RectF dst = new RectF(0, 0, vw, vh);
            baseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        }
        applyMatrix();
    }

    private RectF displayRect() {
        Drawable d = getDrawable();
        if (d == null) {
            return null;
        }
        RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        // The rect is in the content area's coordinates, the same space offset compares against.
        drawMatrix.mapRect(rect);
        return rect;
    }

    // Keeps the zoom within its bounds and the picture on screen (centred where it is smaller
    // than the view), then shows it.
    private void applyMatrix() {
        float scale = getScale();
        if (scale < MIN_SCALE || scale > MAX_SCALE) {
            float bounded = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale));
            // Out-of-range zoom is scaled back around the view's centre, e.g. 3.3 becomes 3 with
            // the factor 3/3.3.
            suppMatrix.postScale(bounded / scale, bounded / scale, getWidth() / 2f, getHeight() / 2f);
        }
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        // The rect is read from a drawMatrix that includes the clamp; the shift is then added to
        // supp and the product rebuilt so the image gets both.
        RectF rect = displayRect();
        if (rect != null) {
            float dx = offset(rect.left, rect.right, getWidth() - getPaddingLeft() - getPaddingRight());
            float dy = offset(rect.top, rect.bottom, getHeight() - getPaddingTop() - getPaddingBottom());
            suppMatrix.postTranslate(dx, dy);
            drawMatrix.set(baseMatrix);
            drawMatrix.postConcat(suppMatrix);
        }
        setImageMatrix(drawMatrix);
    }

    /**
     * Example for a 1000 view: a 600 picture at 100 to 700 gives 100, centring it at 200 to 800; a
     * 1500 picture starting at 100 gives -100; one spanning -800 to 700 gives 300 so its right
     * edge meets the view's.
     */
    private static float offset(float start, float end, int viewSize) {
        float size = end - start;
        if (size <= viewSize) {
            return (viewSize - size) / 2 - start;
        }
        if (start > 0) {
            return -start;
        }
        if (end < viewSize) {
            return viewSize - end;
        }
        return 0;
    }

    @Override
    public void onDrag(float dx, float dy) {
        suppMatrix.postTranslate(dx, dy);
        applyMatrix();
        RectF rect = displayRect();
        ViewParent parent = getParent();
        if (parent != null && rect != null) {
            // At a side edge the pager behind may take the swipe.
            boolean atEdge = (dx > 0 && rect.left >= -0.5f) || (dx < 0 && rect.right <= getWidth() + 0.5f);
            parent.requestDisallowInterceptTouchEvent(!atEdge);
        }
    }

    @Override
    public void onFling(float startX, float startY, float velocityX, float velocityY) {
        RectF rect = displayRect();
        if (rect == null || getScale() <= MIN_SCALE) {
            return;
        }
        int w = getWidth();
        int h = getHeight();
        // The scroll position is how far the picture's left and top edges lie beyond the view's,
        // e.g. left at -200 with width 2000 in a 1000 view gives start 200 and maximum 1000;
        // velocities are negated because a rightward swipe lowers that position.
        int sx = Math.round(-rect.left);
        int sy = Math.round(-rect.top);
        int maxX = Math.max(0, Math.round(rect.width() - w));
        int maxY = Math.max(0, Math.round(rect.height() - h));
        flingX = sx;
        flingY = sy;
        scroller.fling(sx, sy, Math.round(-velocityX), Math.round(-velocityY), 0, maxX, 0, maxY);
        postInvalidateOnAnimation();
    }

    @Override
    public void onScale(float scaleFactor, float focusX, float focusY) {
        float scale = getScale();
        // One step may still pass a bound, e.g. 2.9 times 1.1 is 3.19, which applyMatrix brings
        // back to 3.
        if ((scale < MAX_SCALE || scaleFactor < 1f) && (scale > MIN_SCALE || scaleFactor > 1f)) {
            suppMatrix.postScale(scaleFactor, scaleFactor, focusX, focusY);
            applyMatrix();
        }
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            int x = scroller.getCurrX();
            int y = scroller.getCurrY();
            // Moving the scroll position from 200 to 260 shifts the picture 60 left; applyMatrix
            // still clamps each step.
            suppMatrix.postTranslate(flingX - x, flingY - y);
            applyMatrix();
            flingX = x;
            flingY = y;
            postInvalidateOnAnimation();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see each event before the drag logic, so pinches, taps and flings are
        // recognised alongside it.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                scroller.forceFinished(true);
                lastX = event.getX();
                lastY = event.getY();
                dragging = false;
                if (getParent() != null) {
                    // While zoomed the pager may not intercept until onDrag finds an edge; at 1x
                    // it may.
                    getParent().requestDisallowInterceptTouchEvent(getScale() > MIN_SCALE);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // During a pinch or with several fingers only the anchor is updated, so the drag
                // resumes without a jump.
                if (scaleDetector.isInProgress() || event.getPointerCount() > 1) {
                    lastX = event.getX();
                    lastY = event.getY();
                    break;
                }
                float dx = event.getX() - lastX;
                float dy = event.getY() - lastY;
                if (!dragging) {
                    // The first drag step carries the whole distance moved under the slop, since
                    // the anchor stays at the down point until then.
                    dragging = Math.sqrt(dx * dx + dy * dy) >= touchSlop;
                }
                if (dragging) {
                    onDrag(dx, dy);
                    lastX = event.getX();
                    lastY = event.getY();
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The anchor moves to a finger that stays down: index 1 if the first finger lifts,
                // else index 0.
                int index = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(index);
                lastY = event.getY(index);
                break;
        }
        // Each event is consumed, so this view keeps the whole gesture.
        return true;
    }
}
