package net.soldavia.tools.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

import net.soldavia.tools.R;

/**
 * A TextView that draws a bubble behind the text.
 */
public class BubbleTextView extends TextView {

	/**
	 * Raw pixel values, not scaled by screen density.
	 */
	static private final float PADDING_H = 10f;
	static private final float PADDING_V = 5f;
	private static final float CORNER_RADIUS = 14f;

	private final RectF mRect = new RectF();
	private Paint mPaint;
	private Drawable mDrawableBottom;

	/**
	 * Replaced in init() by the translucent_dark resource, so this 0 is never drawn unless set
	 * explicitly.
	 */
	private int bubbleColor = 0;

	public BubbleTextView(final Context context) {
		super(context);
		init();
	}

	public BubbleTextView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public BubbleTextView(final Context context, final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public int getBubbleColor() {
		return bubbleColor;
	}

	public void setBubbleColor(final int bubbleColor) {
		this.bubbleColor = bubbleColor;
	}

	private void init() {
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		bubbleColor = getContext().getResources().getColor(
				R.color.translucent_dark);
	}

	@Override
	public void onDraw(final Canvas canvas) {
		// Get the text layout
		final Layout layout = getLayout();

		// Compute RectF, which is what we will draw, based on the text.
		// The horizontal bounds of the RectF are defined by the left and right
		// line.
		// We need to search all lines to find the min and max because the
		// RectF's we draw
		// need to be the bounds of all the rects we draw.
		final RectF mRect = this.mRect;
		// Layout coordinates are relative to the text area, so the padding is added to place the
		// bubble in view coordinates. For example, lines from 0 to 200 with left padding 8 give a
		// bubble from -2 to 218, capped at scrollX plus width.
		final int xOffset = getCompoundPaddingLeft();
		final int yOffset = getExtendedPaddingTop();

		// The first line sets both bounds; maxRight starts at 0, so it is never below 0.
		float minLeft = Float.MAX_VALUE;
		float maxRight = 0f;
		// This loop and the later getLineTop(0) and getLineBottom(count - 1) need a layout with at
		// least one line.
		final int count = getLineCount();
		for (int i = 0; i < count; i++) {
			if (layout.getLineRight(i) > maxRight) {
				maxRight = layout.getLineRight(i);
			}
			if (layout.getLineLeft(i) < minLeft) {
				minLeft = layout.getLineLeft(i);
			}
		}

		// Set the paint with the color of the bg.
		mPaint.setColor(bubbleColor);

		// The vertical bounds of the rect are simply the top and bottom of the
		// entire text layout.
		mRect.set(minLeft + xOffset - PADDING_H, layout.getLineTop(0)
				+ yOffset - PADDING_V, Math.min(maxRight + xOffset + PADDING_H,
				getScrollX() + getWidth()), layout.getLineBottom(count - 1)
				+ yOffset + PADDING_V);

		// Draw it!
		canvas.drawRoundRect(mRect, CORNER_RADIUS, CORNER_RADIUS, mPaint);

		// Text is drawn after the bubble so it appears on top of it.
		super.onDraw(canvas);
	}

	// Override some functions that trickle down to the bottom drawable so that
	// invalidation will be
	// handled properly.

	@Override
	public void setCompoundDrawablesWithIntrinsicBounds(final Drawable left,
			final Drawable top, final Drawable right, final Drawable bottom) {
		super.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
		// Kept so invalidateDrawable and verifyDrawable can recognise the bottom drawable.
		mDrawableBottom = bottom;
	}

	@Override
	public void invalidateDrawable(final Drawable drawable) {
		// The bottom drawable redraws only its own area; super handles every other drawable.
		if (mDrawableBottom == drawable) {
			// invalidate only the little bit that contains the drawable. Figure
			// out where that is
			// based on the drawable bounds and getPaddingBottom()
			final Rect bounds = drawable.getBounds();
			// The drawable is taken as centred horizontally, resting on the bottom padding and
			// shifted by the scroll. For example, width 100 and dw 20 give left 40.
			final int dw = bounds.right - bounds.left;
			final int dh = bounds.bottom - bounds.top;
			// figure out where top left will be
			final int left = (getWidth() - dw) / 2 + getScrollX();
			final int top = getHeight() - getPaddingBottom() - dh
					+ getScrollY();
			invalidate(left, top, left + dw, top + dh);
		} else {
			super.invalidateDrawable(drawable);
		}
	}

	@Override
	protected boolean verifyDrawable(final Drawable who) {
		// Claims the bottom drawable so the view accepts its invalidation callbacks.
		return (mDrawableBottom == who) || super.verifyDrawable(who);
	}
}
