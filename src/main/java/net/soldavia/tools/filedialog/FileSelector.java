/*
 * Builds and runs a file dialog. The constructor loads the layout, picks a start folder, then sets
 * up the filter spinner, the file list and the buttons in that order. mCurrentLocation is the
 * shared state: clicks on rows, the up entry, the spinner and the new-folder dialog all change or
 * reread it, then rebuild the list through makeList. The save/load button passes control to
 * SaveLoadClickListener, which reads the typed name and the current location back through the
 * public getters and calls the listener.
 */
package net.soldavia.tools.filedialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import net.soldavia.tools.R;

public class FileSelector
{
	private FileListAdapter adapter;
	private ListView mFileListView;
	/**
	 * The folder whose contents are listed. Its path also sets the dialog title and is the base
	 * for every path built from a row or a typed name.
	 */
	private File mCurrentLocation;
	private Spinner mFilterSpinner;
	private Button mSaveLoadButton;
	private Button mNewFolderButton;
	private Button mCancelButton;
	/**
	 * When it is not null, it is written into the name field on show and after each list rebuild.
	 */
	private String presetFilename;
	/**
	 * Absolute path to the folder where the file dialog is opened, e.g. "/sdcard/testFolder"
	 */
	private String presetFolder = null;

	private final Dialog mDialog;

	private Context mContext;

	private FileOperation mOperation = null;

	final int elementLayoutId;

	/**
	 * makeList checks only folderId: when it is 0 the adapter keeps its default drawables, and
	 * fileId and upfolderId are ignored.
	 */
	int folderId = 0;

	int fileId = 0;

	int upfolderId = 0;

	/**
	 * Package-visible so SaveLoadClickListener can deliver the chosen path.
	 */
	final OnHandleFileListener mOnHandleFileListener;

	/**
	 * Sets the preset filename.
	 * @param presetFilename
	 */
	public void setPresetFilename(String presetFilename)
	{
		this.presetFilename = presetFilename;
	}

	/**
	 * Sets the preset folder
	 * @param presetFolder Absolute path to folder e.g. "/sdcard/testFolder"
	 */
	public void setPresetFolder(String presetFolder)
	{
		this.presetFolder = presetFolder;
		// Running the list setup again applies the new folder at once if it is an existing,
		// readable directory; otherwise the current location stays.
		prepareFilesList();
	}

	public  FileSelector(Context context, FileOperation operation, OnHandleFileListener onHandleFileListener, String[] fileFilters)
	{
		// Zero icon ids select the adapter's built-in icons.
		this(R.layout.filedialog, R.layout.spinner_item, 0, 0, 0, context, operation, onHandleFileListener, fileFilters);
	}

	public FileSelector(int layoutId, int elementLayoutId, int folderId, int fileId, int upfolderId, Context context, FileOperation operation, OnHandleFileListener onHandleFileListener, String[] fileFilters)
	{
		mContext = context;
		mOnHandleFileListener = onHandleFileListener;
		this.elementLayoutId = elementLayoutId;
		this.folderId = folderId;		
		this.upfolderId = upfolderId;
		this.fileId = fileId;

		mOperation = operation;

		// Starts in external storage and falls back to the system root directory when that cannot
		// be read.
		File initLocation = Environment.getExternalStorageDirectory();
		if (!initLocation.canRead())
		{
			initLocation = Environment.getRootDirectory();
		}
		mCurrentLocation = initLocation;

		mDialog = new Dialog(context);
		mDialog.setContentView(layoutId);
		mDialog.setTitle(initLocation.getAbsolutePath());

		// Folder mode has no file name to type, so its input and hint are hidden.
		if (operation == FileOperation.FOLDER)
		{
			final EditText etFileName = (EditText) mDialog.findViewById(R.id.fileName);
			etFileName.setVisibility(View.GONE);

			final TextView tvFileNameHint = (TextView) mDialog.findViewById(R.id.fileNameHint);
			tvFileNameHint.setVisibility(View.GONE);
		}
		// Order matters: prepareFilesList reads the spinner's selected filter, so the spinner must
		// be set up first.
		prepareFilterSpinner(fileFilters);
		prepareFilesList();
		setSaveLoadButton(operation);
		setNewFolderButton(operation);
		setCancelButton();	
	}

	private void prepareFilterSpinner(String[] fileFilters)
	{
		mFilterSpinner = (Spinner) mDialog.findViewById(R.id.fileFilter);

		// A null or empty filter array becomes a single, disabled allow-all entry, so the spinner
		// always has a selection.
		if(fileFilters==null||fileFilters.length==0)
		{
			fileFilters = new String[] {FileUtils.FILTER_ALLOW_ALL};
			mFilterSpinner.setEnabled(false);
		}

		ArrayAdapter<String> adapter =  new ArrayAdapter<String>(mContext, this.elementLayoutId, fileFilters);
		mFilterSpinner.setAdapter(adapter);

		AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The item layout's root must be a TextView; its text is the filter passed to
				// makeList.
				String text = ((TextView) view).getText().toString();
				makeList(mCurrentLocation, text);
			}

			public void onNothingSelected(AdapterView<?> parent) {				
			}
		};
		mFilterSpinner.setOnItemSelectedListener(itemSelectedListener);
	}

	private void prepareFilesList()
	{
		mFileListView = (ListView) mDialog.findViewById(R.id.fileList);

		// Override current location with preset folder if one set
		if (this.presetFolder != null)
		{
			File presetDirLocation = new File(this.presetFolder);
			// A preset that fails these checks is ignored without notice, keeping the previous
			// location and title.
			if (presetDirLocation.exists() && presetDirLocation.isDirectory() && presetDirLocation.canRead())
			{
				this.mCurrentLocation = presetDirLocation;
				mDialog.setTitle(presetDirLocation.getAbsolutePath());
			}
		}		

		AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				EditText etFileName = (EditText) mDialog.findViewById(R.id.fileName);
				// Clears any typed name before moving; makeList may then restore the preset name.
				etFileName.setText("");
				// Row id 0 is treated as the up entry. At a root with no parent, the first row is
				// an ordinary entry and is opened the normal way.
				if (id == 0) {
					String parentPath = mCurrentLocation.getParent();
					if (parentPath != null)
					{
						// The filter is read from the displayed spinner view, as in the other
						// refresh paths.
						String text = ((TextView)mFilterSpinner.getSelectedView()).getText().toString();
						mCurrentLocation = new File(parentPath);
						mDialog.setTitle(mCurrentLocation.getAbsolutePath());
						makeList(mCurrentLocation, text);
					}
					else
						onItemSelect(parent, position);
				}
				else
					onItemSelect(parent, position);
			}
		};

		mFileListView.setOnItemClickListener(itemClickListener);

		String fileFilter = mFilterSpinner.getSelectedItem().toString();
		makeList(mCurrentLocation, fileFilter);

	}

	/**
	 * Rebuilds the adapter for the given path. Example with filter ".txt" and children a.txt,
	 * b.png and docs: LOAD or SAVE lists a.txt and docs, and FOLDER lists only docs, because
	 * directories pass every filter and plain files are dropped in folder mode.
	 */
	private void makeList(File path, String fileFilter) {

		ArrayList<FileData> values = new ArrayList<FileData>();

		// 0 = up folder, 1 = folder, 2 = file
		if (path.getParent() != null)
			values.add(new FileData("../", 0));


		// listFiles gives null for unreadable paths or non-directories. In that case only the up
		// entry, if there is one, is shown and nothing is sorted.
		File[] files = path.listFiles();


		if (files != null) {

			ArrayList<FileData> entries = new ArrayList<FileData>();


			for (int i=0;i<files.length;i++) {
				int type = 2;
				File currentFile = files[i];				

				if (FileUtils.accept(currentFile,fileFilter)) {					

					if (files[i].isDirectory())
						type = 1;

					if ((type == 2 && mOperation != FileOperation.FOLDER)
							||type == 1) {
						entries.add(new FileData(files[i].getName(), type));
					}
				}
			}				
			values.addAll(entries);

			// The up entry is sorted together with the other entries by FileData's own ordering.
			Collections.sort(values);	
		}

		// The list is bound only once the list view has been looked up.
		if (mFileListView != null)
		{
			if (folderId == 0)
				adapter = new FileListAdapter(mContext, values);
			else
				adapter = new FileListAdapter(folderId, fileId, upfolderId, mContext, values);
			mFileListView.setAdapter(adapter);
		}

		// Runs after every rebuild, so a preset name survives moving between folders.
		showPresetFilename();
	}

	private void onItemSelect(AdapterView<?> parent, int position)
	{
		FileData o = (FileData)parent.getItemAtPosition(position);
		String newFileName = o.getFileName();

		// The child path is built by joining the current folder and the row's name.
		String strNewLocation = mCurrentLocation.getAbsolutePath() + File.separator + newFileName;

		File file = new File(strNewLocation);	

		// An unreadable entry only shows a toast; the location and the list stay unchanged.
		if (!file.canRead()) {
			Toast.makeText(mContext, "Access denied", Toast.LENGTH_SHORT).show();						
		}

		else 
		{
			if (file.isDirectory()) {
				mCurrentLocation = file;
				mDialog.setTitle(mCurrentLocation.getAbsolutePath());
				String fileFilter =((TextView)mFilterSpinner.getSelectedView()).getText().toString();
				makeList(mCurrentLocation, fileFilter);
			}
			else
				if (file.isFile()) {					
					EditText etFileName = (EditText) mDialog.findViewById(R.id.fileName);
					etFileName.setText(newFileName);
				}
		}
	}

	private void	setSaveLoadButton(FileOperation operation)
	{
		mSaveLoadButton = (Button) mDialog.findViewById(R.id.fileSaveLoad);

		switch (operation)
		{
		case SAVE:
			mSaveLoadButton.setText(R.string.saveButtonText);
			break;
		case LOAD:
			mSaveLoadButton.setText(R.string.loadButtonText);
			break;
		case FOLDER:
			mSaveLoadButton.setText(R.string.chooseFolder);
			break;
		}	

		// The listener keeps this selector so it can read back the typed name and the location
		// when clicked.
		View.OnClickListener onClickListener = new SaveLoadClickListener(operation, this, mContext);
		mSaveLoadButton.setOnClickListener(onClickListener);
	}
	
	private void setNewFolderButton(FileOperation operation)
	{
		mNewFolderButton = (Button) mDialog.findViewById(R.id.newFolder);
		View.OnClickListener onClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View view) {
				openNewFolderDialog();
			}
		};
		
		// Load mode hides the button and gives it no listener.
		switch (operation)
		{
		case SAVE:
			mNewFolderButton.setVisibility(View.VISIBLE);
			mNewFolderButton.setOnClickListener(onClickListener);
			break;
		case LOAD:
			mNewFolderButton.setVisibility(View.GONE);
			break;
		case FOLDER:
			mNewFolderButton.setVisibility(View.VISIBLE);
			mNewFolderButton.setOnClickListener(onClickListener);
			break;
		}		
	}

	private void openNewFolderDialog()
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);

		dialog.setTitle(R.string.newFolderButtonText);
		dialog.setMessage(R.string.newFolderDialogMessage);

		final EditText fileNameInput = new EditText(mContext);	

		dialog.setView(fileNameInput);

		dialog.setPositiveButton(R.string.createButtonText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {				

				// The typed text is joined to the current folder as a single child name.
				String foldername = mCurrentLocation.getAbsolutePath()+File.separator+fileNameInput.getText().toString();

				File newFolder = new File(foldername);
				// mkdir creates only one level. It returns false when the folder already exists,
				// its parent is missing or it cannot be created there.
				if (newFolder.mkdir())
				{
					Toast toast = Toast.makeText(mContext, R.string.folderCreationOk, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();

				}
				else
				{
					Toast toast = Toast.makeText(mContext, R.string.folderCreationError, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);					
					toast.show();
				}

				// The list is rebuilt whether or not the folder was created.
				String fileFilter = ((TextView) mFilterSpinner.getSelectedView()).getText().toString();
				makeList(mCurrentLocation, fileFilter);				
			}
		});
		dialog.show();
	}

	private void setCancelButton()
	{
		mCancelButton = (Button) mDialog.findViewById(R.id.fileCancel);	

		View.OnClickListener onClickListener=new View.OnClickListener() {			
			public void onClick(View view) {
				// Cancelling closes the dialog without calling the file listener.
				mDialog.cancel();			
			}
		};
		mCancelButton.setOnClickListener(onClickListener);
	}

	public String getSelectedFileName() {
		// Returns the field's text even in folder mode, where the field is hidden.
		EditText editText = (EditText) mDialog.findViewById(R.id.fileName);	
		return editText.getText().toString();	
	}

	public File getCurrentLocation() {
		return mCurrentLocation;
	}

	public void show() {
		// The preset name is applied again right before showing and replaces any text left in the
		// field.
		showPresetFilename();
		mDialog.show();
	}

	public void showPresetFilename()
	{
		if (this.presetFilename != null)
		{
			EditText editText = (EditText) mDialog.findViewById(R.id.fileName);
			editText.setText(this.presetFilename);
		}
	}

	public void dismiss() {
		mDialog.dismiss();
	}
}
