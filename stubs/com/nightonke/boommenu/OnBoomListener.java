package com.nightonke.boommenu;

import com.nightonke.boommenu.BoomButtons.BoomButton;

/**
 * Part of a small replacement for the boom menu (not served), written from the project's callers:
 * told when the menu opens and closes, and which piece was clicked.
 */
public interface OnBoomListener {

	void onClicked(int index, BoomButton boomButton);

	void onBackgroundClick();

	void onBoomWillHide();

	void onBoomDidHide();

	void onBoomWillShow();

	void onBoomDidShow();
}
