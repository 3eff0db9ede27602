/*
 * Exercises the per-screen playlist manager services and the Playlist model. Each test builds
 * services with Robolectric, calls onHandleIntent on them directly, then reads back the stored
 * status and the intents broadcast on the application. The tests cover save and load with their
 * age checks, a cancel stopping later loads and expands in all six managers, expanding a podcast
 * feed fetched from a local HTTP server, moves under the repeat and shuffle modes, and the
 * adapter's tap and long-press callbacks. Each service is a new instance, so static current
 * playlists, saved files and shared preferences carry state between steps, and the order of calls
 * within a test matters.
 */
package com.velvibex.mitre.argentina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Every extra key is this prefix plus a suffix, for all six managers, even though their action
     * names carry each screen's own prefix.
     */
    private static final String PM = "com.velvibex.mitre.argentina.PlaylistManager.extra.";

    /**
     * Robolectric's application: the assertions inspect its recorded broadcasts and its shared
     * preferences.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void saveThenLoadFreshStaleMissingAndNoName() throws Exception {
        Playlist saved = build("Audio205072/playlist_test", "a.wav", "b.wav", "c.wav");
        saved.title = "Saved";
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // A current index other than the first row lets the load check prove that the position was
        // restored from the file.
        saved.setCurrentIndex(1);
        // SAVE writes whatever is in the manager's static current playlist, so it has to be set
        // before the service runs.
        Audio205072_PlaylistManager.setCurrentPlaylist(saved);
        // A max age of -1 leaves MAX_AGE_MILLISECS out, because intent72 only adds it for values
        // above 0.
        run72("SAVE", "list.json", -1);
        assertEquals(PlaylistStatus.SAVED, Audio205072_PlaylistManager.getStatus(app));
        assertEquals(action72("PLAYLIST_SAVED"), lastBroadcast().getAction());

        // With memory cleared, the playlist checked below can only have come from list.json.
        Audio205072_PlaylistManager.setCurrentPlaylist(null);
        run72("LOAD", "list.json", -1);
        assertEquals(PlaylistStatus.FRESH, Audio205072_PlaylistManager.getStatus(app));
        assertEquals(action72("PLAYLIST_LOADED"), lastBroadcast().getAction());
        Playlist loaded = Audio205072_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.isIdentical(saved));
        assertEquals("Saved", loaded.title);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        // The reloaded asset folder is the part of the id before the slash: "Audio205072" from
        // "Audio205072/playlist_test".
        assertEquals("Audio205072", loaded.assetFolder);

        // After a 5 ms sleep the file is surely older than the 1 ms max age of the next load, so
        // that load must report STALE, not FRESH.
        Thread.sleep(5);
        run72("LOAD", "list.json", 1);
        assertNotLoaded(PlaylistStatus.STALE);
        // A file that was never saved is reported as NOT_FOUND through the same not-loaded
        // broadcast as the stale case.
        run72("LOAD", "missing.json", -1);
        assertNotLoaded(PlaylistStatus.NOT_FOUND);
        run72("LOAD", "", -1);
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio205072_PlaylistManager.getStatus(app));
        assertEquals(action72("ERROR"), lastBroadcast().getAction());
    }

    @Test
    public void cancelStopsLoadAndExpand() {
        Audio205072_PlaylistManager.setCurrentPlaylist(build("Audio205072/playlist_test", "a.wav"));
        // A saved file exists first, so the LOAD below could succeed and its cancelled status can
        // only come from the cancel.
        run72("SAVE", "cancel.json", -1);
        Audio205072_PlaylistManager manager = Robolectric.buildService(Audio205072_PlaylistManager.class).create().get();
        // The cancel goes through onStartCommand on the same instance that then handles LOAD and
        // EXPAND directly, so both calls see it.
        manager.onStartCommand(new Intent(action72Name("CANCEL")), 0, 1);

        manager.onHandleIntent(intent72("LOAD", "cancel.json", -1));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio205072_PlaylistManager.getStatus(app));
        // The STATUS extra carries the enum constant's name as a string.
        assertEquals("CANCELLED_LOADING", lastBroadcast().getStringExtra(PM + "STATUS"));

        // an EXPAND after a cancel ends there, in every manager: one error broadcast, the status kept
        manager.onHandleIntent(intent72("EXPAND", "cancel.json", -1));
        // One seed playlist goes into every other manager's static slot, each through its own
        // setter, so each EXPAND finds a playlist to start from.
        Playlist seed = seed("Podcast26651/podcast_playlist_test");
        Audio205073_PlaylistManager.setCachedPlaylist(seed);
        Audio205078_PlaylistManager.setCurrentPlaylist(seed);
        Podcast26650_PlaylistManager.setCurrentPlaylist(seed);
        Podcast26651_PlaylistManager.setCurrentPlaylist(seed);
        Podcast26652_PlaylistManager.setPlaylist(seed);
        // Each manager is a new instance that has already received its own screen's CANCEL before
        // the expand is handled.
        cancelled(Audio205073_PlaylistManager.class, "Audio205073").onHandleIntent(expand("Audio205073"));
        cancelled(Audio205078_PlaylistManager.class, "Audio205078").onHandleIntent(expand("Audio205078"));
        cancelled(Podcast26650_PlaylistManager.class, "Podcast26650").onHandleIntent(expand("Podcast26650"));
        cancelled(Podcast26651_PlaylistManager.class, "Podcast26651").onHandleIntent(expand("Podcast26651"));
        cancelled(Podcast26652_PlaylistManager.class, "Podcast26652").onHandleIntent(expand("Podcast26652"));
        // Only ERROR broadcasts whose status ends in EXPANDING are counted, so the earlier
        // CANCELLED_LOADING broadcast of Audio205072 stays out of the list.
        for (String screen : List.of("Audio205072", "Audio205073", "Audio205078", "Podcast26650", "Podcast26651", "Podcast26652")) {
            String prefix = "com.velvibex.mitre.argentina." + screen + ".PlaylistManager";
            List<String> errors = new ArrayList<>();
            for (Intent sent : shadowOf(app).getBroadcastIntents()) {
                if ((prefix + ".broadcast.ERROR").equals(sent.getAction()) && sent.getStringExtra(PM + "STATUS").endsWith("EXPANDING")) {
                    errors.add(sent.getStringExtra(PM + "STATUS"));
                }
            }
            assertEquals(screen, List.of("CANCELLED_EXPANDING"), errors);
            // Each manager stores its status in shared preferences named by its own action prefix,
            // under the key STATUS.
            assertEquals(screen, "CANCELLED_EXPANDING", app.getSharedPreferences(prefix, 0).getString("STATUS", null));
        }
    }

    /**
     * Builds and creates a manager of the given type and sends it that screen's CANCEL action,
     * ready for a direct onHandleIntent call.
     */
    private <T extends android.app.IntentService> T cancelled(Class<T> type, String screen) {
        T manager = Robolectric.buildService(type).create().get();
        manager.onStartCommand(new Intent("com.velvibex.mitre.argentina." + screen + ".PlaylistManager.action.CANCEL"), 0, 1);
        return manager;
    }

    private static Intent expand(String screen) {
        // Carries only the FILENAME extra, cancel.json, and none of the resource-id extras that
        // intent adds.
        return new Intent("com.velvibex.mitre.argentina." + screen + ".PlaylistManager.action.EXPAND").putExtra(PM + "FILENAME", "cancel.json");
    }

    @Test
    public void expandFetchesTheServedFeedAndFailsOnAMissingOne() throws Exception {
        // Serves the sample feed as /Podcast26651.xml on the port the arrays name; other paths are 404.
        HttpServer server = TestKit.feedServer(path -> path.equals("/Podcast26651.xml") ? TestKit.resource("/podcast_feed.xml") : null);
        try {
            // The seed holds only an id, so the tracks checked below can only come from the
            // fetched feed.
            Podcast26651_PlaylistManager.setCurrentPlaylist(seed("Podcast26651/podcast_playlist_test"));
            Podcast26651_PlaylistManager p51 = Robolectric.buildService(Podcast26651_PlaylistManager.class).create().get();
            p51.onHandleIntent(intent("com.velvibex.mitre.argentina.Podcast26651.PlaylistManager.action.EXPAND",
                    R.array.Podcast26651_track_files, R.array.Podcast26651_track_titles,
                    R.array.Podcast26651_track_descriptions, R.array.Podcast26651_track_types, "Podcast26651_playlist.json").putExtra(PM + "SAVE_AFTER_EXPANDING", true));
            // Because SAVE_AFTER_EXPANDING is set, the final status is SAVED rather than an expand
            // status.
            assertEquals(PlaylistStatus.SAVED, Podcast26651_PlaylistManager.readStatus(app));
            Playlist feed = Podcast26651_PlaylistManager.getCurrentPlaylist();
            assertEquals("Sample Podcast", feed.title);
            assertEquals("Podcast26651", feed.classNameFragment);
            // The sample feed yields two items, and item 0's pubDate parses to a later time than
            // item 1's, as the two checks at the end show.
            assertEquals(2, feed.size());
            AudioItem episode = feed.getItem(1);
            assertEquals("Episode 1: Hello", episode.title);
            assertEquals("http://localhost:8765/episode1.wav", episode.source);
            assertEquals("Guest Host", episode.artist);
            assertEquals("Sample Author", feed.getItem(0).artist);
            // Inline markup in the feed's description is kept as literal text, not stripped.
            assertEquals("A second episode with <b>tones</b>.", feed.getItem(0).description);
            assertEquals(1, episode.duration);
            assertTrue(episode.isDownloadable());
            assertEquals(1591005600000L, DateParser.parse(episode.pubDate).getTime());
            assertEquals(1591092000000L, DateParser.parse(feed.getItem(0).pubDate).getTime());

            // The server only answers /Podcast26651.xml, so this feed's fetch gets a 404 and the
            // expand must end as ERROR_EXPANDING.
            Podcast26650_PlaylistManager.setCurrentPlaylist(seed("Podcast26650/podcast_playlist_test"));
            Podcast26650_PlaylistManager p50 = Robolectric.buildService(Podcast26650_PlaylistManager.class).create().get();
            p50.onHandleIntent(intent("com.velvibex.mitre.argentina.Podcast26650.PlaylistManager.action.EXPAND",
                    R.array.Podcast26650_track_files, R.array.Podcast26650_track_titles,
                    R.array.Podcast26650_track_descriptions, R.array.Podcast26650_track_types, "Podcast26650_playlist.json").putExtra(PM + "SAVE_AFTER_EXPANDING", true));
            assertEquals(PlaylistStatus.ERROR_EXPANDING, Podcast26650_PlaylistManager.getStatus(app));
            assertEquals("ERROR_EXPANDING", lastBroadcast().getStringExtra(PM + "STATUS"));
        } finally {
            // Stopping in finally frees the fixed port for the next test, even when an assertion
            // fails.
            server.stop(0);
        }
    }

    @Test
    public void nextAndPreviousFollowRepeatAndShuffle() {
        Playlist list = build("Audio205072/playlist_test", "a.wav", "b.wav", "c.wav");
        // Expandability is judged from a screen's track types and files arrays: the Podcast26651
        // arrays qualify and the Audio205078 arrays do not.
        assertTrue(Playlist.isExpandable(app, R.array.Podcast26651_track_types, R.array.Podcast26651_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio205078_track_types, R.array.Audio205078_track_files));

        // OFF: stops at both ends
        assertTrue(list.moveToNext(Playlist.MoveReason.AUTOMATIC));
        // The first automatic move succeeds and lands on index 0; a move back from there is
        // refused.
        assertEquals(0, list.getCurrentIndex());
        assertFalse(list.moveToPrevious());
        list.setCurrentIndex(2);
        // At the last index, 2, with repeat OFF, the move fails and the index does not change.
        assertFalse(list.moveToNext(Playlist.MoveReason.AUTOMATIC));
        assertEquals(2, list.getCurrentIndex());
        assertTrue(list.moveToPrevious());
        assertEquals(1, list.getCurrentIndex());

        // ONE_TRACK: an ended track plays again, the user still moves on
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Under ONE_TRACK an automatic move returns true but stays on index 1, while a manual move
        // still goes to 2.
        assertTrue(list.moveToNext(Playlist.MoveReason.AUTOMATIC));
        assertEquals(1, list.getCurrentIndex());
        list.moveToNext(Playlist.MoveReason.MANUAL);
        assertEquals(2, list.getCurrentIndex());

        // ALL_TRACKS: wraps both ways
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.moveToNext(Playlist.MoveReason.AUTOMATIC);
        // From index 2 the next move wraps to 0, and a previous move from 0 wraps back to 2.
        assertEquals(0, list.getCurrentIndex());
        list.moveToPrevious();
        assertEquals(2, list.getCurrentIndex());

        // SHUFFLE: every track once, the current one first, rows unchanged
        list.repeatMode = Playlist.RepeatMode.OFF;
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.setCurrentIndex(1);
        // Shuffling after setting index 1 must keep track 1 as the current one.
        list.shuffle();
        Set<Integer> played = new HashSet<>();
        played.add(list.getCurrentIndex());
        // With repeat OFF the loop ends when moveToNext returns false. Each add must be new, so no
        // track comes twice, and three distinct indices mean all three were played.
        while (list.moveToNext(Playlist.MoveReason.AUTOMATIC)) {
            assertTrue(played.add(list.getCurrentIndex()));
        }
        assertEquals(3, played.size());
        // Shuffle changes only the playback order: row 1 still holds b.wav.
        assertEquals("b.wav", list.getSourceAt(1));
        assertTrue(list.sharesTracksWith(list));
        list.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        list.setCurrentIndex(0);
        list.moveToNext(Playlist.MoveReason.MANUAL);
        // Back in SEQUENTIAL mode, a manual move from 0 goes to row 1 again.
        assertEquals(1, list.getCurrentIndex());
    }

    @Test
    public void adapterRowsTapAndLongPress() {
        android.app.Activity activity = Robolectric.setupActivity(android.app.Activity.class);
        // Slot 0 records the tapped position and slot 1 the long-pressed one; -1 means no callback
        // has fired yet.
        final int[] clicked = {-1, -1};
        android.support.v7.widget.RecyclerView list = new android.support.v7.widget.RecyclerView(activity);
        list.setLayoutManager(new android.support.v7.widget.LinearLayoutManager(activity));
        PlaylistAdapter adapter = new PlaylistAdapter(activity, position -> clicked[0] = position,
                (menu, position) -> clicked[1] = position, build("Audio205072/playlist_test", "a.wav", "b.wav"),
                null, android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        activity.setContentView(list);
        // RecyclerView only creates and binds rows during layout; without these two calls
        // getChildCount would return 0.
        list.measure(480, 800);
        list.layout(0, 0, 480, 800);

        assertEquals(2, list.getChildCount());
        assertEquals("b.wav", adapter.getItem(1).source);
        list.getChildAt(1).performClick();
        assertEquals(1, clicked[0]);
        list.getChildAt(0).performLongClick();
        assertEquals(0, clicked[1]);
    }

    /**
     * Makes a playlist of asset tracks. The file names are passed for the first three arrays, and
     * "asset" for every type.
     */
    private static Playlist build(String id, String... files) {
        String[] types = new String[files.length];
        java.util.Arrays.fill(types, "asset");
        return new Playlist.PlaylistExpander(id, null).addTracks(files, files, files, types).build();
    }

    /**
     * A playlist with only its id set, made with the application-context builder.
     */
    private Playlist seed(String id) {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        builder.playlistId = id;
        return builder.build();
    }

    /**
     * A new service for each call, so anything that persists between steps must live in statics,
     * files or preferences.
     */
    private void run72(String action, String filename, long maxAge) {
        Robolectric.buildService(Audio205072_PlaylistManager.class).create().get()
                .onHandleIntent(intent72(action, filename, maxAge));
    }

    private static Intent intent72(String action, String filename, long maxAge) {
        Intent intent = intent(action72Name(action), R.array.Audio205072_track_files, R.array.Audio205072_track_titles,
                R.array.Audio205072_track_descriptions, R.array.Audio205072_track_types, filename);
        // Only a positive max age is sent; without the extra the tests expect a load of an
        // existing file to report FRESH.
        if (maxAge > 0) {
            intent.putExtra(PM + "MAX_AGE_MILLISECS", maxAge);
        }
        return intent;
    }

    /**
     * The four array extras name the screen's track resources, and FILENAME names the playlist
     * file the manager reads or writes.
     */
    private static Intent intent(String action, int files, int titles, int descriptions, int types, String filename) {
        Intent intent = new Intent(action);
        intent.putExtra(PM + "FILES_RES_ID", files);
        intent.putExtra(PM + "TITLES_RES_ID", titles);
        intent.putExtra(PM + "DESCRIPTIONS_RES_ID", descriptions);
        intent.putExtra(PM + "TRACK_TYPES_RES_ID", types);
        intent.putExtra(PM + "FILENAME", filename);
        return intent;
    }

    private static String action72Name(String action) {
        return "com.velvibex.mitre.argentina.Audio205072.PlaylistManager.action." + action;
    }

    private static String action72(String broadcast) {
        return "com.velvibex.mitre.argentina.Audio205072.PlaylistManager.broadcast." + broadcast;
    }

    private void assertNotLoaded(PlaylistStatus status) {
        Intent last = lastBroadcast();
        assertEquals(action72("PLAYLIST_NOT_LOADED"), last.getAction());
        assertEquals(status.name(), last.getStringExtra(PM + "STATUS"));
    }

    /**
     * The most recent broadcast on the application; with none recorded, get(-1) throws.
     */
    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }
}
