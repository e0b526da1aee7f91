package com.fendavel.fileexplorer.settings;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.fendavel.fileexplorer.FileExplorer;
import com.fendavel.fileexplorer.R;

/**
 * The settings screen from Android 3 on: xml/settings in a fragment.
 */
public class SettingsPreference extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(FileExplorer.mThemeId);
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
		}
	}

	public static class SettingsFragment extends PreferenceFragment {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.settings);
		}
	}
}
