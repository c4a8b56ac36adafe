/*
 * Checks the sharing parsers directly, without a server: search and preview replies split on SEP,
 * a bundle folder packed into one upload file, and downloaded files unpacked into local sets and
 * bundle folders. setUp stores the user id "me" so the tests can see it replace the owner id when
 * a download becomes local. File reads and writes go through JobSteps.
 */
package com.dalmevex.flashcard;

import static com.dalmevex.flashcard.JobSteps.read;
import static com.dalmevex.flashcard.JobSteps.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.dalmevex.flashcard.ui.RecyclerViewAdapterPreview;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The parsing rules the sharing jobs rest on: search and preview replies, bundle files up and down. */
@RunWith(RobolectricTestRunner.class)
public class SharingRulesTest {
    /**
     * Separates records in replies and the parts of a bundle file, where it sits on its own line.
     */
    private static final String SEP = "=---===---=";
    private Context app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // commit writes the id before the test body runs.
        app.getSharedPreferences("pref", 0).edit().putString(RootActivity.KEY_USER_ID_PREF, "me").commit();
    }

    @Test
    public void searchRepliesKeepOnlyWholeRecordsWithANumericId() {
        FlashCardListManager list = new FlashCardListManager(app, false, false);
        // This entry is gone after the load, so a reply replaces the list.
        list.mFlashCardAbstracts.add(new FlashCardListManager.FlashCardAbstract("earlier"));
        // Four records: 12 has ten fields, x has a non-numeric id, 13 has only nine fields and 14
        // has ten; only 12 and 14 survive.
        list.loadListFromHttpResult("12\tVerbs\tUnit 3\tfiles/12.txt\t5\tgo\tiku\t20\t1\t0" + SEP
                + "x\tNo id\t\tfiles/x.txt\t0\tq\ta\t1\t0\t0" + SEP
                + "13\tShort\t\tfiles/13.txt\t0\tq\ta\t1\t0" + SEP
                + "14\tBox\t#b\tfiles/14.txt\t0\tq\ta\t3\t0\t9");

        assertEquals(2, list.mFlashCardAbstracts.size());
        FlashCardListManager.FlashCardAbstract set = list.mFlashCardAbstracts.get(0), box = list.mFlashCardAbstracts.get(1);
        assertEquals("Verbs", set.getTitle());
        assertEquals("Unit 3", set.getDetail());
        // Search data is id, url, question, answer, then the eighth and fifth fields, 20 and 5.
        assertArrayEquals(new String[]{"12", "files/12.txt", "go", "iku", "20", "5"}, set.getSearchData());
        // 12 has 1 in its ninth field and counts as an own upload; 14 has 0 there and 9 in its
        // tenth field, which makes it a bundle.
        assertTrue(set.isYourUploaded());
        assertFalse(set.isBundleDir());
        assertEquals("Box", box.getTitle());
        assertTrue(box.isBundleDir());
        assertFalse(box.isYourUploaded());
    }

    @Test
    public void previewRepliesGiveTypedCardsAndABundlesTitles() {
        FlashCardManager manager = new FlashCardManager(app);
        // After the header each card is type, question, sub, answer, sub; the record whose type is
        // x is dropped.
        String[] none = manager.readFromPreviewHttpResult("title=T\ttype=0" + SEP + "0\tdog\tpet\tinu\tdoggy" + SEP
                + "x\tbad\t\tcard\t" + SEP + "1\tcat\t\tneko\t", false);
        // A reply read as a plain set gives no titles.
        assertEquals(0, none.length);
        List<FlashCardManager.FlashCard> cards = manager.getFlashCardSet().getAllFlashCards();
        assertEquals(2, cards.size());
        FlashCardManager.FlashCard dog = cards.get(0);
        assertEquals(List.of("dog", "pet", "inu", "doggy"), List.of(dog.que, dog.que_sub, dog.ans, dog.ans_sub));
        assertEquals(List.of(0, 1), List.of(dog.type, cards.get(1).type));
        // Kept cards are numbered from 1 in reply order.
        assertEquals(List.of(1, 2), List.of(dog.id, cards.get(1).id));
        RootActivity screen = Robolectric.buildActivity(RootActivity.class).setup().get();
        RecyclerViewAdapterPreview adapter = new RecyclerViewAdapterPreview(screen, false);
        adapter.setCards(new ArrayList<>(cards));
        RecyclerViewAdapterPreview.ViewHolder row = adapter.onCreateViewHolder(new FrameLayout(screen), 0);
        // Binding the type-1 card and then the type-0 card into one holder checks that a reused
        // row hides the image again.
        adapter.onBindViewHolder(row, 1); // the image card, then the text card in the same row
        adapter.onBindViewHolder(row, 0);
        assertEquals(View.GONE, row.itemView.findViewById(R.id.card_view_image).getVisibility());

        // For a bundle the second part lists the set titles and the third holds the cards.
        String[] titles = manager.readFromPreviewHttpResult("title=B\ttype=9" + SEP + "Colours\tNumbers" + SEP + "0\tred\t\trot\t", true);
        assertArrayEquals(new String[]{"Colours", "Numbers"}, titles);
        assertEquals("red", manager.getFlashCardSet().getAllFlashCards().get(0).que);
        // The earlier preview's two cards are gone, so each read replaces the set.
        assertEquals(1, manager.getFlashCardSet().getCardAmount());
    }

    @Test
    public void aBundleFileHoldsItsHeaderAndEverySetAndDownloadsBackIntoANewBundle() throws Exception {
        File dir = new File(app.getFilesDir(), "bundle_dir_2026010100000000001");
        dir.mkdir();
        write(dir, "abs", "title=Box\tuser_id=owner\ttype=0\tdetail=#b\tis_uploadable=u\n");
        String colours = "title=Colours\tuser_id=owner\tis_uploadable=u\tis_random=1\nred\t\trot\t\t1\t4\t3\t1\n";
        String numbers = "title=Numbers\tuser_id=owner\tis_archived=1\none\t\teins\t\n";
        write(dir, "20260101000000000001.txt", colours);
        write(dir, "20260101000000000002.txt", numbers);
        FlashCardManager set = new FlashCardManager(app);
        set.readFileByString("20260101000000000001.txt", dir.getName());
        // Only a bundle's abs header packs into a bundle file; a plain set inside the folder gives
        // null.
        assertNull(set.convertFiles2BundleFile());

        FlashCardManager abs = new FlashCardManager(app);
        abs.readFileByString("abs", dir.getName());
        File bundleFile = abs.convertFiles2BundleFile();
        // Splits on SEP on its own line; limit -1 keeps the empty part after the last separator.
        String[] parts = read(bundleFile).split("\n" + SEP + "\n", -1);
        // The header's type becomes 9 although abs said 0.
        assertTrue(parts[0].contains("title=Box") && parts[0].contains("type=9"));
        // Each set is copied verbatim less its last newline, the higher file name first, followed
        // by an empty tail.
        assertEquals(List.of(numbers, colours, ""), List.of(parts[1] + "\n", parts[2] + "\n", parts[3]));

        File downloaded = new File(app.getFilesDir(), "20260101000000000009.txt");
        // Moved to the top folder, where a download lands.
        bundleFile.renameTo(downloaded);
        // 42 is the set id given to the download; true unpacks it as a bundle.
        new FlashCardManager(app).convertDownloadedFile2FlashCardset(downloaded, "42", true);
        assertFalse(downloaded.exists());
        // Exactly one new bundle folder appears besides the source.
        File[] dirs = app.getFilesDir().listFiles((d, name) -> name.startsWith("bundle_dir_") && !name.equals(dir.getName()));
        assertEquals(1, dirs.length);
        assertEquals(3, dirs[0].list().length); // abs and the two sets
        String header = read(new File(dirs[0], "abs"));
        // The owner's id is replaced by this device's user id "me".
        assertTrue(header, header.contains("set_id=42") && header.contains("title=Box") && header.contains("user_id=me"));
        FlashCardListManager sets = new FlashCardListManager(app, true, true);
        sets.loadListFromStorage(dirs[0]);
        List<String> titles = new ArrayList<>();
        for (FlashCardListManager.FlashCardAbstract a : sets.mFlashCardAbstracts) {
            titles.add(a.getTitle());
            String text = read(new File(dirs[0], a.getFileName()));
            // Each set unpacks as downloaded (is_uploadable=d), unarchived, and with its three
            // numbers zeroed, Colours' 4 3 1 included.
            assertTrue(text, text.contains("is_uploadable=d") && text.contains("is_archived=0") && text.contains("\t0\t0\t0\n"));
        }
        assertEquals(List.of("Numbers", "Colours"), titles); // the order of the bundle uploaded
    }

    @Test
    public void aDownloadedSetBecomesALocalSetWithItsIdAndNoProgress() throws Exception {
        File downloaded = write(app.getFilesDir(), "20260101000000000009.txt",
                "title=Words\tuser_id=owner\tis_uploadable=u\tis_random=1\nq\t\ta\t\t3\t5\t4\t1\n");
        // false unpacks the download as one set with id 7.
        new FlashCardManager(app).convertDownloadedFile2FlashCardset(downloaded, "7", false);

        assertFalse(downloaded.exists());
        File[] files = app.getFilesDir().listFiles((d, name) -> name.endsWith(".txt"));
        assertEquals(1, files.length);
        String text = read(files[0]);
        // The header starts with the new id and this user's id; is_random is reset, and the card
        // keeps id 3 while its 5 4 1 become zeros.
        assertTrue(text, text.startsWith("set_id=7\ttitle=Words\tuser_id=me\t"));
        assertTrue(text, text.contains("is_random=0") && text.contains("is_uploadable=d") && text.endsWith("q\t\ta\t\t3\t0\t0\t0\n"));
    }
}
