/*
 * Shows the podcast preference screen built from the podcast_preferences XML. Each list
 * preference's summary is kept equal to its chosen entry. The fragment listens to the default
 * shared preferences only between onResume and onPause, so changes are tracked while the screen is
 * in front.
 */
package com.velvibex.mitre.argentina;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
		implements SharedPreferences.OnSharedPreferenceChangeListener {

	private ListPreference playModePreference;

	@Override
	final public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		addPreferencesFromResource(R.xml.podcast_preferences);

		// This key is the same one PodcastPreferences.getDefaultPlayMode reads.
		playModePreference =
				(ListPreference) findPreference("DEFAULT_PLAY_MODE");
	}

	@Override
	public void onPause() {
		super.onPause();
		SharedPreferences prefs =
				PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (prefs != null) {
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The summary is set when the screen resumes, because the listener below only reports
		// later changes.
		playModePreference.setSummary(playModePreference.getEntry().toString());

		// Listen for preference changes so the selected entry can be shown
		SharedPreferences prefs =
				PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (prefs != null) {
			prefs.registerOnSharedPreferenceChangeListener(this);
		}
	}

	// Whenever a list preference changes, show its selected entry
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
																				String key) {
		// findPreference returns null for a key not on this screen, and null fails the instanceof
		// test, so such changes are ignored.
		Preference pref = findPreference(key);
		if (pref instanceof ListPreference) {
			pref.setSummary(((ListPreference) pref).getEntry());
		}
	}
}
