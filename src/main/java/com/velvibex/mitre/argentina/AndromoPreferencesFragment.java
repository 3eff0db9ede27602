/*
 * Preference screen that adds no preferences; onCreatePreferences is empty and final, so
 * subclasses cannot override it.
 */
package com.velvibex.mitre.argentina;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }
}
