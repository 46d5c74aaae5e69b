package co.elnolix.json;

import java.util.HashMap;
import java.util.List;

/**
 * It's called when JSONLoaderTask is over. If it finished without problems, result object is not null.
 * Result contains prepared data to be presented.
 */
public class JSONLoaderTaskResultEvent {
    /**
     * Null when loading or parsing failed. Subscribers must check for null before use.
     */
    private List<HashMap<String, String>> result;

    public JSONLoaderTaskResultEvent(List<HashMap<String, String>> result) {
        this.result = result;
    }

    public List<HashMap<String, String>> getResult() {
        return result;
    }
}
