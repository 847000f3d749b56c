/*
 * Tests GLWGActivity as launched by Robolectric, with the test calling the renderer and EGL
 * methods itself, as the GL thread would. A recording GL10 proxy and a scripted EGL10 stand behind
 * those calls. Engine calls are checked through EngineLog, which reads log lines tagged "glwgame".
 * launch() clears the log after setup, so each test sees only the calls it caused. Touch and key
 * input are queued to the real GLSurfaceView thread, so those tests wait with EngineLog.await
 * before asserting. The tests also cover the life cycle, resolution and orientation rebuilds,
 * dialogs, pages, language and the banner.
 */
package com.tordeno.dev.glwg;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.kyview.AdViewStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/** The activity launched as the launcher does it, the test playing the GL thread's part. */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    private ActivityController<GLWGActivity> controller;
    private GLWGActivity activity;
    private final List<String> glCalls = new ArrayList<>();
    /**
     * Each GL call is recorded as its name plus its arguments. The handler returns null, so only
     * void GL methods may be called through it: a method returning a primitive would fail to
     * unbox.
     */
    private final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
            (proxy, method, args) -> {
                glCalls.add(method.getName() + Arrays.toString(args));
                return null;
            });

    private GLWGActivity launch() {
        controller = Robolectric.buildActivity(GLWGActivity.class).setup();
        shadowOf(getMainLooper()).idle();
        controller.windowFocusChanged(true);
        // Calls made during setup are dropped here, so expected lists start from the test's own
        // actions.
        ShadowLog.clear();
        return activity = controller.get();
    }

    private GLWGActivity launchStarted() {
        // 320x470 is the display size in this configuration, so "gameStart 320 470" heads the
        // expected lists of tests that use this.
        launch().onSurfaceChanged(gl, 320, 470);
        return activity;
    }

    private GLSurfaceView glView() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The GL view is the first child of the content's first child; the banner sits beside that
        // group.
        return (GLSurfaceView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    private AlertDialog dialog() {
        // A dialog posted to the main thread shows only once the looper runs, so the latest dialog
        // is taken after idling.
        shadowOf(getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private void click(int button) {
        dialog().getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static MotionEvent touch(int action, float... xy) {
        // One pointer per x,y pair, with ids 0 upwards; integer division drops an odd trailing
        // value, so (100, 100, 200) gives one pointer.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Zero meta state, button state, device, edge flags, source and flags, with a precision of
        // 1 on both axes.
        return MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    // ---- frames ----

    @Test
    public void framesStartAndRunTheGameWhileFocused() {
        launch();
        activity.onSurfaceCreated(gl, null);
        activity.onSurfaceChanged(gl, 320, 470);
        activity.onDrawFrame(gl);
        controller.windowFocusChanged(false);
        // This frame comes after focus is lost and must add no gameProcess, so the log holds
        // exactly one.
        activity.onDrawFrame(gl);

        assertEquals("[gameSetGfxContextRestored, gameStart 320 470, gameProcess]", EngineLog.calls().toString());
        assertEquals(GLSurfaceView.RENDERMODE_CONTINUOUSLY, glView().getRenderMode());
        // With a sized surface the activity itself issues no GL call.
        assertEquals("[]", glCalls.toString());
    }

    @Test
    public void surfaceWithoutSizeLeavesTheGameUnstarted() {
        launch().onSurfaceChanged(gl, 0, 0);
        activity.onDrawFrame(gl);

        // gameStart is still logged for 0x0, but no gameProcess follows: the frame only clears to
        // black, and the view stays in dirty-only rendering.
        assertEquals("[gameStart 0 0]", EngineLog.calls().toString());
        assertEquals(GLSurfaceView.RENDERMODE_WHEN_DIRTY, glView().getRenderMode());
        assertEquals("[glClearColor[0.0, 0.0, 0.0, 1.0], glClear[16384]]", glCalls.toString());
    }

    // ---- EGL ----

    /**
     * An EGL whose eglChooseConfig answers the given lists in turn and records what it was asked. It is a class of its
     * own, not a Proxy: EGL10's constants need the native EGL, which Robolectric lacks.
     */
    static class Egl implements EGL10 {
        /**
         * Each request's attribute list is cloned, so a caller that reuses the array for a retry
         * cannot change what was recorded.
         */
        final List<int[]> asked = new ArrayList<>();
        final List<String> calls = new ArrayList<>();
        final Map<EGLConfig, int[]> depthAndCaveat = new HashMap<>();
        /**
         * Answers are consumed front to back, one per eglChooseConfig call; a call beyond the
         * scripted ones throws IndexOutOfBoundsException.
         */
        final List<List<EGLConfig>> answers = new ArrayList<>();

        public boolean eglChooseConfig(EGLDisplay d, int[] attribs, EGLConfig[] configs, int size, int[] count) {
            asked.add(attribs.clone());
            List<EGLConfig> answer = answers.remove(0);
            // The caller's array must have room for the whole answer; if it is shorter, toArray
            // fills a new array and the caller's stays empty.
            answer.toArray(configs);
            count[0] = answer.size();
            return true;
        }

        public boolean eglGetConfigAttrib(EGLDisplay d, EGLConfig config, int attribute, int[] value) {
            // Index 0 gives the depth and index 1 the caveat, and any other attribute reads 0. A
            // config missing from the map throws NullPointerException.
            value[0] = attribute == EGL_DEPTH_SIZE ? depthAndCaveat.get(config)[0]
                    : attribute == EGL_CONFIG_CAVEAT ? depthAndCaveat.get(config)[1] : 0;
            return true;
        }

        /**
         * Records the call; List.add answers true, which the caller sees as success.
         */
        public boolean eglDestroyContext(EGLDisplay d, EGLContext context) { return calls.add("eglDestroyContext"); }
        /**
         * The remaining methods record nothing and answer false, null or 0.
         */
        public boolean eglCopyBuffers(EGLDisplay d, EGLSurface s, Object pixmap) { return false; }
        public EGLContext eglCreateContext(EGLDisplay d, EGLConfig c, EGLContext share, int[] attribs) { return null; }
        public EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig c, int[] attribs) { return null; }
        public EGLSurface eglCreatePixmapSurface(EGLDisplay d, EGLConfig c, Object pixmap, int[] attribs) { return null; }
        public EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig c, Object window, int[] attribs) { return null; }
        public boolean eglDestroySurface(EGLDisplay d, EGLSurface s) { return false; }
        public boolean eglGetConfigs(EGLDisplay d, EGLConfig[] configs, int size, int[] count) { return false; }
        public EGLContext eglGetCurrentContext() { return null; }
        public EGLDisplay eglGetCurrentDisplay() { return null; }
        public EGLSurface eglGetCurrentSurface(int readdraw) { return null; }
        public EGLDisplay eglGetDisplay(Object nativeDisplay) { return null; }
        public int eglGetError() { return 0; }
        public boolean eglInitialize(EGLDisplay d, int[] version) { return false; }
        public boolean eglMakeCurrent(EGLDisplay d, EGLSurface draw, EGLSurface read, EGLContext context) { return false; }
        public boolean eglQueryContext(EGLDisplay d, EGLContext context, int attribute, int[] value) { return false; }
        public String eglQueryString(EGLDisplay d, int name) { return null; }
        public boolean eglQuerySurface(EGLDisplay d, EGLSurface s, int attribute, int[] value) { return false; }
        public boolean eglReleaseThread() { return false; }
        public boolean eglSwapBuffers(EGLDisplay d, EGLSurface s) { return false; }
        public boolean eglTerminate(EGLDisplay d) { return false; }
        public boolean eglWaitGL() { return false; }
        public boolean eglWaitNative(int engine, Object bindTarget) { return false; }
    }

    @Test
    public void chooseConfigTakesTheLowestScoreAndPenalisesCaveats() {
        EGLConfig deep = new EGLConfig() {}, slow = new EGLConfig() {}, plain = new EGLConfig() {};
        Egl egl = new Egl();
        egl.depthAndCaveat.put(deep, new int[] {24, EGL10.EGL_NONE});
        egl.depthAndCaveat.put(slow, new int[] {0, EGL10.EGL_SLOW_CONFIG});
        egl.depthAndCaveat.put(plain, new int[] {16, EGL10.EGL_NONE});
        egl.answers.add(Arrays.asList(deep, slow, plain));

        // plain must win: slow has the smallest depth but carries a caveat, and deep loses to
        // plain's smaller depth of 16 against 24.
        assertSame(plain, launch().chooseConfig(egl, null));
    }

    @Test
    public void chooseConfigRetriesWithoutDepthEncodingThenThrows() {
        EGLConfig plain = new EGLConfig() {};
        Egl egl = new Egl();
        egl.depthAndCaveat.put(plain, new int[] {16, EGL10.EGL_NONE});
        // The first chooseConfig gets nothing and then plain on its retry. The second gets nothing
        // twice, and must throw.
        egl.answers.addAll(Arrays.asList(new ArrayList<>(), Arrays.asList(plain), new ArrayList<>(), new ArrayList<>()));
        launch();

        assertSame(plain, activity.chooseConfig(egl, null));
        // In the retry's request, index 18 holds the EGL_NONE that ends the list.
        assertEquals(EGL10.EGL_NONE, egl.asked.get(1)[18]);
        try {
            activity.chooseConfig(egl, null);
            fail("no config fits, yet one was chosen");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void contextLossReachesTheEngine() {
        // createContext needs EGL10.EGL_NO_CONTEXT, which only a device's native EGL gives
        Egl egl = new Egl();
        // A null display and context are enough: the scripted EGL ignores them, and the engine
        // must still hear of the loss.
        launch().destroyContext(egl, null, null);
        assertEquals("[eglDestroyContext]", egl.calls.toString());
        assertEquals("[gameSetGfxContextLost]", EngineLog.calls().toString());
    }

    // ---- life cycle ----

    @Test
    public void lifeCycleReachesTheEngine() {
        launch();
        controller.pause().resume();
        activity.onLowMemory();
        controller.pause().stop().destroy();

        // stop adds no engine call, so the second pause is followed directly by gameDestroy.
        assertEquals("[gamePaused, gameResumed, gameOnLowMemory, gamePaused, gameDestroy]",
                EngineLog.calls().toString());
    }

    // ---- touch and pinch ----

    @Test
    public void touchReachesTheEngineScaledToTheSurface() throws InterruptedException {
        launchStarted();
        // the content (320x414) sits below the action bar of a 320x470 display
        assertTrue(activity.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100)));
        // x stays 100, since the widths match; y becomes 100 × 470 / 414 ≈ 113.5, kept as 113.
        EngineLog.await("gameSetTouchEvent 0 0 100 113");
    }

    @Test
    public void touchReadLaterOnTheRenderThreadKeepsItsOwnData() throws InterruptedException {
        launchStarted();
        CountDownLatch renderThreadBusy = new CountDownLatch(1);
        // Blocks the render thread, so the touch queued next can run only after the test has
        // recycled and reused the event.
        glView().queueEvent(() -> {
            try { renderThreadBusy.await(); } catch (InterruptedException e) { }
        });
        MotionEvent event = touch(MotionEvent.ACTION_DOWN, 100, 100);
        activity.onTouchEvent(event);
        // the system recycles the event after dispatch and reuses it for the next one
        event.recycle();
        touch(MotionEvent.ACTION_UP, 300, 300);
        renderThreadBusy.countDown();
        // The engine must still get the first event's 100,113 rather than the 300,300 obtained
        // afterwards, so onTouchEvent has to copy the values before queueing.
        EngineLog.await("gameSetTouchEvent 0 0 100 113");
    }

    @Test
    public void touchIsScaledUnderFastGraphicsForAtMostTwoPointers() throws InterruptedException {
        RuntimeEnvironment.getApplication().getSharedPreferences("mypreferences", Context.MODE_PRIVATE)
                .edit().putBoolean("FastGrafixSelected", true).commit();
        launchStarted();
        // half of 320x470 is under 320 high: 320 high, 217 wide, so touches scale by 217.9 / 320
        activity.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100, 200, 200, 300, 300));
        // Three pointers go in, but only two reach the engine. Pointer 1: 200 × 217.9 / 320 ≈ 136
        // across, and 227 × 217.9 / 320 ≈ 154 down.
        EngineLog.await("gameSetTouchEvent 1 0 136 154");
        // Pointer 0 works the same way: 100 scales to 68, and 113.5 to 77.
        assertEquals("[gameStart 320 470, gameSetTouchEvent 0 0 68 77, gameSetTouchEvent 1 0 136 154]",
                EngineLog.calls().toString());
    }

    @Test
    public void pinchReachesTheEngineWithItsScaleClamped() throws InterruptedException {
        launchStarted();
        activity.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 235));
        // The second finger goes down at index 1, 200 pixels from the first.
        activity.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 235, 300, 235));
        activity.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 80, 235, 320, 235));
        // The fingers spread to opposite corners of the display, far wider than at the start.
        activity.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 0, 320, 470));
        activity.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 0, 0, 320, 470));
        EngineLog.await("gameSetGestureState 3 2.00");
        List<String> gestures = new ArrayList<>();
        for (String call : EngineLog.calls())
            if (call.startsWith("gameSetGestureState"))
                gestures.add(call);
        // Two moves were made, yet exactly one state-2 call is expected, and the scale it carries
        // stays at 2.00, as does the end's.
        assertEquals("[gameSetGestureState 1 1.00, gameSetGestureState 2 2.00, "
                + "gameSetGestureState 3 2.00]", gestures.toString());
    }

    // ---- keys ----

    @Test
    public void gameKeysReachTheEngineAndOthersGoToTheOs() throws InterruptedException {
        launchStarted();
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)));
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK,
                new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0, KeyEvent.META_ALT_ON)));
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        // Alt+Back and plain Back both reach the engine, as 43 and as 4. Key A is refused, so it
        // goes to the OS.
        EngineLog.await("gameSetHWButtonEvent 4");
        // DPAD_UP arrives as 19, its own key code.
        assertEquals("[gameStart 320 470, gameSetHWButtonEvent 19, gameSetHWButtonEvent 43, gameSetHWButtonEvent 4]",
                EngineLog.calls().toString());
    }

    @Test
    public void backBeforeTheGameStartedGoesToTheOs() {
        launch().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

        // Before any surface size arrived, Back finishes the activity, and nothing is passed to
        // the engine.
        assertTrue(activity.isFinishing());
        assertEquals("[]", EngineLog.calls().toString());
    }

    // ---- screen, resolution, orientation ----

    @Test
    public void keepScreenOnIsStoredAndAppliedAtTheNextLaunch() {
        launch().toggleScreenTimeout(true);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        controller.pause().stop().destroy();

        // The shared preference written by the first launch survives within the test, so the new
        // activity starts with the flag already set.
        launch();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        activity.toggleScreenTimeout(false);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void switchResolutionStoresItAndRebuildsTheGameView() throws InterruptedException {
        launchStarted();
        View before = glView();
        activity.switchResolution(true);
        shadowOf(getMainLooper()).idle();
        // After the rebuild, the surface is the 217x320 of the fast-graphics size.
        activity.onSurfaceChanged(gl, 217, 320);
        activity.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));

        assertNotSame(before, glView());
        assertTrue(activity.getSharedPreferences("mypreferences", Context.MODE_PRIVATE).getBoolean("FastGrafixSelected", false));
        // The same 68,77 as in the fast-graphics touch test, so the new view scales touches with
        // the stored choice.
        EngineLog.await("gameSetTouchEvent 0 0 68 77");
    }

    @Test
    public void landscapeRebuildsTheGameView() {
        launch();
        View portrait = glView();
        controller.configurationChange(activity.getResources().getConfiguration());
        // A change that keeps the orientation must keep the same view.
        assertSame(portrait, glView());

        RuntimeEnvironment.setQualifiers("+land");
        Configuration landscape = activity.getResources().getConfiguration();
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, landscape.orientation);
        controller.configurationChange(landscape);
        // Robolectric recreates an activity unless it handles the change itself. The same instance
        // here, with a new view, means the activity rebuilds its view on landscape.
        assertSame(controller.get(), activity);
        assertNotSame(portrait, glView());
    }

    // ---- dialogs ----

    @Test
    public void rateYesOpensTheMarketEntryAndCancelDoesNot() {
        launch().askToRateGame();
        click(AlertDialog.BUTTON_POSITIVE);
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.bringmore.glwg", market.getDataString());

        activity.askToRateGame();
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        // a device without a store app: the game goes on
        shadowOf(activity.getApplication()).checkActivities(true);
        activity.askToRateGame();
        click(AlertDialog.BUTTON_POSITIVE);
        assertFalse(activity.isFinishing());
        // The third answer is still logged as rated true, although no store could open.
        assertEquals("[gameHasBeenRated true, gameHasBeenRated false, gameHasBeenRated true]",
                EngineLog.calls().toString());
    }

    @Test
    public void resetYesWipesTheGameData() {
        launch().askToResetGame();
        assertEquals(activity.getString(com.bringmore.glwg.R.string.dlg_reset_question),
                shadowOf(dialog()).getMessage().toString());
        click(AlertDialog.BUTTON_NEGATIVE);
        activity.askToResetGame();
        click(AlertDialog.BUTTON_POSITIVE);
        // Only the positive answer wipes; the earlier negative one added nothing to the log.
        assertEquals("[gameWipeGameData]", EngineLog.calls().toString());
    }

    @Test
    public void quitYesFinishesAndNoStays() {
        launch().backToOS();
        click(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        activity.backToOS();
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    // ---- pages, language, ads ----

    @Test
    public void webPageAndMarketEntryOpen() {
        launch().loadWebPage("https://example.org/news");
        assertEquals("https://example.org/news", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.showMarketEntryWithName("org.example.game");
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " market://details?id=org.example.game", market.getAction() + " " + market.getDataString());
    }

    @Test
    public void langIsLanguageAndCountry() {
        // Robolectric's default locale is en-US, and the two parts are joined with no separator.
        assertEquals("enUS", launch().getLang());
    }

    @Test
    public void closedBannerIsHidden() {
        ViewGroup content = launch().findViewById(android.R.id.content);
        AdViewStream banner = (AdViewStream) content.getChildAt(1);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The banner's second child is its close mark.
        banner.getChildAt(1).performClick();
        assertEquals(View.GONE, banner.getVisibility());
    }
}
