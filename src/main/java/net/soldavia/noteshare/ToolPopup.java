/*
 * A popup of drawing-tool controls bound to a DrawView: a pen-type list, a stroke-width slider
 * that steps through a fixed size table, radio buttons for form mode, and smoothing and symmetry
 * checkboxes. init inflates the layout, wires listeners that write each change straight into the
 * DrawView, and ends with refreshGui. Most handlers then call refreshGui, which reads the DrawView
 * back so the widgets mirror its paint, form mode and filter lists instead of keeping their own
 * copy. Pen choices and smoothing are also recorded in LastPenSettings, and the ToolListener is
 * told about form resets and pen changes.
 */
package net.soldavia.noteshare;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.gc.materialdesign.views.Slider;

import java.util.ArrayList;
import java.util.List;

import net.soldavia.noteshare.helper.LastPenSettings;
import net.soldavia.scribmasterlib.DrawView;
import net.soldavia.scribmasterlib.DrawingConstants;
import net.soldavia.scribmasterlib.filter.SmoothFilter;
import net.soldavia.scribmasterlib.filter.SymmetryFilter;
import net.soldavia.scribmasterlib.primitives.PenStyle;
import net.soldavia.scribmasterlib.primitives.SMPaint;
import net.soldavia.tools.ImageHelper;
import net.soldavia.tools.widgets.BetterPopupWindow;

public class ToolPopup extends BetterPopupWindow {
	/**
	 * Slider positions are indexes into this table, so position 7 means width 8 and position 13
	 * means width 40; widths between entries have no slider position.
	 */
	public static int[] sizes = {0,1,2,3,4,5,6,8,10,12,15,20,25,40};
	
	/**
	 * onResetFormModeVisualization is called before a form button or pen item is applied; onChange
	 * gets the smoothing checkbox state after a pen item is picked.
	 */
	public interface ToolListener{
		void onResetFormModeVisualization();
		void onChange(boolean smoothMode);
	}
	
	protected ToolListener toolListener;
	
	protected LastPenSettings lastPenSettings;
	
	protected ViewGroup root;
	protected TextView widthValue;
	protected View widthGroup=null;
	protected View penGroup=null;
	protected View optionsGroup=null;
	protected View formGroup=null;
	protected Button penTypeButton;
	protected Slider strokeWidthBar;
	protected ImageButton penButton;
	protected int strokeWidth=5;
	protected CheckBox smoothCheckBox;
	protected CheckBox symmetryCheckBox;
	
	protected PenPreviewView previewView;
	protected PenPreviewView penView=null;
	protected float strokeWidthFactor = 1;

	String[] penNames;
	String[] penIcons;

	String[] penModeNames;
	String[] penModeIcons;

	protected ListView penTypeContainer=null;
	RadioButton freehandFormButton;
	RadioButton ellipseFormButton;
	RadioButton rectFormButton;
	RadioButton lineFormButton;

	protected SeekBar.OnSeekBarChangeListener seekListener;

	protected DrawView drawView;

	protected View.OnClickListener clickListener;

	protected Context context;

	/**
	 * super(anchor) must come first because init reads anchor, and the fields must be set before
	 * init because its listeners and the final refreshGui use drawView and lastPenSettings.
	 */
	public ToolPopup(DrawView drawView, View anchor, ImageButton penButton, ToolListener toolListener, LastPenSettings lastPenSettings) {
		super(anchor);
		this.drawView=drawView;
		this.toolListener=toolListener;
		this.penButton=penButton;
		this.lastPenSettings=lastPenSettings;
		init();
		
	}
	/**
	 * Only the checkbox changes; setChecked does not fire the click listener, so the DrawView
	 * filters are left as they are.
	 */
	public void setSmooth(boolean smooth) {
		if (smoothCheckBox!=null){
			smoothCheckBox.setChecked(smooth);
		}
	}

	/**
	 * Linear search for an exact match, so size 15 gives 10. A size not in the table, such as 7,
	 * falls through to sizes[0], which is 0 and therefore the first slider position.
	 */
	public static int getProgressForSize(int size) {
		for (int i=0;i<sizes.length;i++){
			if (sizes[i]==size){
				return i;
			}
		}
		return sizes[0];
	}
	
	/**
	 * There is no bounds check; progress must lie in 0..sizes.length-1, the range set by setMax in
	 * init.
	 */
	public static int getSizeForProgress(int progress) {
		return sizes[progress];
	}
	
	/**
	 * Listeners are attached before smoothCheckBox is looked up; the pen item listener only reads
	 * it later, at click time, by which point init has assigned it.
	 */
	protected void init() {
		context=anchor.getContext();
		LayoutInflater inflater =
				(LayoutInflater) anchor.getContext(). getSystemService (Context. LAYOUT_INFLATER_SERVICE );
		root = (ViewGroup) inflater.inflate (R.layout.tools, null);
		widthValue=(TextView) root.findViewById(R.id.widthValue);
		widthGroup=root.findViewById(R.id.widthGroup);
		penGroup=root.findViewById(R.id.penGroup);
		optionsGroup=root.findViewById(R.id.optionsGroup);
		formGroup=root.findViewById(R.id.formsLayoutGroup);
		strokeWidthBar=(Slider) root.findViewById(R.id.strokeWidthBar);
		freehandFormButton=(RadioButton) root.findViewById(R.id.freehandButton);
		lineFormButton=(RadioButton) root.findViewById(R.id.lineButton);
		rectFormButton=(RadioButton) root.findViewById(R.id.rectangleButton);
		ellipseFormButton=(RadioButton) root.findViewById(R.id.ellipseButton);
		penView=(PenPreviewView) root.findViewById(R.id.penView);
		
		// Tapping the preview resets to the default outlined paint, no fill, freehand and no
		// post-processing filters. refreshGui then unchecks smoothing because the filter list is
		// empty.
		penView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ToolPopup.this.drawView.getConfig().setNoOutline(false);
				ToolPopup.this.drawView.setPaint(SMPaint.getDefaultPaint(context));
				ToolPopup.this.drawView.getPaintBucket().setFillPaint(null);
				ToolPopup.this.drawView.setFormMode(DrawingConstants.FormMode.FREEHAND);
				ToolPopup.this.drawView.resetPostProcessingFilters();
				refreshGui();
				
			}
		});
		
		// The label follows the slider even without a paint; the width goes into the live paint,
		// and refreshGui then sets the slider back from that paint.
		strokeWidthBar.setOnValueChangedListener(new Slider.OnValueChangedListener() {
			
			@Override
			public void onValueChanged(int value) {
				widthValue.setText(Integer.toString(getSizeForProgress(value)));
				if (drawView!=null){
					if (drawView.getPaint()!=null){
						drawView.getPaint().setStrokeWidth(getSizeForProgress(value));
						refreshGui();
					}
				}
				
			}
		});

		// Shared by all four radio buttons and dispatched on view id. The three shape modes first
		// call restorePaint when the eraser is active, while freehand keeps the eraser.
		View.OnClickListener formButtonListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toolListener.onResetFormModeVisualization();
	            switch (v.getId()){
				case R.id.freehandButton:
	            	drawView.setFormMode(DrawingConstants.FormMode.FREEHAND);
					break;
				case R.id.lineButton:
					if (drawView.getPenStyle().equals(PenStyle.ERASE)){
						drawView.restorePaint();
					}
	            	drawView.setFormMode(DrawingConstants.FormMode.LINE);
					break;
				case R.id.rectangleButton:
					if (drawView.getPenStyle().equals(PenStyle.ERASE)){
						drawView.restorePaint();
					}
	            	drawView.setFormMode(DrawingConstants.FormMode.RECTANGLE);
					break;
				case R.id.ellipseButton:
					if (drawView.getPenStyle().equals(PenStyle.ERASE)){
						drawView.restorePaint();
					}
	            	drawView.setFormMode(DrawingConstants.FormMode.OVAL);
					break;
	            }
	            refreshGui();
			}
		};
		freehandFormButton.setOnClickListener(formButtonListener);
		lineFormButton.setOnClickListener(formButtonListener);
        rectFormButton.setOnClickListener(formButtonListener);
		ellipseFormButton.setOnClickListener(formButtonListener);
		List<String> sizeList = new ArrayList<String>();
		for (int i=0;i<sizes.length;i++){
			sizeList.add(Integer.toString(sizes[i]));
		}
		// Caps the slider at the last table index, 13, so every position maps into sizes.
		strokeWidthBar.setMax(sizes.length-1);

		penTypeButton = (Button)root.findViewById(R.id.penButton);

        Resources res = context.getResources();
		// The four arrays are read by list position; positions in penNames and penIcons must match
		// the switch in onItemClick and findPenStyleId.
		penNames=res.getStringArray(R.array.penArray);
		penIcons=res.getStringArray(R.array.penIconArray);
		penModeNames=res.getStringArray(R.array.penModeNameArray);
		penModeIcons=res.getStringArray(R.array.penModeIconArray);
		PenSpinnerAdapter penAdapter = new PenSpinnerAdapter(context, R.layout.penspinnerrow, penNames, penIcons);
		penTypeContainer=(ListView)root.findViewById(R.id.penTypeContainer);
		penTypeContainer.setAdapter(penAdapter);

		// Opening the list hides the width, options and form groups and shows an up arrow with a
		// prompt; closing restores the button text and icon through refreshPenStyle and the groups
		// through checkGuiVisibility.
		penTypeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (penTypeContainer.getVisibility()==View.VISIBLE){
					penTypeContainer.setVisibility(View.GONE);
					refreshPenStyle();
					checkGuiVisibility();
				} else {
					penTypeContainer.setVisibility(View.VISIBLE);
					int pos = findPenStyleId();
					int penIcon = findImageResourceFromArray(penIcons, pos);
					setListButtonDrawables(penTypeButton, penIcon, R.drawable.hud_arrow_up, context.getString(R.string.choosePen));
					widthGroup.setVisibility(View.GONE);
					optionsGroup.setVisibility(View.GONE);
					formGroup.setVisibility(View.GONE);
				}
			}
		});
		// Any pick first leaves filled mode, clearing the fill paint and the no-outline flag.
		// Position 8 then turns it back on, using the current paint as the fill, so picking 8
		// while already filled ends up filled again.
		penTypeContainer.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				PenStyle penStyle=PenStyle.DRAW;
				toolListener.onResetFormModeVisualization();
				if (drawView.getConfig().isNoOutline()){					
					drawView.getPaintBucket().setFillPaint(null);
					drawView.getConfig().setNoOutline(false);
					drawView.useFillPaint(false);
				}
				switch (pos){
				case 0:
					penStyle=PenStyle.DRAW;
					break;
				case 1:
					penStyle=PenStyle.EMBOSS;
					break;
				case 2:
					penStyle=PenStyle.BLUR;
					break;
				case 3: //speed calibration
					penStyle=PenStyle.DRAW_SPEEDCAL;
					break;
				case 4: //pressure dependent
					penStyle=PenStyle.DRAW_PRESSURE;
					break;
				case 5: //speed dependent
					penStyle=PenStyle.DRAW_SPEED;
					break;
				case 6: //wet brush
					penStyle=PenStyle.DRAW_WETBRUSH;
					break;
				case 7: //pencil
					penStyle=PenStyle.DRAW_PENCIL;
					break;
				case 8: //filled material
					penStyle=PenStyle.DRAW;
					drawView.setPenStyle(penStyle);
					drawView.getPaintBucket().setFillPaint(drawView.getPaint());
					drawView.useFillPaint(true);
					drawView.getConfig().setNoOutline(true);
					break;
				}
				
				// Position 8 stores plain DRAW; filled mode is kept only in the DrawView config,
				// where findPenStyleId finds it.
				lastPenSettings.setPenStyle(penStyle);
				drawView.setPenStyle(penStyle);
				toolListener.onChange(smoothCheckBox.isChecked());
				// refreshGui also hides the list through checkGuiVisibility.
				refreshGui();
			}});
		clickListener= new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The smoothing choice is remembered only for freehand drawing with a non-eraser
				// pen, but checkSmoothing applies it in every mode.
				switch (v.getId()){
				case R.id.smoothCheckBox:
					if (drawView.getFormMode() == DrawingConstants.FormMode.FREEHAND && ! drawView.getPenStyle().equals(PenStyle.ERASE)){
						lastPenSettings.setSmooth(smoothCheckBox.isChecked());
					}
					
					checkSmoothing();					
					break;
				case R.id.symmetryCheckBox:
					// Resetting first keeps at most one SymmetryFilter; unchecking removes every
					// movement filter.
					if (symmetryCheckBox.isChecked()){
						drawView.resetMovementFilter();
						drawView.addMovementFilter(new SymmetryFilter());
					} else {
						drawView.resetMovementFilter();
					}
				}
			}
		};
		smoothCheckBox=(CheckBox) root.findViewById(R.id.smoothCheckBox);
		smoothCheckBox.setOnClickListener(clickListener);
		symmetryCheckBox=(CheckBox) root.findViewById(R.id.symmetryCheckBox);
		symmetryCheckBox.setOnClickListener(clickListener);
		setupPenPreview();
		setContentView(root);
		refreshGui();
	}
	
	/**
	 * Any post-processing filter counts as smoothing, so a second SmoothFilter is only added to an
	 * empty list; unchecking removes all post-processing filters, not just the SmoothFilter.
	 */
	private void checkSmoothing() {
		if (smoothCheckBox.isChecked()){
			if (drawView.getPostProcessingFilter().size()==0){
				SmoothFilter smooth = new SmoothFilter();
				drawView.addPostProcessingFilter(smooth);
			}
			
		} else {
			drawView.resetPostProcessingFilters();
		}
		
	}

	/**
	 * Like tapping the preview, but it also unchecks the smoothing box and leaves the no-outline
	 * flag in the config as it is.
	 */
	public void resetPen(View v) {
		drawView.setPaint(SMPaint.getDefaultPaint(context));
		drawView.getPaintBucket().setFillPaint(null);
		drawView.setFormMode(DrawingConstants.FormMode.FREEHAND);
		drawView.resetPostProcessingFilters();
		setSmooth(false);
		refreshGui();
	}
	/**
	 * Recurses through the whole subtree, because disabling a group alone does not disable its
	 * children.
	 */
	private void enableDisableView(View view, boolean enabled) {
	    view.setEnabled(enabled);
	    if ( view instanceof ViewGroup ) {
	        ViewGroup group = (ViewGroup)view;

	        for ( int idx = 0 ; idx < group.getChildCount() ; idx++ ) {
	            enableDisableView(group.getChildAt(idx), enabled);
	        }
	    }
	}
	/**
	 * checkGuiVisibility runs first because it sets whether penGroup is enabled, which
	 * refreshPenWidth copies onto widthGroup.
	 */
	public void refreshGui(){
		checkGuiVisibility();
		refreshPenStyle();
		refreshPenMode();
		refreshPenWidth();
		refreshPenPreview();
	}

	/**
	 * Everything is made visible first, then hidden or disabled by form mode: fill, text and
	 * selection disable pen and width and hide options; shapes hide smoothing; freehand and any
	 * other mode hide symmetry.
	 */
	public void checkGuiVisibility() {
		penTypeContainer.setVisibility(View.GONE);
		widthGroup.setVisibility(View.VISIBLE);
		optionsGroup.setVisibility(View.VISIBLE);
		formGroup.setVisibility(View.VISIBLE);	
		smoothCheckBox.setVisibility(View.VISIBLE);
		symmetryCheckBox.setVisibility(View.VISIBLE);

		switch (drawView.getFormMode()){
		case FILL:
		case TEXT:
		case SELECTION:
			enableDisableView(penGroup, false);
			enableDisableView(widthGroup, false);
			optionsGroup.setVisibility(View.GONE);
			break;
		case OVAL:
		case LINE:
		case RECTANGLE:
			enableDisableView(penGroup, true);
			enableDisableView(widthGroup, true);
			smoothCheckBox.setVisibility(View.GONE);
			break;
		default:
			enableDisableView(penGroup, true);
			enableDisableView(widthGroup, true);
			enableDisableView(optionsGroup, true);
			symmetryCheckBox.setVisibility(View.GONE);
			break;
		}

		// The same checkbox stands for a 90-degree constraint in line mode and for symmetry
		// elsewhere.
		if (drawView.getFormMode()==DrawingConstants.FormMode.LINE){
			symmetryCheckBox.setText(R.string.ninetyDegrees);
		} else {
			symmetryCheckBox.setText(R.string.symmetrical);
		}
		
		// Both checkbox states come from whether the DrawView filter lists are non-empty, not from
		// what filters they hold.
		if (drawView.getMovementFilter().size()>0){
			symmetryCheckBox.setChecked(true);
		} else {
			symmetryCheckBox.setChecked(false);
		}
		if (drawView.getPostProcessingFilter().size()>0){
			smoothCheckBox.setChecked(true);
		} else {
			smoothCheckBox.setChecked(false);
		}
	}

	/**
	 * The float width is cut to an int, so 12.7 shows as 12 with slider position 9; a width
	 * outside the table shows its real number while the slider sits at position 0.
	 */
	public void refreshPenWidth(){
		if (drawView.getPaint()!=null){
			enableDisableView(widthGroup, penGroup.isEnabled());
			float strokeWidth=drawView.getPaint().getStrokeWidth();
			strokeWidthBar.setValue(getProgressForSize((int)strokeWidth));
			widthValue.setText(Integer.toString((int)strokeWidth));
		} else {
			enableDisableView(widthGroup, false);
		}

	}

	public void setStrokeWidthFactor(float strokeWidthFactor) {
		this.strokeWidthFactor = strokeWidthFactor;
	}

	/**
	 * Fill, text and selection modes match no case, so the last checked radio button stays
	 * checked.
	 */
	public void refreshPenMode(){
		switch (drawView.getFormMode()){
		case LINE:
			lineFormButton.setChecked(true);
			break;
		case RECTANGLE:
			rectFormButton.setChecked(true);
			break;
		case OVAL:
			ellipseFormButton.setChecked(true);
			break;
		case FREEHAND:
			freehandFormButton.setChecked(true);
			break;
		}
	}


	/**
	 * Resolves the drawable by name inside the app package; getIdentifier returns 0 when no
	 * drawable has that name.
	 */
	public int findImageResourceFromArray(String[] iconNameArray, int pos){
		String drawable = "drawable/" + iconNameArray[pos];
		return context.getResources().getIdentifier(drawable, null, context.getPackageName());
	}

	/**
	 * Inverse of the mapping in onItemClick: DRAW with no outline is position 8, the filled pen.
	 * Styles with no case, such as ERASE, fall back to 0.
	 */
	public int findPenStyleId() {
		PenStyle penStyle=drawView.getPenStyle();
		int pos=0;
		switch (penStyle){
		case DRAW:
			if (drawView.getConfig().isNoOutline()){
				pos=8;
			} else {
				pos=0;
			}
			break;
		case EMBOSS:
			pos=1;
			break;
		case BLUR:
			pos=2;
			break;
		case DRAW_SPEEDCAL:
			pos=3;
			break;
		case DRAW_PRESSURE:
			pos=4;
			break;
		case DRAW_SPEED:
			pos=5;
			break;
		case DRAW_WETBRUSH:
			pos=6;
			break;
		case DRAW_PENCIL:
			pos=7;
			break;
		}
		return pos;
	}
	/**
	 * Shows the current pen icon and name with a down arrow, marking the list as closed.
	 */
	public void refreshPenStyle(){
		penTypeButton.setVisibility(View.VISIBLE);
		int pos = findPenStyleId();
		if (pos!=-1){
			int penIcon = findImageResourceFromArray(penIcons, pos);
			setListButtonDrawables(penTypeButton, penIcon, R.drawable.hud_arrow_down, penNames[pos]);
		}
	}
	
	/**
	 * setCompoundDrawables draws nothing for drawables without bounds, so each one is sized to its
	 * intrinsic size first.
	 */
	protected void setListButtonDrawables(Button button, int leftDrawable, int rightDrawable, String text){
		Drawable icon = context.getResources().getDrawable(leftDrawable);
		icon.setBounds( 0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight() );

		Drawable arrow = context.getResources().getDrawable(rightDrawable);
		arrow.setBounds( 0, 0, arrow.getIntrinsicWidth(), arrow.getIntrinsicHeight() );
		button.setCompoundDrawables( icon, null, arrow, null );
		button.setText(text);
	}

	/**
	 * The preview gets its background from ImageHelper.getTransparentLookingDrawable, and the pen
	 * is drawn only when there is a DrawView.
	 */
	public void setupPenPreview() {
		Drawable transparentDrawable=ImageHelper.getTransparentLookingDrawable(context);
		penView.setBackgroundDrawable(transparentDrawable);
		if (drawView!=null){
			refreshPenPreview();
		}

	}

	/**
	 * The preview draws with the DrawView's own paint object. The stroke width is pushed only in
	 * filled mode, and a stale preview fill is cleared only when the DrawView has no fill paint;
	 * invalidate forces the redraw.
	 */
	public void refreshPenPreview() {
		SMPaint paint=drawView.getPaint();
		penView.setPaint(paint);
		if (drawView.getConfig().isNoOutline() && paint!=null){
			penView.setStrokeWidth(paint.getStrokeWidth());
		}
		if (drawView.getPaintBucket().getFillPaint() == null){
			penView.setFillPaint(null);
		}
		penView.invalidate();
	}

}
