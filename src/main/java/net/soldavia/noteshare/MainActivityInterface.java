/*
 * Declares what a drawing component may ask of its host activity: clipboard and preferences, info
 * and zoom text, selection mode, a busy indicator, colour and document-loaded callbacks, and
 * running work on the UI thread.
 */
package net.soldavia.noteshare;

import android.content.SharedPreferences;

import net.soldavia.scribmasterlib.ApplicationClipboard;

public interface MainActivityInterface {

	ApplicationClipboard getAppClipboard();

	boolean getInfoTextVisibility();

	void onDocumentLoaded(String documentName);

    void onNewColor(int color);

    void runOnUI(Runnable runnable);

    void setInfoText(String text);

    void setInfoTextVisibility(boolean visible);

    void setZoomInfo(String zoomInfo);

    void startSelectionMode();

    void startThrobbler(boolean animationOnly);

    void stopThrobbler();

    void visualizeSelectionMode();

	public SharedPreferences getPrefs();

}
