/*
 * Lets the user choose Czech or English for two preferences, the first text and the first list,
 * with one radio-button pair each. The view is filled from the stored booleans, and a missing
 * preference means Czech. Each click on a checked button writes its choice at once through the
 * single editor created in onCreate.
 */
package cz.lorvebex.only4;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;

import cz.lorvebex.only4.app.R;

public class SettingsFragment extends Fragment {

	private SharedPreferences settings;
	private SharedPreferences.Editor editor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settings = getActivity().getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
		// The editor is created once and reused for every later write.
		editor = settings.edit();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(R.layout.settings, container, false);

		RadioButton radioButton;

		radioButton = fragmentView.findViewById(R.id.firstTextCzech);
		radioButton.setOnClickListener(onClickListener);

		radioButton = fragmentView.findViewById(R.id.firstTextEnglish);
		radioButton.setOnClickListener(onClickListener);

		radioButton = fragmentView.findViewById(R.id.firstListCzech);
		radioButton.setOnClickListener(onClickListener);

		radioButton = fragmentView.findViewById(R.id.firstListEnglish);
		radioButton.setOnClickListener(onClickListener);


		radioButton = fragmentView.findViewById(R.id.firstTextCzech);
		// Both buttons of a pair are set from the same boolean with opposite values, so exactly
		// one of them starts checked.
		radioButton.setChecked(!settings.getBoolean(AppConstants.PREFS_FIRST_TEXT_EN, false));

		radioButton = fragmentView.findViewById(R.id.firstTextEnglish);
		radioButton.setChecked(settings.getBoolean(AppConstants.PREFS_FIRST_TEXT_EN, false));


		radioButton = fragmentView.findViewById(R.id.firstListCzech);
		radioButton.setChecked(!settings.getBoolean(AppConstants.PREFS_FIRST_LIST_EN, false));

		radioButton = fragmentView.findViewById(R.id.firstListEnglish);
		radioButton.setChecked(settings.getBoolean(AppConstants.PREFS_FIRST_LIST_EN, false));

		return fragmentView;
	}

	/**
	 * Shared by all four buttons; it writes only when the clicked button is checked, and the
	 * button's id selects the key and value.
	 */
	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Is the view now checked?
			boolean checked = ((RadioButton) view).isChecked();

			// Check which radio button was clicked
			switch (view.getId()) {
				case R.id.firstTextCzech:
					if (checked)
						editor.putBoolean(AppConstants.PREFS_FIRST_TEXT_EN, false).commit();
					break;
				case R.id.firstTextEnglish:
					if (checked)
						editor.putBoolean(AppConstants.PREFS_FIRST_TEXT_EN, true).commit();
					break;
				case R.id.firstListCzech:
					if (checked)
						editor.putBoolean(AppConstants.PREFS_FIRST_LIST_EN, false).commit();
					break;
				case R.id.firstListEnglish:
					if (checked)
						editor.putBoolean(AppConstants.PREFS_FIRST_LIST_EN, true).commit();
					break;
			}
		}
	};
}
