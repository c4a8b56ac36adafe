/*
 * Holds state shared by all screens: the theme choice, one FlashCardManager, a root-alive flag, a
 * question string and a card list for automatic learning. Activity lifecycle callbacks store a
 * last-launched time whenever an activity is created or stopped. On each stop they also refresh
 * the notification when the current set has the default type. A count of started activities
 * triggers a widget update broadcast when the last one stops outside a configuration change.
 */
package com.dalmevex.flashcard;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceManager;

import com.dalmevex.flashcard.notification.PrepareNotificationManager;
import com.dalmevex.flashcard.widget.TodayQuestionsWidget;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

public class InitApplication extends Application {
    private static final String TAG = "InitApplication";
    public static final boolean isForAmazonAppstore = false;
    /**
     * Set in onCreate to the instance the system creates.
     */
    private static InitApplication singleton; // singleton

    public static final String LIGHT_MODE = "LIGHT_MODE";
    public static final String NIGHT_MODE = "NIGHT_MODE";
    public static final String LAST_LAUNCHED = "final_launched";
    public static final String IS_LAUNCHED_FROM_NOTIFICATION = "is_launched_from_notification";
    public static final String IS_LAUNCHED_FROM_APPLINK_SHARE = "is_launched_from_applink_share";
    public static final String IS_LAUNCHED_FROM_APPLINK_CLASSROOM = "is_launched_from_applink_classroom";
    public static final String IS_LAUNCHED_FROM_WIDGET = "is_launched_from_widget";

    private boolean isNightModeEnabled = false;
    private boolean isLightModeEnabled = false;
    /**
     * Started minus stopped activities; reaching zero on a stop means no activity of the app
     * remains started.
     */
    private int activityReferences = 0;
    /**
     * Taken from the activity being stopped, so a rotation that stops and restarts it is not
     * treated as leaving the app.
     */
    private boolean isActivityChangingConfigurations = false;

    public FlashCardManager mFlashCardManager;
    private boolean isRootAlive = false;
    private String queString = "";
    public ArrayList<FlashCardManager.FlashCard> mCardsAutoLearning = new ArrayList<>();

    // Singleton
    public static InitApplication getInstance() {
        Log.d(TAG, "getInstance");
        // If called before onCreate, this makes a new instance whose onCreate has not run, so its
        // mFlashCardManager is null.
        if(singleton == null) singleton = new InitApplication();
        return singleton;
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        super.onCreate();
        // Assigned first so getInstance returns this object during the rest of setup.
        singleton = this;

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        isNightModeEnabled = pref.getBoolean(NIGHT_MODE, false);
        isLightModeEnabled = pref.getBoolean(LIGHT_MODE, false);

        AppCompatDelegate.setDefaultNightMode(getThemeMode());

        // Save time stamp when an activity is created or stopped
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {


            @Override
            public void onActivityDestroyed(Activity activity) {}

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                Log.d(TAG, "onActivityCreated " + activity.getLocalClassName());
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor editor = pref.edit();
                Calendar cl = Calendar.getInstance();
                editor.putLong(LAST_LAUNCHED, cl.getTimeInMillis());
                editor.apply();
            }

            @Override
            public void onActivityStarted(Activity activity) {
                Log.d(TAG, "onActivityStarted");
                ++activityReferences;
                if (activityReferences == 1 && !isActivityChangingConfigurations) {
                // App enters foreground
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                Log.d(TAG, "onActivityResumed");
            }

            @Override
            public void onActivityPaused(Activity activity) {
                Log.d(TAG, "onActivityPaused");
            }

            @Override
            public void onActivityStopped(Activity activity) {
                Log.d(TAG, "onActivityStopped"); // When screen goes off, it calls onStopped
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor editor = pref.edit();
                Calendar cl = Calendar.getInstance();
                editor.putLong(LAST_LAUNCHED, cl.getTimeInMillis());
                editor.apply();

                // Update Notification
                boolean isDefaultTypeSet = mFlashCardManager != null && mFlashCardManager.getFlashCardSet().getType() == FlashCardManager.TYPE_DEFAULT;
                // Only a set of TYPE_DEFAULT gets a fresh notification; the null check covers a
                // missing manager.
                if(isDefaultTypeSet) {
                    // Update Notification
                    PrepareNotificationManager notificationManager = new PrepareNotificationManager(activity);
                    notificationManager.setNotificationNewly(mFlashCardManager);
                }

                isActivityChangingConfigurations = activity.isChangingConfigurations();
                // Every stop decrements the count; the widget refresh happens only when it reaches
                // zero.
                if (--activityReferences == 0 && !isActivityChangingConfigurations) {
                    // App enters background
                    Log.d(TAG, "onActivityStopped: name=" + activity.getLocalClassName());
                    // Update widget
                    Intent intentWidget = new Intent(activity, TodayQuestionsWidget.class);
                    intentWidget.setAction("action_update_widget_today_questions");
                    activity.sendBroadcast(intentWidget);
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                Log.d(TAG, "onActivitySaveInstanceState");
            }

        });

        mFlashCardManager = new FlashCardManager(this);
    }

    public void setRootAlive(boolean is_alive) {
        Log.d(TAG, "setRootAlive: " + is_alive);
        isRootAlive = is_alive;
    }

    public boolean getRootAlive() {
        return isRootAlive;
    }

    /**
     * Overrides Context.setTheme, whose argument is normally a style resource, with a mode code: 1
     * light, 2 night, any other value follows the system. Both flags are reset first so at most
     * one is true, and they are saved under the keys onCreate reads.
     */
    @Override
    public void setTheme(int mode) {
        isNightModeEnabled = false;
        isLightModeEnabled = false;
        if(mode == 1) {
            isLightModeEnabled = true;
        } else if(mode == 2) {
            isNightModeEnabled = true;
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(LIGHT_MODE, isLightModeEnabled);
        editor.putBoolean(NIGHT_MODE, isNightModeEnabled);
        editor.apply();

        // Change the mode
        AppCompatDelegate.setDefaultNightMode(getThemeMode());
    }

    /**
     * Night wins over light; both false maps to MODE_NIGHT_FOLLOW_SYSTEM.
     */
    public int getThemeMode() {
        return isNightModeEnabled ? AppCompatDelegate.MODE_NIGHT_YES : isLightModeEnabled ? AppCompatDelegate.MODE_NIGHT_NO : AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
    }

    public void setQueString(String q) {
        queString = q;
    }

    public String getQueString() {
        return queString;
    }

    public void clearQueString() {
        queString = "";
    }

    /**
     * Clearing empties the old list object before it is replaced, so any holder of it sees it
     * empty. The new list is a copy, so shuffling leaves the set's own card order untouched.
     */
    public void setupCardsAutoLearning(boolean shuffle) {
        mCardsAutoLearning.clear();
        mCardsAutoLearning = new ArrayList<>(mFlashCardManager.getFlashCardSet().mFlashCardList);
        if(shuffle) {
            Collections.shuffle(mCardsAutoLearning);
        }
        for(FlashCardManager.FlashCard c : mCardsAutoLearning) {
            Log.d(TAG, "setupCardsAutoLearning: cardque=" + c.que);
        }
    }

    /**
     * Chinese is split by country: zh with CN gives "zhs", any other country "zht". The result is
     * checked against the supported codes, e.g. "ja" stays "ja" and "pl" becomes "oth".
     */
    public static String getLang() {
        String lang = Locale.getDefault().getLanguage();
        if ("zh".equals(lang)) {
            String country = Locale.getDefault().getCountry();
            lang += "CN".equals(country) ? "s" : "t";
        }
        return ("en,ar,de,es,fr,it,ja,ko,nl,pt,ru,th,uk,vi,zhs,zht").contains(lang) ? lang : "oth";
    }
}
