package net.soldavia.tools.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * A PopupWindow around a content view, shown next to an anchor view either dropping down from it
 * or above it like a quick action. Subclasses set the content with setContentView or by assigning
 * root before showing. A tap outside or the back key dismisses it.
 */
public class BetterPopupWindow {

	protected final View anchor;
	protected Context context;
	/**
	 * The content; must be set before one of the show methods is called.
	 */
	protected View root;
	private final PopupWindow window;

	public BetterPopupWindow(View anchor) {
		this.anchor = anchor;
		this.context = anchor.getContext();
		this.window = new PopupWindow(anchor.getContext());
	}

	/**
	 * Hook for subclasses that build their content here.
	 */
	protected void onCreate() {
	}

	public void setContentView(View root) {
		this.root = root;
	}

	public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
		window.setOnDismissListener(listener);
	}

	/**
	 * A content view without a background of its own is shown on the theme's background colour.
	 */
	private void preShow() {
		if (root == null) {
			throw new IllegalStateException("no content view set for the popup");
		}
		if (root.getBackground() == null) {
			TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.colorBackground });
			window.setBackgroundDrawable(new ColorDrawable(a.getColor(0, Color.WHITE)));
			a.recycle();
		} else {
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
		window.setContentView(root);
		window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setTouchable(true);
		window.setFocusable(true);
		window.setOutsideTouchable(true);
	}

	/**
	 * Shows the popup below the anchor, its left edge at the anchor's plus xOffset.
	 */
	public void showLikePopDownMenu(int xOffset, int yOffset) {
		preShow();
		window.showAsDropDown(anchor, xOffset, yOffset);
	}

	/**
	 * Shows the popup centred over the anchor, above it, or below it when there is no room above;
	 * kept inside the screen's width.
	 */
	public void showLikeQuickAction(int xOffset, int yOffset) {
		preShow();
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1] + anchor.getHeight());

		root.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		int width = root.getMeasuredWidth();
		int height = root.getMeasuredHeight();
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();

		int x = anchorRect.centerX() - width / 2 + xOffset;
		x = Math.max(0, Math.min(x, metrics.widthPixels - width));
		int y = anchorRect.top - height + yOffset;
		if (y < 0) {
			y = anchorRect.bottom + yOffset;
		}
		window.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
	}

	public void dismiss() {
		window.dismiss();
	}
}
