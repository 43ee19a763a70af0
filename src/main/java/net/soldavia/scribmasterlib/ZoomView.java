/*
 * Shows a square thumbnail bitmap with a border paint from PaintBucket. When a zoom matrix is set,
 * it also draws a translucent blue rectangle over the part of the drawing currently on screen.
 * setZoomViewSize allocates the bitmap that getZoomBitmap hands out, and until it is called onDraw
 * draws nothing. setScreenSize must be given before a non-null zoom matrix, since onDraw reads it
 * then. fadeIn and fadeOut toggle visibility with a view property animation.
 */
package net.soldavia.scribmasterlib;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ZoomView extends View {
    private Bitmap zoomBitmap = null;
    private Matrix zoomMatrix = null;
    private Paint bitmapPaint = null;
    private Paint overlayPaint = null;
    private int zoomViewSize = 0;
    private Rect screenSize = null;
    Matrix displayDrawingMatrix = new Matrix();

    public ZoomView(Context context) {
        super(context);
        init();
    }

    public ZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ZoomView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void init() {
        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);

        overlayPaint = new Paint();
        overlayPaint.setStyle(Paint.Style.FILL);
        overlayPaint.setColor(Color.BLUE);
        // Alpha 150 of 255 keeps the thumbnail visible under the marker.
        overlayPaint.setAlpha(150);
    }

    public void setDisplayDrawingMatrix(Matrix displayDrawingMatrix) {
        this.displayDrawingMatrix = displayDrawingMatrix;
    }

    public void setScreenSize(Rect screenSize) {
        this.screenSize = screenSize;
    }

    public void setZoomMatrix(Matrix zoomMatrix) {
        this.zoomMatrix = zoomMatrix;
    }

    public Bitmap getZoomBitmap() {
        return zoomBitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (zoomBitmap != null) {
            canvas.drawBitmap(zoomBitmap, 0, 0, bitmapPaint);
            canvas.drawRect(0, 0, getWidth() - 1, getHeight() - 1, PaintBucket.getPageDecorationPaint());
            if (zoomMatrix != null) {
                // The screen rectangle is mapped back through the inverse of zoomMatrix, then
                // through displayDrawingMatrix, to land in this view's coordinates.
                RectF visibleArea = new RectF(0, 0, screenSize.width(), screenSize.height());
                Matrix inverse = new Matrix();
                zoomMatrix.invert(inverse);
                inverse.mapRect(visibleArea);
                displayDrawingMatrix.mapRect(visibleArea);
                canvas.drawRect(visibleArea, overlayPaint);
            }
        }
    }

    public void setZoomViewSize(int zoomViewSize){
        // Reallocates only on a size change, recycling the old bitmap, so repeated calls with the
        // same size keep its contents.
        if (this.zoomViewSize != zoomViewSize){
            if (zoomBitmap != null)
                zoomBitmap.recycle();
            zoomBitmap = Bitmap.createBitmap(zoomViewSize, zoomViewSize, Bitmap.Config.ARGB_8888);
            this.zoomViewSize = zoomViewSize;
        }
    }

    public void fadeIn() {
        // Cancels any running fade first; the visibility and alpha set after the cancel then
        // override whatever state the fade left.
        clearAnimation();
        animate().cancel();
        setVisibility(View.VISIBLE);
        setAlpha(1f);
    }

    public void fadeOut() {
        clearAnimation();
        setAlpha(1f);
        setVisibility(View.VISIBLE);
        // Later setDuration and alpha calls replace earlier ones, so this is an 800 ms fade to
        // alpha 0; when it ends, the view is hidden and alpha reset to 1 for the next fadeIn.
        animate().setDuration(900).alpha(1f).setDuration(800).alpha(0f).setListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                setVisibility(View.GONE);
                setAlpha(1f);
            }


        });
    }
}
