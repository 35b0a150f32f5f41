package com.calravel.gube;

import android.content.Context;
import android.os.Vibrator;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceView;

import com.calravel.gube.geometry.Face;
import com.calravel.gube.geometry.Shape;
import com.calravel.gube.util.Calc;
import com.calravel.gube.util.Point;
import com.calravel.gube.util.SavedState;

/**
 * An implementation of SurfaceView that uses the dedicated surface for
 * displaying an OpenGL animation.  This allows the animation to run in a
 * separate thread, without requiring that it be driven by the update mechanism
 * of the view hierarchy.
 * 
 * The application-specific rendering code is delegated to a RenderThread.Renderer
 * instance.
 */
public final class GubeView extends SurfaceView implements GestureDetector.OnGestureListener {
    /**
     * Touch gesture states: NONE, then DOWN on touch, then MOVE once a scroll or long press starts
     * a rotation, then UP briefly inside onUp before resetting to NONE.
     */
    private static final int TOUCH_STATE_NONE = 0;
    private static final int TOUCH_STATE_DOWN = 1;
    private static final int TOUCH_STATE_MOVE = 2;
    private static final int TOUCH_STATE_UP = 3;

    // Volatile data
    private volatile int mTouchState = TOUCH_STATE_NONE;

    /**
     * Touch positions are written on the UI thread. Rotation tasks get copies of them when queued,
     * so the rendering thread works on snapshots.
     */
    private volatile float lastX;
    private volatile float lastY;
    private volatile float startX;
    private volatile float startY;
    private volatile float curX;
    private volatile float curY;
    private volatile float lastZ;
    private volatile float curZ;

    /**
     * Sum of the move positions seen while still in the DOWN state. onLongPress divides it by
     * averageCount to pick again at the mean position.
     */
    private volatile float averageX = 0;
    private volatile float averageY = 0;

    private float averageCount = 0;

    // 
    // Our thread to which we delegate for the rendering
    //
    private boolean mUseTrackball;
    /**
     * Set by setRenderer and cleared on detach. While it is null, all touch input is swallowed.
     */
    private RenderThread mGLThread;
    private GestureDetector mGestureDetector;

    /**
     * Pick results written by tasks on the rendering thread and read by later tasks. Created in
     * setRenderer.
     */
    private EventThreadData mEventThreadData;

    private Vibrator mVibrator;

    public GubeView(Gube context) {
        super(context.getApplication());

        setGestureDetector();

        mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        //
        // Some unique id
        //
        setId(-1001);
    }

    /**
     * Decides whether or not we are to use the GestureDetector to determine
     * our 'single tap' and 'long press' events.
     */
    public final void setGestureDetector() {

        // Without a detector, dispatchTouchEvent calls onDown and onScroll itself, and onLongPress
        // never fires.
        boolean useGD = Settings.SETTINGS_READ.getUseGestureDetector();

        if (useGD && mGestureDetector == null) {
            mGestureDetector = new GestureDetector(this);

        } else if (!useGD && mGestureDetector != null) {
            mGestureDetector = null;
        }
    }

    /**
     * Install a custom GLWrapper.
     */
    private final void setGLWrapper(RenderThread.GLWrapper glWrapper) {
        mGLThread.setGLWrapper(glWrapper);
    }

    /**
     * Set the renderer and start the rendering thread.
     *
     * @param renderer the renderer to use to perform OpenGL drawing.
     */
    public final void setRenderer(GubeRenderer renderer, RenderThread.GLWrapper glWrapper) {
        // Must run before any queueEvent call, because queueEvent does not null-check the thread.
        mGLThread = new RenderThread(renderer, getHolder());

        mEventThreadData = new EventThreadData();

        if (glWrapper != null) {
            setGLWrapper(glWrapper);
        }

        mGLThread.start();
    }

    public final RenderThread.Renderer getRenderer() {
        return mGLThread != null ? mGLThread.getRenderer() : null;
    }

    /**
     * Queues a task on the rendering thread to hide the splash screen.
     */
    public final void hideSplashScreen(boolean showMenu) {

        DoHideSplash doHS = new DoHideSplash();

        doHS.mShowMenu = showMenu;

        queueEvent(doHS);
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (mGLThread != null) {
            mGLThread.onWindowFocusChanged(hasFocus);
        }
    }

    @Override
    protected final void onDetachedFromWindow() {
        if (mGLThread != null) {
            // Blocks until the rendering thread exits. Clearing the reference afterwards makes
            // later touch and trackball input be consumed without any work.
            mGLThread.requestExitAndWait();
        }

        mGLThread = null;

        super.onDetachedFromWindow();
    }

    @Override
    protected final void onMeasure(int wSpec, int hSpec) {
        int w = MeasureSpec.getSize(wSpec);
        int h = MeasureSpec.getSize(hSpec);
        int hMode = MeasureSpec.getMode(hSpec);

        // A zero width or height means there is no usable size yet, so the default measurement is
        // used.
        if (w == 0 || h == 0) {
            super.onMeasure(wSpec, hSpec);

        } else {
            // Unless the height is EXACTLY fixed, the height is 1.5 times the width: a width of
            // 320 gives a measured height of 480.
            float height = w;

            switch (hMode) {
                case MeasureSpec.EXACTLY:
                    height = h;
                    break;
                default:
                    height *= 1.5;
                    break;
            }
            setMeasuredDimension(w, (int) height);
        }
    }

    /**
     * Notification that the host activity is paused.
     */
    public final void onPause() {
        if (mGLThread != null) {
            mGLThread.onPause();
        }
    }

    /**
     * Notification that the host activity is resumed
     */
    public final void onResume() {
        if (mGLThread != null) {
            mGLThread.onResume();
        }

        setTrackball();
    }

    /**
     * Rereads the trackball setting, on every resume and when the menu closes. Trackball mode
     * takes focus so that trackball events reach this view.
     */
    public final void setTrackball() {
        mUseTrackball = Settings.SETTINGS_READ.getUseTrackball();

        if (mUseTrackball) {
            setFocusable(true);
            setFocusableInTouchMode(true);
            requestFocus();
            requestFocusFromTouch();
        } else {
            setFocusable(false);
            setFocusableInTouchMode(false);
        }
    }

    /**
     * If the host activity hasn't cleaned up yet, do so now.
     */
    public final void onDestroy() {
        if (mGLThread != null) {
            mGLThread.requestExitAndWait();
        }
    }

    public final void getSavedState(SavedState savedState) {
        // Requires setRenderer to have run, since mEventThreadData is created there.
        mEventThreadData.mSavedState = savedState;

        if (mGLThread != null) {
            GubeRenderer ren = (GubeRenderer) getRenderer();

            ren.getSavedState(mEventThreadData.mSavedState);
        }
    }

    /**
     * Queue an 'event' to be run on the GL rendering thread.
     * 
     * @param r
     *            the runnable to be run on the GL rendering thread.
     */
    public final void queueEvent(ICanConsolidateTask r) {
        // Precondition: setRenderer has been called and the view is not detached; mGLThread is
        // used without a null check.
        mGLThread.queueEvent(r);
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {

        boolean consumeEvent = false;

        // Without a rendering thread there is nothing to do
        if (mGLThread == null) {
            // Silently consume all input.
            consumeEvent = true;

        } else {
            // Process the motion event in our own way.
            //
            if (mGestureDetector != null) {
                // The detector calls back into onDown, onScroll and onLongPress. Its result
                // becomes the default return value.
                consumeEvent = mGestureDetector.onTouchEvent(event);
            }

            float eventX = event.getX();
            float eventY = event.getY();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Without a detector, a DOWN starts the gesture directly.
                    if (mGestureDetector == null) {
                        onSingleTapUp(event);
                        consumeEvent = onDown(event);
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    // Updated as a pair under the view's lock, the same lock onUp and the rotation
                    // tasks use.
                    synchronized (GubeView.this) { // make it 'atomic'
                        curX = eventX;
                        curY = eventY;
                    }

                    if (mGestureDetector == null) {
                        // Passing the move event as e1 makes the rotation start at the first move
                        // position rather than at the down position.
                        onScroll(event, null, 0, 0);
                    }

                    // Movement is forwarded only once a rotation has started. Before that,
                    // positions feed the average used by onLongPress.
                    if (mTouchState == TOUCH_STATE_MOVE) {
                        final DoRotation doRot = new DoRotation();

                        // Copies of the current values, because the task runs later on the
                        // rendering thread.
                        doRot.startY = this.startY;
                        doRot.curX = this.curX;
                        doRot.curY = this.curY;
                        doRot.lastX = this.lastX;
                        doRot.lastY = this.lastY;
                        doRot.lastZ = this.lastZ;
                        doRot.mTrackballInUse = mUseTrackball;

                        queueEvent(doRot);

                        consumeEvent = true;
                    } else {
                        averageX += eventX;
                        averageY += eventY;
                        averageCount++;
                    }

                    // Save for the next start
                    //
                    lastX = curX;
                    // Advancing the last point after queuing makes each DoRotation cover only the
                    // movement since the previous move event.
                    lastY = curY;
                    lastZ = curZ;

                    // Give our GLThread an opportunity to process
                    // what is in the queue
                    //
                    try {
                        // Costs 20 ms of UI-thread time per move event, which also limits how fast
                        // rotation tasks are queued.
                        Thread.sleep(20L);
                    } catch (Exception e) {
                        //
                        // Ignore exceptions
                        //
                    }
                    break;

                // A cancelled gesture ends as a release at its last position would.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (mUseTrackball) {
                        requestFocusFromTouch();
                    }
                    consumeEvent = onUp(event);
                    break;

                default:
                    // Other actions are consumed without changing the touch state.
                    consumeEvent = true;
                    break;
            }
        }

        return consumeEvent;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        boolean retVal = false;

        // Returning false lets the framework handle the trackball normally when the setting is
        // off.
        if (!mUseTrackball) {
            //
            // Ignore
            //

        } else if (mGLThread == null) {
            //
            // Ignore
            //
            retVal = true;

        } else {

            float tbSpeed = Settings.SETTINGS_READ.getTrackballSpeed();

            final DoTrackballRotation doRot = new DoTrackballRotation();

            doRot.curX = event.getX() * tbSpeed;
            doRot.curY = event.getY() * tbSpeed;

            queueEvent(doRot);

            retVal = true;
        }
        return retVal;
    }

    private static float getRotateSpeed() {
        // A speed setting of 1 gives 5, so a drag across the full width adds 5 to the angle passed
        // to addAngle.
        return Settings.SETTINGS_READ.getCubeRotationSpeed() * 5.0F;
    }

    public final boolean onDown(MotionEvent event) {

        // A down starts a new gesture: the start, last and current points coincide, and the move
        // average is cleared.
        lastX = curX = startX = event.getX();
        lastY = curY = startY = event.getY();

        averageX = 0;
        averageY = 0;
        averageCount = 0;

        mTouchState = TOUCH_STATE_DOWN;

        //
        // Ask the renderer what face we are touching.
        // The renderer fills the event data with the picked
        // face and shape.
        //
        DoPickFace doPF = new DoPickFace();

        doPF.x = Math.round(startX);
        doPF.y = Math.round(startY);
        doPF.mTryAgain = false;

        // The pick runs on the rendering thread and fills the pick vector, face and shape in
        // mEventThreadData.
        queueEvent(doPF);

        return true; // We processed this event
    }

    /**
     * Starts a rotation when the finger moves after it went down.
     */
    public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distX, float distY) {
        //
        // Schedule the turning of a layer
        //
        if (mTouchState == TOUCH_STATE_DOWN) {
            // Only the first scroll after a down starts a rotation. Later moves are handled by the
            // MOVE branch of dispatchTouchEvent.
            mTouchState = TOUCH_STATE_MOVE;

            // Queue the task; this will lock the "origin" and from that point
            // orientate the subsequent movements
            //
            DoStartRotation doStart = new DoStartRotation();
            doStart.x = e1.getX();
            doStart.y = e1.getY();
            // A scroll may turn a layer or the whole cube depending on the pick; a long press
            // passes true instead.
            doStart.mLayerTurnOnly = false;

            queueEvent(doStart);
        }

        // Tell the framework that we have *not* handled this event
        // completely.
        return false;
    }

    public final boolean onFling(MotionEvent e1, MotionEvent e2, float arg2, float arg3) {
        //
        // We handled the event already in 'onScroll'. Tell the framework that
        // we have processed it.
        return true;
    }

    public final void onShowPress(MotionEvent e) {
    }

    public final void onLongPress(MotionEvent e) {

        // A long press picks again only if no scroll has started a rotation yet.
        if (mTouchState == TOUCH_STATE_DOWN) {
            mTouchState = TOUCH_STATE_MOVE;

            // Given the Long Press, we think that we now have a more 
            // 'stable' position where the finger is pressing on the 
            // screen.
            //
            // So handle the 'pick' again.
            //
            DoPickFace doPF = new DoPickFace();

            // Take the rough average between where we think it is
            // and where it might actually have been.
            doPF.x = Math.round((averageCount > 0) ? averageX / averageCount : startX);
            doPF.y = Math.round((averageCount > 0) ? averageY / averageCount : startY);

            // On a retry a miss keeps the earlier pick, and a successful pick vibrates.
            doPF.mTryAgain = true;

            queueEvent(doPF);

            //
            // Schedule the turning of a layer
            //
            DoStartRotation doStart = new DoStartRotation();
            doStart.x = e.getX();
            doStart.y = e.getY();
            doStart.mLayerTurnOnly = true;

            queueEvent(doStart);
        }
    }

    /**
     * A tap has no action of its own; the DOWN handling and the pick do the work.
     */
    public final boolean onSingleTapUp(MotionEvent e) {
        return true;
    }

    public final boolean onUp(MotionEvent event) {

        synchronized (GubeView.this) { // make it 'atomic'
            curX = event.getX();
            curY = event.getY();
        }

        // Only a gesture that actually rotated gets a final DoRotation for the last position.
        // DoStopRotation must be queued after it to end the rotation.
        if (mTouchState == TOUCH_STATE_MOVE) {
            mTouchState = TOUCH_STATE_UP;

            DoRotation doRot = new DoRotation();

            doRot.startY = startY;
            doRot.curX = curX;
            doRot.curY = curY;
            doRot.lastX = lastX;
            doRot.lastY = lastY;
            doRot.lastZ = lastZ;

            doRot.mTrackballInUse = mUseTrackball;

            queueEvent(doRot);
            queueEvent(new DoStopRotation());
        }

        // Reset our internal touch state
        //
        mTouchState = TOUCH_STATE_NONE;

        // Save for the next start
        //
        lastX = curX;
        lastY = curY;
        lastZ = curZ;

        //
        // Consume the event.
        //
        return true;
    }

    // ----------------------------------------------------------------------
    // Event data shared between the UI thread and the tasks that are
    // queued on the rendering thread.
    // ----------------------------------------------------------------------

    private final class EventThreadData {
        public EventThreadData() {
        }

        public SavedState mSavedState;
        /**
         * Only entries 2 and 3 (width and height) are ever written; entries 0 and 1 stay 0.
         */
        public final int[] mViewPort = new int[4];
        /**
         * One-element arrays act as out parameters for renderer.findFace.
         */
        Face[] mNearestFace = new Face[1];
        Shape[] mNearestShape = new Shape[1];
        /**
         * Non-null while the gesture started on a picked face. DoRotation then turns a layer
         * instead of rotating the whole cube.
         */
        Point mPickVector = null;
    }

    /**
      * Picks the face under the touched position.
      */
    private final class DoPickFace implements ICanConsolidateTask {
        private int x;
        private int y;
        private boolean mTryAgain;

        public final boolean drawFrameASAP() {
            return false;
        }

        public final void run() {
            // Before the first frame there is no scene to pick from, so this task and the others
            // do nothing.
            if (mGLThread.firstRenderingHasBeenDone()) {

                GubeRenderer renderer = (GubeRenderer) getRenderer();

                // A touch while the splash shows only dismisses it and opens the menu.
                if (renderer.isSplashScreenShowing()) {
                    hideSplashScreen(true);

                } else {

                    mEventThreadData.mViewPort[2] = getWidth();
                    mEventThreadData.mViewPort[3] = getHeight();

                    // Scrap the locations of the last encountered Face
                    // (if we eventually don't match anything for this etc)
                    mEventThreadData.mNearestFace[0] = null;
                    mEventThreadData.mNearestShape[0] = null;

                    Calc.Segment ray = renderer.getPickRay(mEventThreadData.mViewPort, x, y);

                    Point vec = (ray != null) ? renderer.findFace(ray,
                            mEventThreadData.mNearestFace, mEventThreadData.mNearestShape) : null;

                    // Set our new pick vector in the Thread data
                    if (!mTryAgain) {
                        // A first pick always replaces the old vector, null included, so a miss
                        // leads to whole-cube rotation.
                        mEventThreadData.mPickVector = vec;

                    } else {
                        if (vec != null) {
                            mEventThreadData.mPickVector = vec;
                        }
                    }

                    if (mTryAgain && mEventThreadData.mPickVector != null) {
                        try {
                            // Any failure here, such as a missing vibrator, is ignored.
                            mVibrator.vibrate(25);
                        } catch (Exception exc) {
                            // ignore
                        }
                    }
                }
            }
        }

        public final ICanConsolidateTask consolidate(ICanConsolidateTask nextTask) {
            // Picks are never merged; each one runs.
            return null;
        }
    }

    private final class DoStopRotation implements ICanConsolidateTask {
        public final boolean drawFrameASAP() {
            return false;
        }

        public final void run() {
            if (mGLThread.firstRenderingHasBeenDone()) {

                final GubeRenderer renderer = (GubeRenderer) getRenderer();
                // Clearing the pick after the rotation ends makes the next gesture start unpicked.
                renderer.rotationEnded();

                mEventThreadData.mPickVector = null;
                mEventThreadData.mNearestFace[0] = null;
                mEventThreadData.mNearestShape[0] = null;
            }
        }

        public final ICanConsolidateTask consolidate(ICanConsolidateTask nextTask) {
            return null;
        }
    }

    /**
      * Tells the renderer that a rotation starts at the given position.
      */
    private final class DoStartRotation implements ICanConsolidateTask {
        private float x;
        private float y;
        private boolean mLayerTurnOnly;

        public final boolean drawFrameASAP() {
            return false;
        }

        public final void run() {
            if (mGLThread.firstRenderingHasBeenDone()) {
                GubeRenderer renderer = (GubeRenderer) getRenderer();

                renderer.rotationStarts(x, y, 0, mLayerTurnOnly);
            }
        }

        public final ICanConsolidateTask consolidate(ICanConsolidateTask nextTask) {
            // Do NOT consolidate two 'start-rotation' objects.
            return null;
        }
    }

    private final class DoRotation implements ICanConsolidateTask {
        private float startY;
        private float curX;
        private float curY;
        private float lastX;
        private float lastY;
        private float lastZ;
        private boolean mTrackballInUse;

        public final boolean drawFrameASAP() {
            return true;
        }

        public final void run() {
            if (mGLThread.firstRenderingHasBeenDone()) {

                GubeRenderer renderer = (GubeRenderer) getRenderer();

                // Same lock as the UI thread's paired curX/curY updates.
                synchronized (GubeView.this) {

                    if (mEventThreadData.mPickVector == null) {
                        //
                        // Let's rotate...
                        // Based on the initial touch point
                        //
                        if (!mTrackballInUse) {
                            // Integer half height: a height of 801 gives 400.
                            float h = getHeight() / 2;

                            // Touch started in the lower half: x and y movement go to the first
                            // two addAngle components.
                            if (startY >= h) {
                                renderer.addAngle(rotateX(), rotateY(), 0);

                            } else {
                                // Upper half: x movement goes to the third component instead, with
                                // its sign flipped while the finger is above the middle.
                                renderer.addAngle(0, rotateY(), curY < h ? -rotateX() : rotateX());
                            }
                        }
                    } else {
                        // A pick vector without a face leaves the cube unchanged.
                        if (mEventThreadData.mNearestFace[0] != null) {

                            mEventThreadData.mViewPort[2] = getWidth();
                            mEventThreadData.mViewPort[3] = getHeight();

                            // turnLayer gets the absolute current position, not a delta.
                            renderer
                                    .turnLayer(mEventThreadData.mNearestShape[0]
                                            , mEventThreadData.mNearestFace[0]
                                            , mEventThreadData.mViewPort, curX, curY, 0);
                        }
                    }
                }
            }
        }

        public final ICanConsolidateTask consolidate(ICanConsolidateTask nextTask) {

            ICanConsolidateTask result = null;

            if (!(nextTask instanceof DoRotation)) {
                // Only a following DoRotation can be consolidated
                result = null;

            } else {
                // While a face is picked, the newer task alone is enough, because turnLayer uses
                // only the latest position.
                if (mEventThreadData.mNearestFace[0] != null) {

                    result = nextTask;

                } else {

                    // Example: this task covers 10→20 and the next covers 20→35; after merging,
                    // the next covers 10→35.
                    final DoRotation nextRotation = (DoRotation) nextTask;

                    //
                    // Keep our last point, so that the next task covers
                    // the movements of both tasks.
                    //
                    nextRotation.lastX = lastX;
                    nextRotation.lastY = lastY;
                    nextRotation.lastZ = lastZ;

                    result = nextRotation;
                }
            }
            return result;
        }

        private final float rotateX() {
            float xChange = curX - lastX;

            // Example: 64 px of movement on a 320 px width with speed setting 1 gives 64/320*5 =
            // 1.0.
            xChange /= mGLThread.getWidth();
            xChange *= getRotateSpeed();

            return xChange;
        }

        private final float rotateY() {
            float yChange = curY - lastY;

            yChange /= mGLThread.getHeight();
            yChange *= getRotateSpeed();

            return yChange;
        }
    }

    private final class DoTrackballRotation implements ICanConsolidateTask {
        private float curX;
        private float curY;

        public final boolean drawFrameASAP() {
            return true;
        }

        public final void run() {
            if (mGLThread.firstRenderingHasBeenDone()) {

                GubeRenderer renderer = (GubeRenderer) getRenderer();

                synchronized (GubeView.this) {
                    renderer.addAngle(rotateX(), rotateY(), 0);
                }
            }
        }

        /**
         * Trackball events carry relative movement, so merging adds the deltas.
         */
        public final ICanConsolidateTask consolidate(ICanConsolidateTask nextTask) {

            ICanConsolidateTask result = null;

            if (!(nextTask instanceof DoTrackballRotation)) {
                // Only a following DoTrackballRotation can be consolidated
                result = null;

            } else {
                // Deltas of 3 and 4 merge into a single task with 7. While a face is picked the
                // tasks are kept apart, and each adds its own delta.
                if (mEventThreadData.mNearestFace[0] != null) {

                    result = null;

                } else {

                    final DoTrackballRotation nextRotation = (DoTrackballRotation) nextTask;

                    //
                    // Add our movement to the movement of the next task.
                    //
                    nextRotation.curX += curX;
                    nextRotation.curY += curY;

                    result = nextRotation;
                }
            }
            return result;
        }

        private final float rotateX() {
            float xChange = curX;

            xChange /= mGLThread.getWidth();
            xChange *= getRotateSpeed();

            return xChange;
        }

        private final float rotateY() {
            float yChange = curY;

            yChange /= mGLThread.getHeight();
            yChange *= getRotateSpeed();

            return yChange;
        }
    }

    private final class DoHideSplash implements ICanConsolidateTask {
        public final boolean drawFrameASAP() {
            return true;
        }

        private boolean mShowMenu = false;
        private int mAction = 0;

        /**
         * Runs twice. Phase 0, on the rendering thread, hides the splash. Phase 1, reposted to the
         * UI thread with mAction at 1, shows the menu.
         */
        public final void run() {
            if (mGLThread.firstRenderingHasBeenDone()) {

                GubeRenderer renderer = (GubeRenderer) getRenderer();

                switch (mAction) {
                    case 0:
                        if (renderer.isSplashScreenShowing()) {
                            renderer.hideSplashScreen();

                            //
                            // Post ourselves to the UI thread for the
                            // 'showMenu' part of the operation.
                            //
                            if (mShowMenu) {
                                mAction++; // makes us run the 'showMenu' phase

                                GubeView.this.post(this);
                            }

                            // Reset our pick vector, such that we don't start
                            // 'rotating' the layer
                            // with the next move event.
                            //
                            mEventThreadData.mPickVector = null;
                        }
                        break;
                    case 1:
                        if (Gube.ACTIVE_INSTANCE != null) {
                            Gube.ACTIVE_INSTANCE.showMenu();
                        }
                        break;
                }
            }
        }

        public final ICanConsolidateTask consolidate(ICanConsolidateTask nextTask) {
            return null;
        }
    }
}
