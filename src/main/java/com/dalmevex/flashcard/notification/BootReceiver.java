package com.dalmevex.flashcard.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Alarms do not survive a reboot: the review reminders saved by PrepareNotificationManager are set again.
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            new PrepareNotificationManager(context).setNotificationAgain();
        }
    }
}
