package com.calravel.gube.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.opengl.GLUtils;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

/**
 * Renders text labels into one texture, the strike, and draws them with glDrawTexiOES.
 * <p>
 * Use: {@link #initialize(GL10)}, then {@link #beginAdding(GL10)}, {@link #add} for each label and
 * {@link #endAdding(GL10)}. Each frame, call {@link #draw} for the labels between
 * {@link #beginDrawing} and {@link #endDrawing(GL10)}. {@link #shutdown(GL10)} frees the texture.
 */
public class LabelMaker {

	private final boolean mFullColor;
	private final int mStrikeWidth;
	private final int mStrikeHeight;

	private int mTextureID;

	/** Only exist between beginAdding and endAdding. */
	private Bitmap mBitmap;
	private Canvas mCanvas;

	/** Where the next label goes in the strike: the top left corner and the height of its row. */
	private int mU = 0;
	private int mV = 0;
	private int mLineHeight = 0;

	private final ArrayList<Label> mLabels = new ArrayList<Label>();

	/**
	 * @param fullColor
	 *           true for a colored ARGB strike, false for an alpha only one that takes the GL color.
	 * @param strikeWidth
	 *           Texture width in pixels, a power of two.
	 * @param strikeHeight
	 *           Texture height in pixels, a power of two.
	 */
	public LabelMaker(boolean fullColor, int strikeWidth, int strikeHeight) {
		mFullColor = fullColor;
		mStrikeWidth = strikeWidth;
		mStrikeHeight = strikeHeight;
	}

	/**
	 * Creates the texture name and sets its parameters.
	 */
	public void initialize(GL10 gl) {
		final int[] textures = new int[1];
		gl.glGenTextures(1, textures, 0);
		mTextureID = textures[0];
		gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureID);
		// Labels are drawn pixel for pixel, so nearest texel is exact.
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
	}

	/**
	 * Frees the texture.
	 */
	public void shutdown(GL10 gl) {
		gl.glDeleteTextures(1, new int[] { mTextureID }, 0);
	}

	/**
	 * Starts an empty, fully transparent strike bitmap to add labels to.
	 */
	public void beginAdding(GL10 gl) {
		mBitmap = Bitmap.createBitmap(mStrikeWidth, mStrikeHeight,
				mFullColor ? Bitmap.Config.ARGB_8888 : Bitmap.Config.ALPHA_8);
		mCanvas = new Canvas(mBitmap);
	}

	/**
	 * Draws the text into the strike, to the right of the previous label, or at the start of a new
	 * row when it does not fit.
	 *
	 * @return The label's id: 0 for the first label added, then 1, 2, ...
	 */
	public int add(GL10 gl, String text, Paint textPaint) {
		final Paint.FontMetrics metrics = textPaint.getFontMetrics();
		final int width = (int) Math.ceil(textPaint.measureText(text));
		final int height = (int) Math.ceil(metrics.descent - metrics.ascent);
		if (mU + width > mStrikeWidth) {
			mU = 0;
			mV += mLineHeight;
			mLineHeight = 0;
		}
		// The ascent is negative: the baseline lies -ascent below the label's top.
		mCanvas.drawText(text, mU, mV - metrics.ascent, textPaint);
		// The bitmap's first row is texture row 0, so a negative crop height turns the label the
		// right way up.
		final int[] crop = new int[] { mU, mV + height, width, -height };
		mLabels.add(new Label(width, height, crop));
		mU += width;
		mLineHeight = Math.max(mLineHeight, height);
		return mLabels.size() - 1;
	}

	/**
	 * Uploads the strike into the texture and frees the bitmap.
	 */
	public void endAdding(GL10 gl) {
		gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureID);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, mBitmap, 0);
		mBitmap.recycle();
		mBitmap = null;
		mCanvas = null;
	}

	/**
	 * @return The label's width in pixels.
	 */
	public float getWidth(int labelID) {
		return mLabels.get(labelID).mWidth;
	}

	/**
	 * @return The label's height in pixels.
	 */
	public float getHeight(int labelID) {
		return mLabels.get(labelID).mHeight;
	}

	/**
	 * Sets up blended drawing from the strike, with one unit per pixel and the origin at the bottom
	 * left of a view of the given size.
	 */
	public void beginDrawing(GL10 gl, float viewWidth, float viewHeight) {
		gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureID);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		// The texture environment belongs to the texture unit, not to the texture, and other
		// drawing changes it, so it is set for every use. An alpha only strike takes its color
		// from the GL color.
		gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glPushMatrix();
		gl.glLoadIdentity();
		gl.glOrthof(0, viewWidth, 0, viewHeight, 0, 1);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glPushMatrix();
		gl.glLoadIdentity();
	}

	/**
	 * Draws a label with its bottom left corner at x, y in window pixels.
	 *
	 * @param drawOnBackground
	 *           true draws at depth 1, the far plane, so the label only shows where nothing nearer
	 *           was drawn; false draws at depth 0, over everything.
	 */
	public void draw(GL10 gl, float x, float y, int labelID, boolean drawOnBackground) {
		final Label label = mLabels.get(labelID);
		((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, label.mCrop, 0);
		((GL11Ext) gl).glDrawTexiOES((int) x, (int) y, drawOnBackground ? 1 : 0, label.mWidth, label.mHeight);
	}

	/**
	 * Undoes beginDrawing: turns blending and texturing off again and restores both matrices,
	 * leaving the model view mode active.
	 */
	public void endDrawing(GL10 gl) {
		gl.glDisable(GL10.GL_BLEND);
		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glPopMatrix();
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glPopMatrix();
	}

	/** A label's size and its place in the strike as a crop rectangle. */
	private static final class Label {
		final int mWidth;
		final int mHeight;
		final int[] mCrop;

		Label(int width, int height, int[] crop) {
			mWidth = width;
			mHeight = height;
			mCrop = crop;
		}
	}
}
