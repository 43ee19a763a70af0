package net.soldavia.scribmasterlib.primitives;

import android.graphics.Matrix;

import java.util.ArrayList;
import java.util.List;

/**
 * A linear (x1,y1 to x2,y2) or radial (centre x,y and radius) colour gradient in user space,
 * with its stops as parallel lists of colours and positions.
 */
public class Gradient {

	public String id;
	public boolean isLinear;
	public float x1, y1, x2, y2;
	public float x, y, radius;
	public List<Float> positions = new ArrayList<Float>();
	public List<Integer> colors = new ArrayList<Integer>();
	public Matrix matrix = null;

	/**
	 * A new gradient that starts as a copy of this one and takes the geometry, stops and matrix
	 * of g where g has them.
	 */
	public Gradient createChild(Gradient g) {
		Gradient child = new Gradient();
		child.id = g.id;
		child.isLinear = g.isLinear;
		child.x1 = g.x1;
		child.y1 = g.y1;
		child.x2 = g.x2;
		child.y2 = g.y2;
		child.x = g.x;
		child.y = g.y;
		child.radius = g.radius;
		child.positions = new ArrayList<Float>(g.positions.isEmpty() ? positions : g.positions);
		child.colors = new ArrayList<Integer>(g.colors.isEmpty() ? colors : g.colors);
		Matrix m = g.matrix != null ? g.matrix : matrix;
		child.matrix = m != null ? new Matrix(m) : null;
		return child;
	}
}
