/*
 * Handles the confirm button. It checks the typed name, builds the target path from the selector's
 * current location and tests it against the mode's rules. On failure it shows an error toast and
 * leaves the dialog open. On success it passes the path to the listener and dismisses the dialog.
 */
package net.soldavia.tools.filedialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import java.io.File;

import net.soldavia.tools.R;

public class SaveLoadClickListener implements View.OnClickListener
{
	
	private final FileOperation mOperation;

	private final FileSelector mFileSelector;

	private final Context mContext;

	public SaveLoadClickListener(FileOperation operation, FileSelector fileSelector, Context context)
	{
		mOperation = operation;
		mFileSelector = fileSelector;
		mContext = context;
	}

	public void onClick(View view) {

		String fileName = mFileSelector.getSelectedFileName();
		if (!checkFileName (fileName))
			return;

		String strFilePath =
			mFileSelector.getCurrentLocation().getAbsolutePath() + File.separator + fileName;
		File file = new File(strFilePath);

		// 0 means no error; any nonzero string resource is shown as a toast.
		int errorResource=0;
		switch(mOperation)
		{
		case SAVE:			
				// A file that does not exist yet passes; only an existing file that cannot be
				// written is refused.
				if (file.exists())
				{
					if(!file.canWrite())
						errorResource = R.string.cannotSaveFileMessage;						
				}
				break;
		case LOAD:
			if(!file.exists()) {							
				errorResource = R.string.missingFile;
			}
			else if(!file.canRead()) {
				errorResource = R.string.accessDenied;					
			}
			break;
		case FOLDER:
		{
			// Folder mode ignores the typed name and returns the current folder itself, which must
			// exist and be writable.
			strFilePath =
				mFileSelector.getCurrentLocation().getAbsolutePath();
			File folder = new File(strFilePath);
			if(!folder.exists()||!folder.canWrite())
					errorResource = R.string.accessDenied;					
			break;
		}
		}

		if(errorResource!=0) {
			Toast toast = Toast.makeText(mContext, errorResource, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);					
			toast.show();
		}
		else {
			mFileSelector.mOnHandleFileListener.handleFile(strFilePath);
			mFileSelector.dismiss();
		}
	}

	boolean checkFileName(String fileName)
	{
		// Folder mode skips this check because its name field is hidden.
		if (mOperation != FileOperation.FOLDER &&fileName.length()==0) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
			dialog.setTitle(R.string.information);
			dialog.setMessage(R.string.fileNameFirstMessage);			
			dialog.setNeutralButton(R.string.okButtonText, null);
			dialog.show();
			return false;
		}
		return true;
	}
}
