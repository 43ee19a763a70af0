/*
 * Fills each messagerow view from the current cursor row. In overview mode a row shows the
 * conversation partner. In detail mode it picks a name, an alignment, a send-state marker, the
 * side of the image icon, a thumbnail and a bubble colour. Own messages with a receiver are
 * aligned right. Thumbnails are decoded from files whose names come from MessageHandler, during
 * binding itself.
 */
package net.soldavia.noteshare.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import net.soldavia.noteshare.R;
import net.soldavia.tools.widgets.BubbleTextView;

public class MessageAdapter extends CursorAdapter {

    private String username;
    /**
     * Only a working reference to the bubble of the row being bound. It carries nothing from one
     * row to the next.
     */
    private BubbleTextView bubble;
    private MessageActivity.MessageMode mode;
    private final LayoutInflater mInflater;

    private SharedPreferences prefs;

    /**
     * autoRequery is false, so the cursor does not reload on content changes, and MessageActivity
     * requeries it itself. The username is read once, so a later change to the preference is not
     * seen by this adapter.
     */
    public MessageAdapter(Context context, Cursor c, MessageActivity.MessageMode mode) {
        super(context, c, false);
        this.mInflater = LayoutInflater.from(context);
        this.mode = mode;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        username = prefs.getString("username", "");
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return mInflater.inflate(R.layout.messagerow, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        long time = cursor.getLong(cursor.getColumnIndex("time"));
        String myFromName = cursor.getString(cursor.getColumnIndex("fromuser"));
        String myToName = cursor.getString(cursor.getColumnIndex("touser"));
        String talkpartner = cursor.getString(cursor.getColumnIndex("talkpartner"));

        String messageText = cursor.getString(cursor.getColumnIndex("messagetext"));
        int hasimage = cursor.getInt(cursor.getColumnIndex("hasimage"));
        long externalid = cursor.getLong(cursor.getColumnIndex("externalid"));

        String dataEnvelope = cursor.getString(cursor
                .getColumnIndex("extras"));
        int alreadySend = cursor.getInt(cursor.getColumnIndex("send"));
        // Text that is null, blank or "-" after trimming counts as empty and hides the bubble. For
        // example, "  - " gives 1.
        int isEmpty = messageText == null || messageText.trim().equals("")
                || messageText.trim().equals("-") ? 1 : 0;
        String timeString = "-";
        // A time of 0 is shown as "-". Any other value is formatted with the resource pattern in
        // the default locale.
        if (time != 0l) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(time);
            String pattern = context
                    .getString(R.string.datetimeformat);
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            timeString = format.format(cal.getTime());
        }
        TextView timeTextView = (TextView) view.findViewById(R.id.time);
        timeTextView.setText(timeString);

        TextView nameTextView = (TextView) view.findViewById(R.id.toUser);
        boolean highlighted = false;
        TextView alreadyThereTextView = (TextView) view.findViewById(R.id.alreadysend);
        // Cleared first, and set again only for own messages that have a receiver.
        alreadyThereTextView.setText("");
        int align = Gravity.LEFT;
        String userName = null;
        if (mode == MessageActivity.MessageMode.OVERVIEW) {
            userName = talkpartner;
        } else {
            // A row without a receiver is a stream row. It is named "ImageStream" and highlighted
            // when the own name matches exactly, which is case-sensitive here, unlike the check
            // below.
            if (myToName == null || myToName.equals("")) {
                if (myFromName.equals(username)) {
                    highlighted = true;
                    userName = "ImageStream";
                } else {
                    userName = myFromName;
                }
            } else {
                userName = myFromName;
                alreadyThereTextView.setTextColor(Color.BLACK);
                if (myFromName.equalsIgnoreCase(username)) {
                    align = Gravity.RIGHT;
                    // The send column: 0 shows the not-yet-sent text, 1 shows a green check mark,
                    // and any other value shows a red error.
                    if (alreadySend == 0) {
                        alreadyThereTextView.setText(context.getString(R.string.notyetsent));
                    } else if (alreadySend == 1) {
                        alreadyThereTextView.setTextColor(Color.GREEN);
                        alreadyThereTextView.setText("\u221a");
                    } else {
                        alreadyThereTextView.setTextColor(Color.RED);
                        alreadyThereTextView.setText(context.getString(R.string.error));
                    }
                }
                LinearLayout layout = (LinearLayout) view.findViewById(R.id.layout1);
                layout.setGravity(align);
                layout = (LinearLayout) view.findViewById(R.id.layout2);
                layout.setGravity(align);
                layout = (LinearLayout) view.findViewById(R.id.layout3);
                layout.setGravity(align);

            }
        }
        // The icon takes the side matching the alignment and the other icon is hidden. The initial
        // values equal the left-aligned case.
        int leftid = R.id.hasImageIcon;
        int rightid = R.id.hasImageIconRight;
        if (align == Gravity.LEFT) {
            leftid = R.id.hasImageIcon;
            rightid = R.id.hasImageIconRight;
        } else {
            leftid = R.id.hasImageIconRight;
            rightid = R.id.hasImageIcon;
        }
        ImageView imageView = (ImageView) view.findViewById(leftid);
        imageView.setVisibility(View.VISIBLE);
        ((ImageView) view.findViewById(rightid)).setVisibility(View.GONE);
        // The thumbnail is looked up first under the receiver's name and then under "send". For
        // example, receiver "Bob" and id 12 give <filesdir>/m.bob.12.png.thumb. When neither file
        // exists, a placeholder drawable is shown.
        if (hasimage == 1) {
            File file = new File(
                    MessageHandler.getFilenameForMessage(myToName,
                            externalid,
                            context.getFilesDir().getAbsolutePath())
                            + ".thumb");
            if (!file.exists()) {
                String sentThumbFilename = MessageHandler
                        .getFilenameForMessage("send",
                                externalid,
                                context.getFilesDir()
                                        .getAbsolutePath())
                        + ".thumb";
                file = new File(sentThumbFilename);
            }
            if (file.exists()) {
                try {
                    FileInputStream in = new FileInputStream(file);
                    imageView
                            .setImageBitmap(BitmapFactory
                                    .decodeStream(in));
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                imageView.setImageResource(R.drawable.image);
            }
        } else {
            // Without an image, a non-empty extras value marks a system message, which gets its
            // own icon and a blue name. Otherwise the icon is hidden.
            if (dataEnvelope == null || dataEnvelope.equals("")) {
                imageView.setVisibility(View.GONE);
            } else {
                imageView.setImageResource(R.drawable.systemmessage);
                highlighted = true;
            }
        }
        if (highlighted) {
            nameTextView.setTextColor(Color.BLUE);
        } else {
            nameTextView.setTextColor(Color.BLACK);
        }
        nameTextView.setText(userName);
        bubble = (BubbleTextView) view.findViewById(R.id.messageText);
        if (isEmpty == 1) {
            bubble.setVisibility(View.GONE);
        } else {
            // Right-aligned rows use the own-message colour, and every other row uses the
            // other-message colour.
            if (align == Gravity.RIGHT) {
                bubble.setBubbleColor(context.getResources().getColor(
                        R.color.yourmesage));
            } else {
                bubble.setBubbleColor(context.getResources().getColor(
                        R.color.othermessage));
            }
            bubble.setGravity(align);
            bubble.setText(messageText);
            bubble.setVisibility(View.VISIBLE);
        }
    }
}
