package com.calravel.gube.util;

/**
 * A direction in 3D space.
 */
public final class Vector extends Point {

	public Vector() {
	}

	public Vector(final float x, final float y, final float z) {
		super(x, y, z);
	}

	public final float dot(final Point v) {
		return this.x * v.x + this.y * v.y + this.z * v.z;
	}

	/**
	 * Scales this vector in place.
	 */
	public final Vector mult(final float f) {
		this.x *= f;
		this.y *= f;
		this.z *= f;
		return this;
	}
}
