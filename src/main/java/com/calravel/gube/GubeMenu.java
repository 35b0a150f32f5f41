package com.calravel.gube;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;

/**
 * <p>
 * Implements the settings menu of the game.
 * </p>
 */
public final class GubeMenu extends Activity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener {

	/**
	 * Static reference to the active instance of the menu class.
	 */
	public static GubeMenu ACTIVE_INSTANCE = null;

	/**
	 * The names of the various tabs.
	 */
	private static final String[] TAB_NAMES = { "main", "animation", "graphics" };

	/**
	 * The cache for the original text of the random moves label.
	 */
	private static String originalText_actions_random_moves_label = null;

	/**
	 * The main view.
	 */
	private View mMenuView;

	/**
	 * The view of the main tab.
	 */
	private View mTabViewMain;

	/**
	 * The view of the animation tab.
	 */
	private View mTabViewAnimation;

	/**
	 * The view of the graphics tab.
	 */
	private View mTabViewGraphics;

	/**
	 * Called when the menu activity is created. Here we populate the
	 * activity's view and place the splash screen in front, if there is one.
	 * 
	 * @param savedInstanceState
	 *            In case the activity is being created again from a previous
	 *            saved state, this is it (but if this is the first creation, it
	 *            is always null).
	 */
	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Hide the title bar.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Store the menu instance.
		ACTIVE_INSTANCE = this;

		// Check if the trackball is available.
		Settings.TRACKBALL_AVAILABLE = ((getResources().getConfiguration().navigation & Configuration.NAVIGATION_TRACKBALL) == Configuration.NAVIGATION_TRACKBALL);

		// Load the settings that are used by the menu.
		Settings.SETTINGS_READ.load();

		// Inflate the menu's view.
		mMenuView = LayoutInflater.from(this).inflate(R.layout.settings, null);

		// Set up the tabs.
		initMenu();

		// Attach listeners to various controls.
		attachListeners();

		// Set the view of the activity.
		this.setContentView(mMenuView);

		// Place the splash screen in front.
		if (Gube.ACTIVE_INSTANCE.mSplashScreen != null) {
			// The splash is added after setContentView, so it sits above the menu until it is
			// hidden.
			final ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			// A menu closed before the splash was hidden still holds it; it moves to this menu.
			if (Gube.ACTIVE_INSTANCE.mSplashScreen.getParent() != null)
				((ViewGroup) Gube.ACTIVE_INSTANCE.mSplashScreen.getParent()).removeView(Gube.ACTIVE_INSTANCE.mSplashScreen);
			this.addContentView(Gube.ACTIVE_INSTANCE.mSplashScreen, lp);
		}
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Called when the activity is (re)entered.
	 */
	@Override
	protected final void onResume() {
		super.onResume();

		/*
		 * Hide the splash screen.
		 */
		final View splashScreen = Gube.ACTIVE_INSTANCE != null ? Gube.ACTIVE_INSTANCE.mSplashScreen : null;
		if (splashScreen != null) {
			// The splash stays for 2500 ms after resume and then fades out over 1500 ms.
			splashScreen.postDelayed(new Runnable() {
				@Override
				public void run() {
					// The game instance is looked up again because it may have changed during the
					// 2500 ms delay.
					if (Gube.ACTIVE_INSTANCE != null) {
						final View splashScreen = Gube.ACTIVE_INSTANCE.mSplashScreen;
						if (splashScreen != null) {
							final Animation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
							fadeOutAnimation.setDuration(1500);
							splashScreen.startAnimation(fadeOutAnimation);
							// Set after the fade starts, so the splash is drawn until the fade ends.
							splashScreen.setVisibility(View.GONE);
							// Clearing the reference means the splash is faded only once, and
							// later menu creations no longer add it.
							Gube.ACTIVE_INSTANCE.mSplashScreen = null;
						}
					}
				}
			}, 2500);
		}

		// This runs on every resume, so button states are refreshed and a new edit is begun each
		// time the menu is re-entered.
		showMenu();
	}

	/**
	 * Called when the activity state has to be saved; commits all pending
	 * edits to the preferences.
	 * 
	 * @param bundle
	 *            The bundle in which the state is stored.
	 */
	@Override
	protected final void onSaveInstanceState(final Bundle bundle) {
		// Commit all edits to the preferences.
		Settings.SETTINGS_WRITE.endEdit();

		// Save the view state.
		super.onSaveInstanceState(bundle);
	}

	/**
	 * Consumes the key-down events of the menu and back keys.
	 */
	@Override
	public final boolean onKeyDown(final int keyCode, final KeyEvent msg) {
		// Back and menu key-downs are consumed so the default back handling cannot finish the
		// activity; closing happens on key-up instead.
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_BACK:
			break;

		default:
			return false;
		}
		return true;
	}

	/**
	 * Closes the menu when the menu or back key is released.
	 */
	@Override
	public final boolean onKeyUp(final int keyCode, final KeyEvent msg) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_MENU: {
			// The result carries no intent here, so no "button" extra reaches the caller.
			this.setResult(RESULT_OK);
			this.finish();
			break;
		}

		default:
			return false;
		}
		return true;
	}

	/**
	 * Shows the menu.
	 */
	private final void showMenu() {
		Gube gube = Gube.ACTIVE_INSTANCE;

		if (gube == null) {
			this.finish();
			return;
		}

		// The solved state and the random-moves flag are read under the lock of the Gube instance,
		// so both come from the same moment.
		synchronized (gube) {
			final boolean isSolved = gube.mWorld.hasBeenSolved();

			// The "Resume Game" button is not active, if the cube has been
			// solved; disable "New Game" and "Resolve" buttons while random
			// moves are being performed.
			mTabViewMain.findViewById(R.id.main_new_game).setEnabled(true);
			mTabViewMain.findViewById(R.id.main_quit).setEnabled(true);
			mTabViewMain.findViewById(R.id.main_resume_game).setEnabled(!isSolved);
			// This overrides the enable on "New Game" a few lines up; the later call wins.
			mTabViewMain.findViewById(R.id.main_new_game).setEnabled(!gube.mIsExecutingRandomMoves);
			mTabViewMain.findViewById(R.id.main_resolve).setEnabled(!gube.mIsExecutingRandomMoves && !isSolved);
		}

		// Set the first tab.
		((TabHost) mMenuView.findViewById(R.id.tabs)).setCurrentTab(0);

		// Begin edit.
		Settings.SETTINGS_WRITE.beginEdit();
	}

	/**
	 * Creates and sets up the tabs.
	 */
	private final void initMenu() {
		final TabHost tabs = (TabHost) mMenuView.findViewById(R.id.tabs);
		tabs.setup();

		TabHost.TabSpec tabSpec;

		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mTabViewMain = inflater.inflate(R.layout.settings_main, null);
		mTabViewAnimation = inflater.inflate(R.layout.settings_animation, null);
		mTabViewGraphics = inflater.inflate(R.layout.settings_graphics, null);

		final TabHost.TabContentFactory tabFactory = new TabHost.TabContentFactory() {
			@Override
			public View createTabContent(final String tag) {
				// The tag must match a TAB_NAMES entry. Any other tag gets null.
				if (TAB_NAMES[0].equals(tag)) {
					return mTabViewMain;
				}

				if (TAB_NAMES[1].equals(tag)) {
					return mTabViewAnimation;
				}

				if (TAB_NAMES[2].equals(tag)) {
					return mTabViewGraphics;
				}

				return null;
			}
		};

		int tabIndex = 0;
		Resources res = this.getResources();

		// The tab order follows TAB_NAMES: main, animation, graphics. showMenu selects index 0 and
		// relies on main being first.
		tabSpec = tabs.newTabSpec(TAB_NAMES[tabIndex++]);
		tabSpec.setContent(tabFactory);
		tabSpec.setIndicator(res.getString(R.string.tab_main), res.getDrawable(R.drawable.icon));
		tabs.addTab(tabSpec);

		tabSpec = tabs.newTabSpec(TAB_NAMES[tabIndex++]);
		tabSpec.setContent(tabFactory);
		tabSpec.setIndicator(res.getString(R.string.tab_layer_rotation), res.getDrawable(R.drawable.speedometer));
		tabs.addTab(tabSpec);

		tabSpec = tabs.newTabSpec(TAB_NAMES[tabIndex++]);
		tabSpec.setContent(tabFactory);
		tabSpec.setIndicator(res.getString(R.string.tab_graphics), res.getDrawable(R.drawable.pencil));
		tabs.addTab(tabSpec);

		tabs.setCurrentTab(0);
	}

	/**
	 * Initializes the listeners of the main controls.
	 */
	private final void attachListeners() {
		SeekBar speedCubeRotation = (SeekBar) mTabViewAnimation.findViewById(R.id.cube_rotation_speed);
		// Each value is stored under its control's view id. The literal is the fallback when
		// nothing is stored yet (33, 56, 83 and 450 for the seek bars).
		speedCubeRotation.setProgress(Settings.SETTINGS_READ.getInt(speedCubeRotation.getId(), 33));
		speedCubeRotation.setOnSeekBarChangeListener(this);

		CheckBox trackballCubeRotation = (CheckBox) mTabViewAnimation.findViewById(R.id.cube_rotation_trackball);

		trackballCubeRotation.setChecked(Settings.SETTINGS_READ.getBoolean(trackballCubeRotation.getId(), false));

		// Without a trackball the checkbox is disabled and gets no listener, so its stored value
		// is never changed from this menu.
		if (Settings.SETTINGS_READ.trackballAvailable()) {
			trackballCubeRotation.setEnabled(true);
			trackballCubeRotation.setOnCheckedChangeListener(this);
		} else {
			trackballCubeRotation.setEnabled(false);
		}

		SeekBar speedLayerRotation = (SeekBar) mTabViewAnimation.findViewById(R.id.layer_rotation_speed);
		speedLayerRotation.setProgress(Settings.SETTINGS_READ.getInt(speedLayerRotation.getId(), 56));
		speedLayerRotation.setOnSeekBarChangeListener(this);

		SeekBar sensitivityLayerRotation = (SeekBar) mTabViewAnimation.findViewById(R.id.layer_rotation_sensitivity);
		sensitivityLayerRotation.setProgress(Settings.SETTINGS_READ.getInt(sensitivityLayerRotation.getId(), 83));
		sensitivityLayerRotation.setOnSeekBarChangeListener(this);

		CheckBox feedbackLayerRotation = (CheckBox) mTabViewAnimation.findViewById(R.id.layer_rotation_feedback);
		feedbackLayerRotation.setChecked(Settings.SETTINGS_READ.getBoolean(feedbackLayerRotation.getId(), true));
		feedbackLayerRotation.setOnCheckedChangeListener(this);

		CheckBox graphics_high_quality = (CheckBox) mTabViewGraphics.findViewById(R.id.graphics_high_quality);
		graphics_high_quality.setChecked(Settings.SETTINGS_READ.getBoolean(graphics_high_quality.getId(), true));
		graphics_high_quality.setOnCheckedChangeListener(this);

		CheckBox graphics_lighting = (CheckBox) mTabViewGraphics.findViewById(R.id.graphics_lighting);
		graphics_lighting.setChecked(Settings.SETTINGS_READ.getBoolean(graphics_lighting.getId(), false));
		graphics_lighting.setOnCheckedChangeListener(this);

		CheckBox graphics_textures = (CheckBox) mTabViewGraphics.findViewById(R.id.graphics_textures);
		graphics_textures.setChecked(Settings.SETTINGS_READ.getBoolean(graphics_textures.getId(), true));
		graphics_textures.setOnCheckedChangeListener(this);

		CheckBox graphics_stopwatch = (CheckBox) mTabViewGraphics.findViewById(R.id.graphics_stopwatch);
		graphics_stopwatch.setChecked(Settings.SETTINGS_READ.getBoolean(graphics_stopwatch.getId(), true));
		graphics_stopwatch.setOnCheckedChangeListener(this);

		CheckBox graphics_noscreentimeout = (CheckBox) mTabViewGraphics.findViewById(R.id.graphics_noscreentimeout);
		graphics_noscreentimeout.setChecked(Settings.SETTINGS_READ.getBoolean(graphics_noscreentimeout.getId(), true));
		graphics_noscreentimeout.setOnCheckedChangeListener(this);

		final Button newGameButton = (Button) mTabViewMain.findViewById(R.id.main_new_game);
		newGameButton.setOnClickListener(this);

		final Button resumeGameButton = (Button) mTabViewMain.findViewById(R.id.main_resume_game);
		resumeGameButton.setOnClickListener(this);

		final Button resolveButton = (Button) mTabViewMain.findViewById(R.id.main_resolve);
		resolveButton.setOnClickListener(this);

		final Button helpButton = (Button) mTabViewMain.findViewById(R.id.main_help);
		helpButton.setOnClickListener(this);

		final Button quitButton = (Button) mTabViewMain.findViewById(R.id.main_quit);
		quitButton.setOnClickListener(this);

		final SeekBar actionsRandomMoves = (SeekBar) mTabViewMain.findViewById(R.id.actions_random_moves);
		actionsRandomMoves.setProgress(Settings.SETTINGS_READ.getInt(actionsRandomMoves.getId(), 450));
		// Force the update of the label.
		onProgressChanged(actionsRandomMoves, actionsRandomMoves.getProgress(), false);
		// The listener is attached after the stored value is applied, so loading the value does
		// not go through the listener.
		actionsRandomMoves.setOnSeekBarChangeListener(this);
	}

	/**
	 * Handles clicks on the buttons of the main tab. The id of the clicked
	 * button (and, for a new game, the number of random moves) is returned to
	 * the calling activity.
	 * 
	 * @param button
	 *            The clicked button.
	 */
	public final void onClick(View button) {
		final Intent returnIntent = new Intent();

		// Every result intent carries "button". Only "New Game" adds "moves".
		returnIntent.putExtra("button", button.getId());

		switch (button.getId()) {
		case R.id.main_new_game: {
			// Disable the button.
			button.setEnabled(false);

			// The move count comes from the seek bar position through Settings.getRandomMoves, the
			// same mapping used for the label.
			int numberOfMoves = Settings.getRandomMoves(((SeekBar) mTabViewMain.findViewById(R.id.actions_random_moves)).getProgress());

			returnIntent.putExtra("moves", numberOfMoves);

			this.setResult(RESULT_OK, returnIntent);
			this.finish();
		}
			break;

		case R.id.main_resume_game: {
			// Disable the button.
			button.setEnabled(false);

			this.setResult(RESULT_OK, returnIntent);
			this.finish();
		}
			break;

		case R.id.main_resolve: {
			// Disable the button.
			button.setEnabled(false);

			this.setResult(RESULT_OK, returnIntent);
			this.finish();
		}
			break;

		// Help opens on top of the menu and sets no result.
		case R.id.main_help: {
			Intent helpIntent = new Intent(this, Help.class);
			this.startActivity(helpIntent);
		}
			break;

		case R.id.main_quit: {
			// Commit all edits to the preferences.
			Settings.SETTINGS_WRITE.endEdit();

			this.setResult(RESULT_OK, returnIntent);
			this.finish();
		}
			break;
		}
	}

	/**
	 * Method called when any of the checkboxes changes.
	 * 
	 * @param button
	 *            The checkbox that changed.
	 * @param isChecked
	 *            If the checkbox is checked or not.
	 */
	public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
		final int buttonId = button.getId();

		// Store preference.
		Settings.SETTINGS_WRITE.setBoolean(buttonId, isChecked);
	}

	/**
	 * The seek bars have changed their position.
	 * 
	 * @param seekBar
	 *            The seekbar that changed.
	 * @param progress
	 *            The new progress value.
	 * @param fromUser
	 *            A boolean indicating the origin of the event.
	 */
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		final int seekBarId = seekBar.getId();

		// Update the related textviews.
		if (seekBarId == R.id.actions_random_moves) {
			TextView labelView = (TextView) mTabViewMain.findViewById(R.id.actions_random_moves_label);
			if (originalText_actions_random_moves_label == null) {
				// The label's layout text is cached once, before it is first overwritten, so each
				// update builds "moves + original text" instead of stacking counts onto an
				// already-updated label. The field is static, so the text captured first is reused
				// by later instances of the menu.
				originalText_actions_random_moves_label = labelView.getText().toString();
			}

			int moves = Settings.getRandomMoves(progress);
			labelView.setText(moves + " " + originalText_actions_random_moves_label);
		}

		// Store the progress.
		Settings.SETTINGS_WRITE.setInt(seekBarId, progress);
	}

	/**
	 * The seek bars will start a drag operation.
	 * 
	 * @param seekBar
	 *            The seekbar that will be dragged.
	 */
	public final void onStartTrackingTouch(SeekBar seekBar) {

	}

	/**
	 * The seek bar has stopped being dragged.
	 * 
	 * @param seekBar
	 *            The seekbar that won't be dragged anymore.
	 */
	public final void onStopTrackingTouch(SeekBar seekBar) {

	}
}
