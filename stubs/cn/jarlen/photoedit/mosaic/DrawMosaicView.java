// Stand-in for photoedit's cn.jarlen.photoedit.mosaic.DrawMosaicView: shows the image fitted to the view;
// where the finger passes, a brush of the given width paints the mosaic layer's pixels into the image.
package cn.jarlen.photoedit.mosaic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class DrawMosaicView extends View {

    private Bitmap image;
    private final Paint brush = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int brushWidth = 30;
    private final Matrix toView = new Matrix();
    private float lastX;
    private float lastY;

    {
        brush.setStyle(Paint.Style.STROKE);
        brush.setStrokeCap(Paint.Cap.ROUND);
        brush.setStrokeJoin(Paint.Join.ROUND);
    }

    public DrawMosaicView(Context context) {
        super(context);
    }

    public DrawMosaicView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The image to paint on, read from a file. */
    public void setMosaicBackgroundResource(String path) {
        Bitmap b = BitmapFactory.decodeFile(path);
        image = b == null ? null : b.copy(Bitmap.Config.ARGB_8888, true);
        invalidate();
    }

    /** The mosaic layer, the same size as the image. */
    public void setMosaicResource(Bitmap mosaic) {
        brush.setShader(new BitmapShader(mosaic, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
    }

    /** Brush width in view pixels. */
    public void setMosaicBrushWidth(int width) {
        brushWidth = width;
    }

    public Bitmap getMosaicBitmap() {
        return image;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (image == null || getWidth() == 0) {
            return;
        }
        float s = Math.min((float) getWidth() / image.getWidth(), (float) getHeight() / image.getHeight());
        toView.setScale(s, s);
        toView.postTranslate((getWidth() - image.getWidth() * s) / 2, (getHeight() - image.getHeight() * s) / 2);
        canvas.drawBitmap(image, toView, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (image == null || brush.getShader() == null || getWidth() == 0) {
            return false;
        }
        Matrix toImage = new Matrix();
        toView.invert(toImage);
        float[] p = {event.getX(), event.getY()};
        toImage.mapPoints(p);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastX = p[0];
            lastY = p[1];
        }
        brush.setStrokeWidth(toImage.mapRadius(brushWidth));
        new Canvas(image).drawLine(lastX, lastY, p[0], p[1], brush);
        lastX = p[0];
        lastY = p[1];
        invalidate();
        return true;
    }
}
