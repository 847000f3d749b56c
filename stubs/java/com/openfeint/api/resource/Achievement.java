/*
 * Stand-in for the achievements and sign-in SDK's achievements, no network: its "server" is a map
 * kept in memory for the process. list answers the achievements the server knows; updateProgression
 * records the progress (g percent, f unlocked at 100) there, and an unlock posts a notification.
 */
package com.openfeint.api.resource;

import com.openfeint.api.Notification;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Achievement {
    private static final Map<String, Float> server = new LinkedHashMap<String, Float>();

    private final String resourceID;
    public float g;
    public boolean f;

    public Achievement(String resourceID) {
        this.resourceID = resourceID;
    }

    public String resourceID() {
        return resourceID;
    }

    public abstract static class ListCB {
        public abstract void onSuccess(List achievements);
    }

    public abstract static class UpdateProgressionCB {
        public abstract void onSuccess(boolean changedValue);

        public abstract void onFailure(String error);
    }

    public static void list(ListCB cb) {
        List<Achievement> achievements = new ArrayList<Achievement>();
        synchronized (server) {
            for (Map.Entry<String, Float> known : server.entrySet()) {
                Achievement achievement = new Achievement(known.getKey());
                achievement.g = known.getValue();
                achievement.f = achievement.g >= 100;
                achievements.add(achievement);
            }
        }
        cb.onSuccess(achievements);
    }

    /** Progress only grows, up to 100 percent; reaching 100 unlocks the achievement. */
    public void updateProgression(float percentComplete, UpdateProgressionCB cb) {
        float progress = Math.min(percentComplete, 100);
        boolean changed = progress > g;
        if (changed) {
            g = progress;
            f = g >= 100;
            synchronized (server) {
                server.put(resourceID, g);
            }
            if (f)
                new Notification(Notification.Category.Achievement, Notification.Type.Success,
                        Collections.singletonMap(resourceID, this), "achievement unlocked: " + resourceID).post();
        }
        cb.onSuccess(changed);
    }
}
