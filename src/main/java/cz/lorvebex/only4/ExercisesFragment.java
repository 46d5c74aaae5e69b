/*
 * Lists one lesson's exercises, each row showing its number, one phrase and a star mark. onCreate
 * builds the lesson from the arguments bundle. Each onResume registers with the event bus and
 * starts a loader for that lesson's JSON asset. The loader's result event turns the parsed entries
 * into Exercise objects and installs a fresh adapter. Taps go to the hosting activity, which must
 * implement OnExerciseSelectedListener.
 */
package cz.lorvebex.only4;

import static cz.lorvebex.only4.DebugLog.TAG;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import co.elnolix.json.JSONLoaderTaskResultEvent;
import co.elnolix.otto.EventBus;
import co.elnolix.widgets.AutoResizeTextView;

import com.squareup.otto.Subscribe;

import cz.lorvebex.only4.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ExercisesFragment extends ListFragment {
    private static final boolean APPDEBUG = true;
    private OnExerciseSelectedListener listener;
    private ExercisesListAdapter adapter;
    /**
     * Kept so it can be written back in onSaveInstanceState. Fragment arguments are used first
     * when present.
     */
    private Bundle args;
    /**
     * Null when no arguments were found. onResume reads its number, so it must be set by then.
     */
    private Lesson lesson;

    static public ExercisesFragment newInstance(Bundle args){
        ExercisesFragment f = new ExercisesFragment();
        f.setArguments(args);

        return f;
    }

    public ExercisesFragment(){
        Log.d(TAG, getClass().getSimpleName() + ".ExercisesFragment()");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, getClass().getSimpleName() + ".onCreate(" + (savedInstanceState != null ? savedInstanceState : "null") + ")");
        args = getArguments();
        if(args != null){
            Log.d(TAG, "lessonNumber from args");
        } else {
            if(savedInstanceState != null){
                args = savedInstanceState.getBundle(AppConstants.PREFS_ARGS_KEY);
                Log.d(TAG, "lessonNumber from state");
            } else {
                Log.e(TAG, getClass().getSimpleName() + " lessonNumber unknown");
            }
        }

        Log.d(TAG, getClass().getSimpleName() + " lessonNumber " + (args != null ? args.getInt(AppConstants.POSITION_KEY) : "null"));
        if(args != null){
            lesson = new Lesson();
            // These keys are the contract with whatever builds the bundle.
            lesson.lessonNumber = args.getInt(AppConstants.POSITION_KEY);
            lesson.lessonName = args.getString("lesson");
            lesson.lessonDescription = args.getString("description");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG, getClass().getSimpleName() + ".onViewCreated");
        ListView listView = view.findViewById(android.R.id.list);
        listView.setSelector(R.drawable.list_view_selector);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle(AppConstants.PREFS_ARGS_KEY, args);
        Log.d(TAG, getClass().getSimpleName() + ".onSaveInstanceState");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.d(TAG, getClass().getSimpleName() + ".onAttach");
        try {
            // The cast fails at attach time, with a clearer message, if the host does not
            // implement the listener.
            listener = (OnExerciseSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnExerciseSelectedListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, getClass().getSimpleName() + ".onResume");
        // Registering before the task starts lets this fragment receive the task's result event.
        // Unregistering in onPause stops events from reaching a paused fragment.
        EventBus.getInstance().register(this);
        ExercisesLoaderTask task = new ExercisesLoaderTask(getActivity().getAssets());
        // The list is reloaded on every resume, and each load replaces the adapter.
        task.execute(AppConstants.getExerciseJSONFile(lesson.lessonNumber));
    }

    @Override
    public void onPause() {
        Log.d(TAG, getClass().getSimpleName() + ".onPause");
        EventBus.getInstance().unregister(this);
        super.onPause();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Log.d(TAG, getClass().getSimpleName() + ".onListItemClick " + position);
        // The adapter's own list is passed so the pager gets the same Exercise objects. The
        // position equals each item's exerciseNumber.
        listener.onExerciseSelected(adapter.getExercises(), position);
    }

    @Subscribe
    public void onLessonsJsonLoaderTaskResultEvent(JSONLoaderTaskResultEvent event) {
        // A null result is ignored, and the list keeps its previous adapter, or none.
        if(event.getResult() != null) {
            Log.d(TAG, getClass().getSimpleName() + ".onLessonsJsonLoaderTaskResultEvent");
            int count = 0;
            List<HashMap<String, String>> lessonFileList = event.getResult();
            // exerciseNumber follows the JSON order from zero, so the third entry gets 2. Star
            // keys and the page counter depend on this.
            ArrayList<Exercise> exerciseList = new ArrayList<Exercise>(lessonFileList.size());

            for (HashMap<String, String> ex : lessonFileList) {
                Exercise exercise = new Exercise();
                // HashMap.get returns null for an absent key, so an entry missing any of these
                // keys leaves that field null.
                exercise.phraseEn = ex.get("phrase_en");
                exercise.phraseCz = ex.get("phrase_cz");
                exercise.audioEn = ex.get("audioEn");
                exercise.audioCz = ex.get("audioCz");
                exercise.exerciseNumber = count++;
                // All rows share this fragment's Lesson object.
                exercise.lesson = lesson;
                exerciseList.add(exercise);
            }

            adapter = new ExercisesListAdapter(getActivity(), exerciseList);
            setListAdapter(adapter);
        }
    }

    /**
     * Renders each row from the list. It reads the star and language settings from shared
     * preferences on every bind, so changes show up whenever rows are redrawn.
     */
    private static class ExercisesListAdapter extends ArrayAdapter<Exercise> {

        private final LayoutInflater inflater;
        private final ArrayList<Exercise> exercises;
        private final Context context;
        private final int lessonNumber;
        private final SharedPreferences settings;
        private final Drawable starBorder;
        private final Drawable starFilled;

        public ExercisesListAdapter(Context context, ArrayList<Exercise> exercises) {
            super(context, R.layout.exercises_list_item, exercises);
            this.exercises = exercises;
            this.context = context;
            // The lesson number is taken from the first exercise, so the list must not be empty.
            this.lessonNumber = exercises.get(0).lesson.lessonNumber;
            inflater = LayoutInflater.from(context);
            settings = context.getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
            // Both star drawables are loaded once and reused for all rows.
            starBorder = context.getResources().getDrawable(R.drawable.ic_star_border);
            starFilled = context.getResources().getDrawable(R.drawable.ic_star);

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ExerciseHolder holder;
            // Rows are recycled. Only new rows are inflated and looked up; reused rows get their
            // views from the holder stored in the tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.exercises_list_item, parent, false);
                holder = new ExerciseHolder();
                holder.phrase = convertView.findViewById(R.id.phrase);
                holder.exerciseNumber = convertView.findViewById(R.id.exerciseNumber);
                holder.star = convertView.findViewById(R.id.star);
                ((AutoResizeTextView)holder.phrase).setMinTextSize(12 * context.getResources().getDisplayMetrics().scaledDensity);// 12sp
                convertView.setTag(holder);
            } else {
                holder = (ExerciseHolder) convertView.getTag();
            }

            if (showCzechPhrase()) {
                holder.phrase.setText(getItem(position).phraseCz);
            } else {
                holder.phrase.setText(getItem(position).phraseEn);
            }

            // Displayed numbers start at 1 while positions start at 0.
            holder.exerciseNumber.setText(String.valueOf(position+1));

            if(marked(position)){
                holder.star.setImageDrawable(starFilled);
            } else {
                holder.star.setImageDrawable(starBorder);
            }

            return convertView;
        }

        private boolean marked(int position){
            // Uses the row position as the exercise number. This matches because exerciseNumber is
            // assigned in list order.
            return settings.getBoolean(AppConstants.getExerciseStarKey(lessonNumber, position), false);
        }

        private boolean showCzechPhrase() {
            // The list shows Czech unless the English-first list setting is on. This setting is
            // separate from the one the exercise page reads.
            return !settings.getBoolean(AppConstants.PREFS_FIRST_LIST_EN, false);
        }

        public ArrayList<Exercise> getExercises() {
            return exercises;
        }
    }

    /**
     * Caches a row's views so getView does not repeat findViewById for recycled rows.
     */
    private static class ExerciseHolder {
        public TextView phrase;
        public TextView exerciseNumber;
        public ImageView star;
    }

}
