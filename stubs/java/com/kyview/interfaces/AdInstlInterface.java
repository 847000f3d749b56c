/* Stand-in for the ad network SDK's interstitial callbacks: only the members that the project calls. */
package com.kyview.interfaces;

import android.view.View;

public interface AdInstlInterface {
    void onReceivedAd(int count, View view);

    void onReceivedAdFailed(String error);

    void onAdDismiss();
}
