/*
 * Popup with a seek bar that rotates the selected content of a DrawView from -180 to +180 degrees
 * in 22.5-degree steps. Each progress change sends the DrawView only the difference from the angle
 * applied last, which is kept in previous, so the total rotation follows the bar position.
 */
package net.soldavia.noteshare;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import net.soldavia.scribmasterlib.DrawView;
import net.soldavia.tools.widgets.BetterPopupWindow;

public class RotatePopup extends BetterPopupWindow {

	protected static final int STEPS = 16;
	/**
	 * Each step is 360 / 16 = 22.5 degrees.
	 */
	protected static final float STEPSIZE = 360f / STEPS;
	protected View root;
	protected SeekBar rotateBar = null;
	protected TextView degreeText = null;
	/**
	 * The angle already applied, in degrees. It starts at 0 to match the centered bar.
	 */
	protected float previous = 0;
	protected DrawView drawView;
	protected Context context;

	public RotatePopup(View anchor, Context context, DrawView drawView) {
		super(anchor);
		this.drawView = drawView;
		this.context = context;
		init();
	}

	protected void init() {
		LayoutInflater inflater = (LayoutInflater) anchor.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.root = inflater.inflate(R.layout.rotate, null);

		rotateBar = (SeekBar) root.findViewById(R.id.rotateBar);
		degreeText = (TextView) root.findViewById(R.id.degreeText);
		rotateBar.setMax(STEPS);
		// Centering at 8 of 16 maps the bar to -180..+180. The listener is attached after this
		// call, so the initial centering rotates nothing.
		rotateBar.setProgress(STEPS / 2);
		rotateBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Example: moving from progress 9 (previous 22.5) to 10 gives (10 - 8) * 22.5 -
				// 22.5 = 22.5 more degrees.
				float rotate = (progress - (STEPS / 2)) * STEPSIZE - previous;
				drawView.rotateSelected(rotate);

				
					// Stored after rotating, so the next change is measured from this angle.
					previous = (progress - (STEPS / 2)) * STEPSIZE;
					degreeText.setText(Float.toString(previous)+"°");
				
			}
		});

		setContentView(root);
	}

}
