package com.calravel.gube;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.opengl.GLUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.calravel.gube.geometry.Face;
import com.calravel.gube.geometry.Shape;
import com.calravel.gube.geometry.World;
import com.calravel.gube.shapes.TurnLayer;
import com.calravel.gube.util.Calc;
import com.calravel.gube.util.IStopWatch;
import com.calravel.gube.util.Matrix;
import com.calravel.gube.util.MatrixGrabber;
import com.calravel.gube.util.Point;
import com.calravel.gube.util.SavedState;
import com.calravel.gube.util.StopWatchSprite;
import com.calravel.gube.util.Vector;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

/**
 * 3D graphics code for the Gube.
 * <p>
 * The renderer first sets up the 3D scene, then populates the scene with objects and finally
 * renders the scene (called from a separate rendering thread).
 */
public final class GubeRenderer implements RenderThread.Renderer {

	/* Screen coordinates:
	 * (0,0) is in the upper left corner and (W,H) is in the lower right,
	 * with Z coming out of the screen.
	 */

	private Gube mCallback;

	private World mWorld;

	/**
	 * Used to get the current ModelView Matrix. Guarded by MGrabber.
	 */
	private final MatrixGrabber mMGrabber = new MatrixGrabber();

	/**
	 * Initial Model View matrix. Only used once before {@link #mMGrabber} data becomes available.
	 */
	private float[] mInitialMatrix = null;

	/**
	 * Was Initial Matrix loaded from MGrabber?
	 */
	private boolean mInitialMatrixLoaded = false;

	/** Used to draw the stop watch */
	private StopWatchSprite mStopWatch = null;

	private boolean mIsSplashScreen = false;

	/**
	 * A value of -1 in both fields means no turn is in progress.
	 */
	private float mStartTurnX = -1;
	private float mStartTurnY = -1;

	private boolean mStartLayerTurnsOnly;

	/**
	 * Rotation angles (in degrees) to apply to the model view matrix on the next frame.
	 */
	private float mX;
	private float mY;
	private float mZ;

	/**
	 * OpenGL texture unit for standard Gube textures.
	 */
	private int mTextureID;

	/**
	 * OpenGL texture unit for the Gube splash screen texture.
	 */
	private int mSplashTextureID;

	/**
	 * OpenGL texture unit for the background image.
	 */
	private int mBackgroundTextureID;

	/**
	 * Sets the rotation angles to apply to the whole Gube on the next frame.
	 */
	public final void addAngle(float x, float y, float z) {
		// While the splash screen shows, all rotation input is ignored.
		if (!mIsSplashScreen) {
			mX = x;
			mY = y;
			mZ = z;
		}
	}

	/**
	 * Called to denote that the user has stopped turning the cube (for now).
	 * 
	 * @see #rotationStarts(float, float, float, boolean)
	 */
	public final void rotationEnded() {
		if (!mIsSplashScreen) {
			mStartTurnX = -1;
			mStartTurnY = -1;
		}
	}

	/**
	 * @return Whether the user only want to rotate layers or the whole Gube...
	 * @see #rotationStarts(float, float, float, boolean)
	 */
	public final boolean doLayerTurnsOnly() {
		return this.mStartLayerTurnsOnly;
	}

	/**
	 * @return The StopWatch that is used to time the player.
	 */
	public final IStopWatch getStopWatch() {
		return this.mStopWatch;
	}

	/**
	 * @return Whether the Splash Screen should be shown (if textures are enabled).
	 */
	public final boolean isSplashScreenShowing() {
		return mIsSplashScreen;
	}

	public final void hideSplashScreen() {
		mIsSplashScreen = false;
	}

	/**
	 * Called to denote that the user starts a rotation.
	 * 
	 * @param x
	 *           Screen coord from MotionEvent.
	 * @param y
	 *           Screen coord from MotionEvent.
	 * @param z
	 *           Screen coord from MotionEvent.
	 * @param layerTurnsOnly
	 *           True if only layers should be turned instead of the whole Gube.
	 * 
	 * @see #rotationEnded()
	 */
	public final void rotationStarts(float x, float y, float z, boolean layerTurnsOnly) {
		if (!mIsSplashScreen) {
			mStartTurnX = x;
			mStartTurnY = y;
			mStartLayerTurnsOnly = layerTurnsOnly;
		}
	}

	/**
	 * Scratch buffer holding two unprojected points (x, y, z each).
	 */
	private final float[] _tempViewVector = new float[6];

	private final TurnLayer turnLayer(Shape cube, Face square, int face) {
		return TurnLayer.selectAndTurnLayer(mCallback, mWorld, cube, square, face);
	}

	/**
	 * See if the user had started to turn a layer and if so which layer to turn where.
	 * 
	 * @param currentCube
	 *           Used to see which cube and face were clicked.
	 * @param currentFace
	 *           Used to see which cube and face were clicked.
	 * @param viewport
	 *           The camera view settings.
	 * @param endTurnX
	 * @param endTurnY
	 * @param flingSpeed
	 *           Not used.
	 * @return Which layer to turn where, or {@code null} if the user hasn't signalled a turn yet.
	 */
	public final TurnLayer turnLayer(Shape currentCube, Face currentFace, int[] viewport, float endTurnX, float endTurnY,
			float flingSpeed) {
		TurnLayer myResult = null;
		if (mStartTurnX != -1 && mStartTurnY != -1) { // if user had started a turn
			if (currentCube != null && currentFace != null) { // And we had set up the proper data
				// Both swipe ends are unprojected at the same window depth, so the swipe vector
				// lies in one plane between near and far.
				final float winZ = VIEWPORT_Z_FOR_SWIPE_MEASURE;
				final float[] modelView = mMGrabber.mModelView;
				final float[] projection = mMGrabber.mProjection;
				// Touch coordinates have their origin at the top left, but unprojection expects
				// OpenGL window coordinates with the origin at the bottom left. So y is flipped
				// against the viewport: with viewport {0,0,480,800}, a touch at y=100 becomes 700.
				Matrix.gluUnProject(mStartTurnX, viewport[1] + viewport[3] - mStartTurnY, winZ, modelView, 0, projection, 0,
						viewport, 0, _tempViewVector, 0);
				Matrix.gluUnProject(endTurnX, viewport[1] + viewport[3] - endTurnY, winZ, modelView, 0, projection, 0,
						viewport, 0, _tempViewVector, 3);
				final Calc.Segment swipe = new Calc.Segment(_tempViewVector, 0);
				final Vector vSwipe = swipe.P1.minusNew(swipe.P0);
				// We do a dot product because it's cheaper. A good "distance" measure is not easy to do.
				final float vSwipeDotVSwipe = vSwipe.dot(vSwipe);
				// The squared length is compared directly, so the configured trigger distance must
				// be in squared world units.
				if (vSwipeDotVSwipe >= Settings.SETTINGS_READ.getDistanceToTriggerSwipe()) { // if we've swiped enough
					// So the swiping is over
					mStartTurnX = -1;
					mStartTurnY = -1;
					// Now see along what direction the user wanted to turn the cube
					final float absX = Math.abs(vSwipe.x);
					final float absY = Math.abs(vSwipe.y);
					final float absZ = Math.abs(vSwipe.z);
					// Try the axes from the largest swipe component to the smallest
					final float[] maxValues = new float[] { absX, absY, absZ };
					// The sort is ascending, so the loop below walks from the largest swipe
					// component to the smallest.
					Arrays.sort(maxValues);
					for (int i = 2; i >= 0; i--) {
						final float maxV = maxValues[i];
						// The axis codes are 1, 2 and 3 for x, y and z, negated when the swipe
						// runs along the negative direction of that axis.
						if (maxV == absX)
							myResult = turnLayer(currentCube, currentFace, vSwipe.x < 0 ? -1 : 1);
						else if (maxV == absY)
							myResult = turnLayer(currentCube, currentFace, vSwipe.y < 0 ? -2 : 2);
						else
							myResult = turnLayer(currentCube, currentFace, vSwipe.z < 0 ? -3 : 3);
						// A null means no layer could be turned along this axis, so the next
						// largest axis is tried.
						if (myResult != null)
							break;
					}
				}
			}
		}
		return myResult;
	}

	/**
	 * The paint to use when drawing the stop watch's digits.
	 */
	private Paint mLabelPaint = null;

	/**
	 * Texture crop rect to use with {@link #mSplashTextureID}.
	 */
	private final static int[] smSplashCrop = new int[] { 0, 0, 256, 256 };

	/**
	 * Texture crop rect to use with {@link #mBackgroundTextureID}.
	 */
	private final static int[] smBackgroundCrop = new int[4];

	/**
	 * Use to get a pick ray: convert touch screen [2D] coords to a [3D] ray.
	 * 
	 * @param viewport
	 *           From OpenGL.
	 * @param x
	 *           Coord from MotionEvent.
	 * @param y
	 *           Coord from MotionEvent.
	 * @return A segment that you can use to intersect polygons with, or {@code null} while the splash screen
	 *         is showing.
	 */
	public final Calc.Segment getPickRay(int[] viewport, int x, int y) {
		Calc.Segment result = null;
		if (!mIsSplashScreen) {
			final float[] modelView = mMGrabber.mModelView;
			final float[] projection = mMGrabber.mProjection;
			// Window depths 0 and 1 map to the near and far clip planes, so the segment spans the
			// whole visible depth of the frustum.
			Matrix.gluUnProject(x, viewport[1] + viewport[3] - y, 0.0f, modelView, 0, projection, 0, viewport, 0,
					_tempViewVector, 0);
			Matrix.gluUnProject(x, viewport[1] + viewport[3] - y, 1.0f, modelView, 0, projection, 0, viewport, 0,
					_tempViewVector, 3);
			result = new Calc.Segment(_tempViewVector, 0);
		}
		return result;
	}

	/**
	 * Find the Face involved in a click. If this returns a Face, then you should be able to call turnLayer.
	 * 
	 * @param pickRay
	 *           The segment to intersect with.
	 * @param currentSquare The Face found will be stored here.
	 * @param currentCube The Shape found will be stored here.
	 * @return Point If pickRay intersects with a face: returns the [normalized] Point in Face UV coords that was found.
	 */
	public final Point findFace(Calc.Segment pickRay, Face[] currentSquare, Shape[] currentCube) {
		final TurnLayer pickedLayer = mCallback.findLayer(pickRay); // might be null
		return pickedLayer == null ? null : mWorld.findFace(pickRay, pickedLayer, currentSquare, currentCube);
	}

	/**
	 * Constructs a renderer.
	 * <p>
	 * We need to grab some device properties here (so we do not have to constantly reinvoke them to get them).
	 * 
	 * @param gubeInstance
	 *           The callback for user input, sounds, etc.
	 * @param initialModel
	 *           The initial model view matrix to set the view with. You can send null here.
	 */
	public GubeRenderer(World world, Gube gubeInstance, float[] initialModel) {
		final WindowManager wm = (WindowManager) gubeInstance.getSystemService(Context.WINDOW_SERVICE);
		final DisplayMetrics displayMetrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(displayMetrics);
		mWorld = world;
		mCallback = gubeInstance;
		if (initialModel != null) {
			// The array is copied, so initialModel must hold at least 16 floats and may be changed
			// by the caller afterwards.
			mInitialMatrix = new float[16];
			System.arraycopy(initialModel, 0, mInitialMatrix, 0, 16);
		}
		mLabelPaint = new Paint();
		// The digit size scales with screen density; at density 1.5 it is 30 pixels.
		final int textSize = (int) Math.floor(20 * displayMetrics.density);
		mLabelPaint.setTextSize(textSize);
		mLabelPaint.setAntiAlias(true);
		mLabelPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
		mLabelPaint.setARGB(0xff, 0xff, 0xff, 0xff);
	}

	/**
	 * Stores the current model view matrix and the stop watch state into the given state.
	 */
	public final void getSavedState(SavedState state) {
		final float[] mv = new float[16];
		// The copy is made under the grabber's lock, so a frame being drawn cannot hand back a
		// half-updated matrix.
		synchronized (mMGrabber) {
			System.arraycopy(mMGrabber.mModelView, 0, mv, 0, 16);
		}
		state.mModelViewMatrix = mv;
		if (mStopWatch != null)
			mStopWatch.getSavedState(state);
	}

	private static final float VIEWPORT_Z_FOR_SWIPE_MEASURE = 0.5f;

	/** Used to pass OpenGL float data */
	private final static float[] _tempFloat = new float[4];

	/**
	 * Every call overwrites the same shared array, so each result must be consumed by its GL call
	 * before the next call.
	 */
	private final static float[] _getTempFloat(float x, float y, float z, float w) {
		_tempFloat[0] = x;
		_tempFloat[1] = y;
		_tempFloat[2] = z;
		_tempFloat[3] = w;
		return _tempFloat;
	}

	@Override
	public final void drawFrame(GL10 gl) {

		// Settings are re-read on every frame, so a change takes effect on the next frame.
		if (Settings.SETTINGS_READ.getHighQuality()) {
			// Quality prevails over performance
			gl.glShadeModel(GL10.GL_SMOOTH);
			gl.glEnable(GL10.GL_DITHER);
			gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
			gl.glHint(GL10.GL_POINT_SMOOTH_HINT, GL10.GL_NICEST);
			gl.glHint(GL10.GL_LINE_SMOOTH_HINT, GL10.GL_NICEST);
		}
		else {
			// Performance prevails over quality
			gl.glShadeModel(GL10.GL_FLAT);
			gl.glDisable(GL10.GL_DITHER);
			gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
			gl.glHint(GL10.GL_POINT_SMOOTH_HINT, GL10.GL_FASTEST);
			gl.glHint(GL10.GL_LINE_SMOOTH_HINT, GL10.GL_FASTEST);
		}
		// --- Default textures mode ---
		if (Settings.SETTINGS_READ.getUseTextures()) {
			gl.glEnable(GL10.GL_TEXTURE_2D);
		}
		else {
			gl.glDisable(GL10.GL_TEXTURE_2D);
		}
		// --- Lighting and shading ---
		if (Settings.SETTINGS_READ.getUseLighting()) {
			gl.glEnable(GL10.GL_LIGHTING);
			gl.glEnable(GL10.GL_COLOR_MATERIAL);
			gl.glLightModelfv(GL10.GL_LIGHT_MODEL_AMBIENT, _getTempFloat(0.1f, 0.1f, 0.1f, 0.5f), 0);
			gl.glLightModelfv(GL10.GL_LIGHT_MODEL_TWO_SIDE, _getTempFloat(0.0f, 0.0f, 0.0f, 0.0f), 0);
			gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_AMBIENT, _getTempFloat(0.0f, 0.0f, 0.0f, 1.0f), 0);
			gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_DIFFUSE, _getTempFloat(0.0f, 0.0f, 0.0f, 1.0f), 0);
			gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_SPECULAR, _getTempFloat(0.0f, 0.0f, 0.0f, 1.0f), 0);
			gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_SHININESS, _getTempFloat(30.0f, 0.0f, 0.0f, 0.0f), 0);
			gl.glEnable(GL10.GL_LIGHT0);
		}
		else { // Disable lighting
			gl.glDisable(GL10.GL_LIGHTING);
			gl.glDisable(GL10.GL_COLOR_MATERIAL);
			gl.glDisable(GL10.GL_LIGHT0);
		}
		// Begin rendering
		if (mCallback != null)
			mCallback.animate();
		// Clear screen + depth buffer
		gl.glClearColor(0.5f, 0.5f, 0.5f, 1);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		// Enable textures
		gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureID);
		// Prepare to edit model view
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		synchronized (mMGrabber) { // Copy matrices
			// A zero w-scale entry or a NaN means the grabbed model view has degenerated. Dropping
			// back to the default view recovers from this.
			if ((mInitialMatrixLoaded && (mMGrabber.mModelView[15] == 0.0))
					|| (Float.isNaN(mMGrabber.mModelView[0]))) {
				// View transformation matrix failure... reset!
				mInitialMatrixLoaded = false;
				mInitialMatrix = null;
				// The non-zero angle forces the rotation branch below on this frame, which also
				// re-grabs the new matrix.
				mX = 1; // spin a bit after the reset.
			}
			if (!mInitialMatrixLoaded) { // First time we get here look in the initial matrix
				mInitialMatrixLoaded = true;
				if (mInitialMatrix != null) { // If we have an initial view prematrix..
					gl.glLoadMatrixf(mInitialMatrix, 0); // Use it...
					mInitialMatrix = null;
				}
				else {
					gl.glLoadIdentity();
					// With the frustum's near plane at 2 and far plane at 5, a translation of -3
					// keeps the scaled cube inside the depth range.
					gl.glTranslatef(0, 0, -3);
					gl.glScalef(0.59f, 0.59f, 0.59f);
					gl.glRotatef(45, 0, 1, 0);
					gl.glRotatef(45, 1, 0, 0);
				}
				// Also refresh! - or else we could get a matrix from the OpenGL
				// that does not match the grabbed one
				mMGrabber.getCurrentModelView(gl);
				mMGrabber.getCurrentProjection(gl);
			}
			else { // Set matrix mModelView to this one
				gl.glLoadMatrixf(mMGrabber.mModelView, 0);
			}
			// Handle rotation
			if (mX != 0 || mY != 0 || mZ != 0) {
				float[] mtrx = mMGrabber.getCurrentModelView(gl);
				// Elements 1, 5 and 9 form the viewer's up axis in model coordinates. Rotating
				// about it turns the cube around the screen's vertical axis whatever its current
				// orientation is. The matrix is re-grabbed before each axis because every rotation
				// changes it.
				gl.glRotatef(mX, mtrx[1], mtrx[5], mtrx[9]);
				mtrx = mMGrabber.getCurrentModelView(gl);
				gl.glRotatef(mY, mtrx[0], mtrx[4], mtrx[8]);
				mtrx = mMGrabber.getCurrentModelView(gl);
				gl.glRotatef(mZ, mtrx[2], mtrx[6], mtrx[10]);
				// This stores the rotated matrix so the next frame can reload it.
				mMGrabber.getCurrentModelView(gl);
				mZ = mY = mX = 0;
			}
		}
		gl.glColor4f(0.0f, 0.0f, 0.0f, 1.0f);
		// Set up the light with an identity model view so it stays fixed relative to the viewer
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		// The light is set under an identity model view. A w of 0 makes it directional, shining
		// along eye-space +Z, so it stays fixed as the cube turns.
		gl.glPushMatrix();
		gl.glLoadIdentity();
		gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_AMBIENT, _getTempFloat(0.0f, 0.0f, 0.0f, 1.0f), 0);
		gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_SPECULAR, _getTempFloat(1.0f, 1.0f, 1.0f, 1), 0);
		gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_DIFFUSE, _getTempFloat(0.9f, 0.9f, 0.9f, 0.5f), 0);
		gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_POSITION, _getTempFloat(0.0f, 0.0f, 1.0f, 0.0f), 0);
		gl.glPopMatrix();
		//Now render all coming vertices
		mWorld.draw(gl);
		// Render background.
		if (Settings.SETTINGS_READ.getUseTextures()) {
			drawBackground(gl);
		}
		if (!mIsSplashScreen) {
			// Optionally render stop watch
			if (Settings.SETTINGS_READ.getShowStopWatch()) {
				mStopWatch.draw(gl, 4, mViewHeight - mLabelPaint.getTextSize() - 4, mViewWidth, mViewHeight, false);
			}
		}
		else {
			if (Settings.SETTINGS_READ.getUseTextures())
				drawSplashScreen(gl);
		}
	}

	/**
	 * A callback used to animate before each frame is drawn.
	 */
	public interface AnimationCallback {
		/**
		 * Animate.
		 */
		public abstract void animate();
	}

	public final void handleAnimationThreadIsEnding() {
		if (mCallback != null) {
			mCallback.handleAnimationThreadIsEnding();
			// Clearing the callback makes any later call a no-op.
			mWorld = null;
			mCallback = null;
		}
	}

	private void drawBackground(GL10 gl) {
		final GL11 gl11 = (GL11) gl;
		final GL11Ext gl11Ext = (GL11Ext) gl;

		beginSplashDrawing(gl);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, mBackgroundTextureID);
		gl11.glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, smBackgroundCrop, 0);
		// A depth of 1 puts the background quad on the far plane. Since it is drawn after the
		// world and depth testing uses LEQUAL, it only fills pixels the cube left empty.
		gl11Ext.glDrawTexiOES(0, 0, 1, (int) mViewWidth, (int) mViewHeight);

		endSplashDrawing(gl);
	}

	private void drawSplashScreen(GL10 gl) {
		final GL11 gl11 = (GL11) gl;
		final GL11Ext gl11Ext = (GL11Ext) gl;

		beginSplashDrawing(gl);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, mSplashTextureID);
		gl11.glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, smSplashCrop, 0);
		// The splash is a square 80% of the view width, offset by a fifth of the width. At width
		// 480 it is 384 pixels wide at x=96, ending at the right edge. Depth 0 places it on the
		// near plane, over everything.
		double size = mViewWidth * 0.8;
		double pos = mViewWidth / 5;
		gl11Ext.glDrawTexiOES((int) pos, 0, 0, (int) size, (int) size);

		endSplashDrawing(gl);
	}

	private void beginSplashDrawing(GL10 gl) {
		gl.glShadeModel(GL10.GL_FLAT);
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		// In 16.16 fixed point, 0x10000 is 1.0, so the texture is drawn unmodulated and fully
		// opaque.
		gl.glColor4x(0x10000, 0x10000, 0x10000, 0x10000);
		// Now draw over some portion of the background
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glPushMatrix();
		gl.glLoadIdentity();
		// The orthographic projection maps one unit to one pixel with the origin at the bottom
		// left.
		gl.glOrthof(0, mViewWidth, 0, mViewHeight, 0, 1);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glPushMatrix();
		gl.glLoadIdentity();
	}

	/**
	 * This undoes beginSplashDrawing: it restores both pushed matrices and leaves the model view
	 * mode active.
	 */
	private void endSplashDrawing(GL10 gl) {
		gl.glDisable(GL10.GL_BLEND);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glPopMatrix();
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glPopMatrix();
	}

	/**
	 * @return The EGL config attributes: a 16 bit depth buffer.
	 */
	@Override
	public final int[] getConfigSpec() {
		return new int[] { EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_NONE };
	}

	/** Viewport W size, that is, the G surface view bounds */
	private float mViewWidth;

	/** Viewport H size, that is, the G surface view bounds */
	private float mViewHeight;

	/**
	 * Called when the size of the G surface view changes.
	 * 
	 * @param w
	 * @param h
	 */
	@Override
	public final void sizeChanged(GL10 gl, int w, int h) {
		// A zero width or height is skipped so the ratio below never divides by zero.
		if (w != 0 && h != 0) {
			mViewWidth = w;
			mViewHeight = h;
			gl.glViewport(0, 0, w, h);
			final float ratio = ((float) h) / w;
			float x;
			float y;
			// The shorter side of the near plane always gets a half-extent of 0.72. At 480x800,
			// x=0.72 and y=1.2; at 800x480, y=0.72 and x=1.2.
			if (h >= w) {
				x = 0.72f;
				y = x * ratio;
			}
			else {
				y = 0.72f;
				x = y / ratio;
			}
			gl.glMatrixMode(GL10.GL_PROJECTION);
			gl.glLoadIdentity();
			gl.glFrustumf(-x, x, -y, y, 2f, 5f);
			gl.glActiveTexture(GL10.GL_TEXTURE0);
			gl.glEnable(GL10.GL_CULL_FACE); // Cull bad polygons!
			gl.glEnable(GL10.GL_DEPTH_TEST);
			gl.glDepthFunc(GL10.GL_LEQUAL);
		}
	}

	/**
	 * Sets up the stop watch and the textures for a newly created surface.
	 */
	@Override
	public final void surfaceCreated(GL10 gl) {

		// Release the old stop watch resources
		if (mStopWatch != null) {
			// The stop watch object is reused across surfaces. Only its GL resources are released
			// and rebuilt, because the old texture names are gone with the old surface.
			mStopWatch.shutdown(gl);
		}
		else {
			mStopWatch = new StopWatchSprite();
		}
		// Initialize the Stop Watch
		mStopWatch.initialize(gl, mLabelPaint);
		// Stash the selection of which texture to use
		final int[] textures = new int[3];
		// Texture names belong to the GL context, so they are regenerated on every new surface.
		gl.glGenTextures(3, textures, 0);
		mTextureID = textures[0];
		mSplashTextureID = textures[1];
		mBackgroundTextureID = textures[2];

		// Activate gubepatch texture context
		setupTexture(gl, mTextureID, R.drawable.gubepatch, null);
		// Activate pointing finger texture context
		setupTexture(gl, mSplashTextureID, R.drawable.pointing_finger, null);
		// Activate background texture context
		setupTexture(gl, mBackgroundTextureID, R.drawable.background, smBackgroundCrop);
	}

	private void setupTexture(GL10 gl, int textureName, int resourceId, int[] cropRect) {
		// Activate proper texture context
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureName);
		// Set magnification and minification filters.
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		// These are the default, but we set anyway:
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);
		// Now for the texture itself. Read it...
		final InputStream is = mCallback.getResources().openRawResource(resourceId);
		Bitmap bitmap;
		try {
			bitmap = BitmapFactory.decodeStream(is);
		}
		finally {
			try {
				is.close();
			}
			catch (IOException e) {
				// Ignored.
			}
		}
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
		// Set up crop rect...
		if (cropRect != null) {
			cropRect[0] = cropRect[1];
			// The crop rect is sized to the decoded bitmap, so glDrawTexiOES stretches the whole
			// image over the view.
			cropRect[2] = bitmap.getWidth();
			cropRect[3] = bitmap.getHeight();
		}
		// Recycling is only done after texImage2D, because GL keeps its own copy of the pixels.
		bitmap.recycle();
	}
}
