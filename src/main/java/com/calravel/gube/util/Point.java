package com.calravel.gube.util;

import java.nio.IntBuffer;

/**
 * A point in 3D space. Buffers hold its coordinates as 16.16 fixed point.
 */
public class Point {

	public float x;
	public float y;
	public float z;

	public Point() {
	}

	public Point(final float x, final float y, final float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public Point(final Point p) {
		this(p.x, p.y, p.z);
	}

	/**
	 * Reads x, y and z from three consecutive floats at offset.
	 */
	public Point(final float[] coords, final int offset) {
		this(coords[offset], coords[offset + 1], coords[offset + 2]);
	}

	/**
	 * Converts to 16.16 fixed point: 1.0 becomes 1 << 16.
	 */
	public static int toFixed(final float f) {
		return (int) (f * 65536.0f);
	}

	/**
	 * Puts x, y and z as fixed point at the buffer's current position.
	 */
	public final void put(final IntBuffer buffer) {
		buffer.put(toFixed(this.x));
		buffer.put(toFixed(this.y));
		buffer.put(toFixed(this.z));
	}

	/**
	 * Moves this point by the given amounts.
	 */
	public Point move(final float x, final float y, final float z) {
		this.x += x;
		this.y += y;
		this.z += z;
		return this;
	}

	public final Point assign(final Point p) {
		this.x = p.x;
		this.y = p.y;
		this.z = p.z;
		return this;
	}

	/**
	 * Adds the vector to this point.
	 */
	public final Point add(final Point v) {
		this.x += v.x;
		this.y += v.y;
		this.z += v.z;
		return this;
	}

	/**
	 * result = this - p
	 */
	public final Vector minus(final Point p, final Vector result) {
		result.x = this.x - p.x;
		result.y = this.y - p.y;
		result.z = this.z - p.z;
		return result;
	}

	/**
	 * Returns this - p as a new vector.
	 */
	public final Vector minusNew(final Point p) {
		return minus(p, new Vector());
	}
}
