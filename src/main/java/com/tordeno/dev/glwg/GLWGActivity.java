/*
 * Hosts a native game inside a GLSurfaceView and links Android to the library loaded at startup.
 * Lifecycle callbacks and touch, pinch and key input are forwarded to the native game* entry
 * points, with input calls queued onto the GL render thread. The activity is also the EGL config
 * chooser, context factory and renderer: surface creation calls gameSetGfxContextRestored,
 * onSurfaceChanged calls gameStart, and each frame calls gameProcess until it returns false.
 * Render resolution comes from the FastGrafixSelected preference, and touchScale and
 * contentViewScale map screen touches into it. Public helpers post dialogs, store links,
 * preference changes and OpenFeint calls to the UI thread, and ads are added every time the view
 * is built.
 */
package com.tordeno.dev.glwg;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.bringmore.glwg.R;
import com.kyview.AdViewStream;
import com.kyview.AdViewTargeting;
import com.kyview.interfaces.AdInstlInterface;
import com.kyview.interfaces.AdViewInterface;
import com.kyview.screen.interstitial.AdInstlManager;
import com.openfeint.api.OpenFeint;
import com.openfeint.api.resource.Achievement;
import com.openfeint.api.ui.Dashboard;
import com.tordeno.dev.audio.SoundManager;
import com.tordeno.dev.audio.SystemProps;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

/**
 * Implements the EGL config chooser, EGL context factory, renderer and scale listener interfaces
 * itself, so one instance configures, drives and feeds input to the single glView.
 */
public class GLWGActivity extends Activity implements GLSurfaceView.EGLConfigChooser, GLSurfaceView.EGLContextFactory, GLSurfaceView.Renderer, ScaleGestureDetector.OnScaleGestureListener, AdInstlInterface, AdViewInterface
{
    /**
     * Last size reported by onSurfaceChanged.
     */
    private int surfaceWidth, surfaceHeight;

    /**
     * Implemented in the glwgame library; these entry points are called from renderer callbacks on
     * the GL thread or from lifecycle callbacks on the UI thread.
     */
    protected final native int gameStart(int width, int height);
    protected final native boolean gameProcess();
    protected final native void gameDestroy();
    protected final native void gameOnLowMemory();
    protected final native void gameSetGfxContextLost();
    protected final native void gameSetGfxContextRestored();
    protected final native void gameResumed();
    protected final native void gamePaused();

    /**
     * Input entry points, always called from runnables passed to glView.queueEvent so they run on
     * the GL thread alongside gameProcess.
     */
    protected final native void gameSetHWButtonEvent(int key);
    protected final native void gameSetTouchEvent(int pointerId, int action, int x, int y);
    protected final native void gameSetGestureState(int phase, float scale);

    /**
     * Called directly from dialog click handlers, so they run on the UI thread rather than the GL
     * thread.
     */
    protected final native void gameWipeGameData();
    protected final native void gameHasBeenRated(boolean rated);

    /**
     * Result of gameStart; 0 means the game did not start or has been destroyed, which stops
     * per-frame processing and sends keys to the default handler.
     */
    private int gameState;
    private boolean configLoaded;
    private GLSurfaceView glView;
    /**
     * Resuming the game needs both flags: onResume checks focus and onWindowFocusChanged checks
     * the resumed flag, so whichever condition becomes true second triggers the resume.
     */
    private boolean surfaceHasFocus = false, activityResumed = false;
    /**
     * Ratio of display size to the measured size of glView's parent, set in onSurfaceChanged and
     * multiplied into every touch coordinate.
     */
    private float contentViewScaleX = 1.0f, contentViewScaleY = 1.0f;
    private ScaleGestureDetector scaleDetector;
    /**
     * Cumulative pinch scale, kept within 0.01 to 2.0 and only changed inside runnables on the GL
     * thread.
     */
    private float gestureScale;
    /**
     * Ratio of render width to display width: 1.0 at full resolution and below 1 when fast
     * graphics shrinks the surface.
     */
    private float touchScale;
    private SoundManager soundManager;
    
    /**
     * loadLibrary runs before any native call; if it fails the process exits with status 1, since
     * every game* method would otherwise throw UnsatisfiedLinkError.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        SystemProps.init(this);

        // Enable pinch/stretch gestures support
        scaleDetector = new ScaleGestureDetector(this, this);

        // Load our native game library
        try {
            System.loadLibrary("glwgame");
        } catch (UnsatisfiedLinkError e) {
            Log.e("GLWGActivity", "Failed to load native library.");
            e.printStackTrace();
            System.exit(1);
        }

        soundManager = new SoundManager(this);
        configLoaded = false;
        gestureScale = 1.0f;

        createGameView();
    }

    // convenience method to wrap the game in a GLSurfaceView (and initialize it once)
    @SuppressLint("NewApi")
    public final void createGameView() 
    {
    	// A new FrameLayout is built on every call, but glView is only recreated when it has been
    	// set to null; otherwise the existing view is moved into the new layout.
    	FrameLayout layout = new FrameLayout(this);
        layout.setLayoutParams(new FrameLayout.LayoutParams(
        		FrameLayout.LayoutParams.FILL_PARENT,
        		FrameLayout.LayoutParams.FILL_PARENT));
        
        boolean fastGraphics;

        float fixedHeight, fixedWidth;
        // First-time setup requests an OpenGL ES 2 context with this activity as chooser, factory
        // and renderer; setRenderer comes last because GLSurfaceView rejects these settings once a
        // renderer is set.
        if (glView == null) {
            glView = new GLSurfaceView(this);

            glView.setEGLContextClientVersion(2);
            glView.setEGLConfigChooser(this);
            glView.setEGLContextFactory(this);
            glView.setRenderer(this);
            // request keyboard events for hardware buttons
            glView.setFocusable(true);
            glView.setFocusableInTouchMode(true);

            // If available, activate the "preserveEGLContextOnPause" feature
            try {
                // The method is found by reflection and cached in the static field; where
                // getMethod throws, the field stays null and the lookup is retried the next time a
                // view is built.
                if (preserveContextMethod == null)
                    preserveContextMethod = GLSurfaceView.class.getMethod("setPreserveEGLContextOnPause", Boolean.TYPE);

                preserveContextMethod.invoke(glView, true);
            } catch (Exception e) {
                Log.v("GLWGActivity", "Preserve GLContext not supported on this device.");
            }
            
            // load fast graphics state from shared prefs
            SharedPreferences mySharedPreferences = getSharedPreferences("mypreferences", MODE_PRIVATE);
            // Both flags read false when the preference file has no entry for them.
            fastGraphics = mySharedPreferences.getBoolean("FastGrafixSelected", false);
            boolean askIfKeepScreenOn = mySharedPreferences.getBoolean("KeepScreenOn", false);
            
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            fixedWidth = dm.widthPixels;          
            fixedHeight = dm.heightPixels;           

            touchScale = 1.0f;
            
            // Fast graphics halves each dimension, then raises the side that fell below its floor
            // while keeping the aspect ratio. Example: 800x480 halves to 400x240; 240 < 320, so
            // height becomes 320 and width 800 * 320/480 = 533.3, giving touchScale 533.3/800 =
            // 0.667. A 1280x720 display simply halves to 640x360 with touchScale 0.5.
            if (fastGraphics) 
            {
                fixedWidth = dm.widthPixels * 0.5f;
                fixedHeight = dm.heightPixels * 0.5f;
                
                if (fixedHeight < 320) 
                {
                	fixedHeight = 320;
                	fixedWidth = dm.widthPixels * (fixedHeight / dm.heightPixels);
                } 
                else if (fixedWidth < 480)
                {
                	fixedWidth = 480;
                    fixedHeight = dm.heightPixels * (fixedWidth / dm.widthPixels);
                }
                
                // Touch coordinates are multiplied by this so that they land in the smaller
                // surface's pixel space.
                touchScale = fixedWidth / dm.widthPixels;
            }         
            else
                fixedHeight = dm.heightPixels;          
            
            // Writes back the value just read, so the key exists in the preferences afterwards.
            SharedPreferences.Editor editor = mySharedPreferences.edit();
            editor.putBoolean("FastGrafixSelected", fastGraphics);
            editor.commit();
            // The surface renders at this fixed resolution and the system scales it to the view;
            // the floats are truncated, so 533.3 becomes 533.
            glView.getHolder().setFixedSize((int)fixedWidth, (int)fixedHeight);
            
            // Applies the stored keep-screen-on choice to the window whenever a new view is first
            // built.
            setKeepScreenOn(askIfKeepScreenOn);
        }
        
        // Remove the view from its previous parent. Just in case
        FrameLayout vg = (FrameLayout) glView.getParent();
        if (vg != null)
            vg.removeAllViews();

        layout.addView(glView);    
        setContentView(layout);

        // Ads are added after setContentView so that addContentView layers the banner over the new
        // content; each call creates a new banner and a new interstitial request.
        addKyView();
		addInstlView();
    }
    
    /**
     * Configures the interstitial as a closable dialog, then requests one; onReceivedAd shows it
     * as soon as it arrives.
     */
    public void addInstlView() {
		AdViewTargeting.setInstlSwitcherMode(
			AdViewTargeting.InstlSwitcher.CANCLOSED);
		AdViewTargeting.setInstlDisplayMode(
			AdViewTargeting.InstlDisplayMode.DIALOG_MODE);
		adInstlManager = new AdInstlManager(this, "YOUR_ADVIEW_SDK_KEY");
		adInstlManager.setAdInstlInterface(this);
		adInstlManager.requestAd();
	}

    /**
     * The banner is anchored top-centre over the game view at its wrapped size.
     */
    public void addKyView() {
    	String AdView_PID = "YOUR_ADVIEW_SDK_KEY";
    	adStream = new AdViewStream(this, AdView_PID);
    	adStream.setAdViewInterface(this);
    	FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
    	lp.gravity = Gravity.TOP | Gravity.CENTER;
        addContentView(adStream, lp);
    }
    
	/** Called when an Ad is clicked */
	@Override
	public void onClickAd() {
		Log.i("AdBannerActivity", "onClickAd");
	}

	/** Called when an Ad is displayed */
	@Override
	public void onDisplayAd() {
		Log.i("AdBannerActivity", "onDisplayAd");
	}

	/** Called when an Ad is closed */
	@Override
	public void onClosedAd() {
	  // Marks the banner closed once the user closes it.
	  adStream.setClosed(true);
	}

	@Override
	public void onAdDismiss() {
	}
    
	@Override   
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);

	    // Only a switch to landscape rebuilds the view: clearing glView makes createGameView build
	    // a new GLSurfaceView with a fresh size computation, and setContentView replaces the old
	    // layout.
	    if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)	    	
	    {
	        glView = null;
	        createGameView();
	    }
	}
	
    @SuppressLint("Override")
	@Override
    protected void onDestroy() 
    {
        // Sound is released first, and the native game is torn down after the framework's
        // onDestroy; resetting gameState to 0 sends any later key presses to the default handler.
        Log.v("GLWGActivity", "On Destroy");

        soundManager.releasePlayer();
        soundManager = null;

        super.onDestroy();
        gameDestroy();
        gameState = 0;
    }

    @SuppressLint("Override")
	@Override
    protected void onPause() {
        // Clearing activityResumed stops onWindowFocusChanged from resuming the game until
        // onResume runs again.
        super.onPause();
        activityResumed = false;

        soundManager.releaseMediaPlayer();
        
        // glView.onPause stops the render thread, and gamePaused is then called here on the UI
        // thread.
        if (glView != null)
            glView.onPause();
        gamePaused();
    }
    
    @SuppressLint("Override")
	@Override
    protected void onResume() {
        super.onResume();

        // Resumes only if the window already has focus; otherwise onWindowFocusChanged resumes the
        // game when focus arrives.
        if (surfaceHasFocus) {
            soundManager.resumePendingStream();
            if (glView != null)
                glView.onResume();
            gameResumed();
        }

        activityResumed = true;
    }

    @SuppressLint("Override")
	@Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.w("GLWGActivity", "On Low Memory");
        gameOnLowMemory();
    }

    @SuppressLint("Override")
	@Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Gaining focus resumes sound, the render thread and the game only while the activity is
        // resumed. Losing focus just clears surfaceHasFocus, which onDrawFrame and onTouchEvent
        // check, so frames stop running game logic and touches are dropped.
        if (hasFocus && activityResumed) {
            soundManager.resumePendingStream();

            if (glView != null) {
                glView.onResume();
                gameResumed();
            }
        }

        surfaceHasFocus = hasFocus;
    }

    // ====== EGLConfigChooser methods ==============================================
    private static final int[] eglConfigAttribs = { EGL10.EGL_RED_SIZE, 5, EGL10.EGL_GREEN_SIZE, 6,
            EGL10.EGL_BLUE_SIZE, 5, EGL10.EGL_ALPHA_SIZE, 0, EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_STENCIL_SIZE, 0,
            EGL10.EGL_SAMPLE_BUFFERS, 0, EGL10.EGL_SAMPLES, 0,
            EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            0x30E2 /* EGL_DEPTH_ENCODING_NV */, 0x30E3 /* EGL_DEPTH_ENCODING_NONLINEAR_NV */, EGL10.EGL_NONE
    };

    /**
     * Asks EGL for up to 16 matching configs and returns the one with the lowest score, so the
     * leanest format that fits wins.
     */
    @SuppressLint("NewApi")
	@SuppressWarnings("null")
    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        EGLConfig config;
        EGLConfig[] configs = new EGLConfig[16];
        int[] num_config = new int[1];
        // Requests RGB565 with a 16-bit depth buffer, no alpha, stencil or multisampling, ES 2
        // renderable, plus the depth encoding pair; EGL treats these sizes as minimums, hence the
        // scoring below.
        egl.eglChooseConfig(display, eglConfigAttribs, configs, 16, num_config);

        // Nine attribute pairs fill indices 0 to 17, so index 18 holds the depth encoding name,
        // and writing EGL_NONE there ends the list early. The array is static, so every later call
        // in this process also uses the shorter list.
        if (num_config[0] <= 0) {
            // no config, retry without the depth encoding request
            eglConfigAttribs[18] = EGL10.EGL_NONE;
            egl.eglChooseConfig(display, eglConfigAttribs, configs, 16, num_config);

            if (num_config[0] <= 0)
                throw new IllegalArgumentException("Failed to find a suitable config");
        }

        // try to find the config with the lowest score
        int bestScore = 99999;
        EGLConfig bestConfig = null;

        int[] value = new int[1];
        for (int i = 0; i < num_config[0]; i++) {
            config = configs[i];
            int score = 0;

            egl.eglGetConfigAttrib(display, config, EGL10.EGL_RED_SIZE, value);
            score += value[0];
            egl.eglGetConfigAttrib(display, config, EGL10.EGL_GREEN_SIZE, value);
            score += value[0];
            egl.eglGetConfigAttrib(display, config, EGL10.EGL_BLUE_SIZE, value);
            score += value[0];
            egl.eglGetConfigAttrib(display, config, EGL10.EGL_ALPHA_SIZE, value);
            score += value[0];
            egl.eglGetConfigAttrib(display, config, EGL10.EGL_DEPTH_SIZE, value);
            score += value[0];
            egl.eglGetConfigAttrib(display, config, EGL10.EGL_STENCIL_SIZE, value);
            score += value[0];
            egl.eglGetConfigAttrib(display, config, EGL10.EGL_SAMPLE_BUFFERS, value);
            int sampleBuffers = value[0];
            egl.eglGetConfigAttrib(display, config, EGL10.EGL_SAMPLES, value);
            score += sampleBuffers * score * value[0];
            egl.eglGetConfigAttrib(display, config, EGL10.EGL_RENDERABLE_TYPE, value);
            egl.eglGetConfigAttrib(display, config, EGL10.EGL_CONFIG_CAVEAT, value);
            // penalize configs that come with a caveat
            if (value[0] != EGL10.EGL_NONE)
                score += 9999;

            if (score < bestScore) {
                bestScore = score;
                bestConfig = config;
            }
        }

        return bestConfig;
    }

    // ====== EGLContextFactory methods ==============================================
    private static final int[] contextAttribs = { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
    /**
     * Cached setPreserveEGLContextOnPause method, shared by all instances.
     */
    private static Method preserveContextMethod = null;

    @Override
    public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig c) {
        Log.v("GLWGActivity", "Create Context");
        // Creates an ES 2 context that shares with no other context; a null or EGL_NO_CONTEXT
        // result is returned as null.
        EGLContext context = egl.eglCreateContext(display, c, EGL10.EGL_NO_CONTEXT, contextAttribs);
        if (context == null || context == EGL10.EGL_NO_CONTEXT)
            context = null;

        return context;
    }

    @Override
    public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
        Log.v("GLWGActivity", "Destroy Context");
        // The native side is told the context is lost before it is destroyed; onSurfaceCreated
        // later calls gameSetGfxContextRestored once a new context exists.
        gameSetGfxContextLost();
        egl.eglDestroyContext(display, context);
    }

    // ====== GLSurfaceView.Renderer methods ==============================================
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {    
        // Restore the Gfx resources inside native code
        gameSetGfxContextRestored();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, final int width, final int height) {
        Log.v("GLWGActivity", "On Surface Changed (" + width + ", " + height + ")");
        glView.getHolder().setFixedSize(width, height);
        
        // Example: with a display 1280 pixels wide and the parent measured at 1280, the scale is
        // 1.0; with the parent measured at 1200, touches are stretched by 1280/1200 = 1.067. If
        // the parent is not attached, the previous scale is kept.
        View contentView = (View) glView.getParent();
        if (contentView != null) {
            float measuredWidth = contentView.getMeasuredWidth();
            float measuredHeight = contentView.getMeasuredHeight();

            DisplayMetrics dm = new DisplayMetrics();
    	    getWindowManager().getDefaultDisplay().getMetrics(dm);
            
            contentViewScaleX = dm.widthPixels / measuredWidth;
            contentViewScaleY = dm.heightPixels / measuredHeight;
        }

        // Initialize all resources
        gameState = gameStart(width, height);
        if (gameState==0) {
            glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
            
            // Clear to black when GLGame fails to initialize
            gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
            gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
        }
        surfaceWidth = width;
        surfaceHeight = height;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // No game step runs while the window lacks focus; a false from gameProcess ends the
        // activity through finish, which leads to onPause and onDestroy.
        if (surfaceHasFocus) {
            if (gameState!=0) {
                // run the Game
                boolean keepGoing = gameProcess();
                if (!keepGoing) {
                    finish();
                    return;
                }
            }
        }
    }

    // ======= OnScaleGestureListener methods ============================================

    @SuppressLint("Override")
	@Override
    public boolean onScale(ScaleGestureDetector detector) {
        // get the scale factor relative to previous scale
        final float scale = detector.getScaleFactor();
        // Scale factors multiply into gestureScale on the GL thread; for example 1.8 * 1.25 = 2.25
        // is clamped to 2.0. Phase 2 reports each change, onScaleBegin sends 1 and onScaleEnd
        // sends 3, each with the current cumulative value. A factor of exactly 1 sends nothing.
        if (scale != 1.0f) {
            glView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    gestureScale *= scale;
                    gestureScale = Math.max(0.01f, Math.min(gestureScale, 2.0f));

                    gameSetGestureState(2, gestureScale);
                }
            });
        }

        // Let the detector pick the next event
        return true;
    }

    @SuppressLint("Override")
	@Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        glView.queueEvent(new Runnable() {
                @Override
                public void run() { gameSetGestureState(1, gestureScale); }
        });

        return true;
    }

    @SuppressLint("Override")
	@Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        glView.queueEvent(new Runnable() {
                @Override
                public void run() { gameSetGestureState(3, gestureScale); }
        });
    }

    // ======= Touch and keypad buttons methods =========================================
    @Override
    public boolean onTouchEvent(final MotionEvent dispatchedEvent) {
        // Only process touch events on the GLView if the GLView is initialize properly
        if ((glView != null) && (surfaceHasFocus)) {
            // The system recycles the dispatched event, so the render thread reads a copy
            final MotionEvent event = MotionEvent.obtain(dispatchedEvent);
            // Process the simple gestures first
            try {
            	// The detector sees the copy on the UI thread before the copy is queued; an
            	// ArrayIndexOutOfBoundsException from it is logged and touch handling continues.
            	scaleDetector.onTouchEvent(event);
            } catch (ArrayIndexOutOfBoundsException e) {
                Log.e("GLWGActivity", "Oops! What happened!?");
            }
            
            // Runs on the GL thread and recycles the copied event when done.
            glView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    // We need to limit ourself to process and count only 2 pointers
                    int count = event.getPointerCount();
                    if (count>2)
                        count = 2;

                    // Go through all the pointer and notify the Game of maximum
                    // 2 pointer at a time. Ignore any third pointer
                    for (int i = 0; i < count; i++) {
                        // Extract coordinate of current finger/pointer
                        float ix, iy;
                        try {
                            ix = event.getX(i);
                            iy = event.getY(i);
                        } catch (Exception e) {
                            return;
                        }

                        // Example: x = 600 with touchScale 0.667 and contentViewScaleX 1.0 is sent
                        // as 400, matching the 533-pixel-wide surface.
                        int finalx = (int) (ix * touchScale * contentViewScaleX);
                        int finaly = (int) (iy * touchScale * contentViewScaleY);

                        // Extract motion type and let the native side figure out what to do
                        // with the message
                        try {
                            // fingerAction is the raw action with the pointer index bits included,
                            // and that is what gameSetTouchEvent receives for down, up, cancel and
                            // move.
                            int fingerAction = event.getAction();
                            int event_pointer_id = event.getPointerId(i);

                            // With a single pointer, always report it as pointer 0
                            if (count < 2)
                                event_pointer_id = 0;

                            switch (fingerAction & MotionEvent.ACTION_MASK) {
                                case MotionEvent.ACTION_DOWN:
                                case MotionEvent.ACTION_UP:
                                case MotionEvent.ACTION_CANCEL:
                                    gameSetTouchEvent(event_pointer_id, fingerAction, finalx, finaly);
                                    break;

                                case MotionEvent.ACTION_MOVE:
                                    // Moves are held back while a pinch is in progress, so the
                                    // game gets the gesture state instead of the finger motion.
                                    if (!scaleDetector.isInProgress())
                                        gameSetTouchEvent(event_pointer_id, fingerAction, finalx, finaly);
                                    break;

                                case MotionEvent.ACTION_POINTER_UP:
                                    // The pointer index is decoded from the action bits to report
                                    // the lifted pointer's id; the coordinates still come from
                                    // pointer i, and the up is sent once for each pointer in the
                                    // loop.
                                    int upIndex = (fingerAction & MotionEvent.ACTION_POINTER_INDEX_MASK)
                                            >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                                    event_pointer_id = event.getPointerId(upIndex);
                                    gameSetTouchEvent(event_pointer_id, MotionEvent.ACTION_POINTER_UP, finalx, finaly);
                                    break;

                                case MotionEvent.ACTION_HOVER_MOVE:
                                case MotionEvent.ACTION_HOVER_ENTER:
                                    // Hover events are reported as if the finger was lifted
                                    gameSetTouchEvent(event_pointer_id, MotionEvent.ACTION_UP, finalx, finaly);
                                    break;

                                // Pointer-down and any other action not listed here are only
                                // logged.
                                default:
                                    Log.v("GLWGActivity", "Unrecognized Motion event: " + event.toString());
                                    break;
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    event.recycle();
                }
            });

            return true;
        }

        return false;
    }

    @SuppressLint("Override")
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Before a successful gameStart, or after onDestroy, every key gets default handling.
        if (gameState == 0) 
            return super.onKeyDown(keyCode, event);

        // Forward the game's hardware keys to the native side
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_BUTTON_X:
            case KeyEvent.KEYCODE_BUTTON_Y:
            case KeyEvent.KEYCODE_BUTTON_L1:
            case KeyEvent.KEYCODE_BUTTON_R1:
            case KeyEvent.KEYCODE_BUTTON_START:
            case KeyEvent.KEYCODE_BUTTON_SELECT:
                // These keys are consumed here and delivered later on the GL thread.
                glView.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        gameSetHWButtonEvent(keyCode);
                    }
                });
                return true;
                
                
            case KeyEvent.KEYCODE_BACK:
                // BACK with ALT held is reported as key code 43
                final int backKey = event.isAltPressed() ? 43 : keyCode;
                glView.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        gameSetHWButtonEvent(backKey);
                    }
                });
                return true;

            // Send any other hardware button back to the OS
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    // ====== Miscellaneous methods ======================================================
    public final void setKeepScreenOn(boolean keepScreenOn) {
        // FLAG_KEEP_SCREEN_ON keeps the display awake only while this window is visible.
        if (keepScreenOn)
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Saves the choice so that createGameView reapplies it when a new view is built, and applies
     * it now; both steps run on the UI thread, so this can be called from any thread.
     */
    public void toggleScreenTimeout(final boolean keepScreenOn) {
        runOnUiThread(new Runnable() 
        {
            public void run() 
            {
            	SharedPreferences mySharedPreferences = getSharedPreferences("mypreferences", MODE_PRIVATE);
                SharedPreferences.Editor editor = mySharedPreferences.edit();
                editor.putBoolean("KeepScreenOn", keepScreenOn);
                editor.commit();
            	
            	setKeepScreenOn(keepScreenOn);
            }
        });
    }

    public String getLang() 
    {
       // Example: language "en" with country "US" gives "enUS"; an empty country leaves just the
       // language code.
       return getResources().getConfiguration().locale.getLanguage() + getResources().getConfiguration().locale.getCountry();
    }

    /**
     * Like the other dialog helpers, this tries the two-argument themed Builder constructor by
     * reflection and falls back to the plain one if that fails. Yes reports true to the native
     * side and opens the store page for this package; Cancel reports false.
     */
    public void askToRateGame() {
        // Must run in UI Thread
        runOnUiThread(new Runnable() {
            public void run() {
            	AlertDialog.Builder dialogBuilder;
            	try 
            	{
	                Constructor<?> themedConstructor = AlertDialog.Builder.class.getConstructor(new Class[] {Context.class, int.class});
	                dialogBuilder = (AlertDialog.Builder) themedConstructor.newInstance(GLWGActivity.this, AlertDialog.THEME_HOLO_DARK);
                } 
            	catch (Exception e) 
            	{
                	dialogBuilder = new AlertDialog.Builder(GLWGActivity.this);
                }
            	
            	dialogBuilder.setTitle(getString(R.string.app_full_name)).setIcon(android.R.drawable.ic_dialog_info).setMessage(getString(R.string.dlg_rate_question)).setPositiveButton(getString(R.string.dlg_rate_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // User chose YES
                        gameHasBeenRated(true);

                        // Call upon the Android Market for details
                        showMarketEntryWithName(getPackageName());
                    }
                }).setNegativeButton(getString(R.string.dlg_rate_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // User chose CANCEL
                        gameHasBeenRated(false);
                    }
                }).show();
            }
        });
	}

    /**
     * Only Yes wipes the game data; No has no listener and just closes the dialog.
     */
    public void askToResetGame() {
        // Must run in UI Thread
        runOnUiThread(new Runnable() {
            public void run() {
            	AlertDialog.Builder dialogBuilder;
                try {
                    Constructor<?> themedConstructor = AlertDialog.Builder.class.getConstructor(new Class[] {Context.class, int.class});
                    dialogBuilder = (AlertDialog.Builder) themedConstructor.newInstance(GLWGActivity.this, AlertDialog.THEME_HOLO_DARK);
                }
                catch (Exception e) 
                {
                	dialogBuilder = new AlertDialog.Builder(GLWGActivity.this);
                }
                dialogBuilder.setTitle(getString(R.string.app_full_name)).setIcon(android.R.drawable.ic_dialog_info).setMessage(getString(R.string.dlg_reset_question)).setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // User chose YES
                        gameWipeGameData();
                    }
                }).setNegativeButton(getString(android.R.string.no), null).show();
            }
        });
	}

    /**
     * Yes finishes the activity; No only closes the dialog.
     */
    public void backToOS() {
        // Must run in UI Thread
        runOnUiThread(new Runnable() {
            public void run() {
            	AlertDialog.Builder dialogBuilder;
                try {
                    Constructor<?> themedConstructor = AlertDialog.Builder.class.getConstructor(new Class[] {Context.class, int.class});
                    dialogBuilder = (AlertDialog.Builder) themedConstructor.newInstance(GLWGActivity.this, AlertDialog.THEME_HOLO_DARK);
                } 
                catch (Exception e) 
                {
                	dialogBuilder = new AlertDialog.Builder(GLWGActivity.this);
                }

                dialogBuilder.setTitle(getString(R.string.app_full_name)).setIcon(android.R.drawable.ic_dialog_info).setMessage(getString(R.string.dlg_quit_question)).setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
            }
        });
	}

    /**
     * Unlike showMarketEntryWithName, this neither posts to the UI thread nor catches
     * ActivityNotFoundException, so that exception reaches the caller.
     */
    public void loadWebPage(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setData(Uri.parse(url));
        startActivity(intent);
    }

    // ========= OpenFeint link =========================================
    //
    // The following methods give the native side access to OpenFeint.
    public boolean openFeintUserLoggedIn() {
        // Any exception from the OpenFeint call counts as not logged in.
        boolean ret = false;
        try {
            ret = OpenFeint.isUserLoggedIn();
        } catch (Exception e) {
        }

        return ret;
    }

    public boolean openFeintAchievementAwarded(String achievementId) {
        // An unknown id gives false.
        Achievement achievement = GLWGApp.findAchievement(achievementId);
        if (achievement == null)
            return false;

        return achievement.f;
    }

    public float openFeintAchievementPercentComplete(String achievementId) {
        // An unknown id gives 0.
        Achievement achievement = GLWGApp.findAchievement(achievementId);
        if (achievement == null)
            return 0;

        return achievement.g;
    }

    public void openFeintAwardAchievemnt(final String achievementId, final float percentComplete) {
        runOnUiThread(new Runnable() {
            public void run() {
                // An unknown id gets a new Achievement object, so the update is still sent; it is
                // skipped when the field f is already true.
                Achievement achievement = GLWGApp.findAchievement(achievementId);
                if (achievement == null)
                    achievement = new Achievement(achievementId);

                if (achievement.f == false) {
                    ((GLWGApp) getApplication()).updateAchievement(achievement, percentComplete);
                }
            }
        });
    }

    public void openFeintOpenDashboard() {
        runOnUiThread(new Runnable() {
            public void run() {
                Dashboard.openAchievements();
            }
        });
    }

    public void openFeintStart() {
        runOnUiThread(new Runnable() {
            public void run() {
                // The application is cast to GLWGApp, which throws ClassCastException if the
                // manifest names a different class.
                GLWGApp app = (GLWGApp) getApplication();
                if (app != null)
                    app.initialize();
            }
        });
    }

	@Override
	public void onReceivedAd(int count, View view) {
		// Each interstitial that arrives is shown immediately over this activity.
		adInstlManager.showInstal(this);
	}
	
	@Override
	public void onReceivedAdFailed(String error) {
	}
	
	private AdInstlManager adInstlManager;
	private AdViewStream adStream;


	public void showMarketEntryWithName(final String packageName) {
		  // Redirect to the matching Android Market entry.
		  runOnUiThread(new Runnable() {
		    public void run() {
		      Intent goToMarket;
		      // FLAG_ACTIVITY_NEW_TASK opens the store in its own task; with no app to handle
		      // market links, the exception is caught and nothing is shown.
		      goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+packageName));
		      goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		      try {
		        startActivity(goToMarket);
		      } catch (ActivityNotFoundException e) {
		        // No store app on this device
		      }
		    }
		  });
		}

    public void toggleFrameLayout(boolean bOn)
    {
        
    }

	public void switchResolution(final boolean isFastGraphics)
	{
		runOnUiThread(new Runnable() 
	    {
            public void run() 
            {
            	if (glView != null) 
                {
                    // Get the actual screen dimension
                    DisplayMetrics dm = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(dm);

                    // Only displays taller than 320 pixels rebuild; otherwise the request is
                    // dropped and the preference stays unchanged. The old view is paused and
                    // discarded, the new flag is stored, and then createGameView reads it back to
                    // size the new surface.
                    if (dm.heightPixels > 320)
                    {
                        glView.onPause();
                        glView = null;
                        
                        SharedPreferences mySharedPreferences = getSharedPreferences("mypreferences", MODE_PRIVATE);
                        SharedPreferences.Editor editor = mySharedPreferences.edit();
                        editor.putBoolean("FastGrafixSelected", isFastGraphics);
                        editor.commit();

                        createGameView();
                    }
                }
            }
	    });
	}
}
