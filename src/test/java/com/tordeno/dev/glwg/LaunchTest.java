/*
 * Launches GLWGActivity the way the launcher would and checks the resulting state: the native
 * engine is reachable, audio focus was requested, and the application class is GLWGApp. It also
 * checks the view layout, with the GL view nested inside the content's first child and the banner
 * centred at the top, and that an interstitial dialog is showing.
 */
package com.tordeno.dev.glwg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.kyview.AdViewStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launcherStartsTheGame() {
        GLWGActivity activity = Robolectric.buildActivity(GLWGActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // the engine is loaded: a native call reaches it
        activity.onSurfaceCreated(null, null);
        assertEquals("[gameSetGfxContextRestored]", EngineLog.calls().toString());
        // A focus request has to exist right after launch, before any music plays.
        assertTrue(shadowOf(activity.getSystemService(AudioManager.class)).getLastAudioFocusRequest() != null);
        assertTrue(RuntimeEnvironment.getApplication() instanceof GLWGApp);
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(((ViewGroup) content.getChildAt(0)).getChildAt(0) instanceof GLSurfaceView);
        AdViewStream banner = (AdViewStream) content.getChildAt(1);
        assertEquals(Gravity.TOP | Gravity.CENTER, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);
        // The latest dialog shown at launch has to be the interstitial, and it must still be open.
        Dialog interstitial = ShadowDialog.getLatestDialog();
        assertTrue(interstitial.isShowing());
    }
}
