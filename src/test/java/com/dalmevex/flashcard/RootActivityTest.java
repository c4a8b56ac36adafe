package com.dalmevex.flashcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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
        File[] sets = activity.getFilesDir().listFiles((dir, name) -> name.endsWith(".txt"));
        assertEquals(1, sets.length);

        RecyclerView list = activity.findViewById(R.id.recyclerview);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        assertEquals(1, list.getAdapter().getItemCount());
        TextView title = list.getChildAt(0).findViewById(R.id.row_cardset_title);
        assertEquals("Sample: English words", title.getText().toString());
        assertTrue(activity.getSharedPreferences("pref", 0).getString(RootActivity.KEY_USER_ID_PREF, "").length() > 0);
    }
}
