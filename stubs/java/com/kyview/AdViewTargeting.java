/* Stand-in for the ad network SDK's targeting settings: how an interstitial is shown. */
package com.kyview;

public class AdViewTargeting {
    public enum InstlSwitcher { CANCLOSED }

    public enum InstlDisplayMode { DIALOG_MODE }

    private static InstlSwitcher instlSwitcher;

    public static void setInstlSwitcherMode(InstlSwitcher mode) {
        instlSwitcher = mode;
    }

    public static InstlSwitcher getInstlSwitcherMode() {
        return instlSwitcher;
    }

    public static void setInstlDisplayMode(InstlDisplayMode mode) {
        // The stand-in shows every interstitial as a dialog.
    }
}
