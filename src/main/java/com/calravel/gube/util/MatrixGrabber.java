package com.calravel.gube.util;

import javax.microedition.khronos.opengles.GL10;

/**
 * Reads the current model view and projection matrices from a {@link MatrixTrackingGL}. Both are
 * column-major, as in OpenGL, so for example elements 1, 5 and 9 of {@link #mModelView} form its
 * second row.
 */
public class MatrixGrabber {

	/** The model view matrix from the last {@link #getCurrentModelView(GL10)}. */
	public float[] mModelView = new float[16];

	/** The projection matrix from the last {@link #getCurrentProjection(GL10)}. */
	public float[] mProjection = new float[16];

	/**
	 * Copies the current model view matrix into {@link #mModelView}. The matrix mode is left as it
	 * was.
	 *
	 * @param gl
	 *           Must be a {@link MatrixTrackingGL}.
	 * @return {@link #mModelView}
	 */
	public float[] getCurrentModelView(GL10 gl) {
		getMatrix(gl, GL10.GL_MODELVIEW, mModelView);
		return mModelView;
	}

	/**
	 * Copies the current projection matrix into {@link #mProjection}. The matrix mode is left as it
	 * was.
	 *
	 * @param gl
	 *           Must be a {@link MatrixTrackingGL}.
	 */
	public void getCurrentProjection(GL10 gl) {
		getMatrix(gl, GL10.GL_PROJECTION, mProjection);
	}

	private static void getMatrix(GL10 gl, int mode, float[] m) {
		final MatrixTrackingGL tracker = (MatrixTrackingGL) gl;
		final int oldMode = tracker.getMatrixMode();
		gl.glMatrixMode(mode);
		tracker.getMatrix(m, 0);
		gl.glMatrixMode(oldMode);
	}
}
