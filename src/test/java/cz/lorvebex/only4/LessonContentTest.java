/*
 * Drives the download of lesson 1's content from the test FTP server through the lessons screen.
 * Before each test the host folder holds four 64 KiB files of 'a'. The tests cover a full
 * download, a restore that fetches only missing or wrong-size files, a failing file and a stray
 * local file, resuming after leaving mid-download, and cancelling. They also cover the alerts that
 * a price tap gives for no connection, a missing or incomplete host folder, and low memory.
 * Success is read from the download-state preference and from the local file sizes.
 */
package cz.lorvebex.only4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LessonContentTest extends AppTestSupport {
    static final String[] LESSON_1_AUDIO = {"1_1_en.mp3", "1_1_cz.mp3", "1_2_en.mp3", "1_2_cz.mp3"};
    /**
     * 64 × 1024 = 65536 bytes per file.
     */
    static final int SIZE = 64 * 1024;

    @Before
    public void serveLessonOne() throws Exception {
        // Host files are filled with 'a'. Local files the tests write use 'k', so they can be told
        // apart from downloaded ones.
        FtpTestServer.fillLesson(0, SIZE, 'a', LESSON_1_AUDIO);
    }

    static boolean downloaded(int lesson) {
        return prefs().getBoolean(AppConstants.getPrefsLessonDownloadStateKey(lesson), false);
    }

    static String content(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "US-ASCII");
    }

    static void assertAllFilesOfLessonOne(File dir) {
        for (String name : LESSON_1_AUDIO) {
            assertEquals(name, SIZE, new File(dir, name).length());
        }
    }

    @Test
    public void purchasedLessonWithoutFilesIsDownloadedThenOpens() {
        // Owning the SKU without the download-state flag makes the row tap download the content
        // rather than open it.
        prefs().edit().putBoolean("lesson_1", true).commit();
        LessonsActivity lessons = startLessons();
        clickRow(lessonsList(lessons), 0);
        waitUntil(() -> downloaded(0));
        assertAllFilesOfLessonOne(lessonDir(lessons, 0));
        // The determinate dialog is the download's progress; it ends at 4, as many as
        // LESSON_1_AUDIO has files.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof ProgressDialog && !((ProgressDialog) d).isIndeterminate()).findFirst().get();
        assertEquals(4, progress.getProgress());
        waitUntil(() -> !progress.isShowing());
        // A finished download clears the interrupt flag. The default of true makes a missing key
        // fail.
        assertFalse(prefs().getBoolean(AppConstants.PREFS_DOWNLOAD_IRQ_KEY, true));

        // Once downloaded, the same tap opens the exercises.
        clickRow(lessonsList(lessons), 0);
        startNext(lessons, ExercisesActivity.class);
    }

    @Test
    public void restoreFetchesOnlyMissingAndWrongSizeFiles() throws Exception {
        prefs().edit().putBoolean("lesson_1", true).commit();
        LessonsActivity lessons = startLessons();
        File dir = lessonDir(lessons, 0);
        assertTrue(dir.mkdirs());
        // One file has the right size but local content; one has only 10 bytes. After the restore
        // the first still starts with "kkk", so it wasn't fetched, while the second was replaced.
        FtpTestServer.writeFile(new File(dir, "1_1_en.mp3"), SIZE, 'k');
        FtpTestServer.writeFile(new File(dir, "1_1_cz.mp3"), 10, 'k');
        clickRow(lessonsList(lessons), 0);
        waitUntil(() -> downloaded(0));
        assertAllFilesOfLessonOne(dir);
        assertTrue(content(new File(dir, "1_1_en.mp3")).startsWith("kkk"));
        assertTrue(content(new File(dir, "1_1_cz.mp3")).startsWith("aaa"));
    }

    @Test
    public void sizeCheckAfterADownloadReportsAFailingFileOrRestores() throws Exception {
        prefs().edit().putBoolean("lesson_1", true).commit();
        LessonsActivity lessons = startLessons();
        File dir = lessonDir(lessons, 0);
        // A folder in the file's place makes every download of that file fail.
        File blocked = new File(dir, "1_1_en.mp3");
        // Making x under it turns 1_1_en.mp3 into a folder.
        assertTrue(new File(blocked, "x").mkdirs());
        clickRow(lessonsList(lessons), 0);
        // The failing file ends in the alert titled "Chyba serveru", and the lesson stays
        // unmarked.
        waitForAlert("Chyba serveru");
        assertFalse(downloaded(0));

        // A file that the host doesn't have: the size check after the download restores the folder.
        FtpTestServer.deleteAll(blocked);
        FtpTestServer.writeFile(new File(dir, "old.mp3"), 10, 'k');
        clickRow(lessonsList(lessons), 0);
        waitUntil(() -> downloaded(0));
        assertAllFilesOfLessonOne(dir);
        // The stray local file is gone after the restore.
        assertFalse(new File(dir, "old.mp3").exists());
    }

    @Test
    public void leavingMidDownloadIsResumedOnTheNextListLoad() {
        prefs().edit().putBoolean("lesson_1", true).commit();
        LessonsActivity lessons = startLessons();
        clickRow(lessonsList(lessons), 0);
        // Waits until the determinate progress dialog is up, so the download is under way before
        // the pause.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && !((ProgressDialog) ShadowDialog.getLatestDialog()).isIndeterminate());
        controllerOf(lessons).pause();
        // Pausing records that a download was interrupted and for which lesson index, here 0.
        assertTrue(prefs().getBoolean(AppConstants.PREFS_DOWNLOAD_IRQ_KEY, false));
        assertEquals(0, prefs().getInt(AppConstants.PREFS_DOWNLOAD_LESSON_NUM, -1));
        assertFalse(downloaded(0));

        // Resuming loads the list again, which finishes the recorded download.
        controllerOf(lessons).resume();
        waitUntil(() -> downloaded(0));
        assertAllFilesOfLessonOne(lessonDir(lessons, 0));
        assertFalse(prefs().getBoolean(AppConstants.PREFS_DOWNLOAD_IRQ_KEY, true));
    }

    @Test
    public void cancelStopsTheDownload() throws Exception {
        prefs().edit().putBoolean("lesson_1", true).commit();
        LessonsActivity lessons = startLessons();
        // A server that never greets keeps the app connecting until the test closes it.
        try (ServerSocket silent = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            FtpTestServer.pointAppAt(silent.getLocalPort());
            clickRow(lessonsList(lessons), 0);
            AlertDialog connecting = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(connecting.isShowing());
            // The connecting dialog's neutral button cancels the connection attempt.
            connecting.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            idle();
            assertFalse(connecting.isShowing());
        } finally {
            // finally points the app back at the real server, even when an assertion fails.
            FtpTestServer.start();
        }
        // After a short wait for the background work, only the connecting dialog was ever shown,
        // so no progress dialog came up and nothing was marked downloaded.
        Thread.sleep(200);
        idle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertFalse(downloaded(0));
    }

    /** Expands the lesson and taps its price row, which checks the host and the memory first. */
    static void tapPrice(ListView list, int lesson) {
        clickRow(list, lesson);
        // Expanding the lesson adds its price row below it, so the visible rows go from 2 to 3 and
        // the price row sits at lesson + 1.
        waitUntil(() -> list.getChildCount() == 3);
        clickRow(list, lesson + 1);
    }

    static void waitForAlert(String title) {
        // The latest alert must carry the title and be showing. It is then dismissed, so the next
        // wait needs a new alert.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()))
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        idle();
    }

    @Test
    public void checkErrorsForNoConnectionMissingFolderAndLowMemory() throws Exception {
        ListView list = lessonsList(startLessons());
        // Binding and then closing a socket leaves a port with nothing listening, so the
        // connection is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            FtpTestServer.pointAppAt(closed.getLocalPort());
        }
        tapPrice(list, 0);
        waitForAlert("Chyba připojení");

        FtpTestServer.start();
        // fillLesson with no names only makes the folder, and deleting it leaves lesson index 1
        // with no folder on the host.
        FtpTestServer.deleteAll(FtpTestServer.fillLesson(1, 1, 'a'));
        tapPrice(list, 1);
        waitForAlert("Chyba serveru");

        // A folder holding one empty file is also reported as a server error.
        FtpTestServer.fillLesson(1, 0, 'a', "2_1_en.mp3");
        tapPrice(list, 1);
        waitForAlert("Chyba serveru");

        // 10 blocks of 4 KiB leave 40960 bytes free, below the 4 × 65536 = 262144 bytes of lesson
        // 1's files.
        setFreeMemory(10);
        tapPrice(list, 0);
        waitForAlert("Nedostatek paměti");
        // The failed check means no purchase is made, so the SKU stays unowned.
        assertFalse(prefs().getBoolean("lesson_1", false));
    }
}
