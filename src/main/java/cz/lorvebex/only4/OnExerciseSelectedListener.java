/*
 * Callback receiving an exercise list and the chosen position within it.
 */
package cz.lorvebex.only4;

import java.util.ArrayList;

public interface OnExerciseSelectedListener {
	void onExerciseSelected(ArrayList<Exercise> exercises, int position);
}
