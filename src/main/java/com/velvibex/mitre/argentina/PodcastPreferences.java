/*
 * Provides a settings screen that hosts PodcastPreferencesFragment under a toolbar, and a static
 * helper that reads the saved default play mode. The helper and the fragment use the same
 * DEFAULT_PLAY_MODE key in the default shared preferences, so the value the user picks on this
 * screen is what getDefaultPlayMode returns.
 */
package com.velvibex.mitre.argentina;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * Container for preference UI
 */
public class PodcastPreferences extends AppCompatActivity {

	 protected Toolbar toolbar;

	/**
	 * Returns STREAM when no value is stored. A stored string that is not a PlayerType constant
	 * name makes valueOf throw IllegalArgumentException.
	 */
	public static PlayerType getDefaultPlayMode(Context context) {
		PlayerType playMode = PlayerType.STREAM;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs != null) {
			playMode =
					PlayerType.valueOf(prefs.getString(
							"DEFAULT_PLAY_MODE",
							PlayerType.STREAM.name()));
		}
		return playMode;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Display the fragment as the main content.
		setContentView(R.layout.podcast_preferences_layout);
		// The layout must be set first so that the podcast_pref_content container exists when the
		// fragment is put into it.
		getSupportFragmentManager().beginTransaction().replace(
				R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();

		// Set up toolbar
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		// A toolbar in the layout becomes the support action bar. Without one, the theme's own
		// action bar, if any, is given the same up-button and title setup.
		if (toolbar != null) {
			setSupportActionBar(toolbar);
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.setDisplayShowHomeEnabled(true);
				actionBar.setDisplayUseLogoEnabled(false);
				actionBar.setDisplayShowTitleEnabled(true);
				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setHomeButtonEnabled(true);
				actionBar.setTitle(R.string.options_menu_preferences);
			}
		} else {
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.setDisplayShowHomeEnabled(true);
				actionBar.setDisplayUseLogoEnabled(false);
				actionBar.setDisplayShowTitleEnabled(true);
				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setHomeButtonEnabled(true);
				actionBar.setTitle(R.string.options_menu_preferences);
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	  // Home (the up arrow) finishes the activity, but the item is still passed on to super and
	  // super's result is returned.
	  switch (item.getItemId())
	  {
      // The home button closes this screen like the back button.
	    case android.R.id.home: finish(); break;
	  }
  
	  return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// AdLoader is told about this activity only after super.onStop has run.
		AdLoader.onActivityStopped(this);
	}
}
