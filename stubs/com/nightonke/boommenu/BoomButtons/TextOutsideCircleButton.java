/*
 * Lays one piece out as a row: a 48 dp image on an oval tinted with the colour resource, then its
 * text at 16 sp. A builder value of 0 leaves that part unset, and the button itself never uses the
 * listener.
 */
package com.nightonke.boommenu.BoomButtons;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Part of a small replacement for the boom menu (not served), written from the project's callers:
 * a piece showing its image in a circle of its colour with its text beside the circle.
 */
public class TextOutsideCircleButton extends BoomButton {

	protected TextOutsideCircleButton(Context context, Builder builder) {
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		final float density = context.getResources().getDisplayMetrics().density;
		final int padding = (int) (8 * density);
		setPadding(2 * padding, padding, 2 * padding, padding);
		TypedValue selectable = new TypedValue();
		if (context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, selectable, true)) {
			setBackgroundResource(selectable.resourceId);
		}

		ImageView image = new ImageView(context);
		GradientDrawable circle = new GradientDrawable();
		circle.setShape(GradientDrawable.OVAL);
		if (builder.normalColorRes != 0) {
			circle.setColor(context.getResources().getColor(builder.normalColorRes));
		}
		image.setBackgroundDrawable(circle);
		image.setPadding(padding, padding, padding, padding);
		if (builder.normalImageRes != 0) {
			image.setImageResource(builder.normalImageRes);
		}
		final int size = (int) (48 * density);
		addView(image, new LayoutParams(size, size));

		TextView text = new TextView(context);
		if (builder.normalTextRes != 0) {
			text.setText(builder.normalTextRes);
		}
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		text.setPadding(2 * padding, 0, 0, 0);
		addView(text, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public static class Builder {

		protected int normalTextRes = 0;
		protected int normalImageRes = 0;
		protected int normalColorRes = 0;
		protected OnBMClickListener listener = null;

		public Builder normalTextRes(int normalTextRes) {
			this.normalTextRes = normalTextRes;
			return this;
		}

		public Builder normalImageRes(int normalImageRes) {
			this.normalImageRes = normalImageRes;
			return this;
		}

		public Builder normalColorRes(int normalColorRes) {
			this.normalColorRes = normalColorRes;
			return this;
		}

		public Builder listener(OnBMClickListener listener) {
			this.listener = listener;
			return this;
		}

		public OnBMClickListener getListener() {
			return listener;
		}

		public TextOutsideCircleButton build(Context context) {
			return new TextOutsideCircleButton(context, this);
		}
	}
}
