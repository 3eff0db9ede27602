/*
 * Runs the three podcast episode screens end to end in Robolectric against a local HTTP server
 * from TestKit, which serves three episodes; the third URL carries "?slow". setUp builds the
 * shared playlist and takes the AudioService and AudioCacheService from AppHost. Each test puts a
 * playlist into a screen's manager and opens that screen, mostly through open(), which waits for
 * the cache's LOADED broadcast. Tests act by clicks, menu items and the seek bar listener. They
 * check service state, view text and visibility, broadcasts, toasts and files on disk. The release
 * latch goes to the server and is counted down by the cancel test and by tearDown.
 */
package com.velvibex.mitre.argentina;

import static com.velvibex.mitre.argentina.AppHost.PREFIX;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The podcast episode screens (playback, share, the play mode set from the episode menu's preferences,
 * download, cancel and delete), opened as the list opens them: the playlist in the manager's slot and
 * the row index as "TRACK_INDEX".
 */
@RunWith(RobolectricTestRunner.class)
public class EpisodeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A CountDownLatch stays at zero once reached, so the countDown in tearDown does nothing extra
     * after a test has already released it.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private AppHost host;
    private AudioService audio;
    private AudioCacheService cache;
    private Playlist playlist;

    @Before
    public void setUp() throws Exception {
        // External storage reads as mounted for the whole test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every source reports 90000 ms, which the screens show as the total time "1:30" and as
        // the seek bar's max.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
        server = TestKit.audioServer(release);

        List<AudioItem> items = new ArrayList<>();
        for (String name : new String[] {"one", "two", "three"}) {
            // Only the third episode gets "?slow" on its URL; the cancel test downloads that one.
            AudioItem item = new AudioItem(url("/" + name + ".mp3" + (name.equals("three") ? "?slow" : "")),
                    "Episode " + name, "About " + name, AudioItem.TrackType.REMOTE_FILE);
            // The screen is checked to show a date that differs from this raw string, so it
            // reformats pubDate.
            item.pubDate = "Mon, 01 Jan 2024 10:00:00 +0000";
            item.duration = 90;
            item.artist = "Host";
            items.add(item);
        }
        playlist = new Playlist("Podcast26651/feed", items);

        host = new AppHost();
        audio = host.service(AudioService.class);
        cache = host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        release.countDown();
        // Stops the server with a zero delay, without waiting for open exchanges to finish.
        server.stop(0);
    }

    private String url(String path) {
        return TestKit.url(server, path);
    }

    /**
     * The list's hand-over: the playlist in the manager's slot, then the episode with TRACK_INDEX.
     * Runs the app until the cache has loaded its index, which replaces the one in memory.
     */
    private <T extends Activity> ActivityController<T> open(Class<T> episode, int trackIndex) {
        // The same intent the list sends: CLEAR_TOP plus the row index under the plain
        // "TRACK_INDEX" key. Tests pass -1 to open a screen with no track.
        Intent intent = new Intent(app, episode).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("TRACK_INDEX", trackIndex);
        ActivityController<T> controller = Robolectric.buildActivity(episode, intent).setup();
        // Fails the test here if the LOADED broadcast does not arrive within the given limit.
        assertTrue(host.runUntil(() -> TestKit.lastBroadcast(PREFIX + "AudioCache.broadcast.LOADED") != null, 5000));
        return controller;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void eachEpisodeScreenShowsTheTrackItWasOpenedOn() {
        // Each episode class reads its own manager, so all three are filled: two through
        // setCurrentPlaylist and one through setPlaylist.
        Podcast26650_PlaylistManager.setCurrentPlaylist(playlist);
        Podcast26651_PlaylistManager.setCurrentPlaylist(playlist);
        Podcast26652_PlaylistManager.setPlaylist(playlist);

        for (Class<? extends Activity> episode : List.of(Podcast26650_Episode.class, Podcast26651_Episode.class, Podcast26652_Episode.class)) {
            Activity activity = open(episode, 1).get();
            assertEquals("Episode two", text(activity, R.id.title_text));
            // Track index 1 of three items shows as "2 of 3": the position counted from one, over
            // the playlist size.
            assertEquals("2 of 3", text(activity, R.id.track_text));
            assertTrue(shown(activity, R.id.date_text));
            assertNotEquals(playlist.getItem(1).pubDate, text(activity, R.id.date_text));
            assertEquals("About two", text(activity, R.id.description_text));
            // 90000 ms is 1 minute 30 seconds; the seek bar max stays in milliseconds.
            assertEquals("1:30", text(activity, R.id.time_total));
            assertEquals(90000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());

            // opened without a track: the cache's broadcasts find no current file and nothing fails
            Activity none = open(episode, -1).get();
            // The hand-sent broadcast names one.mp3 to a screen that has no current track, and the
            // title stays empty.
            app.sendBroadcast(new Intent(PREFIX + "AudioCache.broadcast.LOADED").putExtra(PREFIX + "extra.FILE", url("/one.mp3")));
            host.runServices();
            assertEquals("", text(none, R.id.title_text));
        }
    }

    @Test
    public void playStreamsThenPauseAndSeekActAndShareSendsTheText() {
        Podcast26651_PlaylistManager.setCurrentPlaylist(playlist);
        Activity activity = open(Podcast26651_Episode.class, 0).get();

        activity.findViewById(R.id.play).performClick();
        // Running services after the click lets AudioService handle the started intent before the
        // checks.
        host.runServices();
        assertTrue(audio.isPlaying());
        assertTrue(audio.isStreaming());
        assertEquals(0, audio.currentTrackIndex);
        assertTrue(shown(activity, R.id.pause));
        assertFalse(shown(activity, R.id.play));

        activity.findViewById(R.id.pause).performClick();
        host.runServices();
        assertTrue(audio.isPaused());
        assertTrue(shown(activity, R.id.play));

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Calls the listener as a user drag (fromUser true) to 30000 ms. Idling the main looper
        // lets the seek reach the player and the cache, which both then hold 30000, shown as
        // "0:30".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30000, audio.getCurrentPosition());
        assertEquals("0:30", text(activity, R.id.time_current));
        assertEquals(30000, cache.getPosition(url("/one.mp3")));

        shadowOf(activity).clickMenuItem(R.id.share);
        // The started intent is the ACTION_SEND itself, not wrapped in a chooser.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        String sent = share.getStringExtra(Intent.EXTRA_TEXT);
        // The text begins with the title and artist, and the bracket ends just before the URL; the
        // part inside the bracket after the artist is not checked.
        assertTrue(sent, sent.startsWith("Listening to Episode one (Host, "));
        assertTrue(sent, sent.endsWith(") " + url("/one.mp3")));
    }

    @Test
    public void playOnALocalEpisodeBeforeTheCacheIsBoundStillPlays() {
        // Binding to the cache's start action fails, so both screens run without a bound cache.
        shadowOf(app).declareActionUnbindable(PREFIX + "AudioCache.action.START");
        Playlist local = new Playlist("Podcast26651/local", List.of(new AudioItem(
                new File(app.getFilesDir(), "local.mp3").getPath(), "Local", "On this phone", AudioItem.TrackType.LOCAL_FILE)));
        Podcast26651_PlaylistManager.setCurrentPlaylist(local);
        Podcast26652_PlaylistManager.setPlaylist(local);

        for (Class<? extends Activity> episode : List.of(Podcast26651_Episode.class, Podcast26652_Episode.class)) {
            // Built without open(), so nothing waits for a LOADED broadcast from the cache.
            Activity activity = Robolectric.buildActivity(episode, new Intent(app, episode).putExtra("TRACK_INDEX", 0)).setup().get();
            activity.findViewById(R.id.play).performClick();
            host.runServices();
            assertTrue(audio.isPlaying());
            assertEquals("Local", audio.getCurrentItem().title);
        }
    }

    @Test
    public void downloadModeFromPreferencesDownloadsThenPlaysTheFileAndDeleteRemovesIt() throws Exception {
        Podcast26652_PlaylistManager.setPlaylist(playlist);
        ActivityController<Podcast26652_Episode> controller = open(Podcast26652_Episode.class, 1);
        Activity activity = controller.get();

        shadowOf(activity).clickMenuItem(R.id.preferences);
        Intent preferences = shadowOf(activity).getNextStartedActivity();
        assertEquals(PodcastPreferences.class.getName(), preferences.getComponent().getClassName());
        PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class, preferences).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) screen.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        // The play mode preference starts on "Stream"; setting it to DOWNLOAD changes both the
        // summary and what getDefaultPlayMode reads back.
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream", playMode.getSummary().toString());
        playMode.setValue(PlayerType.DOWNLOAD.name());
        assertEquals("Download and play", playMode.getSummary().toString());
        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(screen));
        // Stopping and then restarting the episode screen, with services run in between, brings it
        // back to the foreground after the preference change.
        controller.pause().stop();
        host.runServices();
        controller.restart().start().resume();
        host.runServices();

        String uri = url("/two.mp3");
        activity.findViewById(R.id.play).performClick();
        // In download mode play has to fetch the file before playback starts, so this polls until
        // the service is playing.
        assertTrue(host.runUntil(audio::isPlaying, 5000));
        File file = new File(cache.getFilePath(uri));
        // The file on disk is exactly as long as the bytes the server serves.
        assertEquals(TestKit.AUDIO.length, file.length());
        assertTrue(cache.isCached(uri));
        // the cache itself marks the file DOWNLOADED before the screen marks it PLAYING
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(sent -> uri.equals(sent.getStringExtra(PREFIX + "extra.FILE"))
                && "DOWNLOADED".equals(sent.getStringExtra(PREFIX + "extra.STATUS"))));
        ProgressBar progress = activity.findViewById(R.id.download_progress);
        // The download progress is full, 100 of a max of 100.
        assertEquals(100, progress.getMax());
        assertEquals(100, progress.getProgress());
        assertTrue(audio.isCached());
        // Playback comes from the cached file rather than the stream, on the same track index 1.
        assertFalse(audio.isStreaming());
        assertEquals(1, audio.currentTrackIndex);
        // Idling 100 ms lets the toolbar menu update, and only then is delete checked as visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.delete).isVisible());

        shadowOf(activity).clickMenuItem(R.id.delete);
        // Deletion finishes later, so this polls until the file is gone and the toast has
        // appeared.
        assertTrue(host.runUntil(() -> !file.exists() && "Downloaded file deleted".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertFalse(cache.isCached(uri));
        assertEquals("Deleted", text(activity, R.id.status_text));
    }

    @Test
    public void cancelStopsTheDownload() throws Exception {
        Podcast26650_PlaylistManager.setCurrentPlaylist(playlist);
        Activity activity = open(Podcast26650_Episode.class, 2).get();
        String uri = url("/three.mp3?slow");

        shadowOf(activity).clickMenuItem(R.id.download);
        // Polls until the cache reports the slow download as DOWNLOADING, the state in which
        // cancel is tried.
        assertTrue(host.runUntil(() -> cache.getState(uri) == CacheItem.CacheState.DOWNLOADING, 5000));
        assertEquals("Downloading…", text(activity, R.id.status_text));

        shadowOf(activity).clickMenuItem(R.id.cancel_download);
        // Running services first lets the cache handle the cancel before the latch is released.
        host.runServices();
        release.countDown();
        assertTrue(host.runUntil(() -> cache.getState(uri) == CacheItem.CacheState.CANCELLED, 5000));

        assertEquals("Download cancelled", text(activity, R.id.status_text));
        assertFalse(new File(cache.getFilePath(uri)).exists());
        // Neither the finished file nor the ".part" file next to it remains.
        assertFalse(new File(cache.getFilePath(uri) + ".part").exists());
        assertFalse(cache.isCached(uri));
    }
}
