package cz.lorvebex.only4;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;

import co.elnolix.utils.billing.StoreBilling;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Starts the app's activities as the host would and stops them after each test, so that no
 * stale subscriber stays on the process-wide bus.
 */
public abstract class AppTestSupport {
    private final List<ActivityController<? extends AppCompatActivity>> controllers = new ArrayList<>();

    @Before
    public void resetApp() {
        AppState.instance().parseLessonsJSONResult = null;
        AppState.instance().lessonsListViewState = null;
        StoreBilling.reset();
        ShadowLog.stream = System.out;
        setFreeMemory(1000);
    }

    @After
    public void stopActivities() {
        for (ActivityController<? extends AppCompatActivity> c : controllers) {
            if (c.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) c.pause();
        }
        idle();
    }

    /** Free internal memory in 4 KiB blocks. */
    static void setFreeMemory(int blocks) {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, blocks, blocks);
    }

    <T extends AppCompatActivity> T start(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        controllers.add(c);
        idle();
        return c.get();
    }

    LessonsActivity startLessons() {
        LessonsActivity activity = start(LessonsActivity.class, null);
        final ListView list = lessonsList(activity);
        waitUntil(() -> list.getChildCount() == 2);
        return activity;
    }

    /** Resumes an activity that startNext left, as coming back to it would. */
    void returnTo(Activity activity) {
        controllerOf(activity).resume();
        idle();
    }

    ActivityController<? extends AppCompatActivity> controllerOf(Activity activity) {
        for (ActivityController<? extends AppCompatActivity> c : controllers) {
            if (c.get() == activity) return c;
        }
        throw new AssertionError("not started here");
    }

    /** Marks the lesson purchased and downloaded, starts the app and opens the lesson's exercises. */
    ExercisesActivity openLesson(int lesson, String sku) {
        prefs().edit().putBoolean(sku, true).putBoolean(AppConstants.getPrefsLessonDownloadStateKey(lesson), true).commit();
        LessonsActivity lessons = startLessons();
        clickRow(lessonsList(lessons), lesson);
        ExercisesActivity exercises = startNext(lessons, ExercisesActivity.class);
        final ListView list = exercises.findViewById(android.R.id.list);
        waitUntil(() -> list.getChildCount() > 0);
        return exercises;
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Leaves the activity for the one that it asked for last, and starts that. */
    <T extends AppCompatActivity> T startNext(Activity activity, Class<T> type) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertTrue(next.getComponent().getClassName().equals(type.getName()));
        controllerOf(activity).pause();
        return start(type, next);
    }

    /** The fragment tag gives the list its own id, so the list is found through its fragment. */
    static ListView lessonsList(LessonsActivity activity) {
        return (ListView) activity.getSupportFragmentManager().findFragmentByTag("lessons").getView();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; background AsyncTask work runs meanwhile. */
    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        idle();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            idle();
        }
    }

    static void clickRow(ListView list, int position) {
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle();
    }

    static File lessonDir(Activity activity, int lesson) {
        return new File(activity.getFilesDir(), AppConstants.getInternalStorageDirName(lesson));
    }
}
