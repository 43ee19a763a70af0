/*
 * An AsyncTask whose background step does nothing and returns null.
 */
package net.soldavia.noteshare.tasks;

import android.os.AsyncTask;

public class UpdateWidgetTask extends AsyncTask<Object,Object,Object> {

    @Override
    protected Object doInBackground(Object... objects) {
        return null;
    }
}
