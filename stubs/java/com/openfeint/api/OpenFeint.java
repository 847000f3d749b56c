/*
 * Stand-in for the achievements and sign-in SDK, no network: initialize signs a local player in at
 * once and tells the delegate.
 */
package com.openfeint.api;

import android.content.Context;
import android.util.Log;

import com.openfeint.api.resource.CurrentUser;

public class OpenFeint {
    private static CurrentUser currentUser;

    public static void initialize(Context context, OpenFeintSettings settings, OpenFeintDelegate delegate) {
        currentUser = new CurrentUser();
        Log.i("OpenFeint", "local player signed in");
        delegate.userLoggedIn(currentUser);
    }

    public static boolean isUserLoggedIn() {
        return currentUser != null;
    }
}
