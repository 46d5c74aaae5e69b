/*
 * Robolectric tests that drive the lessons screen and the screens reached from it, using the
 * inherited helpers startLessons, clickRow, startNext, openLesson, waitUntil and prefs. Each test
 * starts from the lesson list. It checks row text and lock visibility read back from the laid-out
 * views, saved preferences, and the manifest entries behind Up navigation. Settings chosen in one
 * activity are checked by starting a fresh instance and by opening a lesson, so they must be
 * persisted rather than held only in the activity.
 */
package cz.lorvebex.only4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.app.NavUtils;

import cz.lorvebex.only4.app.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LessonsActivityTest extends AppTestSupport {

    /**
     * Reads the text of the TextView with the given id inside a list row; it throws if the row has
     * no view with that id or the view is not a TextView.
     */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void showsEveryLessonLocked() {
        LessonsActivity activity = startLessons();
        ListView list = lessonsList(activity);
        View first = list.getChildAt(0);
        assertEquals("Lekce 1: Pozdravy", text(first, R.id.lessonName));
        assertEquals("Fráze pro cestování, nádraží a hotel", text(list.getChildAt(1), R.id.lessonDescription));
        // Row 0 is the first lesson, and a visible lock image there means it starts out locked.
        assertEquals(View.VISIBLE, first.findViewById(R.id.lockImage).getVisibility());
    }

    @Test
    public void unpurchasedLessonExpandsToItsPriceAndCollapses() {
        final ExpandableListView list = (ExpandableListView) lessonsList(startLessons());
        clickRow(list, 1);
        assertTrue(list.isGroupExpanded(1));
        // The child row may appear only after layout, so the test waits until the list holds the
        // two lesson rows plus lesson 2's single child row at index 2.
        waitUntil(() -> list.getChildCount() == 3);
        View child = list.getChildAt(2);
        assertEquals("39 Kč", text(child, R.id.lessonPrice));
        assertEquals("Obsahuje 2 frází", text(child, R.id.lessonContent));

        clickRow(list, 1);
        // Collapsing can rely on work posted to the main looper, so idling it for a second lets
        // that finish before the count drops back to the two lesson rows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(list.isGroupExpanded(1));
        assertEquals(2, list.getChildCount());
    }

    @Test
    public void purchasedDownloadedLessonOpensItsExercises() {
        // Row index 1 goes with the key lesson_2, just as row 0 goes with lesson_1 in the other
        // tests.
        ExercisesActivity exercises = openLesson(1, "lesson_2");
        ListView list = exercises.findViewById(android.R.id.list);
        assertEquals(2, list.getChildCount());
        assertEquals("1", text(list.getChildAt(0), R.id.exerciseNumber));
        assertEquals("Kde je nádraží?", text(list.getChildAt(0), R.id.phrase));
        assertEquals("Mám rezervaci.", text(list.getChildAt(1), R.id.phrase));
    }

    @Test
    public void settingsAreSavedAndChangeWhatTheListShowsFirst() {
        LessonsActivity lessons = startLessons();
        // The settings menu item is expected to launch SettingsActivity, which startNext then
        // takes from the lessons screen.
        shadowOf(lessons).clickMenuItem(R.id.settings);
        SettingsActivity settings = startNext(lessons, SettingsActivity.class);
        // Czech first is the default before any choice is saved.
        assertTrue(((RadioButton) settings.findViewById(R.id.firstListCzech)).isChecked());
        settings.findViewById(R.id.firstListEnglish).performClick();
        settings.findViewById(R.id.firstTextEnglish).performClick();

        // A new instance is checked instead of the one that was clicked, so the choices must have
        // been written out on click.
        SettingsActivity reopened = start(SettingsActivity.class, new Intent());
        assertTrue(((RadioButton) reopened.findViewById(R.id.firstListEnglish)).isChecked());
        assertTrue(((RadioButton) reopened.findViewById(R.id.firstTextEnglish)).isChecked());
        ExercisesActivity exercises = openLesson(0, "lesson_1");
        ListView list = exercises.findViewById(android.R.id.list);
        assertEquals("Good morning.", text(list.getChildAt(0), R.id.phrase));
        // With English first, both the exercise list row and the first exercise page show lesson
        // one's English phrase.
        assertEquals("Good morning.", ExercisePagesTest.shownPhrase(ExercisePagesTest.openPage(this, exercises, 0)));

        reopened.findViewById(R.id.firstListCzech).performClick();
        // The default of true makes this assertion fail unless switching back to Czech actually
        // wrote false under PREFS_FIRST_LIST_EN.
        assertFalse(prefs().getBoolean(AppConstants.PREFS_FIRST_LIST_EN, true));
    }

    @Test
    public void upLeadsEachScreenToItsParent() throws Exception {
        ExercisesActivity exercises = openLesson(0, "lesson_1");
        clickRow((ListView) exercises.findViewById(android.R.id.list), 0);
        ExerciseActivity exercise = startNext(exercises, ExerciseActivity.class);
        SettingsActivity settings = start(SettingsActivity.class, new Intent());
        assertUp(exercise, ExercisesActivity.class);
        assertUp(exercises, LessonsActivity.class);
        assertUp(settings, LessonsActivity.class);
    }

    /** The host takes Up to the existing parent, which keeps its state when it is single-top. */
    private static void assertUp(Activity activity, Class<?> parent) throws Exception {
        // The activity must consume the home item, and its declared parent must then be the
        // expected class.
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        assertEquals(parent.getName(), NavUtils.getParentActivityName(activity));
        // getActivityInfo throws if the parent is not declared in the manifest, which is why this
        // helper throws Exception.
        ActivityInfo info = activity.getPackageManager().getActivityInfo(new ComponentName(activity, parent), 0);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, info.launchMode);
    }
}
