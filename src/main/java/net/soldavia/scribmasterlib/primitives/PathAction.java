/*
 * Models one drawing step, such as a move, line, curve, circle or close, as a serializable record
 * of up to three points, a radius, a pressure and a type. Each constructor and coordinate setter
 * calls updateDestination, which copies the point where the step ends into destx and desty: (x2,
 * y2) for QUAD_TO, (x3, y3) for CUBIC_TO, and (x, y) for every other type. transform maps all
 * three points through an Android Matrix. findNearestDistance and manipulatePathAction support
 * hit-testing and dragging of those points. Because updateDestination switches on type, type must
 * be non-null before any coordinate setter or transform runs.
 */
package net.soldavia.scribmasterlib.primitives;

import android.graphics.Matrix;

import java.io.Serializable;

import net.soldavia.scribmasterlib.utils.ImagingAlgorithms;

public final class PathAction implements Serializable, Cloneable {
    private static final long serialVersionUID = -7198142191254133295L;
    /**
     * The first point; it is the destination for every type except QUAD_TO and CUBIC_TO.
     */
    public float x = 0;
    public float y = 0;
    /**
     * Second point; updateDestination uses it as the destination of a QUAD_TO.
     */
    public float x2 = 0;
    public float y2 = 0;
    public float radius = 0;
    public PathActionType type = null;
    public float pressure = 0;
	public float x3=0;
	public float y3=0;
	/**
	 * Cached end point derived from type by updateDestination; equals and hashCode compare it like
	 * every other field.
	 */
	public float destx=0;
	public float desty=0;
    /**
     * empty constructor.
     */
    public PathAction() {
    }

    /**
     * constructor with line or move coords.
     *
     * @param _x
     * @param _y
     * @param _type PathActionType
     */
    public PathAction (float _x, float _y, PathActionType _type) {
        x = _x;
        y = _y;
        type = _type;
        updateDestination();
    }

    /**
     * Circle centred at (x, y); the second and third points stay 0.
     */
    public PathAction(float x, float y, float r) {
        this.x = x;
        this.y=y;
        this.radius = r;
        this.type = PathActionType.CIRCLE;
        updateDestination();
    }

    /**
     * constructor
     *
     * @param _x
     * @param _y
     * @param _x2 control point 1 (in a quad or cubic curve action)
     * @param _y2
     * @param _type PathActionType
     */
    public PathAction (float _x, float _y, float _x2, float _y2, PathActionType _type) {
        x = _x;
        y = _y;
        x2 = _x2;
        y2 = _y2;
        type = _type;
        updateDestination();
    }

    /**
     * constructor
     *
     * @param _x
     * @param _y
     * @param _x2 control point 1
     * @param _y2
     * @param _x3 control point 2
     * @param _y3
     * @param _type PathActionType
     */
    public PathAction (float _x, float _y, float _x2, float _y2, float _x3, float _y3, PathActionType _type) {
        x = _x;
        y = _y;
        x2 = _x2;
        y2 = _y2;
        x3 = _x3;
        y3 = _y3;
        type = _type;
        updateDestination();
    }

    /**
     * Shortcut for a QUAD_TO, so (_x2, _y2) becomes the destination.
     */
    public PathAction(float _x, float _y,float _x2,float _y2) {
        x = _x;
        y = _y;
        this.x2 = _x2;
        this.y2 = _y2;
        type = PathActionType.QUAD_TO;
        updateDestination();
    }

    /**
     * All coordinates stay 0, so the destination is (0, 0). type must not be null.
     */
    public PathAction(PathActionType type) {
        this.type = type;
        updateDestination();
    }

    public float getPressure() {
        return pressure;
    }

    public void setPressure(float _pressure) {
        pressure = _pressure;
    }

    public float getRadius() {
        return radius;
    }

    public void setRadius(float r) {
        this.radius   = r;        
    }

    /**
     * The six floats form three (x, y) pairs, which mapPoints transforms in place. Points a type
     * does not use are mapped as well. A circle's radius is scaled only by the matrix's X scale:
     * MSCALE_X 2 turns radius 5 into 10, whatever the Y scale or rotation is.
     */
    public void transform(Matrix m) {
        float[] p = new float[]{x,  // point 1
        y, x2, // control point 1
        y2, x3, // control point 2
        y3,};
        // map the points using the transform matrix
        m.mapPoints(p);
        // assign the transformed points to this PathAction
        x = p[0];
        y = p[1];
        x2 = p[2];
        y2 = p[3];
        x3 = p[4];
        y3 = p[5];
        //radius too
        if(type == PathActionType.CIRCLE) {
        	float[] values = new float[9];
        	m.getValues(values);
        	radius=radius*values[Matrix.MSCALE_X];
        }
        updateDestination();
    }

    public float getX2() {
        return x2;
    }

    public float getY2() {
        return y2;
    }

	public void setX(float x) {
		this.x=x;
		updateDestination();
	}
	public void setY(float y) {
		this.y=y;
		updateDestination();
	}
	public float getX() {
		return x;
	}
	public float getY() {
		return y;
	}

	public void setX2(float x2) {
		this.x2=x2;
		updateDestination();
	}
	public void setY2(float y2) {
		this.y2=y2;
		updateDestination();
	}
	public float getDestX(){
		return destx;
	}
	public float getDestY(){
		return desty;
	}
	/**
	 * For QUAD_TO this writes x2, and for CUBIC_TO it writes x3, the fields updateDestination
	 * reads for those types; it does not call updateDestination. Other types write x and destx
	 * together. type must be non-null, because switching on a null enum throws.
	 */
	public void setDestX(float x) {
		switch(type) {
		case QUAD_TO:
			x2 = x;
			break;
		case CUBIC_TO:
			x3 = x;
			break;
		default:
			this.x = x;
			destx=x;
		}
	}
	public void setDestY(float y) {
		switch(type) {
		case QUAD_TO:
			y2 = y;
			break;
		case CUBIC_TO:
			y3 = y;
			break;
		default:
			this.y = y;
			desty=y;
		}
	}
	public PathActionType getType() {
		return type;
	}
	/**
	 * This does not call updateDestination, so destx and desty keep the values derived for the old
	 * type until a coordinate setter or transform runs.
	 */
	public void setType(PathActionType type) {
		this.type = type;
	}
	/**
	 * Returns the smallest distance from (px, py) to any of the three stored points. A type that
	 * leaves x2/y2 or x3/y3 at 0 still takes part, so the origin is always a candidate for such
	 * steps.
	 */
	public float findNearestDistance(float px,float py) {
		float distance = Float.MAX_VALUE;
		float newdist = ImagingAlgorithms.dist(px, py, x, y);
		if(newdist < distance) {
			distance=newdist;
		}
		newdist = ImagingAlgorithms.dist(px, py, x2, y2);
		if(newdist < distance) {
			distance=newdist;
		}
		newdist = ImagingAlgorithms.dist(px, py, x3, y3);
		if(newdist < distance) {
			distance=newdist;
		}
		return distance;
	}
	/**
	 * Measures from (p[0], p[1]) to each of pa's three points and moves the closest one onto p,
	 * then re-derives pa's destination. Because the comparisons are strict, a tie keeps the
	 * earlier point: with equal distances to (x, y) and (x2, y2), (x, y) is moved.
	 */
	public final boolean manipulatePathAction(float ix, float iy, final float[] p, final float tolerance,
			final PathAction pa) {
		float distance = Float.MAX_VALUE;
		int nearest=0;
		float newdist = ImagingAlgorithms.dist(p[0],p[1],pa.x, pa.y);
		if(newdist < distance) {
			distance=newdist;
			nearest=0;
		}
		newdist = ImagingAlgorithms.dist(p[0],p[1],pa.x2, pa.y2);
		if(newdist < distance) {
			distance=newdist;
			nearest=1;
		}
		newdist = ImagingAlgorithms.dist(p[0],p[1],pa.x3, pa.y3);
		if(newdist < distance) {
			distance=newdist;
			nearest=2;
		}
		switch(nearest) {
		case 0:
			pa.x=p[0];
			pa.y=p[1];
			pa.updateDestination();
			return true;
		case 1:
			pa.x2=p[0];
			pa.y2=p[1];
			pa.updateDestination();
			return true;
		case 2:
			pa.x3=p[0];
			pa.y3=p[1];
			pa.updateDestination();
			return true;
		}
		return false;
	}
	public static enum PathActionType {
        LINE_TO,
        MOVE_TO,
        QUAD_TO,
        CIRCLE,
        CUBIC_TO, 
        CLOSE, 
        OVAL, 
        RECT;
    }

	/**
	 * Builds a fresh instance field by field instead of calling super.clone, and copies destx and
	 * desty directly rather than recomputing them, so it also works when type is null.
	 */
	@Override
	public Object clone()  {
		PathAction result= new PathAction();
		result.x=x;
		result.y=y;
		result.x2=x2;
		result.y2=y2;
		result.x3=x3;
		result.y3=y3;
		result.destx=destx;
		result.desty=desty;
		result.radius=radius;
		result.type=type;
		result.pressure=pressure;
		return result;
	}

	/**
	 * Float.compare treats NaN as equal to NaN and separates 0.0f from -0.0f, unlike ==.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		PathAction that = (PathAction) o;

		if (Float.compare(that.x, x) != 0) return false;
		if (Float.compare(that.y, y) != 0) return false;
		if (Float.compare(that.x2, x2) != 0) return false;
		if (Float.compare(that.y2, y2) != 0) return false;
		if (Float.compare(that.radius, radius) != 0) return false;
		if (Float.compare(that.pressure, pressure) != 0) return false;
		if (Float.compare(that.x3, x3) != 0) return false;
		if (Float.compare(that.y3, y3) != 0) return false;
		if (Float.compare(that.destx, destx) != 0) return false;
		if (Float.compare(that.desty, desty) != 0) return false;
		return type == that.type;

	}

	/**
	 * The != +0.0f test is false for both zeros, so 0.0f and -0.0f hash alike, which is consistent
	 * with equals. type.hashCode() throws when type is null.
	 */
	@Override
	public int hashCode() {
		int result = (x != +0.0f ? Float.floatToIntBits(x) : 0);
		result = 31 * result + (y != +0.0f ? Float.floatToIntBits(y) : 0);
		result = 31 * result + (x2 != +0.0f ? Float.floatToIntBits(x2) : 0);
		result = 31 * result + (y2 != +0.0f ? Float.floatToIntBits(y2) : 0);
		result = 31 * result + (radius != +0.0f ? Float.floatToIntBits(radius) : 0);
		result = 31 * result + type.hashCode();
		result = 31 * result + (pressure != +0.0f ? Float.floatToIntBits(pressure) : 0);
		result = 31 * result + (x3 != +0.0f ? Float.floatToIntBits(x3) : 0);
		result = 31 * result + (y3 != +0.0f ? Float.floatToIntBits(y3) : 0);
		result = 31 * result + (destx != +0.0f ? Float.floatToIntBits(destx) : 0);
		result = 31 * result + (desty != +0.0f ? Float.floatToIntBits(desty) : 0);
		return result;
	}

	/**
	 * The destination is the last point of the step: (x2, y2) for a quad, (x3, y3) for a cubic,
	 * and (x, y) otherwise.
	 */
	private void updateDestination() {
		switch (type) {
			case QUAD_TO:
				this.destx = x2;
				this.desty=y2;
				break;
			case CUBIC_TO:
				this.destx=x3;
				this.desty=y3;
				break;
			default:
				this.destx=x;
				this.desty=y;
		}
	}
}
