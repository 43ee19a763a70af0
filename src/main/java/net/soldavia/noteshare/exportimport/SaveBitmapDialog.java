/*
 * Builds a dialog that asks for a file name, an export resolution and a format, and passes the
 * choices to a SaveBitmapCallback when OK is pressed. Resolution choices are radio buttons added
 * at runtime from the given strings, and the one equal to defaultResolution is preselected. The
 * constructor builds the whole dialog; show only displays it.
 */
package net.soldavia.noteshare.exportimport;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.afollestad.materialdialogs.MaterialDialog;

import net.soldavia.noteshare.R;
import net.soldavia.tools.IdGenerator;

public class SaveBitmapDialog {
	
	private Context context;
	private MaterialDialog saveDialog;
	public static final String SUGGESTED_FILENAME="scribmaster";
	private RadioGroup radioGroup;

	public SaveBitmapDialog(Context context,
			String[] strings,
			final String defaultResolution,
			final SaveBitmapCallback callback) {
    	this.context=context;		
    	
		MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
		LayoutInflater factory = LayoutInflater.from(context);
		final View view = factory.inflate( R.layout.save_bitmap, null); 
		radioGroup=(RadioGroup)view.findViewById(R.id.radiogroup);
		
		int id=0;
		// Once the default button has been added, id is nonzero and check runs on every later pass
		// with the same id. If no string equals defaultResolution, no button starts checked.
		for (String res : strings){
			RadioButton rb=new RadioButton(context);
			rb.setText(res);
			// These buttons are not in the layout, so each gets a generated id; RadioGroup tracks
			// the checked button by id.
			rb.setId(IdGenerator.generateViewId());
			if (res.equals(defaultResolution)){
				id=rb.getId();
			}
			radioGroup.addView(rb);
			if (id!=0){
				radioGroup.check(id);
			}
		}
        builder.customView(view, false);
        builder.title(R.string.export_title);
        builder.positiveText(context.getString(R.string.ok));
        builder.negativeText(context.getString(R.string.cancel));
        // The dialog closes itself after any button press.
        builder.autoDismiss(true);
        final RadioButton button = (RadioButton) view.findViewById(radioGroup.getCheckedRadioButtonId());
        final RadioButton pngButton = (RadioButton) view.findViewById(R.id.radioPng);
        final EditText editText=(EditText)view.findViewById(R.id.editFilename);
        editText.setText(SUGGESTED_FILENAME);
        
        MaterialDialog.ButtonCallback localCallback=new MaterialDialog.ButtonCallback() {		
			@Override
			public void onPositive(MaterialDialog dialog) {
				// Reads the button checked at click time, so a changed choice counts; the
				// resolution is passed as the button's label text, e.g. "500x300".
				RadioButton checkedButton = (RadioButton) view
						.findViewById(radioGroup.getCheckedRadioButtonId());
				String filename = editText.getText().toString();
				String resolution = checkedButton.getText().toString();
				// saveAsPng is true only when the layout's PNG radio button is checked.
				callback.callback(filename, resolution, pngButton.isChecked());
				super.onPositive(dialog);
			}

			@Override
			public void onNegative(MaterialDialog dialog) {
				super.onNegative(dialog);
			}

			@Override
			public void onNeutral(MaterialDialog dialog) {
				super.onNeutral(dialog);
			}
        
        };
        
        builder.callback(localCallback);
        saveDialog = builder.build();
        // Keeps the soft keyboard hidden when the dialog opens, even though it contains a text
        // field.
        saveDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}
	
	public void show(){
		saveDialog.show();
	}

	/**
	 * Receives the entered file name, the chosen resolution label and the format flag.
	 */
	public interface SaveBitmapCallback{
		public void callback(String filename,final String selectedResolution, boolean saveAsPng);
	}
}
