/*
 * Plays flashcard sets on the study screen under Robolectric and checks what reaches the set
 * files. Sets are written with the app's own FlashCardManager, opened through the Home tab's
 * long-press sheet, and answered by synthetic drags on the card list; the saved files are then
 * read back. The reminder test builds MainActivity's intent by firing a scheduled alarm and
 * following the tapped notification through NotificationActivity. The touch helpers keep one
 * order: press sends a down and ten moves, and release sends the up, runs the main looper for two
 * seconds and lays the list out again so getChildAt(0) shows the next card.
 */
package com.dalmevex.flashcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalmevex.flashcard.notification.NotificationActivity;
import com.dalmevex.flashcard.notification.NotificationHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Its files directory is where createSet writes sets and where the app saves them, so the
     * tests read results back from there.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void playASetRecordsRightAndWrongInItsFile() throws Exception {
        String fileName = createSet("", "Five", "", 5);
        ActivityController<MainActivity> study = play("Five");
        layout(study.get().findViewById(R.id.recyclerview_result)); // no card answered yet
        RecyclerView cards = study.get().findViewById(R.id.recyclerview);
        // "1/5" is the first card's place among the five cards createSet wrote.
        assertEquals("1/5", text(cards.getChildAt(0), R.id.card_view_position));
        assertEquals("q1", text(cards.getChildAt(0), R.id.card_view_question));
        View answer = cards.getChildAt(0).findViewById(R.id.card_view_answer_layout);
        assertEquals(View.GONE, answer.getVisibility());
        // A touch with dx 0 is a tap, which opens the answer.
        touch(cards, 0);
        assertEquals(View.VISIBLE, answer.getVisibility());

        // Eighty percent of the width, 864 px on the 1080 px layout, is far enough to count as a
        // swipe.
        float dx = cards.getWidth() * 0.8f;
        // The drag is held without its up event so the overlay can be checked mid-swipe, and the
        // list is drawn once before the overlay is read.
        press(cards, dx);
        cards.draw(new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)));
        TextView overlay = cards.getChildAt(0).findViewById(R.id.text_card_swipe_result);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals("Right", overlay.getText().toString());
        // Releasing to the right answers q1 right.
        release(cards, dx);
        // q2 right, q3 wrong, q4 right, q5 wrong; with q1 that makes three right.
        for (boolean right : new boolean[]{true, false, true, false}) swipe(cards, right);

        RecyclerView result = study.get().findViewById(R.id.recyclerview_result);
        layout(result);
        assertEquals(View.GONE, cards.getVisibility());
        // The score head sits at position 0 and the cards follow from position 1, so q3 is at 3.
        assertEquals(7, result.getAdapter().getItemCount());
        // 3/5 comes from q1, q2 and q4.
        assertEquals("Score 3/5", text(result.getChildAt(0), R.id.finish_view_text_score_head));
        CheckBox q3 = result.getChildAt(3).findViewById(R.id.row_card_checkbox);
        assertEquals("q3", text(result.getChildAt(3), R.id.row_card_que));
        // q3 was swiped left, so its row starts unchecked.
        assertTrue(!q3.isChecked());
        q3.performClick(); // the user corrects q3 to right

        // Pausing saves off the main thread, so the file is polled rather than read at once.
        study.pause();
        // Each line is question, sub, answer, sub, id and three numbers; q5 swiped wrong ends 1 0
        // 1, q1 swiped right ends 1 1 0, and q3 swiped wrong then checked ends 1 0 0.
        String saved = waitForFile(new File(app.getFilesDir(), fileName), "q5\t\ta5\t\t5\t1\t0\t1");
        assertTrue(saved, saved.contains("q1\t\ta1\t\t1\t1\t1\t0"));
        assertTrue(saved, saved.contains("q3\t\ta3\t\t3\t1\t0\t0"));
    }

    @Test
    public void playABundleUpdatesEachSetsOwnFile() throws Exception {
        // A bundle is a folder holding an abs header file and set files; here it gets X (xq1..xq3)
        // and Y (yq1..yq3).
        FlashCardManager bundle = new FlashCardManager(app);
        String dir = FlashCardListManager.createNewDirName(app);
        bundle.createDir(dir);
        bundle.setAbstract("Bundle", "");
        bundle.saveFile(false);
        File folder = new File(app.getFilesDir(), dir);
        String x = createSet(dir, "X", "x", 3);
        String y = createSet(dir, "Y", "y", 3);
        // Kept to prove that playing the bundle leaves its header byte for byte as it was.
        byte[] abs = Files.readAllBytes(new File(folder, "abs").toPath());

        ActivityController<MainActivity> study = play("Bundle");
        RecyclerView cards = study.get().findViewById(R.id.recyclerview);
        // Which set's card comes first is not fixed, so the first question is recorded and traced
        // below.
        String first = text(cards.getChildAt(0), R.id.card_view_question);
        swipe(cards, false);
        // Six cards in all: the first answered wrong, the other five right.
        for (int i = 0; i < 5; i++) swipe(cards, true);
        study.pause();

        String setX = new String(Files.readAllBytes(new File(folder, x).toPath()));
        String setY = new String(Files.readAllBytes(new File(folder, y).toPath()));
        // Each result went back to its own set's file, whose header still carries that set's
        // title.
        assertTrue(setX, setX.contains("\ttitle=X\t"));
        assertTrue(setY, setY.contains("\ttitle=Y\t"));
        String all = setX + setY;
        // Counts lines ending in the right-answer pattern 1 1 0 across both files; limit -1 keeps
        // a trailing empty piece, so pieces minus one is the match count, here 5.
        assertEquals(all, 5, all.split("\t1\t1\t0\n", -1).length - 1);
        // Rebuilds the wrong card's line from its question, e.g. "yq3" gives
        // "yq3\t\tya3\t\t3\t1\t0\t1"; charAt(2) is the id digit because the prefixes are one
        // letter and counts stay below 10.
        assertTrue(all, all.contains(first + "\t\t" + first.replace('q', 'a') + "\t\t" + first.charAt(2) + "\t1\t0\t1\n"));
        assertEquals(new String(abs), new String(Files.readAllBytes(new File(folder, "abs").toPath())));
        // Nothing is left pending that a later save of the shared manager (an import) would write
        // into abs.
        assertFalse(InitApplication.getInstance().mFlashCardManager.isNeedOverwrite);
    }

    @Test
    public void aRemindersCardOpensAndANewerOneReplacesIt() {
        Robolectric.buildActivity(RootActivity.class).setup();
        ActivityController<MainActivity> card = Robolectric.buildActivity(MainActivity.class, reminderTap("apple", "a round fruit")).setup();
        RecyclerView cards = card.get().findViewById(R.id.recyclerview);
        // "Words", passed to the reminder, becomes the card's caption.
        assertEquals("Words", text(cards.getChildAt(0), R.id.card_view_caption));
        assertEquals("apple", text(cards.getChildAt(0), R.id.card_view_question));
        touch(cards, 0);
        assertEquals(View.VISIBLE, cards.getChildAt(0).findViewById(R.id.card_view_answer_layout).getVisibility());
        assertEquals("a round fruit", text(cards.getChildAt(0), R.id.card_view_answer));

        // A second reminder tap reaches the same activity through onNewIntent.
        card.newIntent(reminderTap("run", "to move fast"));
        shadowOf(Looper.getMainLooper()).idle();
        // The new reminder's card replaces the old one instead of being added.
        assertEquals(1, cards.getAdapter().getItemCount());
        assertEquals("run", text(cards.getChildAt(0), R.id.card_view_question));
    }

    /** A set file made the way the app makes one, with cards prefix+"q1".. answered prefix+"a1".. */
    private String createSet(String dirName, String title, String prefix, int count) {
        FlashCardManager manager = new FlashCardManager(app);
        // The name is chosen in the bundle folder or the top folder, so it skips names already
        // taken there.
        String fileName = FlashCardListManager.createNewFileName(app,
                dirName.isEmpty() ? app.getFilesDir() : new File(app.getFilesDir(), dirName));
        manager.createNewFlashCardSet(fileName);
        manager.setDirName(dirName);
        manager.setAbstract(title, "");
        for (int i = 1; i <= count; i++) {
            // Ids 1..count equal the digits in the questions, which the bundle test relies on.
            manager.getFlashCardSet().addCardQA(manager.createFlashCard(i, prefix + "q" + i, "", prefix + "a" + i, ""));
        }
        manager.saveFile(false);
        return fileName;
    }

    /** Starts the app, long-presses the row titled title on the Home tab and taps play. */
    private ActivityController<MainActivity> play(String title) {
        RootActivity root = Robolectric.buildActivity(RootActivity.class).setup().get();
        RecyclerView list = root.findViewById(R.id.recyclerview);
        // Rows exist only after a measure and layout pass.
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (title.equals(text(list.getChildAt(i), R.id.row_cardset_title))) list.getChildAt(i).performLongClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The long-press opens a bottom sheet whose play button makes RootActivity start
        // MainActivity.
        ShadowDialog.getLatestDialog().findViewById(R.id.bottom_sheet_play).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric records started activities without running them, so MainActivity is built
        // from the recorded intent.
        Intent intent = shadowOf(root).getNextStartedActivity();
        ActivityController<MainActivity> study = Robolectric.buildActivity(MainActivity.class, intent).setup();
        layout(study.get().findViewById(R.id.recyclerview));
        return study;
    }

    /** A reminder for the card fires, and its notification is tapped: the intent MainActivity gets. */
    private Intent reminderTap(String que, String ans) {
        // Scheduled for now, so the alarm is due at once.
        new NotificationHelper(app).setScheduledNotification(0, "Review", "Words", que, "", ans, "", System.currentTimeMillis());
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Fires the alarm directly; idling then lets the notification be posted.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        List<Notification> notifications = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        // The newest notification's tap intent goes to NotificationActivity, which in turn starts
        // MainActivity with the intent returned below.
        Intent tap = shadowOf(notifications.get(notifications.size() - 1).contentIntent).getSavedIntent();
        NotificationActivity notificationActivity = Robolectric.buildActivity(NotificationActivity.class, tap).setup().get();
        return shadowOf(notificationActivity).getNextStartedActivity();
    }

    private static void layout(View view) {
        // A fixed exact 1080 x 1920 size, matching the bitmap in the first test, so the
        // RecyclerView creates and places its rows.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** A tap (dx 0) or a drag of dx pixels across the middle of the list. */
    private static void touch(RecyclerView list, float dx) {
        press(list, dx);
        release(list, dx);
    }

    private static void press(RecyclerView list, float dx) {
        // Drags start from the list's centre.
        float x = list.getWidth() / 2f, y = list.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves 10 ms apart, each dx/10 further, end at x + dx at t + 100, so the drag passes
        // the touch slop step by step.
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + dx * i / 10, y, 0));
        }
    }

    private static void release(RecyclerView list, float dx) {
        long t = SystemClock.uptimeMillis();
        // The up comes 10 ms after the last move, at the drag's end point.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, list.getWidth() / 2f + dx, list.getHeight() / 2f, 0));
        // Advancing two seconds lets swipe and answer animations finish before the next touch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        layout(list);
    }

    private static void swipe(RecyclerView list, boolean right) {
        // Right is +80% of the width, wrong -80%.
        touch(list, (right ? 1 : -1) * list.getWidth() * 0.8f);
    }

    private static String waitForFile(File file, String expected) throws Exception {
        String content = "";
        // Up to 100 reads 50 ms apart, about five seconds; the last content is returned even if
        // expected never appears, so the caller's assertion shows it, and readAllBytes throws if
        // the file does not exist yet.
        for (int i = 0; i < 100 && !content.contains(expected); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            content = new String(Files.readAllBytes(file.toPath()));
        }
        return content;
    }
}
