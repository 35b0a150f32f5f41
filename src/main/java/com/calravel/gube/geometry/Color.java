/*
 * Holds one colour as four public 16.16 fixed point components that callers read and write
 * directly, and copies and compares them as values over all four components.
 */
package com.calravel.gube.geometry;

/**
 * An RGBA colour with 16.16 fixed point components: 1 << 16 is full intensity.
 */
public final class Color {

	public int red;
	public int green;
	public int blue;
	public int alpha;

	/**
	 * All components 0, alpha included.
	 */
	public Color() {
	}

	/**
	 * An opaque colour.
	 */
	public Color(final int red, final int green, final int blue) {
		this.red = red;
		this.green = green;
		this.blue = blue;
		this.alpha = 1 << 16;
	}

	public final void assign(final Color c) {
		this.red = c.red;
		this.green = c.green;
		this.blue = c.blue;
		this.alpha = c.alpha;
	}

	@Override
	public final boolean equals(final Object o) {
		if (!(o instanceof Color)) {
			return false;
		}
		final Color c = (Color) o;
		return this.red == c.red && this.green == c.green && this.blue == c.blue && this.alpha == c.alpha;
	}

	@Override
	public final int hashCode() {
		// Mixes all four components, so colours that are equal under equals always hash alike.
		return ((this.red * 31 + this.green) * 31 + this.blue) * 31 + this.alpha;
	}
}
