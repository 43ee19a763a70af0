/*
 * Mutable holder with public fields for a float x, y position, an int line value and an active
 * flag, and no behaviour.
 */
package net.soldavia.scribmasterlib;

public class FillPoint {
	public float x, y;
	public int line;
	public boolean active;
}
