/*
 * Schedules up to eight study reminders at fixed day offsets from the last app launch, each
 * showing a different text card that is not yet remembered. setNotificationNewly clears every
 * slot, picks the cards, sets the alarms and saves each card and its title in the default
 * preferences. setNotificationAgain rebuilds the alarms that are still in the future from those
 * saved strings alone. A slot index ties together the day offset, preference keys, message string,
 * notification id and alarm request code, so the parallel arrays must keep the same length and
 * order.
 */
package com.dalmevex.flashcard.notification;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.dalmevex.flashcard.FlashCardManager;
import com.dalmevex.flashcard.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

public class PrepareNotificationManager {
    private final String TAG = "PrepareNotifyManager";

    private final String NOTIFY_KEY_3DAYS = "notify_key_3days";
    private final String NOTIFY_KEY_7DAYS = "notify_key_7days";
    private final String NOTIFY_KEY_10DAYS = "notify_key_10days";
    private final String NOTIFY_KEY_15DAYS = "notify_key_15days";
    private final String NOTIFY_KEY_20DAYS = "notify_key_20days";
    private final String NOTIFY_KEY_30DAYS = "notify_key_30days";
    private final String NOTIFY_KEY_60DAYS = "notify_key_60days";
    private final String NOTIFY_KEY_100DAYS = "notify_key_100days";
    /**
     * Slot i stores its card under this key, and the same index serves as the notification and
     * alarm id.
     */
    private final String NOTIFY_KEYS[] = {NOTIFY_KEY_3DAYS, NOTIFY_KEY_7DAYS, NOTIFY_KEY_10DAYS, NOTIFY_KEY_15DAYS,
            NOTIFY_KEY_20DAYS, NOTIFY_KEY_30DAYS, NOTIFY_KEY_60DAYS, NOTIFY_KEY_100DAYS};

    private final String NOTIFY_KEY_3DAYS_TITLE = "notify_key_3days_title";
    private final String NOTIFY_KEY_7DAYS_TITLE = "notify_key_7days_title";
    private final String NOTIFY_KEY_10DAYS_TITLE = "notify_key_10days_title";
    private final String NOTIFY_KEY_15DAYS_TITLE = "notify_key_15days_title";
    private final String NOTIFY_KEY_20DAYS_TITLE = "notify_key_20days_title";
    private final String NOTIFY_KEY_30DAYS_TITLE = "notify_key_30days_title";
    private final String NOTIFY_KEY_60DAYS_TITLE = "notify_key_60days_title";
    private final String NOTIFY_KEY_100DAYS_TITLE = "notify_key_100days_title";
    private final String NOTIFY_KEYS_TITLE[] = {NOTIFY_KEY_3DAYS_TITLE, NOTIFY_KEY_7DAYS_TITLE, NOTIFY_KEY_10DAYS_TITLE, NOTIFY_KEY_15DAYS_TITLE,
        NOTIFY_KEY_20DAYS_TITLE, NOTIFY_KEY_30DAYS_TITLE, NOTIFY_KEY_60DAYS_TITLE, NOTIFY_KEY_100DAYS_TITLE};
    /**
     * Days after the last launch for each slot, matched by index with the key and message arrays.
     */
    private final long DAYS[] = {3,7,10,15,20,30,60,100};
    private final int NOTIFY_STRS[] = {R.string.notify_3_days_after, R.string.notify_7_days_after,
            R.string.notify_10_days_after, R.string.notify_15_days_after, R.string.notify_20_days_after,
            R.string.notify_30_days_after, R.string.notify_60_days_after, R.string.notify_100_days_after};

    /**
     * Both times are fixed when the object is constructed, so a long-lived instance keeps using
     * the old value of now.
     */
    long mLastLaunch, mNow;
    Context mContext;
    SharedPreferences mPreferences;

    public PrepareNotificationManager(Context context){
        Log.d(TAG, "PrepareNotificationManager");
        mContext = context;
        mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        mNow = Calendar.getInstance().getTimeInMillis();
        // With no stored last launch, now is used instead, so the first reminder comes 71 hours
        // after construction.
        mLastLaunch = mPreferences.getLong("final_launched", mNow);
    }

    public void setNotificationNewly(FlashCardManager fcm){
        SharedPreferences.Editor editor = mPreferences.edit();
        int i;

        // get candidate cards
        final ArrayList<FlashCardManager.FlashCard> NOT_REMEMBERED_CARDS = new ArrayList(fcm.getCardSet(DAYS.length, false));

        // Keep only text cards (TYPE_DEFAULT)
        Iterator itr = NOT_REMEMBERED_CARDS.iterator();
        while(itr.hasNext()) if(((FlashCardManager.FlashCard) itr.next()).type != FlashCardManager.TYPE_DEFAULT) itr.remove();

        // remove all current notifications, their alarms and saved cards; the new cards' are set below
        NotificationHelper notificationHelper = new NotificationHelper(mContext);
        // All eight slots are cleared, not only those about to be refilled, so a slot left empty
        // below keeps no old alarm, notification or saved card.
        for(i=0; i<DAYS.length; i++) {
            notificationHelper.removeNotification(i);
            notificationHelper.cancelScheduledNotification(i);
            editor.remove(NOTIFY_KEYS[i]).remove(NOTIFY_KEYS_TITLE[i]);
        }

        // Eight cards are requested but non-text cards were dropped, so fewer slots may be filled;
        // with five text cards, slots 0 to 4 get the 3, 7, 10, 15 and 20 day reminders.
        for(i=0; i<Math.min(NOT_REMEMBERED_CARDS.size(), DAYS.length); i++){
            FlashCardManager.FlashCard card = NOT_REMEMBERED_CARDS.get(i);
            card.title = fcm.getFlashCardSet().getKey("title");
            // Each reminder fires one hour before its day mark: for 3 days that is (3 × 24 − 1) =
            // 71 hours = 255,600,000 ms after the last launch, and for 100 days it is 2,399 hours.
            long at = mLastLaunch + ((DAYS[i] * 24L - 1L) * 60L * 60L * 1000L);
            Calendar.getInstance().setTimeInMillis(at);
            notificationHelper.setScheduledNotification(i, mContext.getString(NOTIFY_STRS[i]), card.title,
                    card.que, card.que_sub, card.ans, card.ans_sub, at);
            // Saved in the string form that setNotificationAgain passes to getCardFromString.
            editor.putString(NOTIFY_KEYS[i], card.getString(true));
            editor.putString(NOTIFY_KEYS_TITLE[i], card.title);
        }
        // The removals and the new values are written in a single apply.
        editor.apply();
    }


    /**
     * Uses only the saved cards and the stored last launch, so the times match those set by
     * setNotificationNewly; no card set is reloaded here.
     */
    public void setNotificationAgain(){
        Log.d(TAG, "setNotificationAgain");
        FlashCardManager fcm = new FlashCardManager(mContext);
        int i;
        ArrayList<FlashCardManager.FlashCard> cardArrayList = new ArrayList();

        // get cards
        for(i=0; i<NOTIFY_KEYS.length; i++){
            String cardStr = mPreferences.getString(NOTIFY_KEYS[i], "");
            String title = mPreferences.getString(NOTIFY_KEYS_TITLE[i], "");
            FlashCardManager.FlashCard card = fcm.getCardFromString(cardStr);
            // A card that getCardFromString returns as null is skipped and the list closes up, so
            // any later card takes the day offset and id of its list position, not of its saved
            // slot.
            if(card != null){
                card.title = title;
                cardArrayList.add(card);
            }
        }

        // schedule the notifications that are still in the future
        for(i=0; i<Math.min(cardArrayList.size(), DAYS.length); i++){
            FlashCardManager.FlashCard card = cardArrayList.get(i);
            long at = mLastLaunch + ((DAYS[i] * 24L - 1L) * 60L * 60L * 1000L);
            Calendar.getInstance().setTimeInMillis(at);
            // Reminders whose time has passed are not set again; for future ones,
            // setScheduledNotification cancels the old alarm for that id before setting the new
            // one.
            if(mNow < at)  new NotificationHelper(mContext).setScheduledNotification(
                    i, mContext.getString(NOTIFY_STRS[i]), card.title, card.que, card.que_sub, card.ans, card.ans_sub, at);
        }
    }
}
