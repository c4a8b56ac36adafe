/*
 * Invisible hop between a tapped notification or widget and the app. It forwards the card extras
 * to MainActivity when InitApplication reports the root alive, otherwise to RootActivity, and then
 * finishes itself.
 */
package com.dalmevex.flashcard.notification;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.dalmevex.flashcard.InitApplication;
import com.dalmevex.flashcard.MainActivity;
import com.dalmevex.flashcard.RootActivity;

public class NotificationActivity extends AppCompatActivity {

    final String TAG = "NotificationActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // pass intent params to main activity
        Intent intent = getIntent();
        // Either flag is enough; a launch that carries neither flag is closed without starting
        // anything.
        if(intent.getBooleanExtra("is_launched_from_notification", false) |
                getIntent().getBooleanExtra("is_launched_from_widget", false)){
            Log.d(TAG, "onCreate: getRootAlive=" + InitApplication.getInstance().getRootAlive());
            Intent intentMainAct = new Intent(this, InitApplication.getInstance().getRootAlive() ? MainActivity.class : RootActivity.class);
            intentMainAct.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The flag is set to true for widget launches too, so the receiving activity treats
            // every forwarded launch the same way.
            intentMainAct.putExtra("is_launched_from_notification", true);
            String[] keys = {"file_name", "title", "card_que", "card_que_sub", "card_ans", "card_ans_sub"};
            for(String key : keys) {
                Log.d(TAG, "onCreate: key" + key +": " + getIntent().getStringExtra(key));
                intentMainAct.putExtra(key, getIntent().getStringExtra(key));
            }
            startActivity(intentMainAct);
        }
        // Reached on every path, so this activity never stays on screen.
        finish();
    }
}
