/*
 * Builds up to eight review reminders from the stored card sets and schedules them at fixed day
 * offsets after the last recorded launch, then stops itself. It loads the set list, reads each
 * set's cards, drops sets that are not of the default type, and drops the sample set when other
 * sets are listed. Each kept card gets a partly random priority. The cards are then sorted, and
 * the first ones are paired in order with the day offsets and message strings. All work runs
 * inside onStartCommand, and the service calls stopSelf right after.
 */
package com.dalmevex.flashcard.notification;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.dalmevex.flashcard.FlashCardListManager;
import com.dalmevex.flashcard.FlashCardManager;
import com.dalmevex.flashcard.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Random;

/** Schedules review notifications for cards, counted from the last launch. */
public class PrepareNotifyService extends Service {
    final String TAG = "PrepareNotifyService";

    public PrepareNotifyService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(TAG, "onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        long now = Calendar.getInstance().getTimeInMillis();
        // When no launch time is stored, the default is the current time, so every offset is
        // counted from this run.
        long final_launched = settings.getLong("final_launched", now);

        FlashCardListManager flashCardListManager = new FlashCardListManager(getApplicationContext(), false);
        flashCardListManager.loadListFromStorage();

        if (flashCardListManager.mFlashCardAbstracts.size() > 0) {
            ArrayList<FlashCardManager.FlashCard> flashCards = new ArrayList<>();
            for (FlashCardListManager.FlashCardAbstract flashCardAbstract : flashCardListManager.mFlashCardAbstracts) {
                String file = flashCardAbstract.getFileName();
                String title = flashCardAbstract.getTitle();
                FlashCardManager flashCardManager = new FlashCardManager(this);
                flashCardManager.readFile(file);

                // Skip non-normal sets, and the default sample when other sets exist
                boolean sampleMightError = false;
                sampleMightError |= flashCardManager.getFlashCardSet().getType() != FlashCardManager.TYPE_DEFAULT;
                // The sample set is dropped only when at least one other set is listed, so a lone
                // sample set can still produce reminders. The non-short-circuit & evaluates both
                // operands.
                sampleMightError |= (flashCardManager.getFlashCardSet().getKey("is_uploadable").equals(FlashCardManager.UPLOADBLE_DEFALUT_SAMPLE) &
                        flashCardListManager.mFlashCardAbstracts.size() > 1);

                if (!sampleMightError){
                    ArrayList<FlashCardManager.FlashCard> cards = flashCardManager.getFlashCardSet().getAllFlashCards();
                    for (FlashCardManager.FlashCard card : cards){
                        card.notifyFileTitle = title;
                        flashCards.add(card);
                        // For example, flag 0, rate 0.5 and count 4 give (1 + 0) + 2 × 0.5 − 2 =
                        // 0, plus a random 0 to 0.25. Scaled by 10000, that is a value from 0 to
                        // 2500. The random part shuffles cards that would otherwise tie.
                        card.priority_to_show = (int) (((1 + card.getFlag())
                                + 2 * (1 - card.getRate())
                                - Math.sqrt(card.getCount())
                                + new Random().nextFloat() / 4
                        ) * 10000);
                    }
                }
            }
            // Order comes from FlashCard's natural ordering, and the first cards after sorting
            // take the earliest day slots.
            Collections.sort(flashCards);


            // days and notifyStringIDs are parallel arrays of equal length, indexed together by i.
            int[] days = {3, 7, 10, 15, 20, 30, 60, 100};
            int[] notifyStringIDs = {R.string.notify_3_days_after, R.string.notify_7_days_after, R.string.notify_10_days_after, R.string.notify_15_days_after,
                                    R.string.notify_20_days_after, R.string.notify_30_days_after, R.string.notify_60_days_after, R.string.notify_100_days_after};

            for (int i = 0; i < Math.min(flashCards.size(), days.length); i++){
                FlashCardManager.FlashCard card = flashCards.get(i);

                // For days = 3 this is (72 − 1) hours, or 255,600,000 ms after the last launch.
                // The 1000L makes the product long.
                long at = final_launched + (((days[i] * 24) - 1) * 60 * 60 * 1000L);

                java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("HH:mm:ss");
                Calendar c = Calendar.getInstance();
                String nowStr = sdf.format(c.getTime());

                c.setTimeInMillis(at);
                String atStr = sdf.format(c.getTime());
                Log.d(TAG, "onStartCommand: title= " + card.notifyFileTitle + ", at=" + atStr + ", now=" + nowStr);

                // Slots whose time has already passed are skipped, so after a long absence only
                // the later reminders are scheduled. The index i also serves as the notification
                // id.
                if(now < at) {
                    NotificationHelper notification = new NotificationHelper(this);
                    notification.setScheduledNotification(i, getString(notifyStringIDs[i]), card.notifyFileTitle, card.que, card.que_sub, card.ans, card.ans_sub, at);
                }
            }
        }

        stopSelf();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        // Binding is not supported, so clients can only start this service.
        return null;
    }
}
