/*
 * Shows a pen width as a black filled circle in the centre of the view, over a tiled background.
 * setWidth stores the width and redraws. The circle's radius is 0.7 times the width, so a width of
 * 10 gives a circle 14 units across.
 */
package net.soldavia.noteshare;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

public class PenWidthView extends View {
	int width = 0;
	Paint p;
	Paint bp;
	Bitmap background;

	public PenWidthView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public PenWidthView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PenWidthView(Context context) {
		super(context);
		init();
	}

	public void init() {
		p = new Paint();
		p.setAntiAlias(true);
		p.setColor(0xff000000);
		background = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.transparent);
		bp = new Paint(Paint.FILTER_BITMAP_FLAG);
		// REPEAT in both directions tiles the bitmap from R.drawable.transparent across the whole
		// rectangle drawn in onDraw.
		BitmapShader shader = new BitmapShader(background, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		bp.setShader(shader);
	}

	public void setWidth(int width) {
		this.width = width;
		invalidate();
	}

	@Override
	public void onDraw(Canvas canvas) {
		int cx = getWidth() / 2;
		int cy = getHeight() / 2;
		// The background is painted first, so the circle is drawn on top of it.
		canvas.drawRect(new Rect(0, 0, getWidth(), getHeight()), bp);
		canvas.drawCircle(cx, cy, width * 0.7f, p);
	}
}
