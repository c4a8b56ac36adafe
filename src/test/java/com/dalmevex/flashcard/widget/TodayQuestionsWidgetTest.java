/*
 * Checks the home-screen widget through ShadowAppWidgetManager: which set and question it shows
 * and where a tap on it leads. One test starts from an empty widget, runs and leaves RootActivity
 * so the widget fills with a question from the sample set, then follows the tap through
 * RootActivity into MainActivity. The other writes set files first, including an archived set, a
 * picture set, a set of known cards and a set inside a bundle folder, and expects the widget to
 * show the bundled card.
 */
package com.dalmevex.flashcard.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dalmevex.flashcard.MainActivity;
import com.dalmevex.flashcard.R;
import com.dalmevex.flashcard.RootActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class TodayQuestionsWidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * createWidget adds a widget instance, and getViewFor returns its current views, so each
     * text() call reads the latest update.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    @Test
    public void widgetShowsAQuestionOnceTheAppIsLeftAndItsTapOpensTheCard() {
        int id = widgets.createWidget(TodayQuestionsWidget.class, R.layout.widget_today_questions);
        // Before the app has run, the widget shows its placeholder.
        assertEquals("Nothing here yet.", text(id, R.id.widget_text_que));

        ActivityController<RootActivity> root = Robolectric.buildActivity(RootActivity.class).setup();
        // The widget is expected to be filled once the app is left.
        root.pause().stop().destroy();
        idle();
        assertEquals("Sample: English words", text(id, R.id.widget_text_title));
        assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.widget_text_title).getVisibility());
        // Which question appears is not fixed, so it is kept to compare with the card the tap
        // opens.
        String que = text(id, R.id.widget_text_que);

        // The tap first opens RootActivity; building that activity with the tap intent must then
        // start MainActivity with the same question.
        widgets.getViewFor(id).findViewById(R.id.widget_background).performClick();
        idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(RootActivity.class.getName(), opened.getComponent().getClassName());
        Robolectric.buildActivity(RootActivity.class, opened).setup();
        Intent study = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), study.getComponent().getClassName());
        assertEquals(true, study.getBooleanExtra("is_launched_from_notification", false));
        assertEquals(que, study.getStringExtra("card_que"));
        assertEquals("Sample: English words", study.getStringExtra("title"));
    }

    @Test
    public void widgetShowsTheBestCardOfTheUnarchivedTextSets() throws IOException {
        // Archived (is_archived=1) and picture (type=1) sets should be skipped, and the Known set
        // should lose to the bundled card.
        writeFile("20990101000000000.txt", "title=Archived\ttype=0\tis_archived=1\nhidden\ts\ta\tas\t1\t1\t0\t1\n");
        writeFile("20990101000000001.txt", "title=Pictures\ttype=1\nimage\ts\ta\tas\t1\t1\t0\t1\n");
        writeFile("20990101000000002.txt", "title=Known\ttype=0\nknown\ts\ta\tas\t1\t4\t4\t0\n");
        new File(app.getFilesDir(), "bundle_dir_2099").mkdir();
        // The bundle folder holds a header file named abs next to its set file.
        writeFile("bundle_dir_2099/abs", "title=Bundle\ttype=9\n");
        writeFile("bundle_dir_2099/20990101000000003.txt", "title=InBundle\ttype=0\nbundled\ts\ta\tas\t1\t4\t2\t1\n");

        int id = widgets.createWidget(TodayQuestionsWidget.class, R.layout.widget_today_questions);
        assertEquals("InBundle", text(id, R.id.widget_text_title));
        assertEquals("bundled", text(id, R.id.widget_text_que));
    }

    private String text(int widgetId, int viewId) {
        // Reads the text of one view in the widget's current layout.
        return ((TextView) widgets.getViewFor(widgetId).findViewById(viewId)).getText().toString();
    }

    private void writeFile(String name, String text) throws IOException {
        try (FileWriter writer = new FileWriter(new File(app.getFilesDir(), name))) {
            writer.write(text);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
