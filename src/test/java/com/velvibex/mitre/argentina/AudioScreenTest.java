/*
 * Robolectric tests that open each screen the way a user does: by clicking a row of Dashboard000
 * and starting the activity from the intent it sends, with AppHost running the services. setUp
 * makes every media player report a 10000 ms track with no preparation delay. tearDown stops any
 * local HTTP server a test started and resets the DataSource shadow. The helpers lay out the list
 * so rows are bound, tap rows, pick context menu items by title and read shared text. The tests
 * drive the playback buttons, seek bar, repeat and shuffle, sharing, track info, set as ringtone
 * and the feed that Audio205073 expands, then check the service, preferences, toasts and views.
 */
package com.velvibex.mitre.argentina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * The audio screens as the launcher opens them (rows 0, 1, 2: Audio205072, Audio205073, Audio205078).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {
    private static final String PREFIX = "com.velvibex.mitre.argentina.";

    private final Application app = RuntimeEnvironment.getApplication();
    private AppHost host;
    private AudioService service;
    private HttpServer server;
    /**
     * Volatile because the server thread reads it on each request while the refresh test replaces
     * it on the test thread.
     */
    private volatile String feed;

    @Before
    public void setUp() {
        // 10000 ms long with no preparation delay, so seeking to 3000 below falls inside the
        // track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        host = new AppHost();
        service = host.service(AudioService.class);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
        // Clears the file descriptor transform set by the track info test so it cannot carry into
        // the next test.
        DataSource.reset();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Follows the intent the dashboard row starts, so the class opened is whichever one the data
     * names for that row; setup() creates, starts and resumes it, and runServices then handles the
     * services it started.
     */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T open(int row) throws Exception {
        Dashboard000 dashboard = Robolectric.setupActivity(Dashboard000.class);
        shadowOf((ListView) dashboard.findViewById(R.id.list)).performItemClick(row);
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        T screen = Robolectric.buildActivity(type, intent).setup().get();
        host.runServices();
        return screen;
    }

    /** The screen's list, laid out so that its rows are bound. */
    private static RecyclerView rows(Activity screen) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // Without a measure and layout, the RecyclerView binds no rows and
        // findViewHolderForAdapterPosition returns null; 480 by 800 is enough for the rows used
        // here.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler;
    }

    private static void tapRow(Activity screen, int row) {
        // The row must be among those laid out, or the holder is null.
        rows(screen).findViewHolderForAdapterPosition(row).itemView.performClick();
    }

    /** Opens the row's context menu as the screen builds it and picks the item with that title. */
    private static void contextItem(Activity screen, int row, int titleRes) {
        // The menu is built by calling the screen's listener directly rather than by a long press.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((PlaylistAdapter.ContextMenuListener) screen).onCreateItemContextMenu(menu, row);
        MenuItem item = null;
        // If several items share the title, the last one is picked.
        for (int i = 0; i < menu.size(); i++) {
            if (screen.getString(titleRes).equals(menu.getItem(i).getTitle().toString())) {
                item = menu.getItem(i);
            }
        }
        assertNotNull(screen.getString(titleRes), item);
        screen.onContextItemSelected(item);
        // Runs the work the item posted to the main looper.
        idle();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static Intent sharedText(Activity screen) {
        // Takes the next started activity, so each call reads a new intent.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send;
    }

    @Test
    public void tappingARowPlaysItAndTheButtonsActOnTheService() throws Exception {
        Activity screen = open(0);
        // Row 1 is "Bell" and row 0 is "Chime", as prev and the share test show.
        tapRow(screen, 1);
        host.runServices();
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Bell", service.getCurrentItem().title);
        assertEquals(service.getNowPlayingText(), text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        screen.findViewById(R.id.pause).performClick();
        host.runServices();
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        screen.findViewById(R.id.play).performClick();
        host.runServices();
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        screen.findViewById(R.id.prev).performClick();
        host.runServices();
        assertEquals("Chime", service.getCurrentItem().title);
        screen.findViewById(R.id.next).performClick();
        host.runServices();
        assertEquals("Bell", service.getCurrentItem().title);

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener as a drag by the user would, with fromUser true, so the screen seeks
        // the service.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        idle();
        assertEquals(3000, service.getCurrentPosition());
        // A position broadcast from the service side moves the bar: 4000 ms is 4 s, which reads
        // 0:04.
        app.sendBroadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(PREFIX + "extra.SEEK_POSITION", 4000));
        idle();
        assertEquals(4000, seekBar.getProgress());
        assertEquals("0:04", text(screen, R.id.time_current));

        // Stop is reached through the options menu rather than a button.
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.runServices();
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    }

    @Test
    public void repeatAndShuffleCycleAndAreStored() throws Exception {
        Activity screen = open(2);
        // The repeat and playlist modes are stored in this preferences file under REPEAT_MODE and
        // PLAYLIST_MODE.
        SharedPreferences prefs = app.getSharedPreferences(PREFIX + "AudioActivity", Context.MODE_PRIVATE);
        View repeat = screen.findViewById(R.id.indicator_repeat);
        // Three taps step through ONE_TRACK, ALL_TRACKS and OFF, each with its own toast, taken
        // from the parallel toasts array.
        String[] modes = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        for (int i = 0; i < modes.length; i++) {
            repeat.performClick();
            assertEquals(modes[i], prefs.getString("REPEAT_MODE", null));
            assertEquals(Playlist.RepeatMode.valueOf(modes[i]), service.getRepeatMode());
            assertEquals(screen.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
        }

        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // The options menu sets the modes directly, and they are stored the same way.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
    }

    @Test
    public void shareSendsTheListeningToText() throws Exception {
        Activity songs = open(0);
        contextItem(songs, 0, R.string.audio_context_menu_share);
        // A row's share uses the row's own title.
        assertEquals("Listening to Chime", sharedText(songs).getStringExtra(Intent.EXTRA_TEXT));

        Activity radio = open(2);
        tapRow(radio, 1);
        host.runServices();
        shadowOf(radio).clickMenuItem(R.id.share);
        // The menu share uses the service's now playing text.
        assertEquals(radio.getString(R.string.listening_to, service.getNowPlayingText()),
                sharedText(radio).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsAnAssetsTagsAndALiveStreamsStatus() throws Exception {
        // Every file descriptor the retriever gets maps to the key "asset", so the tags added
        // under it are found for any asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        // No album tag is added, so the album heading is hidden below.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        // Port 0 lets the system pick a free port, which is read back below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // The expected listeners 3 and 2 and bitrate 128 come from this body; the song title
            // itself holds a comma and must still come back whole.
            byte[] body = "<html><body>3,1,9,100,2,128,Night Song, Part 2</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();

        Activity screen = open(2);
        contextItem(screen, 0, R.string.audio_context_menu_track_info);
        // Row 0 of this screen is "Low tone".
        View info = waitForTrackInfo("Low tone");
        assertEquals("The Band", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("1999", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.album_heading).getVisibility());
        // A new screen: Robolectric prepares a managed dialog only when it creates it.
        screen = open(2);
        // The data's live stream, on this test's own port.
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        AudioItem live = ((PlaylistAdapter) recycler.getAdapter()).getItem(2);
        // The item in the adapter is changed before the menu is opened, so the status request goes
        // to the local server.
        live.source = live.source.replace(":8765/", ":" + server.getAddress().getPort() + "/");
        contextItem(screen, 2, R.string.audio_context_menu_track_info);
        info = waitForTrackInfo("Live radio");
        String title = ((TextView) info.findViewById(R.id.title_text)).getText().toString();
        // endsWith is used because the title line may carry text before the song title.
        assertTrue(title, title.endsWith("Night Song, Part 2"));
        String status = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(status, status.contains(screen.getString(R.string.metadata_current_listeners, 3, 2)));
        assertTrue(status, status.contains(screen.getString(R.string.metadata_bitrate, 128)));
    }

    /** Runs the app until the track info dialog shows the track's title. */
    private View waitForTrackInfo(String title) {
        // Polls each round for up to 5 s; the dialog is found through the shadow, not the screen.
        assertTrue("no track info dialog", host.runUntil(() -> {
            TextView titleText = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text);
            return titleText != null && titleText.getText().toString().startsWith(title);
        }, 5000));
        // The scrollview holds the dialog's fields.
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    @Test
    public void trackInfoOfAnAssetThatCannotBeOpenedToasts() throws Exception {
        Activity screen = open(0);
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        ((PlaylistAdapter) recycler.getAdapter()).getItem(0).source = "missing.wav";
        contextItem(screen, 0, R.string.audio_context_menu_track_info);
        // Checked straight after the menu item, with no run of the services.
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setAsRingtoneSetsItAndALiveStreamOrNoStorageIsRefused() throws Exception {
        // Storage is removed and the write permission granted, so the refusal can only come from
        // storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity screen = open(2);
        contextItem(screen, 0, R.string.audio_context_menu_ringtone);
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // Row 2 is a live stream and is refused with its own toast.
        contextItem(screen, 2, R.string.audio_context_menu_ringtone);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
        // Neither refusal starts a service.
        assertNull(shadowOf(app).peekNextStartedService());

        contextItem(screen, 0, R.string.audio_context_menu_ringtone);
        assertEquals(SetRingtoneService.class.getName(),
                shadowOf(app).peekNextStartedService().getComponent().getClassName());
        // Waits up to 5 s for the RINGTONE_SET broadcast among all broadcasts sent.
        assertTrue(host.runUntil(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(
                sent -> (PREFIX + "SetRingtoneService.RINGTONE_SET").equals(sent.getAction())), 5000));
        // The new default ringtone is read back and compared with the asset it came from by the
        // bytes available to read.
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        try (InputStream copy = app.getContentResolver().openInputStream(ringtone);
             InputStream asset = app.getAssets().open("Audio205078/tone_low.wav")) {
            assertEquals(asset.available(), copy.available());
        }
    }

    /**
     * Serves the sample feed that Audio205073's arrays name on the data's port, opens the screen
     * from the launcher and waits until the feed is expanded into its rows.
     */
    private Activity openAudio205073() throws Exception {
        // The feed text is kept in a field so the server reads whatever it holds when asked.
        feed = new String(TestKit.resource("/podcast_feed.xml"), StandardCharsets.UTF_8);
        // Only the path /Audio205073.xml is given the feed bytes.
        server = TestKit.feedServer(path -> path.equals("/Audio205073.xml") ? feed.getBytes(StandardCharsets.UTF_8) : null);
        Activity screen = open(1);
        // Five rows: three from the screen's arrays and two episodes from the feed, as the next
        // test checks.
        assertTrue(host.runUntil(() -> adapter(screen) != null && adapter(screen).getItemCount() == 5, 10000));
        return screen;
    }

    private static PlaylistAdapter adapter(Activity screen) {
        return (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    @Test
    public void audio205073ListsItsTracksAndFeedAndRefreshExpandsItAgain() throws Exception {
        Activity screen = openAudio205073();
        assertTrue(screen instanceof Audio205073);
        assertEquals("More Songs", ((AppCompatActivity) screen).getSupportActionBar().getTitle().toString());
        assertEquals("Drum", adapter(screen).getItem(0).title);
        assertEquals("Whistle", adapter(screen).getItem(1).title);
        assertEquals("Live radio", adapter(screen).getItem(2).title);
        assertEquals("Episode 2: Tones", adapter(screen).getItem(3).title);
        assertEquals("Episode 1: Hello", adapter(screen).getItem(4).title);
        // The expanded playlist is saved to the app's files.
        assertTrue(app.getFileStreamPath("Audio205073_playlist.json").exists());

        // The server hands out this text on the next request.
        feed = feed.replace("Episode 2: Tones", "Episode 3: New");
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // The refresh item shows an action view only while the refresh runs.
        assertNull(refresh.getActionView());
        screen.onOptionsItemSelected(refresh);
        assertNotNull(refresh.getActionView());
        assertTrue(host.runUntil(() -> "Episode 3: New".equals(adapter(screen).getItem(3).title), 10000));
        assertNull(refresh.getActionView());
        // The bound row, not only the adapter, shows the new title.
        assertEquals("Episode 3: New", ((TextView) rows(screen).findViewHolderForAdapterPosition(3)
                .itemView.findViewById(R.id.title)).getText().toString());
    }
}
