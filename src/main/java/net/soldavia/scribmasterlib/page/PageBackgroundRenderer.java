/*
 * Renders a page's background into a bitmap through a matrix, with pause, resume and destroy
 * callbacks.
 */
package net.soldavia.scribmasterlib.page;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public interface PageBackgroundRenderer {
	public void render(Bitmap b, Matrix matrix, int page);

	public void onPause();

	public void onResume();

	public void onDestroy();

}
