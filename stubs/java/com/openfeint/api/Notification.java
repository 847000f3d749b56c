/*
 * Stand-in for the achievements and sign-in SDK's notifications: a notification is shown (logged)
 * only where the delegate allows it.
 */
package com.openfeint.api;

import android.util.Log;

import java.util.Map;

public class Notification {
    public enum Category { Achievement }

    public enum Type { Success }

    public abstract static class Delegate {
        public abstract boolean canShowNotification(Notification toShow);
    }

    private static Delegate delegate;

    private final Category category;
    private final Type type;
    private final Map userData;
    private final String text;

    public Notification(Category category, Type type, Map userData, String text) {
        this.category = category;
        this.type = type;
        this.userData = userData;
        this.text = text;
    }

    public static void setDelegate(Delegate delegate) {
        Notification.delegate = delegate;
    }

    public Category getCategory() {
        return category;
    }

    public Type getType() {
        return type;
    }

    public Map getUserData() {
        return userData;
    }

    /** Shows this notification unless the delegate refuses it; answers whether it was shown. */
    public boolean post() {
        boolean shown = delegate == null || delegate.canShowNotification(this);
        Log.i("OpenFeint", (shown ? "notification shown: " : "notification hidden: ") + text);
        return shown;
    }
}
