/*
 * Loads a lesson's JSON from the app assets through the base loader and turns it into a list of
 * string maps by delegating to LessonsJsonParser. ExercisesFragment reads each map as one
 * exercise.
 */
package cz.lorvebex.only4;

import android.content.res.AssetManager;

import co.elnolix.json.AssetsJSONLoaderTask;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class ExercisesLoaderTask extends AssetsJSONLoaderTask {

    public ExercisesLoaderTask(AssetManager assets){
        super(assets);
    }

    @Override
    protected List<HashMap<String, String>> parse(JSONObject json){
        return new LessonsJsonParser().parseLessonExercises(json);
    }

}
