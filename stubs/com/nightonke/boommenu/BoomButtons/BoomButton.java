package com.nightonke.boommenu.BoomButtons;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Part of a small replacement for the boom menu (not served), written from the project's callers:
 * the view of one piece in the opened menu.
 */
public abstract class BoomButton extends LinearLayout {

	protected BoomButton(Context context) {
		super(context);
	}
}
