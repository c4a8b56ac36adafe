/*
 * Starts RootActivity as on a fresh install and checks its first-launch result and its bottom
 * tabs. The first test expects one .txt set in the files directory, one Home row titled "Sample:
 * English words" and a non-empty user id in the "pref" preferences; the second selects each tab
 * and checks the fragment class in the nav host.
 */
package com.dalmevex.flashcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RootActivityTest {
    @Test
    public void firstLaunchCopiesTheSampleSetAndListsIt() {
        ActivityController<RootActivity> controller = Robolectric.buildActivity(RootActivity.class).setup();
        RootActivity activity = controller.get();
        // Only top-level .txt files count as sets here.
        File[] sets = activity.getFilesDir().listFiles((dir, name) -> name.endsWith(".txt"));
        assertEquals(1, sets.length);

        RecyclerView list = activity.findViewById(R.id.recyclerview);
        // Zero specs are UNSPECIFIED, enough for the list to create its rows before layout.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        assertEquals(1, list.getAdapter().getItemCount());
        TextView title = list.getChildAt(0).findViewById(R.id.row_cardset_title);
        assertEquals("Sample: English words", title.getText().toString());
        assertTrue(activity.getSharedPreferences("pref", 0).getString(RootActivity.KEY_USER_ID_PREF, "").length() > 0);
    }

    @Test
    public void eachBottomTabOpensItsScreen() throws Exception {
        // Started before the activity, so it is running for every tab switched to below.
        TestServer.start();
        RootActivity activity = Robolectric.buildActivity(RootActivity.class).setup().get();
        BottomNavigationView nav = activity.findViewById(R.id.nav_view);
        int[] tabs = {R.id.nav_search, R.id.nav_classroom, R.id.nav_account, R.id.nav_home};
        Class<?>[] screens = {RootFragmentSearch.class, RootFragmentClassroom.class, RootFragmentAccount.class, RootFragmentHome.class};
        // tabs and screens are parallel arrays; Home comes last, so returning to it from another
        // tab is checked too.
        for (int i = 0; i < tabs.length; i++) {
            nav.setSelectedItemId(tabs[i]);
            // Idling runs the fragment transaction the tab change posts.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(screens[i], activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment).getClass());
        }
    }
}
