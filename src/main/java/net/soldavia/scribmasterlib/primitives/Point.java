package net.soldavia.scribmasterlib.primitives;

/**
 * A mutable point in float coordinates.
 */
public class Point {

	public float x;
	public float y;

	public Point() {
	}

	public Point(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public void set(float x, float y) {
		this.x = x;
		this.y = y;
	}
}
