package com.calravel.gube.util;

/**
 * A 4x4 transform. Points are row vectors: out = in * m, so m[3] holds the translation.
 */
public final class Matrix {

	public final float[][] m = new float[4][4];

	public Matrix() {
		setIdentity();
	}

	public final void setIdentity() {
		for (int r = 0; r < 4; r++) {
			for (int c = 0; c < 4; c++) {
				this.m[r][c] = (r == c) ? 1 : 0;
			}
		}
	}

	/**
	 * out = in * m; in and out may be the same point.
	 */
	public final void multiply(final Point in, final Point out) {
		final float x = in.x;
		final float y = in.y;
		final float z = in.z;
		out.x = x * this.m[0][0] + y * this.m[1][0] + z * this.m[2][0] + this.m[3][0];
		out.y = x * this.m[0][1] + y * this.m[1][1] + z * this.m[2][1] + this.m[3][1];
		out.z = x * this.m[0][2] + y * this.m[1][2] + z * this.m[2][2] + this.m[3][2];
	}

	/**
	 * this = a * b: a point transformed by the result is transformed by a, then by b.
	 */
	public final void multiply(final Matrix a, final Matrix b) {
		for (int r = 0; r < 4; r++) {
			for (int c = 0; c < 4; c++) {
				float sum = 0;
				for (int k = 0; k < 4; k++) {
					sum += a.m[r][k] * b.m[k][c];
				}
				this.m[r][c] = sum;
			}
		}
	}

	/**
	 * Maps window coordinates back to object coordinates through the inverse of projection *
	 * model-view (both column-major, as GL keeps them). Writes x, y and z, divided by w, at
	 * objOffset. Returns false if the matrix cannot be inverted.
	 */
	public static boolean gluUnProject(final float winX, final float winY, final float winZ,
			final float[] model, final int modelOffset, final float[] project, final int projectOffset,
			final int[] view, final int viewOffset, final float[] obj, final int objOffset) {
		final float[] pm = new float[16];
		final float[] inv = new float[16];
		android.opengl.Matrix.multiplyMM(pm, 0, project, projectOffset, model, modelOffset);
		if (!android.opengl.Matrix.invertM(inv, 0, pm, 0)) {
			return false;
		}
		final float[] in = new float[] {
				2 * (winX - view[viewOffset]) / view[viewOffset + 2] - 1,
				2 * (winY - view[viewOffset + 1]) / view[viewOffset + 3] - 1,
				2 * winZ - 1,
				1 };
		final float[] out = new float[4];
		android.opengl.Matrix.multiplyMV(out, 0, inv, 0, in, 0);
		if (out[3] == 0) {
			return false;
		}
		obj[objOffset] = out[0] / out[3];
		obj[objOffset + 1] = out[1] / out[3];
		obj[objOffset + 2] = out[2] / out[3];
		return true;
	}
}
