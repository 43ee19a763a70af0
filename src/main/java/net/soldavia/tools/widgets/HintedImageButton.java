package net.soldavia.tools.widgets;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

/**
 * A ImageButton which displays the contentDescription upon a long tap.
 * 
 */
public class HintedImageButton extends ImageButton implements View.OnLongClickListener {

	private View.OnLongClickListener mOnLongClickListener;

	public HintedImageButton(Context context) {
		super(context);
		setOnLongClickListener(this);
	}

	public HintedImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnLongClickListener(this);
	}

	/**
	 * This view stays the real listener; any other listener is stored and asked first from
	 * onLongClick.
	 */
	@Override
	public void setOnLongClickListener(View.OnLongClickListener l) {
		if (l == this) {
			super.setOnLongClickListener(l);
		} else {
			mOnLongClickListener = l;
		}
	}

	public boolean onLongClick(View v) {
		if (mOnLongClickListener != null) {
			// The hint shows only when the stored listener returns false; the click is reported as
			// handled either way.
			if (!mOnLongClickListener.onLongClick(v)) {
				handleLongClick();
			}
		} else {
			handleLongClick();
		}

		return true;
	}

	private void handleLongClick() {
		if (getContentDescription() != null) {
			String result = getContentDescription().toString();
			if (!TextUtils.isEmpty(result)) {
				final int[] location = new int[2];
				// gets the location of the view.
				getLocationInWindow(location);
				// it appears on top of the img view and because elevated by
				// height of text view down the line so it does not cover the
				// view
				final Toast t = Toast.makeText(getContext(), result,
						Toast.LENGTH_SHORT);
				// Places the toast below the button, shifted left 6 px per character to roughly
				// centre the text. For example, a 10 character hint at x 200 starts at x 140.
				t.setGravity(Gravity.TOP | Gravity.START, location[0]
						- (result.length() / 2) * 12, location[1]
						+ t.getView().getHeight() + getHeight());
				t.show();
			}
		}
	}
}
