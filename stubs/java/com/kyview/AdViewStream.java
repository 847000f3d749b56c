/*
 * Stand-in for the ad network SDK's banner, no network: a placeholder with the word "Ad" and a
 * close mark. It reports to its AdViewInterface when it is shown, tapped and closed.
 */
package com.kyview;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kyview.interfaces.AdViewInterface;

public class AdViewStream extends LinearLayout {
    private AdViewInterface adViewInterface;

    public AdViewStream(Activity activity, String key) {
        super(activity);
        setBackgroundColor(Color.rgb(0, 90, 170));
        addView(label(activity, "Ad", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adViewInterface != null)
                    adViewInterface.onClickAd();
            }
        }));
        addView(label(activity, "\u00d7", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adViewInterface != null)
                    adViewInterface.onClosedAd();
            }
        }));
    }

    private static TextView label(Activity activity, String text, View.OnClickListener listener) {
        TextView label = new TextView(activity);
        label.setText(text);
        label.setTextColor(Color.WHITE);
        label.setPadding(30, 10, 30, 10);
        label.setOnClickListener(listener);
        return label;
    }

    public void setAdViewInterface(AdViewInterface adViewInterface) {
        this.adViewInterface = adViewInterface;
    }

    public void setClosed(boolean closed) {
        setVisibility(closed ? GONE : VISIBLE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (adViewInterface != null)
            adViewInterface.onDisplayAd();
    }
}
