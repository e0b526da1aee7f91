package com.fendavel.fileexplorer.settings;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.fendavel.fileexplorer.R;

/**
 * The settings screen below Android 3, on xml/settings_old.
 */
public class SettingsPreferenceOld extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings_old);
	}
}
