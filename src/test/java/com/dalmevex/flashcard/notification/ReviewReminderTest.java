/*
 * Drives the app under Robolectric to check review reminders. studyAndLeave opens RootActivity,
 * long-presses a set's row, plays the set from the bottom sheet and stops the activity. The tests
 * then read the alarms in the shadow AlarmManager, fire them, inspect the posted notifications and
 * follow their tap intents through NotificationActivity to MainActivity. Other tests rewrite set
 * files, move the saved "final_launched" time back, or send BOOT_COMPLETED to check which
 * reminders are set again. idle runs the queued main-looper work after each step, so its effects
 * can be asserted.
 */
package com.dalmevex.flashcard.notification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalmevex.flashcard.MainActivity;
import com.dalmevex.flashcard.R;
import com.dalmevex.flashcard.RootActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReviewReminderTest {
    private static final long HOUR = 60L * 60L * 1000L;
    private static final String SAMPLE = "Sample: English words";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void leavingTheAppSchedulesRemindersWhoseNotificationOpensTheCard() throws Exception {
        studyAndLeave(SAMPLE);
        List<ScheduledAlarm> alarms = alarms();
        long lastLaunch = PreferenceManager.getDefaultSharedPreferences(app).getLong("final_launched", 0);
        // There is one reminder per day count, each due one hour before that many whole days after
        // the last launch; for example, the 3-day reminder is due at lastLaunch plus 71 hours.
        long[] days = {3, 7, 10, 15};
        assertEquals(days.length, alarms.size());
        for (int i = 0; i < days.length; i++) {
            assertEquals(lastLaunch + (days[i] * 24 - 1) * HOUR, alarms.get(i).triggerAtTime);
        }
        // Each alarm carries one card, and the list follows the alarm order.
        assertEquals(Arrays.asList("apple", "run", "happy", "library"), questions(alarms));

        // Firing the first alarm's PendingIntent posts the 3-day notification; its text is the
        // card's question, then a line break, then "noun".
        alarms.get(0).operation.send();
        idle();
        Notification notification = notificationManager().getAllNotifications().get(0);
        assertEquals(SAMPLE, notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Review after 3 days", notification.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
        assertEquals("apple\nnoun", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The tap opens NotificationActivity, which in turn starts MainActivity with the card's
        // question, answer and answer sub-text as extras.
        notification.contentIntent.send();
        idle();
        Intent tapped = shadowOf(app).getNextStartedActivity();
        assertEquals(NotificationActivity.class.getName(), tapped.getComponent().getClassName());
        Robolectric.buildActivity(NotificationActivity.class, tapped).setup();
        Intent study = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), study.getComponent().getClassName());
        assertEquals(true, study.getBooleanExtra("is_launched_from_notification", false));
        assertEquals(SAMPLE, study.getStringExtra("title"));
        assertEquals("apple", study.getStringExtra("card_que"));
        assertEquals("a round fruit", study.getStringExtra("card_ans"));
        assertEquals("She ate an apple.", study.getStringExtra("card_ans_sub"));
    }

    @Test
    public void bootSetsTheSavedRemindersAgainOnlyThoseStillAhead() throws Exception {
        studyAndLeave(SAMPLE);
        // Leaving the app is expected to have enabled BootReceiver, so the boot broadcast below
        // can reach it.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, BootReceiver.class)));
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ScheduledAlarm alarm : alarms()) alarmManager.cancel(alarm.operation); // a reboot drops them
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Moving the last launch back 8 days puts the 3-day and 7-day reminders in the past, so
        // only the 10-day and 15-day ones (happy, library) are expected again, still timed from
        // the moved launch.
        long lastLaunch = prefs.getLong("final_launched", 0) - 8 * 24 * HOUR;
        // commit writes the value at once, before the broadcast is handled.
        prefs.edit().putLong("final_launched", lastLaunch).commit();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        List<ScheduledAlarm> alarms = alarms();
        assertEquals(Arrays.asList("happy", "library"), questions(alarms));
        assertEquals(lastLaunch + (10 * 24 - 1) * HOUR, alarms.get(0).triggerAtTime);
        assertEquals(lastLaunch + (15 * 24 - 1) * HOUR, alarms.get(1).triggerAtTime);
    }

    @Test
    public void remindersGoToTheCardsStillToLearnInStudyOrder() throws Exception {
        // The header line holds tab-separated key=value pairs; each card line holds the question,
        // three more text fields and four numbers.
        StringBuilder set = new StringBuilder("title=Mixed\ttype=0\tdetail=d\n");
        set.append("known1\ts\ta\tas\t1\t3\t3\t0\n").append("known2\ts\ta\tas\t2\t3\t3\t0\n");
        set.append("wrong\ts\ta\tas\t3\t2\t1\t1\n");
        for (int i = 4; i <= 10; i++) set.append("new").append(i).append("\ts\ta\tas\t").append(i).append("\t0\t0\t0\n");
        writeFile("99999999999999999999.txt", set.toString());

        studyAndLeave("Mixed");
        // known1 and known2 get no reminder, and "wrong" comes after five of the new cards, so the
        // reminders follow the study order rather than the order of the file.
        assertEquals(Arrays.asList("new4", "new5", "new6", "new7", "new8", "wrong", "new9", "new10"), questions(alarms()));
    }

    @Test
    public void aLaterRunWithFewerCardsLeavesNoOlderReminderNowOrAfterBoot() throws Exception {
        studyAndLeave(SAMPLE);
        // A second set of two never-asked cards is played afterwards; its two reminders must
        // replace the four from the sample set.
        writeFile("99999999999999999999.txt", "title=Two\ttype=0\tdetail=d\nfirst\ts\ta\tas\t1\t0\t0\t0\nsecond\ts\ta\tas\t2\t0\t0\t0\n");
        studyAndLeave("Two");
        assertEquals(Arrays.asList("first", "second"), questions(alarms()));

        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ScheduledAlarm alarm : alarms()) alarmManager.cancel(alarm.operation); // a reboot drops them
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        // After boot only the two newer reminders come back, so the saved reminder list was
        // replaced too, not only the alarms.
        assertEquals(Arrays.asList("first", "second"), questions(alarms()));
    }

    @Test
    public void eachPostedReminderOpensItsOwnCardUntilTheAppIsUsedAgain() throws Exception {
        ActivityController<RootActivity> root = studyAndLeave(SAMPLE);
        // Firing two alarms posts two notifications that are live at the same time.
        alarms().get(0).operation.send();
        alarms().get(1).operation.send();
        idle();
        assertEquals(2, notificationManager().size());
        // The notification with id 0 is the 3-day one here, and its tap must still open apple, its
        // own card.
        notificationManager().getNotification(0).contentIntent.send();
        idle();
        assertEquals("apple", shadowOf(app).getNextStartedActivity().getStringExtra("card_que"));

        // Coming back to the app and leaving it again is expected to clear every posted reminder.
        root.restart().resume();
        root.pause().stop();
        idle();
        assertEquals(0, notificationManager().size());
    }

    /** Launches the app, plays the set with this title from its long-press sheet, and leaves the app. */
    private ActivityController<RootActivity> studyAndLeave(String title) {
        ActivityController<RootActivity> root = Robolectric.buildActivity(RootActivity.class).setup();
        RecyclerView list = root.get().findViewById(R.id.recyclerview);
        // Measuring and laying out at a fixed size makes the RecyclerView bind its rows; without
        // this getChildCount stays zero and no row would match.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView rowTitle = list.getChildAt(i).findViewById(R.id.row_cardset_title);
            // Only bound rows are searched, and a long press on the matching row opens the set's
            // bottom sheet.
            if (title.equals(rowTitle.getText().toString())) list.getChildAt(i).performLongClick();
        }
        idle();
        Fragment home = root.get().getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        // The sheet is expected to be the first child fragment of the home fragment.
        DialogFragment sheet = (DialogFragment) home.getChildFragmentManager().getFragments().get(0);
        sheet.getDialog().findViewById(R.id.bottom_sheet_play).performClick();
        idle();
        // Reading the started MainActivity intent takes it off the queue, so later
        // getNextStartedActivity calls see only newer starts.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Stopping RootActivity counts as leaving the app, which is when the reminders are
        // expected to be scheduled.
        root.pause().stop();
        idle();
        return root;
    }

    private List<ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    private static List<String> questions(List<ScheduledAlarm> alarms) {
        List<String> questions = new ArrayList<>();
        // Reads the card question stored in each alarm's PendingIntent.
        for (ScheduledAlarm alarm : alarms) questions.add(shadowOf(alarm.operation).getSavedIntent().getStringExtra("card_que"));
        return questions;
    }

    private org.robolectric.shadows.ShadowNotificationManager notificationManager() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private void writeFile(String name, String text) throws IOException {
        // Writes into the app's files folder, where the tests expect the app to find set files.
        try (FileWriter writer = new FileWriter(new File(app.getFilesDir(), name))) {
            writer.write(text);
        }
    }

    private static void idle() {
        // Broadcasts, fragment transactions and PendingIntent sends are posted to the main looper,
        // so each step must be followed by this before anything is asserted.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
