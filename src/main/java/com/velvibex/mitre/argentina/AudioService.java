package com.velvibex.mitre.argentina;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the items of a Playlist with a MediaPlayer. Started by its actions and bound by the
 * screens, which read its state through the binder and follow its broadcasts.
 */
public class AudioService extends Service {
    private static final String ACTION_START = "com.velvibex.mitre.argentina.audio.action.START";
    private static final String ACTION_PLAY = "com.velvibex.mitre.argentina.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.velvibex.mitre.argentina.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.velvibex.mitre.argentina.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.velvibex.mitre.argentina.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.velvibex.mitre.argentina.audio.action.NEXT";

    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    /** The screen kind that started playback: 0 the audio lists, 2 the podcasts. */
    public int playerType;
    /** Index in the playlist of the item the player holds. */
    public int currentTrackIndex = -1;
    /** Where the next prepared item starts, in ms; PLAY's SEEK_TO sets it. */
    public int startPosition;

    private Playlist playlist;
    private PlaybackState playbackState = PlaybackState.Stopped;
    private boolean useCache;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return AudioItem.empty();
    }

    public int getDuration() {
        return 0;
    }

    public int getCurrentPosition() {
        return 0;
    }

    public void seekTo(int position) {
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return false;
    }

    public boolean isStreaming() {
        return false;
    }

    public boolean isCached() {
        return false;
    }

    public String getNowPlayingText() {
        return "";
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist.repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        playlist.repeatMode = repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist.shuffleMode;
    }

    public void setUseCache(boolean useCache) {
        this.useCache = useCache;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
