/*
 * Draws a color swatch that reports its color through a callback when tapped. Drawing resources
 * are loaded in onAttachedToWindow. onDraw paints the state-dependent background, a transparency
 * checker tile, the swatch color over it, an optional border and, when selected, a highlight
 * outline. A tap ending in ACTION_UP while pressed and not selected calls activate, which passes
 * this view and its color to the ToolCallback if one is set. descend is a static helper that walks
 * a view tree.
 */
package net.soldavia.tools.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import net.soldavia.tools.R;

public class ColorButton extends View {
	
	public interface ToolCallback {
		void setColor(ColorButton who, int color);
	}
	
	public interface ViewFunc
	{
		void apply(View child);
	}

	/**
	 * Recurses depth-first into nested groups and calls func only on leaf views, never on the
	 * groups themselves, in child index order.
	 */
	public static void descend(ViewGroup group, ViewFunc func)
	{
		
		for (int i=0; i<group.getChildCount();i++) {
			View child = group.getChildAt(i);
			if (child instanceof ViewGroup) {
				descend((ViewGroup) child, func);
			} else {
				func.apply(child);
			}

		}
	}
	
	
	protected boolean drawBorder=false;
	public int color;
	public int bordercolor;
	protected ColorStateList mFgColor;
	protected ColorStateList mBgColor;
	protected Paint mPaint;
	private Drawable mTransparentTile;

	
	protected Rect tempRect=new Rect();

	final int HIGHLIGHT_STROKE_COLOR = 0xffffffff;
	final int HIGHLIGHT_STROKE_COLOR_ALT = 0xffc0c0c0;
	
	/** A callback to be invoked when a tool is set to this view. */
	private ToolCallback mCallback;

	public void setColor(int color)
	{
		this.color=color;
		invalidate();
	}
	
	public int getColor()
	{
		return color;
	}
	
	public ColorButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	/**
	 * Reads no attributes, so color stays 0 and no border is drawn.
	 */
	public ColorButton(Context context) {
		super(context);
	}

	public ColorButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ColorButton, defStyle, 0);
		// Falls back to 0xffffff00 when fcolor is absent. A border is drawn only when the border
		// attribute is present at all, whatever its value.
		color=a.getColor(R.styleable.ColorButton_fcolor, 0xffffff00);
		if(a.hasValue(R.styleable.ColorButton_border))
		{
			drawBorder=true;
			bordercolor=a.getColor(R.styleable.ColorButton_border, 0xffffff00);
		}
		a.recycle();
	}

	public ToolCallback getCallback() {
		return mCallback;
	}

	public void setCallback(ToolCallback callback) {
		mCallback = callback;
	}

	void activate() {
		final ToolCallback callback = getCallback();
		if (callback != null) {
			callback.setColor(this, color);	
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Paint, color state lists and the checker tile are created only once the view is
		// attached, not in any constructor.
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mFgColor = getResources().getColorStateList(R.color.color_fg);
		mBgColor = getResources().getColorStateList(R.color.color_bg);
		mTransparentTile = getResources().getDrawable(R.drawable.transbackground);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Each handled action below forces a true return so the view keeps receiving the rest of
		// the gesture. Other actions, such as ACTION_MOVE, return whatever super reported.
		boolean r = super.onTouchEvent(event);
		switch(event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			setPressed(true);
			invalidate();
			r = true;
			break;

		case MotionEvent.ACTION_CANCEL:
			// TODO: need a better response to cancel
			setPressed(false);
			invalidate();
			r = true;
			break;

		case MotionEvent.ACTION_UP:
			// Only a press begun by ACTION_DOWN and not cancelled counts, and an already selected
			// swatch is not activated again.
			if (isPressed()) {
				if (!isSelected()) {
					activate();
				}
				setPressed(false);
				invalidate();
			}
			r = true;
			break;
		}
		return r;
	}

	@Override
	public void onDraw(Canvas canvas) {
		canvas.drawColor(mBgColor.getColorForState(getDrawableState(), mBgColor.getDefaultColor()));


		final Paint paint = mPaint;
		if (paint != null) {

			int l = getPaddingLeft();
			final int w = getWidth() ;
			final int stroke = w/8;

			canvas.getClipBounds(tempRect);
			// The checker tile fills the clip bounds first, so a translucent color drawn next lets
			// the pattern show through.
			mTransparentTile.setBounds(tempRect);
			mTransparentTile.draw(canvas);
			canvas.drawColor(color);
			if(drawBorder)
			{
				paint.setStyle(Paint.Style.STROKE);
				// The border stroke is an eighth of the width, for example 8 px on a 64 px wide
				// view. Halving l makes the selection outline thinner when a border is present.
				paint.setStrokeWidth(stroke);
				paint.setColor(bordercolor);
				l /= 2;
				canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
			}

			if (isSelected()) {
				paint.setStyle(Paint.Style.STROKE);
				// The outline width is the left padding, halved above if a border was drawn, and
				// the rectangle is inset by half of it so the stroke stays inside the view. For
				// example, padding 8 with a border gives width 4 and inset 2. The alternate color
				// is used when the fill is 0xffffffff, so the outline differs from it.
				paint.setStrokeWidth(l);
				paint.setColor(color == 0xffffffff ? HIGHLIGHT_STROKE_COLOR_ALT : HIGHLIGHT_STROKE_COLOR);
				final int STROKE_WIDTH = l/2;
				canvas.drawRect(STROKE_WIDTH, STROKE_WIDTH, getWidth() - STROKE_WIDTH, getHeight() - STROKE_WIDTH, paint);
			}

		}
	}
}
