/*
 * A checkbox that shows another view in the same window when checked and sets it to GONE when
 * unchecked. The target's id comes from the showHideGroup attribute. The view itself is looked up
 * from the root view on the first check change and then cached.
 */
package net.soldavia.tools.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import net.soldavia.tools.R;

public class GroupOpenerCloser extends CheckBox implements CompoundButton.OnCheckedChangeListener {

	protected int arrowDrawableId;
    protected View.OnClickListener onClickListener=null;
    protected View openCloseGroup;
    protected int openCloseGroupId;

    protected void init()
    {

    }

    protected void findShowHideGroup(AttributeSet attrs) {

			{
				final Context context= getContext();
				final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GroupOpenerCloser);
				// -1 when the attribute is missing. The one-argument constructor never calls this
				// method, so there the id stays 0.
				openCloseGroupId = a.getResourceId(R.styleable.GroupOpenerCloser_showHideGroup, -1);
				arrowDrawableId=a.getResourceId(R.styleable.GroupOpenerCloser_arrowDrawable,-1);
			}
    }


    public GroupOpenerCloser(Context context) {
    	super(context);
        this.setOnCheckedChangeListener(this);
        init();
    }



    public GroupOpenerCloser(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	    findShowHideGroup(attrs);
	    this.setOnCheckedChangeListener(this);
        init();
	}

	public GroupOpenerCloser( Context context, AttributeSet attrs) {
        super(context, attrs);
        findShowHideGroup(attrs);
        this.setOnCheckedChangeListener(this);
        init();
    }


	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if(openCloseGroup==null)
		{
				// Searches from the root, so the group may sit anywhere in the hierarchy. If
				// nothing is found the field stays null, visibility is left untouched, and the
				// lookup runs again on the next change.
				openCloseGroup= getRootView().findViewById(openCloseGroupId);
		}
		if (arrowDrawableId != -1) {
		}
		if (isChecked && openCloseGroup!=null) {
               openCloseGroup.setVisibility(View.VISIBLE);
           } else if(openCloseGroup!=null) {
               openCloseGroup.setVisibility(View.GONE);
        }
	}
}
