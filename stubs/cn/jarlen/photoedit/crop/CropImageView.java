// Stand-in for photoedit's cn.jarlen.photoedit.crop.CropImageView, as this project uses it: shows a bitmap
// fitted to the view with a crop frame the user moves (drag inside) or resizes (drag a corner); corner images,
// guidelines and a fixed square frame as set; rotates the bitmap and hands back the framed part of it.
package cn.jarlen.photoedit.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class CropImageView extends View {

    private static final float MIN_SIZE = 20f;

    private Bitmap bitmap;
    private Bitmap cornerBitmap;
    /** 0: no guidelines, 1: while touching, 2: always. */
    private int guidelines;
    private boolean fixedAspectRatio;
    /** The crop frame in bitmap pixels. */
    private final RectF crop = new RectF();
    private final Matrix toView = new Matrix();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** 0-3 the corner dragged (clockwise from top left), 4 the whole frame, -1 nothing. */
    private int dragging = -1;
    private float lastX;
    private float lastY;

    public CropImageView(Context context) {
        super(context);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageBitmap(Bitmap bm) {
        bitmap = bm;
        resetFrame();
    }

    public void setCropOverlayCornerBitmap(Bitmap bm) {
        cornerBitmap = bm;
        invalidate();
    }

    public void setGuidelines(int mode) {
        guidelines = mode;
        invalidate();
    }

    public void setFixedAspectRatio(boolean fixed) {
        fixedAspectRatio = fixed;
        resetFrame();
    }

    public void rotateImage(int degrees) {
        if (bitmap == null) {
            return;
        }
        Matrix m = new Matrix();
        m.postRotate(degrees);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
        resetFrame();
    }

    public Bitmap getCroppedImage() {
        if (bitmap == null) {
            return null;
        }
        int left = Math.max(0, Math.round(crop.left));
        int top = Math.max(0, Math.round(crop.top));
        int width = Math.min(bitmap.getWidth() - left, Math.round(crop.width()));
        int height = Math.min(bitmap.getHeight() - top, Math.round(crop.height()));
        if (width <= 0 || height <= 0) {
            return null;
        }
        return Bitmap.createBitmap(bitmap, left, top, width, height);
    }

    private void resetFrame() {
        if (bitmap != null) {
            crop.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
            if (fixedAspectRatio) {
                float side = Math.min(crop.width(), crop.height());
                crop.inset((crop.width() - side) / 2, (crop.height() - side) / 2);
            }
        }
        invalidate();
    }

    private float scale() {
        return Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null || getWidth() == 0) {
            return;
        }
        float s = scale();
        toView.setScale(s, s);
        toView.postTranslate((getWidth() - bitmap.getWidth() * s) / 2, (getHeight() - bitmap.getHeight() * s) / 2);
        canvas.drawBitmap(bitmap, toView, null);
        RectF image = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF frame = new RectF(crop);
        toView.mapRect(image);
        toView.mapRect(frame);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x99000000);
        canvas.drawRect(image.left, image.top, image.right, frame.top, paint);
        canvas.drawRect(image.left, frame.bottom, image.right, image.bottom, paint);
        canvas.drawRect(image.left, frame.top, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.right, frame.top, image.right, frame.bottom, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xFFFFFFFF);
        paint.setStrokeWidth(2);
        canvas.drawRect(frame, paint);
        if (guidelines == 2 || (guidelines == 1 && dragging >= 0)) {
            paint.setStrokeWidth(1);
            for (int i = 1; i < 3; i++) {
                float x = frame.left + frame.width() * i / 3;
                float y = frame.top + frame.height() * i / 3;
                canvas.drawLine(x, frame.top, x, frame.bottom, paint);
                canvas.drawLine(frame.left, y, frame.right, y, paint);
            }
        }
        if (cornerBitmap != null) {
            float[] corners = {frame.left, frame.top, frame.right, frame.top, frame.right, frame.bottom, frame.left, frame.bottom};
            for (int i = 0; i < corners.length; i += 2) {
                canvas.drawBitmap(cornerBitmap, corners[i] - cornerBitmap.getWidth() / 2f,
                        corners[i + 1] - cornerBitmap.getHeight() / 2f, null);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null || getWidth() == 0) {
            return false;
        }
        Matrix toBitmap = new Matrix();
        toView.invert(toBitmap);
        float[] p = {event.getX(), event.getY()};
        toBitmap.mapPoints(p);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float reach = 24 * getResources().getDisplayMetrics().density / scale();
                float[] corners = {crop.left, crop.top, crop.right, crop.top, crop.right, crop.bottom, crop.left, crop.bottom};
                dragging = crop.contains(p[0], p[1]) ? 4 : -1;
                for (int i = 0; i < 4; i++) {
                    if (Math.abs(p[0] - corners[i * 2]) < reach && Math.abs(p[1] - corners[i * 2 + 1]) < reach) {
                        dragging = i;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragging == 4) {
                    float dx = Math.max(-crop.left, Math.min(bitmap.getWidth() - crop.right, p[0] - lastX));
                    float dy = Math.max(-crop.top, Math.min(bitmap.getHeight() - crop.bottom, p[1] - lastY));
                    crop.offset(dx, dy);
                } else if (dragging >= 0) {
                    float x = Math.max(0, Math.min(bitmap.getWidth(), p[0]));
                    float y = Math.max(0, Math.min(bitmap.getHeight(), p[1]));
                    boolean left = dragging == 0 || dragging == 3;
                    boolean top = dragging < 2;
                    if (left) crop.left = Math.min(x, crop.right - MIN_SIZE); else crop.right = Math.max(x, crop.left + MIN_SIZE);
                    if (top) crop.top = Math.min(y, crop.bottom - MIN_SIZE); else crop.bottom = Math.max(y, crop.top + MIN_SIZE);
                    if (fixedAspectRatio) {
                        if (top) crop.top = Math.max(0, crop.bottom - crop.width());
                        else crop.bottom = Math.min(bitmap.getHeight(), crop.top + crop.width());
                        if (left) crop.left = crop.right - crop.height(); else crop.right = crop.left + crop.height();
                    }
                }
                break;
            default:
                dragging = -1;
                break;
        }
        lastX = p[0];
        lastY = p[1];
        invalidate();
        return true;
    }
}
