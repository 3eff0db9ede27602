package com.velvibex.mitre.argentina;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Asynchronous service to load, expand and save playlists.
 */
public class Audio205072_PlaylistManager extends IntentService {
    // The current playlist
    private static Playlist currentPlaylist;

    /**
     * onHandleIntent runs one intent at a time on a worker thread, while onStartCommand and
     * onDestroy run on the main thread. These fields are volatile because both threads read and
     * write them.
     */
    private volatile Playlist.PlaylistStore playlistLoader;

    private volatile Playlist.PlaylistExpander playlistExpander;

    private volatile boolean cancelled;
    /**
     * The status is also persisted by setStatus, so clients can read it with getStatus after
     * unbinding or after the service has stopped.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Initializes a new instance.
     */
    public Audio205072_PlaylistManager() {
        super("Audio205072_PlaylistManager");
    }

    // Accessor methods so other classes can retrieve and set the current playlist
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        // The current playlist is a static shared within the process. Loaded and expanded
        // playlists are stored here before their broadcasts are sent.
        currentPlaylist = playlist;
    }

    // Load a playlist, return null if it can't be loaded
    private Playlist loadPlaylist(String filename, long ageThreshold) {
        // Returns null when the playlist is stale, missing, unreadable, or when the loader
        // is cancelled or fails right after open. The status tells these cases apart.
        Playlist playlist = null;

        // Load playlist stored in local storage
        playlistLoader = new Playlist.PlaylistStore();
        if (playlistLoader != null) {
            try {
                long now = System.currentTimeMillis();

                // Open the file to load
                playlistLoader.openFile(this, filename);

                // Stop loading if instructed
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    // Reject playlist if it is older than the timeout
                    long age = now - playlistLoader.lastModified;
                    // An ageThreshold of 0 or less disables the age check. A negative age (a
                    // modification time in the future) counts as stale. Example: a one-day
                    // threshold and a file 25 hours old gives STALE and null.
                    if (ageThreshold > 0 && (age < 0 || age > ageThreshold)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Read the playlist
                        playlist = playlistLoader.readPlaylist(this);

                        // The playlist was fresh and could be reloaded
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // File could not be opened, but that's okay.  Don't log.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // Some other exception
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    // Methods used by the main activities
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences("com.velvibex.mitre.argentina.Audio205072.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
            // constant. Constant names are therefore part of the stored data.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    // Called on the worker thread; returns once the playlist is saved
    private void savePlaylist(Playlist playlist, String filename) {
        // Save populated playlist if requested
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            playlistLoader = new Playlist.PlaylistStore(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.writeFile(this, filename);

                    // Flag the playlist as saved
                    setStatus(PlaylistStatus.SAVED);

                    // Broadcast notice that the playlist was saved
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.velvibex.mitre.argentina.Audio205072.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.velvibex.mitre.argentina.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(savedIntent);

                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }

        // Something failed; broadcast an error
        setStatus(PlaylistStatus.ERROR_SAVING);
        // Reached on a null playlist, a null or empty filename, or an IOException. A successful
        // save returns earlier and never reports an error.
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The preferences name and the "STATUS" key must match those in getStatus.
        SharedPreferences prefs = getSharedPreferences("com.velvibex.mitre.argentina.Audio205072.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so the new status is stored before any broadcast
                // that follows it.
                editor.commit();
            }
        }
    }

    /*
    * Broadcasts a PlaylistManager error intent with the specified extra fields.
    *
    * @param filename The playlist's filename.  (This parameter is optional.)
    * @param trackListId The playlist's track list ID.  (This parameter is optional.)
     */
    private void broadcastError(String filename, String trackListId) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.velvibex.mitre.argentina.Audio205072.PlaylistManager.broadcast.ERROR");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status at send time, which lets receivers tell which failure occurred.
        statusIntent.putExtra("com.velvibex.mitre.argentina.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            statusIntent.putExtra("com.velvibex.mitre.argentina.PlaylistManager.extra.FILENAME", filename);
        }
        if (trackListId != null) {
            statusIntent.putExtra("com.velvibex.mitre.argentina.PlaylistManager.extra.PLAYLIST_ID", trackListId);
        }
        sendBroadcast(statusIntent);
    }

    // Helper methods used by the client to determine the service status after it is disconnected
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus pmStatus = getStatus(context);

        return (pmStatus == PlaylistStatus.LOADING || pmStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus pmStatus = getStatus(context);

        return (pmStatus == PlaylistStatus.SAVING || pmStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // During a save the loader is left running. Otherwise an active load or save is marked
        // CANCELLED, and an expander that is running or done is cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null) {
            if (playlistLoader.isReading() || playlistLoader.isWriting()) {
                playlistLoader.state = Playlist.PlaylistStore.FileState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if ((playlistExpander.isRunning() || playlistExpander.isDone())) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    // Called on worker thread
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.velvibex.mitre.argentina.Audio205072.PlaylistManager.action.LOAD".equals(action)) {
                // Load a playlist from local storage
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.velvibex.mitre.argentina.PlaylistManager.extra.FILENAME");
                // With no max age extra, the loader uses one day (86400000 ms). Passing 0 or less
                // accepts any age.
                long cachedTimeout = intent.getLongExtra("com.velvibex.mitre.argentina.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    // Load the playlist from the file
                    Playlist playlist = loadPlaylist(filename, cachedTimeout);

                    // Stop processing if instructed
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        // Reached when cancelled, when the loader was cancelled, or when an
                        // expander was cancelled. Any of these wins over a loaded playlist.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Broadcast intent to signal that the playlist has been loaded
                        if (playlist != null) {
                            Intent playlistIntent = new Intent();
                            playlistIntent.setAction("com.velvibex.mitre.argentina.Audio205072.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is set before the broadcast, so receivers can
                            // read it with getCurrentPlaylist.
                            setCurrentPlaylist(playlist);
                            playlistIntent.putExtra("com.velvibex.mitre.argentina.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(playlistIntent);
                        }
                    } else {
                        // Broadcast intent to signal that the playlist was not loaded
                        Intent failedIntent = new Intent();
                        failedIntent.setAction("com.velvibex.mitre.argentina.Audio205072.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        failedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND, ERROR_LOADING, or FRESH when read
                        // returned null.
                        failedIntent.putExtra("com.velvibex.mitre.argentina.PlaylistManager.extra.STATUS", status.name());
                        failedIntent.putExtra("com.velvibex.mitre.argentina.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(failedIntent);
                    }
                } else {
                    // Broadcast an error
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.velvibex.mitre.argentina.Audio205072.PlaylistManager.action.EXPAND".equals(action)) {
                // Expand a playlist
                setStatus(PlaylistStatus.EXPANDING);
                Playlist rawPlaylist = getCurrentPlaylist();
                if (rawPlaylist != null) {
                    // The id is taken from the raw playlist, so every error broadcast below refers
                    // to it.
                    final String playlistId = rawPlaylist.id;
                    // Missing id extras default to 0, and getStringArray throws
                    // Resources.NotFoundException for that id.
                    int filesResId = intent.getIntExtra("com.velvibex.mitre.argentina.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.velvibex.mitre.argentina.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.velvibex.mitre.argentina.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.velvibex.mitre.argentina.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.velvibex.mitre.argentina.PlaylistManager.extra.FILENAME");
                    // A null or empty filename turns saving off.
                    boolean saveAfterExpanding = filename == null || "".equals(filename) ? false : intent.getBooleanExtra("com.velvibex.mitre.argentina.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist playlist = null;

                    // Stop processing if instructed
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, rawPlaylist.id);
                        return;
                    } else {
                        // Populate the playlist with the tracks from resources
                        if (rawPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                playlistExpander = new Playlist.PlaylistExpander(
                                    rawPlaylist.id, rawPlaylist.title);
                                if (playlistExpander != null) {
                                    // Load track lists
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    // Expand the playlist's tracks
                                    playlistExpander.author = rawPlaylist.author;
                                    playlistExpander.category = rawPlaylist.category;
                                    playlistExpander.description = rawPlaylist.description;
                                    playlistExpander.trackType = rawPlaylist.trackType;

                                    playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // Treat cancellation as an error condition
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // Expansion was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Broadcast intent to signal that the playlist has been expanded
                        if (playlist != null) {
                            Intent playlistIntent = new Intent();
                            playlistIntent.setAction("com.velvibex.mitre.argentina.Audio205072.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            playlistIntent.putExtra("com.velvibex.mitre.argentina.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(playlistIntent);
                        }

                        // Save the playlist, if requested
                        if (saveAfterExpanding) {
                            // This runs after the EXPANDED broadcast, so the status moves on to
                            // SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // Expansion failed
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.velvibex.mitre.argentina.Audio205072.PlaylistManager.action.SAVE".equals(action)) {
                // Save the playlist in local storage
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist or filename ends in ERROR_SAVING and an error broadcast.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.velvibex.mitre.argentina.PlaylistManager.extra.FILENAME"));
            } else if ("com.velvibex.mitre.argentina.Audio205072.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /*
    * Cancels the current service task.
    *
    * @param intent The Intent supplied to start a command for this service.
    * @param flags Additional data about this request.
    * @param startId A unique integer representing this specific request to start.
    * @return The return value indicates what semantics the system
    * should use for the service's current started state.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so CANCEL can reach a job already
        // running on the worker thread. The flag and states set here are checked by that job.
        if (intent != null) {
            if ("com.velvibex.mitre.argentina.Audio205072.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                // Cancel the playlist operation
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistStore.FileState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Stopping the service will raise the onDestroy method
                stopSelf();
            }
        }

        // The super call still queues the CANCEL intent, which onHandleIntent then ignores.
        return super.onStartCommand(intent, flags, startId);
    }
}
