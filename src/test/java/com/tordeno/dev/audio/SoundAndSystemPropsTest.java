/*
 * Tests the SoundManager that the launched activity owns, and the static SystemProps reader, under
 * Robolectric. Private fields are read by reflection, and the shadow media player reports every
 * source as a one-minute clip. Before each test the activity is built, given window focus, and its
 * soundManager field is taken. play() starts a looping stream, then runs the main looper so that
 * whatever the player posts to the main thread has happened before any assertion. The tests cover
 * playback controls, file descriptors, the activity's pause and resume, audio focus, failing
 * sources, and integer properties.
 */
package com.tordeno.dev.audio;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.media.MediaPlayer;

import com.tordeno.dev.glwg.GLWGActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;

/** The music manager that the activity creates, reached as the native game reaches it, and SystemProps. */
@RunWith(RobolectricTestRunner.class)
public class SoundAndSystemPropsTest {
    private ActivityController<GLWGActivity> controller;
    private SoundManager sound;
    /**
     * The clip is 60000 ms long and prepares with no delay. The provider below hands this one
     * instance back for every data source, so an error scheduled on it applies to whatever the
     * test plays afterwards.
     */
    private final ShadowMediaPlayer.MediaInfo music = new ShadowMediaPlayer.MediaInfo(60000, 0);

    /**
     * getDeclaredField looks only at the owner's runtime class, not its superclasses, so an
     * inherited field throws NoSuchFieldException here.
     */
    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Gives the player the manager holds at this moment, which is null after a pause or after a
     * refused play.
     */
    private MediaPlayer player() throws ReflectiveOperationException {
        return (MediaPlayer) field(sound, "player");
    }

    @Before
    public void launch() throws ReflectiveOperationException {
        // Set before setup so that a player created while the activity launches also finds its
        // media info.
        ShadowMediaPlayer.setMediaInfoProvider(source -> music);
        controller = Robolectric.buildActivity(GLWGActivity.class).setup();
        controller.windowFocusChanged(true);
        sound = (SoundManager) field(controller.get(), "soundManager");
    }

    private void play(String asset) {
        sound.playStream(asset, true);
        // Without this idle, asynchronous preparation would not have finished and isStreamPlaying
        // would be read too early.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void musicPlaysPausesResumesAndStops() throws ReflectiveOperationException {
        play("music.ogg");
        assertTrue(sound.isStreamPlaying());
        assertTrue(player().isLooping());

        sound.pauseStream();
        assertFalse(sound.isStreamPlaying());
        sound.resumeStream();
        assertTrue(sound.isStreamPlaying());
        sound.setStreamVolume(0.25f);
        // The volume must reach the player unchanged: delta 0, so 0.25 in, 0.25 on the left
        // channel.
        assertEquals(0.25f, shadowOf(player()).getLeftVolume(), 0);

        // The reference is kept before stopping, so the test can still check that exact player
        // reached END, the state a MediaPlayer enters once released.
        MediaPlayer stopped = player();
        sound.stopStream();
        assertFalse(sound.isStreamPlaying());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(stopped).getState());
    }

    @Test
    public void eachPlayClosesTheAssetItOpened() throws IOException {
        // the host's asset manager keeps a descriptor of its own for each asset opened: count that too
        File openFiles = new File("/proc/self/fd");
        int before = openFiles.list().length;
        for (int i = 0; i < 10; i++)
            play("music.ogg");
        int afterPlays = openFiles.list().length;
        for (int i = 0; i < 10; i++)
            controller.get().getAssets().openFd("music.ogg").close();
        // Ten direct openFd and close pairs measure what the asset manager itself keeps. If ten
        // plays grew the count by N, the direct opens must grow it by N as well, so plays may keep
        // no descriptor of their own.
        assertEquals(openFiles.list().length - afterPlays, afterPlays - before);
    }

    @Test
    public void activityPauseReleasesTheMusicAndResumePlaysOnFromThere() throws ReflectiveOperationException {
        play("music.ogg");
        // Advancing the looper clock 3 s moves the shadow player's position to 3000 ms; that is
        // the point resume must continue from, not 0.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        controller.pause();
        assertNull(player());

        controller.resume();
        shadowOf(getMainLooper()).idle();
        assertTrue(sound.isStreamPlaying());
        assertEquals(3000, player().getCurrentPosition());
    }

    @Test
    public void focusLossStopsAndLaterRequestsAreOnlyRemembered() throws ReflectiveOperationException {
        // A transient loss before anything plays means the next play creates no player at all.
        sound.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        play("music.ogg");
        assertNull(player());
        sound.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);

        play("music.ogg");
        // A full loss while playing must stop the stream, and the play after it must again create
        // no player.
        sound.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(sound.isStreamPlaying());

        play("music.ogg");
        assertNull(player());
    }

    @Test
    public void missingAssetAndPlayerErrorLeaveItNotPlaying() throws ReflectiveOperationException {
        play("missing.ogg");
        assertFalse(sound.isStreamPlaying());

        // The error fires 1000 ms into playback, and the 2 s idle below passes it.
        music.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        play("music.ogg");
        // a player in error refuses every call, as a device's does
        shadowOf(player()).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(sound.isStreamPlaying());
    }

    @Test
    public void systemPropsReadsIntsAndAnswersZeroWhenUnsetOrWithoutContext() {
        ShadowSystemProperties.override("debug.glwg.level", "7");
        assertEquals(7, (int) SystemProps.getInt("debug.glwg.level"));
        // A property with no value reads as 0, not as an exception or null.
        assertEquals(0, (int) SystemProps.getInt("debug.glwg.unset"));

        // After init(null) even the property set above reads 0, so getInt depends on what init was
        // last given.
        SystemProps.init(null);
        assertEquals(0, (int) SystemProps.getInt("debug.glwg.level"));
    }
}
