/*
 * Shows a dialog listing every activity that accepts an ACTION_SEND of a given MIME type with a
 * stream URI, optionally preceded by one extra app-defined entry. addAdditionalItem stores that
 * entry and sets add to 1. getAlertDialogForType then builds an item array with the extra entry,
 * if any, at index 0 and the resolved activities after it. A custom adapter renders each row with
 * its label and a density-scaled icon. The click handler either runs the extra entry's listener or
 * starts the chosen activity with an explicit intent built like the query intent.
 */
package net.soldavia.tools.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * A class to display extended intent choosers, like Intent Chooser
 * (select app to handle), with extended Functionality (i.e. internal options)
 *
 */
public class ExtendedIntentChooser {
    protected Context context;
    protected String additionalItemText=null;
    protected Drawable additionalItemDrawable=null;
    protected View.OnClickListener additionalItemListener=null;

    /**
     * Either 0 or 1: the number of extra entries ahead of the resolved activities, used as the
     * index offset when building, rendering and handling clicks. Set it before creating a dialog,
     * because the view and click handlers read it again when they run.
     */
    protected int add=0;

    public ExtendedIntentChooser(Context context) {
        super();
        this.context = context;

    }

    /**
     * Calling this again replaces the stored entry; only one extra entry is kept.
     */
    public void addAdditionalItem(String text, Drawable drawable, View.OnClickListener listener) {
        additionalItemDrawable = drawable;
        additionalItemText = text;
        additionalItemListener = listener;
        add = 1;
    }

    public AlertDialog getAlertDialogForType(String dialog_title, String type, Uri exportUri) {
        final Context dialogContext = context;

        final PackageManager manager = context.getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_SEND);
        mainIntent.setType(type);
        mainIntent.putExtra(Intent.EXTRA_STREAM, exportUri);
        // Read permission is granted on the URI so a receiving app can open the stream.
        mainIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        final List<ResolveInfo> list = manager.queryIntentActivities(mainIntent, 0);

        class ChooserItem {

            public final String label;
            public final Drawable icon;
            public final String packageName;
            public final String activityName;

            public String toString() {
                return label;
            }

            public ChooserItem(String label, Drawable icon, String packageName, String activityName) {
                super();
                this.label = label;
                this.icon = icon;
                this.packageName = packageName;
                this.activityName = activityName;
            }
        }

        // Sized for all resolved activities plus the optional extra entry. For example, three
        // activities and one extra entry give four slots, with the activities at indices 1 to 3.
        final ChooserItem[] chooserItems = new ChooserItem[list.size() + add];
        int i = add;
        if (add > 0) {
            // The extra entry has empty package and activity names; clicks on it are routed by
            // index, not by these fields.
            chooserItems[0] = new ChooserItem(additionalItemText, additionalItemDrawable, "", "");
        }

        for (final ResolveInfo info : list) {
            final String packageName = info.activityInfo.packageName;
            final String activityName = info.activityInfo.name;
            final CharSequence item = info.loadLabel(manager);
            final Drawable icon = info.loadIcon(manager);
            chooserItems[i] = new ChooserItem(item.toString(), icon, packageName, activityName);
            i++;
        }

        ArrayAdapter<ChooserItem> adapter = new ArrayAdapter<ChooserItem>(dialogContext, android.R.layout.select_dialog_item, android.R.id.text1, chooserItems) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v;

                // User super class to create the View
                if (convertView != null) {
                    // A recycled row still goes through super.getView, which sets its text from
                    // toString, the label; the text and icon are then set again below.
                    v = super.getView(position, convertView, parent);
                } else {
                    LayoutInflater inflater = LayoutInflater.from(dialogContext);
                    v = inflater.inflate(android.R.layout.select_dialog_item, parent, false);
                }

                TextView tv = (TextView) v.findViewById(android.R.id.text1);
                final float scale = dialogContext.getResources().getDisplayMetrics().density;
                // Converts 32 dp and 5 dp to pixels, rounding to nearest. At density 2.0 the icon
                // is 64 px square and the padding 10 px.
                int iconSize = (int) (32 * scale + 0.5f);
                int padpix = (int) (5 * scale + 0.5f);



                if (position < add) {
                    tv.setText(additionalItemText);
                    // setCompoundDrawables uses the drawable's own bounds, so each icon is sized
                    // here before it is attached left of the text.
                    additionalItemDrawable.setBounds(0, 0, iconSize, iconSize);
                    tv.setCompoundDrawables(additionalItemDrawable, null, null, null);

                    tv.setCompoundDrawablePadding(padpix);
                } else {
                    tv.setText(chooserItems[position].label);
                    chooserItems[position].icon.setBounds(0, 0, iconSize, iconSize);
                    tv.setCompoundDrawables(chooserItems[position].icon, null, null, null);

                    tv.setCompoundDrawablePadding(padpix);
                }

                return v;
            }
        };

        AlertDialog.Builder b = new AlertDialog.Builder(dialogContext);
        b.setTitle(dialog_title);
        b.setOnCancelListener(new DialogInterface.OnCancelListener() {

            public void onCancel(DialogInterface dialog) {

            }
        });

        b.setAdapter(adapter, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                if (which < add) {
                    // The listener receives a new, unattached View rather than the tapped row.
                    additionalItemListener.onClick(new View(dialogContext));
                } else {

                    // Built with the same action, type, stream extra and permission flag as the
                    // query intent, but addressed to the chosen package and class so it goes
                    // straight to that activity.
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType(type);
                    intent.setClassName(
                        chooserItems[which].packageName,
                        chooserItems[which].activityName
                      );

                    intent.putExtra(Intent.EXTRA_STREAM, exportUri);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    dialogContext.startActivity(intent);
                }
            }
        });

        return b.create();
    }

}
