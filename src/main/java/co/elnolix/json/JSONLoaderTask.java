/*
 * Runs in the background to turn the file named by the first execute argument into a list of
 * string maps, then posts that list on the shared event bus. Subclasses supply loadJSONFile to
 * fetch the text and parse to turn the JSONObject into rows. Each step's failure is only logged,
 * so the posted event simply carries whatever list was produced, possibly null.
 */
package co.elnolix.json;

import android.os.AsyncTask;
import android.util.Log;

import co.elnolix.otto.EventBus;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * JSON loading and parsing task
 */
public abstract class JSONLoaderTask extends AsyncTask<String, Void, List<HashMap<String, String>>> {
    // Log tag
    private static final String TAG = "JSONLoaderTask";
    
    /**
     * Carries the parsed object from the first step of doInBackground to the second; if the text
     * could not be parsed it stays null and parse receives null.
     */
    private JSONObject jObject;

    /**
     * Load JSON file
     *
     * @param filename file path
     */
    protected abstract String loadJSONFile(String filename);
    
    @Override
    protected List<HashMap<String, String>> doInBackground(String... path) {
        try {
            // Only path[0] is used; null or malformed text fails here and is just logged.
            jObject = new JSONObject(loadJSONFile(path[0]));
        } catch (Exception e) {
            Log.e(TAG, "Creating JSON Object Exception: " + e.toString());
        }

        List<HashMap<String, String>> list = null;
        try {
            list = parse(jObject);
        } catch (Exception e) {
            Log.e(TAG, "Parsing JSON Object Exception: " + e.toString());
        }

        return list;
    }

    @Override
    protected void onPostExecute(List<HashMap<String, String>> result) {
        // onPostExecute runs on the main thread, so subscribers get the event there, with a result
        // that may be null.
        EventBus.getInstance().post(new JSONLoaderTaskResultEvent(result));
    }

    /**
     * Prepare data to be presented.
     */
    protected abstract List<HashMap<String, String>> parse(JSONObject jObject);
}
