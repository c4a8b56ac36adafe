/*
 * Drives the sharing screens against a running server, tapping the same sheets, dialogs and menu
 * items a user would and waiting through JobSteps for the background replies. Each test instance
 * gets a random user id and token; uploads carry the token in their titles, so a search for it
 * finds only that test's sets on the shared server. upload and uploadBundle post through
 * UploadAsyncTask and then wipe the local files, leaving the sets only on the server, so the
 * download and search tests start from an empty Home. Activities started by another activity are
 * rebuilt from the intents Robolectric records.
 */
package com.dalmevex.flashcard;

import static com.dalmevex.flashcard.JobSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dalmevex.flashcard.web.UploadAsyncTask;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.UUID;

/**
 * Sharing against the replacement server: upload, search, preview, download, delete own upload,
 * report/share and the share link.
 */
@RunWith(RobolectricTestRunner.class)
public class SharingTest {
    /**
     * Eight characters of a random UUID keep user ids apart between tests.
     */
    private final String user = "u" + UUID.randomUUID().toString().substring(0, 8);
    /**
     * Put into every title so a search for it matches only this test's uploads.
     */
    private final String token = "t" + UUID.randomUUID().toString().substring(0, 8);
    private Context app;

    @Before
    public void setUp() throws Exception {
        app = userOnServer(user);
    }

    @Test
    public void uploadingASetFromTheHomeSheetMarksItAndOpensItsPreview() throws Exception {
        // A plain set at the top level, marked is_uploadable=u as writeSet writes it.
        File set = writeSet(app.getFilesDir(), "20260101000000000001.txt", "en", token + " fruits", "#fruit", "apple\t\tringo\t", "pear\t\tnashi\t");
        RootActivity root = Robolectric.buildActivity(RootActivity.class).setup().get();
        RecyclerView list = root.findViewById(R.id.recyclerview);
        assertEquals(List.of(token + " fruits"), titles(list));
        // The long-press opens the set's bottom sheet.
        list.getChildAt(0).performLongClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.bottom_sheet_upload).performClick();
        idle();
        // Confirms the upload dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the server replies, the app opens the new upload's preview.
        Intent intent = awaitStarted(root);

        assertEquals(DownloadPreviewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(token + " fruits", intent.getStringExtra("search_title"));
        assertTrue(intent.getBooleanExtra("search_is_your_uploaded", false));
        // The local header is marked a once uploaded.
        assertTrue(read(set).contains("is_uploadable=a"));
        DownloadPreviewActivity preview = Robolectric.buildActivity(DownloadPreviewActivity.class, intent).setup().get();
        RecyclerView cards = preview.findViewById(R.id.activity_preview_recycler_view);
        await(() -> cards.getAdapter().getItemCount() == 2);
        // The preview offers delete on the user's own upload; the download test sees it hidden for
        // another user.
        assertEquals(View.VISIBLE, preview.findViewById(R.id.activity_preview_btn_delete).getVisibility());
    }

    @Test
    public void uploadingABundleFromTheBundleScreenShowsItsSetTitles() throws Exception {
        // Two sets, Colours and Numbers, with one card each.
        String dir = writeBundle(token + " box", "Colours", "red\t\trot\t", "Numbers", "one\t\teins\t");
        BundleDetailActivity screen = Robolectric.buildActivity(BundleDetailActivity.class,
                new Intent(app, BundleDetailActivity.class).putExtra("dir_name", dir)).setup().get();
        // The bundle is uploaded from its own screen's menu, reached by its folder name.
        shadowOf(screen).clickMenuItem(R.id.action_upload);
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent intent = awaitStarted(screen);

        assertTrue(intent.getBooleanExtra("search_is_bundled", false));
        // The bundle's abs header is the file marked, not its sets.
        assertTrue(read(new File(new File(app.getFilesDir(), dir), "abs")).contains("is_uploadable=a"));
        DownloadPreviewActivity preview = Robolectric.buildActivity(DownloadPreviewActivity.class, intent).setup().get();
        ListView titles = preview.findViewById(R.id.activity_preview_list_view);
        await(() -> titles.getAdapter().getCount() == 2);
        // Numbers comes before Colours, the reverse of their file names' order, as in a packed
        // bundle.
        assertEquals(List.of("Numbers", "Colours"), List.of(titles.getAdapter().getItem(0), titles.getAdapter().getItem(1)));
        // One card from each set.
        assertEquals(2, ((RecyclerView) preview.findViewById(R.id.activity_preview_recycler_view)).getAdapter().getItemCount());
    }

    @Test
    public void searchTabListsSearchesFiltersByLanguageAndRefreshes() throws Exception {
        upload("en", token + " english", "dog\t\tinu\t");
        upload("ja", token + " japanese", "neko\t\tcat\t");
        RootActivity root = Robolectric.buildActivity(RootActivity.class).setup().get();
        RecyclerView list = openSearchTab(root);
        // The default language filter lists the English upload only.
        await(() -> titles(list).contains(token + " english"));
        assertFalse(titles(list).contains(token + " japanese"));

        // setQuery with submit true runs the search.
        search(root, token);
        await(() -> titles(list).size() == 1);

        ((Toolbar) root.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_filter, 0);
        idle();
        AlertDialog filter = ShadowAlertDialog.getLatestAlertDialog();
        // Adding the second language to the filter lets both uploads match.
        shadowOf(filter).clickOnItem(7); // ja
        filter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> titles(list).size() == 2);

        upload("en", token + " later", "cow\t\tushi\t");
        // Refreshing picks up the upload made after the list loaded.
        swipeToRefresh(root.findViewById(R.id.swipe_refresh_layout));
        await(() -> titles(list).size() == 3);

        upload("en", token + " salt", "shio\t\tsalt\t");
        upload("en", token + " salt&pepper", "kosho\t\tpepper\t");
        search(root, token + " salt&pepper");
        // Only salt&pepper may match: a query cut off at the & would also match the salt set.
        await(() -> titles(list).equals(List.of(token + " salt&pepper")));
    }

    @Test
    public void downloadingASetAndABundleFromTheSearchAddsThemToHome() throws Exception {
        upload("en", token + " animals", "dog\t\tinu\t");
        uploadBundle(token + " kit", "Tools", "saw\t\tnoko\t");
        // The user id changes after uploading, so the downloads below come from another user's
        // sets.
        app.getSharedPreferences("pref", 0).edit().putString(RootActivity.KEY_USER_ID_PREF, user + "b").commit();
        RootActivity root = Robolectric.buildActivity(RootActivity.class).setup().get();
        RecyclerView list = openSearchTab(root);
        search(root, token);
        await(() -> titles(list).size() == 2);
        for (int i = 0; i < 2; i++) {
            // Opens each result's preview in turn.
            list.getChildAt(i).performClick();
            DownloadPreviewActivity preview = Robolectric.buildActivity(DownloadPreviewActivity.class, awaitStarted(root)).setup().get();
            assertEquals(View.GONE, preview.findViewById(R.id.activity_preview_btn_delete).getVisibility());
            preview.findViewById(R.id.activity_preview_btn_download).performClick();
            // Waits for the success toast, then resets it so the next round waits for a new one.
            await(() -> app.getString(R.string.result_download_success).equals(ShadowToast.getTextOfLatestToast()));
            ShadowToast.reset();
        }

        ((BottomNavigationView) root.findViewById(R.id.nav_view)).setSelectedItemId(R.id.nav_home);
        idle();
        RecyclerView home = root.findViewById(R.id.recyclerview);
        // Both downloads reach Home, the bundle listed before the set.
        assertEquals(List.of(token + " kit", token + " animals"), titles(home));
        // The downloaded bundle folder holds the Tools set.
        File bundleDir = app.getFilesDir().listFiles((d, n) -> n.startsWith("bundle_dir_"))[0];
        FlashCardListManager inBundle = new FlashCardListManager(app, false, false);
        inBundle.loadListFromStorage(bundleDir);
        assertEquals("Tools", inBundle.mFlashCardAbstracts.get(0).getTitle());
    }

    @Test
    public void deletingOwnUploadRemovesItFromServerAndList() throws Exception {
        upload("en", token + " mine", "dog\t\tinu\t");
        RootActivity root = Robolectric.buildActivity(RootActivity.class).setup().get();
        RecyclerView list = openSearchTab(root);
        search(root, token);
        await(() -> titles(list).size() == 1);
        list.getChildAt(0).performClick();
        Intent intent = awaitStarted(root);
        DownloadPreviewActivity preview = Robolectric.buildActivity(DownloadPreviewActivity.class, intent).setup().get();
        preview.findViewById(R.id.activity_preview_btn_delete).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the delete finishes the preview once the server answers.
        await(preview::isFinishing);
        // Robolectric does not pass results between activities by itself, so the preview's result
        // is handed to RootActivity, which drops the row.
        shadowOf(root).receiveResult(intent, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
        idle();
        assertEquals(0, titles(list).size());

        // A fresh search that has finished refreshing still lists nothing, so the set is gone from
        // the server.
        search(root, token);
        await(() -> !root.<SwipeRefreshLayout>findViewById(R.id.swipe_refresh_layout).isRefreshing());
        assertEquals(0, titles(list).size());
    }

    @Test
    public void previewReportAndShareSendTheirIntents() throws Exception {
        String setId = upload("en", token + " shared", "dog\t\tinu\t");
        // Built by hand with the extras a search row would send.
        Intent intent = new Intent(app, DownloadPreviewActivity.class).putExtra("search_set_id", Integer.parseInt(setId))
                .putExtra("search_title", token + " shared").putExtra("search_url", "files/" + setId + ".txt");
        DownloadPreviewActivity preview = Robolectric.buildActivity(DownloadPreviewActivity.class, intent).setup().get();

        shadowOf(preview).clickMenuItem(R.id.action_report);
        // Report starts a SENDTO intent whose text begins with the set id.
        Intent report = shadowOf(preview).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, report.getAction());
        assertTrue(report.getStringExtra(Intent.EXTRA_TEXT).startsWith("set_id=" + setId));

        shadowOf(preview).clickMenuItem(R.id.action_share);
        // Share starts a chooser, and the SEND intent sits inside it as EXTRA_INTENT.
        Intent share = shadowOf(preview).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/app/en/share.html?set_id=" + setId));
    }

    @Test
    public void aShareLinkOpensThatSetsPreview() throws Exception {
        String setId = upload("en", token + " linked", "dog\t\tinu\t");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://cards.example/app/en/share.html?set_id=" + setId));
        // The share link resolves to AppLinkActivity through the manifest.
        assertEquals(AppLinkActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        AppLinkActivity linkActivity = Robolectric.buildActivity(AppLinkActivity.class, link).setup().get();
        // The link screen hands off to RootActivity and finishes.
        Intent rootIntent = awaitStarted(linkActivity);
        assertTrue(linkActivity.isFinishing());
        ActivityController<RootActivity> rootController = Robolectric.buildActivity(RootActivity.class, rootIntent).setup();
        // RootActivity starts the preview for the linked set.
        Intent previewIntent = shadowOf(rootController.get()).getNextStartedActivity();
        assertEquals(DownloadPreviewActivity.class.getName(), previewIntent.getComponent().getClassName());
        rootController.recreate(); // a rotation or a theme change does not open the preview again
        assertNull(shadowOf(rootController.get()).getNextStartedActivity());
        // The set id from the link's query reaches the preview as an int.
        assertEquals(Integer.parseInt(setId), previewIntent.getIntExtra("search_set_id", 0));
        DownloadPreviewActivity preview = Robolectric.buildActivity(DownloadPreviewActivity.class, previewIntent).setup().get();
        assertEquals(token + " linked", ((Toolbar) preview.findViewById(R.id.toolbar)).getTitle());
        RecyclerView cards = preview.findViewById(R.id.activity_preview_recycler_view);
        await(() -> cards.getAdapter().getItemCount() == 1);

        Intent noSetId = new Intent(Intent.ACTION_VIEW, Uri.parse("https://cards.example/app/en/share.html?set_id="));
        // A link with an empty set_id only finishes the link screen.
        assertTrue(Robolectric.buildActivity(AppLinkActivity.class, noSetId).setup().get().isFinishing());
    }

    // ---- helpers ----

    private File writeSet(File dir, String name, String lang, String title, String detail, String... cards) throws Exception {
        // The header carries this test's user id, type 0, the given language and detail, and
        // is_uploadable=u; each card goes on its own line.
        StringBuilder text = new StringBuilder("title=" + title + "\tuser_id=" + user + "\ttype=0\tlang=" + lang
                + "\tdetail=" + detail + "\tis_uploadable=u\n");
        for (String card : cards) {
            text.append(card).append('\n');
        }
        return write(dir, name, text.toString());
    }

    /** A bundle folder: its abs header, then pairs of set title and card. */
    private String writeBundle(String title, String... setsAndCards) throws Exception {
        // A fixed folder name, so each test holds one bundle at a time; runUpload clears it after
        // an upload.
        String dir = "bundle_dir_2026010100000000001";
        File folder = new File(app.getFilesDir(), dir);
        folder.mkdir();
        // abs is written as a header with no cards.
        writeSet(folder, "abs", "en", title, "#box");
        for (int i = 0; i < setsAndCards.length; i += 2) {
            // i steps by 2, so the set file names end in 0, 2 and so on.
            writeSet(folder, "2026010100000000001" + i + ".txt", "en", setsAndCards[i], "", setsAndCards[i + 1]);
        }
        return dir;
    }

    /** Uploads through the app's UploadAsyncTask and returns the new set id. */
    private String upload(String lang, String title, String... cards) throws Exception {
        // A fixed name is reused because runUpload clears the folder after each upload.
        writeSet(app.getFilesDir(), "20260101000000000009.txt", lang, title, "", cards);
        return runUpload("20260101000000000009.txt", "");
    }

    private String uploadBundle(String title, String setTitle, String card) throws Exception {
        return runUpload("abs", writeBundle(title, setTitle, card));
    }

    private String runUpload(String name, String dir) throws Exception {
        String[] reply = new String[1];
        UploadAsyncTask task = new UploadAsyncTask(app);
        task.setListener(result -> reply[0] = result);
        // An empty dir name means the file sits at the top of the files directory.
        task.execute(name, dir);
        await(() -> reply[0] != null);
        // The reply is the new set id, so it must be a number.
        assertTrue(reply[0], FlashCardManager.isNumber(reply[0]));
        clear(app.getFilesDir()); // only the server keeps it
        return reply[0];
    }

    private static RecyclerView openSearchTab(RootActivity root) {
        ((BottomNavigationView) root.findViewById(R.id.nav_view)).setSelectedItemId(R.id.nav_search);
        idle();
        return root.findViewById(R.id.recyclerview);
    }

    private static void search(RootActivity root, String text) {
        Toolbar toolbar = root.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery(text, true);
    }

    private static void clear(File dir) {
        for (File file : dir.listFiles()) {
            if (file.isDirectory()) {
                // Recurses before deleting, since File.delete removes only empty folders.
                clear(file);
            }
            file.delete();
        }
    }

    private static List<String> titles(RecyclerView list) {
        // Reads each row's title text through JobSteps.rows.
        return rows(list, R.id.row_cardset_title);
    }
}
