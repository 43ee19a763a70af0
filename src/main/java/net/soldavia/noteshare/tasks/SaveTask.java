/*
 * Saves a drawing bitmap to the gallery on a background thread under a temporary name made from
 * the current time in milliseconds. On the UI thread it then moves the image and its thumbnail to
 * the names for filenameprefix, replacing existing ones. On failure the temporary files are
 * removed instead. The listener is told the outcome in both cases, and also when the task is
 * cancelled.
 */
package net.soldavia.noteshare.tasks;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.util.Calendar;

import net.soldavia.noteshare.exportimport.ExportComponent;
import net.soldavia.scribmasterlib.DrawView;

public class SaveTask extends AsyncTask<Void, Void, Void> {

    public static final String TAG = "SaveTask";
    Bitmap bitmap;
    String filenameprefix;
    OnFinishedListener listener;
    Throwable error = null;
    ExportComponent exportComponent;
    DrawView drawView;
    int thumbsize;
    String temporaryFilename;
    boolean success;
    boolean checkForExistence;


    public SaveTask(OnFinishedListener listener, Bitmap bitmap, String filenameprefix, int thumbsize, ExportComponent exportComponent, DrawView drawView)
    {
        this.listener = listener;
        this.filenameprefix = filenameprefix;
        this.bitmap = bitmap;
        this.thumbsize = thumbsize;
        this.exportComponent = exportComponent;
        this.drawView = drawView;
        // The timestamp name keeps a partial save away from the file under the real name until the
        // save has succeeded.
        this.temporaryFilename = Long.toString(Calendar.getInstance().getTimeInMillis());
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        Log.i(TAG, "save task cancelled for " + filenameprefix);
        // On cancellation the listener gets cancelled true, with whatever error doInBackground
        // stored, possibly null.
        listener.finished(error, true);
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            exportComponent.saveToSMGallery(bitmap, temporaryFilename, thumbsize);
            success = true;
        } catch (Throwable t) {
            error = t;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        File filetemp =new File(exportComponent.getCompleteSMGalleryFilename(temporaryFilename));
        File thumbtemp = new File(exportComponent.getCompleteSMGalleryThumbName(temporaryFilename));
        if (success) {
            File file = new File(exportComponent.getCompleteSMGalleryFilename(filenameprefix));
            File thumb = new File(exportComponent.getCompleteSMGalleryThumbName(filenameprefix));
            // The existing file and its thumbnail are deleted first so the renames can take their
            // place.
            if (file.exists()) {
                Log.i(TAG, "overwriting  " + file.getAbsolutePath());
                file.delete();
                thumb.delete();
            }
            filetemp.renameTo(file);
            thumbtemp.renameTo(thumb);
        } else {
            if (filetemp.exists()) {
                filetemp.delete();
                thumbtemp.delete();
            }
        }

        Log.i(TAG, "save task finished for " + filenameprefix);
        listener.finished(error, false);
    }


    public interface OnFinishedListener {
        void finished(Throwable error, boolean cancelled);

    }
}
