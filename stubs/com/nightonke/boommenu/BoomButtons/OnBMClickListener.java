package com.nightonke.boommenu.BoomButtons;

/**
 * Part of a small replacement for the boom menu (not served), written from the project's callers:
 * the click listener of one piece.
 */
public interface OnBMClickListener {

	void onBoomButtonClick(int index);
}
