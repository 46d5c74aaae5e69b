/*
 * Shows one exercise page: the lesson heading, the two phrases in a flipper, a star toggle and a
 * play button for the audio of the phrase currently in front. onCreate opens both audio files from
 * the lesson's drill directory in internal storage. The play handler builds a MediaPlayer on
 * demand from one of those files, and the completion listener or onPause releases it. The
 * isPhraseEn flag is set from preferences and flipped by the switch button, and it chooses both
 * the phrase shown first and the audio that plays.
 */
package cz.lorvebex.only4;

import static cz.lorvebex.only4.DebugLog.TAG;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;

import co.elnolix.widgets.AutoResizeTextView;

import cz.lorvebex.only4.app.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ExerciseFragment extends Fragment {

    private Exercise exercise;
    private CheckBox starCheckBox;
    private int count;
    private ViewFlipper flipper;
    private Button switchButton;
    /**
     * Created on a tap and cleared on completion or in onPause. While it is set, further taps are
     * ignored.
     */
    private MediaPlayer mediaPlayer;
    private Button playButton;
    /**
     * Opened once in onCreate and closed in onDestroy. It stays null when the file is missing, and
     * play then shows the error dialog.
     */
    private FileInputStream audioEnStream;
    private FileInputStream audioCzStream;
    /**
     * True when the English phrase is in front. It decides which stream play uses.
     */
    private Boolean isPhraseEn = false;

    public static ExerciseFragment newInstance(Bundle args) {
        ExerciseFragment f = new ExerciseFragment();
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, getClass().getSimpleName() + ".onCreate");
        // ExercisePagerAdapter.getItem puts both of these values into the arguments.
        exercise = getArguments().getParcelable(AppConstants.EXERCISE_ARG_KEY);
        count = getArguments().getInt(AppConstants.EXERCISE_COUNT_ARG_KEY, 0);
        String audioEnFile = exercise.audioEn;
        String audioCzFile = exercise.audioCz;
        // Audio is read from the lesson's one-based drill directory; for example, lesson 0 reads
        // from drill_1 under the app's files directory.
        File file = new File(getActivity().getFilesDir(), AppConstants.getInternalStorageDirName(exercise.lesson.lessonNumber));

        // Each file is opened in its own try, so one missing file leaves only its own stream null.
        // The failure is only logged here and shows up when play is tapped.
        try {
            String audioEnPath = file.getAbsolutePath() + "/" + audioEnFile;
            audioEnStream = new FileInputStream(audioEnPath);
        } catch (FileNotFoundException e) {
            Log.e(TAG, getClass().getSimpleName() + ".OnCreate - File not found exception: " + e.getMessage());
        }

        try {
            String audioCzPath = file.getAbsolutePath() + "/" + audioCzFile;
            audioCzStream = new FileInputStream(audioCzPath);
        } catch (FileNotFoundException e) {
            Log.e(TAG, getClass().getSimpleName() + ".OnCreate - File not found exception: " + e.getMessage());
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, getClass().getSimpleName() + ".onCreateView");
        View rootView = inflater.inflate(R.layout.exercise, container, false);

        ((TextView) rootView.findViewById(R.id.lessonName)).setText(exercise.lesson.lessonName);
        ((TextView) rootView.findViewById(R.id.counter)).setText((exercise.exerciseNumber+1)+" z "+count);
        TextView description = rootView.findViewById(R.id.lessonDescription);
        ((AutoResizeTextView)description).setMinTextSize(12 * getActivity().getResources().getDisplayMetrics().scaledDensity);// 12sp
        description.setText(exercise.lesson.lessonDescription);

        SharedPreferences settings = getActivity().getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
        // Defaults to false, so the Czech phrase is shown first unless the setting is on.
        isPhraseEn = settings.getBoolean(AppConstants.PREFS_FIRST_TEXT_EN, false);

        TextView textView1 = rootView.findViewById(R.id.phrase1);
        TextView textView2 = rootView.findViewById(R.id.phrase2);

        // The phrase placed in textView1 matches isPhraseEn, and the play handler relies on this
        // to pick the matching audio.
        if(isPhraseEn){
            textView1.setText(exercise.phraseEn);
            textView2.setText(exercise.phraseCz);
        } else {
            textView1.setText(exercise.phraseCz);
            textView2.setText(exercise.phraseEn);
        }



        flipper = rootView.findViewById(R.id.textFlipper);
        flipper.setInAnimation(getActivity(), R.anim.push_down_in);
        flipper.setOutAnimation(getActivity(), R.anim.push_down_out);

        switchButton = rootView.findViewById(R.id.switchButton);
        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // the other phrase is now shown, so the played language follows it
                isPhraseEn = !isPhraseEn;
                flipper.showNext();


                Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate);
                switchButton.startAnimation(animation);
            }
        });

        playButton = rootView.findViewById(R.id.playButton);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A player is created only when none exists, so taps during playback do nothing.
                if (mediaPlayer == null) {
                    // Both files must be open even though only one is played. Otherwise the error
                    // dialog appears.
                    if (audioCzStream != null && audioEnStream != null) {
                        mediaPlayer = new MediaPlayer();
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        try {
                            if (isPhraseEn) {
                                // Uses the descriptor of the stream opened in onCreate. The stream
                                // itself stays open for later taps.
                                mediaPlayer.setDataSource(audioEnStream.getFD());
                            } else {
                                mediaPlayer.setDataSource(audioCzStream.getFD());
                            }
                            // prepare runs synchronously. On IOException the error is only logged
                            // and start is still called.
                            mediaPlayer.prepare();
                        } catch (IOException e) {
                            Log.e(TAG, "Media Player IO exception: " + e.getMessage());
                        }
                        // On completion the player is released and nulled so that the next tap
                        // builds a new one, and the animated icon goes back to the static play
                        // icon.
                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                mediaPlayer.release();
                                mediaPlayer = null;
                                ((AnimationDrawable) playButton.getBackground()).stop();
                                playButton.setBackgroundResource(R.drawable.ic_play);
                            }
                        });

                        mediaPlayer.start();
                        // The animated background must be set before it is cast to
                        // AnimationDrawable and started. The completion and pause paths make the
                        // same cast.
                        playButton.setBackgroundResource(R.drawable.sound_animation);
                        ((AnimationDrawable) playButton.getBackground()).start();

                    } else {
                        alert();
                    }
                }
            }
        });

        starCheckBox = rootView.findViewById(R.id.star);
        starCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // commit writes synchronously. The key is built from the lesson and exercise
                // numbers, which is the same key the list adapter reads to draw its star.
                getActivity().getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE).edit()
                        .putBoolean(AppConstants.getExerciseStarKey(exercise.lesson.lessonNumber, exercise.exerciseNumber),
                                starCheckBox.isChecked()).commit();
            }
        });

        // Restores the saved star state when the page is built. The default is unmarked.
        boolean starSet = settings.getBoolean(AppConstants.getExerciseStarKey(exercise.lesson.lessonNumber, exercise.exerciseNumber), false);
        starCheckBox.setChecked(starSet);

        return rootView;
    }



    /**
     * Shown when either audio file could not be opened.
     */
    private void alert()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder (getActivity());

        builder.setMessage("ERROR: audio files missing!");
        builder.setNeutralButton("OK", null);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }


    /**
     * Stopping and releasing here ends audio when the page goes away. Nulling lets the next tap
     * create a new player, and the static play icon is restored.
     */
    @Override
    public void onPause() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            ((AnimationDrawable) playButton.getBackground()).stop();
            playButton.setBackgroundResource(R.drawable.ic_play);
        }
        super.onPause();
    }

    /**
     * Closes the audio files opened in onCreate.
     */
    @Override
    public void onDestroy() {
        try {
            if (audioEnStream != null) audioEnStream.close();
            if (audioCzStream != null) audioCzStream.close();
        } catch (IOException e) {
            Log.e(TAG, getClass().getSimpleName() + ".onDestroy - IO exception: " + e.getMessage());
        }
        super.onDestroy();
    }
}
