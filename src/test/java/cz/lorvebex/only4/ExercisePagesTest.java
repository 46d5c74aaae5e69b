/*
 * Checks an exercise page of lesson 1 as reached from its exercise list. The page must show the
 * lesson's name and description and the tapped exercise's phrase. The switch button flips the
 * phrase to its translation, and the star set on the page shows up in the list on return. Play
 * animates only when the exercise's audio files are in the lesson's folder; otherwise an error
 * alert appears.
 */
package cz.lorvebex.only4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import cz.lorvebex.only4.app.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class ExercisePagesTest extends AppTestSupport {

    /** Opens lesson 1's list, taps the exercise and returns its page. */
    static View openPage(AppTestSupport test, ExercisesActivity exercises, int exercise) {
        clickRow((ListView) exercises.findViewById(android.R.id.list), exercise);
        ExerciseActivity activity = test.startNext(exercises, ExerciseActivity.class);
        ViewGroup pager = activity.findViewById(R.id.exercise_activity_pager);
        // The pager can hold neighbouring pages, so the page is picked by its one-based counter:
        // exercise 1 reads "2 z 3".
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (LessonsActivityTest.text(page, R.id.counter).equals((exercise + 1) + " z 3")) return page;
        }
        throw new AssertionError("no page " + exercise);
    }

    static String shownPhrase(View page) {
        // The flipper's current child is the phrase on screen; switchButton changes which child
        // that is.
        return ((TextView) ((ViewFlipper) page.findViewById(R.id.textFlipper)).getCurrentView()).getText().toString();
    }

    @Test
    public void pageShowsTappedExerciseFlipsAndStarsIt() {
        ExercisesActivity exercises = openLesson(0, "lesson_1");
        View page = openPage(this, exercises, 1);
        assertEquals("Lekce 1: Pozdravy", LessonsActivityTest.text(page, R.id.lessonName));
        assertEquals("Základní pozdravy a představení se", LessonsActivityTest.text(page, R.id.lessonDescription));
        assertEquals("Jmenuji se Jan.", shownPhrase(page));
        page.findViewById(R.id.switchButton).performClick();
        assertEquals("My name is Jan.", shownPhrase(page));

        page.findViewById(R.id.star).performClick();
        // Coming back resumes the list, which must show the star set on the page.
        returnTo(exercises);
        ListView list = exercises.findViewById(android.R.id.list);
        // Only row 1 gets the filled star; row 0 keeps the border icon.
        assertEquals(R.drawable.ic_star, starOf(list, 1));
        assertEquals(R.drawable.ic_star_border, starOf(list, 0));
        // The key for lesson 1, exercise 12 must differ from the key for lesson 11, exercise 2,
        // two pairs whose digits run together alike.
        assertNotEquals(AppConstants.getExerciseStarKey(1, 12), AppConstants.getExerciseStarKey(11, 2));
    }

    private static int starOf(ListView list, int row) {
        // getCreatedFromResId gives the drawable resource that the star's image was made from.
        return shadowOf(((ImageView) list.getChildAt(row).findViewById(R.id.star)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void playNeedsTheLessonsAudioFiles() throws Exception {
        // Each media source reports 1000 ms of sound and no preparation delay, so playback ends
        // within the 2 seconds idled below.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ExercisesActivity exercises = openLesson(0, "lesson_1");
        File dir = lessonDir(exercises, 0);
        assertTrue(dir.mkdirs());
        // Empty files are enough, since the media player is shadowed.
        for (String name : new String[] {"1_1_en.mp3", "1_1_cz.mp3"}) {
            new FileOutputStream(new File(dir, name)).close();
        }
        View page = openPage(this, exercises, 0);
        View play = page.findViewById(R.id.playButton);
        play.performClick();
        // While sound plays the background is an AnimationDrawable, and once the 1 s sound is over
        // it is replaced.
        assertTrue(((AnimationDrawable) play.getBackground()).isRunning());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(play.getBackground() instanceof AnimationDrawable);

        // Exercise 1's files aren't in the folder, so its play button shows the error alert.
        View missing = openPage(this, exercises, 1);
        missing.findViewById(R.id.playButton).performClick();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("ERROR: audio files missing!", shadowOf(alert).getMessage().toString());
    }
}
