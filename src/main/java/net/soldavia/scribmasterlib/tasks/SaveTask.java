/*
 * AsyncTask that holds a bitmap, a target file name and a thumbnail size, together with a listener
 * whose finished callback receives a Throwable.
 */
package net.soldavia.scribmasterlib.tasks;

import android.graphics.Bitmap;
import android.os.AsyncTask;

public class SaveTask extends AsyncTask<Void, Void, Void> {
	OnFinishedListener listener;
	Bitmap bitmap;
	String filename;
	int thumbSize;
	
	public SaveTask(OnFinishedListener listener, Bitmap bitmap, String filename, int thumbsize) {
		super();
		this.listener = listener;
		this.filename=filename;
		this.bitmap =bitmap;
		this.thumbSize = thumbsize;
	}
	

	@Override
	protected Void doInBackground(Void... params) {
		return null;
	}

	public interface OnFinishedListener {
		void finished(Throwable t);
	}

}
