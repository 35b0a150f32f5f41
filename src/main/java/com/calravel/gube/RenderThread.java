package com.calravel.gube;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.SurfaceHolder;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

/**
 * A GL Thread. Takes care of initializing EGL and GL. Delegates to a
 * Renderer instance to do the actual drawing. Tasks queued by other threads
 * are run on this thread between frames.
 */
public final class RenderThread extends Thread implements SurfaceHolder.Callback {
	
    /**
     * All callbacks run on this thread. surfaceCreated follows every context (re)start and
     * sizeChanged follows every new EGL surface, both before the next drawFrame.
     */
    public interface Renderer {
    	void sizeChanged(GL10 gl, int width, int height);
    	void surfaceCreated(GL10 gl);
    	void drawFrame(GL10 gl);
    	int[] getConfigSpec();
    }

    public interface GLWrapper {
        /**
         * Wraps a gl interface in another gl interface.
         * 
         * @return a GL interface that wraps the parameter. 
         */
        GL wrap(GL gl);
    }
    
    /**
     * The thread starts paused (pause level 1), without focus and without a surface. It draws
     * nothing until onResume, focus and surfaceCreated have all arrived.
     */
    public RenderThread(GubeRenderer r, SurfaceHolder holder) {
        super("GubeRenderThread");
        // As a daemon, a render thread still waiting does not keep the process alive.
        setDaemon(true);
        mDone = false;
        mWidth = 0;
        mHeight = 0;
        mRenderer = r;
        mHolder = holder;
        
        //Listen for changes of the holder's surface.
        mHolder.addCallback(this);
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
        setPriority(Thread.MAX_PRIORITY);
    }
    
    /**
     * Set the glWrapper. If the glWrapper is not null, its
     * wrap() method will be called whenever a surface is created.
     * The GLWrapper can use this to wrap the GL interface that is
     * passed to the renderer's surfaceCreated() method.
     * @param glWrapper the new GLWrapper
     */
    public final void setGLWrapper(GLWrapper glWrapper)
    {
        mGLWrapper = glWrapper;
    }
    
    public final Renderer getRenderer() {
        return mRenderer;
    }
    
    public final int getWidth ()  {
        return mWidth;
    }
    
    public final int getHeight() {
        return mHeight;
    }
    
    public final boolean firstRenderingHasBeenDone() {
        return mFirstRenderingDone; 
    }

    public final void run() {
		try {
			// Only one RenderThread at a time may hold EGL. A second instance blocks here
			// until the first releases the permit.
			sEglSemaphore.acquire();
		} catch (InterruptedException e) {
			return;
		}
        try {
			try {
				guardedRun();
			} catch (InterruptedException e) {
			}
		} catch (Throwable t) {
			Log.e("gv", "Exception happenend.", t );
		} finally {
			// Released after guardedRun ends, whether it returns or throws, so another thread can
			// start EGL. A thread interrupted before it got the permit returned above and holds none.
			sEglSemaphore.release();
		}
		
		//Run the GC so the EGL context can be released.
		System.gc();
    }

    private void guardedRun() throws InterruptedException {
        mEglHelper = new EglHelper();
        int[] configSpec = mRenderer.getConfigSpec();
        // The context exists before the loop. The surface is created on the first pass because
        // mSizeChanged starts true.
        mEglHelper.start(configSpec);

        GL10 gl = null;
        boolean tellRendererSurfaceCreated = true;
        boolean tellRendererSurfaceChanged = true;
        boolean tellRendererResetNeeded = false;
        
        while (!mDone) {
        	// A swap that reported a lost context on the previous pass forces a full restart on
        	// this one.
        	boolean needStart = tellRendererResetNeeded;

          	// Queued tasks run on every pass, before the pause check and even while paused.
          	handleQueuedEvents();
        	
            boolean paused;
            synchronized (this) {
            	paused = mPaused;
            }

            if (paused) {
                // Pausing releases surface, context and display. finish() returns true only if a
                // surface was destroyed, and only then is the GC run.
                if (mEglHelper.finish())
                	System.gc();
                // The context was released, so it must be started again once the thread may draw.
                needStart = true;
            }
            
            /*
             * Update the asynchronous state (window size)
             */
            boolean changed;
            int w;
            int h;
            synchronized (this) {
	            /*
	             * Wait for something to change.
	             */
                if (needToWait()) {
                    // The timeout keeps queued tasks running about once a second even when no
                    // notify arrives.
                    while (needToWait()) {
                        wait(1000);
                    	handleQueuedEvents();
                    }
                }
                // requestExitAndWait may set mDone while this thread waits.
                if (mDone) {
                    break;
                }

                changed = mSizeChanged;
                w = mWidth;
                h = mHeight;
                // Cleared here so that one surfaceChanged causes exactly one surface recreation.
                mSizeChanged = false;
            } 
            
			if (needStart) {
				// restart the context and tell the subclass about it.
				mEglHelper.start(configSpec);
				tellRendererSurfaceCreated = true;
				// A new context needs a new window surface, so the surface path runs even without
				// a size change.
				changed = true;
			}

			//Assume it worked. if not, will be set later when swapping the buffers.
			tellRendererResetNeeded = false;
			
			// if there is a surface change, (re)create the EGL surface.
			if (changed) {
				gl = (GL10) mEglHelper.createSurface(mHolder);
				tellRendererSurfaceChanged = true;
			}

			// if the context was (re)started, alert the subclass.
			if ( tellRendererSurfaceCreated ) {
				// Called after createSurface so the renderer gets a GL that is bound to the
				// current surface.
				mRenderer.surfaceCreated(gl);
				tellRendererSurfaceCreated = false;
			}

			// if the surface were changed, alert the subclass.
			if ( tellRendererSurfaceChanged ) {
				mRenderer.sizeChanged(gl, w, h);
				tellRendererSurfaceChanged = false;
			}
			
			// Nothing is drawn while the size is zero, for example before the first
			// surfaceChanged.
			if (w > 0 && h > 0) {
				mFirstRenderingDone = true;
				synchronized (this) {
					// mDone is checked before and after drawFrame so an exit request stops the
					// loop without another draw or swap.
					if (mDone)
						break;
				}
				
				mRenderer.drawFrame(gl);
				
				synchronized (this) {
					if (mDone)
						break;
				}

				// Once we have a (new) surface,
				// we have to swap the buffers.
				if (! mEglHelper.swap()) {
					//Context was lost. This will force a recreation of the context and surface.
					mEglHelper.finish();
					// The next pass restarts the context and recreates the surface.
					tellRendererResetNeeded = true;
				}
			}
        }

    	// Called after the loop and before the EGL objects are released.
    	mRenderer.handleAnimationThreadIsEnding();

    	mEglHelper.finish();
    }

    /**
     * Runs tasks in queue order until the queue is empty or a task asks for a frame, so a burst of
     * tasks cannot hold up drawing.
     */
    private void handleQueuedEvents() {
        while (true) {
        	ICanConsolidateTask task = getEvent();
        	if (task == null)
        		break;
        	task.run();
        	if (task.drawFrameASAP())
        		break;
        }
	}

	private boolean needToWait() {
        // Waits while paused, unfocused, without a surface or with a lost context, but never once
        // exit was requested.
        return (mPaused
                || (!mHasFocus)
                || (!mHasSurface)
                || mContextLost)
            && (! mDone);
    }

    public final void surfaceDestroyed() {
    }
    
    public final void onPause() {
        synchronized (this) {
        	// Pause calls nest, and each onPause needs a matching onResume. The level starts at 1,
        	// so the first onResume unpauses.
        	mPauseLevel++;
        	if (mPauseLevel > 0)
        		mPaused = true;
        }
    }
    
    public final void onResume() {
        synchronized (this) {
        	mPauseLevel--;
        	if (mPauseLevel <= 0)
        		mPaused = false;
            // Notifies even when still paused; the waiting loop re-checks needToWait either way.
            notify();
        }
    }
    
    public final void onWindowFocusChanged(boolean hasFocus) {
        synchronized (this) {
            mHasFocus = hasFocus;
            // Only gaining focus wakes the thread. Losing focus is seen by needToWait on the next
            // pass.
            if (mHasFocus)
                notify();
        }
    }
    
    /**
     * A second call returns at once. Otherwise this waits up to 2 seconds for the thread to end
     * and then interrupts it, which also frees it if it is still blocked.
     */
    public final void requestExitAndWait() {
        synchronized(this) {
            if (mDone)
            	return;
            mDone = true;
            notify();
        }
        try {
            join(2000);

        } catch (InterruptedException ex) {
        }
        
        try {
            interrupt();
        } catch (Exception e) {
        }
    }
    
    private class EglHelper {

    	private Bitmap mSavedBM = null;

        public EglHelper() {

        }

         /**
         * Initialize EGL for a given configuration spec.
         * @param configSpec
         */
        public final void start(int[] configSpec) {
            /*
             * Get an EGL instance
             */
            mEgl = (EGL10) EGLContext.getEGL();

            /*
             * Get to the default display.
             */
            mEglDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

            /*
             * We can now initialize EGL for that display
             */
            int[] version = new int[2];
            mEgl.eglInitialize(mEglDisplay, version);

            EGLConfig[] configs = new EGLConfig[1];
            int[] num_config = new int[1];
            // Only the first matching config is kept.
            mEgl.eglChooseConfig(mEglDisplay, configSpec, configs, 1, num_config);
            mEglConfig = configs[0];

            /*
             * Create an OpenGL ES context.
             */
            mEglContext = mEgl.eglCreateContext(mEglDisplay, mEglConfig,
                    EGL10.EGL_NO_CONTEXT, null);

            // A new context has no surface yet; createSurface binds one.
            mEglSurface = null;
        }

        /**
         * Create an egl surface for the current SurfaceHolder surface. If a surface already exists,
         * destroy it before creating the new surface.
         * 
         * @return a gl interface for the newly created surface
         */
        public final GL createSurface(SurfaceHolder holder) {
            /*
             * The window size has changed, so we need to create a new
             * surface.
             */
            if (mEglSurface != null) {

                /* Unbind and destroy the old EGL surface, if
                 * there is one.
                 */
                mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE,
                        EGL10.EGL_NO_SURFACE,
                        EGL10.EGL_NO_CONTEXT);
                
                // The old surface is unbound from the context before it is destroyed.
                mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
            }

            /*
             * Create an EGL surface we can render into.
             */
            mEglSurface = mEgl.eglCreateWindowSurface(mEglDisplay,
                    mEglConfig, holder, null);

            /*
             * Before we can issue GL commands, we need to make sure
             * the context is current and bound to a surface.
             */
            mEgl.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext);
            
            GL gl = mEglContext.getGL();
            
            if (mGLWrapper != null) {
                gl = mGLWrapper.wrap(gl);
            }
            
            return gl;
        }

        /**
         * Display the current render surface.
         * @return false if the context has been lost.
         */
        public final boolean swap() {
             
            // Without a display or surface (before createSurface or after finish) this reports a
            // lost context.
            if (mEglDisplay != null && mEglSurface != null) {
            
            	mEgl.eglSwapBuffers(mEglDisplay, mEglSurface);

            	/*
            	 * Always check for EGL_CONTEXT_LOST, which means the context and all associated data were lost
            	 * (For instance because the device went to sleep). We need to sleep until we get a new surface.
            	 */
            
            	return mEgl.eglGetError() != EGL11.EGL_CONTEXT_LOST;
            }
               
            return false;
        }

        /**
         * Releases surface, context and display in that order. Each field is nulled, so repeated
         * calls do nothing. Returns true only if a surface was destroyed.
         */
        public final boolean finish() {
        	boolean retVal = false;
        	
            if (mEglSurface != null) {           	
                mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE,
                        EGL10.EGL_NO_SURFACE,
                        EGL10.EGL_NO_CONTEXT);
                mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
                mEglSurface = null;
                retVal = true;
            }
            if (mEglContext != null) {
                mEgl.eglDestroyContext(mEglDisplay, mEglContext);
                mEglContext = null;
            }
            if (mEglDisplay != null) {
                mEgl.eglTerminate(mEglDisplay);
                mEglDisplay = null;
            }
            
            return retVal;
        }
        
        public void savePixels(int x, int y, int w, int h, GL10 gl) {
            if (gl == null)
                return;
            
            //Create an array with all pixels.
            int[] buf = new int[(y + h) * w];
            
            //Create an array that will contain the pixels.
            int[] out = new int[w * h];
            
            {
                IntBuffer ib = IntBuffer.wrap(buf);
                ib.position(0);
                // GL returns rows bottom-up, so the rows from y on are flipped while copying. With
                // y = 2 and h = 2, buffer row 2 becomes output row 1.
                gl.glReadPixels(x, 0, w, y + h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, ib);

                int pix = 0;
                int pos = 0;
                
                //Copy the pixels, swapping red and blue and flipping the rows.
                for (int i = 0; i < h; i++) {
                    for (int j = 0; j < w; j++) {
                        pix = buf[(y + i) * w + j];
                        // On a little-endian device, GL_RGBA bytes read as ints give 0xAABBGGRR.
                        // Swapping bytes 0 and 2 gives ARGB_8888, so 0xFF0000FF becomes
                        // 0xFFFF0000.
                        int pb = (pix>>16) & 0xff;
                        int pr = (pix<<16) & 0x00ff0000;
                        int pix1 = (pix & 0xff00ff00) | pr | pb;
                        out[(h - pos - 1) * w + j] = pix1;
                    }
                    pos++;
                }
            }
            
            Bitmap bmp = Bitmap.createBitmap(out, w, h, Bitmap.Config.ARGB_8888);
            
            // Remember the bitmap.
            synchronized (this) {
                mSavedBM = bmp;
            }
        }
        
        private EGL10 mEgl;
        private EGLDisplay mEglDisplay;
        private EGLSurface mEglSurface;
        private EGLConfig mEglConfig;
        private EGLContext mEglContext;
    }

    /**
     * Only records the new size. The render thread recreates the surface on its next pass.
     */
    public final void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        synchronized (this) {

            mWidth = w;
            mHeight = h;
            mSizeChanged = true;
        }
    }

    public final void surfaceCreated(SurfaceHolder holder) {
        synchronized(this) {
            mHasSurface = true;
            // A new surface ends any lost-context state.
            mContextLost = false;
            notify();
        }
    }

    public final void surfaceDestroyed(SurfaceHolder holder) {
        synchronized(this) {
            mHasSurface = false;
            notify();
        }
    }

    private GubeRenderer mRenderer;
    private boolean mDone;
    private boolean mHasFocus;
    private boolean mSizeChanged = true;
    private boolean mPaused = true;
    private int mPauseLevel = 1;
    private boolean mHasSurface;
    private boolean mContextLost;
    private int mWidth;
    private int mHeight;

    private SurfaceHolder mHolder;
    private  GLWrapper mGLWrapper;
    private EglHelper mEglHelper;
    
    private boolean mFirstRenderingDone = false;
    
    /**
     * Static, so it is shared by every RenderThread instance.
     */
    private static final Semaphore sEglSemaphore = new Semaphore(1);
    
    /**
     * This set of Events will only be processed while running the Renderer, 
     * but can be queued by others.
     */
    private ArrayList<ICanConsolidateTask> mEventQueue = new ArrayList<ICanConsolidateTask>( 100 );

    /**
     * Queue a "task" to be run on the Renderer thread. This way Renderer properties will only be
     * changed if there isn't a rendering going on that might use them.
     * If the last queued task can consolidate the new one, the consolidated task replaces it.
     *
     * @param tsk the task to be run on the GL rendering thread.
     */
    public final void queueEvent(ICanConsolidateTask tsk) {
    	
    	// Only the last queued task is offered the new one. A null result means they cannot merge,
    	// and the new task is appended.
    	synchronized( mEventQueue ) {
			if (mEventQueue.isEmpty()) {
				mEventQueue.add(tsk);
			} else {
				int last = mEventQueue.size() - 1;
				ICanConsolidateTask lastTask = mEventQueue.get(last);
				ICanConsolidateTask newTask = lastTask.consolidate(tsk);
				if (newTask == null) {
					mEventQueue.add(tsk);
				} else {
					mEventQueue.set(last, newTask);
				}
			}
    	}
    	synchronized (this) {
    		// Wakes the render thread from its wait in guardedRun. This is a different lock from
    		// the queue lock.
    		notifyAll();
    	}
    }

    private ICanConsolidateTask getEvent() {
        synchronized( mEventQueue ) {
           	if (!mEventQueue.isEmpty()) {
           		return mEventQueue.remove(0);
           	}
           	else {
           		return null;
           	}
        }
    }
}
