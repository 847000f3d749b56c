/* Stand-in for the ad network SDK's banner callbacks: only the members that the project calls. */
package com.kyview.interfaces;

public interface AdViewInterface {
    void onClickAd();

    void onDisplayAd();

    void onClosedAd();
}
