package com.dalmevex.flashcard;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Small steps the job tests share: waiting for the server's answers, reading lists, writing set files. */
final class JobSteps {
    private JobSteps() {}

    /** The replacement server running and the app's user id set, as a first launch would have made it. */
    static Context userOnServer(String userId) throws Exception {
        TestServer.start();
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("pref", 0).edit().putString(RootActivity.KEY_USER_ID_PREF, userId).commit();
        return app;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (AsyncTasks answer from real threads). */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    static Intent awaitStarted(Activity activity) throws InterruptedException {
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /** The texts of the view titleId in each row the list shows. */
    static List<String> rows(RecyclerView list, int titleId) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(titleId)).getText().toString());
        }
        return texts;
    }

    /** The swipe gesture's end: SwipeRefreshLayout shows the spinner and calls its listener. */
    static void swipeToRefresh(SwipeRefreshLayout swipe) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    static File write(File dir, String name, String text) throws Exception {
        File file = new File(dir, name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
