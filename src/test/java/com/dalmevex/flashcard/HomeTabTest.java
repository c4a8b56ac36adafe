/*
 * Robolectric tests that drive the Home tab and the screens it leads to through real clicks,
 * bottom-sheet entries and dialog buttons, then check both the titles the lists show and the
 * header and card lines written under the app's files directory. Each test seeds set files or
 * bundle directories with write() and then opens RootActivity. Started screens are not launched on
 * their own: next() takes the recorded intent, open() or fillAbstract() builds that screen, and
 * handBack() delivers its result to the caller. The main looper has to be idled after each click
 * before the dialog or sheet it posts can be found.
 */
package com.dalmevex.flashcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.CollapsingToolbarLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The Home tab, its sheets, the bundle and archive screens. */
@RunWith(RobolectricTestRunner.class)
public class HomeTabTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File files = app.getFilesDir();
    /**
     * Filled only by open(), so back() can replay the lifecycle on the same controller that built
     * a screen.
     */
    private final Map<Activity, ActivityController<?>> screens = new HashMap<>();

    @Test
    public void homeListOpensASetOrABundle() throws Exception {
        // A bundle is a directory whose "abs" file holds the header line; there is no set inside
        // it.
        write("bundle_dir_2020", "abs", "title=Trip\tdetail=Holiday");
        RootActivity root = root();
        // The sample set is listed without being seeded here, below the bundle.
        assertEquals(List.of("Trip", "Sample: English words"), titles(root));

        row(root, "Sample: English words").performClick();
        Intent set = next(root).intent;
        assertEquals(FlashCardSetDetailActivity.class.getName(), set.getComponent().getClassName());
        // The extra names a set file in the files directory itself, since no directory is given.
        assertTrue(new File(files, set.getStringExtra("file_name")).isFile());

        row(root, "Trip").performClick();
        Intent bundle = next(root).intent;
        assertEquals(BundleDetailActivity.class.getName(), bundle.getComponent().getClassName());
        assertEquals("bundle_dir_2020", bundle.getStringExtra("dir_name"));
    }

    @Test
    public void addSheetCreatesASetAndABundle() throws Exception {
        RootActivity root = root();
        root.findViewById(R.id.fab_add).performClick();
        sheet(R.id.bottom_sheet_create_studyset);
        Intent request = next(root).intent;
        // The set entry asks for type -1, while the bundle entry below asks for -2.
        assertEquals(-1, request.getIntExtra("type", 0));
        // An empty title only raises a toast, and the edit screen stays open for a second try.
        EditAbstractActivity edit = fillAbstract(request, "", "Unit 1");
        assertEquals(app.getString(R.string.edit_no_title), ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        ((EditText) edit.findViewById(R.id.activity_edit_abstract_title)).setText("Verbs");
        shadowOf(edit).clickMenuItem(R.id.action_done);
        // Done on a set's abstract opens a dialog, and the set is only written after it is
        // confirmed.
        confirm();
        handBack(root, edit);
        Intent detail = next(root).intent;
        assertEquals(FlashCardSetDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertTrue(header("", detail.getStringExtra("file_name")).contains("title=Verbs\t"));

        root.findViewById(R.id.fab_add).performClick();
        sheet(R.id.bottom_sheet_create_bundle);
        request = next(root).intent;
        assertEquals(-2, request.getIntExtra("type", 0));
        handBack(root, fillAbstract(request, "Trip", "Holiday"));
        Intent bundle = next(root).intent;
        assertEquals(BundleDetailActivity.class.getName(), bundle.getComponent().getClassName());
        assertTrue(header(bundle.getStringExtra("dir_name"), "abs").contains("title=Trip\t"));
        back(root);
        // New entries sit above older ones, so the bundle made last is first.
        assertEquals(List.of("Trip", "Verbs", "Sample: English words"), titles(root));
    }

    @Test
    public void importedTextFileBecomesANewSet() throws Exception {
        RootActivity root = root();
        root.findViewById(R.id.fab_add).performClick();
        sheet(R.id.bottom_sheet_import);
        // Three tab-separated columns per line, with two cards in all.
        ReadCsvActivity csv = pickFile(root, "cat\tneko\tanimal\ndog\tinu\tanimal\n");
        RecyclerView preview = layout(csv.findViewById(R.id.activity_read_csv_recycler_view));
        // Parsed as tabs, the second column lands in the sub-question view.
        assertEquals("neko", text(preview, 0, R.id.card_view_question_sub));
        shadowOf(csv).clickMenuItem(R.id.action_read_csv);
        // After switching to comma parsing, the line is not split, so the first question shows
        // "catnekoanimal". The list is laid out again to pick up the new rows.
        assertEquals("catnekoanimal", text(layout(preview), 0, R.id.card_view_question));
        // Tab parsing is chosen again before done, so the saved cards keep three fields.
        shadowOf(csv).clickMenuItem(R.id.action_read_tsv);
        shadowOf(csv).clickMenuItem(R.id.action_done);
        handBack(root, csv);
        EditAbstractActivity edit = fillAbstract(next(root).intent, "Animals", "Japanese");
        confirm();
        handBack(root, edit);

        String name = next(root).intent.getStringExtra("file_name");
        List<String> lines = Files.readAllLines(new File(files, name).toPath());
        assertTrue(lines.get(0), lines.get(0).contains("title=Animals\t"));
        // Each card line has four text fields and then four numbers. The first number follows the
        // card's place, 0 then 1.
        assertEquals(List.of("cat\tneko\tanimal\t\t0\t0\t0\t0", "dog\tinu\tanimal\t\t1\t0\t0\t0"), lines.subList(1, 3));
        back(root);
        assertEquals(List.of("Animals", "Sample: English words"), titles(root));
    }

    @Test
    public void longPressSheetMovesToTopArchivesAndDeletes() throws Exception {
        write("", "2020010100000000000.txt", "title=Old\tdetail=d", "a\tb");
        write("bundle_dir_2020", "abs", "title=Trip\tdetail=Holiday");
        write("bundle_dir_2021", "abs", "title=Camp\tdetail=Tents");
        RootActivity root = root();
        // Bundles come first, newest directory first, then the sets, with the sample above "Old".
        assertEquals(List.of("Camp", "Trip", "Sample: English words", "Old"), titles(root));

        row(root, "Old").performLongClick();
        sheet(R.id.bottom_sheet_move);
        row(root, "Trip").performLongClick();
        sheet(R.id.bottom_sheet_move);
        // Each move to top puts the entry first, so "Old" now rises above the sample and "Trip"
        // above "Camp".
        assertEquals(List.of("Trip", "Camp", "Old", "Sample: English words"), titles(root));
        // Moving to top renames the entry, so neither the seeded file nor the seeded directory
        // stays under its old name.
        assertFalse(new File(files, "2020010100000000000.txt").exists() || new File(files, "bundle_dir_2020").exists());

        row(root, "Camp").performLongClick();
        sheet(R.id.bottom_sheet_archive);
        assertEquals(app.getString(R.string.result_archive_success), ShadowToast.getTextOfLatestToast());
        // Archiving rewrites the header rather than moving the bundle, and the archived entry then
        // drops out of the Home list.
        assertTrue(header("bundle_dir_2021", "abs").contains("is_archived=1"));
        assertEquals(List.of("Trip", "Old", "Sample: English words"), titles(root));

        row(root, "Sample: English words").performLongClick();
        sheet(R.id.bottom_sheet_delete);
        confirm();
        assertEquals(app.getString(R.string.result_delete_success), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Trip", "Old"), titles(root));
        // Only the renamed "Old" file remains as a .txt in the files directory, because the sample
        // file was deleted.
        assertEquals(1, files.list((dir, name) -> name.endsWith(".txt")).length);
    }

    @Test
    public void setMovesIntoANewBundleAndOutAgain() throws Exception {
        RootActivity root = root();
        row(root, "Sample: English words").performLongClick();
        sheet(R.id.bottom_sheet_move_to_bundle);
        MoveToBundleActivity move = open(MoveToBundleActivity.class, next(root).intent);
        // With no bundle yet, the move screen shows only its "out of bundle" row.
        assertEquals(List.of(app.getString(R.string.out_of_bundle)), titles(move));
        move.findViewById(R.id.fab_add).performClick();
        handBack(move, fillAbstract(next(move).intent, "Words", "All words"));
        row(move, "Words").performClick();
        // Picking a bundle finishes the move screen with no further step.
        assertTrue(move.isFinishing());
        back(root);
        // The set now lives inside the bundle, so only the bundle is listed on Home.
        assertEquals(List.of("Words"), titles(root));

        row(root, "Words").performClick();
        BundleDetailActivity bundle = open(BundleDetailActivity.class, next(root).intent);
        row(bundle, "Sample: English words").performLongClick();
        sheet(R.id.bottom_sheet_move_to_bundle);
        move = open(MoveToBundleActivity.class, next(bundle).intent);
        row(move, app.getString(R.string.out_of_bundle)).performClick();
        // Only Home is resumed here; its list shows the set back at top level.
        back(root);
        assertEquals(List.of("Words", "Sample: English words"), titles(root));
    }

    @Test
    public void uploadOfASetWithoutHashtagSuggestsEditingItsDetail() throws Exception {
        write("", "2020010100000000000.txt", "title=Verbs\tdetail=Unit 1\tis_uploadable=d", "go\tiku");
        RootActivity root = root();
        row(root, "Verbs").performLongClick();
        sheet(R.id.bottom_sheet_upload);
        // The first confirm answers the upload prompt; the set has no hashtag, so the next dialog
        // suggests adding one.
        confirm();
        assertEquals(app.getString(R.string.dialog_upload_suggest_hashtag), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
        // Accepting opens the edit screen with the current detail filled in.
        confirm();
        Intent edit = next(root).intent;
        assertEquals("Unit 1", edit.getStringExtra("detail"));
        handBack(root, fillAbstract(edit, "Verbs", "Unit 1 #verbs"));
        String header = header("", "2020010100000000000.txt");
        // After a hashtag is added, the header holds the new detail and its upload flag turns from
        // d to u.
        assertTrue(header, header.contains("detail=Unit 1 #verbs\t") && header.contains("is_uploadable=u"));

        write("bundle_dir_2020", "abs", "title=Trip\tdetail=Holiday\tis_uploadable=d");
        // A new Home screen is opened so the bundle written just now gets listed.
        root = root();
        row(root, "Trip").performLongClick();
        sheet(R.id.bottom_sheet_upload);
        confirm();
        // The same two dialogs, the upload prompt and the hashtag hint, appear for a bundle.
        confirm();
        edit = next(root).intent;
        handBack(root, fillAbstract(edit, "Trip", "Holiday #trip"));
        header = header("bundle_dir_2020", "abs");
        assertTrue(header, header.contains("detail=Holiday #trip\t") && header.contains("is_uploadable=u"));
    }

    @Test
    public void bundleScreenAddsANewAndAnImportedSet() throws Exception {
        write("bundle_dir_2020", "abs", "title=Trip\tdetail=Holiday");
        RootActivity root = root();
        row(root, "Trip").performClick();
        BundleDetailActivity bundle = open(BundleDetailActivity.class, next(root).intent);
        bundle.findViewById(R.id.fab_add).performClick();
        idle();
        // Inside a bundle the add sheet hides its bundle entry, so only sets can be made here.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.bottom_sheet_create_bundle).getVisibility());
        sheet(R.id.bottom_sheet_create_studyset);
        EditAbstractActivity edit = fillAbstract(next(bundle).intent, "Food", "Menu");
        confirm();
        handBack(bundle, edit);
        Intent detail = next(bundle).intent;
        // A set made from the bundle screen is written inside the bundle's directory, and the
        // intent names that directory.
        assertEquals("bundle_dir_2020", detail.getStringExtra("dir_name"));
        assertTrue(header("bundle_dir_2020", detail.getStringExtra("file_name")).contains("title=Food\t"));

        bundle.findViewById(R.id.fab_add).performClick();
        sheet(R.id.bottom_sheet_import);
        // A single comma-separated line with two columns.
        ReadCsvActivity csv = pickFile(bundle, "hello,konnichiwa\n");
        shadowOf(csv).clickMenuItem(R.id.action_done);
        handBack(bundle, csv);
        edit = fillAbstract(next(bundle).intent, "Greetings", "Words");
        confirm();
        handBack(bundle, edit);
        String name = next(bundle).intent.getStringExtra("file_name");
        // The two comma columns become the first and third fields, with the second left empty.
        assertEquals(List.of("hello\t\tkonnichiwa\t\t0\t0\t0\t0"),
                Files.readAllLines(new File(new File(files, "bundle_dir_2020"), name).toPath()).subList(1, 2));
        back(bundle);
        // The bundle's list puts the newer set first.
        assertEquals(List.of("Greetings", "Food"), titles(bundle));
    }

    @Test
    public void bundleScreenEditsResetsAndDeletesTheBundle() throws Exception {
        write("bundle_dir_2020", "abs", "title=Trip\tdetail=Holiday");
        // One card whose last four numbers are 1, 5, 4 and 1.
        write("bundle_dir_2020", "2020010100000000000.txt", "title=Food\tdetail=d", "a\tb\tc\td\t1\t5\t4\t1");
        RootActivity root = root();
        row(root, "Trip").performClick();
        BundleDetailActivity bundle = open(BundleDetailActivity.class, next(root).intent);
        row(bundle, "Food").performClick();
        Intent set = next(bundle).intent;
        assertEquals(FlashCardSetDetailActivity.class.getName(), set.getComponent().getClassName());
        assertEquals(List.of("2020010100000000000.txt", "bundle_dir_2020"), List.of(set.getStringExtra("file_name"), set.getStringExtra("dir_name")));

        shadowOf(bundle).clickMenuItem(R.id.action_edit);
        handBack(bundle, fillAbstract(next(bundle).intent, "Journey", "Holiday"));
        assertTrue(header("bundle_dir_2020", "abs").contains("title=Journey\t"));
        // The collapsing toolbar title follows the edit without the screen being reopened.
        assertEquals("Journey", bundle.<CollapsingToolbarLayout>findViewById(R.id.toolbar_layout).getTitle().toString());

        shadowOf(bundle).clickMenuItem(R.id.action_settings);
        SettingCardSetActivity settings = open(SettingCardSetActivity.class, next(bundle).intent);
        settings.findViewById(R.id.setting_que_random).performClick();
        settings.findViewById(R.id.setting_progress_reset).performClick();
        confirm();
        // Settings are saved when leaving the screen, which is why both files are checked only
        // after this call.
        settings.onBackPressed();
        assertTrue(header("bundle_dir_2020", "abs").contains("is_random=1"));
        // The reset keeps the card's first number, 1, and zeroes the other three: 1 5 4 1 becomes
        // 1 0 0 0.
        assertEquals("a\tb\tc\td\t1\t0\t0\t0", Files.readAllLines(new File(new File(files, "bundle_dir_2020"), "2020010100000000000.txt").toPath()).get(1));

        shadowOf(bundle).clickMenuItem(R.id.action_delete);
        confirm();
        // Deleting removes the bundle's header file, and the bundle vanishes from Home.
        assertFalse(new File(new File(files, "bundle_dir_2020"), "abs").exists());
        back(root);
        assertEquals(List.of("Sample: English words"), titles(root));
    }

    @Test
    public void settingsOfASetAreSavedInItsFile() throws Exception {
        write("", "2020010100000000000.txt", "title=Verbs\tdetail=d", "go\t\tiku\t\t1\t3\t2\t1");
        RootActivity root = root();
        row(root, "Verbs").performClick();
        Intent detail = next(root).intent;
        // What the set's detail screen does before it opens the settings
        InitApplication.getInstance().mFlashCardManager.readFileByString(detail.getStringExtra("file_name"), "");
        // Makes AsyncTasks run at once on the calling thread, so the settings are written before
        // the file is read below.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Copies the detail screen's extras, so the settings screen gets the same file name.
        SettingCardSetActivity settings = open(SettingCardSetActivity.class, new Intent(app, SettingCardSetActivity.class).putExtras(detail));
        int[] switches = {R.id.setting_que_random, R.id.setting_que_priority, R.id.setting_que_reverse, R.id.setting_que_reverse_sub,
                R.id.setting_que_narrow, R.id.setting_que_narrow_more, R.id.setting_que_centering, R.id.setting_que_centering_sub};
        // Each switch is clicked once, with idling after each click so its posted work finishes
        // before the next click.
        for (int id : switches) {
            settings.findViewById(id).performClick();
            idle();
        }
        settings.findViewById(R.id.relative_layout).performClick();
        idle();
        // The amount dialog's fourth item, index 3, selects 25 questions, as the label checked
        // next shows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        assertEquals("25 questions", ((TextView) settings.findViewById(R.id.setting_que_amount)).getText().toString());
        settings.findViewById(R.id.setting_progress_reset).performClick();
        confirm();
        settings.onBackPressed();
        idle();
        List<String> lines = Files.readAllLines(new File(files, "2020010100000000000.txt").toPath());
        // After one click each, both centering flags end at 0 and the other flags at 1, along with
        // the chosen amount.
        for (String key : new String[]{"is_random=1", "test_amount=25", "is_reverse=1", "is_reverse_sub=1", "is_narrow_down=1",
                "is_narrow_down_more=1", "is_centering_que=0", "is_centering_que_sub=0", "is_prioritizing_non_reviewed=1"}) {
            assertTrue(key, lines.get(0).contains(key));
        }
        // As in the bundle test, the reset turns 1 3 2 1 into 1 0 0 0 and leaves the text fields
        // alone.
        assertEquals("go\t\tiku\t\t1\t0\t0\t0", lines.get(1));
    }

    @Test
    public void archiveScreenUnarchivesAndDeletes() throws Exception {
        write("", "2020010100000000000.txt", "title=Old\tdetail=d\tis_archived=1", "a\tb");
        write("bundle_dir_2020", "abs", "title=Trip\tdetail=Holiday\tis_archived=1");
        RootActivity root = root();
        // Archived entries, both a set and a bundle, are hidden from Home.
        assertEquals(List.of("Sample: English words"), titles(root));
        // The archive screen is opened from the toolbar menu.
        root.<Toolbar>findViewById(R.id.toolbar).getMenu().performIdentifierAction(R.id.action_archive_activity, 0);
        ArchiveActivity archive = open(ArchiveActivity.class, next(root).intent);
        assertEquals(List.of("Trip", "Old"), titles(archive));

        // A tap followed by a confirm unarchives the bundle, which flips its header flag back to
        // 0.
        row(archive, "Trip").performClick();
        confirm();
        assertTrue(header("bundle_dir_2020", "abs").contains("is_archived=0"));
        // A long press followed by a confirm deletes the set's file outright.
        row(archive, "Old").performLongClick();
        confirm();
        assertEquals(List.of(), titles(archive));
        assertFalse(new File(files, "2020010100000000000.txt").exists());
        back(root);
        assertEquals(List.of("Trip", "Sample: English words"), titles(root));
    }

    // ---------------------------------------------------------------------------------------------

    private RootActivity root() {
        // Each call builds a fresh Home screen, which reads the files as they are at that moment.
        return open(RootActivity.class, new Intent(app, RootActivity.class));
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup() runs the screen through create, start and resume and makes it visible, so its
        // views and lists exist on return.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.put(controller.get(), controller);
        return controller.get();
    }

    /** The user comes back to the screen. */
    private void back(Activity activity) {
        // Replays leaving and returning, so whatever the screen does on restart or resume (such as
        // reloading its list) runs again.
        screens.get(activity).pause().stop().restart().start().resume();
        idle();
    }

    private static void idle() {
        // Runs only the tasks already posted to the main looper; work on other threads is not
        // waited for.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void write(String dir, String name, String... lines) throws Exception {
        // An empty dir writes straight into the files directory; any other value is a subdirectory
        // created by mkdirs() if needed.
        File folder = dir.isEmpty() ? files : new File(files, dir);
        folder.mkdirs();
        File file = new File(folder, name);
        try (FileWriter writer = new FileWriter(file)) {
            // The lines are joined with newlines, and a final newline ends the file.
            writer.write(String.join("\n", lines) + "\n");
        }
    }

    private String header(String dir, String name) throws Exception {
        // The first line of the file is its header, holding the tab-separated key=value pairs.
        return Files.readAllLines(new File(new File(files, dir), name).toPath()).get(0);
    }

    private static RecyclerView layout(RecyclerView list) {
        idle();
        // The measure and a fixed 1080×1920 layout make the RecyclerView bind its rows as child
        // views. Only rows that fit on that screen become children, so the helpers below see only
        // those.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private static List<String> titles(Activity activity) {
        RecyclerView list = layout(activity.findViewById(R.id.recyclerview));
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Child order is taken as the order the list shows.
            titles.add(list.getChildAt(i).<TextView>findViewById(R.id.row_cardset_title).getText().toString());
        }
        return titles;
    }

    private static View row(Activity activity, String title) {
        RecyclerView list = layout(activity.findViewById(R.id.recyclerview));
        // A title that is not shown gives index -1; getChildAt then returns null, so the caller's
        // click throws. With duplicate titles the first one wins.
        return list.getChildAt(titles(activity).indexOf(title));
    }

    /** Clicks an entry of the bottom sheet on show. */
    private static void sheet(int id) {
        idle();
        // The latest dialog is the bottom sheet that the preceding click opened.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        idle();
    }

    /** Presses the positive button of the latest alert dialog. */
    private static void confirm() {
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String text(RecyclerView list, int position, int id) {
        // The position counts the laid-out children, not the adapter's items.
        return list.getChildAt(position).<TextView>findViewById(id).getText().toString();
    }

    /** The latest activity started by the app. */
    private static ShadowActivity.IntentForResult next(Activity activity) {
        // Each call takes the next recorded start from the queue, so two starts need two calls, in
        // order.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** Types the title and detail and presses done. */
    private EditAbstractActivity fillAbstract(Intent intent, String title, String detail) {
        // The screen is built from the intent the caller recorded, keeping the request's extras
        // such as type.
        EditAbstractActivity edit = open(EditAbstractActivity.class, intent);
        ((EditText) edit.findViewById(R.id.activity_edit_abstract_title)).setText(title);
        ((EditText) edit.findViewById(R.id.activity_edit_abstract_detail)).setText(detail);
        // For a set, done then shows a dialog that the caller still has to confirm before
        // handBack().
        shadowOf(edit).clickMenuItem(R.id.action_done);
        idle();
        return edit;
    }

    /** Hands the finished activity's result back to the activity that started it. */
    private static void handBack(Activity caller, Activity callee) {
        // Fails early if done was refused, for example because the title was empty.
        assertTrue(callee.isFinishing());
        // Calls the caller's result handler with the request code tied to the callee's intent, as
        // the system would when the callee returns.
        shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
        idle();
    }

    /** Answers the file picker with a document holding the text and opens the preview it leads to. */
    private ReadCsvActivity pickFile(Activity caller, String text) {
        Intent picker = next(caller).intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        Uri uri = Uri.parse("content://documents/cards.txt");
        // Any read of that URI through the content resolver is served the given text, fresh for
        // each open.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(text.getBytes()));
        // Answers the picker with RESULT_OK and the URI, which leads the caller to start the
        // preview screen read below.
        shadowOf(caller).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
        return open(ReadCsvActivity.class, next(caller).intent);
    }
}
