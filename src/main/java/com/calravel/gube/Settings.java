/*
 * Loads the game's user settings from private SharedPreferences and turns the stored slider
 * positions (mostly 0..100) into working values such as speeds, times and distances. Stored keys
 * are the decimal strings of the layout ids, so the same id names both the widget and its
 * preference. Two shared instances split reading and writing; derived fields change only when
 * load() runs again on that instance.
 */
package com.calravel.gube;

import android.content.SharedPreferences;

public class Settings {

	protected SharedPreferences mSettings;

	private static final String SETTINGS_NAME = "GubeSettings";

	/**
	 * Synchronized with the getters, so a reader never sees a half-loaded set of values. If any
	 * stored value has the wrong type or reading fails, every stored setting is wiped and loaded
	 * again as defaults; an exception from that second load is not caught.
	 */
	public final synchronized void load() {
		mSettings = Gube.ACTIVE_INSTANCE.getSharedPreferences(SETTINGS_NAME, android.content.Context.MODE_PRIVATE);
		
		try
		{
			doLoad();
		}
		catch (Exception ex)
		{
			//If loading failed. Clear the settings and reload.
			SharedPreferences.Editor edt = mSettings.edit();
			edt.clear();
			edt.commit();
			mSettings = Gube.ACTIVE_INSTANCE.getSharedPreferences(SETTINGS_NAME, android.content.Context.MODE_PRIVATE);
			doLoad();
		}
	}
	
	public final boolean trackballAvailable( ) {
		return TRACKBALL_AVAILABLE;
	}
	
	private void doLoad() {
		int cs = mSettings.getInt(""+R.id.cube_rotation_speed,33);
		mCubeRotationSpeed = 18 + 54.0f * cs / 100; // 18 .. 72, default 36
		
		int lpr = mSettings.getInt(""+R.id.layer_rotation_speed,56);
		// Integer division truncates: the default 56 gives 504 / 10 = 50, so 100 - 50 = 50 ms, and
		// 100 gives 10 ms.
		mLayerRotationTime = 100 - lpr * 9/10; // 100ms .. 10 ms, default 50
		
		mFingerErrorMargin=0.028f;
		
		int dts = mSettings.getInt(""+R.id.layer_rotation_sensitivity, 83);
		// A higher sensitivity means a shorter swipe: the default 83 gives 0.02 + 17 * 0.0018 =
		// 0.0506, and 100 gives the minimum 0.02.
		mDistanceToTriggerSwipe = 0.02f + (100 - dts) * 0.18f/100; // .02 .. .2, default .05
		
		mUseGestureDetector = mSettings.getBoolean(""+R.id.layer_rotation_feedback, true);
		mHighQuality = mSettings.getBoolean(""+R.id.graphics_high_quality, true);
		mUseLighting = mSettings.getBoolean(""+R.id.graphics_lighting, false);
		mUseTextures = mSettings.getBoolean(""+R.id.graphics_textures, true);
		mShowStopWatch = mSettings.getBoolean(""+R.id.graphics_stopwatch, true);
		mDisableScreenTimeout=mSettings.getBoolean(""+R.id.graphics_noscreentimeout, true);
		
		int rm = mSettings.getInt(""+R.id.actions_random_moves, 450);
		mRandomMoves = getRandomMoves(rm);

		mUseTrackball = mSettings.getBoolean(""+R.id.cube_rotation_trackball, false);
		
		int ts = mSettings.getInt(""+R.id.trackball_speed, 49);
		// Adding one keeps the speed at 1 or more for a stored 0; the default 49 gives 50.
		mTrackballSpeed = ts + 1;
	}
	
	/**
	 * Squares the slider value scaled to hundreds, so 450 gives 4.5 * 4.5 = 20.25, rounded to 20;
	 * any value below 100 is raised to 1 move.
	 */
	public final static int getRandomMoves( int rm ) {
		float r = rm /100.0f;
		r*=r;
		r=Math.max(1.0f, r);
		return Math.round(r); // (rm/100)^2, at least 1, default 20
	}

	public final synchronized int getLayerRotationTime() {
		return mLayerRotationTime;
	}
	
	public final synchronized float getCubeRotationSpeed() {
		return mCubeRotationSpeed;
	}

	public final synchronized float getFingerErrorMargin() {
		return mFingerErrorMargin;
	}

	public final synchronized float getDistanceToTriggerSwipe() {
		return mDistanceToTriggerSwipe;
	}

	public final synchronized boolean getUseGestureDetector() {
		return mUseGestureDetector;
	}

	public final synchronized boolean getHighQuality() {
		return mHighQuality;
	}
	
	public final synchronized boolean getUseLighting() {
		return mUseLighting;
	}
	
	public final synchronized boolean getUseTextures() {
		return mUseTextures;
	}

	public final synchronized boolean getShowStopWatch() {
		return mShowStopWatch;
	}
	
	public final synchronized boolean getDisableScreenTimeout() {
		return mDisableScreenTimeout;
	}

	public final synchronized int getRandomMoves() {
		return mRandomMoves;
	}
	
	public final synchronized boolean getUseTrackball() {
		return mUseTrackball;
	}

	public final synchronized float getTrackballSpeed() {
		return mTrackballSpeed;
	}

	protected float mCubeRotationSpeed = 36.0f;

	protected int mLayerRotationTime = 50;

	protected float mFingerErrorMargin = 0.028f;

	protected float mDistanceToTriggerSwipe = 0.05f;

	protected boolean mUseGestureDetector = true;

	protected boolean mHighQuality = true;

	protected boolean mUseLighting = false;
	
	protected boolean mUseTextures = true;
	
	protected boolean mShowStopWatch = true;
	
	protected boolean mDisableScreenTimeout = true;
	
	protected int mRandomMoves = 20;
	
	protected boolean mUseTrackball = false;

	
	protected float mTrackballSpeed = 50f;

	
	protected static boolean TRACKBALL_AVAILABLE = false;
	
	/**
	 * Reads raw stored values by id; mSettings is only set by load(), so load() must run on this
	 * instance first.
	 */
	public static final class Read extends Settings {
		public final int getInt(int id, int def) {
			return mSettings.getInt("" + id, def);
		}
		public final boolean getBoolean(int id, boolean def) {
			return mSettings.getBoolean("" + id, def);
		}
	}
	
	public static final class Write extends Settings {
		private SharedPreferences.Editor mEditor;
		
		/**
		 * Opens an editor at most once per editing session, loading the preferences first so
		 * mSettings is not null.
		 */
		public final void beginEdit() {
			if (mEditor == null) {
				load();
				mEditor = mSettings.edit();
			}
		}
		
		public final void setInt(int id, int val) {
			beginEdit();
			mEditor.putInt("" + id, val);
		}

		public final void setBoolean(int id, boolean val) {
			beginEdit();
			mEditor.putBoolean("" + id, val);
		}
		
		/**
		 * Writes pending changes and opens a fresh editor so later set calls keep working; returns
		 * false when nothing was being edited.
		 */
		public boolean commit() {
			if ( mEditor != null ) {
				endEdit();
				beginEdit();
				
				return true;
			}
			
			return false;
		}
		
		/**
		 * After this the next set call starts a new session, which reloads the settings.
		 */
		public final void endEdit() {
			if (mEditor != null) {
				mEditor.commit();
			}
			
			mEditor = null;
		}
	}

	/**
	 * Each instance keeps its own derived fields, so values written through the writer reach the
	 * reader's getters only after the reader's load() runs again.
	 */
	public final static Read SETTINGS_READ = new Read();
	public final static Write SETTINGS_WRITE = new Write();
}
