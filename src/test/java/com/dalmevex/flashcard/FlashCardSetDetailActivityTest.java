/*
 * Robolectric tests of the card set detail screen, driven from the Home list: adding, editing,
 * deleting, moving and dragging cards, image cards, progress check boxes, title edits, the
 * narrow-down setting, search and starting study. A few plain unit checks cover
 * FlashCardManager.moveCard, ImageUtil and the card adapter's filter. Shared state runs through
 * the helpers. open stores mHome, mDetail and mOpenIntent, and every other helper needs it to run
 * first. started stores mRequest, which giveBack later uses to deliver the child screen's result.
 * Assertions read both the rows shown and the set file, whose first line is the header and each
 * later line one tab-separated card. settle pumps the card filter's own looper as well as the main
 * looper.
 */
package com.dalmevex.flashcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.dalmevex.flashcard.ui.RecyclerViewAdapterCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FlashCardSetDetailActivityTest {
    /**
     * Home list title of the sample set; the tests rely on its four cards apple, run, happy and
     * library, in that order.
     */
    private static final String SAMPLE = "Sample: English words";
    private ActivityController<RootActivity> mHome;
    /**
     * Rebuilt by reopen so the list reloads from the file; held as a controller so it can be
     * paused and destroyed.
     */
    private ActivityController<FlashCardSetDetailActivity> mDetail;
    private Intent mOpenIntent;
    /**
     * The for-result intent of the last child screen built by started, needed by giveBack.
     */
    private Intent mRequest;

    @Test
    public void addsTwoCardsEditsOneAndDeletesOneFromTheEditor() throws Exception {
        open(SAMPLE);
        addCard("pear", "a sweet fruit");
        addCard("walk", "to move on foot");
        // Tapping a row opens the editor with that card's answer filled in.
        EditCardActivity editor = started(EditCardActivity.class, row("walk"));
        EditText ans = editor.findViewById(R.id.activity_edit_edittext_ans);
        assertEquals("to move on foot", ans.getText().toString());
        ans.setText("to go on foot");
        shadowOf(editor).clickMenuItem(R.id.action_done);
        giveBack(editor);
        editor = started(EditCardActivity.class, row("pear"));
        shadowOf(editor).clickMenuItem(R.id.action_delete);
        // Deleting from the editor asks first; the editor finishes only after the answer is yes.
        clickPositive();
        giveBack(editor);

        reopen();
        assertShown("apple", "run", "happy", "library", "walk");
        assertEquals("to go on foot", ((TextView) row("walk").findViewById(R.id.row_card_ans)).getText().toString());
        assertEquals(Arrays.asList("apple", "run", "happy", "library", "walk"), fileQues());
        // Columns are question, empty, answer, empty, id, then three zeros; the sample holds ids 1
        // to 4, so pear got 5 and walk 6.
        assertEquals("walk\t\tto go on foot\t\t6\t0\t0\t0", fileLine("walk"));
    }

    @Test
    public void deletesTheSelectedCardsAfterConfirming() throws Exception {
        open(SAMPLE);
        // The first long press starts selection and the second adds happy, which makes the delete
        // action visible.
        row("run").performLongClick();
        row("happy").performLongClick();
        Toolbar toolbar = detail().findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.action_delete).isVisible());
        menu(R.id.action_delete);
        clickPositive();

        // Checked once at once and once after reload, to prove the deletion was written to the
        // file.
        assertShown("apple", "library");
        reopen();
        assertShown("apple", "library");
        assertEquals(Arrays.asList("apple", "library"), fileQues());
    }

    @Test
    public void imageCardIsPickedCroppedAndStoredAsOneLine() throws Exception {
        // A type 2 set, whose questions are images.
        write("20200101000000000001.txt", "title=Pictures\ttype=2\tdetail=Square images\n");
        // A 60 by 40 red PNG is registered as content under the URI, so the picker result can be
        // opened.
        Bitmap picture = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://com.example.pictures/red.png");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));

        open("Pictures");
        EditCardActivity editor = started(EditCardActivity.class, detail().findViewById(R.id.fab_add));
        // Tapping the question field of an image set starts a GET_CONTENT pick for a result.
        editor.findViewById(R.id.activity_edit_edittext_que).performClick();
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        // After a picture is picked, the editor starts the crop screen for a result.
        Intent cropIntent = shadowOf(editor).getNextStartedActivityForResult().intent;
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup().get();
        shadowOf(crop).clickMenuItem(R.id.action_done);
        shadowOf(editor).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        ((EditText) editor.findViewById(R.id.activity_edit_edittext_ans)).setText("red");
        shadowOf(editor).clickMenuItem(R.id.action_done);
        giveBack(editor);

        reopen();
        // The list shows an image question as the text "[image]".
        assertShown("[image]");
        List<String> lines = Files.readAllLines(setFile().toPath());
        assertEquals(2, lines.size());
        String[] columns = lines.get(1).split("\t");
        assertEquals("red", columns[2]);
        Bitmap stored = ImageUtil.convert(columns[0], false);
        // The crop gives a square the size of the shorter side: 60 by 40 becomes 40 by 40.
        assertEquals(40, stored.getWidth());
        assertEquals(40, stored.getHeight());
        assertEquals(Color.RED, stored.getPixel(20, 20));
    }

    @Test
    public void movesTheSelectedCardsToAnotherSetOfTheSameType() throws Exception {
        // The target set has the same type, 0, and one card with id 7.
        write("20200101000000000001.txt", "title=Other words\ttype=0\tdetail=More\nsun\t\tthe star\t\t7\t0\t0\t0\n");
        open(SAMPLE);
        row("run").performLongClick();
        // Checks happy's box before selecting it; the moved line below keeps the 1 in the sixth
        // column.
        row("happy").findViewById(R.id.row_card_checkbox).performClick();
        row("happy").performLongClick();
        MoveFileActivity move = started(MoveFileActivity.class, R.id.action_move);
        row(move.findViewById(R.id.recyclerview), R.id.row_cardset_title, "Other words").performClick();
        giveBack(move);
        // Confirms the move after the target set is chosen.
        clickPositive();

        assertShown("apple", "library");
        reopen();
        assertShown("apple", "library");
        assertEquals(Arrays.asList("apple", "library"), fileQues());
        List<String> other = Files.readAllLines(new File(filesDir(), "20200101000000000001.txt").toPath());
        // Moved cards go to the end of the target, renumbered after its highest id 7 as 8 and 9,
        // with all other fields kept.
        assertEquals(Arrays.asList("sun\t\tthe star\t\t7\t0\t0\t0", "run\tverb\tto move fast on foot\tI run every morning.\t8\t0\t0\t0",
                "happy\tadjective\tfeeling joy\tHe looks happy.\t9\t1\t0\t0"), other.subList(1, other.size()));
    }

    @Test
    public void dragHandleReordersTheCards() throws Exception {
        open(SAMPLE);
        RecyclerView list = detail().findViewById(R.id.recyclerview);
        View apple = row("apple");
        View handle = apple.findViewById(R.id.drag_handle);
        // The handle's centre in list coordinates; the drag starts on apple, the first row.
        float x = handle.getLeft() + handle.getWidth() / 2f;
        float y = apple.getTop() + handle.getTop() + handle.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 10; step++) {
            // Ten moves of a quarter row each, 2.5 rows in all, laid out after each step so the
            // helper can swap rows; apple ends after happy.
            list.dispatchTouchEvent(MotionEvent.obtain(0, 10 * step, MotionEvent.ACTION_MOVE, x, y + step * apple.getHeight() * 0.25f, 0));
            layout(list);
        }
        list.dispatchTouchEvent(MotionEvent.obtain(0, 200, MotionEvent.ACTION_UP, x, y + 10 * apple.getHeight() * 0.25f, 0));
        // Gives the drop animation and the save that follows time to finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        reopen();
        assertShown("run", "happy", "apple", "library");
        assertEquals(Arrays.asList("run", "happy", "apple", "library"), fileQues());
    }

    @Test
    public void checkBoxRecordsProgress() throws Exception {
        open(SAMPLE);
        row("run").findViewById(R.id.row_card_checkbox).performClick();
        reopen();
        assertTrue(((CheckBox) row("run").findViewById(R.id.row_card_checkbox)).isChecked());
        assertFalse(((CheckBox) row("apple").findViewById(R.id.row_card_checkbox)).isChecked());
        // Checking the box writes 1 in the sixth column of run's line; run's id is 2.
        assertEquals("run\tverb\tto move fast on foot\tI run every morning.\t2\t1\t0\t0", fileLine("run"));
    }

    @Test
    public void editedTitleAndDetailAreSavedAndListedAtHome() throws Exception {
        open(SAMPLE);
        EditAbstractActivity editor = started(EditAbstractActivity.class, R.id.action_edit);
        ((EditText) editor.findViewById(R.id.activity_edit_abstract_title)).setText("Fruit words");
        ((EditText) editor.findViewById(R.id.activity_edit_abstract_detail)).setText("Edited #fruit");
        shadowOf(editor).clickMenuItem(R.id.action_done);
        giveBack(editor);

        reopen();
        assertEquals("Fruit words", ((Toolbar) detail().findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("Edited #fruit", ((TextView) detail().findViewById(R.id.text_detail)).getText().toString());
        String header = Files.readAllLines(setFile().toPath()).get(0);
        assertTrue(header, header.contains("title=Fruit words\t") && header.contains("detail=Edited #fruit\t"));
        // The detail screen is destroyed and Home resumed, so Home reloads and must list the new
        // title; row throws if it is missing.
        mDetail.pause().stop().destroy();
        mHome.pause().resume();
        row(mHome.get().findViewById(R.id.recyclerview), R.id.row_cardset_title, "Fruit words");
    }

    @Test
    public void narrowDownSettingHidesCardsAnsweredRight() throws Exception {
        open(SAMPLE);
        row("run").findViewById(R.id.row_card_checkbox).performClick();
        menu(R.id.action_settings);
        SettingCardSetActivity settings = Robolectric.buildActivity(SettingCardSetActivity.class,
                shadowOf(detail()).getNextStartedActivity()).setup().get();
        settings.findViewById(R.id.setting_que_narrow).performClick();
        // Runs AsyncTasks inline, so the save started on back press is done before the file is
        // read.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        settings.onBackPressed();
        assertTrue(Files.readAllLines(setFile().toPath()).get(0).contains("is_narrow_down=1"));
        mDetail.pause().resume();
        // run was checked, so with narrow-down on it is hidden; resume alone applies the setting.
        assertShown("apple", "happy", "library");
        reopen();
        assertShown("apple", "happy", "library");
    }

    @Test
    public void searchFiltersTheShownCards() throws Exception {
        open(SAMPLE);
        Toolbar toolbar = detail().findViewById(R.id.toolbar);
        toolbar.getMenu().findItem(R.id.action_search).expandActionView();
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery("FRUIT", false);
        assertShown("apple");
    }

    @Test
    public void startsStudyAndAutoLearningWithTheSetLoaded() throws Exception {
        open(SAMPLE);
        detail().findViewById(R.id.fab_start).performClick();
        Intent study = shadowOf(detail()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), study.getComponent().getClassName());
        assertEquals(mOpenIntent.getStringExtra("file_name"), study.getStringExtra("file_name"));
        // Starting study loads the set's four cards into the application's manager first.
        assertEquals(4, ((InitApplication) detail().getApplication()).mFlashCardManager.getCardSet().size());
        menu(R.id.action_auto_learning);
        assertEquals(AutoLearningActivity.class.getName(), shadowOf(detail()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unnumberedCardsGetIdsAboveTheHighestAndANewCardTheNext() throws Exception {
        // b and d carry no id; the rest have ids 3 and 5.
        write("20200101000000000001.txt", "title=Ids\ttype=0\tdetail=d\na\t\tA\t\t3\t0\t0\t0\nb\tB\nc\t\tC\t\t5\t1\t1\t0\nd\t\tD\n");
        open("Ids");
        List<Integer> ids = new ArrayList<>();
        for (FlashCardManager.FlashCard card : InitApplication.getInstance().mFlashCardManager.getFlashCardSet().getAllFlashCards()) {
            ids.add(card.id);
        }
        // Cards without an id are numbered in file order above the highest id: b gets 6, d gets 7.
        assertEquals(Arrays.asList(3, 6, 5, 7), ids);
        detail().findViewById(R.id.fab_add).performClick();
        // A new card gets the next id, 8.
        assertEquals(8, shadowOf(detail()).getNextStartedActivityForResult().intent.getIntExtra("card_id", 0));
    }

    @Test
    public void moveCardInsertsAtTheNewPositionAfterRemoval() {
        FlashCardManager manager = new FlashCardManager(RuntimeEnvironment.getApplication());
        for (String que : new String[]{"A", "B", "C"}) {
            // The id comes from the letter's char code; only the question order matters here.
            manager.getFlashCardSet().addCardQA(manager.createFlashCard(que.charAt(0), que, "", "", ""));
        }
        // moveCard removes first, then inserts at the target index: A taken from 0, then put in at
        // 2, gives B C A.
        manager.getFlashCardSet().moveCard(0, 2);
        assertEquals("BCA", ques(manager.getFlashCardSet().getAllFlashCards()));
        manager.getFlashCardSet().moveCard(2, 0);
        assertEquals("ABC", ques(manager.getFlashCardSet().getAllFlashCards()));
    }

    @Test
    public void imageUtilKeepsAnImageAsOneLineAndRejectsOtherText() {
        Bitmap wide = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
        wide.eraseColor(Color.BLUE);
        String line = ImageUtil.convert(wide);
        // The image text has no newline or tab, so it fits in one tab-separated card line.
        assertFalse(line.contains("\n") || line.contains("\t"));
        Bitmap back = ImageUtil.convert(line, false);
        assertEquals(1024, back.getWidth());
        assertEquals(Color.BLUE, back.getPixel(500, 100));
        // With scaling on, the 1024 by 256 image comes back as 512 by 128.
        Bitmap scaled = ImageUtil.convert(line, true);
        assertEquals(512, scaled.getWidth());
        assertEquals(128, scaled.getHeight());
        // Text that does not decode as an image returns null.
        assertNull(ImageUtil.convert("apple", false));
        assertNull(ImageUtil.convert("not an image!", false));
    }

    @Test
    public void filterMatchesTextFieldsSkipsImageQuestionsAndKeepsNarrowing() throws Exception {
        FlashCardManager manager = new FlashCardManager(RuntimeEnvironment.getApplication());
        ArrayList<FlashCardManager.FlashCard> cards = manager.getFlashCardSet().getAllFlashCards();
        cards.add(manager.createFlashCard(1, "Apple", "", "fruit", ""));
        cards.add(manager.createFlashCard(2, "car", "", "apple of my eye", ""));
        cards.add(manager.createFlashCard(3, "apple pie", "", "", "dessert"));
        // Marks car's card (index 2) as answered right, so narrow-down hides it.
        cards.get(2).setData(1, 1, 0);
        RecyclerViewAdapterCard adapter = new RecyclerViewAdapterCard(RuntimeEnvironment.getApplication(), cards);
        // The filter's own thread leaves the shown list alone; the main thread publishes the result.
        Method performFiltering = Filter.class.getDeclaredMethod("performFiltering", CharSequence.class);
        performFiltering.setAccessible(true);
        performFiltering.invoke(adapter.getFilter(), "fruit");
        assertEquals(3, adapter.getItemCount());
        // APPLE matches all three: a question, an answer and a question, ignoring case.
        assertEquals(3, filter(adapter, "APPLE"));
        assertEquals(1, filter(adapter, "fruit"));
        adapter.setType(2);
        // With type 2 the question text is skipped, so only car's answer matches.
        assertEquals(1, filter(adapter, "apple"));
        adapter.setType(0);
        adapter.setNarrow(true);
        // Narrow-down hides the marked card even with an empty query.
        assertEquals(2, filter(adapter, ""));
        assertEquals(2, filter(adapter, "apple"));
    }

    // ---- helpers ----

    private File filesDir() {
        return RuntimeEnvironment.getApplication().getFilesDir();
    }

    private void write(String name, String content) throws Exception {
        // Written with the platform's default charset.
        Files.write(new File(filesDir(), name).toPath(), content.getBytes());
    }

    private FlashCardSetDetailActivity detail() {
        return mDetail.get();
    }

    /** Starts the app and taps the set with the title in the Home list. */
    private void open(String title) throws Exception {
        // Home reads the set files already in the files directory, including any written just
        // before.
        mHome = Robolectric.buildActivity(RootActivity.class).setup();
        row(mHome.get().findViewById(R.id.recyclerview), R.id.row_cardset_title, title).performClick();
        // The intent the Home row started, reused by reopen and setFile.
        mOpenIntent = shadowOf(mHome.get()).getNextStartedActivity();
        mDetail = Robolectric.buildActivity(FlashCardSetDetailActivity.class, mOpenIntent).setup();
        settle();
    }

    private void reopen() {
        // Destroys and rebuilds from the same intent, so what follows shows what was saved.
        mDetail.pause().stop().destroy();
        mDetail = Robolectric.buildActivity(FlashCardSetDetailActivity.class, mOpenIntent).setup();
        settle();
    }

    private File setFile() {
        return new File(filesDir(), mOpenIntent.getStringExtra("file_name"));
    }

    /** The questions of the open set's file, in file order. */
    private List<String> fileQues() throws Exception {
        List<String> lines = Files.readAllLines(setFile().toPath());
        List<String> ques = new ArrayList<>();
        // Skips the header line at index 0.
        for (String line : lines.subList(1, lines.size())) {
            ques.add(line.split("\t")[0]);
        }
        return ques;
    }

    private String fileLine(String que) throws Exception {
        for (String line : Files.readAllLines(setFile().toPath())) {
            // Matches only the whole first column, so "run" does not match a line starting
            // "running"; returns null when no line matches.
            if (line.startsWith(que + "\t")) {
                return line;
            }
        }
        return null;
    }

    private void addCard(String que, String ans) {
        EditCardActivity editor = started(EditCardActivity.class, detail().findViewById(R.id.fab_add));
        ((EditText) editor.findViewById(R.id.activity_edit_edittext_que)).setText(que);
        ((EditText) editor.findViewById(R.id.activity_edit_edittext_ans)).setText(ans);
        shadowOf(editor).clickMenuItem(R.id.action_done);
        giveBack(editor);
    }

    /** Clicks the view and builds the screen the detail screen started for a result. */
    private <T extends Activity> T started(Class<T> screen, View clicked) {
        clicked.performClick();
        return started(screen);
    }

    private <T extends Activity> T started(Class<T> screen, int menuId) {
        menu(menuId);
        return started(screen);
    }

    private <T extends Activity> T started(Class<T> screen) {
        mRequest = shadowOf(detail()).getNextStartedActivityForResult().intent;
        // Fails if the detail screen started a different screen than expected.
        assertEquals(screen.getName(), mRequest.getComponent().getClassName());
        return Robolectric.buildActivity(screen, mRequest).setup().get();
    }

    private void menu(int menuId) {
        ((Toolbar) detail().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(menuId, 0);
    }

    private void giveBack(Activity from) {
        // The child screen must have finished itself before its result is handed back.
        assertTrue(from.isFinishing());
        shadowOf(detail()).receiveResult(mRequest, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        settle();
    }

    private static void clickPositive() {
        // Idles first so the dialog is on screen before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void layout(View view) {
        // A fixed 1080 by 3000 size, so the RecyclerView creates child rows to inspect.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 3000);
    }

    private static View row(RecyclerView list, int textId, String text) {
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            // Searches only child views that exist; a row off the 3000 pixel area is not found and
            // raises AssertionError.
            if (text.equals(((TextView) child.findViewById(textId)).getText().toString())) {
                return child;
            }
        }
        throw new AssertionError("no row " + text);
    }

    private View row(String que) throws Exception {
        // Settles first, so pending filter results are in the list before it is searched.
        settle();
        return row(detail().findViewById(R.id.recyclerview), R.id.row_card_que, que);
    }

    /** The questions shown, in adapter order. */
    private List<String> shownQues() {
        RecyclerView list = detail().findViewById(R.id.recyclerview);
        layout(list);
        List<String> ques = new ArrayList<>();
        for (int p = 0; p < list.getAdapter().getItemCount(); p++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(p);
            // Positions without a bound holder are left out, so only laid-out rows are listed.
            if (holder != null) {
                ques.add(((TextView) holder.itemView.findViewById(R.id.row_card_que)).getText().toString());
            }
        }
        return ques;
    }

    private void assertShown(String... ques) throws Exception {
        settle();
        assertEquals(Arrays.asList(ques), shownQues());
    }

    /** Lets the card filter, which runs on a thread of its own, finish and show its result. */
    private static void settle() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Only the live, unquit looper of a thread named "Filter" is idled; the main looper
            // runs afterwards to publish the result.
            if ("Filter".equals(looper.getThread().getName()) && looper.getThread().isAlive() && !shadowOf(looper).hasQuit()) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int filter(RecyclerViewAdapterCard adapter, String query) {
        adapter.getFilter().filter(query);
        settle();
        // The count after the filtered result has been published.
        return adapter.getItemCount();
    }

    private static String ques(List<FlashCardManager.FlashCard> cards) {
        StringBuilder builder = new StringBuilder();
        for (FlashCardManager.FlashCard card : cards) {
            builder.append(card.que);
        }
        return builder.toString();
    }
}
