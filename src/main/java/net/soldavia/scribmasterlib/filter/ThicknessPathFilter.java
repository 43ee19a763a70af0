/*
 * Rebuilds a stroke as a filled outline whose width follows each point's pressure, scaled by the
 * zoom matrix's x scale. It copies the path's actions and resets the path to filled-path style. It
 * then emits one closed quadrilateral per segment, running from the previous midpoint to the next
 * midpoint. Finally it adds a cubic-curve piece that covers the last segment and bulges out at
 * both of its ends.
 */
package net.soldavia.scribmasterlib.filter;

import android.graphics.Matrix;

import java.util.List;

import net.soldavia.scribmasterlib.primitives.DrawPressurePathConstants;
import net.soldavia.scribmasterlib.primitives.PathAction;
import net.soldavia.scribmasterlib.primitives.PenStyle;
import net.soldavia.scribmasterlib.primitives.SMPath;

public class ThicknessPathFilter implements IPostProcessingFilter, DrawPressurePathConstants {
	protected float thickness=5.0f;

	public ThicknessPathFilter(float thickness) {
		super();
		this.thickness=thickness;
	}
	
	
	@Override
	public void filter(SMPath path, Matrix zoomMatrix) {
		float[] m=new float[9];
		zoomMatrix.getValues(m);
		float scale=m[Matrix.MSCALE_X];
		
		float width=thickness*scale;

		List<PathAction> actions=path.getActions();
		// With fewer than two actions no direction exists, so the path is left untouched.
		if (actions.size() < 2) {
			return;
		}
		// The actions are copied into an array before the path is reset and refilled below.
		PathAction[] actionArray=actions.toArray(new PathAction[actions.size()]);
		
		path.reset();
		path.setPenStyle(PenStyle.DRAW_FILLEDPATH);
		//initial point
		float x1=actionArray[0].getDestX();
		float y1=actionArray[0].getDestY();
		float p1=actionArray[0].pressure;
		//next point
		float x2=actionArray[1].getDestX();
		float y2=actionArray[1].getDestY();
		float p2=actionArray[1].pressure;
		
		float diffX=x2-x1;
		float diffY=y2-y1;
		// The tiny constant keeps dist above zero when two points coincide, so the division cannot
		// yield NaN.
		float dist=(float) Math.sqrt(diffX*diffX+diffY*diffY+0.0000001f);
		
		// Half of the unit direction, so each edge sits width*pressure/2 from the centre; e.g.
		// thickness 5, scale 2 and pressure 1 put each edge 5 units out.
		float ux=diffX/dist/2.0f;
		float uy=diffY/dist/2.0f;
				
		float xRightX=ux*width*p1;
		float xRightY=uy*width*p1;
		float xLeftX=-xRightX;
		
		//add first point and generate points according to actions
		for (int i = 2; i <actionArray.length-1; i++) {
			//next point
			float x3=actionArray[i].getDestX();
			float y3=actionArray[i].getDestY();
			float p3=actionArray[i].pressure;
			
			//calculate midpoint
			float midX=(x2+x3)/2.0f;
			float midY=(y2+y3)/2.0f;
			float pressure=(p2+p3)/2.0f;

			diffX=x2-midX;
			diffY=y2-midY;
			dist=(float) Math.sqrt(diffX*diffX+diffY*diffY+0.000001f);
			
			ux=diffX/dist/2.0f;
			uy=diffY/dist/2.0f;
			
			float xPX=ux*width*pressure;
			float xPY=uy*width*pressure;
			

			// Corners use the perpendicular (y, -x) of the half-width vectors: the start edge
			// comes from the previous step, the end edge from the current midpoint.
			path.moveTo(x1+xRightY, y1+xLeftX);
			path.lineTo(midX-xPY, midY+xPX);
			path.lineTo(midX+xPY, midY-xPX);
			path.lineTo(x1-xRightY, y1-xLeftX);
			path.lineTo(x1+xRightY, y1+xLeftX);
			
			//shift to next; the offset is flipped because the difference points backwards
			x1=midX;
			y1=midY;
			x2=x3;
			y2=y3;
			p2=p3;

			xRightX=-xPX;
			xRightY=-xPY;
			xLeftX=xPX;
		}
		
		//last point
		float x3=actionArray[actionArray.length-1].getDestX();
		float y3=actionArray[actionArray.length-1].getDestY();
		float p3=actionArray[actionArray.length-1].pressure;

		// This direction points from the last point back to the one before it, matching the
		// backward orientation used inside the loop.
		diffX=actionArray[actionArray.length-2].getDestX()-x3;
		diffY=actionArray[actionArray.length-2].getDestY()-y3;
		dist=(float) Math.sqrt(diffX*diffX+diffY*diffY+0.0000001f);

		ux=diffX/dist/2.0f;
		uy=diffY/dist/2.0f;
				
		float endX=ux*width*p3;
		float endY=uy*width*p3;
		float endNormal=-endY;
		
		//add last point
		path.moveTo(x1+xRightY, y1+xLeftX);
		path.cubicTo(x2+xRightY, y2+xLeftX, x2+endNormal, y2+endX, x3+endNormal, y3+endX);
		// The control points are pushed past the final point along the segment to form its end
		// cap.
		path.cubicTo(x3+endNormal-endX, y3+endX-endY, x3-endNormal-endX, y3-endX-endY, x3-endNormal, y3-endX);
		path.cubicTo(x2-endNormal, y2-endX, x2-xRightY, y2-xLeftX, x1-xRightY, y1-xLeftX);
		// This closes around the start of the last piece, with control points offset backwards by
		// the stored half-width vector.
		path.cubicTo(x1-xRightY-xRightX, y1-xLeftX-xRightY, x1+xRightY-xRightX, y1+xLeftX-xRightY, x1+xRightY, y1+xLeftX);


	}



}
