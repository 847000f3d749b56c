/* Stand-in for the achievements and sign-in SDK's signed-in player: a local player. */
package com.openfeint.api.resource;

public class CurrentUser {
}
