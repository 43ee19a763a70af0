/*
 * Shows a popup anchored to a view, holding a stepped seekbar for choosing a stroke width and a
 * preview of the pen width. The seekbar's steps are the entries of ToolPopup.sizes. Moving it
 * converts the chosen size from dp to pixels and applies it to every selected SVG path in the
 * DrawView. It then repaints only the area those paths cover.
 */
package net.soldavia.noteshare;

import android.content.Context;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.List;

import net.soldavia.scribmasterlib.DrawView;
import net.soldavia.scribmasterlib.svglib.tree.Node;
import net.soldavia.scribmasterlib.svglib.tree.SVGPath;
import net.soldavia.tools.ImageHelper;
import net.soldavia.tools.widgets.BetterPopupWindow;
import net.soldavia.tools.widgets.SeekbarWithIntervals;

/**
 * popup menu for changing the stroke line (ie pen width) of a path.
 */
public class ChangeLineParamsPopup extends BetterPopupWindow {

	protected View root;
	protected SeekbarWithIntervals widthBar = null;
	protected DrawView drawView;
	protected PenWidthView penView;
	protected Context context;
	
	public ChangeLineParamsPopup(View anchor, Context ctx,
			DrawView drawView) {
		super(anchor);
		this.drawView = drawView;
		this.context = ctx;
		init();
	}

	protected void init() {

		final LayoutInflater inflater = (LayoutInflater) anchor.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		root = inflater.inflate(R.layout.lineparameters, null);
		List<String> intervals = new ArrayList<String>();
		for (int i=0; i< ToolPopup.sizes.length; i++){
			intervals.add(Integer.toString(ToolPopup.sizes[i]));
		}
		widthBar = (SeekbarWithIntervals) root.findViewById(R.id.widthBar);
		penView = (PenWidthView) root.findViewById(R.id.penWidthView);		
		penView.setWidth((int)drawView.getPaint().getStrokeWidth());
		widthBar.setIntervals(intervals);
		// Starts at the step matching the paint's current stroke width, converted from pixels to
		// dp after rounding to the nearest pixel by adding 0.5 before the cast; for example, 5.6
		// px becomes 6.
		widthBar.setProgress(ToolPopup.getProgressForSize(ImageHelper.getDPForPixels(context, (int)(drawView.getPaint().getStrokeWidth()+0.5f))));
		widthBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				float  newWidth=ImageHelper.getPixelsForDP(context, ToolPopup.getSizeForProgress(progress));
				RectF rect=new RectF();
				for (Node node : drawView.getLayerContainer().getSelected()) {
					if (node instanceof SVGPath) {
						SVGPath svgPath = (SVGPath) node;
						svgPath.setStrokeWidth(newWidth);
						rect.union(svgPath.getBounds());
					}
				}
				// Grows the union of the changed paths' bounds by the new width on every side, so
				// the part of a thicker stroke outside the old bounds is repainted too.
				rect.inset(-newWidth, -newWidth);
				drawView.repaintDrawingStack(rect,true,true);
				penView.setWidth((int)newWidth);
			}
		});
		setContentView(root);
	}

}
