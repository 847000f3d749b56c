/*
 * Stand-in for the ad network SDK's interstitial, no network: requestAd fills it with a placeholder
 * and reports it received; showInstal shows it as a dialog, closable under InstlSwitcher.CANCLOSED,
 * and closing it reports onAdDismiss.
 */
package com.kyview.screen.interstitial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

import com.kyview.AdViewTargeting;
import com.kyview.interfaces.AdInstlInterface;

public class AdInstlManager {
    private final Activity activity;
    private AdInstlInterface adInstlInterface;
    private TextView ad;

    public AdInstlManager(Activity activity, String key) {
        this.activity = activity;
    }

    public void setAdInstlInterface(AdInstlInterface adInstlInterface) {
        this.adInstlInterface = adInstlInterface;
    }

    public void requestAd() {
        // Like a network answer, the ad arrives later on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ad = new TextView(activity);
                ad.setText("Ad");
                ad.setTextSize(48);
                ad.setGravity(Gravity.CENTER);
                ad.setTextColor(Color.BLACK);
                ad.setBackgroundColor(Color.rgb(255, 170, 0));
                ad.setMinHeight(400);
                if (adInstlInterface != null)
                    adInstlInterface.onReceivedAd(1, ad);
            }
        });
    }

    public void showInstal(Activity activity) {
        boolean closable = AdViewTargeting.InstlSwitcher.CANCLOSED == AdViewTargeting.getInstlSwitcherMode();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setView(ad).setCancelable(closable);
        if (closable)
            builder.setNegativeButton("Close", null);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (adInstlInterface != null)
                    adInstlInterface.onAdDismiss();
            }
        }).show();
    }
}
