/*
 * Picks the toolbar pen button icon from the draw view's current form mode and pen style.
 */
package net.soldavia.noteshare.helper;

import android.content.Context;
import android.widget.ImageButton;

import net.soldavia.noteshare.R;
import net.soldavia.scribmasterlib.DrawView;
import net.soldavia.scribmasterlib.DrawingConstants;
import net.soldavia.scribmasterlib.primitives.PenStyle;

public class PenButtonStateHelper {

	public static void visualizePenButtonState(Context context,ImageButton penButton, DrawView drawView) {
		
		PenStyle ps = drawView.getPenStyle();
		penButton.setImageResource(findRessourceIdForFormMode(drawView.getFormMode(),ps));
		
		
			
	}



	/**
	 * Checks run in order: pipette wins first, then erase pen style wins over any other mode, then
	 * the mode switch decides. For example, FILL with ERASE shows the eraser icon, and FREEHAND
	 * with DRAW falls through to the pen icon.
	 */
	public static int findRessourceIdForFormMode(DrawingConstants.FormMode formMode, PenStyle ps) {
		if (formMode.equals(DrawingConstants.FormMode.PIPETTE)) return(R.drawable.hud_picker);
		if (ps.equals(PenStyle.ERASE)) return(R.drawable.hud_eraser);
		switch (formMode) {
		case SELECTION: return(R.drawable.hud_select);
		case FILL: return(R.drawable.hud_fill);
		case TEXT: return (R.drawable.hud_text);

		default: return (R.drawable.hud_pen);
		}
		
	}
	
	

}
