/*
 * Runs a game loop on a worker thread that drains queued input, steps physics, updates the game
 * objects near the camera and asks the GL view to render. UI callbacks fill reusable InputEvent
 * objects taken from a fixed pool and queue them. The thread handles them in order and returns
 * each one to the pool. The thread starts only after both onResume and onSurfaceChanged have run,
 * and onPause flags it to stop and joins it. Each frame, a box around the camera selects the
 * active objects, and comparing this frame's sorted index list with the last one activates
 * newcomers and deactivates leavers.
 */
package ru.cylaren.GameEngine;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Debug;
import android.os.SystemClock;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Main GameEngine class
*/

public class GameEngine extends AccelerometerManager.Listener
                                implements View.OnTouchListener,
                                View.OnKeyListener
{
	/**
	 * Default callbacks called by the engine thread; the touch hooks map raw screen coordinates
	 * into the HUD's 0..1 surface space before forwarding them.
	 */
	public static class Listener {
        GameEngine mEngine;
        protected Listener(GameEngine e) {
            mEngine = e;
        }
		public void ENGOnTouch(InputEvent ev) {
            mEngine.hud.context.onTouch(getX(ev.x), getY(ev.y));
        }
		public void ENGOnMove(InputEvent ev) {
            mEngine.hud.context.onMove(getX(ev.x), getY(ev.y));
        }
        /**
         * Subtracts the surface's left offset recorded in onSurfaceCreated and divides by the
         * width; with offset 0 and width 480, x 240 gives 0.5.
         */
        float getX(float x) {
            return (x  - mEngine.surfaceLoc[0]) / mEngine.mSurfaceW;
        }
        /**
         * Flips the axis so 0 is the bottom edge; with offset 0 and height 800, raw y 200 gives 1
         * - 0.25 = 0.75.
         */
        float getY(float y) {
            return 1.0f - (y  - mEngine.surfaceLoc[1]) / mEngine.mSurfaceH;
        }
		public void ENGOnActionUp(InputEvent ev) {            mEngine.hud.context.onUp(getX(ev.x), getY(ev.y));
        };
		public void ENGOnAccel(float x, float y, float z) {};
        /**
         * Runs on the engine thread after calcAspect, so the camera size copied here already
         * reflects the new surface.
         */
        public void ENGOnSurfaceChanged(InputEvent ev) {
            mEngine.hud.sw = mEngine.mScene.mCamera.w;
            mEngine.hud.sh = mEngine.mScene.mCamera.h;
        }
		/**
		 * The result is read as a pause flag: true, the default, skips physics, activation and
		 * object updates for the frame, while scene update and rendering still run.
		 */
		public boolean ENGOnUpdate(float ft) { return true;};
		public void ENGOnRender(){};
        public void ENGOnPaused(){};
        public void ENGOnResumed(){};
        public void ENGOnKeyBack(){
            mEngine.hud.context.onKeyBack();
        };
        public int ENGOnHUD(HUD h) {return 30;};
	};
    public static class CollisionListener {
		public void onEvent(GameObject a, GameObject b) {}
	};
    /**
     * Multiplies the extents of the activation box computed each frame around the camera.
     */
    static private CVar vAABBcastFactor = CVar.create("AABBcastFactor", 1.5f, "define game active area");
	/**
	 * 0 lets init_ choose automatically, 1 forces the GL1 path and any other value selects GL2.
	 */
	static private CVar vGL = CVar.create("GL", 0.0f, "opengl version(0,1,2)");
	/**
	 * Only values above 1 take effect, by shrinking the surface buffer in the Activity
	 * constructor.
	 */
	static private CVar vEngineScreenScale = CVar.create("EngineScreenScale", 1.0f, "scaling down to reduce fillrate");
    public GLSurfaceView mView;
	public TextureCache mTexLib;
    public DisplayList mDisplayList;
	public Scene mScene;
    public SoundManager soundSys;
	public BaseRender renderer;
	public Random mRandom;
    public Resources mResources;
    public HUD hud;
	/**
	 * The thread constructor and loop call this without a null check, so setListener has to come
	 * before the thread is created.
	 */
	Listener mListener = null;
	public void setListener(Listener listener) { mListener = listener; }
    AccelerometerManager sensorMgr;
    public AnimationMgr animMgr;

	/**
	 * Without a view, render requests and focus handling are skipped, and onSurfaceCreated zeroes
	 * the surface offset.
	 */
	public GameEngine(Context context, Class<?> idTextures, Class<?> idAnimations) {
		init_(context, idTextures, idAnimations, false);
        mView  = null;
    }

    /**
     * init_ sets this before the Activity constructor reads it to pick the EGL client version.
     */
    public boolean gl1 = true;
	public GameEngine(Activity activity, Class<?> idTextures, Class<?> idAnimations) {
		init_(activity, idTextures, idAnimations, true);
        mView  = new GLSurfaceView(activity);

        if (!gl1) {
            mView.setEGLContextClientVersion(2);
            // Keep the EGL context when losing focus
            mView.setPreserveEGLContextOnPause(true);
        }

        // Integer division; for example, a 1080x1920 display with scale 2 gets a 540x960 buffer.
        if (vEngineScreenScale.ival > 1) {
            SurfaceHolder holder = mView.getHolder();
            Display display =activity.getWindowManager().getDefaultDisplay();
            holder.setFixedSize(display.getWidth() / vEngineScreenScale.ival, display.getHeight() /vEngineScreenScale.ival);
        }

		mView.setRenderer(renderer);
        // render only when requested
        mView.setRenderMode(0);
		mView.setOnTouchListener(this);
        mView.setOnKeyListener(this);

        // Focus is requested so that onKey receives the back key.
        mView.setFocusable(true);
        mView.setFocusableInTouchMode(true);
        mView.requestFocus();
        mView.requestFocusFromTouch();
	}

    /**
     * Probes the default EGL display for any config that has at least 4 bits per colour channel
     * and can render OpenGL ES 2.0. It terminates the display before returning true if at least
     * one config matched.
     */
    private boolean checkGL20 () {
        EGL10 egl = (EGL10)EGLContext.getEGL();
        EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        egl.eglInitialize(display, version);
        int EGL_OPENGL_ES2_BIT = 4;
        int[] configAttribs =
        {
            EGL10.EGL_RED_SIZE, 4,
            EGL10.EGL_GREEN_SIZE, 4,
            EGL10.EGL_BLUE_SIZE, 4,
            EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
            EGL10.EGL_NONE
        };

        EGLConfig[] configs = new EGLConfig[10];
        int[] num_config = new int[1];
        egl.eglChooseConfig(display, configAttribs, configs, 10, num_config);
        egl.eglTerminate(display);
        if (num_config[0] > 0 ) return true;
		return false;
	}
    protected final static int DEFAULT_ARRAY_SIZE = 1024;
    private ObjectList mObjects;

	/**
	 * The order matters: mTexLib exists before it is handed to animMgr, and all resources are
	 * added before stopAddResouces.
	 */
	private void init_(Context context, Class<?> idTextures, Class<?> idAnimations, boolean hasSensor) {
        animMgr = new AnimationMgr(context.getPackageName());
        hud = new HUD(this);
        mResources = context.getResources();
        mRandom = new Random();
        mObjects = new ObjectList(DEFAULT_ARRAY_SIZE);
        mEvents.clear();
        mEventsPool.clear();
        // The pool gets 64 events, the same capacity as the queue, so an event is always in the
        // pool, in the queue or being handled.
        int i = mMaxEvents; while (i-- > 0) mEventsPool.offer(new InputEvent());
        // On SDK levels below 8 the GL1 path is chosen without probing EGL.
        int v = Integer.parseInt(Build.VERSION.SDK);
        gl1 =  vGL.ival == 0 ? (v < 8 ? true : !checkGL20()) : 
                                    vGL.ival == 1;
        DebugLog.d("GL1", "" + gl1);
        if (gl1) {
            mTexLib = new TextureCache(1);
            renderer = new GLRenderer(this);
        } else {
            mTexLib = new TextureCache(2);
            renderer = new GL2Render(this);
        }
        animMgr.mTexLib = mTexLib;
		
        // Reads every public static int field by reflection: texture ids are registered with their
        // field names, and animation ids are registered by id alone. The first failure is logged
        // and the remaining fields are skipped.
        try {
            Field[] fields = idTextures.getFields();
            for (i =0; i < fields.length; ++i) {
                int id = fields[i].getInt(null);
                animMgr.addTexture(fields[i].getName(), id);

            }
            fields = idAnimations.getFields();
            for (i =0; i < fields.length; ++i) {
                int id = fields[i].getInt(null);
                animMgr.addResource(id, mResources);
            }
        }
        catch (Exception e) {
        DebugLog.e("INIT","Failure to get xml id.", e);
        }
        animMgr.stopAddResouces();

        mDisplayList = new DisplayList();
        mScene = new Scene(this);

        soundSys = new SoundManager(context);
        soundSys.enable();
        // Only the Activity constructor asks for the accelerometer.
        if (hasSensor)
            sensorMgr = new AccelerometerManager();
	}

	/**
	 * The thread is woken first so a pending waitFPS cannot hold it while the scene and objects
	 * are cleared.
	 */
	public synchronized void onDestroy() {
		wakeUp();
		clear();
        soundSys.stopMusic();
    }

    int surfaceLoc[] = new int[2];
    boolean mResumed = false;
	/**
	 * The thread starts here only if the surface is already reported; otherwise onSurfaceChanged
	 * starts it.
	 */
	public synchronized void onResume(Context context) {
        DebugLog.e("engine", "onresume1");
        mResumed = true;
        renderer.onResume();
		if (context != null && sensorMgr!=null && sensorMgr.isSupported(context)) {
			sensorMgr.startListening(this, context);
		}
        createThread_();
        if (mView != null) mView.onResume();
		wakeUp();
        DebugLog.e("engine", "onresume2");
	}
    volatile boolean mSurfaceInited = false;
    /**
     * Records the surface position for getX and getY, and resets timing so the next waitFPS does
     * not count the time spent away.
     */
    public synchronized void onSurfaceCreated() { 
        DebugLog.e("engine", "surf create");
        if (mView != null) {
            mView.getLocationOnScreen(surfaceLoc);
        }
        else {surfaceLoc[0] = surfaceLoc[1] = 0;}
        prevTime = SystemClock.uptimeMillis();
        accumulator = 0;
        wakeUp();
    }
    /**
     * The size change is queued rather than applied, so the camera and surface size change on the
     * engine thread; take blocks until a pooled event is free.
     */
    public synchronized void onSurfaceChanged(int w, int h) {
        DebugLog.e("engine", "surf change");
    	mSurfaceInited = true;
        createThread_();
        wakeUp();
        InputEvent ev = null;
		try { ev = mEventsPool.take(); } 
        catch (InterruptedException e) { mEventsPool.clear(); ev = mEventsPool.poll();  }
        ev.type = InputEvent.CHANGE_SURFACE;
        ev.x = w;
        ev.y = h;
        try { mEvents.put(ev); } 
        catch (InterruptedException e) { mEvents.clear(); mEvents.offer(ev); }

    }
    /**
     * Called from both onResume and onSurfaceChanged, so whichever of the two comes last starts
     * the thread.
     */
    void createThread_() {
        DebugLog.d("ENGINE", "try create thread " + mResumed + " " + mSurfaceInited + " " + mThread);
    	if (mResumed && mThread == null && mSurfaceInited) {
            mDisplayList.onResume();
            mThread = new EngineThread();
    		mThread.start();
            DebugLog.d("ENGINE", "create thread");
    	}
    }
    /**
     * Java heap figures are divided into whole megabytes before formatting, so they show .00 even
     * though two decimals are printed.
     */
    public static void logHeap() {
        Double allocated = (double) Debug.getNativeHeapAllocatedSize() / 1048576.0;
        Double available = (double) Debug.getNativeHeapSize() / 1048576.0;
        Double free = (double) Debug.getNativeHeapFreeSize() / 1048576.0;
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(2);
        df.setMinimumFractionDigits(2);
        DebugLog.d("MEM", "debug. =================================");
        DebugLog.d("MEM", "debug.heap native: allocated " + df.format(allocated) + "MB of " + df.format(available)
                + "MB (" + df.format(free) + "MB free)");
        DebugLog.d("MEM", "debug.memory: allocated: "
                + df.format((double) (Runtime.getRuntime().totalMemory() / 1048576L)) + "MB of "
                + df.format((double) (Runtime.getRuntime().maxMemory() / 1048576L)) + "MB ("
                + df.format((double) (Runtime.getRuntime().freeMemory() / 1048576L)) + "MB free)");
        System.gc();
        System.gc();
    }
    /**
     * Only clears the flag, so a new thread waits for the next onSurfaceChanged.
     */
    public void onSurfaceDestroyed() { 
        mSurfaceInited = false;
    }
	/**
	 * Sets the destroy bit and joins the thread, so no engine-thread code runs after this returns;
	 * wakeUp ends any wait in waitFPS first.
	 */
	public synchronized void onPause() {
        DebugLog.e("engine", "onpause1");
        mResumed = false;
		wakeUp();
		if (sensorMgr!=null) sensorMgr.stopListening();
        if (mThread != null) {
    		int threadState = mThread.getThreadState();
            mThread.setThreadState(threadState | mThread.DESTROY_THREAD);
            mThread.interrupt();
            mThread.interrupt();
            try {
                DebugLog.d("engine", "wait for thread");
                mThread.join();
            }
            catch (InterruptedException e) {
                DebugLog.e("engine", "wait for thread EXCEPTION");
            }
            mThread = null;
            renderer.onPause();
        }
        if (mView != null) mView.onPause();
        DebugLog.e("engine", "onpause2");
	}

	public int getNumLoadedTextures() {

    	// Returns 0 until the scene has produced a frame.
    	return mScene.newFrame!=null ? mScene.newFrame.numLoadedTextures : 0;
    }

    /**
     * Order is min x, min y, max x, max y.
     */
    float aabb[] = new float[4];
    public static final int maxNumCast = 128; 
    /**
     * The two buffers alternate each frame: one gets this frame's object indexes, and the other
     * keeps the previous frame's, whose length is prevCount.
     */
    private int[][] outIndexes = new int[2][maxNumCast];
    int curIndexes = 0;
    int prevCount = 0;

    /**
     * Runs parallel to the sorted current indexes; states holds 4 floats per entry: x, y, angle
     * and a value that is 0 when the body sleeps.
     */
    private int[] physIndexes = new int[maxNumCast];
    private float states[] = new float[maxNumCast * 4];
    /**
     * Starts at 1 so getX and getY never divide by zero before the first CHANGE_SURFACE.
     */
    int mSurfaceW = 1;
    int mSurfaceH = 1;
	private class EngineThread extends Thread {
        /**
         * The first frame uses 1/30 s; after that it comes from the frame time returned by the
         * previous mScene.update.
         */
        float DT = 0.033333335f;
        public final static int DESTROY_THREAD = 2;
        volatile int threadState = 0;
        int getThreadState() { return threadState; }
        void setThreadState(int val) { threadState = val; }
		/**
		 * Runs on the thread that calls createThread_, under the engine lock, not on the engine
		 * thread.
		 */
		public EngineThread() { 
			mListener.ENGOnResumed();
		}
		@Override
		public void run() {
            int count = 0;
            int ms = 30;
            int prev_ms = ms;
			while (true) {
                int threadState = getThreadState();
                // Checked only at the loop top, so a frame that has begun always finishes first.
                if ((threadState & DESTROY_THREAD) != 0) {
                    DebugLog.d("THREAD","DESTROY_THREAD");
    				mListener.ENGOnPaused();
                    DebugLog.d("THREAD","EXIT_THREAD");
    				return;
    			}
    			InputEvent event;
				// The event is polled only after it is handled and then goes back to the pool for
				// reuse.
				while ((event = mEvents.peek()) != null) {
					if (event.type==InputEvent.ACTION_MOVE) { 
						mListener.ENGOnMove(event);
					}
					else 
					if (event.type==InputEvent.ACTION_DOWN) { 
						mListener.ENGOnTouch(event); 
					}
					else 
					if (event.type==InputEvent.ACTION_UP) { 
						mListener.ENGOnActionUp(event); 
					}
					else 
					if (event.type==InputEvent.KEY_BACK) { 
						mListener.ENGOnKeyBack(); 
					}
					else 
					if (event.type==InputEvent.CHANGE_SURFACE) { 
                        mScene.mCamera.calcAspect(event.x, event.y);
                        mSurfaceW = (int)event.x;
                        mSurfaceH = (int)event.y;
                        mListener.ENGOnSurfaceChanged(event);

					}
					mEvents.poll();
					mEventsPool.offer(event);
				}	
				// Passes the latest values written by the sensor callback.
				mListener.ENGOnAccel(gAccelX, gAccelY, gAccelZ);

                // When startFrame returns false, this pass neither works nor waits, and the loop
                // checks events again.
                if (mScene.startFrame()) {
                
                boolean isPause =  mListener.ENGOnUpdate(DT);
                    DT = ms / 1000.0f;
                    Object objectArray[] = mObjects.toArray();
                    if (!isPause) {
                    // The buffer flips only on unpaused frames, so paused frames keep the last set
                    // for the next merge.
                    curIndexes = (curIndexes + 1) % 2;
					float k = vAABBcastFactor.fval;
 					float wcenter = Scene.vScreenWCenter.fval * mScene.mCamera.w;
 					float hcenter = Scene.vScreenHCenter.fval * mScene.mCamera.h;
        			aabb[0] = -wcenter * k * 20.0f + mScene.mCamera.x;
        			// For example, with camera height 6, a centre of 3, k 1.5 and camera y 0, the
        			// box spans y from -4.5 to 4.5.
        			aabb[1] = -hcenter * k + mScene.mCamera.y;
        			aabb[2] = (mScene.mCamera.w - wcenter)*k * 20.0f + mScene.mCamera.x;
        			aabb[3] = (mScene.mCamera.h - hcenter)*k + mScene.mCamera.y;
					// Returns at most maxNumCast object-list indexes; sorting them makes the merge
					// below possible.
					count = mScene.mPhysics.aabbCast(aabb, -1, 0, outIndexes[curIndexes], maxNumCast);
                    Arrays.sort(outIndexes[curIndexes], 0, count);

                    // merge current and previous sorted index lists to activate/deactivate objects
                    int iC = 0, iP = 0, prevIndexes = curIndexes == 0 ? 1 : 0;
                    // An index found only in the current list is activated, one found only in the
                    // previous list is deactivated, and one found in both is kept. For example,
                    // previous [2,5] and current [5,7] deactivate 2, keep 5 and activate 7.
                    while(iC < count || iP < prevCount) {
                    // The large value is higher than any index, so an exhausted list never wins
                    // the comparison.
                    int indexC = iC < count ? outIndexes[curIndexes][iC] : 10000000;
                    int indexP = iP < prevCount ? outIndexes[prevIndexes][iP] : 10000000;
                    if (indexC < indexP) {
                        GameObject o = (GameObject)objectArray[indexC];
                        // physIndexes is filled at iC, so it stays aligned with the sorted current
                        // list.
                        physIndexes[iC] = o.mSceneObj.physIndex;
                        o.activate();
                        ++iC;
                    }
                    else if (indexP < indexC){
                        GameObject o = (GameObject)objectArray[indexP];
                        o.deactivate();
                        ++iP;
                    }
                    else {
                        GameObject o = (GameObject)objectArray[indexC];
                        physIndexes[iC] = o.mSceneObj.physIndex;
                        ++iC;
                        ++iP;
                    }
                    }

                    mScene.mPhysics.step(DT, 6, 2);
                    processCollisions();
					
					// States come back in physIndexes order, so entry i*4 belongs to
					// outIndexes[curIndexes][i].
					mScene.mPhysics.getStates(physIndexes, count, states);
                    float minx = 1000000.0f;
                    float maxx = -1000000.0f;
					for (int i = 0; i < count;  ++i)  {
						int objIndex = outIndexes[curIndexes][i];
						GameObject o = (GameObject)objectArray[objIndex];
						Scene.Actor obj = o.mSceneObj;
                        // Static objects and objects without a physics body keep their own
                        // position.
                        if (obj.physIndex != -1 && !obj.isStatic) {
                            int index = i * 4;
                            obj.x = states[index];
                            obj.y = states[index + 1];
                            obj.angle = states[index + 2];
                            obj.isSleep = states[index + 3] == 0.0f;
                        }
                        if (obj.x - obj.w / 2 < minx) minx = obj.x - obj.w / 2;
                        if (obj.x + obj.w / 2 > maxx) maxx = obj.x + obj.w / 2;
						o.update(DT);
					}
                    mScene.mCamera.update(DT);
                    // Saved only on unpaused frames, matching the buffer flip above.
                    prevCount = count;
                    }
					// Runs on every frame, even when paused, and returns the next frame time in
					// milliseconds.
					ms = mScene.update(DT, objectArray, outIndexes[curIndexes], count);
                    // The accumulator resets on a frame-time change, so backlog from the old pace
                    // is not charged to the new one.
                    if (prev_ms != ms)  {accumulator = 0; prev_ms = ms; }
					waitFPS(ms);
                    mDisplayList.stopPrimitivies();
                    if (mView != null) mView.requestRender(); 
                    mListener.ENGOnRender();
                }
			}
		}
	}
	private EngineThread mThread = null;
    /**
     * Does nothing without a thread; otherwise the current or next waitFPS returns at once and
     * drops its accumulated time.
     */
    public void wakeUp() {
        if (mThread == null) return;
        synchronized(wakeUpMutex) {isWaitFPS = false; wakeUpMutex.notifyAll(); }
    }
    final Object wakeUpMutex = new Object();
    protected long accumulator = 0;
    protected long prevTime;
    boolean isWaitFPS = true;
    /**
     * Paces the engine thread toward one frame every frameTime milliseconds (despite the method's
     * name, the argument is a frame time). Elapsed time builds up in accumulator, and the wait ends
     * once 90% of the frame time has passed. Each frame then subtracts one frame time, and backlog
     * beyond five frames is dropped. Example with frameTime=30 and accumulator 260: it becomes 230,
     * numiter is 7, and 60 more is removed, leaving 170.
     */
    protected void waitFPS(int frameTime) {
        long ms = frameTime;
        synchronized(wakeUpMutex) {
            while (isWaitFPS) {
            long curTime = SystemClock.uptimeMillis();
            long deltaTime = curTime - prevTime;
            prevTime = curTime;
            accumulator += deltaTime;
            // prevTime moves on every pass, so each stretch of elapsed time is added only once,
            // and the wait covers just what is left of the frame.
            if (accumulator < ms * 9 / 10) {
                try {	wakeUpMutex.wait(ms - accumulator);	} 
                catch (InterruptedException e) {}
            } else break;
            }
            if (!isWaitFPS) { isWaitFPS = true; accumulator = 0;}
            else { accumulator -= ms; long numiter = accumulator / ms; 
                if (numiter > 5) accumulator -= (numiter - 5) * ms; }
            
        }
    }

	/**
	 * Pooled and mutable: x and y hold raw screen coordinates for touches, and width and height
	 * for CHANGE_SURFACE.
	 */
	public static class InputEvent {
    	public final static int ACTION_DOWN = 0;
    	public final static int ACTION_MOVE = 1;
    	public final static int ACTION_UP = 2;
    	public final static int ACCEL = 3;
    	public final static int CHANGE_SURFACE = 4;
    	public final static int KEY_BACK = 5;

        public int type = -1;
        public float x, y, z;
    }
	private final static int mMaxEvents = 64;
    private final ArrayBlockingQueue<InputEvent> mEvents = new ArrayBlockingQueue<InputEvent>(mMaxEvents);
    private final ArrayBlockingQueue<InputEvent> mEventsPool = new ArrayBlockingQueue<InputEvent>(mMaxEvents);
    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            InputEvent ev = mEventsPool.poll();
            if (ev != null) {ev.type = InputEvent.KEY_BACK; mEvents.offer(ev); 
            return true;}
        }
        return false;
    }
    @Override
    public boolean onTouch(View view, MotionEvent event) {
    	int action = event.getAction();
    	if (action==MotionEvent.ACTION_MOVE || action==MotionEvent.ACTION_DOWN || action==MotionEvent.ACTION_UP) {
            InputEvent ev = mEventsPool.poll();
            if (ev != null) {
                ev.type = action==MotionEvent.ACTION_MOVE ? InputEvent.ACTION_MOVE :
                          (action==MotionEvent.ACTION_DOWN ? InputEvent.ACTION_DOWN : InputEvent.ACTION_UP);
                ev.x = event.getRawX();
                ev.y = event.getRawY();
                mEvents.offer(ev);
            }
            return true;
        }
		return false;
    }
	/**
	 * Queues a down followed by an up at the same point; each of the two is dropped if the pool is
	 * empty.
	 */
	public boolean onTouch(int x, int y, int id) {
        InputEvent ev = mEventsPool.poll();
        if (ev != null) {
            ev.type = InputEvent.ACTION_DOWN;
            ev.x = x;
            ev.y = y;
            mEvents.offer(ev);
        }

        ev = mEventsPool.poll();
        if (ev != null) {
            ev.type = InputEvent.ACTION_UP;
            ev.x = x;
            ev.y = y;
            mEvents.offer(ev);
        }
		return true;
    }
	
	/**
	 * Written by the sensor callback and read once per frame by the engine thread.
	 */
	volatile float gAccelX = 0, gAccelY = 0, gAccelZ = 0;

    @Override
    public void onAccelerationChanged(float x, float y, float z) {
    	gAccelX = x;
    	gAccelY = y;
    	gAccelZ = z;
	}

	/**
	 * The engine thread looks up physics cast results and collision pairs by position in this
	 * list.
	 */
	public void add(GameObject o) {
		mObjects.add(o);
	}

    public GameObject getActorByIndex(int i) {
        return (GameObject) mObjects.get(i);
    }

    public int getNumActors() {
    	return mObjects.size();
    }

    /**
     * prevCount resets so the next merge does not deactivate objects that have been removed.
     */
    public void clear() {
    	soundSys.stopSounds();
        mScene.clear();
    	mObjects.clear();
        prevCount = 0;
    }
    /**
     * Each call registers another filter pair, but only the last listener is kept.
     */
    public void addCollisionListener(int filterA, int filterB, CollisionListener cl) {
        mScene.mPhysics.addCollisionPair(filterA, filterB);
        collisionListener = cl;
    }
    CollisionListener collisionListener = null;
    public final static int maxNumPairs = 64;
    private int[] pairIndexes = new int[maxNumPairs * 2];
    /**
     * pairIndexes holds object-list positions two at a time, for up to 64 pairs per step.
     */
    private void processCollisions() {
        int i;
        if (collisionListener == null) return;
        int count =  mScene.mPhysics.getCollisionPairs(pairIndexes, maxNumPairs);
        assert count <= maxNumPairs;
        Object objectArray[] = mObjects.toArray();
        for (i = 0; i < count;  ++i) {
            int objIndexA = pairIndexes[2 * i];
            int objIndexB = pairIndexes[2 * i + 1];
            GameObject oA = (GameObject)objectArray[objIndexA];
            GameObject oB = (GameObject)objectArray[objIndexB];
            assert oA != null;
            assert oB != null;
            collisionListener.onEvent(oA, oB);
        }
    }
}
