/*
 * Runs playlist work in the background as an IntentService. LOAD reads a stored playlist file if
 * it is recent enough. EXPAND builds a full playlist from the current one plus four string-array
 * resources, and SAVE writes the current playlist to a file. Each step records its progress
 * through setStatus(), which keeps the status in a volatile field and in private
 * SharedPreferences, so the static readStatus() helpers can report it without a service instance.
 * Results go out as broadcasts, while the finished playlist itself is handed over through the
 * static currentPlaylist field. A CANCEL intent is caught in onStartCommand() on arrival, ahead of
 * the queued work, and flags the running store or expander.
 */
package com.velvibex.mitre.argentina;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast26651_PlaylistManager extends IntentService {
    /**
     * Actions are matched with equals() against the intent's action, so callers must use these
     * exact strings; ACTION_CANCEL is acted on in onStartCommand() rather than in
     * onHandleIntent().
     */
    public static final String ACTION_LOAD = "com.velvibex.mitre.argentina.Podcast26651." +
            "PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND =
        "com.velvibex.mitre.argentina.Podcast26651.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.velvibex.mitre.argentina.Podcast26651." +
            "PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.velvibex.mitre.argentina.Podcast26651." +
            "PlaylistManager.action.CANCEL";

    /**
     * EXTRA_FILENAME is read from incoming intents and also copied into result broadcasts;
     * EXTRA_STATUS and EXTRA_PLAYLIST_ID are only written to broadcasts.
     */
    public static final String EXTRA_FILENAME =
        "com.velvibex.mitre.argentina.PlaylistManager.extra.FILENAME";
    /**
     * The four *_RES_ID extras name the string-array resources that EXPAND reads; a missing one
     * reads as 0.
     */
    public static final String EXTRA_FILES_RES_ID =
        "com.velvibex.mitre.argentina.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
        "com.velvibex.mitre.argentina.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.velvibex.mitre.argentina.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.velvibex.mitre.argentina.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS =
        "com.velvibex.mitre.argentina.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID =
        "com.velvibex.mitre.argentina.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.velvibex.mitre.argentina.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * This is how old a file may be before LOAD reports it STALE; zero or a negative value turns
     * the age check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
        "com.velvibex.mitre.argentina.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Result broadcasts are sent with CATEGORY_DEFAULT; BROADCAST_ERROR carries the status name,
     * so receivers can tell which step failed or was cancelled.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
        "com.velvibex.mitre.argentina.Podcast26651" +
            ".PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.velvibex.mitre.argentina.Podcast26651" +
                    ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.velvibex.mitre.argentina.Podcast26651" +
                    ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.velvibex.mitre.argentina.Podcast26651" +
                    ".PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
            "com.velvibex.mitre.argentina.Podcast26651" +
                    ".PlaylistManager.broadcast.ERROR";

    /**
     * loader and expander are replaced on the worker thread by each LOAD, SAVE or EXPAND, and are
     * read on the main thread by onStartCommand() and onDestroy(), hence volatile.
     */
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared in this class, so once set it marks every
     * later LOAD and EXPAND of this instance as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus(); broadcasts read it from here, while
     * other components read the stored copy through readStatus().
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private static final String PREFS_NAME =
        "com.velvibex.mitre.argentina.Podcast26651.PlaylistManager";

    private static final String PREFS_STATUS = "STATUS";

    /**
     * Shared hand-off for the playlist: LOAD and EXPAND store their result here before
     * broadcasting, EXPAND reads its input from here, and SAVE writes whatever it holds.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Podcast26651_PlaylistManager() {
        super("Podcast26651_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as CANCEL arrives, so it can flag the work that
        // onHandleIntent() is running now instead of waiting behind it in the queue.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistStore.FileState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent() then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Cancel the loader if it is still busy and not saving.
        if (status != PlaylistStatus.SAVING && loader != null &&
            (loader.isReading() || loader.isWriting())) {
            loader.state = Playlist.PlaylistStore.FileState.CANCELLED;
        }

        // Cancel the expander if it is still running.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        // The base class is called last, so the cancel flags above are set before IntentService
        // stops its worker looper.
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOAD is stored before the filename is checked, so readStatus() reports loading
                // even for a request that fails at once.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default limit is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
                long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        24 * 60 * 60 * 1000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // filename may be null here, and then the error broadcast carries no
                    // EXTRA_FILENAME.
                    broadcastError(filename, null);

                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Cancellation is tested before the result, so a playlist read just before
                    // CANCEL arrived is dropped, not published; an expander cancelled earlier in
                    // this instance also counts.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null &&
                            expander.isCancelled())) {

                        // Operation was cancelled.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before sendBroadcast(), so receivers can
                            // fetch it with getCurrentPlaylist() when the broadcast arrives; the
                            // status stays FRESH as loadPlaylist() left it.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // This status was set by loadPlaylist(): STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND needs currentPlaylist to be filled first by a LOAD or by
                // setCurrentPlaylist(); without it, the run ends in ERROR_EXPANDING with no
                // playlist id.
                setStatus(PlaylistStatus.EXPANDING);

                boolean savePlaylist = false;
                Playlist playlist = null;
                // Read once into a local, so a concurrent setCurrentPlaylist() cannot swap the
                // source during the expansion.
                Playlist raw = currentPlaylist;
                String playlistId = null;
                if (raw != null) {
                    playlistId = raw.id;
                    String filename = null;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null or empty filename turns saving off.
                    if (filename != null && !"".equals(filename)) {
                        // Saving also needs EXTRA_SAVE_AFTER_EXPANDING to be true, and it defaults
                        // to false.
                        savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // A CANCEL that arrived earlier stops the run here, before any resources are
                    // read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, raw.id);
                        return;
                    }
                    else if (raw != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // A new expander replaces any earlier one, so from here on
                            // onStartCommand() and onDestroy() cancel this expansion.
                            expander = new Playlist.PlaylistExpander(raw.id, raw.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] desc = resources.getStringArray(descriptionsResId);
                                String[] types = resources.getStringArray(trackTypesResId);

                                // The raw playlist's author, image URL, album and category are
                                // copied onto the expander, so the built playlist keeps them.
                                expander.author = raw.author;
                                expander.imageUrl = raw.imageUrl;
                                expander.album = raw.album;
                                expander.category = raw.category;

                                playlist = expander
                                        .addTracks(files, titles, desc, types).build();
                            }
                        }
                    }

                    // This is checked before the result, so any playlist that build() returned
                    // after a cancel is discarded.
                    if (expander != null && expander.isCancelled()) {
                        // Operation was cancelled.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (playlist != null) {
                        // Set the current playlist.
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // As with LOAD, currentPlaylist is replaced before the broadcast, so
                            // the save below and any later SAVE write this expanded playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcastIntent);
                        }

                        if (savePlaylist) {
                            // Saving runs on the same worker thread right after the broadcast and
                            // moves the status from EXPANDED to SAVING, then to SAVED or
                            // ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whatever currentPlaylist holds at this moment, loaded or expanded;
                // if it holds none, savePlaylist() reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here: cancelling is handled in onStartCommand().
            }
        }
    }

    /**
     * Writes the playlist through a new PlaylistStore and reports SAVED or ERROR_SAVING by
     * broadcast; a null playlist, or a null or empty filename, fails at once and creates no store.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Assigning to loader lets onDestroy() see this write, but it skips cancelling while the
        // status is SAVING.
        loader = new Playlist.PlaylistStore(playlist);
        if (loader != null) {
            try {
                // Only IOException is caught; it sets ERROR_SAVING, and the error broadcast
                // carries the filename.
                loader.writeFile(this, filename);

                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcastIntent);

            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Opens the file and reads it only if it is no older than maxAgeMilliseconds, returning the
     * playlist or null and leaving the reason in status as FRESH, STALE, NOT_FOUND or
     * ERROR_LOADING. If the store was cancelled, the status stays LOADING and the caller's cancel
     * check handles it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistStore();
        if (loader != null) {
            long now = 0;
            try {
                // now is taken before the file is opened, so the time spent opening does not count
                // toward the file's age.
                now = System.currentTimeMillis();
                loader.openFile(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.lastModified;
                    // With the default limit of 86,400,000 ms, a file modified 90,000,000 ms ago
                    // is STALE and is not read; a lastModified in the future gives a negative age
                    // and is also STALE.
                    if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);

                    } else {
                        playlist = loader.readPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught ahead of its superclass IOException, so a
                // missing file reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns the status last stored by setStatus(), read from the private prefs file, so it works
     * from any context without a running service; before the first write it returns UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus
                    .UNKNOWN.name()));
        }

        return status;
    }

    /**
     * These helpers read the stored status on each call, so they reflect the last setStatus() even
     * after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here, and isSavingOrExpanding() counts it as saving as well.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE work on, without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The field is set first so the broadcasts built next use it; commit() writes synchronously,
     * so a readStatus() that runs after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString(PREFS_STATUS, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Each error broadcast carries the current status name, and filename and playlistId are added
     * only when non-null; so LOAD and SAVE errors carry a filename and EXPAND errors a playlist
     * id.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }
}
