/*
 * Hosts the engine on an Android view. Construction builds the resource registry, picks a GLES1 or
 * GLES2 renderer and creates the frame swapper, scene builder and sound manager. UI callbacks
 * (onTouch, onKey, postClick, postResize) fill pooled InputEvents and queue them for GameThread.
 * resume and postResize start that thread once both running and surfaceReady are true, and pause
 * stops and joins it. throttle paces the game thread on a private lock, and wakeFrameWaiter lets
 * other threads cut a wait short.
 */
package ru.cylaren.GameEngine;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public class GameView extends PositionListener
		implements View.OnKeyListener, View.OnTouchListener {

	private static Parameter aabbCastFactor = Parameter.getOrCreate("AABBcastFactor",
																 1.5f,
																 "define game active area");

    private static Parameter glVersion = Parameter.getOrCreate("GL", 0.0f,
																"opengl version(0,1,2)");
    private static Parameter engineScreenScale = Parameter.getOrCreate("EngineScreenScale",
																	1.0f,
																	"scaling down to reduce fillrate");

	/**
	 * Created with argument 1024 and emptied by reset.
	 */
	ObjectList commandPool;
    GameLogic logic = null;
    public TextureCache textureCache;
    public QuadBatch renderQueue;
    public Resources resources;
    public FrameSwapper frames;
    public SceneBuilder sceneBuilder;
    public ViewState viewState;
    public Random random = new Random();
    SensorOrientation orientation;
    public SoundManager soundManager;
    public AtlasParser registry;

	private GameThread gameThread = null;
	public boolean useGles1 = true;
	/**
	 * Screen offset of the GL view, filled by updateViewOffset and subtracted in
	 * GameLogic.toGameX/toGameY.
	 */
	int[] viewLocation = new int[2];
	/**
	 * ensureGameThread needs both running (set by resume, cleared by pause) and surfaceReady (set
	 * by postResize).
	 */
	boolean running = false;
	volatile boolean surfaceReady = false;
	float[] tempFloats = new float[4];
    /**
     * Becomes an int[2][128] in the constructor.
     */
    int[][] pairBuffers;
    int pendingCount;
    int stateCode;
	private int[] keyStates;
	private float[] floatStates;
    int surfaceWidth;
    int surfaceHeight;
	/**
	 * Monitor that throttle waits on and wakeFrameWaiter notifies; waitingFrame is read and
	 * written under it there.
	 */
	final Object lock;
    /**
     * Uptime in milliseconds at the last throttle sample; updateViewOffset resets it so earlier
     * time is not counted.
     */
    protected long lastFrameTime;
	/**
	 * Milliseconds gathered toward the current period; it may carry a small surplus or deficit
	 * into the next frame.
	 */
	protected long accumulatedTime;
	/**
	 * True while throttle should keep waiting; wakeFrameWaiter sets it false, and throttle sets it
	 * back after seeing that.
	 */
	boolean waitingFrame;
	/**
	 * Both queues are bounded at 64 and share the same 64 events, so producers draw from
	 * freeEventPool and drop input when it is empty, except postResize, which blocks.
	 */
	final ArrayBlockingQueue<InputEvent> eventQueue;
	final ArrayBlockingQueue<InputEvent> freeEventPool;
    volatile float accelX;
    volatile float accelY;
    volatile float accelZ;
	FrameTiming frameTiming;
	private int[] indexStates;
    public GLSurfaceView glView;


	public GameView(Context context, Class namesClass, Class resClass) {
		super();

        int[] sizes = new int[]{2, 128};
        // Builds the same int[2][128] that new int[2][128] would.
        pairBuffers = (int[][])Array.newInstance(int.class, sizes);
        pendingCount = 0;
        stateCode = 0;
        keyStates = new int[128];
        floatStates = new float[512];
        surfaceWidth = 1;
        surfaceHeight = 1;
        lock = new Object();
        accumulatedTime = 0;
        // Starts true so the first throttle call really waits.
        waitingFrame = true;
        eventQueue = new ArrayBlockingQueue<InputEvent>(64);
        freeEventPool = new ArrayBlockingQueue<InputEvent>(64);
        accelX = 0.0f;
        accelY = 0.0f;
        accelZ = 0.0f;
        frameTiming = null;
        indexStates = new int[128];
		initEngine(context, namesClass, resClass);
        glView = null;
	}

	private void initEngine(Context context, Class namesClass, Class resClass) {

		// init allocators

		registry = new AtlasParser(context.getPackageName());
        viewState = new ViewState(this);
		resources = context.getResources();
        commandPool = new ObjectList(1024);
        // After this, the free pool holds 64 new events and the queue is empty; capacity 64 lets
        // every offer succeed.
        eventQueue.clear();
        freeEventPool.clear();
        for (int i = 0; i < 64; i++) {
        	freeEventPool.offer(new InputEvent());
        }
		
        boolean gles1 = false;
        
		// get opengl version
        int apiVersion = Integer.parseInt(Build.VERSION.SDK);
        // A glVersion of 0 means probe EGL. A value of 1 forces useGles1 true, and any other
        // value forces it false.
        if (glVersion.intValue == 0)
        {
        	// The probe asks EGL for up to 10 configs with at least 4 bits per colour channel that
        	// can render OpenGL ES 2, and nconf[0] receives the count; the display is terminated
        	// right after.
        	if (apiVersion >= 8) {
        		EGL10 egl;
        		EGLDisplay display;
                egl = (EGL10) EGLContext.getEGL();
                display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
                int[] version = new int[2];
                egl.eglInitialize(display, version);
                // EGL10 has no constant for the ES2 renderable bit, so the standard value is
                // defined here.
                int EGL_OPENGL_ES2_BIT = 4;
                int[] configSpec =
                {
                    EGL10.EGL_RED_SIZE, 4,
                    EGL10.EGL_GREEN_SIZE, 4,
                    EGL10.EGL_BLUE_SIZE, 4,
                    EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                    EGL10.EGL_NONE
                };
                
                EGLConfig[] configs = new EGLConfig[10];

				int[] nconf = new int[1];
				egl.eglChooseConfig(display, configSpec, configs, 10, nconf);
                egl.eglTerminate(display);
                gles1 = nconf[0] > 0;
                // This is inverted: useGles1 ends true only when no config matched, or when the
                // API level is below 8.
                gles1 = !gles1;
        	}
            else
            {
            	gles1 = true;
            }
        }
        else 
        	if (glVersion.intValue == 1) {
    			gles1 = true;
        	} else {
        		gles1 = false;
        	}
        useGles1 = gles1;
        
        // The texture cache and renderer are chosen together, so both match the selected GL path.
        if (useGles1)
       	{
        	textureCache = new TextureCache(1);
       		renderQueue = new SpriteBatchRenderer(this);
       	}
        else
        {
        	textureCache = new TextureCache(2);
        	renderQueue = new SpriteRenderer(this);
        }

        // The registry needs the cache before any atlas is parsed.
        registry.textureCache = textureCache;
        // register resource names and parse the resource files

    	try
        { 
        	// Every public field of namesClass is read as a static int and registered under its
        	// name. Every public field of resClass is then parsed as an atlas XML resource id. An
        	// exception ends both loops at that point, and buildFrames below still runs on what
        	// was registered.
        	Field[] namesFields = namesClass.getFields();
 	        for (int i = 0; i < namesFields.length; i++) {
 	        	int value = namesFields[i].getInt(null);
 	        	registry.registerResource(namesFields[i].getName(), value);
 	        }
        	Field[] resFields = resClass.getFields();
 	        for (int i = 0; i < resFields.length; i++) {
 	        	int resource = resFields[i].getInt(null);
	        	registry.parseAtlasXml(resource, resources);
 	        }
         }
    	 catch(Exception ex) {
         }
    	 
    	 // Runs after all atlases are parsed, so it sees every frame they declared.
    	 registry.buildFrames();

        // setup engine
        frames = new FrameSwapper();
		sceneBuilder = new SceneBuilder(this);
        this.soundManager = new SoundManager(context);
        // Until enable sets ready, playSound returns -1 without playing.
        this.soundManager.enable();
        
	}
	
	/**
	 * Create GameThread
	 */
	private void ensureGameThread() {
		// Called from resume and postResize, both synchronized on this view, so whichever runs
		// second starts the thread. The null check keeps a second thread from being created.
		if (running && gameThread == null) {
			if (surfaceReady) {
				frames.init();
				gameThread = new GameThread(this);
				gameThread.start();
			}
		}
	}
	
    /**
     * Stops sounds, drops all sprites and pooled commands, clears stateCode and stops music, after
     * waking any throttled game thread.
     */
    public final synchronized void reset() {
    	wakeFrameWaiter();
    	soundManager.stopSounds();
        sceneBuilder.clearSprites();
        commandPool.clear();
        stateCode = 0;
        soundManager.stopMusic();
	}

	@Override
	public final void onPositionChanged(float x, float y, float z) {
		accelX = x;
		accelY = y;
		accelZ = z;
	}
	
	// -------- delta time fram locking -------------------------
	protected final void throttle(int cutOff) {

		synchronized (lock) {

			// Each pass adds the time since the last sample and stops at 90% of the period. For
			// cutOff 30 that is 30 * 9 / 10 = 27 ms; otherwise it waits for the rest of the
			// period.
			while (waitingFrame) {

				long now = SystemClock.uptimeMillis();
				long delta = now - lastFrameTime;
				lastFrameTime = now;
				accumulatedTime += delta;

				if (accumulatedTime >= cutOff * 9L / 10L) {
					break;
				}

				try {
					// The loop only gets here below 90% of cutOff, so for a positive cutOff the
					// timeout stays above zero and wait(0), which has no limit, is never reached.
					lock.wait(cutOff - accumulatedTime);
				} catch (InterruptedException ex) {
				}
			}

			// A wake-up restarts timing from zero. A normal exit carries the remainder: breaking
			// at 27 of 30 leaves -3, so the next frame waits 3 ms longer.
			if (!waitingFrame) {
				waitingFrame = true;
				accumulatedTime = 0;
			} else {
				accumulatedTime -= cutOff;

				// Caps carried lag after a stall: with cutOff 30 and 250 ms gathered, 220 remains,
				// skip is 7, and 60 more is removed, leaving 160, under six periods.
				long skip = accumulatedTime / cutOff;
				if (skip > 5)
					accumulatedTime -= cutOff * (skip - 5);
			}
		}
	}

	
	/**
	 * Marks the surface usable, may start the game thread, wakes it, and queues a RESIZE event
	 * whose rawX and rawY hold the size.
	 */
	public final synchronized void postResize(int width, int height) {
		surfaceReady = true;
		ensureGameThread();
        wakeFrameWaiter();
        InputEvent event;
		try {
			// take blocks until an event is free, so a resize is not dropped the way touches are
			// when the pool is empty.
			event = freeEventPool.take();
		} catch (InterruptedException e) {
			freeEventPool.clear();
			event = freeEventPool.poll();
		}
		event.type = InputEvent.RESIZE;
		event.rawX = width;
		event.rawY = height;
        try {
			// put blocks until the queue has room.
			eventQueue.put(event);
		} catch (InterruptedException e) {
			eventQueue.clear();
			eventQueue.offer(event);
		}
	}
	
    public final void setLogic(GameLogic logic) {
		this.logic = logic;
	}
	
    public final synchronized void resume() {
    	running = true;
    	ensureGameThread();
    	if (glView != null) {
    		glView.onResume();
    	}
    	wakeFrameWaiter();
    }
	

	/**
	 * Fakes a tap with a DOWN and an UP at the same point, which GameThread sees as zero movement.
	 * Either half is skipped if the pool is empty, and the result is always true.
	 */
	public final boolean postClick(int x, int y) {
		InputEvent event;
		event = freeEventPool.poll();
		if (event != null) {
			event.type = InputEvent.DOWN;
			event.rawX = x;
			event.rawY = y;
			eventQueue.offer(event);
		}
		event = freeEventPool.poll();
		if (event != null) {
			event.type = InputEvent.UP;
			event.rawX = x;
			event.rawY = y;
			eventQueue.offer(event);
		}
		return true;
	}

	/**
	 * Refreshes the screen offset used by toGameX/toGameY (zero without a GL view), restarts frame
	 * timing from now and wakes a throttled thread.
	 */
	public final synchronized void updateViewOffset() {
		if (glView != null) {
			glView.getLocationOnScreen(viewLocation);
		} else {
			viewLocation[0] = viewLocation[1] = 0;
		}
		lastFrameTime = SystemClock.uptimeMillis();
		accumulatedTime = 0;
		wakeFrameWaiter();
	}

	/**
	 * Only clears the flag; a running game thread is not stopped, and a new one is not started
	 * until the next postResize.
	 */
	public final void markSurfaceLost() {
		surfaceReady = false;
	}

	/**
	 * Setting bit 2 ends the run loop, and wakeFrameWaiter, which follows it, makes a throttled
	 * thread leave its wait and see it (woken first, the thread could build another frame and
	 * throttle a whole period again). The interrupts break blocking waits, and join ensures no
	 * frame is running when clearPending is called.
	 */
	public final synchronized void pause() {
		running = false;
    	if (orientation != null) {
    		orientation.unregisterSensors();
    	}
    	if (gameThread != null) {
			// Read-modify-write keeps any other bits already set in flags.
			int flags = gameThread.getFlags();
			// request the game thread to stop
			flags |= 2;
			gameThread.setFlags(flags);
			wakeFrameWaiter();
    		gameThread.interrupt();
			gameThread.interrupt();
			try {
				gameThread.join();
			} catch (InterruptedException e) {
			}
			// Clearing the reference lets ensureGameThread create a fresh thread on the next
			// resume, since a finished Thread cannot be restarted.
			gameThread = null;
			renderQueue.clearPending();
    	}
    	if (glView != null) {
    		glView.onPause();
    	}
	}

	/**
	 * Does nothing when no game thread exists. Otherwise the next or current throttle returns
	 * early and resets accumulatedTime to 0.
	 */
	public final void wakeFrameWaiter() {
		if (gameThread != null) {
			synchronized (lock) {
				waitingFrame = false;
				lock.notifyAll();
			}
		}
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Only a BACK key press is consumed; if the event pool is empty it returns false and the
		// key is left to the system.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			InputEvent e = freeEventPool.poll();
			if (e != null) {
				e.type = InputEvent.BACK_PRESSED;
				eventQueue.offer(e);
				return true;
			}
		}
		return false;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent e) {
		boolean result = false;
		// getAction is compared unmasked, so cancel and secondary-pointer actions fall through and
		// return false.
		int nativeAction = e.getAction();
		if (nativeAction == MotionEvent.ACTION_MOVE 
			|| nativeAction == MotionEvent.ACTION_DOWN
			|| nativeAction == MotionEvent.ACTION_UP) {
			InputEvent event = freeEventPool.poll();
			if (event != null) {
				if (nativeAction == MotionEvent.ACTION_MOVE) {
					event.type = InputEvent.MOVE;
				} else if (nativeAction == MotionEvent.ACTION_DOWN) {
					event.type = InputEvent.DOWN;
				} else {
					event.type = InputEvent.UP;
				}
				// Raw screen coordinates; GameThread converts them using the view offset and
				// surface size.
				event.rawX = e.getRawX();
				event.rawY = e.getRawY();
				eventQueue.offer(event);
			}
			// Returns true for these actions even when the event was dropped because the pool was
			// empty.
			result = true;
		}
		return result;
	}



}
