/*
 * A popup tooltip anchored to a view, showing either given text in the built-in tooltip layout or
 * a caller-supplied layout. Each constructor stores its inputs before calling onCreate, which
 * inflates the content, sets it as the popup content and then calls the superclass onCreate.
 * showForTime displays the popup in one of two placements and schedules its dismissal after a
 * delay.
 */
package net.soldavia.tools.widgets;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.soldavia.tools.R;

/**
 * A Tooltip class
 *
 */
public class ToolTip extends BetterPopupWindow {

	private String text;
	/**
	 * 0 selects the built-in tooltip layout filled with text; any other value is inflated as
	 * given.
	 */
	protected int layoutId=0;
	protected final Activity parentActivity;

	/**
	 * Display time in milliseconds, that is 4.5 seconds, used by every showToolTip variant.
	 */
	public static final long STANDARD_TIME=4500L;

	public ToolTip(View anchor, int layout, Activity parent) {
		super(anchor);
		layoutId=layout;
		parentActivity=parent;
		onCreate();
	}
    public ToolTip(View anchor,String helpText, Activity parent) {
            super(anchor);
            context=anchor.getContext();
            text=helpText;
    		parentActivity=parent;
            onCreate();
    }

	@Override
	public void onCreate() {
		// inflate layout
        LayoutInflater inflater =
                (LayoutInflater) this.anchor.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		ViewGroup root;
		if(layoutId==0)
		{
			root= (ViewGroup) inflater.inflate(R.layout.tooltip, null);
			((TextView) root.findViewById(R.id.helptext)).setText(text);
		}
		else
		{
			 root = (ViewGroup) inflater.inflate(layoutId, null);
		}

		this.setContentView(root);

		super.onCreate();
	}

	public void showToolTip()
	{
		showForTime(STANDARD_TIME, 0,0, false);
	}
	
	
	public void showToolTip(int offsetx, int offsety)
	{
		showForTime(STANDARD_TIME, offsetx,offsety, false);
	}

	
	public void showToolTipPopDown(int offsetx, int offsety)
	{
		showForTime(STANDARD_TIME, offsetx,offsety, true);
	}
	
		
	public void showToolTipPopDown()
	{
		showForTime(STANDARD_TIME, 0,0, true);
	}

	public void showForTime(long time, int offsetx, int offsety, boolean likePopDown) {
		if(likePopDown)
		{
			showLikePopDownMenu(offsetx,offsety);
		}
		else
		{
			super.showLikeQuickAction(offsetx,offsety);
		}
		// A Handler made without a Looper argument binds to the calling thread's Looper, so this
		// must run on a thread that has one, such as the UI thread. dismiss then runs on that
		// thread after time ms.
		final Handler h=new Handler()
		{
			@Override
			public void handleMessage(Message msg) {
				dismiss();
			}
		};
		h.sendMessageDelayed(new Message(), time);
	}

}
