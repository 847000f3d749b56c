/* Stand-in for the achievements and sign-in SDK's delegate: told when the player has signed in. */
package com.openfeint.api;

import com.openfeint.api.resource.CurrentUser;

public abstract class OpenFeintDelegate {
    public abstract void userLoggedIn(CurrentUser user);
}
