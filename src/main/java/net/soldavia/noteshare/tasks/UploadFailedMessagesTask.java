/*
 * Resends previously failed messages through SendMessagesHandler on a background thread and passes
 * the count it returns to an optional listener. Any Throwable from sending is logged and counted
 * as 0. The listener is called only for a count above zero, so it hears nothing on failure or when
 * that count is zero.
 */
package net.soldavia.noteshare.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import net.soldavia.noteshare.MainConstants;
import net.soldavia.noteshare.messaging.SendMessagesHandler;

public class UploadFailedMessagesTask extends AsyncTask<String, Void, Integer>
        implements MainConstants {

    private SendMessagesHandler sendMessageHandler;

    public static String TAG = UploadImageTask.class.getName();
    private Context context = null;
    private String errorMsg = null;


    public UploadFailedMessagesTask(SharedPreferences prefs, Context context) {
        this.context = context;
        this.sendMessageHandler = new SendMessagesHandler(context, prefs);
    }

    /**
     * Must be set before the task finishes for the count to be delivered.
     */
    public void setReadyListener(EventReadyListener readyListener) {
        this.readyListener = readyListener;
    }

    private EventReadyListener readyListener = null;

    @Override
    protected Integer doInBackground(String... arg) {
        try {
            return sendMessageHandler.sendFailedMessages();
        } catch (Throwable e) {
            Log.e(UploadFailedMessagesTask.class.getName(), "Uploading failed messages failed:", e);
            return 0;
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        if (readyListener != null && result>0)
            readyListener.onEventReady(result);
    }

    public interface EventReadyListener {
        public void onEventReady(int count);
    }
}
