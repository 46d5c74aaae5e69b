/*
 * Converts the lessons JSON and a lesson's exercises JSON into lists of string maps keyed by the
 * constants below. Each public method takes the top-level array, then turns each element into one
 * map, in array order. A missing or mistyped field does not throw: the exception is printed and
 * that element's map comes back empty.
 */
package cz.lorvebex.only4;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LessonsJsonParser {

    /**
     * Key under which the parsed count is stored; the count itself is read from the field named by
     * EXERCISES_KEY.
     */
    public static final String EXERCISES_COUNT_KEY = "exerciseS_count";
    public static final String EXERCISES_KEY = "exercises";
    public static final String AUDIO_CZ_KEY = "audioCz";
    public static final String AUDIO_EN_KEY = "audioEn";
    public static final String PHRASE_EN_KEY = "phrase_en";
    public static final String PHRASE_CZ_KEY = "phrase_cz";
    public static final String LESSON_SKU_KEY = "sku";
    public static final String LESSON_KEY = "lesson";
    public static final String LESSONS_KEY = "lessons";
    public static final String LESSON_DESCRIPTION_KEY = "description";
    public static final String LESSON_PRICE_KEY = "price";

    public List<HashMap<String, String>> parseLessons(JSONObject json) {
        return getLessons(getLessonsJsonArray(json));
    }

    public List<HashMap<String, String>> parseLessonExercises(JSONObject json) {
        return getExercises(getExercisesJsonArray(json));
    }

    private List<HashMap<String, String>> getExercises(JSONArray exercises) {
        List<HashMap<String, String>> exercisesList = new ArrayList<>();
        HashMap<String, String> exercise;
        for (int i = 0; i < exercises.length(); i++) {
            try {
                exercise = getExercise((JSONObject) exercises.get(i));
                exercisesList.add(exercise);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return exercisesList;
    }

    private JSONArray getLessonsJsonArray(JSONObject jObject) {
        // Returns null when the lessons key is missing or is not an array.
        JSONArray jLessons = null;
        try {
            jLessons = jObject.getJSONArray(LESSONS_KEY);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jLessons;
    }

    private List<HashMap<String, String>> getLessons(JSONArray jLessons) {
        int lessonsCount = jLessons.length();
        List<HashMap<String, String>> lessonsList = new ArrayList<>();
        HashMap<String, String> lesson;
        for (int i = 0; i < lessonsCount; i++) {
            try {
                lesson = getLesson((JSONObject) jLessons.get(i));
                lessonsList.add(lesson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return lessonsList;
    }

    private HashMap<String, String> getLesson(JSONObject jLesson) {

        HashMap<String, String> lesson = new HashMap<>();
        String lessonName;
        String lessonDescription;
        String lessonSku;
        String lessonPrice;
        int lessonExercisesCount;

        try {
            lessonName = jLesson.getString(LESSON_KEY);
            lessonDescription = jLesson.getString(LESSON_DESCRIPTION_KEY);
            lessonSku = jLesson.getString(LESSON_SKU_KEY);
            lessonPrice = jLesson.getString(LESSON_PRICE_KEY);
            // The integer under the exercises key becomes the count, stored as a decimal string,
            // so 12 becomes "12".
            lessonExercisesCount = jLesson.getInt(EXERCISES_KEY);

            // Every read comes before any put, so one bad field leaves the whole map empty rather
            // than half filled.
            lesson.put(LESSON_KEY, lessonName);
            lesson.put(LESSON_DESCRIPTION_KEY, lessonDescription);
            lesson.put(LESSON_SKU_KEY, lessonSku);
            lesson.put(LESSON_PRICE_KEY, lessonPrice);
            lesson.put(EXERCISES_COUNT_KEY, String.valueOf(lessonExercisesCount));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return lesson;
    }


    private JSONArray getExercisesJsonArray(JSONObject jObject) {
        // Like getLessonsJsonArray, returns null when the key is missing or is not an array.
        JSONArray jExercises = null;
        try {
            jExercises = jObject.getJSONArray(EXERCISES_KEY);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jExercises;
    }

    private HashMap<String, String> getExercise(JSONObject jExercise) {

        HashMap<String, String> exercise = new HashMap<>();
        String exercisePhraseEn;
        String exercisePhraseCz;
        String exerciseAudioEn;
        String exerciseAudioCz;

        try {
            exercisePhraseEn = jExercise.getString(PHRASE_EN_KEY);
            exercisePhraseCz = jExercise.getString(PHRASE_CZ_KEY);
            exerciseAudioEn = jExercise.getString(AUDIO_EN_KEY);
            exerciseAudioCz = jExercise.getString(AUDIO_CZ_KEY);

            // As in getLesson, one failed read leaves this exercise map empty.
            exercise.put(PHRASE_EN_KEY, exercisePhraseEn);
            exercise.put(PHRASE_CZ_KEY, exercisePhraseCz);
            exercise.put(AUDIO_EN_KEY, exerciseAudioEn);
            exercise.put(AUDIO_CZ_KEY, exerciseAudioCz);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return exercise;
    }

}
