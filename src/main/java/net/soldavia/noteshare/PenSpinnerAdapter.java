package net.soldavia.noteshare;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * List of pens, one row per pen with its icon and name. The icons are drawable names, at the same
 * positions as the names.
 */
public class PenSpinnerAdapter extends ArrayAdapter<String> {

	protected Context context;
	protected int layoutId;
	protected String[] penIcons;

	public PenSpinnerAdapter(Context context, int layoutId, String[] penNames, String[] penIcons) {
		super(context, layoutId, penNames);
		this.context = context;
		this.layoutId = layoutId;
		this.penIcons = penIcons;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(layoutId, parent, false);
		}
		((TextView) row.findViewById(R.id.penName)).setText(getItem(position));
		// getIdentifier gives 0 for an unknown name, which leaves the icon empty.
		int icon = context.getResources().getIdentifier("@drawable/" + penIcons[position], null, context.getPackageName());
		((ImageView) row.findViewById(R.id.penIcon)).setImageResource(icon);
		return row;
	}
}
