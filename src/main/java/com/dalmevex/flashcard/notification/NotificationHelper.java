/*
 * Wraps a context to build, post, cancel and schedule reminder notifications. On Android 8.0 and
 * later the constructor registers the reminder channel, which getNotification's builder needs
 * there. setScheduledNotification packs a card into a broadcast intent for AlarmReceiver and sets
 * a wake-up alarm; AlarmReceiver later calls getNotification and notify. Alarms and notifications
 * are both keyed by the same integer id, and that id is how cancelScheduledNotification and
 * removeNotification find them again.
 */
package com.dalmevex.flashcard.notification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.dalmevex.flashcard.R;

import java.text.SimpleDateFormat;

public class NotificationHelper extends ContextWrapper {
    private static final String TAG = "NotificationHelper";

    private NotificationManager manager;
    public static final String CHANNEL_REMIND_ID = "ready_alarm";
    public NotificationHelper(Context context) {
        super(context);
        // Runs on every construction; creating a channel whose id already exists does not add a
        // second channel.
        if (isOreoOrLater()) {
            String name = getString(R.string.notification_category_remind);

            NotificationChannel chan = new NotificationChannel(CHANNEL_REMIND_ID, name, NotificationManager.IMPORTANCE_HIGH);
            getManager().createNotificationChannel(chan);
        }
    }

    public Notification.Builder getNotification(String notificationTitle, String title, String body, String channelId, PendingIntent contentIntent) {
        // The channel id is used only on Android 8.0 and later; older builders have no channel.
        Notification.Builder builder = isOreoOrLater() ? new Notification.Builder(this, channelId) : new Notification.Builder(this);

        Notification.BigTextStyle style = new Notification.BigTextStyle();
        style.setSummaryText(notificationTitle); // this is on top left
        style.setBigContentTitle(title);
        // The expanded view shows the full body, while setContentText below gives the collapsed
        // single line.
        style.bigText(body);

        return builder
                .setContentTitle(title)
                .setContentText(body)
                .setColor(ContextCompat.getColor(this, R.color.colorMain))
                .setSmallIcon(R.drawable.ic_fill_article)
                .setAutoCancel(true)
                .setStyle(style)
                .setContentIntent(contentIntent)
                .setShowWhen(true);
    }

    private NotificationManager getManager() {
        // The service is looked up once and cached for later calls.
        if (manager == null) {
            manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return manager;
    }

    public void removeNotification(int requestId) {
        getManager().cancel(requestId);
    }

    /** Cancels the alarm that setScheduledNotification set under this id. */
    public void cancelScheduledNotification(int id) {
        // This matches the alarm set by setScheduledNotification because PendingIntent matching
        // compares the target class and request code, not the extras.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, id, new Intent(this, AlarmReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);
    }

    public void notify(int requestId, Notification.Builder notification) {
        getManager().notify(requestId, notification.build());
    }

    public void setScheduledNotification(int id, String notificationTitle,
                                         String title, String cardQue, String cardQueSub, String cardAns, String cardAnsSub, long at){
        Log.d(TAG, "setScheduledNotification: " + "at=" + new SimpleDateFormat("yyyyMMdd-HH:mm:ss").format(at)
                + ", id=" + id + ", que=" + cardQue);
        Intent intent = new Intent(this, AlarmReceiver.class);
        intent.putExtra(AlarmReceiver.NOTIFICATION_ID, id);
        intent.putExtra(AlarmReceiver.NOTIFICATION_TITLE, notificationTitle);
        intent.putExtra("title", title);
        intent.putExtra("card_que",cardQue);
        intent.putExtra("card_que_sub",cardQueSub);
        intent.putExtra("card_ans",cardAns);
        intent.putExtra("card_ans_sub",cardAnsSub);
        // With FLAG_UPDATE_CURRENT, an existing pending intent for this id keeps its identity but
        // takes the new card extras.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        try{
            // Any earlier alarm for this id is cleared first, so each id has at most one pending
            // alarm; if the alarm service is null, the exception is caught and nothing is
            // scheduled.
            alarmManager.cancel(pendingIntent);
        }catch (NullPointerException e){
            e.printStackTrace();
        }

        try{
            // at is wall-clock milliseconds; RTC_WAKEUP wakes the device, and on Android 4.4 and
            // later set may deliver the alarm somewhat late.
            alarmManager.set(AlarmManager.RTC_WAKEUP, at, pendingIntent);
        }catch (NullPointerException e){
            e.printStackTrace();
        }
    }

    private boolean isOreoOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
}
