/*
 * Turns a fired reminder alarm into a visible notification. It copies the card extras from the
 * alarm intent into an intent for NotificationActivity, builds the notification text from the
 * card's question and sub-question, and posts the notification under the id the alarm carried.
 */
package com.dalmevex.flashcard.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dalmevex.flashcard.FlashCardManager;

public class AlarmReceiver extends BroadcastReceiver {
    final String TAG = "AlarmReceiver";
    public static final String NOTIFICATION_TITLE = "notification_title";
    public static final String NOTIFICATION_ID = "notification_id";
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive");

        // Pending intent
        Intent intentNotifyAct = new Intent(context, NotificationActivity.class);
        intentNotifyAct.putExtra("is_launched_from_notification", true);
        String[] keys = {"file_name", "title", "card_que", "card_que_sub", "card_ans", "card_ans_sub"};
        // Every card field is forwarded so a tap on the notification can hand on the whole card;
        // extras that are missing are copied as null.
        for(String key : keys) intentNotifyAct.putExtra(key, intent.getStringExtra(key));

        String notificationTitle = intent.getStringExtra(NOTIFICATION_TITLE);
        String title = intent.getStringExtra("title");
        String cardQue = intent.getStringExtra("card_que");
        cardQue = FlashCardManager.getStringAsNSeparated(cardQue);
        String cardQueSub = intent.getStringExtra("card_que_sub");
        String cardbody = "";
        cardbody = cardbody + cardQue;
        // The sub-question goes on its own line only when it is not the empty string; otherwise
        // the body is the question alone.
        cardbody = cardbody + ("".equals(cardQueSub) ? "" : ("\n" + FlashCardManager.getStringAsNSeparated(cardQueSub)));

        // Using the notification id as request code keeps one tap intent per reminder slot, and
        // FLAG_UPDATE_CURRENT replaces its extras when a slot is reused.
        PendingIntent contentIntent = PendingIntent.getActivity(context, intent.getIntExtra(NOTIFICATION_ID, 0),
                intentNotifyAct, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationHelper notificationHelper = new NotificationHelper(context);
        Notification.Builder nb = notificationHelper.getNotification(
                notificationTitle, title, cardbody, NotificationHelper.CHANNEL_REMIND_ID, contentIntent);
        synchronized (nb){
            // Posting under the alarm's id replaces an earlier notification in the same slot, and
            // removeNotification with that id clears it.
            notificationHelper.notify(intent.getIntExtra(NOTIFICATION_ID, 0), nb);
        }
    }
}
