/*
 * Runs a screen that plays a flashcard set aloud through a background media service and shows the
 * cards in a list that follows playback. onCreate builds the card list from shared application
 * state, starts the service and connects a media browser. Once connected, the browser's callback
 * creates a controller. Metadata and playback-state callbacks from that controller scroll and
 * highlight the current card and swap the play/pause button's action. Shuffle and repeat modes are
 * kept in shared preferences per set file, while per-part language, speed and repetition settings
 * go into the flashcard set itself. After any of those set settings changes, the browser is
 * dropped and connected again.
 */
package com.dalmevex.flashcard;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.applovin.adview.AppLovinAdView;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdkUtils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.mlkit.nl.languageid.LanguageIdentifier;
import com.dalmevex.flashcard.billing.BillingManager;
import com.dalmevex.flashcard.ui.RecyclerViewAdapterAutoLearning;

import java.util.ArrayList;
import java.util.List;

/**
 * Each card has four parts: question, question sub, answer and answer sub. The three settings
 * dialogs show one row for each part, in that order.
 */
public class AutoLearningActivity extends AppCompatActivity {
    // region attribute
    private final String TAG = "AutoLearningActivity";
    private final String MESSAGE_ID = "FlashCardAutoLearning";
    /**
     * Counts how many times this screen has been created. The billing offer below uses it to
     * decide when to show itself.
     */
    private final String KEY_LAUNCH_COUNT_AUTO_LEARNING = "launch_count.auto_learning";
    private LanguageIdentifier mLanguageIdentifier;
    private AdView mAdView;
    /**
     * uiMode as it was when onCreate ran. onConfigurationChanged compares the new value against
     * it.
     */
    int mUiMode;
    private BillingManager mBillingManager;

    private RecyclerView mRecyclerView;
    private RecyclerViewAdapterAutoLearning mAdapter;
    private LinearLayoutManager mLinearLayoutManager;
    private RecyclerView.SmoothScroller mSmoothScroller;
    private FloatingActionButton mButtonPlay;
    private View mButtonSkipNext, mButtonSkipPrev;
    private View mButtonShuffle, mButtonRepeat;
    private ImageView mImgButtonShuffle, mImgButtonRepeat;
    /**
     * Taken from the application object in onCreate. Its dir name plus file name forms the suffix
     * of every per-set preference key used here.
     */
    private FlashCardManager mFlashCardManager;
    SharedPreferences mPreferences;

    /**
     * Parallel by index to LANG_STRING. Both have 17 entries, so the language picker's selected
     * position can be used directly as an index into this array. getSimpleLangCode skips the empty
     * last entry when matching.
     */
    private static final String[] LANG_IDS = new String[]{"en",
            "ar", "de", "es", "fr", "it",
            "id", "ja", "ko", "nl", "pt",
            "ru", "th", "uk", "vi", "zh", "",};

    /**
     * Label resources for the language picker, at the same positions as LANG_IDS. showDialogLang
     * looks up labels here using indexes from getIndexLangCode.
     */
    private final int []
            LANG_STRING = {
                    R.string.search_lang_en,
                    R.string.search_lang_ar, R.string.search_lang_de, R.string.search_lang_es, R.string.search_lang_fr, R.string.search_lang_it,
                    R.string.search_lang_id, R.string.search_lang_ja, R.string.search_lang_ko, R.string.search_lang_nl, R.string.search_lang_pt,
                    R.string.search_lang_ru, R.string.search_lang_th, R.string.search_lang_uk, R.string.search_lang_vi,
                    R.string.auto_learning_zh_mandarin, R.string.auto_learning_auto_identification,};
    /**
     * Labels for the speed picker. They sit at the same positions as SPEED_INT, so entry 3 is the
     * label for 100.
     */
    private final int []
            SPEED_STRING = {
                R.string.speed_160, R.string.speed_140, R.string.speed_120, R.string.speed_100,
                R.string.speed_080, R.string.speed_060, R.string.speed_040,
    };
    /**
     * Speaking rates stored in the set under the "speaking_rate_100_*" keys. A stored value that
     * is not in this list gets no matching label in showDialogSpeed.
     */
    private final int []
            SPEED_INT = {160, 140, 120, 100,
                80, 60, 40,
    };
    MediaBrowserCompat mMediaBrowser;
    MediaControllerCompat mMediaController;
    private ArrayList<FlashCardManager.FlashCard> mCards;
    /**
     * Runs each time a MediaBrowserCompat connects: in onCreate and after every settings change.
     * Each run creates a fresh controller, so the controller callback is registered on the newest
     * controller.
     */
    private final MediaBrowserCompat.ConnectionCallback mConnectionCallback = new MediaBrowserCompat.ConnectionCallback() {
        @Override
        public void onConnected() {
            Log.d(TAG, "onConnected");
            mMediaController =
                    new MediaControllerCompat(AutoLearningActivity.this, mMediaBrowser.getSessionToken());
            mMediaController.registerCallback(mMediaControllerCallback);

            // Display the initial state
            if (mMediaController.getPlaybackState() != null
                    && mMediaController.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING) {
                // The callbacks are fed by hand only when the service is already playing. That way
                // a reconnect during playback restores the highlight and the pause button straight
                // away.
                mMediaControllerCallback.onMetadataChanged(mMediaController.getMetadata());
                mMediaControllerCallback.onPlaybackStateChanged(mMediaController.getPlaybackState());
            }
            // Subscribing leads to onChildrenLoaded, which sets up the play button only when the
            // service has no playback state yet.
            mMediaBrowser.subscribe(mMediaBrowser.getRoot(), mSubscriptionCallback);
        }
    };
    private final MediaBrowserCompat.SubscriptionCallback mSubscriptionCallback =
            new MediaBrowserCompat.SubscriptionCallback() {
                @Override
                public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children) {
                    Log.d(TAG, "onChildrenLoaded");
                    // With no playback state the service has not played anything in this session.
                    // The first press plays media id "0" instead of resuming.
                    if (mMediaController.getPlaybackState() == null) {
                        mButtonPlay.setImageResource(R.drawable.ic_fill_play_arrow);
                        mButtonPlay.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                mMediaController.getTransportControls().playFromMediaId("0", null);
                            }
                        });
                    }
                }
            };
    /**
     * Index and part of the highlighted card. They start at -1, and onCreate sets them to the
     * bookmark and part 0.
     */
    private int mCardIndex = -1, mCardPart = -1;
    private final MediaControllerCompat.Callback mMediaControllerCallback =
            new MediaControllerCompat.Callback() {
                @Override
                public void onMetadataChanged(MediaMetadataCompat metadata) {
                    // The service passes the card position and the part being spoken as long
                    // metadata extras under these two keys.
                    int index = (int) metadata.getLong("flashcard.key_card_index"),
                            part = (int) metadata.getLong("flashcard.key_card_part");
                    Log.d(TAG, "onMetadataChanged: index=" + index + ", part=" + part);
                    mCardPart = part;
                    // Scrolling happens only when the card changes, not when only the part within
                    // the same card moves on. This keeps the list from scrolling again for every
                    // part.
                    if (mCardIndex != index) {
                        mCardIndex = index;
                        // scroll the new card to the top
                        mSmoothScroller.setTargetPosition(mCardIndex);
                        mLinearLayoutManager.startSmoothScroll(mSmoothScroller);
                    }
                    // Runs on every metadata change, so the highlight follows part changes within
                    // the same card too.
                    mAdapter.setHighlight(mCardIndex, mCardPart);
                }

                @Override
                public void onPlaybackStateChanged(PlaybackStateCompat state) {
                    Log.d(TAG, "onPlaybackStateChanged");
                    // The listener is replaced on each state change. Any state other than playing,
                    // including paused, stopped or buffering, makes the button resume with play().
                    if (state.getState() == PlaybackStateCompat.STATE_PLAYING) {
                        mButtonPlay.setImageResource(R.drawable.ic_fill_pause);
                        mButtonPlay.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                mMediaController.getTransportControls().pause();
                            }
                        });
                    } else {
                        mButtonPlay.setImageResource(R.drawable.ic_fill_play_arrow);
                        mButtonPlay.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                mMediaController.getTransportControls().play();
                            }
                        });
                    }
                }
            };
    // endregion

    private void validateRepeatAndShuffleBtn() {
        // Reads the same per-set keys as onCreate and the button listeners, so the icons always
        // show what is saved.
        String nameDirFile = mFlashCardManager.getDirName() + mFlashCardManager.getFileName();
        int repeatMode = mPreferences.getInt("key_auto_repeat_" + nameDirFile, 0);
        // Repeat mode 2 shows the repeat-all icon and 1 shows the repeat-one icon. Any other
        // value, including the default 0, shows the plain repeat icon.
        if (repeatMode == 2)
            mImgButtonRepeat.setImageResource(R.drawable.ic_outline_repeat_on);
        else if (repeatMode == 1)
            mImgButtonRepeat.setImageResource(R.drawable.ic_outline_repeatone_on);
        else
            mImgButtonRepeat.setImageResource(R.drawable.ic_outline_repeat);

        int shuffleMode = mPreferences.getInt("key_auto_shuffle_" + nameDirFile, 0);
        // Only the value 1 counts as shuffle on. Any other stored value shows the off icon.
        if (shuffleMode == 1)
            mImgButtonShuffle.setImageResource(R.drawable.ic_outline_shuffle_on);
        else
            mImgButtonShuffle.setImageResource(R.drawable.ic_outline_shuffle);
    }

    /**
     * Needs mMediaController to be set, which only happens after onConnected has run.
     */
    private void play(String mediaId) {
        Log.d(TAG, "play id:" + mediaId);
        mMediaController.getTransportControls().playFromMediaId(mediaId, null);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        Log.d(TAG, "onConfigurationChanged");
        super.onConfigurationChanged(configuration);
        final int currentUiMode = configuration.uiMode;
        // uiMode includes the night-mode bits, so switching between light and dark rebuilds the
        // whole screen with the new theme. Any other configuration change only refreshes the ad
        // view's drawable state, when there is one.
        if (mUiMode != currentUiMode)
            recreate();
        else if (mAdView != null)
            mAdView.refreshDrawableState();
    }


    /**
     * Returns the first LANG_IDS entry found anywhere inside the code, testing in array order. For
     * example, "pt-BR" checks en, ar, de and so on up to "pt" and returns "pt". A code that
     * contains none of the entries comes back unchanged.
     */
    public static String getSimpleLangCode(String langcode) {
        for (String lc : LANG_IDS) {
            if (!"".equals(lc))
                if (langcode.contains(lc))
                    return lc;
        }
        return langcode;
    }

    /**
     * Maps a language code to its position in LANG_IDS and LANG_STRING. For example, "ja-JP"
     * simplifies to "ja" and returns 7.
     */
    public int getIndexLangCode(String langcode) {
        String simplified = getSimpleLangCode(langcode);
        Log.d(TAG, "getIndexLangCode: langcode=" + langcode + ", simplified=" + simplified);
        for (int i = 0; i < LANG_IDS.length; i++) {
            if (LANG_IDS[i].equals(simplified)) {
                Log.d(TAG, "getIndexLangCode: i=" + i);
                return i;
            }
        }
        // A code such as "sv" comes back unchanged from getSimpleLangCode, matches no entry, and
        // gets index 16, the last slot.
        return LANG_IDS.length - 1; // default auto
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        setContentView(R.layout.activity_auto_learning);
        // Keeps the screen awake while this activity is in front, so the list stays visible during
        // hands-free playback.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Saved here so onConfigurationChanged can tell a theme change apart from other
        // configuration changes.
        mUiMode = getResources().getConfiguration().uiMode;
// region init banner
        FrameLayout viewGroup = findViewById(R.id.adView);
        // When Google Play services is available, an adaptive AdMob banner is placed in the frame.
        // Otherwise an AppLovin banner is used.
        final int isGooglePlayServiceAvailableCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        final boolean isGooglePlayServiceAvailable = isGooglePlayServiceAvailableCode == ConnectionResult.SUCCESS;
        if (isGooglePlayServiceAvailable) {// create ads
            mAdView = new AdView(this);
            viewGroup.addView(mAdView);
            mAdView.setAdUnitId(getString(R.string.banner_ad_unit_id_auto_learning));
            mAdView.setAdSize(getAdSize());
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        } else {
            AppLovinAdSize adBannerSize = AppLovinAdSize.BANNER;
            // This banner is kept only in a local, so the mAdView field stays null on this path.
            // Later uses of mAdView check for null for that reason.
            AppLovinAdView appLovinAdView = new AppLovinAdView(adBannerSize, this);
            // 90 dp on tablets and 50 dp otherwise, converted to pixels for the frame layout
            // params.
            int heightPx = AppLovinSdkUtils.dpToPx(this, AppLovinSdkUtils.isTablet(this) ? 90 : 50);
            appLovinAdView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, heightPx));
            viewGroup.addView(appLovinAdView);
            appLovinAdView.loadNextAd();
        }

// endregion
        mFlashCardManager = ((InitApplication) getApplication()).mFlashCardManager;

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The toolbar title comes from the set's "title" key.
        getSupportActionBar().setTitle(mFlashCardManager.getFlashCardSet().getKey("title"));

        Drawable navigationIcon = ContextCompat.getDrawable(this, R.drawable.ic_outline_close);
        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(R.attr.colorToolbarIcon, typedValue, true);
        navigationIcon.setTint(typedValue.data);
        getSupportActionBar().setHomeAsUpIndicator(navigationIcon);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = mPreferences.edit();
        String nameDirFile = mFlashCardManager.getDirName() + mFlashCardManager.getFileName();
        // The shuffle flag has to be read before setupCardsAutoLearning, because that call builds
        // the card order. This is why the shuffle button recreates the activity instead of just
        // updating an icon.
        boolean isShuffle = mPreferences.getInt("key_auto_shuffle_" + nameDirFile, 0) == 1;
        ((InitApplication) getApplication()).setupCardsAutoLearning(isShuffle);

        mCards = ((InitApplication) getApplication()).mCardsAutoLearning;
        int bookmarkAuto = mPreferences.getInt("key_bookmark_auto_" + nameDirFile, 0);
        // Clamps a saved bookmark that is past the end of the card list, for example after the set
        // has been shortened. With 10 cards, a bookmark of 12 becomes 9. With no cards the result
        // is -1.
        bookmarkAuto = Math.min(bookmarkAuto, mCards.size() -1);
// region setup recycler view
        mLinearLayoutManager = new LinearLayoutManager(AutoLearningActivity.this);
        // SNAP_TO_START lines the target card up with the top of the list, not just anywhere on
        // screen.
        mSmoothScroller = new LinearSmoothScroller(this) {
            @Override
            protected int getVerticalSnapPreference() {
                return LinearSmoothScroller.SNAP_TO_START;
            }
        };
        // Tapping a card asks the service to jump to that queue position. The list is then
        // scrolled and highlighted only when the service's metadata callback arrives.
        mAdapter = new RecyclerViewAdapterAutoLearning(this, mCards) {
            @Override
            public void onItemClick(int position) {
                Log.d(TAG, "onItemClick: " + position);
                mMediaController.getTransportControls().skipToQueueItem(position);
            }
        };
        mRecyclerView = findViewById(R.id.activity_auto_learning_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        mRecyclerView.setAdapter(mAdapter);
        // bring card to focus
        mCardPart = 0;
        // Until the service reports metadata, the bookmarked card is highlighted and shown with an
        // instant scroll. Setting mCardIndex here also stops the first metadata callback for that
        // same card from starting a smooth scroll.
        mCardIndex = bookmarkAuto;
        mAdapter.setHighlight(bookmarkAuto, 0);
        // A plain scrollToPosition jumps with no animation on first display. Later moves use the
        // smooth scroller.
        mRecyclerView.scrollToPosition(bookmarkAuto);
// endregion

        mButtonPlay = findViewById(R.id.activity_auto_btn_play);
        mButtonSkipNext = findViewById(R.id.activity_auto_btn_skip_next);
        mButtonSkipPrev = findViewById(R.id.activity_auto_btn_skip_prev);
        mButtonShuffle = findViewById(R.id.activity_auto_btn_shuffle);
        mButtonRepeat = findViewById(R.id.activity_auto_btn_repeat);
        mImgButtonShuffle = findViewById(R.id.activity_auto_btn_shuffle_img);
        mImgButtonRepeat = findViewById(R.id.activity_auto_btn_repeat_img);

        mButtonSkipNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mMediaController.getTransportControls().skipToNext();
            }
        });
        mButtonSkipPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mMediaController.getTransportControls().skipToPrevious();
            }
        });
        mButtonRepeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each press cycles the mode 0 → 2 → 1 → 0, that is off, repeat all, repeat one.
                // The new value is saved before the icons are refreshed from preferences.
                int repeatMode = mPreferences.getInt("key_auto_repeat_" + nameDirFile, 0);
                if (repeatMode == 2) repeatMode = 1;
                else if (repeatMode == 1) repeatMode = 0;
                else repeatMode = 2;
                editor.putInt("key_auto_repeat_" + nameDirFile, repeatMode).apply();
                validateRepeatAndShuffleBtn();
            }
        });
        mButtonShuffle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles between 0 and 1 and saves the value. The activity is then recreated so
                // onCreate rebuilds the card order with the new flag.
                int shuffleMode = mPreferences.getInt("key_auto_shuffle_" + nameDirFile, 0);
                if (shuffleMode == 1) shuffleMode = 0;
                else shuffleMode = 1;
                editor.putInt("key_auto_shuffle_" + nameDirFile, shuffleMode).apply();
                recreate();
            }
        });

        Intent intent = new Intent(this, AutoLearningService.class);
        // Stopping before starting makes the service start again every time this screen is
        // created, including after a recreate for shuffle or theme.
        stopService(intent); // restart service
        startService(intent);
        mMediaBrowser = new MediaBrowserCompat(this,
                new ComponentName(this, AutoLearningService.class),
                mConnectionCallback,
                null);
        // Connecting is asynchronous. Until onConnected runs, mMediaController is null, so the
        // skip, repeat-dialog and card-tap handlers depend on the connection having finished.
        mMediaBrowser.connect();

        // region billing offer
        int launch_count = mPreferences.getInt(KEY_LAUNCH_COUNT_AUTO_LEARNING, 0);

        mBillingManager = new BillingManager(this);
        if (mBillingManager.getPremiumUpgradePurchased()) {
            if (null != mAdView) mAdView.setVisibility(View.GONE);
        } else {
            // The offer is shown only when the user has not opted out, the launch count is a
            // multiple of 15 and a price string is available. Counts 0, 15, 30 and so on qualify,
            // so the very first launch can show it.
            if ((!mPreferences.getBoolean("billing_never_offer", false))
                    & ((launch_count % 15) == 0)
                    & (!mBillingManager.getPriceUpgrade().isEmpty())) {
                AlertDialog.Builder builder = new AlertDialog.Builder(AutoLearningActivity.this);
                builder.setTitle(R.string.billing_offer_title)
                        .setMessage(getString(R.string.billing_offer_content, mBillingManager.getPriceUpgrade()))
                        .setPositiveButton(R.string.billing_offer_positive, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Log.d(TAG, "onClick: billing_positive");
                                mBillingManager.purchasePremiumUpgrade();
                            }
                        })
                        .setNegativeButton(R.string.dialog_not_now, null)
                        .setNeutralButton(R.string.dialog_never_ask_again, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Log.d(TAG, "onClick: billing_not_now");
                                // Stores the opt-out that the offer condition above checks, so the
                                // dialog never comes back.
                                editor.putBoolean("billing_never_offer", true);
                                editor.apply();
                            }
                        })
                ;
                // Create the AlertDialog object and show it
                builder.create().show();
            }
        }

        // save launch count
        editor.putInt(KEY_LAUNCH_COUNT_AUTO_LEARNING, launch_count + 1);
        // Counted on every onCreate, including recreates from shuffle or a theme change, and for
        // premium users as well.
        editor.apply();
// endregion billing offer
        validateRepeatAndShuffleBtn();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home button returns true at once. The three dialog items open their dialog and
        // then still return whatever the superclass returns.
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // Respond to the action bar's Up/Home button
            onBackPressed();
            return true;
        } else if (id == R.id.action_language) {
            showDialogLang();
        } else if (id == R.id.action_repetition) {
            showDialogRepetition();
        } else if (id == R.id.action_speed) {
            showDialogSpeed();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Row adapter for the three settings dialogs. titles and details must both be set, with equal
     * length, before the dialog is shown. getItem returns null because rows are built straight
     * from the two arrays.
     */
    private class AlertDialogListAdapter extends BaseAdapter {
        int[] titles;
        String[] details;

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // A recycled row is reused as it is, and only its two text views are updated.
            if (view == null)
                view = getLayoutInflater().inflate(R.layout.alert_row_list_view, null);
            ((TextView) view.findViewById(R.id.text1)).setText(titles[position]);
            ((TextView) view.findViewById(R.id.text2)).setText(details[position]);
            return view;
        }
    }

    private void showDialogRepetition() {
        final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        final AlertDialogListAdapter alertDialogListAdapter = new AlertDialogListAdapter();
        alertDialogListAdapter.titles = new int[]{R.string.edit_card_que, R.string.edit_card_que_sub, R.string.edit_card_ans, R.string.edit_card_ans_sub,};
// region repetition_selection
        // default repetitions: 1 for question and answer, 0 for their subs
        int [] repetions = {1, 0, 1, 0};
        // Keys in the flashcard set, in the same part order as the titles. A missing or
        // non-numeric value keeps the default from the array above.
        String[] keys = new String[]{"lang_que_repetition", "lang_que_sub_repetition", "lang_ans_repetition", "lang_ans_sub_repetition",};
        alertDialogListAdapter.details = new String[4];
        for (int i = 0; i < 4; i++) {
            String key = keys[i];
            String repe = mFlashCardManager.getFlashCardSet().getKey(key);
            if (FlashCardManager.isNumber(repe))
                repetions[i] = Integer.parseInt(repe);
            // Capped at 4 so the value fits as an index into the five choices, 0 to 4, in the
            // sub-dialog. For example, a stored 7 is shown and preselected as 4.
            repetions[i] = Math.min(repetions[i], 4);
            alertDialogListAdapter.details[i] = String.valueOf(repetions[i]);
        }
// endregion
        builder.setAdapter(alertDialogListAdapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, final int whichQueORAns) {
                Log.d(TAG, "onClick: " + whichQueORAns);
                final String title = getString(R.string.auto_learning_repetition);
                String question = getString(alertDialogListAdapter.titles[whichQueORAns]);
                final String selected = alertDialogListAdapter.details[whichQueORAns];
                final String[] keys = new String[]{"lang_que_repetition", "lang_que_sub_repetition", "lang_ans_repetition", "lang_ans_sub_repetition",};
                androidx.appcompat.app.AlertDialog.Builder subBuilder = new androidx.appcompat.app.AlertDialog.Builder(builder.getContext());
                subBuilder.setTitle(title + " - " + question);
                final String[] charRepetitions = new String[]{"0","1","2","3","4",};
                // The current count doubles as the preselected position, because each choice's
                // position equals its value.
                subBuilder.setSingleChoiceItems(charRepetitions, repetions[whichQueORAns], new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, final int repeateSelection) {
                        Log.d(TAG, "onClick repeateSelection: " + repeateSelection);
                        String key = keys[whichQueORAns];
                        String repetition = charRepetitions[repeateSelection];
                        // Compared against the clamped value shown in the list. Picking the value
                        // that is already shown skips the save and the reconnect.
                        if (!repetition.equals(selected)) {
                            mFlashCardManager.isNeedOverwrite = true;
                            mFlashCardManager.getFlashCardSet().setKey(key, String.valueOf(repeateSelection));
                            mFlashCardManager.saveFileAsync(false);
                            // The old browser and controller are let go. Connecting a new browser
                            // runs onConnected again, which builds a new controller and subscribes
                            // again.
                            disconnectBrowser();
                            mMediaBrowser = new MediaBrowserCompat(getApplicationContext(),
                                    new ComponentName(getApplicationContext(), AutoLearningService.class),
                                    mConnectionCallback,
                                    null);
                            mMediaBrowser.connect();
                        }
                        dialog.dismiss();
                        // Clicking a row in the adapter list closes the first dialog. Calling this
                        // method again reopens it with values read fresh from the set.
                        showDialogRepetition();
                    }
                });
                subBuilder.show();
            }
        });
        builder.setTitle(R.string.auto_learning_repetition);
        builder.setPositiveButton(R.string.dialog_ok, null);
        builder.show();
    }
    private void showDialogSpeed() {
        final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        final AlertDialogListAdapter alertDialogListAdapter = new AlertDialogListAdapter();
        alertDialogListAdapter.titles = new int[]{R.string.edit_card_que, R.string.edit_card_que_sub, R.string.edit_card_ans, R.string.edit_card_ans_sub,};
// region speed_selection
        // default speed = 100
        String[] keys = new String[]{"speaking_rate_100_que", "speaking_rate_100_que_sub", "speaking_rate_100_ans", "speaking_rate_100_ans_sub",};
        int [] speeds = new int[]{100, 100, 100, 100};
        // Position 3 in SPEED_INT is 100, the default, so a missing key preselects 100.
        int [] selecteds = new int[]{3, 3, 3, 3};
        alertDialogListAdapter.details = new String[4];
        for (int i = 0; i < 4; i++) {
            String key = keys[i];
            String speed = mFlashCardManager.getFlashCardSet().getKey(key);
            if (FlashCardManager.isNumber(speed))
                speeds[i] = Integer.parseInt(speed);
            // Finds the label and picker position for the stored rate. When the rate is not in
            // SPEED_INT, the detail stays null and the preselection stays at 3.
            for (int j = 0; j < SPEED_INT.length; j++) {
                if (SPEED_INT[j] == speeds[i]) {
                    alertDialogListAdapter.details[i] = getString(SPEED_STRING[j]);
                    selecteds[i] = j;
                }
            }
        }
// endregion
        builder.setAdapter(alertDialogListAdapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, final int whichQueORAns) {
                Log.d(TAG, "onClick: " + whichQueORAns);
                final String title = getString(R.string.auto_learning_speed);
                String question = getString(alertDialogListAdapter.titles[whichQueORAns]);
                final int selected = selecteds[whichQueORAns];
                final String[] keys = new String[]{"speaking_rate_100_que", "speaking_rate_100_que_sub", "speaking_rate_100_ans", "speaking_rate_100_ans_sub",};
                androidx.appcompat.app.AlertDialog.Builder subBuilder = new androidx.appcompat.app.AlertDialog.Builder(builder.getContext());
                subBuilder.setTitle(title + " - " + question);
                int lenAlert = SPEED_STRING.length;
                CharSequence[] charSpeeds = new CharSequence[lenAlert];
                for (int i = 0; i < lenAlert; i++) {
                    charSpeeds[i] = getString(SPEED_STRING[i]);
                }
                subBuilder.setSingleChoiceItems(charSpeeds, selected, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, final int speedSelection) {
                        Log.d(TAG, "onClick repeateSelection: " + speedSelection);
                        String key = keys[whichQueORAns];
                        String speed = mFlashCardManager.getFlashCardSet().getKey(key);
                        String selectedSpeed = String.valueOf(SPEED_INT[speedSelection]);
                        // Compared as strings against the raw stored key. A missing key, or one in
                        // a different number format, counts as a change and is saved.
                        if (!selectedSpeed.equals(speed)) {
                            mFlashCardManager.isNeedOverwrite = true;
                            mFlashCardManager.getFlashCardSet().setKey(key, String.valueOf(SPEED_INT[speedSelection]));
                            mFlashCardManager.saveFileAsync(false);
                            // Reconnects the same way as the repetition dialog, so onConnected
                            // creates a new controller.
                            disconnectBrowser();
                            mMediaBrowser = new MediaBrowserCompat(getApplicationContext(),
                                    new ComponentName(getApplicationContext(), AutoLearningService.class),
                                    mConnectionCallback,
                                    null);
                            mMediaBrowser.connect();
                        }
                        dialog.dismiss();
                        showDialogSpeed();
                    }
                });
                subBuilder.show();
            }
        });
        builder.setTitle(R.string.auto_learning_speed);
        builder.setPositiveButton(R.string.dialog_ok, null);
        builder.show();
    }
    private void showDialogLang() {
        final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        final AlertDialogListAdapter alertDialogListAdapter = new AlertDialogListAdapter();
        alertDialogListAdapter.titles = new int[]{R.string.edit_card_que, R.string.edit_card_que_sub, R.string.edit_card_ans, R.string.edit_card_ans_sub,};
// region language_selection
        int langQueIndex = getIndexLangCode(mFlashCardManager.getFlashCardSet().getLang(0));
        int langQueSubIndex = getIndexLangCode(mFlashCardManager.getFlashCardSet().getLang(1));
        int langAnsIndex = getIndexLangCode(mFlashCardManager.getFlashCardSet().getLang(2));
        int langAnsSubIndex = getIndexLangCode(mFlashCardManager.getFlashCardSet().getLang(3));
        int[] indexes = new int[4];
        // These are string resource ids, not positions. They are only used to fill the detail text
        // of each row.
        indexes[0] = LANG_STRING[langQueIndex];
        indexes[1] = LANG_STRING[langQueSubIndex];
        indexes[2] = LANG_STRING[langAnsIndex];
        indexes[3] = LANG_STRING[langAnsSubIndex];
        alertDialogListAdapter.details = new String[4];
        for (int i = 0; i < 4; i++)
            alertDialogListAdapter.details[i] = getString(indexes[i]);
        final int[] selecteds = {langQueIndex, langQueSubIndex, langAnsIndex, langAnsSubIndex,};
// endregion language_selection
        builder.setAdapter(alertDialogListAdapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, final int whichQueORAns) {
                Log.d(TAG, "onClick: " + whichQueORAns);
                String title = getString(R.string.auto_learning_language);
                String question = getString(alertDialogListAdapter.titles[whichQueORAns]);
                final int selected = selecteds[whichQueORAns];
                androidx.appcompat.app.AlertDialog.Builder subBuilder = new androidx.appcompat.app.AlertDialog.Builder(builder.getContext());
                subBuilder.setTitle(title + " - " + question);
                int lenAlert = LANG_STRING.length;
                CharSequence[] charSequences = new CharSequence[lenAlert];
                for (int i = 0; i < lenAlert; i++) {
                    charSequences[i] = getString(LANG_STRING[i]);
                }
                subBuilder.setSingleChoiceItems(charSequences, selected, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, final int languageSelection) {
                        Log.d(TAG, "onClick languageSelection: " + LANG_IDS[languageSelection]);
                        String[] keys = new String[]{"lang_que_fixed", "lang_que_sub_fixed", "lang_ans_fixed", "lang_ans_sub_fixed",};
                        String key = keys[whichQueORAns];
                        String valueLang = mFlashCardManager.getFlashCardSet().getKey(key);
                        // The choice is compared with the part's "*_fixed" key, while the new
                        // value is written through setLangFixed with the part index.
                        if (!LANG_IDS[languageSelection].equals(valueLang)) {
                            mFlashCardManager.isNeedOverwrite = true;
                            // Because of the parallel arrays, the picker position selects the
                            // matching language id from LANG_IDS.
                            mFlashCardManager.getFlashCardSet().setLangFixed(whichQueORAns, LANG_IDS[languageSelection]);
                            mFlashCardManager.saveFileAsync(false);
                            disconnectBrowser();
                            mMediaBrowser = new MediaBrowserCompat(getApplicationContext(),
                                    new ComponentName(getApplicationContext(), AutoLearningService.class),
                                    mConnectionCallback,
                                    null);
                            mMediaBrowser.connect();
                        }
                        dialog.dismiss();
                        showDialogLang();
                    }
                });
                subBuilder.show();
            }
        });
        builder.setTitle(R.string.auto_learning_language);
        builder.setPositiveButton(R.string.dialog_ok, null);
        builder.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_auto_learning, menu);
        return true;
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        // Users without the premium upgrade have playback paused and see a reminder whenever the
        // screen leaves the foreground. For premium users playback continues in the background.
        if (!mBillingManager.getPremiumUpgradePurchased()) {
            // Before the browser has connected there is no controller and nothing plays yet.
            if (mMediaController != null) mMediaController.getTransportControls().pause();
            Toast.makeText(this, R.string.auto_learning_promote_premium_upgrade, Toast.LENGTH_SHORT).show();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onPause");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Releases the controller callback and the browser binding before the activity goes away,
        // so no callbacks reach a destroyed screen.
        disconnectBrowser();
        super.onDestroy();
    }

    /** Lets go of the controller's callback and the browser's binding to the service. */
    private void disconnectBrowser() {
        if (mMediaController != null) mMediaController.unregisterCallback(mMediaControllerCallback);
        // mMediaBrowser is always set in onCreate before anything can call this, so it is not
        // null-checked the way the controller is.
        mMediaBrowser.disconnect();
    }

    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Converts pixels to dp for the adaptive banner. For example, 1080 px at density 2.625 is
        // 411.4, which is truncated to 411 dp.
        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                this, adWidth);
    }
}
