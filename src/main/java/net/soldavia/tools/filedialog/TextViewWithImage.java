/*
 * Builds a row in code: an icon view, then a text view in 18 sp, both centred vertically, with the
 * same density-scaled padding around the row and between the icon and the text.
 */
package net.soldavia.tools.filedialog;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A list row with an icon on the left and a text beside it.
 */
public class TextViewWithImage extends LinearLayout {

	private final ImageView image;
	private final TextView text;

	public TextViewWithImage(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		// The padding is 8 dp turned into pixels by the screen density, with the fraction cut off.
		// At density 1.5 this gives 12 px, and at density 2.625 it gives 21 px.
		int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
		setPadding(padding, padding, padding, padding);
		image = new ImageView(context);
		addView(image, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		text = new TextView(context);
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		text.setPadding(padding, 0, 0, 0);
		addView(text, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public void setText(CharSequence text) {
		this.text.setText(text);
	}

	public void setImageResource(int resId) {
		image.setImageResource(resId);
	}
}
