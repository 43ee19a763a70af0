/*
 * Supplies rows for the file list. Each position of the given list becomes a new view that shows
 * the entry's name and an icon picked by its type code. Icon resources default to built-in
 * drawables. The four-argument constructor or the setters can replace them before the list
 * redraws.
 */
package net.soldavia.tools.filedialog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import net.soldavia.tools.R;

public class FileListAdapter extends BaseAdapter {

	private final ArrayList<FileData> mFileDataArray;
	private final Context mContext;
	
	private int upFolder = R.drawable.up_folder;
	private int folder= R.drawable.folder;
	private int file = R.drawable.file;

	public FileListAdapter(int folder, int file, int upfolder, Context context, List<FileData> aFileDataArray)
	{
		// The list is cast, so callers must pass an ArrayList. It is kept by reference, so later
		// changes to it show in the rows.
		mFileDataArray = (ArrayList<FileData>)aFileDataArray;
		mContext = context;
		this.folder = folder;
		this.file = file;
		this.upFolder = upfolder;
	}
	
	public FileListAdapter(Context context, List<FileData> aFileDataArray)
	{
		mFileDataArray = (ArrayList<FileData>)aFileDataArray;		
		mContext = context;
	}
	
	public int getUpFolder() {
		return upFolder;
	}

	public void setUpFolder(int upFolder) {
		this.upFolder = upFolder;
	}

	public int getFolder() {
		return folder;
	}

	public void setFolder(int folder) {
		this.folder = folder;
	}

	public int getFile() {
		return file;
	}

	public void setFile(int file) {
		this.file = file;
	}
	
	public int getCount() {
		return mFileDataArray.size();
	}

	public Object getItem(int position) {
		return mFileDataArray.get(position);
	}

	public long getItemId(int position) {
		// The id equals the position, so the selector's click handler sees id 0 for the first row.
		return position;
	}	

	public View getView(int position, View convertView, ViewGroup parent) {
		FileData data = mFileDataArray.get(position);
		
		TextViewWithImage lbl = new TextViewWithImage(mContext);		
		lbl.setText(data.getFileName());		
		// A type code outside 0 to 2 leaves -1 as the icon id.
		int iconResourceId = -1;
		switch(data.getFileType())
		{
		case 0: // up folder
			iconResourceId = upFolder;			
			break;
		case 1: // folder
			iconResourceId = folder;			
			break;
		case 2: // file
			iconResourceId = file;			
			break;
		}
		lbl.setImageResource(iconResourceId);		
		return lbl;
	}	
}
