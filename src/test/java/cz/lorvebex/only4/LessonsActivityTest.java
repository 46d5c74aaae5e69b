package cz.lorvebex.only4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cz.lorvebex.only4.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LessonsActivityTest extends AppTestSupport {

    @Test
    public void showsEveryLessonLocked() {
        LessonsActivity activity = startLessons();
        ListView list = lessonsList(activity);
        View first = list.getChildAt(0);
        assertEquals("Lekce 1: Pozdravy", ((TextView) first.findViewById(R.id.lessonName)).getText().toString());
        assertEquals("Fráze pro cestování, nádraží a hotel", ((TextView) list.getChildAt(1).findViewById(R.id.lessonDescription)).getText().toString());
        assertEquals(View.VISIBLE, first.findViewById(R.id.lockImage).getVisibility());
    }
}
