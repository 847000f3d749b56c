/* Stand-in for the achievements and sign-in SDK's dashboard: opening it is logged. */
package com.openfeint.api.ui;

import android.util.Log;

import com.openfeint.api.resource.Achievement;

import java.util.List;

public class Dashboard {
    public static void openAchievements() {
        Achievement.list(new Achievement.ListCB() {
            @Override
            public void onSuccess(List achievements) {
                Log.i("OpenFeint", "dashboard: " + achievements.size() + " achievements");
            }
        });
    }
}
