/*
 * Pins the set-file format the Home tab reads and writes: a header line of tab-separated key=value
 * pairs, then one card per line. FlashCardManager parses and saves whole sets,
 * FlashCardListManager reads headers alone for the list, and createNewFileName and
 * createNewDirName pick free names; write puts raw text into the app's files directory for each
 * case.
 */
package com.dalmevex.flashcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** The rules of the set files that the Home tab's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class SetFileTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File files = app.getFilesDir();

    @Test
    public void cardLinesOfOneTwoFourAndEightColumns() throws Exception {
        // After the header: one column, two columns, an empty line, a line of tabs only, four
        // columns, eight columns with id 7, and eight columns whose id is x.
        write("set.txt", "title=T", "word", "word\tmeaning", "", "\t\t", "q\tqs\ta\tas", "q\tqs\ta\tas\t7\t5\t4\t1", "q\tqs\ta\tas\tx\t5\t4\t1");
        FlashCardManager manager = new FlashCardManager(app);
        manager.readFileByString("set.txt", "");
        List<String> cards = new ArrayList<>();
        for (FlashCardManager.FlashCard card : manager.getFlashCardSet().getAllFlashCards()) {
            cards.add(card.getString(true));
        }
        // The empty and tabs-only lines are dropped; lines without a valid id get ids 8, 9, 10 and
        // 11 in file order, above the given 7, and their three numbers are zeroed, so the x line
        // loses its 5 4 1 while the id-7 line keeps them.
        assertEquals(List.of("word\t\t\t\t8\t0\t0\t0", "word\t\tmeaning\t\t9\t0\t0\t0", "q\tqs\ta\tas\t10\t0\t0\t0",
                "q\tqs\ta\tas\t7\t5\t4\t1", "q\tqs\ta\tas\t11\t0\t0\t0"), cards);
    }

    @Test
    public void headerKeysAreKeptInTheirOrderAndUnknownOnesDropped() throws Exception {
        write("set.txt", "is_random=1\tfoo=bar\tdetail=a=b\ttitle=Verbs\tis_archived=1\ttype=2", "go\tiku");
        FlashCardManager manager = new FlashCardManager(app);
        manager.readFileByString("set.txt", "");
        // Only the first '=' separates key from value.
        assertEquals("a=b", manager.getFlashCardSet().getKey("detail"));
        manager.saveFile(false);
        String header = Files.readAllLines(new File(files, "set.txt").toPath()).get(0);
        // A save writes the header in a fixed key order rather than the file's, fills defaults
        // such as set_id=0, version=0 and test_amount=10, and drops the unknown key foo.
        assertTrue(header, header.startsWith("set_id=0\ttitle=Verbs\tuser_id=0\ttype=2\t"));
        assertTrue(header, header.contains("\tdetail=a=b\tversion=0\tis_random=1\ttest_amount=10\tis_archived=1\t"));
        assertTrue(header, !header.contains("foo"));

        FlashCardListManager list = new FlashCardListManager(app, true, false);
        FlashCardListManager.FlashCardAbstract set = list.getAbstractFromFile(new File(files, "set.txt"));
        assertEquals(List.of("Verbs", "a=b", "2", "true"), List.of(set.getTitle(), set.getDetail(), "" + set.getType(), "" + set.isArchived()));
        // Counts this process's open descriptors; fifty more header reads must raise the count by
        // fewer than 10.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 50; i++) list.getAbstractFromFile(new File(files, "set.txt"));
        assertTrue(new File("/proc/self/fd").list().length < open + 10); // each header's file is closed
        write("detail_only.txt", "detail=d");
        // A header without a title falls back to the no_title string.
        assertEquals(app.getString(R.string.no_title), list.getAbstractFromFile(new File(files, "detail_only.txt")).getTitle());
        write("no_header.txt", "go\tiku");
        // A first line with no key=value pair is not a header, so no abstract is returned.
        assertNull(list.getAbstractFromFile(new File(files, "no_header.txt")));
    }

    @Test
    public void newNamesSkipTheTakenOnes() throws Exception {
        // Fourteen digits of yyyyMMddHHmmss, then a five-digit counter starting at 00000.
        assertTrue(FlashCardListManager.createNewFileName(app, files).matches("\\d{14}00000\\.txt"));
        long now = System.currentTimeMillis();
        // This second and the next are both filled, so the names are taken whichever second the
        // call lands in; counters 00000 to 00002 are used for files and bundle folders.
        for (long time : new long[]{now, now + 1000}) {
            String date = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(new Date(time));
            for (int i = 0; i < 3; i++) {
                write(date + "0000" + i + ".txt", "title=T");
                new File(files, FlashCardListManager.FILE_NAME_DIR + date + "0000" + i).mkdir();
            }
        }
        // The next free counter is 00003.
        assertTrue(FlashCardListManager.createNewFileName(app, files).endsWith("00003.txt"));
        assertTrue(FlashCardListManager.createNewDirName(app).matches("bundle_dir_\\d{14}00003"));
    }

    @Test
    public void aBackgroundSaveThatFailsIsReported() throws Exception {
        write("set.txt", "title=T", "go\tiku");
        FlashCardManager manager = new FlashCardManager(app);
        manager.readFileByString("set.txt", "");
        new File(files, "tmp").mkdir(); // the temporary file can't be written
        // Marks the set as edited so the background save has work to do.
        manager.isNeedOverwrite = true;
        manager.saveFileAsync(false);
        // Polls up to 200 times 10 ms apart, idling so the main thread can show the toast; the
        // loop stops once the flag clears.
        for (int i = 0; i < 200 && manager.isNeedOverwrite; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The flag is cleared even though the save failed, and the toast names the tmp path.
        assertFalse(manager.isNeedOverwrite);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("tmp"));
    }

    private void write(String name, String... lines) throws Exception {
        // Replaces the file; lines are joined with \n and end with one.
        try (FileWriter writer = new FileWriter(new File(files, name))) {
            writer.write(String.join("\n", lines) + "\n");
        }
    }
}
