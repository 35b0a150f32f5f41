/*
 * Runs a 3 x 3 x 3 twisting-cube puzzle as an Android activity. onCreate places 27 colored cubes
 * in a World, groups them into nine turnable layers and hands the world to a GubeRenderer inside a
 * GubeView. Turn requests, undo and scrambling only record what to turn next. Each frame, the
 * animation thread calls animate(), which picks the turn, advances its angle and, in
 * endPlaneRotation, applies a fixed index permutation to mPermutation and rebuilds layer
 * membership. UI-thread model changes and the animation thread both lock on this instance. State
 * survives restarts through SavedState snapshots, and a menu activity started with request code 1
 * drives new game, reset and quit.
 */
package com.calravel.gube;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.calravel.gube.geometry.Color;
import com.calravel.gube.geometry.Face;
import com.calravel.gube.geometry.Shape;
import com.calravel.gube.geometry.World;
import com.calravel.gube.shapes.Cube;
import com.calravel.gube.shapes.TurnLayer;
import com.calravel.gube.util.Calc;
import com.calravel.gube.util.IStopWatch;
import com.calravel.gube.util.MatrixTrackingGL;
import com.calravel.gube.util.Point;
import com.calravel.gube.util.SavedState;
import com.calravel.gube.util.Vector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.microedition.khronos.opengles.GL;

/**
 * A 3 x 3 x 3 GUBE game.
 */
public final class Gube extends Activity implements GubeRenderer.AnimationCallback, SeekBar.OnSeekBarChangeListener
{
  // *****************************************
  // * COLORS
  // *****************************************
  static int one = 1 << 16;
  /**
   * one is 1 << 16 = 65536 and half is 32768; orange below is built from full red and half green
   * using these values.
   */
  static int half = one >> 1;
  /**
   * makeWorld paints every face NONE before coloring the outer faces, so faces hidden inside the
   * cube keep this color.
   */
  public static final Color NONE = new Color(0, 0, 0); // Shadow color; default if no face on shape used
  public static final Color red = new Color(one, 0, 0);
  public static final Color green = new Color(0, one, 0);
  public static final Color blue = new Color(0, 0, one);
  public static final Color yellow = new Color(one, one, 0);
  public static final Color orange = new Color(one, half, 0);
  public static final Color white = new Color(one, one, one);
  
  // *****************************************
  // * DIMENSIONS
  // *****************************************
  public static final int GUBE_DIMENSION = 3;                            // 3 x 3 x 3
  /**
   * GUBE_DIMENSION2 = 9 also sizes mLayers, one entry per turnable layer; GUBE_DIMENSION3 = 27
   * sizes the cube and permutation arrays.
   */
  public static final int GUBE_DIMENSION2 = GUBE_DIMENSION * GUBE_DIMENSION;   // Cubes in one layer: N x N
  public static final int GUBE_DIMENSION3 = GUBE_DIMENSION * GUBE_DIMENSION2;  // Cubes in 3 dimensions: N x N x N = N^3
  
  // *****************************************
  // * LAYER PERMUTATIONS
  // *****************************************
  private static final int[][] mLayerPermutationsCCW =
      new int[][] { 
                    new int[] {  2,  5,  8,  1,  4,  7,  0,  3,  6,  9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26 },
                    new int[] {  0,  1,  2,  3,  4,  5,  6,  7,  8,  9, 10, 11, 12, 13, 14, 15, 16, 17, 20, 23, 26, 19, 22, 25, 18, 21, 24 },
                    new int[] {  6,  1,  2, 15,  4,  5, 24,  7,  8,  3, 10, 11, 12, 13, 14, 21, 16, 17,  0, 19, 20,  9, 22, 23, 18, 25, 26 },
                    new int[] {  0,  1,  8,  3,  4, 17,  6,  7, 26,  9, 10,  5, 12, 13, 14, 15, 16, 23, 18, 19,  2, 21, 22, 11, 24, 25, 20 },
                    new int[] {  0,  1,  2,  3,  4,  5, 24, 15,  6,  9, 10, 11, 12, 13, 14, 25, 16,  7, 18, 19, 20, 21, 22, 23, 26, 17,  8 },
                    new int[] { 18,  9,  0,  3,  4,  5,  6,  7,  8, 19, 10,  1, 12, 13, 14, 15, 16, 17, 20, 11,  2, 21, 22, 23, 24, 25, 26 },
                    new int[] {  0,  7,  2,  3, 16,  5,  6, 25,  8,  9,  4, 11, 12, 13, 14, 15, 22, 17, 18,  1, 20, 21, 10, 23, 24, 19, 26 },
                    new int[] {  0,  1,  2,  3,  4,  5,  6,  7,  8, 11, 14, 17, 10, 13, 16,  9, 12, 15, 18, 19, 20, 21, 22, 23, 24, 25, 26 },
                    new int[] {  0,  1,  2, 21, 12,  3,  6,  7,  8,  9, 10, 11, 22, 13,  4, 15, 16, 17, 18, 19, 20, 23, 14,  5, 24, 25, 26 }
                    };
  
  /**
   * Each row here and in the CCW table is indexed by layer ID and holds 27 entries;
   * endPlaneRotation moves into position i the cube that sat at position row[i]. Example with the
   * identity permutation: a CW turn of layer 0 leaves mPermutation[0] = 6 and mPermutation[2] = 0,
   * while entries 9..26 of that row equal their own index, so those positions keep their cubes.
   */
  private static final int[][] mLayerPermutationsCW =
      new int[][] {
                    new int[] {  6,  3,  0,  7,  4,  1,  8,  5,  2,  9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26 },
                    new int[] {  0,  1,  2,  3,  4,  5,  6,  7,  8,  9, 10, 11, 12, 13, 14, 15, 16, 17, 24, 21, 18, 25, 22, 19, 26, 23, 20 },
                    new int[] { 18,  1,  2,  9,  4,  5,  0,  7,  8, 21, 10, 11, 12, 13, 14,  3, 16, 17, 24, 19, 20, 15, 22, 23,  6, 25, 26 },
                    new int[] {  0,  1, 20,  3,  4, 11,  6,  7,  2,  9, 10, 23, 12, 13, 14, 15, 16,  5, 18, 19, 26, 21, 22, 17, 24, 25,  8 },
                    new int[] {  0,  1,  2,  3,  4,  5,  8, 17, 26,  9, 10, 11, 12, 13, 14,  7, 16, 25, 18, 19, 20, 21, 22, 23,  6, 15, 24 },
                    new int[] {  2, 11, 20,  3,  4,  5,  6,  7,  8,  1, 10, 19, 12, 13, 14, 15, 16, 17,  0,  9, 18, 21, 22, 23, 24, 25, 26 },
                    new int[] {  0, 19,  2,  3, 10,  5,  6,  1,  8,  9, 22, 11, 12, 13, 14, 15,  4, 17, 18, 25, 20, 21, 16, 23, 24,  7, 26 },
                    new int[] {  0,  1,  2,  3,  4,  5,  6,  7,  8, 15, 12,  9, 16, 13, 10, 17, 14, 11, 18, 19, 20, 21, 22, 23, 24, 25, 26 },
                    new int[] {  0,  1,  2,  5, 14, 23,  6,  7,  8,  9, 10, 11,  4, 13, 22, 15, 16, 17, 18, 19, 20,  3, 12, 21, 24, 25, 26 }
                    };  

  // *****************************************
  // * MEMBERS
  // *****************************************
  public static Gube ACTIVE_INSTANCE = null; // Only need one
  
  /**
   * Created by the first makeWorld, then cleared and refilled on later calls, so the renderer
   * built in onCreate keeps drawing the same World object.
   */
  protected World mWorld;

  /**
   * Indexed by each cube's starting position y*9 + z*3 + x, with y = 0 the top layer; this index
   * never changes for a cube, while mPermutation tracks where the cube now sits.
   */
  private Cube[] mCubes;

  private GubeRenderer mRenderer;
  private GubeView mView;

  /**
   * Indexed by the TurnLayer k* constants; updateLayers refills each layer's shape array from
   * mPermutation after every turn.
   */
  private TurnLayer[] mLayers;

  /**
   * Seeded from the clock; chooses scramble layers, directions and whether a random turn is
   * repeated.
   */
  private Random mRandom = new Random(System.currentTimeMillis());

  // mPermutation[i] tells what cube is at index 'i' [ discrete space ]
  // i.e. mPermutation = 3 2 1 4  <- says the cube with index=3,2,1,4 is at position index=0,1,2,3
  private int[] mPermutation;

  /**
   * -1 means nothing is requested; animate ignores any id outside 0..8 and resets this to -1
   * whenever it starts a turn.
   */
  private int mIdOfLayerToTurn = -1;                             // Id of the plane to rotate
  /**
   * Negative means clockwise when animate starts the turn.
   */
  private int mDirectionOfLayerToTurn = 0;
  /**
   * Non-null while a turn animates; initiateLayerRotation and getSavedTurn refuse to act while it
   * is set.
   */
  private TurnLayer mCurrentLayer = null;                        // Current plane being rotated
  private int[] mCurrentLayerPermutation;                        // How to permute current plane after rotation
  private float mAngleIncrement;                                 // Angle to rotate this animation frame
  private float mCurrentAngle;                                   // Angle rotated thusfar
  private float mEndAngle;                                       // Angle required to rotate

  /**
   * Scratch buffer so endPlaneRotation can build the new permutation without overwriting entries
   * it still has to read.
   */
  private int[] mTmpPermutations;                                // Space for permuting at the end
  /**
   * Set on a solve and in onDestroy, cleared when the congratulations dialog is dismissed; while
   * true, new turns and the Menu and Back key actions are ignored.
   */
  private boolean mGameEnded = false;                                     

  /**
   * Latest snapshot: supplies the stored stopwatch time when the watch starts, and is the base
   * that aquireSavedState builds on.
   */
  private SavedState mTmpSavedState = null;
  
  /**
   * Undo history of at most 100 turns, each stored as (layerID + 1) * direction;
   * mLastLayerTurnsPos counts the valid entries.
   */
  private final int[] mLastLayerTurns = new int[100];
  private int mLastLayerTurnsPos = 0;
  
  /**
   * Cached result of mWorld.hasBeenSolved(), refreshed by updateLayers after every turn.
   */
  private boolean mHasBeenSolved = false;
  private Dialog mSolvedDialog = null;

  /**
   * Stays true through the last random turn and any repeat of it, so the solved check in
   * endPlaneRotation skips scramble turns; it also drives the camera wobble.
   */
  protected boolean mIsExecutingRandomMoves = false;
  private int mRemainingRandomMoves = 0;
  
  private PowerManager mPowerMgr = null;
  private PowerManager.WakeLock mWakeLock = null;

  /**
   * Set when the menu returns Quit; onResume then finishes the activity instead of resuming play.
   */
  private boolean mFinishOnResume = false;

  /**
   * -1 means no scramble frame has run yet, so the first wobble frame uses amount 0.
   */
  private long mLastRandomMoveTime = -1;
  /**
   * Phase of the scramble wobble in radians, advanced with elapsed time.
   */
  private float mAngleProgression = 0.0f;
  
  /**
   * Direction and layer of the last random turn, reused when a repeat is due.
   */
  private boolean mLastDirectionIsCW = false;
  private int mLastLayerID = -1;
  
  /**
   * -1 marks the first frame of a turn, which uses a fixed small angle step.
   */
  private long mLastRotationTime = -1;
  
  /**
   * When true, the next turn repeats the previous random turn, together making a half turn; the
   * repeat does not use up a random move.
   */
  private boolean mIsHalfRandomTurn = false;

  // *****************************************
  // * INITIALIZATION
  // *****************************************
  public Gube()
  {
    // Zero marks an empty slot; the undo task only acts on a nonzero entry.
    Arrays.fill(mLastLayerTurns, 0);
  }

  /**
   * Builds the window, wake lock, dialog, layout, world and renderer, restoring from a retained or
   * stored snapshot, then either opens the menu or resumes an interrupted scramble.
   */
  @Override
  public final void onCreate(final Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Setup full screen window & settings
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    // In landscape (width greater than height) the status bar is hidden.
    Display displayInf = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    // Example: a 480 x 320 display is wider than tall, so the window becomes full screen.
    if ( displayInf.getHeight() < displayInf.getWidth() )
    {
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
    
    // 'Wake Lock' for preventing the phone from going to sleep.
    mPowerMgr = (PowerManager)getSystemService(POWER_SERVICE);
    // SCREEN_BRIGHT_WAKE_LOCK keeps the screen on at full brightness while held; it is only taken
    // when the disable-screen-timeout setting is on.
    mWakeLock = mPowerMgr.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "Gube");
    
    // Re-use saved model when possible
    boolean showMenuFirst = false;
    // Non-null only when the activity is recreated with the snapshot returned by
    // onRetainNonConfigurationInstance.
    mTmpSavedState = (SavedState) getLastNonConfigurationInstance();     
    if (mTmpSavedState == null) 
    {    
      // May to need create the initial saved state that is used by the animation thread
      mTmpSavedState = new SavedState(this);
      
      // On a fresh start the menu opens first, unless the stored state was mid-scramble; in that
      // case the scramble resumes instead.
      showMenuFirst = !mTmpSavedState.mIsExecutingRandomMoves;
    }
    
    // This should be OK, it's just a pointer, and as long as there's only 1 Gube instance running at a time, it should be OK.
    ACTIVE_INSTANCE = this;
    
    // Create the 'Congrats' dialog box
    mSolvedDialog = new AlertDialog.Builder(this)
                              .setMessage(R.string.solved_dialog_message)
                              .setIcon(R.drawable.icon)
                              .setNeutralButton(R.string.solved_dialog_button, 
                                                new DialogInterface.OnClickListener() 
                                                {
                                                  // Nothing to do here: the button dismisses the
                                                  // dialog, and the dismiss listener below does the
                                                  // work.
                                                  public void onClick(DialogInterface arg0, int arg1) { }
                                                })
                              .setTitle(R.string.solved_dialog_title)
                              .create();

    mSolvedDialog.setOnDismissListener(new DialogInterface.OnDismissListener() 
                                       {
                                         public void onDismiss(DialogInterface arg0) 
                                         {
                                           // Reopens play and returns to the menu. Both the
                                           // running stopwatch and the stored time are zeroed,
                                           // since initiateLayerRotation would otherwise restart
                                           // the watch from mTmpSavedState.mStopWatchTime.
                                           mGameEnded = false;
                                           showMenu();
                                           
                                           if ( (mRenderer != null) && 
                                                ( mRenderer.getStopWatch() != null) )
                                           { 
                                             if (mTmpSavedState != null)
                                               mTmpSavedState.mStopWatchTime = 0L;
                                             
                                             mRenderer.getStopWatch().reset();
                                           }
                                         }
                                       });
    
    // 27 cubes, 9 layers, and a 27-entry scratch array for endPlaneRotation.
    mCubes = new Cube[GUBE_DIMENSION3];
    mLayers = new TurnLayer[Gube.GUBE_DIMENSION2];
    mTmpPermutations = new int[mCubes.length];
    
    Settings.TRACKBALL_AVAILABLE = ((getResources().getConfiguration().navigation & Configuration.NAVIGATION_TRACKBALL) == Configuration.NAVIGATION_TRACKBALL);
    Settings.SETTINGS_READ.load();
    
    // Instantiate the layout
    ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 
                                                            ViewGroup.LayoutParams.FILL_PARENT);
    LayoutInflater factory = LayoutInflater.from(getApplication());
    mFrame = new FrameLayout(getApplication());
    mFrame.setLayoutParams(lp);
    mView = new GubeView(this);
    mTrackballSettings = factory.inflate(R.layout.trackball_settings, null);
    // The GL view is added first and the trackball panel second, so the panel is drawn over the
    // view.
    mFrame.addView(mView, lp);
    mFrame.addView(mTrackballSettings, lp);
    
    // 3D related code (create 3D world, create OpenGL renderer)
    makeWorld(mTmpSavedState);
    // makeWorld must run first because the renderer is built around mWorld; the restored
    // model-view matrix is passed along with it.
    mRenderer = new GubeRenderer(mWorld, this, mTmpSavedState != null ? mTmpSavedState.mModelViewMatrix : null);
    setOpenGLRenderer();
    
    // Connect settings menu to the OnSeekBar listener 
    attachListeners();
    
    setContentView(mFrame);
    
    if (showMenuFirst)
    {
      // The splash view is inflated only on this path; otherwise mSplashScreen stays null.
      mSplashScreen = factory.inflate(R.layout.gube_splash, null);
      
      showMenu();
    }
    else
    {
      // With no menu in front, the trackball panel is shown or hidden here, and an interrupted
      // scramble resumes with its remaining count.
      mTrackballSettings.setVisibility(Settings.SETTINGS_READ.getUseTrackball() ? View.VISIBLE : View.GONE);

      if (mTmpSavedState.mRemainingRandomMoves > 0)
        executeRandomMoves(mTmpSavedState.mRemainingRandomMoves);
    }
  }
  
  private final void setOpenGLRenderer()
  {
      // Every GL handed to the renderer is wrapped in MatrixTrackingGL.
      mView.setRenderer(mRenderer, new RenderThread.GLWrapper() 
          {
            public GL wrap(GL gl) 
            { 
              return new MatrixTrackingGL(gl); 
            } 
          });
  }

  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
  }
  
  /**
   * The GL view is resumed in onStart and paused in onStop rather than in onResume and onPause, so
   * rendering continues between onPause and onStop.
   */
  @Override
  protected final void onStart()
  {
    if (mView != null)
      mView.onResume();
    
    super.onStart();
  }

  @Override
  protected final void onResume()
  {
    // Taken before super.onResume, and only when the setting asks for it.
    aquireWakeLock();
    
    super.onResume();

    // mFinishOnResume is set by the menu's Quit button; returning from the menu resumes this
    // activity, which then finishes.
    if (mFinishOnResume)
      finish();
    else
    {
      IStopWatch sw = mRenderer.getStopWatch();
      if (sw != null)
        sw.resume();
    }    
  }
  
  @Override
  protected final void onPause()
  {
    // Pausing the stopwatch first keeps time spent away out of the solve time.
    IStopWatch sw = mRenderer.getStopWatch();
    if (sw != null)
      sw.pause();
    
    super.onPause();
    
    // When commit returns true, the settings are reloaded and the wake lock is matched to the new
    // value before it is released below.
    if (Settings.SETTINGS_WRITE.commit())
    {
      Settings.SETTINGS_READ.load();
      
      adjustWakeLock();
    }
    
    releaseWakeLock();
  
    // The full model is written only when the activity is finishing. After a quit from the menu,
    // any pending scramble is cleared so it does not resume on the next launch.
    if (isFinishing()) 
    {
      SavedState st = aquireSavedState();
      
      if (mFinishOnResume)
      {
        st.mIsExecutingRandomMoves = false;
        st.mRemainingRandomMoves = 0;
      }
      
      st.write(this);
    }
  }
  
  @Override
  protected final void onStop()
  {
    if (mView != null)
      mView.onPause();
    
    super.onStop();
  }
  
  @Override
  protected final void onDestroy() 
  {
    // When dismissing a dialog manually (calling dismiss on the outside) 
    // this could trigger the OnDismissListener....fix is to make OnDismissListener
    // null before cleaning up the dismiss dialog.
    mSolvedDialog.setOnDismissListener(null);
    
    if (mSolvedDialog.isShowing())
      mSolvedDialog.dismiss();
    
    mSolvedDialog = null;
    
    // Setting mGameEnded makes initiateLayerRotation and the key handlers ignore any late input.
    mView.onDestroy();
    mView = null;
    mWorld = null;
    mGameEnded = true;
    
    mPowerMgr = null;
    mWakeLock = null;
    
    super.onDestroy();
  }  

  @Override
  public final boolean onKeyDown(int keyCode, KeyEvent event) 
  {
    // Menu and Back are consumed on key down so the base class never handles them; their actions
    // run in onKeyUp.
    boolean isCatched = false;
    
    switch(keyCode)
    {
      case KeyEvent.KEYCODE_MENU:
      case KeyEvent.KEYCODE_BACK:
        isCatched = true;
        break;
    }
    
    return isCatched;
  }
  
  @Override
  public final boolean onKeyUp(int keyCode, KeyEvent event) 
  {
    boolean isCatched = false;
    
    // Both keys are consumed even while the game has ended, when they do nothing; Back undoes the
    // most recent recorded turn.
    switch(keyCode)
    {
      case KeyEvent.KEYCODE_MENU:
        isCatched = true;
        if (mGameEnded)
          break;
        showMenu();
        break;
        
      case KeyEvent.KEYCODE_BACK:
        isCatched = true;
        if (mGameEnded)
          break;
        undoSavedTurn();
        break;
    }
    
    return isCatched;
  } 
  
  public final void showMenu()
  {
    mView.hideSplashScreen(false);
    
    // Request code 1 identifies the menu's result in onActivityResult.
    final Intent intent = new Intent(this, GubeMenu.class);
    startActivityForResult(intent, 1);
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Settings may have changed in the menu, so they are committed, reloaded and pushed to the
    // view's gesture and trackball handling before the chosen button is acted on.
    if (requestCode == 1)
    {
      Settings.SETTINGS_WRITE.endEdit();
      Settings.SETTINGS_READ.load();
      mView.setGestureDetector();
      mView.setTrackball();
      mTrackballSettings.setVisibility(Settings.SETTINGS_READ.getUseTrackball() ? View.VISIBLE : View.GONE);
      
      int buttonId = 0;
      // A missing result gives button 0, which matches no case; R.id values are nonzero, so data
      // is non-null inside the cases.
      if (data != null)
        buttonId = data.getIntExtra("button", 0);
      
      switch(buttonId)
      {
        case R.id.main_new_game:
        
          setSolvedState();
          // setSolvedState zeros the scramble counter, so the new count must be set after it.
          // Example: a result with moves = 20 rebuilds a solved cube and queues 20 random turns;
          // without the extra, 5 are used.
          int moves = data.getIntExtra("moves", 5);
          executeRandomMoves(moves);
          
          if (mRenderer.getStopWatch() != null) 
          { 
            if (mTmpSavedState != null)
              mTmpSavedState.mStopWatchTime = 0L;
            
            mRenderer.getStopWatch().reset();
          }
          break;
          
        case R.id.main_resolve:
          setSolvedState();
          if (mRenderer.getStopWatch() != null) 
          { 
            if (mTmpSavedState != null)
              mTmpSavedState.mStopWatchTime = 0L;

            mRenderer.getStopWatch().reset();
          }
          break;
          
        case R.id.main_quit:
          Settings.SETTINGS_WRITE.endEdit();
          mFinishOnResume = true; // Finish when this activity resumes
          break;
      }
      
      // super is only called for the menu's request code.
      super.onActivityResult(requestCode, resultCode, data);
    }
  }
  
  private final void attachListeners()
  {
    SeekBar sb = (SeekBar)mTrackballSettings.findViewById(R.id.trackball_speed);
    // The seek bar's stored value is keyed by its view id, defaulting to 50.
    sb.setProgress(Settings.SETTINGS_READ.getInt(sb.getId(), 50));
    sb.setOnSeekBarChangeListener(this);    
  }
  
  public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch)
  {
    // Each drag step is written; onStopTrackingTouch commits the value and reloads it.
    Settings.SETTINGS_WRITE.setInt(seekBar.getId(), progress);    
  }

  public final void onStartTrackingTouch(SeekBar seekBar)
  {
    
  }

  public final void onStopTrackingTouch(SeekBar seekBar)
  {
    if (seekBar.getId() == R.id.trackball_speed)
    {
      Settings.SETTINGS_WRITE.endEdit();
      Settings.SETTINGS_READ.load();
      
      // After the drag, focus is handed back to the GL view.
      mView.requestFocus();
      mView.requestFocusFromTouch();    
    }
  }  
  
  @Override
  public final Object onRetainNonConfigurationInstance() 
  {
    // The snapshot is handed back through getLastNonConfigurationInstance in the next onCreate.
    return aquireSavedState();
  }
  
  @Override
  protected final void onSaveInstanceState(Bundle bundle)
  {
    // Posted to this thread's Handler, so the snapshot is taken and written after
    // onSaveInstanceState returns; the Bundle carries nothing from this class. The written
    // snapshot also becomes mTmpSavedState.
    new Handler().post(new Runnable()
                       {
                         public void run()
                         {
                           SavedState st = aquireSavedState();
                           if (st != null)
                           {
                             st.write(Gube.this);
                             mTmpSavedState = st;
                           }
                         }
                       });
    
    super.onSaveInstanceState(bundle);
  }
  
  // *****************************************
  // * STATE MANAGEMENT METHODS
  // *****************************************
  private SavedState aquireSavedState()
  {
    // mCubes is null after handleAnimationThreadIsEnding, and then no snapshot is made.
    if (mCubes != null)
    {
      // Built from the last snapshot, then filled with the live model.
      SavedState savedState = new SavedState(mTmpSavedState);
      savedState.beginSetCubeTransforms(mCubes.length);
      // Locking this instance blocks animate on the animation thread, and endPlaneRotation
      // finishes any turn in progress. The stored transforms and permutation therefore describe
      // whole turns only.
      synchronized (this)
      {
        endPlaneRotation();
        
        for(int i=0;i<GUBE_DIMENSION3;i++)
        {
          final Cube cube = mCubes[i];
          savedState.addCubeTransform(i, cube != null ? cube.mTransform : null);
        }
        
        savedState.mPermutation = mPermutation;
        savedState.mSavedTurns = mLastLayerTurns;
        savedState.mSavedTurnsPos = mLastLayerTurnsPos;
        savedState.mIsExecutingRandomMoves = mIsExecutingRandomMoves;
        savedState.mRemainingRandomMoves = mRemainingRandomMoves;

        mWorld.getSavedState(savedState);
        mView.getSavedState(savedState);
        
        return savedState;
      }
    }
    
    return null;
  }
  
  private void aquireWakeLock()
  {
    // Acquires only when the setting is on and the lock is not already held, so repeated onResume
    // calls do not stack acquisitions on the reference-counted lock.
    if ( Settings.SETTINGS_READ.getDisableScreenTimeout() && 
         !mWakeLock.isHeld() )
    {
      mWakeLock.acquire();
    }
  }
  
  private void releaseWakeLock()
  {
    // With the setting off, nothing is released here; adjustWakeLock handles a setting switched
    // off while the lock was held.
    if ( Settings.SETTINGS_READ.getDisableScreenTimeout() &&
         mWakeLock.isHeld() ) 
    {
      mWakeLock.release();
    }
  }
  
  private void adjustWakeLock()
  {
    // Example: if the lock is held and the setting is now off, it is released; if the lock is not
    // held and the setting is now on, it is acquired; otherwise nothing changes.
    boolean useWakeLock = Settings.SETTINGS_READ.getDisableScreenTimeout();
    boolean wakeLockHeld = mWakeLock.isHeld();
    
    if ( !wakeLockHeld && useWakeLock )
      mWakeLock.acquire();

    if ( wakeLockHeld && !useWakeLock )
      mWakeLock.release();
  }
  
  // *****************************************
  // * GAME/'MODEL' RELATED METHODS
  // *****************************************
  private final synchronized void setSolvedState()
  {
    // A turn or scramble still under way belongs to the old cube and ends with it.
    mCurrentLayer = null;
    mCurrentLayerPermutation = null;
    mIsHalfRandomTurn = false;
    mIsExecutingRandomMoves = false;
    mRemainingRandomMoves = 0;
    
    // Rebuilds a solved cube with the identity permutation and an empty undo history; the old
    // cubes are dropped before System.gc().
    makeWorld(null);
    
    System.gc();
  }
  
  private synchronized void executeRandomMoves(int moves)
  {
    // Only sets the counters; animate performs one random turn each time no turn is in progress,
    // until mRemainingRandomMoves reaches 0.
    mIsExecutingRandomMoves = true;
    mRemainingRandomMoves = moves;
  }
  
  private final void makeWorld(SavedState savedState)
  {
    // The history is cleared here and restored below only from a usable saved state.
    mLastLayerTurnsPos = 0;
    
    if (mWorld == null)
      mWorld = new World();
    else
      mWorld.clear();
    
    // Create cubes
    Point firstCube = new Point(-1.0f, 0.34f, -1.0f);
    // Cubes are laid out top layer first: y starts at 0.34 and moves down by 0.67, z steps forward
    // from -1.0, and x steps right from -1.0, so i = y*9 + z*3 + x. Example: index 5 is top layer,
    // z row 1, x column 2.
    Point movingCube = new Point(firstCube);
    
    for(int i=0, x, y=0, z; y<GUBE_DIMENSION; y++)
    {
      for(z=0; z<GUBE_DIMENSION; z++)
      {
        for(x=0; x<GUBE_DIMENSION; x++)
        {
          // The size argument 0.66 is just under the 0.67 step between positions.
          mCubes[i++] = new Cube(mWorld, movingCube, 0.66f);
          movingCube.move(0.67f, 0.0f, 0.0f);
        }
        // After three x steps (3 * 0.67 = 2.01), x returns to its start and z moves one row.
        movingCube.move(-2.01f, 0, 0.67f);
      }
      movingCube.move(0.0f, -0.67f, -2.01f);
    }
    
    // Set colors, set shadow color (none) for all faces
    for(int i=0; i<mCubes.length; i++)
    {
      Cube cube = mCubes[i];
      if (cube != null)
       for(int faceIdx=0; faceIdx<6; faceIdx++)
        cube.setFaceColorAndNormal(faceIdx, NONE, null);
    }
    
    // Top face: Orange
    float[] normal = new float[] { 0.0f, 1.0f, 0.0f };
    
    // Left is x = 0 (indexes 0, 3, 6, ...), right is x = 2, -z (the cube's back) is z = 0 (0..2 of
    // each layer), +z (its front) is z = 2 (6..8 of each layer).
    for(int i=0; i<GUBE_DIMENSION2; i++)
    {
      // Indexes 0..8 form the top layer, so they carry the top face.
      mCubes[i].setFaceColorAndNormal(Cube.kTop, orange, normal);
    }
   
    // Bottom face: Red
    normal[0] = 0.0f;
    normal[1] = -1.0f;
    normal[2] = 0.0f;
    
    // Indexes 18..26 form the bottom layer.
    for(int i=18; i<Gube.GUBE_DIMENSION3; i++)
    {
      mCubes[i].setFaceColorAndNormal(Cube.kBottom, red, normal);
    }
   
    // Left face: Yellow
    normal[0] = -1.0f;
    normal[1] = 0.0f;
    normal[2] = 0.0f;
    
    // Every third index from 0 has x = 0.
    for(int i=0; i<Gube.GUBE_DIMENSION3; i+=Gube.GUBE_DIMENSION)
    {
      mCubes[i].setFaceColorAndNormal(Cube.kLeft, yellow, normal);
    }
    
    // Right Face: White
    normal[0] = 1.0f;
    normal[1] = 0.0f;
    normal[2] = 0.0f;
    
    // Every third index from 2 has x = 2.
    for(int i=2; i<Gube.GUBE_DIMENSION3; i+=Gube.GUBE_DIMENSION)
    {
      mCubes[i].setFaceColorAndNormal(Cube.kRight, white, normal);
    }
    
    // Face with normal -z: Blue
    normal[0] = 0.0f;
    normal[1] = 0.0f;
    normal[2] = -1.0f;
    
    // i walks the layer starts 0, 9 and 18; j adds the three z = 0 cubes of each layer.
    for(int i=0; i<Gube.GUBE_DIMENSION3; i+=Gube.GUBE_DIMENSION2)
    {
      for(int j=0; j<GUBE_DIMENSION; j++)
        mCubes[i+j].setFaceColorAndNormal(Cube.kBack, blue, normal);
    }
    
    // Face with normal +z: Green
    normal[0] = 0.0f;
    normal[1] = 0.0f;
    normal[2] = 1.0f;
    
    // 6, 15 and 24 start the z = 2 rows.
    for(int i=6; i<Gube.GUBE_DIMENSION3; i+=Gube.GUBE_DIMENSION2)
    {
      for(int j=0; j<GUBE_DIMENSION; j++)
        mCubes[i+j].setFaceColorAndNormal(Cube.kFront, green, normal);
    }
    
    // Add cubes into the world
    for(int i=0; i<mCubes.length; i++)
    {
      if (mCubes[i] != null)
        mWorld.addShape(mCubes[i]);
    }
    
    // A saved permutation is used only if it has one entry per cube. Otherwise the identity is
    // built and savedState is dropped, so the transforms, undo history and world generation below
    // start fresh.
    mPermutation = savedState != null ? savedState.mPermutation : null;

    if ( (mPermutation == null) || 
         (mPermutation.length != mCubes.length) )
    {
      mHasBeenSolved = true;      
      savedState = null;
      mPermutation = new int[mCubes.length];
      for(int i=0; i<mPermutation.length; i++)
        mPermutation[i] = i;
    }
    else
    {
      // Each cube gets its saved transform, matching the saved permutation.
      for(int i=0;i<mCubes.length;i++)
      {
        Cube cube = mCubes[i];
        if (cube != null)
          cube.mTransform = savedState.getCubeTransform(i);
      }
    }
    
    if ( (savedState != null) &&
         (savedState.mSavedTurns != null) )
    {
      // Copies 100 entries, so mSavedTurns is expected to hold at least that many.
      System.arraycopy(savedState.mSavedTurns, 0, mLastLayerTurns, 0, mLastLayerTurns.length);
      mLastLayerTurnsPos = savedState.mSavedTurnsPos;
    }
    
    // Create the layers
    createLayers();
    
    // Put the cubes in the right layers
    updateLayers();
    
    // Generate data structures
    mWorld.generate(savedState);
    
    // Some optimizations; calculate some things that will be used to determine 3D->App coordinates
    for(TurnLayer layer : mLayers)
      layer.setBoundsOfFrontFacingRect(mWorld);
    
    System.gc();
  }
  
  /**
   * Builds fresh layers on each makeWorld: TurnLayer.Y for Up, Down and Equator, TurnLayer.X for
   * Left, Right and Middle, and TurnLayer.Z for Front, Back and Side. Only the case matching
   * GUBE_DIMENSION runs.
   */
  private final void createLayers()
  {
    switch(GUBE_DIMENSION)
    {
      case 3:
        mLayers[TurnLayer.kUp] = new TurnLayer.Y(TurnLayer.kUp);
        mLayers[TurnLayer.kDown] = new TurnLayer.Y(TurnLayer.kDown);
        mLayers[TurnLayer.kLeft] = new TurnLayer.X(TurnLayer.kLeft);
        mLayers[TurnLayer.kRight] = new TurnLayer.X(TurnLayer.kRight);
        mLayers[TurnLayer.kFront] = new TurnLayer.Z(TurnLayer.kFront);
        mLayers[TurnLayer.kBack] = new TurnLayer.Z(TurnLayer.kBack);
        mLayers[TurnLayer.kMiddle] = new TurnLayer.X(TurnLayer.kMiddle);
        mLayers[TurnLayer.kEquator] = new TurnLayer.Y(TurnLayer.kEquator);
        mLayers[TurnLayer.kSide] = new TurnLayer.Z(TurnLayer.kSide);
        break;
        
      case 1:
        mLayers[0] = new TurnLayer.Y(0);
        break;
    }
  }

  /**
   * Refills each layer's shapes from mPermutation: a layer lists the positions it covers, and each
   * position contributes the cube now there. Example for Left: i = 0, 9, 18 and k = 0, 3, 6 give
   * positions 0, 3, 6, 9, ..., 24, all with x = 0. Ends by caching the world's solved check.
   */
  private final void updateLayers()
  {
    mHasBeenSolved = false;
    
    // Update layers
    switch(GUBE_DIMENSION)
    {
      case 3:
      {
        Shape[] shapes = mLayers[TurnLayer.kUp].getShapes();
        for(int i=0;i<9;i++)
          shapes[i] = mCubes[mPermutation[i]];
        
        shapes = mLayers[TurnLayer.kDown].getShapes();
        for(int i=18, j=0; i<27; i++)
          shapes[j++] = mCubes[mPermutation[i]];
          
        shapes = mLayers[TurnLayer.kLeft].getShapes();
        for(int i=0, j=0; i<27; i+=9)
          for(int k=0; k<9; k+=3)
            shapes[j++] = mCubes[mPermutation[i+k]];
        
        shapes = mLayers[TurnLayer.kRight].getShapes();
        for(int i=2, j=0; i<27; i+=9)
          for(int k=0; k<9; k+=3)
            shapes[j++] = mCubes[mPermutation[i+k]];
        
        shapes = mLayers[TurnLayer.kFront].getShapes();
        // Front covers the z = 2 rows: 6..8, 15..17 and 24..26.
        for(int i=6, j=0; i<27; i+=9)
          for(int k=0; k<3; k++)
            shapes[j++] = mCubes[mPermutation[i+k]];
        
        shapes = mLayers[TurnLayer.kBack].getShapes();
        // Back covers the z = 0 rows: 0..2, 9..11 and 18..20.
        for(int i=0, j=0; i<27; i+=9)
          for(int k=0; k<3; k++)
            shapes[j++] = mCubes[mPermutation[i+k]];
        
        // Middle covers the x = 1 positions 1, 4, 7, 10, ... 25.
        shapes = mLayers[TurnLayer.kMiddle].getShapes();
        for(int i=1, j=0; i<27; i+=9)
          for(int k=0; k<9; k+=3)
            shapes[j++] = mCubes[mPermutation[i+k]];
        
        shapes = mLayers[TurnLayer.kEquator].getShapes();
        // Equator is the middle layer, positions 9..17.
        for(int i=9, j=0; i<18; i++)
          shapes[j++] = mCubes[mPermutation[i]];
        
        shapes = mLayers[TurnLayer.kSide].getShapes();
        // Side covers the z = 1 rows 3..5, 12..14 and 21..23.
        for(int i=3, j=0; i<27; i+=9)
          for(int k=0; k<3; k++)
            shapes[j++] = mCubes[mPermutation[i+k]];
        
        break;
      }
        
      case 1:
      {
        Shape[] shapes = mLayers[0].getShapes();
        for(int i=0; i<9; i++)
         shapes[i] = mCubes[mPermutation[i]];
        break;
      }
    }
    
    // The world's check runs after every layer holds its current cubes.
    mHasBeenSolved = mWorld.hasBeenSolved();
  }  

  // *****************************************
  // * TURN RELATED METHODS
  // *****************************************
  public final synchronized void initiateLayerRotation(int layerID, int direction, boolean saveTurn)
  {
    // Requests that arrive while a turn animates or after the game has ended are dropped.
    // Otherwise the request waits for animate, which treats a negative direction as clockwise.
    if ( (mCurrentLayer == null) && (!mGameEnded) )
    {
      mIdOfLayerToTurn = layerID;
      mDirectionOfLayerToTurn = direction;
      
      // Undo passes saveTurn = false, so its reverse turn is not itself recorded.
      if (saveTurn)
        addSavedTurn(layerID, direction);
    
      // The stopwatch starts on the first turn, continuing from the stored time; after a new game
      // that time is 0.
      IStopWatch stopWatch = mRenderer.getStopWatch();      
      if (!stopWatch.hasStarted())
      {
        stopWatch.start(mTmpSavedState != null ? mTmpSavedState.mStopWatchTime : 0);        
      }
    }
  }
  
  private final synchronized void undoSavedTurn()
  {
    // The pop and the reverse turn run later through the view's event queue, and only when the
    // splash screen is not showing.
    mView.queueEvent(new ICanConsolidateTask() 
                     {
                       public void run()
                       {
                         if (!mRenderer.isSplashScreenShowing())
                         {
                           int turn = getSavedTurn();
                           
                           if (turn != 0)
                           {
                             // Example: a recorded -5 (layer 4, direction -1, clockwise) gives dir
                             // 1 on layer 4, which animate runs counter-clockwise.
                             int dir = turn < 0 ? 1 : -1;
                             int layerIdx = Math.abs(turn)-1;
                             
                             initiateLayerRotation(layerIdx, dir, false);
                           }
                         }
                       }
                       public ICanConsolidateTask consolidate(ICanConsolidateTask nextTask) { return null; }
                       public boolean drawFrameASAP() { return false; }
                     });
  }

  private final void addSavedTurn(int layerID, int direction)
  {
    // When all 100 slots are used, the entries shift left by one and the oldest is dropped, so the
    // newest always goes at the end.
    if (mLastLayerTurnsPos == mLastLayerTurns.length)
    {
      final int len = mLastLayerTurns.length-1;
      
      for(int i=0;i<len;i++)
        mLastLayerTurns[i] = mLastLayerTurns[i+1];
      
      mLastLayerTurnsPos--;
    }
    
    // The +1 keeps layer 0 from encoding as 0, the empty marker.
    mLastLayerTurns[mLastLayerTurnsPos++] = (layerID+1) * direction;
  }

  private final synchronized int getSavedTurn()
  {
    // Refusing while a turn animates keeps the entry, since initiateLayerRotation would ignore the
    // reverse turn anyway.
    if (mCurrentLayer != null)
      return 0;
    
    return mLastLayerTurnsPos != 0 ? mLastLayerTurns[--mLastLayerTurnsPos] : 0;
  }
  
  // *****************************************
  // * ANIMATION RELATED METHODS
  // *****************************************
  // Called from the Animation thread
  public final void animate()
  {
    // Runs one animation frame: the scramble wobble, then, if no turn is in progress, the choice
    // of the next turn, then the angle step, finishing the turn when it reaches its end angle.
    synchronized(this)
    {
      final long curTime = SystemClock.uptimeMillis();
      
      executeRandomCubeRotation(curTime);
      
      if (mCurrentLayer == null)
      {
        synchronized(this)      
        {
          int plane;
          boolean directionIsCW;
          
          // Priority: a pending repeat of the last random turn, then a new random turn, then the
          // user's request.
          if (mIsHalfRandomTurn)
          {
            mIsHalfRandomTurn = false;
            plane = mLastLayerID;
            directionIsCW = mLastDirectionIsCW;
          }
          else if (mRemainingRandomMoves > 0)
          {
            plane = mRandom.nextInt(mLayers.length);
            directionIsCW = mRandom.nextBoolean();
            
            // mIsHalfRandomTurn is false in this branch, so this is a plain coin flip: about half
            // the random turns are followed by the same turn again.
            mIsHalfRandomTurn = (mIsHalfRandomTurn ? false : mRandom.nextBoolean());
            mLastDirectionIsCW = directionIsCW;
            mLastLayerID = plane;
            
            mRemainingRandomMoves--;
            
            // With no wake lock in use, each random turn counts as user activity, which resets the
            // screen timeout during a scramble.
            if (!Settings.SETTINGS_READ.getDisableScreenTimeout())
              mPowerMgr.userActivity(SystemClock.uptimeMillis(), false);
          }
          else
          {
            plane = mIdOfLayerToTurn;
            directionIsCW = mDirectionOfLayerToTurn < 0;
          }
          
          // No valid layer, such as -1 when nothing is requested, ends the frame before any angle
          // update.
          if ( (plane < 0) || (plane > 8) )
            return;
          
          // Cleared whichever branch chose the turn, so a user request pending when a random turn
          // starts is discarded.
          mIdOfLayerToTurn = -1;
          beginRotatingPlane(plane, directionIsCW);
        }
      }
      
      getAngleIncrement(curTime);
      
      mCurrentAngle += mAngleIncrement;
      // The stop test follows the sign of the step; an increment of 0 neither ends the turn nor
      // moves the layer.
      if ( ( (mAngleIncrement > 0.0f) && (mCurrentAngle >= mEndAngle) ) ||
           ( (mAngleIncrement < 0.0f) && (mCurrentAngle <= mEndAngle) )    )
        endPlaneRotation();
      else
        mCurrentLayer.setAngle(mCurrentAngle);
    }
  }
  
  private final int[] getPermutation(boolean directionIsCW, int layer)
  {
    return directionIsCW ? mLayerPermutationsCW[layer] : mLayerPermutationsCCW[layer]; 
  }

  // Called from the same thread that calls animate()
  private final static float INITIAL_LAYER_ANGLE = 0.0f;
  /**
   * π/2 radians: each turn rotates a layer a quarter turn, positive for clockwise.
   */
  private final static float QUARTER_TURN = (float)Math.PI / 2.0f;
  /**
   * Starts a turn from angle 0 toward +π/2 or -π/2 and selects the permutation that
   * endPlaneRotation applies when the turn ends.
   */
  private final synchronized void beginRotatingPlane(int planeID, boolean isDirectionCW)
  {
    mCurrentLayer = mLayers[planeID];
    mCurrentLayerPermutation = getPermutation(isDirectionCW, planeID);
    mCurrentLayer.startAnimation();
    
    mCurrentAngle = INITIAL_LAYER_ANGLE;
    if (isDirectionCW)
      mEndAngle = mCurrentAngle + QUARTER_TURN;
    else
      mEndAngle = mCurrentAngle - QUARTER_TURN;
  }
  
  // Render thread
  private void executeRandomCubeRotation(long curTime)
  {
    // While scrambling, the whole view wobbles: each frame adds small angles to the renderer on
    // three axes, using sin and cos of mAngleProgression with different phase offsets.
    synchronized(this)
    {
      if (mIsExecutingRandomMoves)
      {
        float amount;
        
        if (mLastRandomMoveTime == -1)
        {
          amount = 0f;
          mAngleProgression = 0f;
        }
        else
        {
          float diffTime = (curTime - mLastRandomMoveTime) / 1000f;
          // amount grows with frame time at 90 per second and is capped at 30 from 0.333 s on; for
          // example, a 20 ms frame gives 1.8. The phase advances π/4 per second.
          amount = diffTime < 0.333f ? diffTime * (3f * 30f) : 30f;
          mAngleProgression += (QUARTER_TURN / 2f) * diffTime;
        }
        
        mRenderer.addAngle((float)(amount * Math.sin(mAngleProgression)),
                           (float)(amount * Math.cos(mAngleProgression + 0.5f)),
                           (float)(-amount * Math.sin(mAngleProgression + 1f)));
        
        mLastRandomMoveTime = curTime;
      }
      else
      {
        // Leaving scramble mode resets timing and phase, so the next scramble starts with a
        // zero-amount frame.
        mLastRandomMoveTime = -1;
        mAngleProgression = 0f;
      }
    }
  }

  /**
   * Sets mAngleIncrement from elapsed time so a quarter turn lasts getLayerRotationTime() * 10 ms
   * at any frame rate. Example: rotation time 30 and a 16 ms frame give π/2 * 16 / 300 ≈ 0.084
   * rad. A turn's first frame uses π/2000 ≈ 0.0016 rad, each step is capped at π/6 ≈ 0.52 rad so a
   * turn spans at least three frames, and the sign follows mEndAngle.
   */
  private final void getAngleIncrement(long curTime)
  {
    if (mLastRotationTime == -1)
    {
      mAngleIncrement = (QUARTER_TURN / 1000f);
    }
    else
    {    
      float diffTime = (curTime - mLastRotationTime);
      mAngleIncrement = (QUARTER_TURN * diffTime) / (getLayerRotationTime() * 10f);
      
      // A zero step, from two frames at the same millisecond, only records the time.
      if (mAngleIncrement == 0.0f)
      {
        mLastRotationTime = curTime;
        return;
      }
      if (mAngleIncrement > (QUARTER_TURN * (1f/3f)))
        mAngleIncrement = (QUARTER_TURN * (1f/3f));
    }
    
    if (mEndAngle < 0.0f)
      mAngleIncrement *= -1;
    
    mLastRotationTime = curTime;
  }

  private final float getLayerRotationTime()
  {
    return Settings.SETTINGS_READ.getLayerRotationTime();
  }
  
  /**
   * Completes the current turn, if any: snaps the angle, applies the permutation, refreshes the
   * layers and the solved flag, and handles a win. Called from animate, and also from
   * aquireSavedState and handleAnimationThreadIsEnding to finish a turn early.
   */
  private final synchronized void endPlaneRotation()
  {
    if (mCurrentLayer != null)
    {
      // Finish layer angle
      mCurrentLayer.setAngle(mEndAngle);
      mCurrentLayer.endAnimation();
      mCurrentLayer = null;
      
      // The next turn's first frame uses the fixed start step.
      mLastRotationTime = -1;
      
      // Permute array
      for(int i=0;i<GUBE_DIMENSION3;i++)
        mTmpPermutations[i] = mPermutation[mCurrentLayerPermutation[i]];
      mCurrentLayerPermutation = null;
      
      // Set array
      System.arraycopy(mTmpPermutations, 0, mPermutation, 0, mPermutation.length);
      // Recreate layers
      updateLayers();

      // Check if game has ended
      if ( !mIsExecutingRandomMoves &&
           (hasBeenSolved()) )
      {
        // A solve during a scramble does not count. On a win, the undo history is cleared, the
        // stopwatch stops and mGameEnded blocks input until the dialog is dismissed.
        mLastLayerTurnsPos = 0;
        mRenderer.getStopWatch().stop();
        
        mGameEnded = true;
        
        // Posted through the view so the dialog is shown on the UI thread; the delay is 3500 ms
        // when the stopwatch is shown, otherwise 10 ms.
        mView.postDelayed(new Runnable()
                          {
                            public void run()
                            {
                              if (mSolvedDialog != null)
                                mSolvedDialog.show();
                            }
                          },
                          Settings.SETTINGS_READ.getShowStopWatch() ? 3500 : 10);
      }
      
      // Scrambling stays flagged until the turn that used the last random move, and its repeat if
      // one follows, has finished, so neither counts as solving the cube.
      if ( (mRemainingRandomMoves == 0) && !mIsHalfRandomTurn )
        mIsExecutingRandomMoves = false;
    }
  } 

  /**
   * Reads the cached flag, which is only as fresh as the last updateLayers call.
   */
  private final boolean hasBeenSolved()
  {
    return mHasBeenSolved;
  }
  
  // Returns list of turning planes that contains the shape 'cube' with 'face' pointing somehow to the viewer
  public final List<TurnLayer> getTurnLayers(Shape cube, Face square)
  {
    // A cube face can lie in several layers; all matches are returned in mLayers order, and the
    // list may be empty.
    List<TurnLayer> planes = new ArrayList<TurnLayer>();

    for(TurnLayer layer : mLayers)
    {
      if (layer.contains(cube, square))
        planes.add(layer);
    }
    
    return planes;
  }
  
  // Returns the layer that has been hit by a line segment (visually)
  public final TurnLayer findLayer(Calc.Segment segment)
  {
    // Layers without a front-facing rectangle are skipped; returns null when no rectangle is hit.
    Vector minusVector = new Vector();
    Point intersectionPoint = new Point();
    float shortestDistance = 1e6f;
    TurnLayer foundLayer = null;
    
    for(TurnLayer layer : mLayers)
    {
      float[] rect = layer.getFrontFacingRectangle();
      
      if (rect != null)
      {
        Calc.Rectangle cRect = new Calc.Rectangle(rect, 0);
        // The hit nearest segment.P0 wins, compared by squared distance.
        if (Calc.Plane.INTERSECTION_OK == cRect.intersect3D(segment, intersectionPoint))
        {
          intersectionPoint.minus(segment.P0, minusVector);
          // Squared length orders hits the same way as length and needs no square root; for
          // example, hits 2 and 3 units away compare as 4 and 9.
          float distance = minusVector.dot(minusVector);
          
          if ( (foundLayer == null) || (distance < shortestDistance) )
          {
            shortestDistance = distance;
            foundLayer = layer;
          }
        }          
      }
    }
    
    return foundLayer;
  }
  
  // Drawable shapes become invalid when OpenGL looses context
  // Just killing them off
  public final void handleAnimationThreadIsEnding()
  {
    // Finishes any turn first, then drops the model objects; afterwards aquireSavedState returns
    // null because mCubes is null.
    endPlaneRotation();
    
    mRenderer = null;
    mCubes = null;
    mLayers = null;
    mPermutation = null;
    mCurrentLayer = null;
    mCurrentLayerPermutation = null;
    mTmpPermutations = null;
    mTmpSavedState = null;
    mGameEnded = false;
    
    ACTIVE_INSTANCE = null;
  }
  
  /**
   * Root layout set as the content view; it holds the GL view and the trackball panel.
   */
  public ViewGroup mFrame;
  /**
   * Inflated only when the menu opens first in onCreate; null otherwise.
   */
  public View mSplashScreen;
  /**
   * Trackball speed panel, visible only while the trackball setting is on.
   */
  private View mTrackballSettings;
}
