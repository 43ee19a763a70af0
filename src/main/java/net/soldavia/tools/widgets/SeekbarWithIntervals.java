/*
 * Stacks a label row above a SeekBar. setIntervals puts one small label per interval into the row
 * and sets the bar's maximum to match. Each layout pass then slides the labels sideways so that
 * each one sits over its own position on the track.
 */
package net.soldavia.tools.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.List;

/**
 * A SeekBar with one position per interval and the interval labels above it, each centred over
 * its position. For example, five intervals give positions 0 to 4.
 */
public class SeekbarWithIntervals extends LinearLayout {

	/**
	 * The row is a FrameLayout, so every label starts at its left edge. Only the translationX set
	 * in onLayout spreads the labels out.
	 */
	protected final FrameLayout labelRow;
	protected final SeekBar seekBar;

	public SeekbarWithIntervals(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		labelRow = new FrameLayout(context);
		addView(labelRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		seekBar = new SeekBar(context);
		addView(seekBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void setIntervals(List<String> intervals) {
		labelRow.removeAllViews();
		for (String interval : intervals) {
			TextView label = new TextView(getContext());
			label.setText(interval);
			label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
			labelRow.addView(label, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}
		// One position per label gives a maximum of size - 1. The result is clamped to 0, so an
		// empty list still gives a valid maximum.
		seekBar.setMax(Math.max(0, intervals.size() - 1));
	}

	public void setProgress(int progress) {
		seekBar.setProgress(progress);
	}

	public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
		seekBar.setOnSeekBarChangeListener(listener);
	}

	/**
	 * Moves each label over its position on the bar's track (the bar without its padding).
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		int count = labelRow.getChildCount();
		// The track is the bar's width without its side padding, because the thumb only travels
		// across that span.
		float track = seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight();
		for (int i = 0; i < count; i++) {
			View label = labelRow.getChildAt(i);
			// With a 400 px track and 5 labels, label i lands 100 * i px from the track's start,
			// giving 0, 100, 200, 300 and 400. A single label would make count - 1 zero, so it is
			// put at the start instead.
			float x = seekBar.getLeft() + seekBar.getPaddingLeft() + (count > 1 ? track * i / (count - 1) : 0);
			// x is measured in this layout's coordinates. Subtracting the row's left edge moves it
			// into the row's coordinates, and subtracting half the label's width centres the label
			// on that point.
			label.setTranslationX(x - labelRow.getLeft() - label.getWidth() / 2f);
		}
	}
}
