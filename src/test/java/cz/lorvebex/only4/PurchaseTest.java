/*
 * Robolectric tests of buying lessons from the lesson list, where StoreBilling's answer is set in
 * advance with approvePurchase or setOwned. A refused payment must show an alert with the
 * exception's message, save no ownership and download nothing. An approved payment must unlock and
 * download lesson one. An already-owned SKU must be unlocked when the list loads. Before each
 * test, the FTP test server is filled with lesson one's files so that a download has content.
 */
package cz.lorvebex.only4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import co.elnolix.utils.billing.StoreBilling;

import cz.lorvebex.only4.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest extends AppTestSupport {

    @Before
    public void serveLessonOne() throws Exception {
        // Lesson one's files are built from LessonContentTest's constants, so that class's
        // download checks apply here as well.
        FtpTestServer.fillLesson(0, LessonContentTest.SIZE, 'a', LessonContentTest.LESSON_1_AUDIO);
    }

    /**
     * Returns the lock visibility of the row at a zero-based index; an unlocked lesson shows
     * View.INVISIBLE here, not GONE.
     */
    static int lockOf(ListView list, int lesson) {
        return list.getChildAt(lesson).findViewById(R.id.lockImage).getVisibility();
    }

    @Test
    public void unpaidPurchaseLeavesTheLessonLocked() {
        ListView list = lessonsList(startLessons());
        LessonContentTest.tapPrice(list, 0);
        // With no approval, StoreBilling.purchase throws IabException, and the alert shows that
        // exception's text.
        LessonContentTest.waitForAlert("Nákup neproběhl");
        assertEquals("Platba za lekci nebyla přijata.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The SKU and the preference key are the same string, lesson_1.
        assertFalse(prefs().getBoolean("lesson_1", false));
        assertEquals(View.VISIBLE, lockOf(list, 0));
        assertFalse(LessonContentTest.downloaded(0));
    }

    @Test
    public void paidPurchaseUnlocksTheLessonAndDownloadsIt() {
        // The approval is removed by the first purchase call, so it covers one purchase only.
        StoreBilling.approvePurchase("lesson_1");
        LessonsActivity lessons = startLessons();
        ListView list = lessonsList(lessons);
        LessonContentTest.tapPrice(list, 0);
        waitUntil(() -> LessonContentTest.downloaded(0));
        assertEquals(View.INVISIBLE, lockOf(list, 0));
        LessonContentTest.assertAllFilesOfLessonOne(lessonDir(lessons, 0));
        // Only the bought lesson unlocks, and lesson two keeps its lock.
        assertEquals(View.VISIBLE, lockOf(list, 1));
    }

    @Test
    public void ownedLessonIsRestoredOnListLoad() {
        StoreBilling.setOwned("lesson_2");
        ListView list = lessonsList(startLessons());
        // Ownership is restored only after the list loads, so the test waits for row 1 to unlock,
        // while row 0's SKU is not owned and stays locked.
        waitUntil(() -> lockOf(list, 1) == View.INVISIBLE);
        assertEquals(View.VISIBLE, lockOf(list, 0));
        assertEquals(true, prefs().getBoolean("lesson_2", false));
    }
}
