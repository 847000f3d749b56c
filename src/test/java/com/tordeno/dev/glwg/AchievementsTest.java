/*
 * Tests the activity's achievement methods: sign-in, award, percent and awarded queries, and the
 * dashboard. They also change the static GLWGApp.achievements list directly, and check lines
 * logged under the tag "OpenFeint" through EngineLog. Names are matched without regard to case,
 * and with duplicate names the later entry answers. An unlocked entry is not updated again. Posted
 * success notifications are suppressed only for entries already unlocked.
 */
package com.tordeno.dev.glwg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.openfeint.api.Notification;
import com.openfeint.api.resource.Achievement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Achievements as the native game drives them, through the sign-in stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AchievementsTest {
    @Test
    public void signInAwardQueryAndDashboard() {
        GLWGActivity activity = Robolectric.buildActivity(GLWGActivity.class).setup().get();
        activity.openFeintStart();
        // The repeated start must leave sign-in working; the count checked at the end expects two
        // sign-in lines for everything this test runs.
        activity.openFeintStart();
        assertTrue(activity.openFeintUserLoggedIn());

        activity.openFeintAwardAchievemnt("FirstBlood", 50);
        // a later sign-in of a new app instance lists what the server remembers
        new GLWGApp().initialize();
        // The lower-case name finds "FirstBlood" at 50; 50 is short of 100, so the upper-case
        // query answers not awarded.
        assertEquals(50, activity.openFeintAchievementPercentComplete("firstblood"), 0);
        assertFalse(activity.openFeintAchievementAwarded("FIRSTBLOOD"));

        activity.openFeintAwardAchievemnt("FirstBlood", 100);
        assertTrue(activity.openFeintAchievementAwarded("FirstBlood"));
        activity.openFeintOpenDashboard();

        List<String> log = EngineLog.messages("OpenFeint");
        assertEquals(2, Collections.frequency(log, "local player signed in"));
        assertTrue(log.contains("notification hidden: achievement unlocked: FirstBlood"));
        // The dashboard line has to be the last one logged, after the award notification.
        assertTrue(log.get(log.size() - 1).startsWith("dashboard: "));
    }

    @Test
    public void lookupIgnoresCaseLastMatchWinsAndUnknownIsNothing() {
        GLWGActivity activity = Robolectric.buildActivity(GLWGActivity.class).setup().get();
        Achievement first = new Achievement("Sniper"), last = new Achievement("SNIPER");
        first.g = 10;
        last.g = 30;
        last.f = true;
        // Two entries whose names differ only in case: the queries below expect the later entry's
        // values, 30 and awarded, never the first's 10.
        GLWGApp.achievements = new ArrayList<>(Arrays.asList(first, last));

        assertEquals(30, activity.openFeintAchievementPercentComplete("sniper"), 0);
        assertTrue(activity.openFeintAchievementAwarded("sniper"));
        // An unknown name answers 0 and false rather than failing.
        assertEquals(0, activity.openFeintAchievementPercentComplete("Medic"), 0);
        assertFalse(activity.openFeintAchievementAwarded("Medic"));
    }

    @Test
    public void unlockedAchievementIsNotUpdatedAgain() {
        GLWGActivity activity = Robolectric.buildActivity(GLWGActivity.class).setup().get();
        Achievement veteran = new Achievement("Veteran");
        veteran.f = true;
        GLWGApp.achievements = new ArrayList<>(Collections.singletonList(veteran));

        activity.openFeintAwardAchievemnt("Veteran", 100);
        // Awarding 100 to an entry set up as unlocked must leave its value at 0.
        assertEquals(0, veteran.g, 0);
    }

    @Test
    public void notificationDelegateHidesOnlySuccessesOfUnlockedAchievements() {
        // Sign-in runs first, since what the posts below return depends on what it sets up for
        // notifications.
        Robolectric.buildActivity(GLWGActivity.class).setup().get().openFeintStart();
        Achievement unlocked = new Achievement("Tank"), pending = new Achievement("Boat");
        unlocked.f = true;

        // post() gives false for the unlocked Tank, whose success is hidden, and true for the
        // pending Boat.
        assertFalse(new Notification(Notification.Category.Achievement, Notification.Type.Success,
                Collections.singletonMap("Tank", unlocked), "unlocked").post());
        assertTrue(new Notification(Notification.Category.Achievement, Notification.Type.Success,
                Collections.singletonMap("Boat", pending), "pending").post());
    }
}
