/*
 * Builds the home-screen widget that shows one flash card question chosen from every stored card
 * set, and handles taps on it. updateAppWidget loads the stored set list, expands bundle
 * directories into their contained sets, scores each card of default-type sets with a partly
 * random priority, sorts them, and renders the first card. Tapping the card sends a click
 * broadcast back to this provider, and onReceive turns it into an activity launch that carries the
 * card's text. A separate update action makes onReceive redraw every placed instance of this
 * widget.
 */
package com.dalmevex.flashcard.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.dalmevex.flashcard.FlashCardListManager;
import com.dalmevex.flashcard.FlashCardManager;
import com.dalmevex.flashcard.InitApplication;
import com.dalmevex.flashcard.MainActivity;
import com.dalmevex.flashcard.R;
import com.dalmevex.flashcard.RootActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

/**
 * Implementation of App Widget functionality.
 */

public class TodayQuestionsWidget extends AppWidgetProvider {
    static final String TAG="TodayQuestionsWidget";
    /**
     * Extra key under which the click intent carries the id of the widget that was tapped.
     */
    public static final String WIDGET_ID="widget_id";
    /**
     * Broadcast action that makes onReceive redraw all instances; other code can send it to
     * refresh the widget.
     */
    public static final String ACTION_UPDATE_WIDGET_TODAY_QUESTIONS="action_update_widget_today_questions";
    static final String ACTION_CLICK_WIDGET_TODAY_QUESTIONS = "action_click_widget_today_questions";
    /**
     * Rebuilds the views for one widget id from the files under the app's files directory on each
     * call, so the card shown can change between calls even if no data changed.
     */
    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.widget_today_questions);
        FlashCardListManager flashCardListManager = new FlashCardListManager(context, false, false);
        flashCardListManager.loadListFromStorage(context.getFilesDir());
        ArrayList<FlashCardManager.FlashCard> flashCards = new ArrayList<>();
        ArrayList<FlashCardListManager.FlashCardAbstract> listOfFlashCard = new ArrayList<>();
        // Flattens the top-level list: a bundle directory is replaced by the entries stored inside
        // it, and a plain entry is kept as is.
        for (FlashCardListManager.FlashCardAbstract f : flashCardListManager.mFlashCardAbstracts) {
            if (f.isBundleDir()) {
                FlashCardListManager flashCardListManagerInDir = new
                        FlashCardListManager(context, false, false);
                FlashCardManager flashCardManager = new FlashCardManager(context);
                File bundleDir = flashCardManager.searchFileByString(f.getDirName(), "");
                flashCardListManagerInDir.loadListFromStorage(bundleDir);
                for (FlashCardListManager.FlashCardAbstract g : flashCardListManagerInDir.mFlashCardAbstracts) {
                    // Tags each inner entry with its bundle's directory name so that
                    // readFileByString below looks for the file inside that bundle.
                    g.setDirName(f.getDirName());
                    listOfFlashCard.add(g);
                }
            } else {
                listOfFlashCard.add(f);
            }
        }
        for (FlashCardListManager.FlashCardAbstract f : listOfFlashCard) {
            FlashCardManager flashCardManager = new FlashCardManager(context);
            flashCardManager.readFileByString(f.getFileName(), f.getDirName());
            // Only sets of the default type that hold at least one card contribute candidates.
            boolean condition = (flashCardManager.getFlashCardSet().getType() == FlashCardManager.TYPE_DEFAULT) & (flashCardManager.getFlashCardSet().getAllFlashCards().size() > 0);
            if (condition) {
                for (FlashCardManager.FlashCard card : flashCardManager.getFlashCardSet().getAllFlashCards()) {
                    // Example: flag 1, rate 0.5, count 4 gives 2 + 1 - 2 = 1, plus a random 0 to
                    // 0.25, so priority_to_show lands between 10000 and 12499 after truncation;
                    // more views lower the score.
                    float priority = 1 + (float) card.getFlag();
                    float priority_rate = 2 * (1 - card.getRate());
                    double priority_total = priority + priority_rate
                            - Math.sqrt(card.getCount()) + new Random().nextFloat() / 4;
                    card.priority_to_show = (int) (priority_total * 10000.0);
                    // Each card keeps its set's title so the widget and the click intent can show
                    // where it came from.
                    card.title = flashCardManager.getFlashCardSet().getKey("title");
                    flashCards.add(card);
                }
            }
        }
        // Sorting uses the cards' natural ordering, and only index 0 is shown, so that ordering
        // decides which card the widget displays.
        Collections.sort(flashCards);
        int requestCode=appWidgetId*10000+new Random().nextInt(10000);
        if (flashCards.size() > 0) {
            Log.d("TodayQuestionsWidget", "updateAppWidget: widgetID="+appWidgetId+" requestCode="+requestCode+" card.size>0");
            FlashCardManager.FlashCard card = flashCards.get(0);
            // Card fields are rendered as HTML markup rather than plain text.
            views.setTextViewText(R.id.widget_text_title, Html.fromHtml(card.title));
            views.setViewVisibility(R.id.widget_text_title, View.VISIBLE);
            views.setTextViewText(R.id.widget_text_que, Html.fromHtml(card.que));
            views.setTextViewText(R.id.widget_text_quesub, Html.fromHtml(card.que_sub));
            // The subtitle view is collapsed when the card has no sub-question, so it takes no
            // space.
            views.setViewVisibility(R.id.widget_text_quesub, card.que_sub.isEmpty() ? View.GONE : View.VISIBLE);
            // The tap goes to this provider as a broadcast rather than straight to an activity, so
            // onReceive can pick the activity at click time.
            Intent intent = new Intent(context, TodayQuestionsWidget.class);
            intent.setAction(ACTION_CLICK_WIDGET_TODAY_QUESTIONS);
            intent.putExtra(WIDGET_ID,appWidgetId);
            intent.putExtra("is_launched_from_widget",true);
            intent.putExtra("title", card.title);
            intent.putExtra("card_que", card.que);
            intent.putExtra("card_que_sub", card.que_sub);
            intent.putExtra("card_ans", card.ans);
            intent.putExtra("card_ans_sub", card.ans_sub);
            //Only first que will be shown
            views.setOnClickPendingIntent(R.id.widget_background,
                    PendingIntent.getBroadcast(context, appWidgetId, intent,
                            PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        } else {//in case no que!
            // With no card to show, the title and subtitle are hidden and a tap opens RootActivity
            // directly.
            Log.d("TodayQuestionsWidget", "updateAppWidget: widgetID="+appWidgetId+" requestCode="+requestCode+" card.size>0");
            views.setViewVisibility(R.id.widget_text_title, View.GONE);
            views.setTextViewText(R.id.widget_text_que, context.getText(R.string.no_item));
            views.setViewVisibility(R.id.widget_text_quesub, View.GONE);
            views.setOnClickPendingIntent(R.id.widget_background,
                    PendingIntent.getActivity(context, appWidgetId, new Intent(context, RootActivity.class),
                            PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onDisabled(Context context) {
    }
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
        }
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("TodayQuestionsWidget", "onReceive: "+intent.getAction());
        // Click broadcast: forwards the card's text extras to an activity so the app opens on the
        // tapped card.
        if (ACTION_CLICK_WIDGET_TODAY_QUESTIONS.equals(intent.getAction())) {
            Log.d("TodayQuestionsWidget", "onReceive: appWidgetID="+intent.getIntExtra(WIDGET_ID,0));
            // MainActivity is used when the application reports its root as alive, otherwise
            // RootActivity is launched first.
            final Intent intent_start = (new Intent(context, InitApplication.getInstance().
                    getRootAlive()? MainActivity.class:RootActivity.class));
            intent_start.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent_start.putExtra("is_launched_from_notification",true);
            for (String key : new String[] {"file_name","title",
                    "card_que","card_que_sub",
                    "card_ans","card_ans_sub"}) {
                Log.d(TAG, "onCreate: key" + key + ": " + intent.getStringExtra(key));
                // Extras absent from the click intent are copied as null.
                intent_start.putExtra(key, intent.getStringExtra(key));
            }
            // NEW_TASK is required because the activity is started from a broadcast receiver
            // context, not from an activity.
            intent_start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent_start);
        }
        else if(ACTION_UPDATE_WIDGET_TODAY_QUESTIONS.equals(intent.getAction())){
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // Redraws every instance of this provider currently placed, not only a single widget
            // id.
            for (int appWidgetId : appWidgetManager.getAppWidgetIds(new ComponentName(context,TodayQuestionsWidget.class))) {
                updateAppWidget(context, appWidgetManager, appWidgetId);
            }
        }
        // The base class dispatches the standard widget broadcasts to onUpdate, onDeleted,
        // onEnabled and onDisabled, so it must still run after the custom actions.
        super.onReceive(context,intent);
    }
}
