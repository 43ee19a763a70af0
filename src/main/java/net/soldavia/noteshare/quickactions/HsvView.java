package net.soldavia.noteshare.quickactions;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/**
 * The saturation/value square of the color mixer for one hue: saturation grows from 0 at the left
 * edge to 1 at the right, value falls from 1 at the top to 0 at the bottom.
 */
public class HsvView extends View {

	private final Paint saturationPaint = new Paint();
	private final Paint valuePaint = new Paint();
	private final float[] hsv = { 0.f, 1.f, 1.f };

	public HsvView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * @param hue 0 to just under 360
	 */
	public void setHue(float hue) {
		hsv[0] = hue;
		updateShaders();
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateShaders();
	}

	/**
	 * White to the pure hue across, then black with growing opacity downwards: the pixel at
	 * (sat, val) gets val times the color of (sat, 1), which is the HSV color.
	 */
	private void updateShaders() {
		saturationPaint.setShader(new LinearGradient(0.f, 0.f, getWidth(), 0.f, Color.WHITE,
				Color.HSVToColor(hsv), Shader.TileMode.CLAMP));
		valuePaint.setShader(new LinearGradient(0.f, 0.f, 0.f, getHeight(), Color.TRANSPARENT,
				Color.BLACK, Shader.TileMode.CLAMP));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawRect(0.f, 0.f, getWidth(), getHeight(), saturationPaint);
		canvas.drawRect(0.f, 0.f, getWidth(), getHeight(), valuePaint);
	}
}
