/*
 * Draws a pressure-sensitive stroke as a chain of filled outlines. Consecutive action points are
 * smoothed through their midpoints, and each piece between two midpoints is a closed shape of two
 * edges offset perpendicular to the stroke by half the stroke width times pressure, joined by
 * rounded caps. Neighboring pieces share edge points and overlap at their caps. getSaveReadyPath
 * repeats the same geometry into an export path flagged as a filled form when buffering is
 * requested.
 */
package net.soldavia.scribmasterlib.strategies;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.List;

import net.soldavia.scribmasterlib.primitives.PathAction;
import net.soldavia.scribmasterlib.primitives.SMPaint;
import net.soldavia.scribmasterlib.primitives.SMPath;

/**
 * Strategy that calculates outlines of the path and draws them filled with the
 * pen color. For export, the outlines are stored as a filled form path.
 */
public class DrawPressureFilledPathStrategy implements IDrawPathStrategy {

	public DrawPressureFilledPathStrategy(SMPath spath) {
		this.path = spath;
	}

	public DrawPressureFilledPathStrategy(SMPath path, float sc) {
		this.path = path;
		scale = sc;
	}

	final SMPath path;

	float scale = 1;

	@Override
	public void draw(Canvas canvas, SMPaint spaint, int StartWithAction) {

		// The path's own Path object is rewound and reused as the scratch outline for each piece.
		Path outline = path.getPath();
		outline.rewind();
		Paint p = new Paint(spaint);
		p.setStrokeWidth(0);
		p.setStyle(Paint.Style.FILL);
		p.setAntiAlias(true);
		p.setStrokeCap(Paint.Cap.ROUND);
		float pmax = spaint.getStrokeWidth();

		List<PathAction> actions = path.getAllActions();

		// With fewer than two actions nothing is drawn.
		if (actions.size() >= 2) {

			float oldX = actions.get(0).getDestX() + 0.1f;
			float oldY = actions.get(0).getDestY();
			float oldP = actions.get(0).getPressure();
			float x = actions.get(1).getDestX() + 0.1f;
			float y = actions.get(1).getDestY();

			float p_i = actions.get(1).getPressure();

			float dx = x - oldX;
			float dy = y - oldY;
			float d = 2 * (float) Math.sqrt(dx * dx + dy * dy + 0.0001f);
			// Offsets are half the stroke width times pressure, perpendicular to the segment:
			// width 10, pressure 1 and a horizontal step of 4 give d of about 8, csi 5 and df 0,
			// so the edges sit 5 on either side.
			float csi = dx / d * pmax * oldP;
			float df = dy / d * pmax * oldP;
			// (df, sf) is the perpendicular edge offset at the start point, while (csi, csiz)
			// points along the stroke and the start cap bulges against it.
			float csiz = df;
			float sf = -csi;
			for (int i = 0; i < actions.size() - 1; i++) {

				PathAction newA = actions.get(i);

				float newX = newA.getDestX();
				float newY = newA.getDestY();
				float p_ip1 = newA.getPressure();

				// Each piece runs from the previous midpoint, bends toward the current point (x,
				// y) and ends at the midpoint between it and action i, whose pressures are
				// averaged.
				float mx = (x + newX) / 2f;
				float my = (y + newY) / 2f;
				float p_ip2 = (p_i + p_ip1) / 2f;

				dx = x - mx;
				dy = y - my;
				// The tiny constant keeps d nonzero, so coincident points give zero offsets
				// instead of a division by zero: d is then 0.02.
				d = 2 * (float) Math.sqrt(dx * dx + dy * dy + 0.0001f);
				float csip1 = dx / d * pmax * p_ip2;
				float dfip1 = dy / d * pmax * p_ip2;
				float sfip1 = -dfip1;

				// Skipped pieces still update the state below; MOVE_TO pieces other than the first
				// are left out so separate strokes are not bridged.
				if (StartWithAction <= i && (newA.getType() != PathAction.PathActionType.MOVE_TO || i == 0)) {

					outline.rewind();
					outline.moveTo(oldX + df, oldY + sf);
					// Left edge along the curve, rounded end cap around the midpoint, right edge
					// back, and rounded start cap closing the shape.
					outline.cubicTo(x + df, y + sf, x + sfip1, y + csip1, mx
							+ sfip1, my + csip1);
					outline.cubicTo(mx + sfip1 - csip1, my + csip1 - dfip1, mx
							- sfip1 - csip1, my - csip1 - dfip1, mx - sfip1, my
							- csip1);
					outline.cubicTo(x - sfip1, y - csip1, x - df, y - sf, oldX
							- df, oldY - sf);
					outline.cubicTo(oldX - df - csi, oldY - sf - csiz, oldX + df
							- csi, oldY + sf - csiz, oldX + df, oldY + sf);

					canvas.drawPath(outline, p);
				}

				// The end offsets become the next piece's start offsets so edges meet, and the cap
				// direction flips so the next start cap bulges backward into this piece.
				p_i = p_ip1;
				oldX = mx;
				oldY = my;
				x = newX;
				y = newY;
				sf = csip1;
				df = sfip1;
				csiz = -dfip1;
				csi = -csip1;
			}

			// The final piece ends at the last action's own point and pressure rather than a
			// midpoint, and is drawn regardless of StartWithAction.
			PathAction action = actions.get(actions.size() - 1);
			float newX = action.getDestX();
			float newY = action.getDestY();
			float p_ip1 = action.getPressure();

			dx = x - newX;
			dy = y - newY;
			d = 2 * (float) Math.sqrt(dx * dx + dy * dy + 0.0001f);
			float csip1 = dx / d * pmax * p_ip1;
			float dfip1 = dy / d * pmax * p_ip1;
			float sfip1 = -dfip1;

			if (action.getType() != PathAction.PathActionType.MOVE_TO) {

				outline.rewind();
				outline.moveTo(oldX + df, oldY + sf);
				outline.cubicTo(x + df, y + sf, x + sfip1, y + csip1, newX
						+ sfip1, newY + csip1);
				outline.cubicTo(newX + sfip1 - csip1, newY + csip1 - dfip1, newX
						- sfip1 - csip1, newY - csip1 - dfip1, newX - sfip1,
						newY - csip1);
				outline.cubicTo(x - sfip1, y - csip1, x - df, y - sf, oldX - df,
						oldY - sf);
				outline.cubicTo(oldX - df - csi, oldY - sf - csiz, oldX + df - csi,
						oldY + sf - csiz, oldX + df, oldY + sf);

				canvas.drawPath(outline, p);
			}
		}
	}

	@Override
	public boolean isBufferable() {
		return true;
	}

	@Override
	public boolean postProcess() {
		return false;
	}

	@Override
	public SMPath getSaveReadyPath(SMPaint p, float scale, boolean buffer) {

		// Without buffering the strategy's own path object is returned, not a new one.
		SMPath result = path;

		if (buffer) {

			result = new SMPath(path);
			for (SMPath marker : result.getMarkers()) {
				result.getActions().addAll(marker.getActions());
			}

			result.setFilledFormExportPath(true);
			result.reset();
			// Widths scale with the export scale; with no paint a width of 1 is used.
			float pmax = 1;
			if (p != null) {
				pmax = p.getStrokeWidth() * scale;
			}
			// The outline is built from the original path's actions with the same geometry as
			// draw, but every piece is appended as its own closed subpath and no start index
			// applies.
			List<PathAction> actions = path.getAllActions();

			if (actions.size() >= 2) {

				float oldX = actions.get(0).getDestX() + 0.1f;
				float oldY = actions.get(0).getDestY();
				float oldP = actions.get(0).getPressure();
				float x = actions.get(1).getDestX() + 0.1f;
				float y = actions.get(1).getDestY();

				float p_i = actions.get(1).getPressure();

				float dx = x - oldX;
				float dy = y - oldY;
				float d = 2 * (float) Math.sqrt(dx * dx + dy * dy + 0.0001f);
				float csi = dx / d * pmax * oldP;
				float df = dy / d * pmax * oldP;
				float csiz = df;
				float sf = -csi;
				for (int i = 0; i < actions.size() - 1; i++) {

					PathAction newA = actions.get(i);

					float newX = newA.getDestX();
					float newY = newA.getDestY();
					float p_ip1 = newA.getPressure();

					float mx = (x + newX) / 2f;
					float my = (y + newY) / 2f;
					float p_ip2 = (p_i + p_ip1) / 2f;

					dx = x - mx;
					dy = y - my;
					d = 2 * (float) Math.sqrt(dx * dx + dy * dy + 0.0001f);
					float csip1 = dx / d * pmax * p_ip2;
					float dfip1 = dy / d * pmax * p_ip2;
					float sfip1 = -dfip1;
					if (newA.getType() != PathAction.PathActionType.MOVE_TO
							|| i == 0) {
						result.moveTo(oldX + df, oldY + sf);
						result.cubicTo(x + df, y + sf, x + sfip1, y + csip1, mx
								+ sfip1, my + csip1);
						result.cubicTo(mx + sfip1 - csip1, my + csip1 - dfip1, mx
								- sfip1 - csip1, my - csip1 - dfip1, mx
								- sfip1, my - csip1);
						result.cubicTo(x - sfip1, y - csip1, x - df, y - sf, oldX
								- df, oldY - sf);
						result.cubicTo(oldX - df - csi, oldY - sf - csiz, oldX + df
								- csi, oldY + sf - csiz, oldX + df, oldY + sf);
					}
					p_i = p_ip1;
					oldX = mx;
					oldY = my;
					x = newX;
					y = newY;
					sf = csip1;
					df = sfip1;
					csiz = -dfip1;
					csi = -csip1;
				}
				PathAction action = actions.get(actions.size() - 1);
				float newX = action.getDestX();
				float newY = action.getDestY();
				float p_ip1 = action.getPressure();

				dx = x - newX;
				dy = y - newY;
				d = 2 * (float) Math.sqrt(dx * dx + dy * dy + 0.0001f);
				float csip1 = dx / d * pmax * p_ip1;
				float dfip1 = dy / d * pmax * p_ip1;
				float sfip1 = -dfip1;
				if (action.getType() != PathAction.PathActionType.MOVE_TO) {
					result.moveTo(oldX + df, oldY + sf);
					result.cubicTo(x + df, y + sf, x + sfip1, y + csip1, newX
							+ sfip1, newY + csip1);
					result.cubicTo(newX + sfip1 - csip1, newY + csip1 - dfip1, newX
							- sfip1 - csip1, newY - csip1 - dfip1, newX
							- sfip1, newY - csip1);
					result.cubicTo(x - sfip1, y - csip1, x - df, y - sf, oldX - df,
							oldY - sf);
					result
							.cubicTo(oldX - df - csi, oldY - sf - csiz, oldX
									+ df - csi, oldY + sf - csiz, oldX + df,
									oldY + sf);
				}
			}
		}
		return result;

	}

}
