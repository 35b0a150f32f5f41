/*
 * Forwards every GL call to one wrapped context and mirrors each matrix-changing call on three
 * private stacks of column-major float matrices, one per tracked mode. glMatrixMode picks the
 * stack that later loads, multiplies, pushes and pops act on, just as GL picks its current matrix.
 * Fixed point and buffer arguments are first converted into a shared scratch array and then
 * applied to the stack top. MatrixGrabber reads a tracked matrix by switching the mode, calling
 * getMatrix and switching back. The copies match GL only while every matrix change made on the
 * context goes through this wrapper.
 */
package com.calravel.gube.util;

import android.opengl.Matrix;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL10Ext;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

/**
 * A GL wrapper that passes every call on unchanged to the wrapped GL and, on the side, keeps its
 * own copy of the model view, projection and texture matrix stacks. OpenGL ES 1.0 offers no way to
 * read a matrix back, so {@link MatrixGrabber} reads the tracked copies through
 * {@link #getMatrix(float[], int)} instead.
 * <p>
 * Matrices are float[16] in OpenGL's column-major order. The wrapped GL must implement GL10,
 * GL10Ext, GL11 and GL11Ext, as the GL of an Android EGL context does.
 */
public class MatrixTrackingGL implements GL, GL10, GL10Ext, GL11, GL11Ext {

	/** Matrices per stack. GL itself guarantees 16 for the model view and 2 for the others. */
	private static final int STACK_DEPTH = 32;

	/** Scale of 16.16 fixed point values. */
	private static final float FIXED_ONE = 65536f;

	/**
	 * All four fields hold the same wrapped object seen through different interfaces, so each
	 * forwarded call needs no cast of its own.
	 */
	private final GL10 mgl;
	private final GL10Ext mgl10Ext;
	private final GL11 mgl11;
	private final GL11Ext mgl11Ext;

	/**
	 * The three stacks are independent: a push or pop on one leaves the others untouched, just as
	 * GL keeps a separate stack per mode.
	 */
	private final MatrixStack mModelView = new MatrixStack();
	private final MatrixStack mProjection = new MatrixStack();
	private final MatrixStack mTexture = new MatrixStack();

	/** GL starts in model view mode. */
	private int mMatrixMode = GL10.GL_MODELVIEW;
	/**
	 * This field must follow the stack fields, because initializers run in order; placed earlier,
	 * it would copy a still null mModelView.
	 */
	private MatrixStack mCurrent = mModelView;

	/** Holds a converted or freshly built matrix before it is applied. */
	private final float[] mTempMatrix = new float[16];

	/**
	 * Each cast throws ClassCastException unless gl implements all four interfaces, so a GL
	 * lacking one fails here rather than on some later call.
	 */
	public MatrixTrackingGL(GL gl) {
		mgl = (GL10) gl;
		mgl10Ext = (GL10Ext) gl;
		mgl11 = (GL11) gl;
		mgl11Ext = (GL11Ext) gl;
	}

	/**
	 * Copies the current matrix of the current matrix mode into m, starting at offset.
	 */
	public void getMatrix(float[] m, int offset) {
		// Copies the top instead of returning it, so the caller's array stays fixed while later
		// calls change the stack; the target needs 16 free floats from offset on.
		System.arraycopy(mCurrent.top(), 0, m, offset, 16);
	}

	/**
	 * @return The current matrix mode, such as {@link GL10#GL_MODELVIEW}.
	 */
	public int getMatrixMode() {
		// Lets MatrixGrabber restore the caller's mode after it has switched modes to read another
		// matrix.
		return mMatrixMode;
	}

	/**
	 * Maps a GL mode constant to its stack; glMatrixMode is its only caller.
	 */
	private MatrixStack stackFor(int mode) {
		switch (mode) {
		case GL10.GL_MODELVIEW:
			return mModelView;
		case GL10.GL_PROJECTION:
			return mProjection;
		case GL10.GL_TEXTURE:
			return mTexture;
		default:
			// Other modes, such as the matrix palette, are not tracked.
			throw new IllegalArgumentException("Untracked matrix mode: " + mode);
		}
	}

	/** Copies 16 floats from the buffer's position on, leaving the position as it is. */
	private float[] toArray(FloatBuffer m) {
		// Reading needs 16 floats between the position and the limit; otherwise get throws
		// IndexOutOfBoundsException, after GL has already received the call.
		final int position = m.position();
		for (int i = 0; i < 16; i++)
			mTempMatrix[i] = m.get(position + i);
		// The result is the shared scratch matrix, so the caller must apply it before the next
		// conversion writes over it.
		return mTempMatrix;
	}

	/**
	 * Converts 16 fixed point values from offset on; for example, 98304 becomes 98304 / 65536 =
	 * 1.5 and -32768 becomes -0.5.
	 */
	private float[] fixedToFloat(int[] m, int offset) {
		for (int i = 0; i < 16; i++)
			mTempMatrix[i] = m[offset + i] / FIXED_ONE;
		return mTempMatrix;
	}

	/** Like {@link #toArray(FloatBuffer)}, converting from 16.16 fixed point. */
	private float[] fixedToFloat(IntBuffer m) {
		// Each int is divided by 65536, so 196608 becomes 3.0; the result shares the scratch array
		// with the other conversions.
		final int position = m.position();
		for (int i = 0; i < 16; i++)
			mTempMatrix[i] = m.get(position + i) / FIXED_ONE;
		return mTempMatrix;
	}

	/**
	 * The scalar form writes no array, so arguments converted for frustumM or orthoM leave
	 * mTempMatrix free for the matrix being built.
	 */
	private static float fixedToFloat(int x) {
		return x / FIXED_ONE;
	}

	/**
	 * A stack of column-major 4x4 matrices. Its top is the current matrix; the bottom starts as the
	 * identity, as in GL.
	 */
	private static final class MatrixStack {
		/**
		 * The slots are preallocated so that push and pop never allocate; slot mTop is the current
		 * matrix, and slots above it hold leftovers from earlier pushes.
		 */
		private final float[][] mMatrices = new float[STACK_DEPTH][16];
		private final float[] mProduct = new float[16];
		/**
		 * Index of the current matrix, starting at the bottom slot 0.
		 */
		private int mTop = 0;

		MatrixStack() {
			// Only the bottom slot needs the identity, because push writes each higher slot before
			// it becomes the top.
			Matrix.setIdentityM(mMatrices[0], 0);
		}

		float[] top() {
			return mMatrices[mTop];
		}

		void push() {
			// GL's push duplicates the top, so the copy goes in first and only then does mTop move
			// up; with 32 slots, a push from slot 31 throws ArrayIndexOutOfBoundsException.
			System.arraycopy(mMatrices[mTop], 0, mMatrices[mTop + 1], 0, 16);
			mTop++;
		}

		void pop() {
			// The old top's contents stay in place until the next push writes over them.
			mTop--;
		}

		/**
		 * Replaces only the top and leaves the saved matrices below it as they were, as
		 * glLoadMatrix does.
		 */
		void load(float[] m, int offset) {
			System.arraycopy(m, offset, mMatrices[mTop], 0, 16);
		}

		/** Post-multiplies the top by m, as GL does: top = top * m. */
		void multiply(float[] m, int offset) {
			// multiplyMM must not write over its inputs, so the product goes through mProduct.
			Matrix.multiplyMM(mProduct, 0, mMatrices[mTop], 0, m, offset);
			// multiplyMM(result, lhs, rhs) gives lhs * rhs in column-major terms, so a point is
			// transformed by m first and then by the old top, matching GL's post-multiplication.
			System.arraycopy(mProduct, 0, mMatrices[mTop], 0, 16);
		}
	}

	// GL10

	public void glActiveTexture(int texture) {
		// Calls that leave the matrices alone go straight to the wrapped GL with no tracking, here
		// and in the rest of the class.
		mgl.glActiveTexture(texture);
	}

	public void glAlphaFunc(int func, float ref) {
		mgl.glAlphaFunc(func, ref);
	}

	public void glAlphaFuncx(int func, int ref) {
		mgl.glAlphaFuncx(func, ref);
	}

	public void glBindTexture(int target, int texture) {
		mgl.glBindTexture(target, texture);
	}

	public void glBlendFunc(int sfactor, int dfactor) {
		mgl.glBlendFunc(sfactor, dfactor);
	}

	public void glClear(int mask) {
		mgl.glClear(mask);
	}

	public void glClearColor(float red, float green, float blue, float alpha) {
		mgl.glClearColor(red, green, blue, alpha);
	}

	public void glClearColorx(int red, int green, int blue, int alpha) {
		mgl.glClearColorx(red, green, blue, alpha);
	}

	public void glClearDepthf(float depth) {
		mgl.glClearDepthf(depth);
	}

	public void glClearDepthx(int depth) {
		mgl.glClearDepthx(depth);
	}

	public void glClearStencil(int s) {
		mgl.glClearStencil(s);
	}

	public void glClientActiveTexture(int texture) {
		mgl.glClientActiveTexture(texture);
	}

	public void glColor4f(float red, float green, float blue, float alpha) {
		mgl.glColor4f(red, green, blue, alpha);
	}

	public void glColor4x(int red, int green, int blue, int alpha) {
		mgl.glColor4x(red, green, blue, alpha);
	}

	public void glColorMask(boolean red, boolean green, boolean blue, boolean alpha) {
		mgl.glColorMask(red, green, blue, alpha);
	}

	public void glColorPointer(int size, int type, int stride, Buffer pointer) {
		mgl.glColorPointer(size, type, stride, pointer);
	}

	public void glCompressedTexImage2D(int target, int level, int internalformat, int width, int height,
			int border, int imageSize, Buffer data) {
		mgl.glCompressedTexImage2D(target, level, internalformat, width, height, border, imageSize, data);
	}

	public void glCompressedTexSubImage2D(int target, int level, int xoffset, int yoffset, int width, int height,
			int format, int imageSize, Buffer data) {
		mgl.glCompressedTexSubImage2D(target, level, xoffset, yoffset, width, height, format, imageSize, data);
	}

	public void glCopyTexImage2D(int target, int level, int internalformat, int x, int y, int width, int height,
			int border) {
		mgl.glCopyTexImage2D(target, level, internalformat, x, y, width, height, border);
	}

	public void glCopyTexSubImage2D(int target, int level, int xoffset, int yoffset, int x, int y, int width,
			int height) {
		mgl.glCopyTexSubImage2D(target, level, xoffset, yoffset, x, y, width, height);
	}

	public void glCullFace(int mode) {
		mgl.glCullFace(mode);
	}

	public void glDeleteTextures(int n, int[] textures, int offset) {
		mgl.glDeleteTextures(n, textures, offset);
	}

	public void glDeleteTextures(int n, IntBuffer textures) {
		mgl.glDeleteTextures(n, textures);
	}

	public void glDepthFunc(int func) {
		mgl.glDepthFunc(func);
	}

	public void glDepthMask(boolean flag) {
		mgl.glDepthMask(flag);
	}

	public void glDepthRangef(float zNear, float zFar) {
		mgl.glDepthRangef(zNear, zFar);
	}

	public void glDepthRangex(int zNear, int zFar) {
		mgl.glDepthRangex(zNear, zFar);
	}

	public void glDisable(int cap) {
		mgl.glDisable(cap);
	}

	public void glDisableClientState(int array) {
		mgl.glDisableClientState(array);
	}

	public void glDrawArrays(int mode, int first, int count) {
		mgl.glDrawArrays(mode, first, count);
	}

	public void glDrawElements(int mode, int count, int type, Buffer indices) {
		mgl.glDrawElements(mode, count, type, indices);
	}

	public void glEnable(int cap) {
		mgl.glEnable(cap);
	}

	public void glEnableClientState(int array) {
		mgl.glEnableClientState(array);
	}

	public void glFinish() {
		mgl.glFinish();
	}

	public void glFlush() {
		mgl.glFlush();
	}

	public void glFogf(int pname, float param) {
		mgl.glFogf(pname, param);
	}

	public void glFogfv(int pname, float[] params, int offset) {
		mgl.glFogfv(pname, params, offset);
	}

	public void glFogfv(int pname, FloatBuffer params) {
		mgl.glFogfv(pname, params);
	}

	public void glFogx(int pname, int param) {
		mgl.glFogx(pname, param);
	}

	public void glFogxv(int pname, int[] params, int offset) {
		mgl.glFogxv(pname, params, offset);
	}

	public void glFogxv(int pname, IntBuffer params) {
		mgl.glFogxv(pname, params);
	}

	public void glFrontFace(int mode) {
		mgl.glFrontFace(mode);
	}

	public void glFrustumf(float left, float right, float bottom, float top, float zNear, float zFar) {
		// GL gets the call first; frustumM then builds the same perspective matrix in the scratch
		// array, and the top is post-multiplied by it, as glFrustumf does.
		mgl.glFrustumf(left, right, bottom, top, zNear, zFar);
		Matrix.frustumM(mTempMatrix, 0, left, right, bottom, top, zNear, zFar);
		mCurrent.multiply(mTempMatrix, 0);
	}

	public void glFrustumx(int left, int right, int bottom, int top, int zNear, int zFar) {
		// Each argument is 16.16 fixed point, so 65536 becomes 1.0 before the same frustum as in
		// glFrustumf is built.
		mgl.glFrustumx(left, right, bottom, top, zNear, zFar);
		Matrix.frustumM(mTempMatrix, 0, fixedToFloat(left), fixedToFloat(right), fixedToFloat(bottom),
				fixedToFloat(top), fixedToFloat(zNear), fixedToFloat(zFar));
		mCurrent.multiply(mTempMatrix, 0);
	}

	public void glGenTextures(int n, int[] textures, int offset) {
		mgl.glGenTextures(n, textures, offset);
	}

	public void glGenTextures(int n, IntBuffer textures) {
		mgl.glGenTextures(n, textures);
	}

	public int glGetError() {
		return mgl.glGetError();
	}

	public void glGetIntegerv(int pname, int[] params, int offset) {
		mgl.glGetIntegerv(pname, params, offset);
	}

	public void glGetIntegerv(int pname, IntBuffer params) {
		mgl.glGetIntegerv(pname, params);
	}

	public String glGetString(int name) {
		return mgl.glGetString(name);
	}

	public void glHint(int target, int mode) {
		mgl.glHint(target, mode);
	}

	public void glLightModelf(int pname, float param) {
		mgl.glLightModelf(pname, param);
	}

	public void glLightModelfv(int pname, float[] params, int offset) {
		mgl.glLightModelfv(pname, params, offset);
	}

	public void glLightModelfv(int pname, FloatBuffer params) {
		mgl.glLightModelfv(pname, params);
	}

	public void glLightModelx(int pname, int param) {
		mgl.glLightModelx(pname, param);
	}

	public void glLightModelxv(int pname, int[] params, int offset) {
		mgl.glLightModelxv(pname, params, offset);
	}

	public void glLightModelxv(int pname, IntBuffer params) {
		mgl.glLightModelxv(pname, params);
	}

	public void glLightf(int light, int pname, float param) {
		mgl.glLightf(light, pname, param);
	}

	/**
	 * GL transforms light positions by its own model view; the tracker records nothing for lights.
	 */
	public void glLightfv(int light, int pname, float[] params, int offset) {
		mgl.glLightfv(light, pname, params, offset);
	}

	public void glLightfv(int light, int pname, FloatBuffer params) {
		mgl.glLightfv(light, pname, params);
	}

	public void glLightx(int light, int pname, int param) {
		mgl.glLightx(light, pname, param);
	}

	public void glLightxv(int light, int pname, int[] params, int offset) {
		mgl.glLightxv(light, pname, params, offset);
	}

	public void glLightxv(int light, int pname, IntBuffer params) {
		mgl.glLightxv(light, pname, params);
	}

	public void glLineWidth(float width) {
		mgl.glLineWidth(width);
	}

	public void glLineWidthx(int width) {
		mgl.glLineWidthx(width);
	}

	public void glLoadIdentity() {
		mgl.glLoadIdentity();
		// Resetting the top in place is enough; the lower matrices and the other stacks are
		// unaffected.
		Matrix.setIdentityM(mCurrent.top(), 0);
	}

	public void glLoadMatrixf(float[] m, int offset) {
		mgl.glLoadMatrixf(m, offset);
		// Copies 16 column-major floats from offset over the current top.
		mCurrent.load(m, offset);
	}

	public void glLoadMatrixf(FloatBuffer m) {
		mgl.glLoadMatrixf(m);
		// toArray reads from the buffer's position without moving it and returns the scratch
		// matrix, which load copies at once.
		mCurrent.load(toArray(m), 0);
	}

	public void glLoadMatrixx(int[] m, int offset) {
		mgl.glLoadMatrixx(m, offset);
		// Fixed point entries are divided by 65536 before the load, so the tracked copy holds
		// floats like every other.
		mCurrent.load(fixedToFloat(m, offset), 0);
	}

	public void glLoadMatrixx(IntBuffer m) {
		mgl.glLoadMatrixx(m);
		mCurrent.load(fixedToFloat(m), 0);
	}

	public void glLogicOp(int opcode) {
		mgl.glLogicOp(opcode);
	}

	public void glMaterialf(int face, int pname, float param) {
		mgl.glMaterialf(face, pname, param);
	}

	public void glMaterialfv(int face, int pname, float[] params, int offset) {
		mgl.glMaterialfv(face, pname, params, offset);
	}

	public void glMaterialfv(int face, int pname, FloatBuffer params) {
		mgl.glMaterialfv(face, pname, params);
	}

	public void glMaterialx(int face, int pname, int param) {
		mgl.glMaterialx(face, pname, param);
	}

	public void glMaterialxv(int face, int pname, int[] params, int offset) {
		mgl.glMaterialxv(face, pname, params, offset);
	}

	public void glMaterialxv(int face, int pname, IntBuffer params) {
		mgl.glMaterialxv(face, pname, params);
	}

	public void glMatrixMode(int mode) {
		// GL switches first; the tracker then records the mode for getMatrixMode and points
		// mCurrent at the matching stack, which every later matrix call on this wrapper edits. A
		// palette or any other untracked mode makes stackFor throw IllegalArgumentException.
		mgl.glMatrixMode(mode);
		mMatrixMode = mode;
		mCurrent = stackFor(mode);
	}

	public void glMultMatrixf(float[] m, int offset) {
		mgl.glMultMatrixf(m, offset);
		// Post-multiplies the top, matching glMultMatrixf: the given matrix acts on vertices
		// before the old top does.
		mCurrent.multiply(m, offset);
	}

	public void glMultMatrixf(FloatBuffer m) {
		mgl.glMultMatrixf(m);
		// The buffer form goes through the scratch array, which multiply reads into mProduct
		// before anything overwrites it.
		mCurrent.multiply(toArray(m), 0);
	}

	public void glMultMatrixx(int[] m, int offset) {
		mgl.glMultMatrixx(m, offset);
		// Fixed point entries are converted, for example 65536 to 1.0, before the same
		// post-multiplication as glMultMatrixf.
		mCurrent.multiply(fixedToFloat(m, offset), 0);
	}

	public void glMultMatrixx(IntBuffer m) {
		mgl.glMultMatrixx(m);
		mCurrent.multiply(fixedToFloat(m), 0);
	}

	public void glMultiTexCoord4f(int target, float s, float t, float r, float q) {
		mgl.glMultiTexCoord4f(target, s, t, r, q);
	}

	public void glMultiTexCoord4x(int target, int s, int t, int r, int q) {
		mgl.glMultiTexCoord4x(target, s, t, r, q);
	}

	public void glNormal3f(float nx, float ny, float nz) {
		mgl.glNormal3f(nx, ny, nz);
	}

	public void glNormal3x(int nx, int ny, int nz) {
		mgl.glNormal3x(nx, ny, nz);
	}

	public void glNormalPointer(int type, int stride, Buffer pointer) {
		mgl.glNormalPointer(type, stride, pointer);
	}

	public void glOrthof(float left, float right, float bottom, float top, float zNear, float zFar) {
		mgl.glOrthof(left, right, bottom, top, zNear, zFar);
		// orthoM fills the scratch array with the same orthographic matrix that glOrthof
		// multiplies in. Example: after glLoadIdentity, glOrthof(0, 480, 0, 320, 0, 1) leaves a
		// top that maps x from 0..480 and y from 0..320 onto -1..1.
		Matrix.orthoM(mTempMatrix, 0, left, right, bottom, top, zNear, zFar);
		mCurrent.multiply(mTempMatrix, 0);
	}

	public void glOrthox(int left, int right, int bottom, int top, int zNear, int zFar) {
		mgl.glOrthox(left, right, bottom, top, zNear, zFar);
		// The bounds are fixed point, so 480 * 65536 = 31457280 converts back to 480 before orthoM
		// builds the matrix.
		Matrix.orthoM(mTempMatrix, 0, fixedToFloat(left), fixedToFloat(right), fixedToFloat(bottom),
				fixedToFloat(top), fixedToFloat(zNear), fixedToFloat(zFar));
		mCurrent.multiply(mTempMatrix, 0);
	}

	public void glPixelStorei(int pname, int param) {
		mgl.glPixelStorei(pname, param);
	}

	public void glPointSize(float size) {
		mgl.glPointSize(size);
	}

	public void glPointSizex(int size) {
		mgl.glPointSizex(size);
	}

	public void glPolygonOffset(float factor, float units) {
		mgl.glPolygonOffset(factor, units);
	}

	public void glPolygonOffsetx(int factor, int units) {
		mgl.glPolygonOffsetx(factor, units);
	}

	public void glPopMatrix() {
		// GL pops first; the tracker then only lowers its index on the current stack, so the
		// matrix pushed earlier becomes current again.
		mgl.glPopMatrix();
		mCurrent.pop();
	}

	public void glPushMatrix() {
		// Duplicates the current top on both sides, so a later pop restores the matrix that was
		// current here.
		mgl.glPushMatrix();
		mCurrent.push();
	}

	public void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels) {
		mgl.glReadPixels(x, y, width, height, format, type, pixels);
	}

	public void glRotatef(float angle, float x, float y, float z) {
		mgl.glRotatef(angle, x, y, z);
		// rotateM without a result array rotates the top in place, post-multiplying it by a
		// rotation of angle degrees about (x, y, z), as glRotatef does.
		Matrix.rotateM(mCurrent.top(), 0, angle, x, y, z);
	}

	public void glRotatex(int angle, int x, int y, int z) {
		mgl.glRotatex(angle, x, y, z);
		// The fixed point angle is also in degrees: 90 * 65536 = 5898240 converts to 90.
		Matrix.rotateM(mCurrent.top(), 0, fixedToFloat(angle), fixedToFloat(x), fixedToFloat(y),
				fixedToFloat(z));
	}

	public void glSampleCoverage(float value, boolean invert) {
		mgl.glSampleCoverage(value, invert);
	}

	public void glSampleCoveragex(int value, boolean invert) {
		mgl.glSampleCoveragex(value, invert);
	}

	public void glScalef(float x, float y, float z) {
		mgl.glScalef(x, y, z);
		// scaleM in place multiplies the first three columns of the top by x, y and z, which
		// equals post-multiplying by a scale matrix.
		Matrix.scaleM(mCurrent.top(), 0, x, y, z);
	}

	public void glScalex(int x, int y, int z) {
		mgl.glScalex(x, y, z);
		// Fixed point factors are converted first, so 131072 doubles the matching axis.
		Matrix.scaleM(mCurrent.top(), 0, fixedToFloat(x), fixedToFloat(y), fixedToFloat(z));
	}

	public void glScissor(int x, int y, int width, int height) {
		mgl.glScissor(x, y, width, height);
	}

	public void glShadeModel(int mode) {
		mgl.glShadeModel(mode);
	}

	public void glStencilFunc(int func, int ref, int mask) {
		mgl.glStencilFunc(func, ref, mask);
	}

	public void glStencilMask(int mask) {
		mgl.glStencilMask(mask);
	}

	public void glStencilOp(int fail, int zfail, int zpass) {
		mgl.glStencilOp(fail, zfail, zpass);
	}

	public void glTexCoordPointer(int size, int type, int stride, Buffer pointer) {
		mgl.glTexCoordPointer(size, type, stride, pointer);
	}

	public void glTexEnvf(int target, int pname, float param) {
		mgl.glTexEnvf(target, pname, param);
	}

	public void glTexEnvfv(int target, int pname, float[] params, int offset) {
		mgl.glTexEnvfv(target, pname, params, offset);
	}

	public void glTexEnvfv(int target, int pname, FloatBuffer params) {
		mgl.glTexEnvfv(target, pname, params);
	}

	public void glTexEnvx(int target, int pname, int param) {
		mgl.glTexEnvx(target, pname, param);
	}

	public void glTexEnvxv(int target, int pname, int[] params, int offset) {
		mgl.glTexEnvxv(target, pname, params, offset);
	}

	public void glTexEnvxv(int target, int pname, IntBuffer params) {
		mgl.glTexEnvxv(target, pname, params);
	}

	public void glTexImage2D(int target, int level, int internalformat, int width, int height, int border,
			int format, int type, Buffer pixels) {
		mgl.glTexImage2D(target, level, internalformat, width, height, border, format, type, pixels);
	}

	public void glTexParameterf(int target, int pname, float param) {
		mgl.glTexParameterf(target, pname, param);
	}

	public void glTexParameterx(int target, int pname, int param) {
		mgl.glTexParameterx(target, pname, param);
	}

	public void glTexSubImage2D(int target, int level, int xoffset, int yoffset, int width, int height,
			int format, int type, Buffer pixels) {
		mgl.glTexSubImage2D(target, level, xoffset, yoffset, width, height, format, type, pixels);
	}

	public void glTranslatef(float x, float y, float z) {
		mgl.glTranslatef(x, y, z);
		// translateM in place adds x, y and z times the first three columns to the fourth, which
		// equals post-multiplying by a translation.
		Matrix.translateM(mCurrent.top(), 0, x, y, z);
	}

	public void glTranslatex(int x, int y, int z) {
		mgl.glTranslatex(x, y, z);
		// The offsets are fixed point, so 32768 moves half a unit along its axis.
		Matrix.translateM(mCurrent.top(), 0, fixedToFloat(x), fixedToFloat(y), fixedToFloat(z));
	}

	public void glVertexPointer(int size, int type, int stride, Buffer pointer) {
		mgl.glVertexPointer(size, type, stride, pointer);
	}

	public void glViewport(int x, int y, int width, int height) {
		// The viewport is forwarded without being recorded; the tracker holds matrices only.
		mgl.glViewport(x, y, width, height);
	}

	// GL10Ext

	public int glQueryMatrixxOES(int[] mantissa, int mantissaOffset, int[] exponent, int exponentOffset) {
		// This query reads the wrapped GL's own current matrix; it neither reads nor updates the
		// tracked stacks.
		return mgl10Ext.glQueryMatrixxOES(mantissa, mantissaOffset, exponent, exponentOffset);
	}

	public int glQueryMatrixxOES(IntBuffer mantissa, IntBuffer exponent) {
		return mgl10Ext.glQueryMatrixxOES(mantissa, exponent);
	}

	// GL11 (beyond GL10)

	public void glGetPointerv(int pname, Buffer[] params) {
		// GL11 calls, including buffer objects and state queries, are forwarded untracked because
		// none of them changes a tracked matrix.
		mgl11.glGetPointerv(pname, params);
	}

	public void glBindBuffer(int target, int buffer) {
		mgl11.glBindBuffer(target, buffer);
	}

	public void glBufferData(int target, int size, Buffer data, int usage) {
		mgl11.glBufferData(target, size, data, usage);
	}

	public void glBufferSubData(int target, int offset, int size, Buffer data) {
		mgl11.glBufferSubData(target, offset, size, data);
	}

	/**
	 * GL transforms clip plane equations with its own model view; nothing is recorded here.
	 */
	public void glClipPlanef(int plane, float[] equation, int offset) {
		mgl11.glClipPlanef(plane, equation, offset);
	}

	public void glClipPlanef(int plane, FloatBuffer equation) {
		mgl11.glClipPlanef(plane, equation);
	}

	public void glClipPlanex(int plane, int[] equation, int offset) {
		mgl11.glClipPlanex(plane, equation, offset);
	}

	public void glClipPlanex(int plane, IntBuffer equation) {
		mgl11.glClipPlanex(plane, equation);
	}

	public void glColor4ub(byte red, byte green, byte blue, byte alpha) {
		mgl11.glColor4ub(red, green, blue, alpha);
	}

	public void glColorPointer(int size, int type, int stride, int offset) {
		mgl11.glColorPointer(size, type, stride, offset);
	}

	public void glDeleteBuffers(int n, int[] buffers, int offset) {
		mgl11.glDeleteBuffers(n, buffers, offset);
	}

	public void glDeleteBuffers(int n, IntBuffer buffers) {
		mgl11.glDeleteBuffers(n, buffers);
	}

	public void glDrawElements(int mode, int count, int type, int offset) {
		mgl11.glDrawElements(mode, count, type, offset);
	}

	public void glGenBuffers(int n, int[] buffers, int offset) {
		mgl11.glGenBuffers(n, buffers, offset);
	}

	public void glGenBuffers(int n, IntBuffer buffers) {
		mgl11.glGenBuffers(n, buffers);
	}

	public void glGetBooleanv(int pname, boolean[] params, int offset) {
		mgl11.glGetBooleanv(pname, params, offset);
	}

	public void glGetBooleanv(int pname, IntBuffer params) {
		mgl11.glGetBooleanv(pname, params);
	}

	public void glGetBufferParameteriv(int target, int pname, int[] params, int offset) {
		mgl11.glGetBufferParameteriv(target, pname, params, offset);
	}

	public void glGetBufferParameteriv(int target, int pname, IntBuffer params) {
		mgl11.glGetBufferParameteriv(target, pname, params);
	}

	public void glGetClipPlanef(int pname, float[] eqn, int offset) {
		mgl11.glGetClipPlanef(pname, eqn, offset);
	}

	public void glGetClipPlanef(int pname, FloatBuffer eqn) {
		mgl11.glGetClipPlanef(pname, eqn);
	}

	public void glGetClipPlanex(int pname, int[] eqn, int offset) {
		mgl11.glGetClipPlanex(pname, eqn, offset);
	}

	public void glGetClipPlanex(int pname, IntBuffer eqn) {
		mgl11.glGetClipPlanex(pname, eqn);
	}

	public void glGetFixedv(int pname, int[] params, int offset) {
		mgl11.glGetFixedv(pname, params, offset);
	}

	public void glGetFixedv(int pname, IntBuffer params) {
		mgl11.glGetFixedv(pname, params);
	}

	public void glGetFloatv(int pname, float[] params, int offset) {
		// Float queries go to the wrapped GL, so any matrix read this way comes from GL, not from
		// the tracked copy.
		mgl11.glGetFloatv(pname, params, offset);
	}

	public void glGetFloatv(int pname, FloatBuffer params) {
		mgl11.glGetFloatv(pname, params);
	}

	public void glGetLightfv(int light, int pname, float[] params, int offset) {
		mgl11.glGetLightfv(light, pname, params, offset);
	}

	public void glGetLightfv(int light, int pname, FloatBuffer params) {
		mgl11.glGetLightfv(light, pname, params);
	}

	public void glGetLightxv(int light, int pname, int[] params, int offset) {
		mgl11.glGetLightxv(light, pname, params, offset);
	}

	public void glGetLightxv(int light, int pname, IntBuffer params) {
		mgl11.glGetLightxv(light, pname, params);
	}

	public void glGetMaterialfv(int face, int pname, float[] params, int offset) {
		mgl11.glGetMaterialfv(face, pname, params, offset);
	}

	public void glGetMaterialfv(int face, int pname, FloatBuffer params) {
		mgl11.glGetMaterialfv(face, pname, params);
	}

	public void glGetMaterialxv(int face, int pname, int[] params, int offset) {
		mgl11.glGetMaterialxv(face, pname, params, offset);
	}

	public void glGetMaterialxv(int face, int pname, IntBuffer params) {
		mgl11.glGetMaterialxv(face, pname, params);
	}

	public void glGetTexEnviv(int env, int pname, int[] params, int offset) {
		mgl11.glGetTexEnviv(env, pname, params, offset);
	}

	public void glGetTexEnviv(int env, int pname, IntBuffer params) {
		mgl11.glGetTexEnviv(env, pname, params);
	}

	public void glGetTexEnvxv(int env, int pname, int[] params, int offset) {
		mgl11.glGetTexEnvxv(env, pname, params, offset);
	}

	public void glGetTexEnvxv(int env, int pname, IntBuffer params) {
		mgl11.glGetTexEnvxv(env, pname, params);
	}

	public void glGetTexParameterfv(int target, int pname, float[] params, int offset) {
		mgl11.glGetTexParameterfv(target, pname, params, offset);
	}

	public void glGetTexParameterfv(int target, int pname, FloatBuffer params) {
		mgl11.glGetTexParameterfv(target, pname, params);
	}

	public void glGetTexParameteriv(int target, int pname, int[] params, int offset) {
		mgl11.glGetTexParameteriv(target, pname, params, offset);
	}

	public void glGetTexParameteriv(int target, int pname, IntBuffer params) {
		mgl11.glGetTexParameteriv(target, pname, params);
	}

	public void glGetTexParameterxv(int target, int pname, int[] params, int offset) {
		mgl11.glGetTexParameterxv(target, pname, params, offset);
	}

	public void glGetTexParameterxv(int target, int pname, IntBuffer params) {
		mgl11.glGetTexParameterxv(target, pname, params);
	}

	public boolean glIsBuffer(int buffer) {
		return mgl11.glIsBuffer(buffer);
	}

	public boolean glIsEnabled(int cap) {
		return mgl11.glIsEnabled(cap);
	}

	public boolean glIsTexture(int texture) {
		return mgl11.glIsTexture(texture);
	}

	public void glNormalPointer(int type, int stride, int offset) {
		mgl11.glNormalPointer(type, stride, offset);
	}

	public void glPointParameterf(int pname, float param) {
		mgl11.glPointParameterf(pname, param);
	}

	public void glPointParameterfv(int pname, float[] params, int offset) {
		mgl11.glPointParameterfv(pname, params, offset);
	}

	public void glPointParameterfv(int pname, FloatBuffer params) {
		mgl11.glPointParameterfv(pname, params);
	}

	public void glPointParameterx(int pname, int param) {
		mgl11.glPointParameterx(pname, param);
	}

	public void glPointParameterxv(int pname, int[] params, int offset) {
		mgl11.glPointParameterxv(pname, params, offset);
	}

	public void glPointParameterxv(int pname, IntBuffer params) {
		mgl11.glPointParameterxv(pname, params);
	}

	public void glPointSizePointerOES(int type, int stride, Buffer pointer) {
		mgl11.glPointSizePointerOES(type, stride, pointer);
	}

	public void glTexCoordPointer(int size, int type, int stride, int offset) {
		mgl11.glTexCoordPointer(size, type, stride, offset);
	}

	public void glTexEnvi(int target, int pname, int param) {
		mgl11.glTexEnvi(target, pname, param);
	}

	public void glTexEnviv(int target, int pname, int[] params, int offset) {
		mgl11.glTexEnviv(target, pname, params, offset);
	}

	public void glTexEnviv(int target, int pname, IntBuffer params) {
		mgl11.glTexEnviv(target, pname, params);
	}

	public void glTexParameterfv(int target, int pname, float[] params, int offset) {
		mgl11.glTexParameterfv(target, pname, params, offset);
	}

	public void glTexParameterfv(int target, int pname, FloatBuffer params) {
		mgl11.glTexParameterfv(target, pname, params);
	}

	public void glTexParameteri(int target, int pname, int param) {
		mgl11.glTexParameteri(target, pname, param);
	}

	public void glTexParameteriv(int target, int pname, int[] params, int offset) {
		// LabelMaker sets its crop rectangle through this form; texture parameters never touch the
		// texture matrix stack.
		mgl11.glTexParameteriv(target, pname, params, offset);
	}

	public void glTexParameteriv(int target, int pname, IntBuffer params) {
		mgl11.glTexParameteriv(target, pname, params);
	}

	public void glTexParameterxv(int target, int pname, int[] params, int offset) {
		mgl11.glTexParameterxv(target, pname, params, offset);
	}

	public void glTexParameterxv(int target, int pname, IntBuffer params) {
		mgl11.glTexParameterxv(target, pname, params);
	}

	public void glVertexPointer(int size, int type, int stride, int offset) {
		mgl11.glVertexPointer(size, type, stride, offset);
	}

	// GL11Ext

	public void glCurrentPaletteMatrixOES(int matrixpaletteindex) {
		// Palette matrices are not tracked: this call goes only to the wrapped GL, and stackFor
		// rejects the palette matrix mode.
		mgl11Ext.glCurrentPaletteMatrixOES(matrixpaletteindex);
	}

	public void glDrawTexfOES(float x, float y, float z, float width, float height) {
		mgl11Ext.glDrawTexfOES(x, y, z, width, height);
	}

	public void glDrawTexfvOES(float[] coords, int offset) {
		mgl11Ext.glDrawTexfvOES(coords, offset);
	}

	public void glDrawTexfvOES(FloatBuffer coords) {
		mgl11Ext.glDrawTexfvOES(coords);
	}

	public void glDrawTexiOES(int x, int y, int z, int width, int height) {
		// Draw-texture calls place a rectangle in window coordinates and change no matrix, so they
		// are forwarded like the rest.
		mgl11Ext.glDrawTexiOES(x, y, z, width, height);
	}

	public void glDrawTexivOES(int[] coords, int offset) {
		mgl11Ext.glDrawTexivOES(coords, offset);
	}

	public void glDrawTexivOES(IntBuffer coords) {
		mgl11Ext.glDrawTexivOES(coords);
	}

	public void glDrawTexsOES(short x, short y, short z, short width, short height) {
		mgl11Ext.glDrawTexsOES(x, y, z, width, height);
	}

	public void glDrawTexsvOES(short[] coords, int offset) {
		mgl11Ext.glDrawTexsvOES(coords, offset);
	}

	public void glDrawTexsvOES(ShortBuffer coords) {
		mgl11Ext.glDrawTexsvOES(coords);
	}

	public void glDrawTexxOES(int x, int y, int z, int width, int height) {
		mgl11Ext.glDrawTexxOES(x, y, z, width, height);
	}

	public void glDrawTexxvOES(int[] coords, int offset) {
		mgl11Ext.glDrawTexxvOES(coords, offset);
	}

	public void glDrawTexxvOES(IntBuffer coords) {
		mgl11Ext.glDrawTexxvOES(coords);
	}

	public void glLoadPaletteFromModelViewMatrixOES() {
		// Copies GL's own model view into the current palette matrix inside GL; the tracked model
		// view stack stays as it is.
		mgl11Ext.glLoadPaletteFromModelViewMatrixOES();
	}

	public void glMatrixIndexPointerOES(int size, int type, int stride, Buffer pointer) {
		mgl11Ext.glMatrixIndexPointerOES(size, type, stride, pointer);
	}

	public void glMatrixIndexPointerOES(int size, int type, int stride, int offset) {
		mgl11Ext.glMatrixIndexPointerOES(size, type, stride, offset);
	}

	public void glWeightPointerOES(int size, int type, int stride, Buffer pointer) {
		mgl11Ext.glWeightPointerOES(size, type, stride, pointer);
	}

	public void glWeightPointerOES(int size, int type, int stride, int offset) {
		// Weight pointers feed vertex blending inside GL and leave the tracked stacks unchanged.
		mgl11Ext.glWeightPointerOES(size, type, stride, offset);
	}
}
