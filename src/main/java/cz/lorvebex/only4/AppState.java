package cz.lorvebex.only4;

import android.os.Parcelable;

import co.elnolix.json.JSONLoaderTaskResultEvent;

/**
 * The one process-wide holder of state that outlives LessonsFragment instances.
 */
public class AppState {
    private static final AppState INSTANCE = new AppState();

    public Parcelable lessonsListViewState;
    public JSONLoaderTaskResultEvent parseLessonsJSONResult;

    public static AppState instance() {
        return INSTANCE;
    }
}
