/*
 * Creates ARGB_8888 bitmaps at the stored canvas size and tells whether an existing bitmap still
 * matches that size, so callers can decide whether to make a new one.
 */
package net.soldavia.scribmasterlib;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.IOException;

public class BackgroundBitmapFactory {
    public static final String TAG = "BackgroundBitmapFactory";

    protected int canvasWidth;
    protected int canvasHeight;

    public int getCanvasWidth() {
        return canvasWidth;
    }

    public int getCanvasHeight() {
        return canvasHeight;
    }

    public void setCanvasWidth(int canvasWidth) {
        this.canvasWidth = canvasWidth;
    }

    public BackgroundBitmapFactory(int width, int height) {
        this.canvasHeight = height;
        this.canvasWidth = width;
    }

    /**
     * A null bitmap counts as different, so it is reported as needing replacement.
     */
    public boolean areDimensionsDifferent(Bitmap bitmap) {
        return bitmap == null || (bitmap.getHeight() != canvasHeight) ||
                bitmap.getWidth() != canvasWidth;
    }

    /**
     * Any Throwable from allocation, such as running out of memory, is logged and turned into a
     * plain IOException that carries no cause.
     */
    public Bitmap createCanvasBitmap() throws IOException {
        try {
            return Bitmap.createBitmap(canvasWidth, canvasHeight,
                    Bitmap.Config.ARGB_8888);
        } catch (Throwable e) {
            Log.e(TAG, "createCanvasBitmap", e);
            throw new IOException();
        }

    }
}
