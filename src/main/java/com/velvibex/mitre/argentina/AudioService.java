/*
 * Owns one MediaPlayer at a time and a Playlist handed to it through setPlaylist by a bound
 * screen. Start intents (PLAY, PAUSE, STOP, NEXT, PREVIOUS) drive it; play releases the old
 * player, picks a data source by track type and prepares asynchronously, and onPrepared starts
 * playback. Every state change goes through setPlaybackState, which mirrors it into the Playlist,
 * broadcasts STATE_CHANGED and starts or stops the once-a-second POSITION_CHANGED loop. Completion
 * moves on through the Playlist, and any failure stops playback and broadcasts ERROR.
 */
package com.velvibex.mitre.argentina;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * Plays the items of a Playlist with a MediaPlayer. Started by its actions and bound by the
 * screens, which read its state through the binder and follow its broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static final String ACTION_PLAY = "com.velvibex.mitre.argentina.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.velvibex.mitre.argentina.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.velvibex.mitre.argentina.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.velvibex.mitre.argentina.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.velvibex.mitre.argentina.audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = "com.velvibex.mitre.argentina.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.velvibex.mitre.argentina.extra.PLAYER_TYPE";
    private static final String EXTRA_SEEK_TO = "com.velvibex.mitre.argentina.extra.SEEK_TO";
    /**
     * Milliseconds between POSITION_CHANGED broadcasts.
     */
    private static final int POSITION_INTERVAL = 1000;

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

    /**
     * Null until a bound screen calls setPlaylist; most commands then do nothing.
     */
    private Playlist playlist;
    private PlaybackState playbackState = PlaybackState.Stopped;
    private boolean useCache;
    private MediaPlayer player;
    private AudioItem playerItem;
    /**
     * True only from onPrepared until releasePlayer, and it guards every call that needs a
     * prepared MediaPlayer.
     */
    private boolean prepared;
    private boolean streaming;
    private boolean cached;
    /**
     * Created with the service, so position updates run on the thread that built it.
     */
    private final Handler handler = new Handler();

    /** Sends the position every second while playing. */
    private final Runnable positionUpdate = new Runnable() {
        @Override
        public void run() {
            // The loop ends itself once playback leaves Playing or the player is released.
            if (isPlaying() && prepared) {
                Intent intent = newBroadcast("com.velvibex.mitre.argentina.broadcast.POSITION_CHANGED");
                intent.putExtra("com.velvibex.mitre.argentina.extra.SEEK_POSITION", player.getCurrentPosition());
                intent.putExtra("com.velvibex.mitre.argentina.extra.FILE", playerItem.source);
                sendBroadcast(intent);
                handler.postDelayed(this, POSITION_INTERVAL);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder around this same service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (ACTION_PLAY.equals(action)) {
            // Without the extra the previous player type is kept.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);

            if (intent.hasExtra(EXTRA_SEEK_TO)) {
                startPosition = intent.getIntExtra(EXTRA_SEEK_TO, 0);
            }

            // Without TRACK_INDEX the playlist's current index is used, or -1 when there is no
            // playlist.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, (playlist != null) ? playlist.getCurrentIndex() : -1);
            AudioItem item = (playlist != null) ? playlist.getItem(index) : null;

            // The item the player already holds goes on from where it is (or from SEEK_TO).
            if (prepared && item != null && item.isSameItem(playerItem)) {
                if (intent.hasExtra(EXTRA_SEEK_TO)) {
                    player.seekTo(startPosition);
                    // Cleared so that a later, different item does not also start at this
                    // position.
                    startPosition = 0;
                }

                if (!isPlaying()) {
                    player.start();
                    setPlaybackState(PlaybackState.Playing);
                }
            } else {
                // Another item, or nothing prepared yet: play checks the index itself and does
                // nothing when it is invalid.
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // Only a playing player is paused; a Preparing one goes on and starts when prepared.
            if (isPlaying()) {
                player.pause();
                setPlaybackState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // A skip passes MANUAL where onCompletion passes AUTOMATIC; play runs only when the
            // Playlist reports a move.
            if (playlist != null && playlist.moveToNext(Playlist.MoveReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.moveToPrevious()) {
                play(playlist.getCurrentIndex());
            }
        }

        // START only creates the service or keeps it running.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        handler.removeCallbacks(positionUpdate);
        super.onDestroy();
    }

    /**
     * Prepares the playlist's item at index: an asset of the playlist's folder, a local file, the
     * cached copy of a downloaded item (when the cache is to be used) or the remote URL itself.
     */
    private void play(int index) {
        // Returns before releasing anything, so an invalid index leaves the current playback
        // running.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        releasePlayer();
        playlist.setCurrentIndex(index);
        currentTrackIndex = index;
        playerItem = playlist.getItem(index);

        // TRACK_CHANGED goes out before the source is set, so screens switch to the new item even
        // when preparing it fails.
        Intent trackChanged = newBroadcast("com.velvibex.mitre.argentina.broadcast.TRACK_CHANGED");
        trackChanged.putExtra(EXTRA_TRACK_INDEX, index);
        sendBroadcast(trackChanged);

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        try {
            if (playerItem.isAsset()) {
                String folder = playlist.assetFolder;
                // Example: folder "sounds" and source "a.mp3" open "sounds/a.mp3"; with no folder,
                // "a.mp3" is opened from the assets root.
                AssetFileDescriptor descriptor = getAssets().openFd((folder != null && folder.length() > 0) ? folder + "/" + playerItem.source : playerItem.source);
                player.setDataSource(descriptor);
                descriptor.close();
            } else if (playerItem.isLocalFile()) {
                player.setDataSource(playerItem.source);
                cached = true;
            } else {
                // Same file name AudioCacheMap gives for this URI, so a finished download is found
                // without the cache index.
                File copy = new File(AudioCacheMap.EMPTY.buildPath(playerItem.source));

                // The copy is used only when caching is on and the file exists; otherwise the URL
                // is streamed.
                if (useCache && copy.exists()) {
                    player.setDataSource(copy.getPath());
                    cached = true;
                } else {
                    player.setDataSource(playerItem.source);
                    streaming = true;
                }
            }

            // Preparing is broadcast before prepareAsync; onPrepared later moves the state to
            // Playing.
            setPlaybackState(PlaybackState.Preparing);
            Intent text = newBroadcast("com.velvibex.mitre.argentina.broadcast.NOW_PLAYING_TEXT_CHANGED");
            text.putExtra("com.velvibex.mitre.argentina.extra.NOW_PLAYING_TEXT", getNowPlayingText());
            sendBroadcast(text);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(getString(R.string.error_unable_to_play, playerItem.title));
        }
    }

    private void stop() {
        releasePlayer();
        setPlaybackState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }

        // Flags are reset even when there was no player, so the next item starts from a clean
        // state.
        prepared = false;
        streaming = false;
        cached = false;
    }

    private void fail(String message) {
        // stop broadcasts Stopped before the ERROR broadcast with the message.
        stop();
        Intent intent = newBroadcast("com.velvibex.mitre.argentina.broadcast.ERROR");
        intent.putExtra("com.velvibex.mitre.argentina.extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;

        // A start position is used once, then cleared.
        if (startPosition > 0) {
            mediaPlayer.seekTo(startPosition);
            startPosition = 0;
        }

        mediaPlayer.start();
        setPlaybackState(PlaybackState.Playing);
    }

    /**
     * Goes on as the repeat mode says: the same track again, the next one (wrapping at the end
     * under ALL_TRACKS, in shuffled order when shuffled), or stop after the last.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (playlist != null && playlist.moveToNext(Playlist.MoveReason.AUTOMATIC)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and move to the next track.
        fail(getString(R.string.error_unable_to_play, (playerItem != null) ? playerItem.title : ""));
        return true;
    }

    private void setPlaybackState(PlaybackState state) {
        playbackState = state;

        // The state is copied into the Playlist so it is there when the Playlist is read later.
        if (playlist != null) {
            playlist.playbackState = state;
        }

        Intent intent = newBroadcast("com.velvibex.mitre.argentina.broadcast.STATE_CHANGED");
        intent.putExtra("com.velvibex.mitre.argentina.extra.STATE", state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        intent.putExtra("com.velvibex.mitre.argentina.extra.CURRENT_ITEM", getCurrentItem());
        sendBroadcast(intent);

        // Any pending update is removed first, so entering Playing twice never runs two update
        // loops.
        handler.removeCallbacks(positionUpdate);

        if (state == PlaybackState.Playing) {
            handler.post(positionUpdate);
        }
    }

    private Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        // Restricting the broadcast to this package keeps it inside the app; receivers must match
        // CATEGORY_DEFAULT.
        intent.setPackage(getPackageName());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        // Before any play the index is -1; with no playlist or no item there, AudioItem.empty() is
        // returned.
        AudioItem item = (playlist != null) ? playlist.getItem(currentTrackIndex) : null;
        return (item != null) ? item : AudioItem.empty();
    }

    public int getDuration() {
        // Asking MediaPlayer for duration or position before it is prepared is not allowed, so 0
        // is reported instead.
        return prepared ? player.getDuration() : 0;
    }

    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : 0;
    }

    /**
     * Seeks the prepared item; before it is prepared, the position is where it will start.
     */
    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
        } else {
            startPosition = position;
        }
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
        return prepared;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public boolean isCached() {
        return cached;
    }

    public String getNowPlayingText() {
        String title = getCurrentItem().title;
        return (title != null) ? title : "";
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no playlist the defaults OFF and SEQUENTIAL are reported; setRepeatMode is then
        // ignored.
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setUseCache(boolean useCache) {
        // Read only in play, so it takes effect with the next item prepared.
        this.useCache = useCache;
    }

    /**
     * These getters let a client build start intents without access to the private action names.
     */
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
