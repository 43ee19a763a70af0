/*
 * Draws a 56 dp accent-coloured circle with one white dot per piece. A click shows the added
 * pieces in a scrolling dialog, and a piece's click dismisses the dialog, then calls that piece's
 * listener and onClicked. Cancelling the dialog calls onBackgroundClick, and any dismissal calls
 * onBoomWillHide and onBoomDidHide.
 */
package com.nightonke.boommenu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.nightonke.boommenu.BoomButtons.BoomButton;
import com.nightonke.boommenu.BoomButtons.OnBMClickListener;
import com.nightonke.boommenu.BoomButtons.TextOutsideCircleButton;

import java.util.ArrayList;
import java.util.List;

/**
 * Small replacement for the boom menu button (not served), written from the project's callers and
 * layouts: a round button showing its pieces as dots. A click opens a dialog listing the pieces
 * (image and text each); clicking one closes the dialog and calls that piece's listener and the
 * boom listener. The number of pieces comes from the layout attribute bmb_piecePlaceEnum.
 */
public class BoomMenuButton extends View {

	private static final String ATTR_PIECE_PLACE = "bmb_piecePlaceEnum";

	private final List<TextOutsideCircleButton.Builder> builders = new ArrayList<TextOutsideCircleButton.Builder>();
	private PiecePlaceEnum piecePlaceEnum = PiecePlaceEnum.DOT_1;
	private OnBoomListener onBoomListener = null;
	private Dialog dialog = null;
	private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public BoomMenuButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		for (int i = 0; i < attrs.getAttributeCount(); i++) {
			if (ATTR_PIECE_PLACE.equals(attrs.getAttributeName(i))) {
				piecePlaceEnum = PiecePlaceEnum.forPieceNumber(attrs.getAttributeIntValue(i, 1));
			}
		}
		TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.colorAccent });
		circlePaint.setColor(a.getColor(0, 0xFF3F51B5));
		a.recycle();
		dotPaint.setColor(0xFFFFFFFF);
		setClickable(true);
	}

	public PiecePlaceEnum getPiecePlaceEnum() {
		return piecePlaceEnum;
	}

	public void addBuilder(TextOutsideCircleButton.Builder builder) {
		builders.add(builder);
	}

	public void setOnBoomListener(OnBoomListener onBoomListener) {
		this.onBoomListener = onBoomListener;
	}

	@Override
	public boolean performClick() {
		super.performClick();
		boom();
		return true;
	}

	/**
	 * Opens the menu, unless it is open already.
	 */
	public void boom() {
		if (dialog != null && dialog.isShowing()) {
			return;
		}
		final Context context = getContext();
		LinearLayout list = new LinearLayout(context);
		list.setOrientation(LinearLayout.VERTICAL);
		for (int i = 0; i < builders.size(); i++) {
			final int index = i;
			final OnBMClickListener listener = builders.get(i).getListener();
			final BoomButton button = builders.get(i).build(context);
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					if (listener != null) {
						listener.onBoomButtonClick(index);
					}
					if (onBoomListener != null) {
						onBoomListener.onClicked(index, button);
					}
				}
			});
			list.addView(button);
		}
		ScrollView scroll = new ScrollView(context);
		scroll.addView(list);
		dialog = new AlertDialog.Builder(context).setView(scroll).create();
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				if (onBoomListener != null) {
					onBoomListener.onBackgroundClick();
				}
			}
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				if (onBoomListener != null) {
					onBoomListener.onBoomWillHide();
					onBoomListener.onBoomDidHide();
				}
			}
		});
		if (onBoomListener != null) {
			onBoomListener.onBoomWillShow();
		}
		dialog.show();
		if (onBoomListener != null) {
			onBoomListener.onBoomDidShow();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int size = (int) (56 * getResources().getDisplayMetrics().density);
		setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
	}

	/**
	 * A filled circle with the pieces as white dots in a grid, e.g. 3 x 3 for nine pieces.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth() - getPaddingLeft() - getPaddingRight();
		float h = getHeight() - getPaddingTop() - getPaddingBottom();
		float cx = getPaddingLeft() + w / 2;
		float cy = getPaddingTop() + h / 2;
		float radius = Math.min(w, h) / 2;
		canvas.drawCircle(cx, cy, radius, circlePaint);

		int pieces = piecePlaceEnum.pieceNumber();
		int columns = (int) Math.ceil(Math.sqrt(pieces));
		int rows = (pieces + columns - 1) / columns;
		float step = radius / 2.5f;
		float dotRadius = step / 4;
		for (int i = 0; i < pieces; i++) {
			int row = i / columns;
			// the last row may be shorter: it is centred
			int inRow = (row == rows - 1) ? pieces - row * columns : columns;
			float x = cx + (i % columns - (inRow - 1) / 2f) * step;
			float y = cy + (row - (rows - 1) / 2f) * step;
			canvas.drawCircle(x, y, dotRadius, dotPaint);
		}
	}
}
