/*
 * Creates and holds the Paint objects a drawing view uses: bitmap, page decoration, background,
 * clearing, stroke, fill and bezier paints. The constructor calls init, which builds them from the
 * context's display metrics and SMPaint defaults, and a null fillPaint means no fill. backupPaint
 * and restorePaint save and hand back copies of the stroke and fill paints around a temporary
 * change.
 */
package net.soldavia.scribmasterlib;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.util.TypedValue;

import net.soldavia.scribmasterlib.primitives.SMPaint;

public class PaintBucket implements DrawingConstants {

	public Paint bitmapAlphaPaint = null;
	protected Paint removeBackgroundPaint = null;
	public Paint pageDecorationPaint = null;
	public Paint onpageBackgroundColor = null;
	public SMPaint drawPaint = null;
	public SMPaint fillPaint = null;
	public SMPaint drawPaintZoomedWidth = null;
	protected SMPaint backupPaint = null;
	protected SMPaint backupFillPaint = null;
	protected SMPaint bezierPaint = null;
	public Paint bitmapPaint = null;
	protected Context context = null;


	protected Paint backgroundPaint = null;

	/**
	 * Returns a new paint on each call, so a caller can change it without affecting others.
	 */
	public static Paint getPageDecorationPaint() {
		Paint mPagePaint = new Paint();
		mPagePaint.setColor(Color.GRAY);
		mPagePaint.setStyle(Style.STROKE);
		return mPagePaint;
	}

	public PaintBucket(Context context) {
		this.context = context;
		init();
	}

	/**
	 * Calling init again replaces every paint it creates, including drawPaint; fillPaint and the
	 * backups are left as they are.
	 */
	public void init() {
		bitmapPaint = new Paint();
		bitmapPaint.setAntiAlias(true);
		// Starts as a copy of bitmapPaint so its alpha can change without touching bitmapPaint.
		bitmapAlphaPaint = new Paint(bitmapPaint);

		removeBackgroundPaint = new Paint();
		removeBackgroundPaint.setColor(Color.TRANSPARENT);
		removeBackgroundPaint.setStyle(Style.FILL);
		// CLEAR mode makes drawn areas fully transparent whatever the colour, which is how the
		// background gets erased.
		removeBackgroundPaint.setXfermode(new PorterDuffXfermode(Mode.CLEAR));

		pageDecorationPaint = getPageDecorationPaint();

		onpageBackgroundColor = new Paint();
		onpageBackgroundColor.setColor(Color.WHITE);
		onpageBackgroundColor.setStyle(Style.FILL);

		// One dp in pixels: at a display density of 2 this is 2, giving a page outline stroke of 3
		// pixels.
		float outlineWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f,
				context.getResources().getDisplayMetrics());

		pageDecorationPaint.setStrokeWidth(outlineWidth * 1.5f);

		drawPaint = SMPaint.getDefaultPaint(context);
		// A copy taken at init time; later setDrawPaint calls do not update it.
		drawPaintZoomedWidth = new SMPaint(drawPaint);
		backgroundPaint = new Paint();
		backgroundPaint.setColor(Color.WHITE);
		backgroundPaint.setStyle(Style.FILL);
		// A separate copy, so making it cyan does not change drawPaint.
		bezierPaint = new SMPaint(SMPaint.getDefaultPaint(context));
		bezierPaint.setColor(Color.CYAN);
	}

	public void useFillPaint(boolean activate, int fillPaintColor) {
		if (activate) {
			// A fresh default fill paint each time, so any earlier fill alpha is dropped.
			fillPaint = SMPaint.getDefaultFillPaint();
			fillPaint.setColor(fillPaintColor);
		}
		else {
			fillPaint = null;
		}
	}

	/**
	 * Ignored while no fill is active, and getFillPaintAlpha reports 0 in that case.
	 */
	public void setFillPaintAlpha(int alpha) {
		if (fillPaint != null) {
			fillPaint.setAlpha(alpha);
		}
	}

	public int getFillPaintAlpha() {
		return fillPaint == null ? 0 : fillPaint.getAlpha();
	}

	public Paint getBitmapAlphaPaint() {
		return bitmapAlphaPaint;
	}

	public void setBitmapAlphaPaint(Paint bitmapAlphaPaint) {
		this.bitmapAlphaPaint = bitmapAlphaPaint;
	}

	public Paint getRemoveBackgroundPaint() {
		return removeBackgroundPaint;
	}

	public void setRemoveBackgroundPaint(Paint removeBackgroundPaint) {
		this.removeBackgroundPaint = removeBackgroundPaint;
	}

	public Paint getBackgroundPaint() {
		return backgroundPaint;
	}

	public void setBackgroundPaint(Paint backgroundPaint) {
		this.backgroundPaint = backgroundPaint;
	}

	public SMPaint getBackupPaint() {
		return backupPaint;
	}

	public void setBackupPaint(SMPaint backupPaint) {
		this.backupPaint = backupPaint;
	}

	public SMPaint getBackupFillPaint() {
		return backupFillPaint;
	}

	public void setBackupFillPaint(SMPaint backupFillPaint) {
		this.backupFillPaint = backupFillPaint;
	}

	public SMPaint getBezierPaint() {
		return bezierPaint;
	}

	public void setBezierPaint(SMPaint bezierPaint) {
		this.bezierPaint = bezierPaint;
	}

	/**
	 * Stores copies, so later changes to the passed paint or to fillPaint do not alter the backup.
	 */
	public void backupPaint(SMPaint paint) {
		backupPaint = new SMPaint(paint);
		if (fillPaint != null) {
			backupFillPaint = new SMPaint(fillPaint);
		}
		else {
			backupFillPaint = null;
		}
	}

	/**
	 * fillPaint is restored only if a fill was backed up, and otherwise the current fillPaint
	 * stays; the returned paint is always a new copy, built from SMPaint defaults when nothing was
	 * backed up.
	 */
	public SMPaint restorePaint() {
		if (backupFillPaint != null) {
			fillPaint = new SMPaint(backupFillPaint);
		}
		return backupPaint == null ? new SMPaint(SMPaint.getDefaultPaint(context)) : new SMPaint(backupPaint);
	}

	public SMPaint getFillPaint() {
		return fillPaint;
	}

	public SMPaint getDrawPaint() {
		return drawPaint;
	}

	public void setFillPaint(SMPaint fillPaint) {
		this.fillPaint = fillPaint;
	}

	public void setDrawPaint(SMPaint drawPaint) {
		this.drawPaint = drawPaint;
	}

}
