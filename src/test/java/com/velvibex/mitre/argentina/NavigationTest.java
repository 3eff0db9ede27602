/*
 * Drives the launcher screen under Robolectric. The first test checks that the launcher's list
 * shows the six screen titles in order, and that tapping the first row starts that screen. It then
 * checks that the screen's up button sends an intent back to the launcher with CLEAR_TOP and
 * finishes the screen. The second test checks that the toolbar's about item opens a screen showing
 * the version and build texts. Nothing navigates on its own: each next activity is built by hand
 * from the intent the previous one recorded as started.
 */
package com.velvibex.mitre.argentina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    /** Holds the screens' services: their binders refer to them weakly. */
    private final AppHost host = new AppHost();

    @Test
    public void launcherListsTheSixScreensOpensTheTappedOneAndUpComesBack() {
        // Fails at once if Robolectric did not create the app's own application class from the
        // manifest.
        assertTrue(RuntimeEnvironment.getApplication() instanceof AndromoApplication);
        Dashboard000 dashboard = Robolectric.setupActivity(Dashboard000.class);
        ListView list = (ListView) dashboard.findViewById(R.id.list);
        int[] titles = { R.string.Audio205072_activity_title, R.string.Audio205073_activity_title,
                R.string.Audio205078_activity_title, R.string.Podcast26650_activity_title,
                R.string.Podcast26651_activity_title, R.string.Podcast26652_activity_title };
        assertEquals(titles.length, list.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            // Row i must show titles[i], so the click on position 0 below means the first title in
            // this array.
            assertEquals(dashboard.getString(titles[i]), list.getAdapter().getItem(i));
        }

        // The view argument may be null here; the position argument alone selects the row passed
        // to the list's item-click listener.
        list.performItemClick(null, 0, 0); // "Songs"
        // Under Robolectric the start is only recorded by the shadow, so the screen is built from
        // this intent by hand.
        Intent started = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Audio205072.class.getName(), started.getComponent().getClassName());
        Audio205072 screen = Robolectric.buildActivity(Audio205072.class, started).setup().get();

        ActionBar actionBar = screen.getSupportActionBar();
        // Masks the display options so the test passes whatever other options are set, as long as
        // the up affordance is on.
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // Sends the home id to the screen's options handling, as a press on the toolbar's up arrow
        // would.
        shadowOf(screen).clickMenuItem(android.R.id.home);

        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(new ComponentName(screen, Dashboard000.class), up.getComponent());
        // With CLEAR_TOP and the screen finishing, the way back returns to the launcher instead of
        // stacking a new copy on top.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aboutInTheMenuShowsVersionAndBuild() {
        Dashboard000 dashboard = Robolectric.setupActivity(Dashboard000.class);
        // Runs pending main-looper tasks, so anything posted during setup has run before the
        // toolbar menu is searched.
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = (Toolbar) dashboard.findViewById(R.id.toolbar);
        assertNotNull(toolbar.getMenu().findItem(R.id.about));

        shadowOf(dashboard).clickMenuItem(R.id.about);
        Intent started = shadowOf(dashboard).getNextStartedActivity();
        AndromoAboutActivity about = Robolectric.buildActivity(AndromoAboutActivity.class, started).setup().get();
        // The about screen's fields are compared as exact strings, so any change to the app's
        // version or build text must be repeated here.
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.app_version)).getText().toString());
        assertEquals("Build 5.0.9/431", ((TextView) about.findViewById(R.id.build_version)).getText().toString());
    }
}
