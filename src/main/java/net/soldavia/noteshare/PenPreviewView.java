/*
 * Draws a sample stroke so the look of a pen can be previewed. A wavy path spanning the view is
 * rebuilt whenever the size or the paint changes. A draw strategy chosen from the paint's pen
 * style then renders it. When that strategy is the simple one, the path draws itself with both the
 * stroke and the fill paints.
 */
package net.soldavia.noteshare;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import net.soldavia.scribmasterlib.primitives.PenStyle;
import net.soldavia.scribmasterlib.primitives.SMPaint;
import net.soldavia.scribmasterlib.primitives.SMPath;
import net.soldavia.scribmasterlib.strategies.DrawPathStrategyFactory;
import net.soldavia.scribmasterlib.strategies.DrawSimplePathStrategy;
import net.soldavia.scribmasterlib.strategies.IDrawPathStrategy;

public class PenPreviewView extends View {

	protected SMPaint paint = null;
	protected SMPath path = null;
	protected SMPaint fillPaint = null;
	protected IDrawPathStrategy strategy;
	protected boolean noOutline = false;

	public boolean isNoOutline() {
		return noOutline;
	}

	public void setNoOutline(boolean noOutline) {
		this.noOutline = noOutline;
	}

	public SMPaint getFillPaint() {
		return fillPaint;
	}

	public void setFillPaint(SMPaint fillPaint) {
		this.fillPaint = fillPaint;
	}

	public Paint getPaint() {
		return paint;
	}

	/**
	 * A new SMPaint is built from the argument instead of keeping the caller's object, and the
	 * path is rebuilt because its strategy depends on the pen style.
	 */
	public void setPaint(SMPaint paint) {
		if (paint != null) {
			this.paint = new SMPaint(paint);
			resetPath(getWidth(), getHeight());
			path.setPenStyle(paint.getPenStyle());
		} else {
			this.paint = null;
		}
	}

	public void setStrokeWidth(float width) {
		paint.setStrokeWidth(width);
	}

	public PenPreviewView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public PenPreviewView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PenPreviewView(Context context) {
		super(context);
		init();
	}

	@SuppressLint("NewApi")
	public void init() {
		paint = new SMPaint();
		paint.setAntiAlias(true);
		paint.setDither(false);
		paint.setColor(0xFF000000);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(5);
		if (Build.VERSION.SDK_INT > 11) {
			this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Before the first layout, getWidth() is 0, so a path built by setPaint at that point is
		// flat until this call rebuilds it at full size.
		resetPath(w, h);

	}

	/**
	 * For w = 200 and h = 100 the path starts at (0, 50), curves to (25, 75), then to (75, 50) and
	 * (125, 25), then to (175, 62.5), and ends with a line to (200, 62.5).
	 */
	public void resetPath(int w, int h) {
		float x = 0;
		path = new SMPath();
		if (paint != null) {
			path.setPenStyle(paint.getPenStyle());
		}
		path.reset();
		// a wavy sample stroke with varying pressure across the view
		float midY = 0.5f * h;
		path.moveTo(x, midY);
		path.lineTo(x + 0.1f, midY, 0.8f);
		path.quadTo(x, midY, (0.25f * w + x) / 2.0f, (h + midY) / 2.0f, 0.9f);
		path.quadTo(0.25f * w, h, (0.5f * w + 0.25f * w) / 2.0f,
				(0 + h) / 2.0f, 1.0f);
		path.quadTo(0.5f * w, 0, (0.75f * w + 0.5f * w) / 2.0f,
				(0.5f * h + 0) / 2.0f, 0.7f);
		path.quadTo(0.75f * w, 0.5f * h, (w + 0.75f * w) / 2.0f,
				(0.75f * h + 0.5f * h) / 2.0f, 0.6f);
		path.lineTo(w, (0.75f * h + 0.5f * h) / 2.0f, 0.5f);

		// The native path is rebuilt only after all segments are added, and before the strategy is
		// created from it.
		path.recreateNativePath();

		DrawPathStrategyFactory factory = new DrawPathStrategyFactory();
		// Without a paint the plain strategy is used, which then draws nothing.
		strategy = factory.createDrawPathStrategy(path, paint != null ? paint.getPenStyle() : PenStyle.DRAW);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (path != null) {
			// For the simple strategy the path draws itself, so fillPaint is used too; every other
			// strategy is given only the stroke paint.
			if (strategy instanceof DrawSimplePathStrategy) {
				path.draw(canvas, paint, fillPaint, 0);
			} else {
				strategy.draw(canvas, paint, 0);
			}
		}
	}
}
