/*
 * Uploads one image as a new message through SendMessagesHandler in the background and reports the
 * outcome on the UI thread. doInBackground queues the message, prepares and sends the queue, and
 * returns the message only when the send result is 1. Otherwise it keeps the handler's error text
 * and state for onPostExecute. Results are shown as toasts, except that a message with a recipient
 * is passed to the listener when one is set.
 */
package net.soldavia.noteshare.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import net.soldavia.noteshare.MainConstants;
import net.soldavia.noteshare.R;
import net.soldavia.noteshare.data.Message;
import net.soldavia.noteshare.messaging.JSONConstants;
import net.soldavia.noteshare.messaging.SendMessagesHandler;

public class UploadImageTask extends AsyncTask<String, Void, Message>
        implements MainConstants, JSONConstants {

    private SendMessagesHandler sendMessageHandler;

    public static String TAG = UploadImageTask.class.getName();
    private Context context = null;
    private String errorMsg = null;
    private String errorState = null;


    public UploadImageTask(SharedPreferences prefs, Context context, boolean withUsage) {
        this.context = context;
        this.sendMessageHandler = new SendMessagesHandler(context, prefs);
    }

    public void setReadyListener(EventReadyListener readyListener) {
        this.readyListener = readyListener;
    }

    private EventReadyListener readyListener = null;

    @Override
    protected Message doInBackground(String... arg) {
        Message msg = null;
        // Arguments are the image name, then an optional title, then an optional recipient; with
        // only one argument, title and recipient stay null.
        String imagename = arg[0];
        String tousername = null;
        String title = null;
        if (arg.length == 3) {
            tousername = arg[2];
            title = arg[1];
        } else if (arg.length == 2) {
            title = arg[1];
        }

        msg = sendMessageHandler.addMessage(-1, imagename, tousername, title);
        sendMessageHandler.prepareMessagesBeforeSending();
        if (sendMessageHandler.sendMessages() == 1)
            return msg;
        else {
            errorMsg = sendMessageHandler.getErrorMsg();
            errorState = sendMessageHandler.getErrorState();
            return null;
        }
    }

    @Override
    protected void onPostExecute(Message msg) {
        if (msg == null) {
            // No toast is shown when the error text is missing or the literal string null; an
            // unknown-user state gets its own message, and any other error is formatted into the
            // upload error text.
            if (errorMsg != null && !errorMsg.equalsIgnoreCase("null")) {
                if (errorState != null && errorState.equals(STATE_USER_UNKNOWN))
                    Toast
                            .makeText(context,
                                    context.getString(R.string.err_unknown_user),
                                    Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(
                            context,
                            context.getString(R.string.msg_upload_error, errorMsg),
                            Toast.LENGTH_SHORT).show();
            }
        } else {
            // A message without a recipient always gets the stream toast; with a recipient, a set
            // listener is told there was no error and the toast is skipped.
            if (msg.getTouser() == null)
                Toast.makeText(
                        context,
                        context.getString(R.string.msg_stream_upload_successful),
                        Toast.LENGTH_SHORT).show();
            else if (readyListener != null) {
                readyListener.onEventReady(false, "");
            } else
                Toast.makeText(context,
                        context.getString(R.string.msg_upload_successful),
                        Toast.LENGTH_SHORT).show();
        }
    }

    public interface EventReadyListener {
        public void onEventReady(boolean errorOccurred, String message);
    }
}
