package com.velvibex.mitre.argentina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    /** A screen as the real ones are written: its parent is activity 000, Up under "material". */
    public static class Screen extends AndromoActivity {
        @Override protected void setContentView() { setContentView(R.layout.dashboard_000); }
        @Override protected String getActivityTitleForAnalytics() { return "Screen"; }
        @Override protected String getActivityTypeForAnalytics() { return "Audio"; }
        @Override protected boolean isDetailActivity() { return false; }
        @Override public String[] getParentClassNamesArray() {
            return getResources().getStringArray(R.array.activity_000_classes);
        }
        @Override protected boolean isParentReachable() {
            return new ThemeHelper().isThemeAvailable(this, "material");
        }
        @Override protected boolean getHandleCustomWindowColor() { return false; }
        @Override protected boolean isToolbarEnabled() { return true; }
        @Override public boolean onCreateOptionsMenu(Menu menu) {
            return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
        }
    }

    @Test
    public void launcherListsTheSixScreensAndOpensTheTappedOne() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof AndromoApplication);
        Dashboard000 dashboard = Robolectric.setupActivity(Dashboard000.class);
        ListView list = (ListView) dashboard.findViewById(R.id.list);
        int[] titles = { R.string.Audio205072_activity_title, R.string.Audio205073_activity_title,
                R.string.Audio205078_activity_title, R.string.Podcast26650_activity_title,
                R.string.Podcast26651_activity_title, R.string.Podcast26652_activity_title };
        assertEquals(titles.length, list.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(dashboard.getString(titles[i]), list.getAdapter().getItem(i));
        }

        list.performItemClick(null, 4, 4);
        Intent started = shadowOf(dashboard).getNextStartedActivity();
        assertEquals("com.velvibex.mitre.argentina.Podcast26651", started.getComponent().getClassName());
    }

    @Test
    public void upFromAScreenGoesToTheLauncher() {
        ActivityInfo info = new ActivityInfo();
        info.name = Screen.class.getName();
        info.packageName = RuntimeEnvironment.getApplication().getPackageName();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(info);
        Screen screen = Robolectric.setupActivity(Screen.class);

        ActionBar actionBar = screen.getSupportActionBar();
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(screen).clickMenuItem(android.R.id.home);

        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(new ComponentName(screen, Dashboard000.class), started.getComponent());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void commonAboutItemOpensTheAboutScreen() {
        Dashboard000 dashboard = Robolectric.setupActivity(Dashboard000.class);
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = (Toolbar) dashboard.findViewById(R.id.toolbar);
        assertNotNull(toolbar.getMenu().findItem(R.id.about));

        shadowOf(dashboard).clickMenuItem(R.id.about);
        Intent started = shadowOf(dashboard).getNextStartedActivity();
        AndromoAboutActivity about = Robolectric.buildActivity(AndromoAboutActivity.class, started).setup().get();
        TextView version = (TextView) about.findViewById(R.id.app_version);
        assertTrue(version.getText().toString().contains(AppInfo.getVersion(about)));
    }
}
