package com.velvibex.mitre.argentina;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Shows the preference screen and keeps list summaries showing the selected entry.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
		implements SharedPreferences.OnSharedPreferenceChangeListener {

	private ListPreference playModePreference;

	@Override
	final public void a() {
		if (a_4 == null) {
			throw new RuntimeException(
					"This should be called after super.onCreate.");
		}

		PreferenceScreen prefScreen =
				a_4.a(d_3, a_4.c);

		boolean result = false;

		PreferenceScreen oldScreen = a_4.c;
		if (prefScreen != oldScreen) {
			if (oldScreen != null) {
				oldScreen.l();
			}
			a_4.c = prefScreen;
			result = true;
		}

		if (result && prefScreen != null) {
			b = true;
			if (c_3 && !e.hasMessages(1)) {
				e.obtainMessage(1).sendToTarget();
			}
		}

		// Looked up after the screen is installed; onResume uses it, so it must be set before
		// resume.
		playModePreference =
				(ListPreference) a_4.c.b("DEFAULT_PLAY_MODE");
	}

	@Override
	public void onPause() {
		super.onPause();
		SharedPreferences prefs =
				PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (prefs != null) {
			// The listener is registered only between onResume and onPause.
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshed on every resume to show changes made while the listener was unregistered.
		playModePreference.a((CharSequence) playModePreference.f().toString());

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
		// A key not on this screen gives null, which the instanceof check rejects; only list
		// preferences are updated.
		Preference pref = a(key);
		if (pref instanceof ListPreference) {
			pref.a(((ListPreference) pref).f());
		}
	}
}
