/*
 * Runs the three podcast list screens against a local feed server, opening each through the
 * launcher the way a user does. setUp starts the server and an AppHost before every test.
 * openFromLauncher then lets the host run until the list adapter holds the feed's two episodes.
 * The tests go on to drive refresh, the row's context share item, and the repeat menu and
 * indicator. The feed field is read by the server's handler on its own thread for each request, so
 * changing it between steps changes what the next fetch returns.
 */
package com.velvibex.mitre.argentina;

import static com.velvibex.mitre.argentina.AppHost.PREFIX;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The podcast lists (browsing, refresh, context share and repeat), opened from the launcher: each lists the
 * episodes of its feed served on 127.0.0.1 and a tap opens its episode screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PodcastListTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept apart from feed so that each pass of the loop can restore the unchanged sample.
     */
    private final String original = new String(TestKit.resource("/podcast_feed.xml"), StandardCharsets.UTF_8);
    private volatile String feed = original;
    private HttpServer server;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        // the data arrays point every podcast's feed at http://localhost:8765/<Screen>.xml
        server = TestKit.feedServer(path -> path.matches("/Podcast2665[012]\\.xml") ? feed.getBytes(StandardCharsets.UTF_8) : null);
        // A new host for each test, so services from one test are not reused by the next.
        host = new AppHost();
    }

    @After
    public void tearDown() {
        // Stops the server after every test, so the next setUp can bind the same port again.
        server.stop(0);
    }

    /** Taps the launcher row of a screen and starts the screen from the intent the launcher sent. */
    private Podcast26651 openFromLauncher(int row) throws Exception {
        Dashboard000 dashboard = Robolectric.setupActivity(Dashboard000.class);
        ((ListView) dashboard.findViewById(R.id.list)).performItemClick(null, row, row);
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        // The launcher's intent decides which class is built, so the row number alone chooses the
        // screen.
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // All three podcast screens are treated as Podcast26651; a row whose class is not one
        // would throw here.
        Podcast26651 list = (Podcast26651) Robolectric.buildActivity(screen, intent).setup().get();
        // Waits at most 10000 ms for the list to hold exactly two rows, the sample feed's episode
        // count.
        assertTrue(host.runUntil(() -> hasRows(list, 2), 10000));
        return list;
    }

    private static boolean hasRows(Activity list, int count) {
        RecyclerView.Adapter adapter = ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter();
        // The adapter can still be null before the playlist has loaded, which counts as not ready.
        return adapter != null && adapter.getItemCount() == count;
    }

    private static RecyclerView rows(Activity list) {
        RecyclerView recycler = list.findViewById(R.id.recycler);
        // A measure spec of 0 means unspecified; the layout that follows binds the visible rows,
        // so findViewHolderForAdapterPosition finds their holders.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 800);
        return recycler;
    }

    private static String rowTitle(RecyclerView recycler, int position) {
        return ((TextView) recycler.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void eachPodcastListsItsFeedRefreshExpandsItAgainAndATapOpensTheEpisode() throws Exception {
        String[] screens = { "Podcast26650", "Podcast26651", "Podcast26652" };
        for (int i = 0; i < screens.length; i++) {
            feed = original;
            // Launcher rows 3, 4 and 5 are the three podcast titles, in the order the launcher
            // lists them.
            Podcast26651 list = openFromLauncher(3 + i);
            assertEquals(PREFIX + screens[i], list.getClass().getName());
            RecyclerView recycler = rows(list);
            assertEquals(2, recycler.getAdapter().getItemCount());
            assertEquals("Episode 2: Tones", rowTitle(recycler, 0));
            assertEquals("Episode 1: Hello", rowTitle(recycler, 1));
            // The expand saved its result in the app's files directory under the screen's own
            // playlist file name.
            assertTrue(app.getFileStreamPath(screens[i] + "_playlist.json").exists());

            // refresh: the spinner runs while the feed is expanded again, and the new rows show
            feed = feed.replace("Episode 2: Tones", "Episode 3: New");
            MenuItem refresh = ((Toolbar) list.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
            list.onOptionsItemSelected(refresh);
            assertNotNull(refresh.getActionView());
            PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter();
            // Waits until the adapter's first row shows the new title; the spinner must be gone by
            // then.
            assertTrue(host.runUntil(() -> "Episode 3: New".equals(adapter.getItem(0).title), 10000));
            assertNull(refresh.getActionView());
            // Lays out again, so the holders now show the refreshed data.
            recycler = rows(list);
            assertEquals("Episode 3: New", rowTitle(recycler, 0));

            // a tap opens this podcast's episode screen on that episode
            recycler.findViewHolderForAdapterPosition(1).itemView.performClick();
            Intent intent = shadowOf(list).getNextStartedActivity();
            assertEquals(PREFIX + screens[i] + "_Episode", intent.getComponent().getClassName());
            // The episode screen receives the tapped position, 1, as TRACK_INDEX.
            assertEquals(1, intent.getIntExtra("TRACK_INDEX", -1));
            Activity episode = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
            assertEquals("Episode 1: Hello", ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
        }
    }

    @Test
    public void contextShareOnARowSendsItsListeningToText() throws Exception {
        Podcast26651 list = openFromLauncher(4);
        RoboMenuItem share = new RoboMenuItem(1);
        share.setGroupId(4);
        // The context menu item, with id 1 and group 4, is passed straight to the screen's context
        // handler.
        list.onContextItemSelected(share);

        Intent sent = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        // The shared text is the listening_to string filled with the title, then the artist and
        // podcast title in brackets, then the episode URL.
        assertEquals(list.getString(R.string.listening_to, "Episode 1: Hello (Guest Host, Sample Podcast) http://localhost:8765/episode1.wav"),
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void repeatFromTheMenuReachesTheServiceAndIsStored() throws Exception {
        Podcast26651 list = openFromLauncher(4);
        MenuItem single = ((Toolbar) list.findViewById(R.id.toolbar)).getMenu().findItem(R.id.repeat_mode_single);
        // onOptionsItemSelected must report the repeat item as handled.
        assertTrue(list.onOptionsItemSelected(single));

        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.service(AudioService.class).getRepeatMode());
        // The choice is also stored as the enum name under REPEAT_MODE, in the preferences named
        // PREFIX plus SoundBoardActivity.
        assertEquals("ONE_TRACK", app.getSharedPreferences(PREFIX + "SoundBoardActivity", 0).getString("REPEAT_MODE", null));

        // the repeat indicator cycles on from there: all tracks, off, one track
        View indicator = new View(list);
        // A plain View that carries the indicator's id is passed to onClick; this test needs no
        // real indicator from the layout.
        indicator.setId(R.id.indicator_repeat);
        for (Playlist.RepeatMode next : List.of(Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF, Playlist.RepeatMode.ONE_TRACK)) {
            // Each click moves the service's repeat mode one step, from ONE_TRACK to ALL_TRACKS,
            // then OFF, then ONE_TRACK again.
            list.onClick(indicator);
            assertEquals(next, host.service(AudioService.class).getRepeatMode());
        }
    }
}
