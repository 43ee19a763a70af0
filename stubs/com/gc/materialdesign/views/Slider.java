package com.gc.materialdesign.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * Small replacement for the material-design slider (not served), written from the project's
 * callers and layouts: a SeekBar from 0 to max. The value listener hears only the user's moves;
 * setValue from code stays silent.
 */
public class Slider extends SeekBar {

	public interface OnValueChangedListener {
		void onValueChanged(int value);
	}

	private OnValueChangedListener onValueChangedListener;

	public Slider(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser && onValueChangedListener != null) {
					onValueChangedListener.onValueChanged(progress);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
	}

	public void setValue(int value) {
		setProgress(value);
	}

	public void setOnValueChangedListener(OnValueChangedListener listener) {
		onValueChangedListener = listener;
	}
}
