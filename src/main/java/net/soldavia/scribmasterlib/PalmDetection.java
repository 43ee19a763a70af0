/*
 * Holds a screen quadrant, bottom-right or bottom-left when left-handed, chosen once at
 * construction, and reports whether a touch point lies inside it.
 */
package net.soldavia.scribmasterlib;

import android.graphics.RectF;

public class PalmDetection {

    private RectF palmShield;
    private boolean leftHanded;

    public boolean isLeftHanded() {
        return leftHanded;
    }

    public PalmDetection(int screenWidth, int screenHeight, boolean leftHanded) {
        this.leftHanded = leftHanded;
        // Integer halving means a 1080x1920 right-handed screen gives x 540–1080, y 960–1920.
        if (!leftHanded)
            palmShield = new RectF(screenWidth / 2, screenHeight / 2, screenWidth, screenHeight);
        else
            palmShield = new RectF(0, screenHeight / 2, screenWidth / 2, screenHeight);
    }

    protected boolean isOnPalmShield(float x, float y) {
        return palmShield.contains(x, y);
    }

}
