/*
 * Holds the shared keys, file names and server settings used across the app, and builds per-lesson
 * names from a zero-based lesson index. Intent extras, preference entries and fragment arguments
 * are written and read through these same constants, so changing a value changes it for every
 * screen that uses it.
 */
package cz.lorvebex.only4;

public class AppConstants {

    private static final String DRILL_DIR_PREFIX = "drill_";
    private static final String FTP_WORKING_DIR_PATH = "//APLIKACE/only4/drills2/";

    public static final String FTP_HOST = "203.0.113.10";
    public static final int FTP_PORT = 21;
    public static final String FTP_USERNAME = "ftp-user.example";
    public static final String FTP_PASSWORD = "FTP_PASSWORD_PLACEHOLDER";


    public static final String PREFS_DOWNLOAD_IRQ_KEY = "download_irq";
    public static final String PREFS_DOWNLOAD_LESSON_NUM = "download_lesson_num";
    public static final String PREFS_NAME = "cz.lorvebex.only4.app.preferences";

    public static final String EXERCISE_LIST_KEY = "cz.lorvebex.only4.app.beta.ExercList";
    public static final String POSITION_KEY = "position";
    public static final String EXERCISE_POSITION_KEY = "exerc_position";
    public static final String EXERCISE_ARG_KEY = "exerc_args";
    public static final String EXERCISE_COUNT_ARG_KEY = "exerc_count";
    public static final String PREFS_ARGS_KEY = "args";
    public static final String DOUBLE_BYTE_SPACE = "\u3000";

    public static final String LESSONS_JSON_FILE = "lessons.json";

    public static final String PREFS_FIRST_TEXT_EN = "first_text_en";
    public static final String PREFS_FIRST_LIST_EN = "first_list_en";

    public static final String PURCHASE_PENDING_KEY = "purchase_pending";
    public static final String PURCHASED_PRODUCTS_RESTORED_KEY = "prod_restored";


    /**
     * Lesson indexes start at zero while directory names start at one, so lesson 0 gives
     * "drill_1". The increment changes only the local copy of the argument.
     */
    public static String getInternalStorageDirName(int lessonNumber){
        return DRILL_DIR_PREFIX + (++lessonNumber);
    }

    /**
     * Uses the same one-based numbering as the local directory, so lesson 2 maps to a remote
     * folder ending in 3.
     */
    public static String getFTPHostDirName(int lessonNumber){
        return FTP_WORKING_DIR_PATH + (++lessonNumber);
    }

    /**
     * No increment is applied here, so lesson 0 gives "drill_0".
     */
    public static String getPrefsLessonDownloadStateKey(int lessonNumber){
        return DRILL_DIR_PREFIX + lessonNumber;
    }

    /**
     * Numbers are joined with a separator: lesson 2, exercise 5 gives "star2_5", so lesson 1,
     * exercise 12 and lesson 11, exercise 2 get keys of their own.
     */
    public static String getExerciseStarKey(int lessonNumber, int exNumber){
        return "star" + lessonNumber + "_" + exNumber;
    }

    /**
     * Lesson 0 reads "lesson1.json". ExercisesFragment hands this name to the asset loader task.
     */
    public static String getExerciseJSONFile(int lessonNumber){
        return "lesson" + (++lessonNumber) + ".json";
    }
}
