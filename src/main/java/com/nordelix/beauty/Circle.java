/*
 * Mutable per-circle record of position, depth, velocity, size, colour and flags, which the engine
 * reads and rewrites every frame.
 */
package com.nordelix.beauty;

public class Circle {
	public float x, y, z;
	public float x2, y2;
	public float sx, sy;
	public float fx, fy, fz;
	public float vx, vy, vz;
	public float radius;
	public float maxSpeed;
	public int r, g, b, a;
	public int state;
	public boolean border;
	public boolean xfer = true;
	public boolean fast_move;
	public boolean select;
}
