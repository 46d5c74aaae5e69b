/*
 * Shows a lesson's exercises as swipeable pages and opens at the position passed in the intent.
 * The list and the start index come from the intent that ExercisesActivity builds. Each page is an
 * ExerciseFragment that the adapter creates with the exercise and the total count as arguments.
 */
package cz.lorvebex.only4;

import static cz.lorvebex.only4.DebugLog.TAG;

import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cz.lorvebex.only4.app.R;

import java.util.ArrayList;

public class ExerciseActivity extends AppCompatActivity{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.exercise_activity);
        Log.d(TAG, getClass().getSimpleName() + ".onCreate");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); // show custom up button in action bar
        ArrayList<Exercise> all = getIntent().getParcelableArrayListExtra(AppConstants.EXERCISE_LIST_KEY);
        // Defaults to the first page when the intent has no position extra.
        int position = getIntent().getIntExtra(AppConstants.EXERCISE_POSITION_KEY, 0);

        ViewPager pager = findViewById(R.id.exercise_activity_pager);
        pager.setAdapter(new ExercisePagerAdapter(getSupportFragmentManager(), all));
        pager.setCurrentItem(position);
    }

    /**
     * The state-saving pager adapter may drop off-screen fragments and rebuild them later through
     * getItem, so each page must be fully described by its arguments.
     */
    public static class ExercisePagerAdapter extends FragmentStatePagerAdapter{

        private final ArrayList<Exercise> exercises;

        public ExercisePagerAdapter(FragmentManager fm, ArrayList<Exercise> args) {
            super(fm);
            exercises = args;
        }

        @Override
        public Fragment getItem(int position) {
            Bundle args = new Bundle();
            args.putParcelable(AppConstants.EXERCISE_ARG_KEY, exercises.get(position));
            // The total lets each page show its counter, such as "3 z 10".
            args.putInt(AppConstants.EXERCISE_COUNT_ARG_KEY, exercises.size());
            return ExerciseFragment.newInstance(args);
        }

        @Override
        public int getCount() {
            return exercises.size();
        }
    }
}
