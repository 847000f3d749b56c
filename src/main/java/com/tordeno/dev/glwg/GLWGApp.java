/*
 * Application class that sets up the OpenFeint library once, on demand, and keeps a static list of
 * the signed-in user's achievements. initialize creates that list, so it must run before
 * findAchievement. On each login, a delegate callback refills the list. A notification delegate
 * can hide some achievement-success notifications. updateAchievement sends a progression value
 * through callbacks that ignore the outcome.
 */
package com.tordeno.dev.glwg;

import android.app.Application;

import com.openfeint.api.Notification;
import com.openfeint.api.OpenFeint;
import com.openfeint.api.OpenFeintDelegate;
import com.openfeint.api.OpenFeintSettings;
import com.openfeint.api.resource.Achievement;
import com.openfeint.api.resource.CurrentUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GLWGApp extends Application {

	/**
	 * Stays null until initialize runs, so findAchievement throws NullPointerException if called
	 * earlier.
	 */
	public static List achievements = null;
	public boolean initialized = false;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	public final void initialize() {
		// The flag is set only at the end, so repeated calls do nothing after one full run.
		if (!initialized) {
			achievements = new ArrayList();

			// Settings for OpenFeint
			Map moreSettings = new HashMap();
		    moreSettings.put("SettingCloudStorageCompressionStrategy", "CloudStorageCompressionStrategyDefault");
		    moreSettings.put("RequestedOrientation", 0);
		    OpenFeint.initialize(this, new OpenFeintSettings("Great Little War Game", "YOUR_PRODUCT_KEY", "YOUR_PRODUCT_SECRET", "YOUR_APP_ID", moreSettings), new OpenFeintDelegate() {
		        @Override
		        public void userLoggedIn(final CurrentUser user)
		        {
                    Achievement.list(
                        new Achievement.ListCB() {
                            @Override
                            public void onSuccess(List achievements) {
                            	// Each login replaces the shared list with the fetched achievements.
                            	GLWGApp.achievements.clear();
                            	for(Achievement achievement: (List<Achievement>)achievements){
                            		GLWGApp.achievements.add(achievement);
                            	}
                            }}
                    );
		        }
		    });
			Notification.setDelegate(new Notification.Delegate() {
			    @Override
			    public boolean canShowNotification(Notification toShow) {
			        // For an achievement success, it returns false as soon as any non-null
			        // Achievement in the user data passes the f test. Every other notification is
			        // shown.
			        if (toShow.getCategory() == Notification.Category.Achievement && toShow.getType() == Notification.Type.Success) {
			            Map userData = toShow.getUserData();
			            Iterator i = userData.entrySet().iterator();
			            while(i.hasNext()) {
			                Map.Entry entry = (Map.Entry)i.next();
			                Achievement achiev = (Achievement)entry.getValue();
			                if (achiev != null && achiev.f) {
			                    return false;
			                }
			            }
			        }
			        return true;
			    }
			});
			initialized = true;
		}
	}

	public static Achievement findAchievement(String resourceID){
		Achievement ach = null;
		// Compares IDs case-insensitively and scans the whole list, so with duplicate IDs the last
		// match wins; it returns null when nothing matches.
		for(int i = 0; i < achievements.size(); i++){
			if(((Achievement)achievements.get(i)).resourceID().equalsIgnoreCase(resourceID)){
				ach = (Achievement)achievements.get(i);
			}
		}
		return ach;
	}

	public final void updateAchievement(Achievement achievement, float percentComplete) {
        // Both callbacks are empty, so success and failure reports are discarded.
        achievement.updateProgression(percentComplete,
            new Achievement.UpdateProgressionCB() {
                @Override
                public void onFailure(String error) {
                }

                @Override
                public void onSuccess(boolean changedValue) {
                }
            }
        );
	}
}
