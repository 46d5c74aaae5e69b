/*
 * Hosts one lesson's exercise list and opens the pager screen when an item is picked. The lesson
 * arguments bundle comes from the launching intent, or from saved state when the intent carries no
 * extras. It is saved again in onSaveInstanceState. The list fragment is added only once; after
 * recreation the fragment manager restores the existing one.
 */
package cz.lorvebex.only4;

import static cz.lorvebex.only4.DebugLog.TAG;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import cz.lorvebex.only4.app.R;

import java.util.ArrayList;

public class ExercisesActivity extends AppCompatActivity implements OnExerciseSelectedListener {

    /**
     * Lesson number, name and description as the caller put them in. It stays null when neither
     * source has them.
     */
    private Bundle args;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.exercises_activity);
        Log.d(TAG, getClass().getSimpleName() + ".onCreate(" + (savedInstanceState != null ? savedInstanceState : "null") + ")");

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Intent extras take priority over saved state, since a recreated activity keeps its
            // original intent.
            args = extras.getBundle(AppConstants.PREFS_ARGS_KEY);
            Log.d(TAG, "lesson from extras");
        } else {
            if (savedInstanceState != null) {
                args = savedInstanceState.getBundle(AppConstants.PREFS_ARGS_KEY);
                Log.d(TAG, "lesson from state");
            } else {
                Log.e(TAG, getClass().getSimpleName() + " lesson unknown");
            }
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true); // show custom up button in action bar

        // After a configuration change the restored fragment is already attached, so adding
        // another one would put two lists in the same container.
        if (getSupportFragmentManager().findFragmentById(R.id.exercises_fragment) == null) {
            ExercisesFragment newExercisesFragment = ExercisesFragment.newInstance(args);
            getSupportFragmentManager().beginTransaction().add(R.id.exercises_fragment, newExercisesFragment).commit();
        } else {
            Log.d(TAG, getClass().getSimpleName() + " fragment found");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle(AppConstants.PREFS_ARGS_KEY, args);
        Log.d(TAG, getClass().getSimpleName() + ".onSaveInstanceState");
    }


    /**
     * Called by ExercisesFragment on a list tap. The whole list is passed so the pager can swipe
     * between neighbours, with the tapped index as the start page.
     */
    @Override
    public void onExerciseSelected(ArrayList<Exercise> exercises, int selectedExercise) {
        Intent i = new Intent(this, ExerciseActivity.class);
        i.putParcelableArrayListExtra(AppConstants.EXERCISE_LIST_KEY, exercises);
        i.putExtra(AppConstants.EXERCISE_POSITION_KEY, selectedExercise);
        startActivity(i);
    }
}
