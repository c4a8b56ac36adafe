/*
 * Robolectric tests that walk the classroom screens as a user would: the Classroom tab, the add
 * sheet, the edit screen, the classroom screen with its upload, invite, edit, delete and exit
 * actions, and the join link. Each test checks the screens and also asks the server what it now
 * holds. The create and lookup helpers subclass ClassroomManager and override executeWebListener
 * to capture the web answer, then poll with await until it arrives. Work posted to the main
 * thread, such as tab switches, dialogs and started activities, only shows up after idle(), so
 * most steps are followed by idle or await. Results of child activities are passed back by hand
 * with receiveResult, in the same order Android would deliver them.
 */
package com.dalmevex.flashcard;

import static com.dalmevex.flashcard.JobSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalmevex.flashcard.web.UploadAsyncTask;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.UUID;

/** Classrooms and their join link against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class ClassroomTest {
    /**
     * A fresh user per test instance, "u" plus the first 8 hex characters of a random UUID, 9
     * characters in all, so rooms made by one test never show up in another.
     */
    private final String user = "u" + UUID.randomUUID().toString().substring(0, 8);
    private Context app;
    /**
     * Counts uploadInto calls so each uploaded file gets its own name.
     */
    private int uploads;

    @Before
    public void setUp() throws Exception {
        // Runs before each test; every helper that builds a ClassroomManager or reads resources
        // uses this context.
        app = userOnServer(user);
    }

    @Test
    public void classroomTabListsSavedRoomsAndCreatesOneOnTheServer() throws Exception {
        // Saves a room on the phone before RootActivity starts, so the tab's first load has one
        // row to show.
        ClassroomManager manager = new ClassroomManager(app);
        manager.addClassroom(saved("20200101000000", "7", "Saved room", 3));
        manager.saveData();
        RootActivity root = Robolectric.buildActivity(RootActivity.class).setup().get();
        ((BottomNavigationView) root.findViewById(R.id.nav_view)).setSelectedItemId(R.id.nav_classroom);
        // Lets the tab switch and the fragment's list binding run before the rows are read.
        idle();
        RecyclerView list = root.findViewById(R.id.recyclerview);
        assertEquals(List.of("Saved room"), rows(list, R.id.row_classroom_title));

        ((Toolbar) root.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_add_classroom, 0);
        idle();
        // The add action opens a bottom sheet dialog; the create row in it starts the edit screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.bottom_sheet_classroom_create).performClick();
        // Returns the intent RootActivity started for a result; it is reused below to deliver the
        // edit screen's result.
        Intent editIntent = awaitStarted(root);
        EditClassroomActivity edit = Robolectric.buildActivity(EditClassroomActivity.class, editIntent).setup().get();
        // Saving with an empty title must show the no-title toast and keep the edit screen open.
        shadowOf(edit).clickMenuItem(R.id.action_done);
        assertEquals(app.getString(R.string.edit_no_title), ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        ((EditText) edit.findViewById(R.id.activity_edit_abstract_title)).setText("Math & science");
        shadowOf(edit).clickMenuItem(R.id.action_done);
        // Hands the edit result back to the tab, which starts the create call to the server.
        shadowOf(root).receiveResult(editIntent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());

        // Polled because creation is a web round trip; the new room is listed above the saved room
        // from 2020.
        await(() -> rows(list, R.id.row_classroom_title).equals(List.of("Math & science", "Saved room")));
        // A new manager reloads the saved list, so this checks what was stored and not what was
        // held in memory.
        ClassroomManager.ClassroomInfo created = new ClassroomManager(app).mClassrooms.get(0);
        assertEquals("1", created.isMine);
        // The server keeps the title with its ampersand intact.
        assertEquals("Math & science", lookup(created)[0]);
    }

    @Test
    public void joinOnTheAddSheetExplainsHowToJoin() {
        RootActivity root = Robolectric.buildActivity(RootActivity.class).setup().get();
        ((BottomNavigationView) root.findViewById(R.id.nav_view)).setSelectedItemId(R.id.nav_classroom);
        idle();
        ((Toolbar) root.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_add_classroom, 0);
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.bottom_sheet_classroom_join).performClick();
        idle();
        assertEquals(app.getString(R.string.dialog_howto_join_classroom_content),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void classroomScreenShowsTheServersTitleAndSetsAndRefreshes() throws Exception {
        ClassroomManager.ClassroomInfo room = create(user, "Biology");
        // Joins the room as the same user; the saved entry below reports 2 users.
        new ClassroomManager(app).webJoinClassroom(room.sID, room.sPW);
        uploadInto(room, "Cells");
        // Opened with a stale title so the test can see that the server's title replaces the one
        // in the intent.
        ClassroomActivity screen = open(room, "old title", "1").get();
        RecyclerView list = screen.findViewById(R.id.recyclerview);
        await(() -> rows(list, R.id.row_cardset_title).equals(List.of("Cells")));
        assertEquals("Biology", ((CollapsingToolbarLayout) screen.findViewById(R.id.toolbar_layout)).getTitle().toString());
        ClassroomManager.ClassroomInfo saved = new ClassroomManager(app).mClassrooms.get(0);
        // Opening the screen writes the server's title and user count back into the saved room.
        assertEquals(List.of("Biology", 2), List.of(saved.sTitle, saved.iCntUsers));

        uploadInto(room, "Genes");
        // A second upload only appears after pull-to-refresh, listed above the earlier one.
        swipeToRefresh(screen.findViewById(R.id.swipe_refresh_layout));
        await(() -> rows(list, R.id.row_cardset_title).equals(List.of("Genes", "Cells")));
    }

    @Test
    public void aClassroomTheServerNoLongerHasShowsTheClosedDialog() throws Exception {
        // A room known only locally, with an id this test never created on the server.
        ClassroomManager.ClassroomInfo gone = new ClassroomManager.ClassroomInfo();
        gone.setData("999999", "nopw", "Gone", 1, "0");
        open(gone, "Gone", "0");
        // Polled because the closed dialog only appears once the server has answered.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(app.getString(R.string.dialog_classroom_is_closed),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void uploadingASetAndABundleIntoTheClassroomOpensTheirPreviews() throws Exception {
        ClassroomManager.ClassroomInfo room = create(user, "History");
        // A loose set file: a header line, then one card.
        write(app.getFilesDir(), "20260101000000000001.txt", header("Kings") + "Alfred\t\t871\t\n");
        // A bundle is a directory whose "abs" file holds the bundle's own header and which also
        // holds its sets.
        java.io.File bundle = new java.io.File(app.getFilesDir(), "bundle_dir_2026010100000000001");
        bundle.mkdir();
        write(bundle, "abs", header("Eras"));
        write(bundle, "20260101000000000002.txt", header("Wars") + "Hastings\t\t1066\t\n");
        ClassroomActivity screen = open(room, "History", "1").get();

        // The positions are the picker rows tapped in order; the started preview's extras show
        // what was uploaded.
        Intent setPreview = pickAndUpload(screen, 1);
        assertEquals("Kings", setPreview.getStringExtra("search_title"));
        DownloadPreviewActivity preview = Robolectric.buildActivity(DownloadPreviewActivity.class, setPreview).setup().get();
        RecyclerView cards = preview.findViewById(R.id.activity_preview_recycler_view);
        // The preview loads the uploaded set from the server; it has one card, Alfred.
        await(() -> cards.getAdapter().getItemCount() == 1);

        Intent bundlePreview = pickAndUpload(screen, 0, 0);
        // The bundle goes up under its own title, Eras, and the preview is flagged as a bundle.
        assertEquals("Eras", bundlePreview.getStringExtra("search_title"));
        assertTrue(bundlePreview.getBooleanExtra("search_is_bundled", false));
    }

    @Test
    public void inviteSharesTheJoinLink() throws Exception {
        ClassroomManager.ClassroomInfo room = create(user, "Art");
        ClassroomActivity screen = open(room, "Art", "1").get();
        confirm(screen, R.id.action_invite_classroom);
        // The share intent is wrapped as EXTRA_INTENT inside the started chooser intent.
        Intent share = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Only the suffix is checked: the join page path carrying the room's id and password.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(
                "/app/en/join_classroom.html?class_id=" + room.sID + "&pw=" + room.sPW));
    }

    @Test
    public void theOwnerEditsTheTitleAndDeletesTheClassroom() throws Exception {
        ClassroomManager.ClassroomInfo room = create(user, "Music");
        ActivityController<ClassroomActivity> controller = open(room, "Music", "1");
        ClassroomActivity screen = controller.get();
        shadowOf(screen).clickMenuItem(R.id.action_edit);
        Intent editIntent = awaitStarted(screen);
        EditClassroomActivity edit = Robolectric.buildActivity(EditClassroomActivity.class, editIntent).setup().get();
        ((EditText) edit.findViewById(R.id.activity_edit_abstract_title)).setText("Music & arts");
        shadowOf(edit).clickMenuItem(R.id.action_done);
        shadowOf(screen).receiveResult(editIntent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        assertEquals("Music & arts", lookup(room)[0]); // queued after the change
        // Pausing and resuming makes the screen reload from the server and save the new title on
        // the phone.
        controller.pause().resume();
        await(() -> new ClassroomManager(app).mClassrooms.get(0).sTitle.equals("Music & arts"));

        confirm(screen, R.id.action_delete);
        // Deleting finishes the screen after the server call, hence the await.
        await(screen::isFinishing);
        assertTrue(new ClassroomManager(app).mClassrooms.isEmpty());
        // After deletion the server's look-up returns an empty title.
        assertEquals("", lookup(room)[0]);
    }

    @Test
    public void aMemberExitsTheClassroom() throws Exception {
        // Another user owns the room, so the test user joins as a plain member.
        ClassroomManager.ClassroomInfo room = create("owner", "Sports");
        new ClassroomManager(app).webJoinClassroom(room.sID, room.sPW);
        assertEquals("2", lookup(room)[2]); // queued after the change
        ClassroomActivity screen = open(room, "Sports", "0").get();
        // A member opened with is_mine "0" gets no delete action.
        assertFalse(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_delete).isVisible());

        confirm(screen, R.id.action_exit_classroom);
        await(screen::isFinishing);
        assertTrue(new ClassroomManager(app).mClassrooms.isEmpty());
        // Exiting drops the server's user count from 2 back to 1 and removes the saved room.
        assertEquals("1", lookup(room)[2]);
    }

    @Test
    public void aJoinLinkOpensTheClassroomAndYesJoinsIt() throws Exception {
        ClassroomManager.ClassroomInfo room = create("owner", "Poetry");
        // Wipes the default shared preferences, so the link is followed with those preferences
        // empty.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(
                "https://studydeck.example/app/en/join_classroom.html?class_id=" + room.sID + "&pw=" + room.sPW));
        // The manifest must route this https link to AppLinkActivity.
        assertEquals(AppLinkActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        Activity linkActivity = Robolectric.buildActivity(AppLinkActivity.class, link).setup().get();
        // The link is passed on from AppLinkActivity to RootActivity and then to
        // ClassroomActivity, each started from the one before.
        RootActivity root = Robolectric.buildActivity(RootActivity.class, awaitStarted(linkActivity)).setup().get();
        ClassroomActivity screen = Robolectric.buildActivity(ClassroomActivity.class, shadowOf(root).getNextStartedActivity()).setup().get();
        idle();
        AlertDialog join = ShadowAlertDialog.getLatestAlertDialog();
        // Opening an unjoined room from a link asks whether to join.
        assertEquals(app.getString(R.string.dialog_join_classroom_content), shadowOf(join).getMessage().toString());
        join.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals("2", lookup(room)[2]); // queued after the change
        ClassroomManager.ClassroomInfo joined = new ClassroomManager(app).mClassrooms.get(0);
        // The joined room is saved with the server's title and is_mine "0", since another user
        // owns it.
        assertEquals(List.of(room.sID, room.sPW, "Poetry", "0"), List.of(joined.sID, joined.sPW, joined.sTitle, joined.isMine));
        RecyclerView list = screen.findViewById(R.id.recyclerview);
        // Nothing has been uploaded, so the list is empty.
        assertEquals(List.of(), rows(list, R.id.row_cardset_title));
    }

    @Test
    public void savedClassroomsKeepEveryFieldNewestFirstAndFollowUpdatesAndRemovals() {
        ClassroomManager manager = new ClassroomManager(app);
        manager.addClassroom(saved("20200101000000", "1", "Older room", 4));
        manager.addClassroom(saved("20240101000000", "2", "Newer room", 5));
        manager.saveData();

        ClassroomManager loaded = new ClassroomManager(app);
        // Loaded newest first: the 2024 room comes before the 2020 room although it was added
        // second.
        ClassroomManager.ClassroomInfo first = loaded.mClassrooms.get(0);
        assertEquals(List.of("20240101000000", "2", "pw2", "Newer room", "0", 5),
                List.of(first.sDate, first.sID, first.sPW, first.sTitle, first.isMine, first.iCntUsers));
        assertEquals("Older room", loaded.mClassrooms.get(1).sTitle);
        // An empty third argument leaves the user count at 4, as the check below shows.
        loaded.updateClassroom("1", "Renamed", "");
        loaded.removeClassroom("2");
        // Removing an unknown id is a no-op and does not throw.
        loaded.removeClassroom("99");
        loaded.saveData();

        ClassroomManager after = new ClassroomManager(app);
        assertEquals(1, after.mClassrooms.size());
        assertEquals(List.of("Renamed", 4), List.of(after.mClassrooms.get(0).sTitle, after.mClassrooms.get(0).iCntUsers));
        assertTrue(after.isClassroomAlreadyJoined("1"));
        assertFalse(after.isClassroomAlreadyJoined("2"));
    }

    // ---- helpers ----

    private static ClassroomManager.ClassroomInfo saved(String date, String id, String title, int users) {
        // Gives password "pw" plus the id and is_mine "0"; for example, id "7" gets "pw7".
        ClassroomManager.ClassroomInfo room = new ClassroomManager.ClassroomInfo();
        room.setData(id, "pw" + id, title, users, "0");
        // Set after setData, which would otherwise leave the date at whatever setData puts there.
        room.sDate = date;
        return room;
    }

    /** Creates a classroom on the server through ClassroomManager (which also saves it on the phone). */
    private ClassroomManager.ClassroomInfo create(String owner, String title) throws Exception {
        // An array, so the anonymous subclass can change the flag from inside its callback.
        boolean[] answered = {false};
        ClassroomManager manager = new ClassroomManager(app) {
            @Override
            public void executeWebListener(int code, String one, String two, String three) {
                answered[0] = true;
            }
        };
        manager.webCreateClassroom(owner, title);
        await(() -> answered[0]);
        // Assumes the new room is first in the saved list, which the newest-first order gives.
        return manager.mClassrooms.get(0);
    }

    /** The server's look-up of the classroom: title, is_mine, cnt_users. */
    private String[] lookup(ClassroomManager.ClassroomInfo room) throws Exception {
        // Filled by the callback with title, is_mine and user count; stays null until the server
        // answers.
        String[][] answer = new String[1][];
        new ClassroomManager(app) {
            @Override
            public void executeWebListener(int code, String title, String isMine, String count) {
                answer[0] = new String[]{title, isMine, count};
            }
        }.webSearchClassroom(user, room.sID, room.sPW);
        await(() -> answer[0] != null);
        return answer[0];
    }

    /** Picks the menu item and says yes in the dialog it shows. */
    private static void confirm(ClassroomActivity screen, int menuItem) {
        shadowOf(screen).clickMenuItem(menuItem);
        // The dialog only exists after the click's posted work runs, so idle comes before it is
        // looked up.
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Opens the classroom as the Classroom tab does. */
    private ActivityController<ClassroomActivity> open(ClassroomManager.ClassroomInfo room, String title, String isMine) {
        // These extras are the keys ClassroomActivity reads; title and is_mine are passed in by
        // the caller, not taken from the room.
        Intent intent = new Intent(app, ClassroomActivity.class).putExtra("class_title", title)
                .putExtra("class_id", room.sID).putExtra("pw", room.sPW).putExtra("is_mine", isMine);
        // setup runs create, start and resume, so the screen starts loading before the controller
        // is returned.
        return Robolectric.buildActivity(ClassroomActivity.class, intent).setup();
    }

    private String header(String title) {
        // A set file header of tab-separated key=value pairs ending in a newline; the test user is
        // written as the set's user.
        return "title=" + title + "\tuser_id=" + user + "\ttype=0\tlang=en\tdetail=\tis_uploadable=u\n";
    }

    private void uploadInto(ClassroomManager.ClassroomInfo room, String title) throws Exception {
        // Builds a distinct file name from the counter; for example, the first call gives
        // "2026010100000001001.txt".
        String name = "202601010000000" + (1000 + ++uploads) + ".txt";
        write(app.getFilesDir(), name, header(title) + "q\t\ta\t\n");
        String[] reply = new String[1];
        UploadAsyncTask task = new UploadAsyncTask(app);
        task.setListener(result -> reply[0] = result);
        // Arguments are the file name, an empty string, the room id and the room password; the
        // listener's non-null result signals completion.
        task.execute(name, "", room.sID, room.sPW);
        await(() -> reply[0] != null);
    }

    /** The FAB's picker: taps the rows at the given positions, hands its result back, returns the preview started. */
    private Intent pickAndUpload(ClassroomActivity screen, int... positions) throws Exception {
        screen.findViewById(R.id.fab_add).performClick();
        Intent pickIntent = shadowOf(screen).getNextStartedActivity();
        ClassroomUploadActivity picker = Robolectric.buildActivity(ClassroomUploadActivity.class, pickIntent).setup().get();
        RecyclerView files = picker.findViewById(R.id.recyclerview);
        for (int position : positions) {
            // Its return value is unused; only the call's effect on the picker's list matters
            // before each tap.
            rows(files, R.id.row_cardset_title);
            files.getChildAt(position).performClick();
        }
        // Passing the picker's result back makes the screen upload the choice and start a preview.
        shadowOf(screen).receiveResult(pickIntent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        return awaitStarted(screen);
    }
}
