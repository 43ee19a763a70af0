/*
 * Flood-fills a region of a source bitmap by scanlines, painting matched spans into a separate
 * target bitmap and growing a bounding rectangle of what was painted. fill drives an explicit
 * stack of seed points held in two parallel int arrays. Each popped seed is widened left and right
 * into a span and painted via fillSpan, and one seed is pushed for each run of fillable pixels in
 * the rows above and below. In VECTOR mode each span also leaves two FillPoints, which are sorted
 * when the fill ends. createPath then turns them into an outline path and needs at least one
 * recorded point.
 */
package net.soldavia.scribmasterlib;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import net.soldavia.scribmasterlib.primitives.SMPath;
import net.soldavia.scribmasterlib.utils.ImagingAlgorithms;

public class ScanlineFiller {

    /**
     * Parallel stacks: index i holds the x and y of one seed; stackSize counts used slots and
     * stackCapacity is the array length.
     */
    int[] stackX;
    int[] stackY;
    int stackSize;
    int stackCapacity = 1000;
    int width = 0;
    int height = 0;
    Bitmap sourceBitmap, targetBitmap;
    Rect fillArea;
    boolean targetAlphaOnly = false;
    FloodFillMode floodFillMode = FloodFillMode.PIXEL;
    public interface CancelCheckInterface {
        boolean cancelNow();
    }

    public static final int MAX_LOOPS = 100000;
    public CancelCheckInterface cancelCheck = null;

    List<FillPoint> fillPoints = new ArrayList<FillPoint>();
    /**
     * Per scanline y, how many FillPoint line numbers have been handed out; each span on that row
     * adds 2.
     */
    HashMap<Integer, Integer> lineCounts = new HashMap<Integer, Integer>();

    public ScanlineFiller(Bitmap bmp, Bitmap targetBmp, boolean targetAlphaOnly, FloodFillMode floodFillMode) {
        stackX = new int[stackCapacity];
        stackY = new int[stackCapacity];

        fillArea = new Rect();
        if (bmp != null && targetBmp != null) {
            sourceBitmap = bmp;
            targetBitmap = targetBmp;
            // Starts inverted, with left and top at the bitmap size and right and bottom at 0, so
            // the first painted span replaces every edge.
            fillArea.left = bmp.getWidth();
            fillArea.top = bmp.getHeight();
            fillArea.right = 0;
            fillArea.bottom = 0;
            this.floodFillMode = floodFillMode;
        }
        this.targetAlphaOnly = targetAlphaOnly;
    }

    public void setCancelCheck(CancelCheckInterface cancelCheck) {
        this.cancelCheck = cancelCheck;
    }

    public FloodFillMode getFloodFillMode() {
        return floodFillMode;
    }

    public void setFloodFillMode(FloodFillMode floodFillMode) {
        this.floodFillMode = floodFillMode;
    }

    public enum FloodFillMode {PIXEL, VECTOR}

    public Rect getFillArea() {
        return fillArea;
    }

    public boolean checkPixel(int x, int y, int color) {
        // A pixel is fillable only while the target is still 0 there, which also keeps painted
        // spans from being revisited, and while the source colour passes areColorsSimilar at 0.85
        // against the seed colour.
        return targetBitmap.getPixel(x, y) == 0 && (ImagingAlgorithms.areColorsSimilar(sourceBitmap.getPixel(x, y), color, 0.85));
    }

    public boolean fill(int x, int y, int color, int newColor) {
        width = sourceBitmap.getWidth();
        height = sourceBitmap.getHeight();

        // Returns false at once when old and new colour match, with nothing pushed or painted.
        if (color == newColor)
            return false;
        // in alpha-only mode the target is painted opaque black
        if (targetAlphaOnly)
            newColor = Color.BLACK;

        stackSize = 0;
        push(x, y);
        int y1;
        int left, right;
        boolean spanLeft, spanRight;
        // loop until the stack is empty or the fill is cancelled
        while (cancelCheck == null || !cancelCheck.cancelNow()) {
            x = peek();
            // An empty stack means the fill finished, so it returns true after sorting the points
            // in VECTOR mode; a cancel instead leaves the loop and returns false below.
            if (x == -1) {
                if (floodFillMode == FloodFillMode.VECTOR)
                    Collections.sort(fillPoints, new PointComparator(true));
                return true;
            }
            // peek read x and pop removes that same entry, returning its y.
            y1 = pop();

            // check current position
            if (!checkPixel(x, y1, color))
                continue;

            // move to the left
            left = x;
            // Unlike checkPixel, span growth uses exact equality with the seed colour; left stops
            // one past the run, hence the increment after the loop.
            while (left >= 0 && sourceBitmap.getPixel(left, y1) == color)
                left--;
            left++;

            // move to the right
            while (x < width && sourceBitmap.getPixel(x, y1) == color) {
                x++;
            }
            // x halted on the first non-matching column or at width, so right is the last matching
            // column; a seed at 10 in a run 4..15 gives left 4, right 15.
            right = x - 1;

            fillSpan(left, right, y1, newColor);

            if (floodFillMode == FloodFillMode.VECTOR) {
                Integer lineCount = lineCounts.get(y1);
                if (lineCount == null)
                    lineCount = 0;
                FillPoint fillPoint = new FillPoint();
                fillPoint.x = left;
                fillPoint.y = y1;
                fillPoint.active = true;
                fillPoint.line = lineCount + 1;
                fillPoints.add(fillPoint);
                fillPoint = new FillPoint();
                fillPoint.x = right + 1;
                fillPoint.y = y1;
                fillPoint.active = false;
                fillPoint.line = lineCount + 2;
                fillPoints.add(fillPoint);
                lineCounts.put(y1, lineCount + 2);
            }

            // check above
            spanLeft = false;
            for (int i = left; i <= right; i++) {

                // One seed per contiguous run of fillable pixels: the flag is set after a push and
                // cleared on a gap, so a row above fillable at 3..5 and 8..9 pushes only (3, y-1)
                // and (8, y-1).
                if (!spanLeft && y1 > 0 && checkPixel(i, y1 - 1, color)) {
                    push(i, y1 - 1);
                    spanLeft = true;
                } else if (spanLeft && y1 > 0 && !checkPixel(i, y1 - 1, color)) {
                    spanLeft = false;
                }

            }
            // check below
            spanRight = false;
            for (int i = left; i <= right; i++) {
                if (!spanRight && y1 < height - 1 && checkPixel(i, y1 + 1, color)) {
                    push(i, y1 + 1);
                    spanRight = true;
                } else if (spanRight && y1 < height - 1 && !checkPixel(i, y1 + 1, color)) {
                    spanRight = false;
                }
            }
        }
        return false;
    }

    // Push new point on stack
    final void push(int x, int y) {

        stackSize++;
        // Grows as soon as the count reaches capacity, doubling the arrays (1000 to 2000) and
        // copying all old entries, so the write below always fits.
        if (stackSize == stackCapacity) {
            // allocate new arrays for stack
            int[] newStackX = new int[stackCapacity * 2];
            int[] newStackY = new int[stackCapacity * 2];
            System.arraycopy(stackX, 0, newStackX, 0, stackCapacity);
            System.arraycopy(stackY, 0, newStackY, 0, stackCapacity);
            stackX = newStackX;
            stackY = newStackY;
            stackCapacity *= 2;
        }
        stackX[stackSize - 1] = x;
        stackY[stackSize - 1] = y;
    }

    // Read x of the top point, -1 if the stack is empty
    final int peek() {
        // Pushed x values are bitmap columns and never negative, so -1 can serve as the empty
        // marker.
        return stackSize == 0 ? -1 : stackX[stackSize - 1];
    }

    // Pop point from stack, returning its y
    final int pop() {
        int y = stackY[stackSize - 1];
        stackSize--;
        return y;
    }

    // Fill a slightly widened span in a scanline and grow the fill area
    final void fillSpan(int x1, int x2, int y, int val) {

        // Swaps so x1 is the right end and x2 the left, whichever order the caller used.
        if (x1 <= x2) {
            int tt = x2;
            x2 = x1;
            x1 = tt;
        }
        if (x1 > fillArea.right)
            fillArea.right = x1;
        if (x2 < fillArea.left)
            fillArea.left = x2;
        if (y > fillArea.bottom)
            fillArea.bottom = y;
        if (y < fillArea.top)
            fillArea.top = y;
        // Widens the span by one pixel on each side, clamped to the bitmap: span 10..20 paints
        // columns 9..21 (13 pixels). At the right edge of a 100-wide bitmap, right 99 gives x1
        // 100, so painting stops at 99.
        x1 = Math.min(x1 + 2, width);
        if (x2 > 0)
            x2--;
        setPixels(x2, y, x1 - x2, val);


    }

    public void setPixels(int x, int y, int width, int val) {
        // Builds one row of val and writes it with a stride equal to its length, which produces a
        // single horizontal strip.
        int[] pixels = new int[width];
        Arrays.fill(pixels, val);
        targetBitmap.setPixels(pixels, 0, width, x, y, width, 1);
    }

    public SMPath createPath() {
        SMPath path = new SMPath();
        // Starts at the first sorted point, so fill must have run in VECTOR mode and recorded at
        // least one span.
        path.moveTo(fillPoints.get(0).x, fillPoints.get(0).y);
        boolean active = false;
        int lastLine = 0;
        for (FillPoint fillPoint : fillPoints) {
            if ((!active && fillPoint.active) || (Math.abs(fillPoint.line - lastLine) > 1))
                path.moveTo(fillPoint.x, fillPoint.y);
            else
                path.lineTo(fillPoint.x, fillPoint.y);
            active = fillPoint.active;
            lastLine = fillPoint.line;
        }
        return path;
    }
}
