/*
 * Drives AudioService through started-service intents against Robolectric's ShadowMediaPlayer,
 * then checks the result through the service's getters and the broadcasts it sent. Each test makes
 * a fresh AppHost, gets the service from it, and gives it a three-item playlist of one asset and
 * two remote URLs. The send helper starts the service with an action and an optional track index.
 * states() reads back every STATE_CHANGED value in the order sent, and last() fetches the newest
 * broadcast of one action. Playback time moves only when a test idles the main looper.
 */
package com.velvibex.mitre.argentina;

import static com.velvibex.mitre.argentina.AppHost.PREFIX;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AppHost host;
    private AudioService service;

    @Before
    public void setUp() {
        // Every data source reports a 5000 ms duration and a preparation delay of 0, so idling
        // past 5000 ms reaches track completion in the repeat-mode test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        host = new AppHost();
        service = host.service(AudioService.class);
        // Index 0 is an asset and 1 and 2 are remote files: tests use index 1 to check streaming
        // and index 2 to reach the end of the list.
        service.setPlaylist(new Playlist("Audio205072/playlist", new ArrayList<>(Arrays.asList(
                new AudioItem("bell.wav", "One", "", AudioItem.TrackType.ASSET),
                new AudioItem("http://localhost/two.mp3", "Two", "", AudioItem.TrackType.REMOTE_FILE),
                new AudioItem("http://localhost/three.mp3", "Three", "", AudioItem.TrackType.REMOTE_FILE)))));
    }

    /** Starts the service with the action, as the screens do, and lets the host hand it over. */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // A negative index leaves the extra off, which is how pause, stop, next and previous are
        // sent.
        if (trackIndex >= 0) {
            intent.putExtra(PREFIX + "extra.TRACK_INDEX", trackIndex);
        }
        app.startService(intent);
        host.runServices();
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        // Scans all broadcasts sent since setup, oldest first, so the list is the whole history of
        // states and not only the latest.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((PREFIX + "broadcast.STATE_CHANGED").equals(intent.getAction())) {
                states.add(intent.getStringExtra(PREFIX + "extra.STATE"));
            }
        }
        return states;
    }

    private static Intent last(String action) {
        return TestKit.lastBroadcast(PREFIX + "broadcast." + action);
    }

    @Test
    public void playPauseAndStopGiveTheirStates() {
        send(service.getPlayAction(), 1);
        // Playing a remote track passes through Preparing before Playing, and with no preparation
        // delay both arrive within the one send.
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals("Two", ((AudioItem) last("STATE_CHANGED").getParcelableExtra(PREFIX + "extra.CURRENT_ITEM")).title);
        assertTrue(service.isStreaming());

        // Idling 1500 ms of simulated time lets position updates go out; the check asks only for
        // at least 1000 ms, so it does not hang on the exact moment of the last update.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Intent position = last("POSITION_CHANGED");
        assertEquals("http://localhost/two.mp3", position.getStringExtra(PREFIX + "extra.FILE"));
        assertTrue(position.getIntExtra(PREFIX + "extra.SEEK_POSITION", -1) >= 1000);

        send(service.getPauseAction(), -1);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        send(service.getStopAction(), -1);
        // states() is cumulative, so the two entries from playing stay at the front of the list.
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Stopped"), states());
    }

    @Test
    public void nextAndPreviousMoveTheIndex() {
        send(service.getPlayAction(), 0);
        send(service.getNextAction(), -1);
        assertEquals(1, service.currentTrackIndex);
        assertEquals(1, last("TRACK_CHANGED").getIntExtra(PREFIX + "extra.TRACK_INDEX", -1));
        send(service.getPreviousAction(), -1);
        assertEquals(0, service.currentTrackIndex);
        assertEquals("One", service.getNowPlayingText());
        assertTrue(service.isPlaying());

        // Index 7 is past the three-item list; as the asserts show, the service stays on track 0
        // and keeps playing.
        send(service.getPlayAction(), 7);
        assertEquals(0, service.currentTrackIndex);
        assertTrue(service.isPlaying());
    }

    @Test
    public void aSourceThatFailsBroadcastsError() {
        // Setting that URL as the data source now throws, so playing index 1 fails before
        // preparation and the service ends up Stopped.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost/two.mp3"), new IOException("gone"));
        send(service.getPlayAction(), 1);
        assertEquals("Unable to play Two", last("ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        // With ONE_TRACK, idling 5500 ms runs past the 5000 ms duration and the track at index 2
        // starts again instead of moving on.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5500));
        assertEquals(2, service.currentTrackIndex);
        assertTrue(service.isPlaying());

        // The mode is changed while track 2 plays; at its next completion ALL_TRACKS wraps from
        // the last index back to 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5500));
        assertEquals(0, service.currentTrackIndex);
        assertTrue(service.isPlaying());

        // With OFF, completing the last track ends playback: the state is Stopped and the player
        // is no longer prepared.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5500));
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertFalse(service.isPrepared());
    }
}
