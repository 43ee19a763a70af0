/*
 * Turns a stroked SMPath into a filled outline whose half-width is stroke width times scale times
 * each point's pressure. For every interior point it emits a closed quadrilateral from the
 * previous midpoint to the next midpoint. The last stretch is drawn with cubics ending in an end
 * cap and a start cap. At least two actions are needed, since points[0] and points[1] are always
 * read.
 */
package net.soldavia.scribmasterlib.primitives;

/**
 * Converts a SMPath with given thickness to a path that can be filled with a
 * solid comp.
 */
@Deprecated
public class ThicknessPathConverter {

	protected SMPath path;
	protected float scale;

	public ThicknessPathConverter(SMPath p, float scale) {
		this.path = p;
		this.scale = scale;
	}

	public SMPath convert(SMPaint paint) {
		SMPath result = new SMPath();
		float size = paint.getStrokeWidth() * scale;
		result.setPenStyle(PenStyle.DRAW_FILLEDPATH);
		PathAction[] points = path.actions.toArray(new PathAction[path.actions
				.size()]);
		float x1 = points[0].getDestX();
		float y1 = points[0].getDestY();
		float n1 = points[0].pressure;
		float x2 = points[1].getDestX();
		float y2 = points[1].getDestY();
		float n2 = points[1].pressure;
		float xp = x2 - x1;
		float yp = y2 - y1;
		// The small constant keeps the division finite for coincident points, and doubling the
		// length halves the offset. For a step of (4,3), lenp is about 10, so the offset vector
		// has length 0.5 × size × n1.
		float lenp = (float) Math.sqrt(xp * xp + yp * yp + 0.0000001f);
		lenp *= 2f;
		float px1 = xp / lenp * size * n1;
		float py1 = yp / lenp * size * n1;
		// offset perpendicular to the stroke at the current start point
		float nx = py1;
		float ny = -px1;
		// direction used for the cap at the start point
		float capx = px1;
		float capy = py1;

		for (int i = 2; i < (points.length - 1); i++) {
			float x3 = points[i].getDestX();
			float y3 = points[i].getDestY();
			float n3 = points[i].pressure;

			float bx = (x2 + x3) / 2;
			float by = (y2 + y3) / 2;
			float nb = (n2 + n3) / 2;
			float xc = x2 - bx;
			float yc = y2 - by;
			float len = (float) Math.sqrt(xc * xc + yc * yc + 0.000001f);
			len *= 2f;
			float px2 = xc / len * size * nb;
			float py2 = yc / len * size * nb;

			// Quad: this side at the previous midpoint, both sides at the new midpoint, then back.
			result.moveTo(x1 + nx, y1 + ny);
			result.lineTo(bx - py2, by + px2);
			result.lineTo(bx + py2, by - px2);
			result.lineTo(x1 - nx, y1 - ny);
			result.lineTo(x1 + nx, y1 + ny);

			nx = -py2;
			ny = px2;
			x1 = bx;
			y1 = by;
			x2 = x3;
			y2 = y3;
			n2 = n3;
			capx = -px2;
			capy = -py2;
		}

		// last segment: from (x1, y1) over (x2, y2) to the last point
		float x3 = points[points.length - 1].getDestX();
		float y3 = points[points.length - 1].getDestY();
		float n3 = points[points.length - 1].pressure;

		// Direction of the final segment, from the second-to-last point to the last one.
		float xc = points[points.length - 2].getDestX() - x3;
		float yc = points[points.length - 2].getDestY() - y3;
		float len = (float) Math.sqrt(xc * xc + yc * yc + 0.0000001f);
		len *= 2f;
		float px2 = xc / len * size * n3;
		float py2 = yc / len * size * n3;

		result.moveTo(x1 + nx, y1 + ny);
		// Outline order: one side, the end cap, the other side, then the start cap.
		result.cubicTo(x2 + nx, y2 + ny, x2 - py2, y2 + px2, x3 - py2, y3 + px2);
		result.cubicTo(x3 - py2 - px2, y3 + px2 - py2, x3 + py2 - px2, y3 - px2
				- py2, x3 + py2, y3 - px2);
		result.cubicTo(x2 + py2, y2 - px2, x2 - nx, y2 - ny, x1 - nx, y1 - ny);
		result.cubicTo(x1 - nx - capx, y1 - ny - capy, x1 + nx - capx, y1 + ny
				- capy, x1 + nx, y1 + ny);

		return result;
	}
}
