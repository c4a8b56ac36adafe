/*
 * Plays a flashcard set aloud as a media browser service. When a client loads children, each
 * card's question, question sub, answer and answer sub text becomes a TTSQueue entry, and each
 * entry fetches spoken MP3 audio over HTTP into a cache temp file. A Handler loop on the main
 * thread runs every 500 ms: it keeps the next three entries downloading and starts the MediaPlayer
 * on the current entry once the player is idle and the file is ready. The player's completion
 * listener counts plays and moves mQueueIndex forward, back within a card, or to the start,
 * according to the repeat setting. Session callbacks (play, pause, stop, skip) drive the same
 * index and loop, while session metadata and an optional notification report the current card and
 * part to controllers.
 */
package com.dalmevex.flashcard;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;
import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.dalmevex.flashcard.billing.BillingManager;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Random;

/**
 * The handler, player and session are created in onCreate and released in onDestroy. The entry
 * list stays empty, and prefs stays unset, until onLoadChildren runs.
 */
public class AutoLearningService extends MediaBrowserServiceCompat {
    private final String TAG = "AutoLearningService";

    private SharedPreferences prefs;
    MediaSessionCompat mMediaSession;

    private MediaPlayer mMediaPlayer;
    /**
     * Position in mTTSQueues, not a card index. It may equal the list size, meaning playback ran
     * past the last entry, so every reader checks it against the size first.
     */
    private int mQueueIndex = 0;
    /**
     * Number of entries, starting at mQueueIndex, whose audio is fetched ahead of playback.
     */
    private final int BUFFER_SIZE = 3;

    private Handler mHandler;
    private Runnable mRunnable;

    /**
     * Holds one session queue item per TTSQueue entry, in the same order.
     */
    List<MediaSessionCompat.QueueItem> queueItems = new ArrayList<>();

    private String mTitle;
    private String mTitleSub;

    /**
     * Directory plus file name of the current set. It is appended to the preference keys so that
     * shuffle, repeat and bookmark values are kept separately for each file.
     */
    String mNameDirFile = "";

    private static final String FLASHCARD_EMPTY_MEDIA_ROOT_ID =
            "flashcard_auto_learning_empty_root_id";
    private static final String FLASHCARD_MEDIA_ROOT_ID =
            "flashcard_auto_learning_media_root_id";
    /**
     * Custom long keys that setMetaData writes, so controllers can tell which entry, card and part
     * is current.
     */
    static final String KEY_CARD_INDEX = "flashcard.key_card_index";
    static final String KEY_QUEUE_INDEX = "flashcard.key_queue_index";
    static final String KEY_CARD_PART = "flashcard.key_card_part";
    /**
     * Preference key prefixes. A shuffle value of 1 turns bookmark saving off. A repeat value of 1
     * repeats the current card, 2 loops the whole list, and anything else stops at the end.
     */
    static final String KEY_AUTO_LEARNING_SHUFFLE = "key_auto_shuffle_";
    static final String KEY_AUTO_LEARNING_REPEAT = "key_auto_repeat_";
    /**
     * The bookmark stores a card index, not an entry position.
     */
    static final String KEY_BM_AUTO_LEARNING_HEAD = "key_bookmark_auto_";

    public AutoLearningService() {
    }

    /**
     * Every caller gets the full media root; the package name and uid are only logged.
     */
    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        Log.d(TAG, "onGetRoot: Connected from pkg:" + clientPackageName + " uid:" + clientUid);
        return new BrowserRoot(FLASHCARD_MEDIA_ROOT_ID, null);
    }

    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        Log.d(TAG, "onLoadChildren");

        // onGetRoot never hands out the empty root id, but a client that asks for it still gets a
        // null result and the queue is left untouched.
        if (TextUtils.equals(FLASHCARD_EMPTY_MEDIA_ROOT_ID, parentId)) {
            result.sendResult(null);
            return;
        }

        // Playback is stopped before the list is rebuilt, because the runnable and the completion
        // listener both index into mTTSQueues.
        pauseAutoLearning();

        mQueueIndex = 0;
        // Temp audio files of the old entries are deleted before the list is cleared. The index is
        // reset so that a bookmark matching no card starts playback at the top.
        for (TTSQueue queue : mTTSQueues) if (queue.tmpFile != null) queue.tmpFile.delete();
        mTTSQueues.clear();

        // The manager and the ordered card list are taken from the application object, so they
        // must be filled before a client loads children.
        FlashCardManager flashCardManager = ((InitApplication) getApplication()).mFlashCardManager;
        ArrayList<FlashCardManager.FlashCard> cardsAutoLearning = ((InitApplication) getApplication()).mCardsAutoLearning;

        prefs = PreferenceManager.getDefaultSharedPreferences(AutoLearningService.this);
        mNameDirFile = flashCardManager.getDirName() + flashCardManager.getFileName();
        int bookmark = prefs.getInt(KEY_BM_AUTO_LEARNING_HEAD +
                mNameDirFile, 0);
        // The bookmark is clamped to the last card, so 30 with 20 cards gives 19. An empty list
        // gives -1, which no card matches, and mQueueIndex stays 0.
        bookmark = Math.min(bookmark, cardsAutoLearning.size() - 1);

        // Prepare number of repetition
        int repetition[] = {1, 0, 1, 0};
        // By default questions and answers are spoken once and the sub lines are skipped. Rates
        // are percentages, so 100 means normal speed.
        int speaking_rate_100[] = {100, 100, 100, 100};
        String[] rep_para_to_read = {
                "lang_que_repetition"
                , "lang_que_sub_repetition"
                , "lang_ans_repetition"
                , "lang_ans_sub_repetition"
        };
        String[] rate_para = {
                "speaking_rate_100_que"
                , "speaking_rate_100_que_sub"
                , "speaking_rate_100_ans"
                , "speaking_rate_100_ans_sub"
        };

        // Each pass reads one part's settings from the set keys in array order: 0 question, 1
        // question sub, 2 answer, 3 answer sub. Values that are not numbers keep the default.
        // Counts are capped at 4, so "7" becomes 4, and 0 turns the part off.
        for (int iPart = 0; iPart < repetition.length; iPart++) {
            String rep = flashCardManager.getFlashCardSet().getKey(rep_para_to_read[iPart]);
            if (FlashCardManager.isNumber(rep))
                repetition[iPart] = Integer.parseInt(rep);
            repetition[iPart] = Math.min(repetition[iPart], 4);

            String rate = flashCardManager.getFlashCardSet().getKey(rate_para[iPart]);
            if (FlashCardManager.isNumber(rate))
                speaking_rate_100[iPart] = Integer.parseInt(rate);
        }

        // Queue up TTSQueues
        for (int is = 0; is < cardsAutoLearning.size(); is++) {
            FlashCardManager.FlashCard card = cardsAutoLearning.get(is);

            // The position is taken before this card's entries are added, so it points at the
            // card's first entry. For example, if cards 0 and 1 each add two entries and the
            // bookmark is 2, mQueueIndex becomes 4.
            if (bookmark == is) mQueueIndex = mTTSQueues.size();

            boolean isImage = (card.type == FlashCardManager.TYPE_IMG_WIDE) | (card.type == FlashCardManager.TYPE_IMG_SQUARE) | (card.type == FlashCardManager.TYPE_IMG_FREE);
            // An image card always gets one single-space English entry in part 0, played once at
            // normal speed, whatever the question repetition is. Its sub and answer parts are
            // still added below.
            if (isImage) {
                mTTSQueues.add(new TTSQueue(" ", is, 0, "en", 1, 100));
            }
            else {
                if (repetition[0] > 0) {
                    // The fixed language is used when it is not empty; otherwise the estimated one
                    // is used. The TTSQueue constructor then rewrites the text for that language.
                    TTSQueue fcQue = new TTSQueue(card.que, is, 0,
                            "".equals(card.langQueFixed) ? card.langQueEstimated : card.langQueFixed,
                            repetition[0], speaking_rate_100[0]);
                    mTTSQueues.add(fcQue);
                }
            }

            // Parts are appended in rising order within each card, which the repeat logic in
            // onCompletion depends on.
            if (repetition[1] > 0) {
                TTSQueue fcQuesub = new TTSQueue(card.que_sub, is, 1,
                        "".equals(card.langQuesubFixed) ? card.langQuesubEstimated : card.langQuesubFixed,
                        repetition[1], speaking_rate_100[1]);
                mTTSQueues.add(fcQuesub);
            }

            if (repetition[2] > 0) {
                TTSQueue fcAns = new TTSQueue(card.ans, is, 2,
                        "".equals(card.langAnsFixed) ? card.langAnsEstimated : card.langAnsFixed,
                        repetition[2], speaking_rate_100[2]);
                mTTSQueues.add(fcAns);
            }

            if (repetition[3] > 0) {
                TTSQueue fcAnssub = new TTSQueue(card.ans_sub, is, 3,
                        "".equals(card.langAnssubFixed) ? card.langAnssubEstimated : card.langAnssubFixed,
                        repetition[3], speaking_rate_100[3]);
                mTTSQueues.add(fcAnssub);
            }
        }

        // Downloads for the first entries from the bookmark start now, before play is pressed.
        bufferPrepareTTSQueues();

        // The set's title and detail become the metadata title and album, and the title is also
        // used as the notification heading.
        mTitle = flashCardManager.getFlashCardSet().getKey("title");
        mTitleSub = flashCardManager.getFlashCardSet().getKey("detail");

        queueItems.clear();
        MediaDescriptionCompat description;
        MediaSessionCompat.QueueItem queueItem;
        // The media id is the position in mTTSQueues; the queue id is the card index, which
        // onSkipToQueueItem matches.
        for (int i = 0; i < mTTSQueues.size(); i++) {
            description = new MediaDescriptionCompat.Builder()
                    .setTitle(mTTSQueues.get(i).text)
                    .setMediaId(String.valueOf(i))
                    .build();

            queueItem = new MediaSessionCompat.QueueItem(description, mTTSQueues.get(i).index);
            queueItems.add(queueItem);
        }
        // Publishing the queue lets controllers list every entry, with several entries sharing one
        // card's queue id.
        mMediaSession.setQueue(queueItems);

        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();

        // Only the root id returns items. Any other id still rebuilds the queue above but returns
        // an empty list.
        switch (parentId) {
            case FLASHCARD_MEDIA_ROOT_ID:
                int index = 0;
                for (MediaSessionCompat.QueueItem item : queueItems) {
                    mediaItems.add(new MediaBrowserCompat.MediaItem(item.getDescription(), index));
                    index++;
                }
                break;
            default:
                break;
        }

        result.sendResult(mediaItems);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // The Handler uses the looper of the thread running onCreate, which for a service is the
        // main thread. The runnable therefore shares mQueueIndex and mTTSQueues on that thread
        // with the AsyncTask's onPostExecute.
        mHandler = new Handler();
        // One tick of the playback loop. It reposts itself every 500 ms until the index passes the
        // end of the list.
        mRunnable = new Runnable() {
            @Override
            public void run() {
                // Calling this every tick also retries failed downloads, because a failure resets
                // isSetup to false.
                bufferPrepareTTSQueues();

                if (mTTSQueues.size() > mQueueIndex) {
                    TTSQueue current_queue = mTTSQueues.get(mQueueIndex);
                    boolean isPlaying = false;
                    // A player that throws here is treated as broken: playback pauses, a toast is
                    // shown, and setting isPlaying to true skips the start attempt in this tick.
                    try {
                        isPlaying = mMediaPlayer.isPlaying();
                    } catch (NullPointerException
                            | IllegalStateException e) {
                        e.printStackTrace();
                        pauseAutoLearning();
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.error_try_later), Toast.LENGTH_LONG).show();
                        isPlaying = true; // Do not run anymore
                    }

                    // While the player is busy or the entry's audio has not arrived yet, the tick
                    // does nothing and only reposts.
                    if (!isPlaying & (current_queue.tmpFile != null)) {
                        Log.d(TAG, "run: play_queue=" + current_queue.text);

                        try {
                            // The player is reset and reloaded from the temp file for each play,
                            // so an entry with repetition 2 loads the same file twice. countPlayed
                            // is raised in onCompletion, not here.
                            if (mTTSQueues.get(mQueueIndex).countPlayed < mTTSQueues.get(mQueueIndex).repetition) { // If the queue has not been played enough times yet
                                mMediaPlayer.reset();

                                FileInputStream fis = new FileInputStream(current_queue.tmpFile);

                                mMediaPlayer.setDataSource(fis.getFD());
                                fis.close();
                                mMediaPlayer.prepare();
                                mMediaPlayer.start();
                            } else {
                                // An entry whose count is already reached is passed over without
                                // playing, and the next tick handles the new index.
                                mQueueIndex++; // Go next queue
                            }

                            // The bookmark saves the card index of the entry this tick looked at,
                            // so a later onLoadChildren resumes at that card. It is skipped when
                            // shuffle is 1.
                            if (prefs.getInt(KEY_AUTO_LEARNING_SHUFFLE + mNameDirFile, 0) != 1) {
                                prefs.edit().putInt(KEY_BM_AUTO_LEARNING_HEAD + mNameDirFile, current_queue.index).apply(); // Save a bookmark
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            pauseAutoLearning();
                        }
                    }

                    mHandler.postDelayed(mRunnable, 500);

                }
                else {
                    pauseAutoLearning();
                }
            }
        };

        // A single player is reused for every entry by resetting it in the runnable.
        mMediaPlayer = new MediaPlayer();
        // Runs when each spoken file ends. The next play is not started here; the runnable starts
        // it on its next tick once the player is idle.
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // 0 is the default, for which playback stops after the last entry.
                int repeat = prefs.getInt(KEY_AUTO_LEARNING_REPEAT + mNameDirFile, 0);

                categorize : {
                    if (mQueueIndex >= mTTSQueues.size()) {
                        pauseAutoLearning();
                        mHandler.removeCallbacks(mRunnable);
                        callback.onSkipToQueueItem(0);  // Back to the first queue
                        break categorize;
                    }

                    // A play is counted only when the entry has audio, which matches the runnable
                    // only starting entries whose file exists.
                    if (mTTSQueues.get(mQueueIndex).tmpFile != null)
                        mTTSQueues.get(mQueueIndex).countPlayed++; // Increase play counter

                    Log.d(TAG, "onCompletion: " + mQueueIndex + " count=" + mTTSQueues.get(mQueueIndex).countPlayed);

                    if (mTTSQueues.get(mQueueIndex).countPlayed >= mTTSQueues.get(mQueueIndex).repetition) {
                        mQueueIndex++; // Go next queue

                        // Example: card 5 has part 0 at position 10 and part 2 at 11. Finishing 11
                        // gives 12, whose part 0 is not above 2, so the index steps back to 11 and
                        // then down to 10, because part 2 at 11 is above part 0 at 10. It stops at
                        // 10, since part 0 there is not above the previous card's part 2, and card
                        // 5 plays again.
                        if (repeat == 1) { // Roll back to repeat start if "Repeat" is checked
                            if (mQueueIndex <= mTTSQueues.size()) {
                                // A part that is not greater than the one before, or the end of
                                // the list, means the index has crossed into the next card. Parts
                                // within one card are always added in rising order 0 to 3.
                                if (mQueueIndex == mTTSQueues.size() || mTTSQueues.get(mQueueIndex).part <= mTTSQueues.get(mQueueIndex - 1).part) {
                                    mQueueIndex--;
                                    while ((mQueueIndex > 0) && (mTTSQueues.get(mQueueIndex).part > mTTSQueues.get(mQueueIndex - 1).part)) {
                                        mQueueIndex--;
                                    }
                                }
                            }
                        }

                        // Resetting the count lets an entry be played its full number of times
                        // again, for example when repeat mode returns to a card's first entry.
                        if (mQueueIndex < mTTSQueues.size()) { // Reset the play counter of the next queue
                            mTTSQueues.get(mQueueIndex).countPlayed = 0;
                        }
                    }

                    // setMetaData is called only while the index is in range. The loop branch
                    // relies on onSkipToQueueItem to set metadata, and it leaves the runnable
                    // posted so playback continues from card 0.
                    if (mQueueIndex < mTTSQueues.size()) {
                        setMetaData();
                    } else if (repeat == 2) { // Roll back to first queue if "Loop" is checked
                        callback.onSkipToQueueItem(0);
                    } else {
                        pauseAutoLearning();
                        mHandler.removeCallbacks(mRunnable);
                        callback.onSkipToQueueItem(0);  // Back to the first queue
                    }
                }
            }
        });
        // These flags route media buttons and transport controls into the callback set on the next
        // line.
        mMediaSession = new MediaSessionCompat(getApplicationContext(), TAG);
        mMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mMediaSession.setCallback(callback);

        // The token is what lets browser clients connect to this session and control it.
        setSessionToken(mMediaSession.getSessionToken());

        // Each playback state or metadata change rebuilds the notification, but only when the
        // premium flag is set. Without it, no notification is posted and the service never enters
        // the foreground.
        mMediaSession.getController().registerCallback(new MediaControllerCompat.Callback() {
            @Override
            public void onPlaybackStateChanged(PlaybackStateCompat state) {
                Log.d(TAG, "onPlaybackStateChanged");
                if (BillingManager.getPremiumUpgradePurchased(getApplicationContext()))
                    createNotification();
            }

            @Override
            public void onMetadataChanged(MediaMetadataCompat metadata) {
                Log.d(TAG, "onMetadataChanged");
                if (BillingManager.getPremiumUpgradePurchased(getApplicationContext()))
                    createNotification();
            }
        });
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Stop the loop and the noisy receiver, then release the session before the player it
        // controls.
        mHandler.removeCallbacks(mRunnable);
        unregisterNoisyReceiver();
        mMediaSession.setActive(false);
        mMediaSession.release();
        if (mMediaPlayer.isPlaying()) mMediaPlayer.stop();
        mMediaPlayer.release();
    }

    /*
     * Handling MediaSessionCompat.Callback
     */
    AudioManager mAudioManager;
    /**
     * Maps session commands onto the shared index and the Handler loop.
     */
    private final MediaSessionCompat.Callback callback = new MediaSessionCompat.Callback() {

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            Log.d(TAG, "onPlayFromMediaId: " + mediaId);

            setMetaData();
            onPlay();
        }

        @Override
        public void onPlay() {
            Log.d(TAG, "onPlay");

            // Nothing below runs unless focus is granted, so a refused request leaves the session
            // state unchanged.
            int res = mAudioManager.requestAudioFocus(onAFChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

            if (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                mMediaSession.setActive(true);

                // Start mRunnable
                mHandler.post(mRunnable);

                // Pause when the audio output becomes noisy
                registerReceiver(mNoisyAudioStreamReceiver, mIntentFilterNoisy);

                // The PLAYING state includes the pause action so controllers show a pause button.
                // pauseAutoLearning publishes the same set of actions without it.
                mMediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                        //
                        // Action bits represent a set of actions supported by the session.
                        // Each action is identified by a unique bit in a mask
                        .setActions(PlaybackStateCompat.ACTION_PLAY
                                | PlaybackStateCompat.ACTION_STOP
                                | PlaybackStateCompat.ACTION_PAUSE
                                | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                                | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)
                        .setState(PlaybackStateCompat.STATE_PLAYING, mMediaPlayer.getCurrentPosition(), 1)
                        .build());
            }
        }

        // Pausing also gives up audio focus, which is where focus loss ends, because the focus
        // listener pauses through the transport controls.
        @Override
        public void onPause() {
            Log.d(TAG, "onPause");
            pauseAutoLearning();
            mAudioManager.abandonAudioFocus(onAFChangeListener);
        }

        // A full stop: besides pausing, it deactivates the session, removes the noisy receiver,
        // leaves the foreground and ends the service.
        @Override
        public void onStop() {
            Log.d(TAG, "onStop");
            pauseAutoLearning();
            mMediaSession.setActive(false);
            mAudioManager.abandonAudioFocus(onAFChangeListener);

            unregisterNoisyReceiver();
            stopForeground(true);
            stopSelf();
        }

        // Skipping moves by card, not by entry: from any part of card 4 it jumps to the first
        // entry of card 5. On the last card no entry matches, so nothing changes.
        @Override
        public void onSkipToNext() {
            if (mQueueIndex < mTTSQueues.size())
                callback.onSkipToQueueItem(mTTSQueues.get(mQueueIndex).index + 1);
        }

        // This goes to the previous card's first entry rather than restarting the current card. On
        // card 0 it does nothing.
        @Override
        public void onSkipToPrevious() {
            if (mQueueIndex < mTTSQueues.size())
                callback.onSkipToQueueItem(mTTSQueues.get(mQueueIndex).index - 1);
        }

        @Override
        public void onSkipToQueueItem(long id) {
            Log.d(TAG, "onSkipToQueueItem: " + id);
            for (int i = 0; i < mTTSQueues.size(); i++) {
                if (mTTSQueues.get(i).index == id) {
                    mQueueIndex = i;
                    mTTSQueues.get(mQueueIndex).countPlayed = 0; // Reset count
                    setMetaData();
                    try {
                        if (mMediaPlayer.isPlaying()) mMediaPlayer.pause();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
        }

        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            KeyEvent keyEvent = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            Log.d(TAG, "onMediaButtonEvent :" + String.valueOf(keyEvent.getKeyCode()));

            return super.onMediaButtonEvent(mediaButtonEvent);
        }

    };

    /**
     * Both kinds of loss pause through the transport controls, so they reach callback.onPause. A
     * focus gain calls play, which reaches onPlay and requests focus again.
     */
    private AudioManager.OnAudioFocusChangeListener onAFChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                mMediaSession.getController().getTransportControls().pause();
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                mMediaSession.getController().getTransportControls().pause();
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                mMediaSession.getController().getTransportControls().play();
            }
        }
    };

    // Pause when headphones are unplugged
    private IntentFilter mIntentFilterNoisy = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    /**
     * This pauses directly through pauseAutoLearning, so unlike onPause it keeps audio focus.
     */
    private BroadcastReceiver mNoisyAudioStreamReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                pauseAutoLearning();
            }
        }
    };

    /**
     * The channel id and notification id are reused on every update, so each call replaces the
     * single notification.
     */
    final String CHANNEL_ID = "auto_learning";
    final int NOTIFICATION_ID = 100;
    /**
     * Update the notification based on the session state.
     */
    private void createNotification() {
        MediaControllerCompat controller = this.mMediaSession.getController();
        MediaMetadataCompat mediaMetadata = controller.getMetadata();
        if (mediaMetadata == null) {
            return;
        }

        MediaDescriptionCompat description = mediaMetadata.getDescription();
        Log.d(TAG, "createNotification " + description.getTitle());

        NotificationManager nm = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        // The channel is required on Android O and later, and it is created on every update.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel =
                    new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_MIN);
            nm.createNotificationChannel(notificationChannel);
        }

        // Whether the session is playing decides the middle button and whether the service stays
        // in the foreground.
        boolean isPlaying = controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING;

        if (nm != null) {
            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(this, CHANNEL_ID);

            Bitmap largeIcon = ((BitmapDrawable) (Objects.requireNonNull(ContextCompat.getDrawable(this, R.drawable.ic_180)))).getBitmap();

            Intent intent = new Intent(this, AutoLearningActivity.class);
            // Tapping the notification opens the activity; the single-top flag reuses the instance
            // already on top.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            PendingIntent pendingIntent = PendingIntent.getActivity(this, 1, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // Add the metadata for the currently playing track
            builder.setContentTitle(mTitle)
                    .setContentText(description.getSubtitle())
                    .setLargeIcon(largeIcon)
                    .setSmallIcon(R.drawable.ic_outline_queue_music)
                    .setContentIntent(pendingIntent)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                            .setMediaSession(mMediaSession.getSessionToken())
                            .setShowActionsInCompactView(0, 1, 2));

            // Add the playback controls
            NotificationCompat.Action action;
            int ICON_PREV = R.drawable.ic_fill_skip_previous;
            String TITLE_PREV = "prev";
            int ICON_NEXT = R.drawable.ic_fill_skip_next;
            String TITLE_NEXT = "next";
            long ACTION_PREV = PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
            long ACTION_NEXT = PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
            long ACTION_PLAY = PlaybackStateCompat.ACTION_PLAY;
            long ACTION_PAUSE = PlaybackStateCompat.ACTION_PAUSE;

            // While playing, the middle button sends pause; otherwise it sends play.
            int icon = isPlaying ? R.drawable.ic_fill_pause :
                    R.drawable.ic_fill_play_arrow;
            String label = isPlaying ? "pause" : "play";
            long actionPlayPause = isPlaying ? ACTION_PAUSE : ACTION_PLAY;

            action = new NotificationCompat.Action(icon, label,
                    MediaButtonReceiver.buildMediaButtonPendingIntent(this, actionPlayPause));
            // Actions are added in the order previous, play/pause, next, which are indices 0, 1
            // and 2 in the compact view.
            builder.addAction(new NotificationCompat.Action(ICON_PREV, TITLE_PREV,
                    MediaButtonReceiver.buildMediaButtonPendingIntent(this,
                            ACTION_PREV)));
            builder.addAction(action);
            builder.addAction(new NotificationCompat.Action(ICON_NEXT, TITLE_NEXT,
                    MediaButtonReceiver.buildMediaButtonPendingIntent(this,
                            ACTION_NEXT)));

            startForeground(NOTIFICATION_ID, builder.build());
        }

        // When paused, the service leaves the foreground but keeps the notification, because false
        // is passed.
        if (!isPlaying) {
            stopForeground(false);
        }

    }

    /**
     * The spoken entries in play order, grouped by card with parts rising inside each card.
     */
    private ArrayList<TTSQueue> mTTSQueues = new ArrayList<>();

    /**
     * One text to speak, with its language, rate and repeat count, the state of its audio file and
     * the task that fetches it.
     */
    private class TTSQueue {
        String text;
        int index;
        int part; // 0: que, 1: que_sub, 2: ans, 3: ans_sub
        String lang;
        int repetition;
        int speakingRate100;

        int countPlayed = 0; // Count played for the queue
        /**
         * True once a download has started or finished. Any failure resets it, so
         * bufferPrepareTTSQueues tries again.
         */
        boolean isSetup = false;
        TTSAsyncTask mTask;
        String tmpFileName;
        /**
         * A non-null file means the audio is ready; the runnable and the completion listener both
         * test this.
         */
        File tmpFile = null;

        TTSQueue(String text, int index, int part, String lang, int repetition, int speakingRate100) {
            this.text = text;
            this.index = index;
            this.part = part;
            this.lang = lang;
            this.repetition = repetition;
            this.speakingRate100 = speakingRate100;

            // Treat some character in specific languages
            if ("ja".equals(lang)) {
                this.text = this.text.replace("<br>", "。");
                this.text = this.text.replace("\u00a5n", "。");
                this.text = this.text.replace("\u00a5t", "、");
                this.text = this.text.replace(" ", "、"); // x20
                this.text = this.text.replace("　", "、"); // x3000
            }
            else {
                // Other languages get ". " for breaks and sequences, then five passes that each
                // replace ". ." with ". ". For example, "x<br><br>y" becomes "x. . y" and then "x.
                // y".
                this.text = this.text.replace("<br>", ". ");
                this.text = this.text.replace("\u00a5n", ". ");
                this.text = this.text.replace("\u00a5t", ". ");
                this.text = this.text.replace(". .", ". ");
                this.text = this.text.replace(". .", ". ");
                this.text = this.text.replace(". .", ". ");
                this.text = this.text.replace(". .", ". ");
                this.text = this.text.replace(". .", ". ");
            }
        }

        /**
         * Repeated calls do nothing while a download is running or done, which lets the runnable
         * call this on every tick.
         */
        void setupAudioFile() {
            if (isSetup) return;

            Log.d(TAG, "setupAudioFile: text=" + text);

            // The name is only a prefix for createTempFile, which adds its own unique part and the
            // suffix.
            tmpFileName = new Random().toString();
            convertText2Speech();
            isSetup = true;
        }

        private void convertText2Speech() {
            Log.d(TAG, "convertText2Speech: " + getTTSLanguageCode(lang) + " :" + text);

            // Each attempt uses a new task, because an AsyncTask can be executed only once.
            mTask = new TTSAsyncTask();
            String[] params = {text, getTTSLanguageCode(lang)};
            mTask.execute(params);
        }

        /**
         * Codes with an assigning case get a region form, such as "ja" to "ja-JP" or "und" to
         * "en-US". Listed codes without an assignment, and unknown codes, are returned unchanged,
         * so "pl" stays "pl".
         */
        private String getTTSLanguageCode(String lang) {
            switch (lang) {
                case "af":
                    break;
                case "sq":
                    break;
                case "am":
                    break;
                case "ar":
                    lang = "ar-XA";
                    break;
                case "hy":
                    break;
                case "az":
                    break;
                case "eu":
                    break;
                case "be":
                    break;
                case "bn":
                    lang = "bn-IN";
                    break;
                case "bs":
                    break;
                case "bg":
                    break;
                case "ca":
                    break;
                case "ceb":
                    break;
                case "ny":
                    break;
                case "zh-cn":
                    break;
                case "zh-tw":
                    break;
                case "co":
                    break;
                case "hr":
                    break;
                case "cs":
                    lang = "cs-CZ";
                    break;
                case "da":
                    lang = "da-DK";
                    break;
                case "nl":
                    lang = "nl-NL";
                    break;
                case "en":
                case "und":
                    lang = "en-US";
                    break;
                case "eo":
                    break;
                case "et":
                    break;
                case "fil":
                    lang = "fil-PH";
                    break;
                case "fi":
                    break;
                case "fr":
                    lang = "fr-FR";
                    break;
                case "fy":
                    break;
                case "gl":
                    break;
                case "ka":
                    break;
                case "de":
                    lang = "de-DE";
                    break;
                case "el":
                    lang = "el-GR";
                    break;
                case "gu":
                    break;
                case "ht":
                    break;
                case "ha":
                    break;
                case "haw":
                    break;
                case "iw":
                    break;
                case "he":
                    break;
                case "hi":
                    lang = "hi-IN";
                    break;
                case "hmn":
                    break;
                case "hu":
                    lang = "hu-HU";
                    break;
                case "is":
                    break;
                case "ig":
                    break;
                case "id":
                    lang = "id-ID";
                    break;
                case "ga":
                    break;
                case "it":
                    lang = "it-IT";
                    break;
                case "ja":
                    lang = "ja-JP";
                    break;
                case "jw":
                    break;
                case "kn":
                    break;
                case "kk":
                    break;
                case "km":
                    break;
                case "ko":
                    lang = "ko-KR";
                    break;
                case "ku":
                    break;
                case "ky":
                    break;
                case "lo":
                    break;
                case "la":
                    break;
                case "lv":
                    break;
                case "lt":
                    break;
                case "lb":
                    break;
                case "mk":
                    break;
                case "mg":
                    break;
                case "ms":
                    break;
                case "ml":
                    break;
                case "mt":
                    break;
                case "mi":
                    break;
                case "mr":
                    break;
                case "mn":
                    break;
                case "my":
                    break;
                case "ne":
                    break;
                case "nb":
                    lang = "nb-NO";
                    break;
                case "ps":
                    break;
                case "fa":
                    break;
                case "pl":
                    break;
                case "pt":
                    lang = "pt-PT";
                    break;
                case "pa":
                    break;
                case "ro":
                    break;
                case "ru":
                    lang = "ru-RU";
                    break;
                case "sm":
                    break;
                case "gd":
                    break;
                case "sr":
                    break;
                case "st":
                    break;
                case "sn":
                    break;
                case "sd":
                    break;
                case "si":
                    break;
                case "sk":
                    break;
                case "sl":
                    break;
                case "so":
                    break;
                case "es":
                    lang = "es-ES";
                    break;
                case "su":
                    break;
                case "sw":
                    break;
                case "sv":
                    lang = "sv-SE";
                    break;
                case "tg":
                    break;
                case "ta":
                    break;
                case "te":
                    break;
                case "th":
                    lang = "th-TH";
                    break;
                case "tr":
                    lang = "tr-TR";
                    break;
                case "uk":
                    lang = "uk-UA";
                    break;
                case "ur":
                    break;
                case "uz":
                    break;
                case "vi":
                    lang = "vi-VN";
                    break;
                case "cy":
                    break;
                case "xh":
                    break;
                case "yi":
                    break;
                case "yo":
                    break;
                case "zu":
                    break;
                case "zh":
                    lang = "cmn-CN"; // Mandarin Chinese
                    break;

            }

            return lang;
        }

        /**
         * Appends a voice suffix to the language code. For example, "ja-JP" gives
         * "ja-JP-Wavenet-B", "th-TH" gives "th-TH-Standard-A", and an unmapped "pl" falls to the
         * default "pl-Wavenet-A".
         */
        private String getTTSVoiceCode(String langCode) {
            String voiceCode;

            switch (langCode) {
                case "bn-IN":
                case "th-TH":
                    voiceCode = "-Standard-A";
                    break;
                case "en-US":
                case "es-ES":
                case "ja-JP":
                    voiceCode = "-Wavenet-B";
                    break;
                case "cmn-CN":
                case "tr-TR":
                case "uk-UA":
                case "vi-VN":
                default:
                    voiceCode = "-Wavenet-A";
                    break;
            }

            return langCode + voiceCode;
        }

        /**
         * The network request runs on a background thread, and the file is written in
         * onPostExecute on the main thread.
         */
        private class TTSAsyncTask extends AsyncTask<String, Void, String> {

            @Override
            protected String doInBackground(String... allParams) {
                String text = allParams[0];
                String lang = allParams[1];
                // The server base comes from a system property, with a fixed default; the endpoint
                // name is appended to it.
                String server_url  = System.getProperty("ttsserver.url", "https://tts-server.example/") + "text2speech.php";

                Log.d(TAG, "doInBackground: " + server_url);
                try {
                    URL url = new URL(server_url);
                    HttpURLConnection iConn = (HttpURLConnection) url.openConnection();

                    iConn.setRequestMethod("POST");
                    iConn.setDoOutput(true);

                    iConn.connect();

                    // Gson writes the request as input.text, voice.languageCode and voice.name,
                    // and audioConfig.audioEncoding and audioConfig.speakingRate.
                    String json_para = new Gson().toJson(new TTSAsyncTask.RequestParams(text, lang, "MP3"));

                    // A failed write is only logged; the response code below then decides the
                    // result.
                    try (OutputStream os = iConn.getOutputStream()) {
                        byte[] input = json_para.getBytes("UTF-8");
                        os.write(input, 0, input.length);
                        os.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // Only status 200 is accepted. Any other code returns null with isSetup reset.
                    int response = iConn.getResponseCode();
                    if (response == HttpURLConnection.HTTP_OK) {
                        Log.d(TAG, "doInBackground: HTTP_OK");

                        try {
                            StringBuilder responseText= new StringBuilder();
                            InputStream responseStream = iConn.getInputStream();
                            BufferedReader reader = new BufferedReader(
                                    new InputStreamReader(responseStream, "UTF-8"));

                            String line;
                            // Each line is prefixed with a newline, which the JSON parser treats
                            // as whitespace.
                            while ((line = reader.readLine())!=null){
                                responseText.append("\n");
                                responseText.append(line);
                            }
                            responseStream.close();

                            // Only the base64 audioContent field of the reply is used.
                            AudioResponse audioResponse = new Gson().fromJson(responseText.toString(), AudioResponse.class);
                            Log.d(TAG, "doInBackground: audioFile=" + audioResponse.audioContent.substring(0, 100));

                            return audioResponse.audioContent;
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Any failure while reading or parsing returns null, so the entry is
                            // fetched again later.
                            isSetup = false;
                            return null;
                        }
                    } else {
                        Log.d(TAG, "doInBackground: (not) HTTP_OK");
                        isSetup = false;
                        return null;
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Reached when the connection or a request step throws before a response is
                // handled.
                isSetup = false;

                return null;
            }

            @Override
            protected void onPostExecute(String audioContent) {
                super.onPostExecute(audioContent);

                // With no audio, tmpFile stays null and isSetup is cleared, so a later tick
                // retries the download.
                if (audioContent == null) {
                    isSetup = false;
                    tmpFile = null;
                    return;
                }

                try {
                    // Temp file for MediaPlayer
                    tmpFile = File.createTempFile(tmpFileName, "mp3",
                            getCacheDir());

                    // The decoded bytes are written into the temp file in the app's cache
                    // directory, which the runnable then hands to the player.
                    FileOutputStream fos = new FileOutputStream(tmpFile);
                    DataOutputStream dos = new DataOutputStream(fos);
                    byte[] decoded = Base64.decode(audioContent, Base64.NO_WRAP); // Convert base64 to byte[]
                    dos.write(decoded);
                    dos.close();

                } catch (Exception e) {
                    Log.d(TAG, "onPostExecute: Error text=" + text);
                    e.printStackTrace();
                }
            }

            /**
             * Mirrors the request JSON; its field names become the JSON keys.
             */
            private  class RequestParams {
                SynthesisInput input;
                VoiceSelectionParams voice;
                AudioConfig audioConfig;

                RequestParams(String text, String lang, String encoding) {
                    input = new SynthesisInput(text);
                    voice = new VoiceSelectionParams(lang);
                    audioConfig = new AudioConfig(encoding);
                }

                private class AudioConfig {
                    String audioEncoding;
                    Float speakingRate;

                    AudioConfig(String encoding) {
                        audioEncoding = encoding;
                        // The percentage from the set becomes a speed factor: 100 gives 1.0 and 85
                        // gives 0.85. It reads the enclosing entry's speakingRate100.
                        speakingRate = speakingRate100/(float)100;
                    }
                }

                private class VoiceSelectionParams {
                    // lang: BCP-47 language code
                    String languageCode;
                    /**
                     * The full voice name, made from the language code plus the suffix from
                     * getTTSVoiceCode.
                     */
                    String name;

                    VoiceSelectionParams(String langCode) {
                        languageCode = langCode;
                        name = getTTSVoiceCode(langCode);
                    }
                }

                private class SynthesisInput {
                    String text;

                    SynthesisInput(String input_text) {
                        text = input_text;
                    }
                }
            }

            /**
             * Only audioContent is read from the server's JSON reply.
             */
            private class AudioResponse {
                String audioContent;

                AudioResponse(String audioContent) {
                    this.audioContent = audioContent;
                }
            }
        }
    }

    /**
     * Starts downloads for the current entry and the next two that exist. For example, index 7 in
     * a list of 9 covers 7 and 8; entries already set up are skipped.
     */
    private void bufferPrepareTTSQueues() {
        for (int i = 0; i < BUFFER_SIZE; i++) {
            if (mQueueIndex + i < mTTSQueues.size()) mTTSQueues.get(mQueueIndex + i).setupAudioFile();
        }
    }

    // Set metadata for media controller to pass queue index
    private void setMetaData() {
        Log.d(TAG, "setMetaData: queue=" + mQueueIndex
                + ", card_index=" + mTTSQueues.get(mQueueIndex).index
                + ", card_part=" + mTTSQueues.get(mQueueIndex).part);

        // Requires mQueueIndex to be below the list size. The new metadata reaches the controller
        // callback, which rebuilds the notification.
        mMediaSession.setMetadata(new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, mTitle)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, mTitleSub)
                .putLong(KEY_QUEUE_INDEX, mQueueIndex)
                .putLong(KEY_CARD_INDEX, mTTSQueues.get(mQueueIndex).index)
                .putLong(KEY_CARD_PART, mTTSQueues.get(mQueueIndex).part)
                .build());
    }

    /**
     * Called from both onStop and onDestroy, so a second call lands in the catch.
     */
    private void unregisterNoisyReceiver() {
        try {
            unregisterReceiver(mNoisyAudioStreamReceiver);
        } catch (IllegalArgumentException e) {
            // Not registered: nothing was played yet, or it was already unregistered.
        }
    }

    /**
     * Shared by every pause and stop path. The player's pause is wrapped because it can throw when
     * the player is not started.
     */
    private void pauseAutoLearning() {
        Log.d(TAG, "pauseAutoLearning");
        try {
            mMediaPlayer.pause();
        } catch (Exception e) {
            e.printStackTrace();
        }
        mHandler.removeCallbacks(mRunnable);

        // The PAUSED state drops the pause action. Through the controller callback it also
        // refreshes the notification, which then leaves the foreground.
        mMediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                //
                // Action bits represent a set of actions supported by the session.
                // Each action is identified by a unique bit in a mask
                .setActions(PlaybackStateCompat.ACTION_PLAY
                        | PlaybackStateCompat.ACTION_STOP
                        | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                        | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)
                .setState(PlaybackStateCompat.STATE_PAUSED, mMediaPlayer.getCurrentPosition(), 1)
                .build());
    }

}
