/*
 * Callbacks a host implements to hear of colour picks, selection, touch and zoom state, waiting
 * indicators, errors and out-of-memory, text placement, title changes and clipboard actions; with
 * no defaults, every method must be implemented.
 */
package net.soldavia.scribmasterlib;

public interface SpecialEventListener {
    void onNewColor(int color);
    void onFingersUp();
    void onObjectsSelected();
    void onObjectAddedToDrawing();
    void redrawAll();
    void switchToSelectionMode(boolean stopIfNoObjectsSelected);
    void onException(Throwable ex);
    void onGenericError(Throwable msg);
    void onShowWaiting();
    void onCancelWaiting();
    void onStartDragOrZoom();
    void onStopDragOrZoom();
    void onPenDetected();
    void onOutOfMemory();
    void onOutOfMemory(OutOfMemoryError ex);
    void onPlaceText(float x, float y);
    void onDocumentTitleChanged();
    void onZoom(float value);
    void onCopy();
    void onPaste();
}
