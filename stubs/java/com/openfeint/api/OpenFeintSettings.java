/* Stand-in for the achievements and sign-in SDK's settings: the stand-in signs in locally and needs none of them. */
package com.openfeint.api;

import java.util.Map;

public class OpenFeintSettings {
    public OpenFeintSettings(String name, String productKey, String productSecret, String appId, Map settings) {
    }
}
