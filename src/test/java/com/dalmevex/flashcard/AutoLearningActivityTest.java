/*
 * Drives the auto-learning screen end to end under Robolectric. Each test writes a three-card set
 * and has the app's manager read it. It then creates AutoLearningService, registers the service's
 * binder for bind calls and opens AutoLearningActivity to press its buttons. Four shadows act as
 * the system's session service: transport controls go to the session's callback stub, session
 * metadata is copied to every recorded controller, and each file given to the player is recorded
 * as base64. The media-info provider set in setUp records the card/part announced at each file,
 * and waitForPlays and idleSeconds advance the looper until those records reach an expected count.
 */
package com.dalmevex.flashcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.media.MediaBrowserServiceCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

/**
 * Auto-learning: a set read aloud through the replacement TTS server. The run plays
 * the host's part Robolectric leaves out: it creates and binds AutoLearningService, routes the media
 * controllers' transport controls to the service's session and the session's metadata back to the
 * controllers (the system's session service), and gives ShadowMediaPlayer media info.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AutoLearningActivityTest.RoutedController.class, AutoLearningActivityTest.RoutedSession.class,
        AutoLearningActivityTest.RoutedControls.class, AutoLearningActivityTest.HeardPlayer.class})
public class AutoLearningActivityTest {
    // File name in the app's files directory; it is also the suffix of the bookmark preference key
    // checked in the shuffle test.
    private static final String SET = "set.txt";
    private static final String[] EN = {"The weather is very nice today", "I would like a cup of coffee", "Where is the train station"};
    private static final String[] DE = {"Das Wetter ist heute sehr schön", "Ich möchte eine Tasse Kaffee", "Wo ist der Bahnhof"};
    private static final int HIGHLIGHT = 0xFF212121; // ?attr/primary_text of AppTheme

    private Application app;
    /** The card/part the session announced when each file was handed to the player ("-": none yet). */
    private final List<String> played = new ArrayList<>();
    /** The files handed to the player, as base64. */
    private final List<String> heard = HeardPlayer.sHeard;
    // Assigned by open(); tests take queue items from it and destroy it.
    private ServiceController<AutoLearningService> service;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        app = RuntimeEnvironment.getApplication();
        // The shadows keep their state in static fields that outlive a test method. They are reset
        // here, and clearing heard empties HeardPlayer.sHeard, since both names refer to the same
        // list.
        RoutedController.sControllers.clear();
        RoutedSession.sMetadata = null;
        heard.clear();
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            // Records the last metadata the session set before this file was loaded; part() turns
            // null into "-".
            played.add(part(RoutedSession.sMetadata));
            // Long enough that the list's smooth scroll (its frames move the clock on) ends within a part.
            return new ShadowMediaPlayer.MediaInfo(3000, 0);
        });
    }

    @Test
    public void playsTheSetAloudAndSkipsPausesAndResumes() throws Exception {
        ActivityController<AutoLearningActivity> controller = open("");
        AutoLearningActivity activity = controller.get();
        activity.findViewById(R.id.activity_auto_btn_play).performClick();
        waitForPlays(4);
        // Four files: the first is handed over before any metadata was set, hence "-", and then
        // come 0/2, 1/0 and 1/2. By default each card plays only its question (part 0) and answer
        // (part 2), never parts 1 and 3.
        assertEquals(Arrays.asList("-", "0/2", "1/0", "1/2"), played);
        assertEquals(Arrays.asList(tts(EN[0], "en-US", 1), tts(DE[0], "de-DE", 1), tts(EN[1], "en-US", 1),
                tts(DE[1], "de-DE", 1)), heard);
        assertEquals("1/2", highlighted(activity));

        activity.findViewById(R.id.activity_auto_btn_skip_next).performClick();
        waitForPlays(5);
        assertEquals("2/0", played.get(4));
        assertEquals("2/0", highlighted(activity));

        activity.findViewById(R.id.activity_auto_btn_play).performClick(); // now the pause button
        // Eight seconds of looper time while paused is more than two 3000 ms parts, yet no file is
        // handed over, so the count stays at five.
        idleSeconds(8);
        assertEquals(5, played.size());
        // Skipping back while paused and then playing starts the previous card at its question:
        // from card 2 this gives 1/0, not 1/2.
        activity.findViewById(R.id.activity_auto_btn_skip_prev).performClick();
        activity.findViewById(R.id.activity_auto_btn_play).performClick();
        waitForPlays(6);
        assertEquals("1/0", played.get(5));
        assertEquals(tts(EN[1], "en-US", 1), heard.get(5));

        // A controller picks the fifth published queue item: the third card's question.
        activity.mMediaController.getTransportControls().skipToQueueItem(service.get().queueItems.get(4).getQueueId());
        waitForPlays(7);
        assertEquals("2/0", played.get(6));
        // The second stop reaches a session that is already stopped; idling afterwards runs
        // whatever either call posted.
        activity.mMediaController.getTransportControls().stop();
        activity.mMediaController.getTransportControls().stop();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void menuLanguageRepetitionAndSpeedAreSavedAndRequested() throws Exception {
        AutoLearningActivity activity = open("").get();
        choose(activity, R.id.action_language, 2, 4); // Answer -> French
        choose(activity, R.id.action_repetition, 0, 0); // Question -> 0
        choose(activity, R.id.action_speed, 2, 0); // Answer -> 1.6x
        // Each choice is written into the set's first line as a tab-separated key=value pair, the
        // same form open() writes; choose() waits for the save before this read.
        String header = Files.readAllLines(new File(app.getFilesDir(), SET).toPath()).get(0);
        assertTrue(header, header.contains("lang_ans_fixed=fr"));
        assertTrue(header, header.contains("lang_que_repetition=0"));
        assertTrue(header, header.contains("speaking_rate_100_ans=160"));

        activity.findViewById(R.id.activity_auto_btn_play).performClick();
        waitForPlays(2);
        // With the question repetition at 0 only answers play: card 0's answer before any
        // metadata, then card 1's answer.
        assertEquals(Arrays.asList("-", "1/2"), played);
        assertEquals(Arrays.asList(tts(DE[0], "fr-FR", 1.6), tts(DE[1], "fr-FR", 1.6)), heard);

        // Auto identification empties the fixed language: the estimated one (de) is requested again.
        activity.findViewById(R.id.activity_auto_btn_play).performClick();
        choose(activity, R.id.action_language, 2, 16);
        // Resuming plays card 1's answer again, now with the estimated de-DE but still at the
        // saved 1.6 rate.
        activity.findViewById(R.id.activity_auto_btn_play).performClick();
        waitForPlays(3);
        assertEquals(tts(DE[1], "de-DE", 1.6), heard.get(2));
    }

    @Test
    public void repetitionsGiveTheOrderOfPartsAndTheEndStopsAtTheFirstCard() throws Exception {
        // Each key is added to the header after type=0 with a leading tab.
        AutoLearningActivity activity = open("\tlang_que_repetition=2\tlang_que_sub_repetition=1"
                + "\tlang_ans_repetition=0\tlang_ans_sub_repetition=9").get();
        tapRow(activity, 1);
        activity.findViewById(R.id.activity_auto_btn_play).performClick();
        // Seven files per card (2 + 1 + 0 + 4), for card 1 and card 2 only.
        waitForPlays(2 * 7);
        // que twice, que_sub once, ans never, ans_sub capped at 4; from the tapped card to the end.
        assertEquals(Arrays.asList("1/0", "1/0", "1/1", "1/3", "1/3", "1/3", "1/3",
                "2/0", "2/0", "2/1", "2/3", "2/3", "2/3", "2/3"), played);
        idleSeconds(8);
        assertEquals(14, played.size());
        // After the last card the set does not loop: no file follows, and the highlight goes back
        // to card 0's question.
        assertEquals("0/0", highlighted(activity));
    }

    @Test
    public void repeatAllLoopsTheSetAndRepeatOneTheCard() throws Exception {
        AutoLearningActivity activity = open("").get();
        View repeat = activity.findViewById(R.id.activity_auto_btn_repeat);
        repeat.performClick(); // off -> all
        tapRow(activity, 2);
        activity.findViewById(R.id.activity_auto_btn_play).performClick();
        waitForPlays(4);
        // With repeat all, play wraps from the tapped last card back to card 0.
        assertEquals(Arrays.asList("2/0", "2/2", "0/0", "0/2"), played);

        repeat.performClick(); // all -> one: the card just finished again
        waitForPlays(7);
        assertEquals(Arrays.asList("0/0", "0/2", "0/0"), played.subList(4, 7));
        tapRow(activity, 2); // the last card too
        // Tapping a row while repeat one is on moves the loop to that card; two passes give the
        // four entries 2/0, 2/2, 2/0, 2/2.
        waitForPlays(11);
        assertEquals(Arrays.asList("2/0", "2/2", "2/0", "2/2"), played.subList(7, 11));

        repeat.performClick(); // one -> off: stops at the end, back on the first card
        idleSeconds(8);
        assertEquals(11, played.size());
        assertEquals("0/0", highlighted(activity));
    }

    @Test
    public void shufflePlaysTheShownOrderAndKeepsNoBookmark() throws Exception {
        ActivityController<AutoLearningActivity> controller = open("");
        controller.get().findViewById(R.id.activity_auto_btn_shuffle).performClick();
        // Toggling shuffle recreates the activity; idling runs the recreation, after which
        // controller.get() returns the new instance.
        shadowOf(Looper.getMainLooper()).idle();
        AutoLearningActivity activity = controller.get(); // recreated with the shuffled list
        ImageView icon = activity.findViewById(R.id.activity_auto_btn_shuffle_img);
        assertEquals(R.drawable.ic_outline_shuffle_on, shadowOf(icon.getDrawable()).getCreatedFromResId());

        RecyclerView list = activity.findViewById(R.id.activity_auto_learning_recycler_view);
        // The expected text is read from the shown row rather than from EN, because the shuffled
        // order is not known in advance.
        String shownSecond = ((TextView) list.findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.text_que)).getText().toString();
        tapRow(activity, 1);
        activity.findViewById(R.id.activity_auto_btn_play).performClick();
        waitForPlays(1);
        assertEquals(tts(shownSecond, "en-US", 1), heard.get(0));
        // -1 is the default returned when the key is absent, so this checks that no bookmark was
        // stored.
        assertEquals(-1, PreferenceManager.getDefaultSharedPreferences(app).getInt("key_bookmark_auto_" + SET, -1));
    }

    @Test
    public void leavingPausesWithoutPremiumAndTheBookmarkResumes() throws Exception {
        ActivityController<AutoLearningActivity> controller = open("");
        AutoLearningActivity activity = controller.get();
        tapRow(activity, 1);
        activity.findViewById(R.id.activity_auto_btn_play).performClick();
        waitForPlays(2);
        controller.pause().stop().destroy();
        assertEquals(app.getString(R.string.auto_learning_promote_premium_upgrade), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.mMediaBrowser.isConnected());
        idleSeconds(8);
        assertEquals(2, played.size());

        // Cleared so that the reopened screen's records start from index 0 and its first file has
        // "-" again.
        played.clear();
        RoutedSession.sMetadata = null;
        // A fresh screen takes the saved bookmark: card 1's question is highlighted and play
        // starts at EN[1].
        activity = Robolectric.buildActivity(AutoLearningActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1/0", highlighted(activity));
        activity.findViewById(R.id.activity_auto_btn_play).performClick();
        waitForPlays(1);
        assertEquals(tts(EN[1], "en-US", 1), heard.get(0));

        service.destroy(); // while playing
        // After the service is destroyed in mid-play, no registered receiver still listens for the
        // audio-becoming-noisy broadcast.
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            assertFalse(receiver.getIntentFilter().hasAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        }

        // Leaving before the browser has connected to the service.
        shadowOf(app).declareActionUnbindable(MediaBrowserServiceCompat.SERVICE_INTERFACE);
        // Binding is now refused, so pause() runs while the browser has not connected.
        Robolectric.buildActivity(AutoLearningActivity.class).setup().pause();
    }

    // ---- helpers --------------------------------------------------------------------------------

    /**
     * The app's start, the set (three cards: English questions, German answers) read into the app's
     * manager as the set detail screen does, the service the system would create, and the screen.
     */
    private ActivityController<AutoLearningActivity> open(String keys) throws Exception {
        // Runs the app's start screen before the set is read through InitApplication's manager.
        Robolectric.buildActivity(RootActivity.class).setup();
        // Header: title and type, then the caller's keys. Each card row is question, question sub,
        // answer and answer sub, separated by tabs, which are parts 0 to 3 in highlighted().
        StringBuilder set = new StringBuilder("title=Words\ttype=0" + keys + "\n");
        for (int i = 0; i < 3; i++) {
            set.append(EN[i]).append("\t").append("Part ").append(i).append("\t").append(DE[i]).append("\t")
                    .append("Note ").append(i).append("\n");
        }
        Files.write(new File(app.getFilesDir(), SET).toPath(), set.toString().getBytes(StandardCharsets.UTF_8));
        InitApplication.getInstance().mFlashCardManager.readFileByString(SET, "");
        shadowOf(Looper.getMainLooper()).idle();

        // The service is only created. Binding is faked by registering its binder for its
        // component name, so the activity's bind call reaches this instance.
        service = Robolectric.buildService(AutoLearningService.class).create();
        // Kept so RoutedControls can send transport calls to this session's callback stub.
        RoutedSession.sSession = (MediaSession) service.get().mMediaSession.getMediaSession();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AutoLearningService.class),
                service.get().onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        ActivityController<AutoLearningActivity> controller = Robolectric.buildActivity(AutoLearningActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private void waitForPlays(int count) throws InterruptedException {
        // Polls for up to 2000 rounds. Each round sleeps 10 ms of real time and moves the looper
        // clock on by 100 ms. Since each part lasts 3000 ms, a fourth file needs at least three
        // finished parts, that is 90 rounds or more.
        for (int i = 0; i < 2000 && played.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // The count must be exact: if several files arrive in one round and overshoot, or too few
        // arrive before the limit, the test fails with the list in the message.
        assertEquals(played.toString(), count, played.size());
    }

    private void idleSeconds(int seconds) throws InterruptedException {
        // Ten rounds of 100 ms make one second of looper time, so idleSeconds(8) advances it by
        // 8000 ms.
        for (int i = 0; i < seconds * 10; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private static String part(MediaMetadata metadata) {
        // Gives "index/part", e.g. "1/2" for card 1's answer, and "-" when no metadata was set
        // yet.
        return metadata == null ? "-" : metadata.getLong(AutoLearningService.KEY_CARD_INDEX) + "/"
                + metadata.getLong(AutoLearningService.KEY_CARD_PART);
    }

    /** The card/part shown in the highlight colour. */
    private static String highlighted(AutoLearningActivity activity) {
        // Lets 50 ms of pending frames run before text colours are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        RecyclerView list = activity.findViewById(R.id.activity_auto_learning_recycler_view);
        int[] parts = {R.id.text_que, R.id.text_que_sub, R.id.text_ans, R.id.text_ans_sub};
        // Only attached rows are searched, in child order, and within a row in the order of parts.
        // The first text with the highlight colour gives its adapter position and its index in
        // parts, and "none" means no attached text has that colour.
        for (int i = 0; i < list.getChildCount(); i++) {
            for (int p = 0; p < parts.length; p++) {
                if (((TextView) list.getChildAt(i).findViewById(parts[p])).getCurrentTextColor() == HIGHLIGHT) {
                    return list.getChildAdapterPosition(list.getChildAt(i)) + "/" + p;
                }
            }
        }
        return "none";
    }

    private static void tapRow(AutoLearningActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.activity_auto_learning_recycler_view);
        // Scrolling first attaches the row, so findViewHolderForAdapterPosition does not return
        // null for an off-screen position.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Menu item, then the row of the list dialog, then the choice of the sub-dialog. */
    private static void choose(AutoLearningActivity activity, int menuItem, int row, int choice) throws InterruptedException {
        shadowOf(activity).clickMenuItem(menuItem);
        shadowOf(Looper.getMainLooper()).idle();
        // After the menu click the latest dialog is the list of rows. After the row click it is
        // the sub-dialog, which is read at the next step.
        ListView rows = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        rows.performItemClick(null, row, row);
        shadowOf(Looper.getMainLooper()).idle();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        choices.performItemClick(null, choice, choice);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().dismiss();
        waitForSave();
    }

    private static void waitForSave() throws InterruptedException {
        // Polls isNeedOverwrite up to 200 times, 10 ms apart. On timeout it returns without
        // failing, which leaves any check to the caller's header assertions.
        for (int i = 0; i < 200 && InitApplication.getInstance().mFlashCardManager.isNeedOverwrite; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The replacement server's speech of a text: what the app must have fetched and played for it. */
    private static String tts(String text, String lang, double rate) throws Exception {
        // Posts the request to the server named by the ttsserver.url property, with the same
        // input, voice and audioConfig fields the expected request carries.
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("ttsserver.url") + "text2speech.php").openConnection();
        connection.setDoOutput(true);
        String json = "{\"input\":{\"text\":\"" + text + "\"},\"voice\":{\"languageCode\":\"" + lang
                + "\"},\"audioConfig\":{\"audioEncoding\":\"MP3\",\"speakingRate\":" + rate + "}}";
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        String reply = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Takes the text between the first ':"' and the last quote; a reply {"k":"v"} gives v.
        // This is the base64 audio that is compared with the entries in heard.
        return reply.substring(reply.indexOf(":\"") + 2, reply.lastIndexOf('"'));
    }

    // ---- the system's media session service, which Robolectric leaves out ------------------------

    /** Notes the content of each file handed to the player. */
    @Implements(MediaPlayer.class)
    public static class HeardPlayer extends ShadowMediaPlayer {
        static final List<String> sHeard = new ArrayList<>();

        @Override
        @Implementation
        protected void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
            // Reads the whole descriptor before the real call, so the recorded entry is the file's
            // content as base64, comparable with tts().
            sHeard.add(Base64.getEncoder().encodeToString(new FileInputStream(fd).readAllBytes()));
            super.setDataSource(fd, offset, length);
        }
    }

    /** Keeps the controllers, so the session's metadata reaches them. */
    @Implements(MediaController.class)
    public static class RoutedController extends ShadowMediaController {
        static final List<MediaController> sControllers = new ArrayList<>();
        @RealObject private MediaController real;

        @Override
        @Implementation
        protected void __constructor__(Context context, MediaSession.Token token) {
            super.__constructor__(context, token);
            // Adds every controller built during the test; setUp clears the list between tests.
            sControllers.add(real);
        }
    }

    /** Hands the session's metadata to every controller. */
    @Implements(MediaSession.class)
    public static class RoutedSession extends ShadowMediaSession {
        static MediaSession sSession;
        static MediaMetadata sMetadata;

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            // Stored before the controllers are told, so the media-info provider reads the latest
            // announcement.
            sMetadata = metadata;
            // Walks a copy, so a controller that is constructed during a metadata callback cannot
            // change the list while it is iterated.
            for (MediaController controller : new ArrayList<>(RoutedController.sControllers)) {
                ((ShadowMediaController) Shadow.extract(controller)).executeOnMetadataChanged(metadata);
            }
        }
    }

    /** Hands a controller's transport controls to the session, as the system does. */
    @Implements(MediaController.TransportControls.class)
    public static class RoutedControls {
        private static void send(String method, ClassParameter<?>... more) {
            // The reflected stub methods take the caller's package name, pid and uid first, so
            // these lead every call and any extra arguments follow.
            List<ClassParameter<?>> params = new ArrayList<>(Arrays.asList(
                    ClassParameter.from(String.class, RuntimeEnvironment.getApplication().getPackageName()),
                    ClassParameter.from(int.class, Process.myPid()), ClassParameter.from(int.class, Process.myUid())));
            params.addAll(Arrays.asList(more));
            // mCbStub is read from the MediaSession by reflection, so open() must have set
            // sSession before any transport control is used.
            ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(RoutedSession.sSession, "mCbStub"), method,
                    params.toArray(new ClassParameter<?>[0]));
        }

        @Implementation protected void play() { send("onPlay"); }
        @Implementation protected void pause() { send("onPause"); }
        @Implementation protected void stop() { send("onStop"); }
        @Implementation protected void skipToNext() { send("onNext"); }
        @Implementation protected void skipToPrevious() { send("onPrevious"); }
        /**
         * Transport names map onto the stub's names; a queue item is sent as onSkipToTrack with
         * its queue id.
         */
        @Implementation protected void skipToQueueItem(long id) { send("onSkipToTrack", ClassParameter.from(long.class, id)); }
        @Implementation protected void playFromMediaId(String id, Bundle extras) {
            send("onPlayFromMediaId", ClassParameter.from(String.class, id), ClassParameter.from(Bundle.class, extras));
        }
    }
}
