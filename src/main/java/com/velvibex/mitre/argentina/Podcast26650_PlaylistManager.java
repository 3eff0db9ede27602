/*
 * Handles requests to load, expand and save playlists one at a time on the IntentService worker
 * thread, and reports the outcomes as broadcasts. Load, expand and save each set a PlaylistStatus
 * that is kept in a field and also written to shared preferences, so the static query methods can
 * read the last state from any Context. A loaded or expanded playlist is published in a static
 * field that save and later expand requests read, so an expand needs a prior load or
 * setCurrentPlaylist. Cancel is acted on in onStartCommand, because queued intents reach
 * onHandleIntent only after earlier ones finish.
 */
package com.velvibex.mitre.argentina;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast26650_PlaylistManager extends IntentService {

    /* Private fields */
    private static Playlist currentPlaylist;
    /**
     * Store for the file being read or written; it is replaced for each load or save and marked
     * cancelled from onStartCommand or onDestroy, which run on the main thread while the work runs
     * on the worker thread.
     */
    private volatile Playlist.PlaylistStore playlistFile;
    /**
     * Expander of the current expand request, which a cancel reaches through this field while
     * addTracks runs.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent and never cleared, so any later load or expand that this instance
     * handles reports as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the status; error and not-loaded broadcasts read it, while getStatus reads
     * the persisted copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Name passed to IntentService for its worker thread.
     */
    public Podcast26650_PlaylistManager() { super("Podcast26650_PlaylistManager"); }

    /* Accessors */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /* Helper methods */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        if((playlistFile = new Playlist.PlaylistStore()) != null) {
            try {
                long now = System.currentTimeMillis();
                playlistFile.openFile(this, filename);
                // If the open was cancelled, null is returned and the caller's status (LOADING)
                // stays; a failed open gives ERROR_LOADING.
                if(!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    long age = now - playlistFile.lastModified;
                    // A maximum age of zero or less accepts any file; otherwise the age must lie
                    // between 0 and the maximum, so a future timestamp counts as stale. Example: a
                    // one-day limit and a file modified 25 hours ago give STALE and a null result.
                    if(maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        // Only a fresh file is read, and FRESH is set only after readPlaylist
                        // returns.
                        playlist = playlistFile.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if(playlistFile.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch(FileNotFoundException e) {
                // A missing file gives NOT_FOUND and a null playlist.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException e) {
                e.printStackTrace();
                // Also reached when readPlaylist throws, in which case FRESH is not set.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /* Static helper methods */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Same preferences file and key that setStatus writes; an absent key falls back to
        // UNKNOWN.
        SharedPreferences prefs = context.getSharedPreferences("com.velvibex.mitre.argentina.Podcast26650.PlaylistManager", MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Publishes a playlist for a later expand or save request.
     */
    static void setCurrentPlaylist(Playlist currPlaylist) { Podcast26650_PlaylistManager.currentPlaylist = currPlaylist; }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or empty filename skips writing and goes straight to ERROR_SAVING with
        // an error broadcast.
        if(playlist != null
                && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistStore(playlist);
            if(playlistFile == null) {
                return;
            }
            try {
                // On success the method returns after the SAVED broadcast; an IOException falls
                // through to the error path below.
                playlistFile.writeFile(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent savedIntent = new Intent();
                savedIntent.setAction(Podcast26650_PlaylistManager.ACTION_PLAYLIST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(Podcast26650_PlaylistManager.EXTRA_FILENAME, filename);
                sendBroadcast(savedIntent);

                return;
            } catch (IOException e) { e.printStackTrace(); }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and stores the status name under STATUS; commit writes synchronously on
     * the calling worker thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.velvibex.mitre.argentina.Podcast26650.PlaylistManager", MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends ACTION_ERROR with the current status name; filename and playlist id are added only
     * when non-null, so receivers must treat both extras as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(Podcast26650_PlaylistManager.ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(Podcast26650_PlaylistManager.EXTRA_STATUS, status.name());
        if(filename != null) {
            errorIntent.putExtra(Podcast26650_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            errorIntent.putExtra(Podcast26650_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(errorIntent);
    }

    /**
     * These checks read the persisted status, so they reflect the last request handled even after
     * the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) { return getStatus(context) == PlaylistStatus.EXPANDING; }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /* Supertype lifecycle methods */
    @Override
    public void onCreate() { super.onCreate(); }

    /**
     * A read or write in progress is marked cancelled unless the status is SAVING, so stopping the
     * service does not cancel a save; a pending or running expansion is cancelled.
     */
    @Override
    public void onDestroy() {
        if(status != PlaylistStatus.SAVING
                && playlistFile != null
                && (playlistFile.isReading() || playlistFile.isWriting())) {
            playlistFile.state = Playlist.PlaylistStore.FileState.CANCELLED;
        }
        if(expander != null && (expander.isPending() || expander.isRunning())) { expander.cancel(); }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Sanity check
        if(intent == null) { return; }

        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            // Get parameters from intent (default maximum age: one day)
            String filename = intent.getStringExtra(Podcast26650_PlaylistManager.EXTRA_FILENAME);
            // A missing max-age extra means one day; a value of zero or less disables the age
            // check in loadPlaylist.
            long maxAgeMillis = intent.getLongExtra(Podcast26650_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

            // Attempt to load the playlist
            if(filename == null || "".equals(filename)) {
                // An empty filename fails without opening any file.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked after loading ends, so a cancel that arrives during the
                // load yields CANCELLED_LOADING even if a playlist was read.
                if(cancelled
                        || (playlistFile != null && playlistFile.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if(playlist != null) {
                        if(playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(Podcast26650_PlaylistManager.ACTION_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before the broadcast, so receivers can fetch it through
                            // getCurrentPlaylist.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(Podcast26650_PlaylistManager.EXTRA_FILENAME, filename);
                            sendBroadcast(loadedIntent);
                        }
                    } else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(Podcast26650_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
                        // or LOADING if the open was cancelled.
                        notLoadedIntent.putExtra(Podcast26650_PlaylistManager.EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(Podcast26650_PlaylistManager.EXTRA_FILENAME, filename);
                        sendBroadcast(notLoadedIntent);
                    }
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Use the current playlist
            Playlist initial = Podcast26650_PlaylistManager.getCurrentPlaylist();
            // Without a current playlist the request ends with ERROR_EXPANDING and an error
            // broadcast that has no id.
            if(initial != null) {
                String initialId = initial.id;

                // Extract all parameters from intent
                int filesResId = intent.getIntExtra(Podcast26650_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(Podcast26650_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(Podcast26650_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(Podcast26650_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(Podcast26650_PlaylistManager.EXTRA_FILENAME);
                // A null or empty filename turns saving off.
                boolean saveAfterExpanding = filename != null && !"".equals(filename) && intent.getBooleanExtra(Podcast26650_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

                // Expand the playlist
                Playlist playlist;
                // A cancel received earlier aborts the request before any resources are read.
                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, initial.id);
                    return;
                } else if (initial != null) {
                    Resources res = getResources();
                    if(res != null) {
                        // Stored in the field before the work starts, so onStartCommand or
                        // onDestroy can cancel it.
                        expander = new Playlist.PlaylistExpander(initial.id, initial.title);
                        // Do all the heavy lifting by expanding the playlist
                        if (expander != null) {
                            // The four string arrays are looked up by the resource ids from the
                            // intent and passed together to addTracks.
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            // Copy over remaining fields
                            Playlist.PlaylistExpander currentExpander = expander;
                            // Description, link, author and image are not constructor arguments,
                            // so they are copied onto the expander here.
                            currentExpander.description = initial.description;
                            currentExpander.link = initial.link;
                            currentExpander.author = initial.author;
                            currentExpander.imageUrl = initial.imageUrl;
                            playlist = currentExpander
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        } else { playlist = null; }
                    } else { playlist = null; }
                }else { playlist = null; }

                // A cancelled expander takes priority over the result; otherwise a null playlist
                // means failure, and both error broadcasts carry the initial playlist's id.
                if(expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, initialId);
                } else if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, initialId);
                } else {
                    setStatus(PlaylistStatus.EXPANDED);
                    if(playlist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaces the initial playlist, so later save and expand requests use the
                        // expanded one.
                        currentPlaylist = playlist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        sendBroadcast(expandedIntent);
                    }
                    // Saving runs after the expanded broadcast, so the stored status moves on from
                    // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                    if(saveAfterExpanding) { savePlaylist(playlist, filename); }
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again itself and treats a null current playlist or filename
            // as an error.
            setStatus(PlaylistStatus.SAVING);

            savePlaylist(
                    Podcast26650_PlaylistManager.getCurrentPlaylist(),
                    intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            /* Ignore this as it must be processed in onStartCommand */
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel can reach
     * the store and expander of the request in progress. The cancel intent is still passed to
     * super, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if(playlistFile != null) { playlistFile.state = Playlist.PlaylistStore.FileState.CANCELLED; }
            if(expander != null) {  expander.cancel(); }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /* Public constants */
    public static final String ACTION_LOAD = "com.velvibex.mitre.argentina.Podcast26650.PlaylistManager.action.LOAD";
    /**
     * Request actions handled by onHandleIntent.
     */
    public static final String ACTION_EXPAND = "com.velvibex.mitre.argentina.Podcast26650.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE ="com.velvibex.mitre.argentina.Podcast26650.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.velvibex.mitre.argentina.Podcast26650.PlaylistManager.action.CANCEL";

    /**
     * Broadcast results: LOADED and SAVED carry the filename, EXPANDED carries the playlist id,
     * NOT_LOADED carries status and filename, and ERROR carries the status plus an optional
     * filename or id.
     */
    public static final String ACTION_PLAYLIST_LOADED = "com.velvibex.mitre.argentina.Podcast26650.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.velvibex.mitre.argentina.Podcast26650.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = "com.velvibex.mitre.argentina.Podcast26650.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = "com.velvibex.mitre.argentina.Podcast26650.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = "com.velvibex.mitre.argentina.Podcast26650.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys read from request intents and written to result broadcasts.
     */
    public static final String EXTRA_FILENAME = "com.velvibex.mitre.argentina.PlaylistManager.extra.FILENAME";
    /**
     * Read with getLongExtra, so callers must put a long; a value of another type falls back to
     * the one-day default.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.velvibex.mitre.argentina.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.velvibex.mitre.argentina.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Resource ids of the string arrays an expand request reads.
     */
    public static final String EXTRA_FILES_RES_ID = "com.velvibex.mitre.argentina.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.velvibex.mitre.argentina.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.velvibex.mitre.argentina.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.velvibex.mitre.argentina.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.velvibex.mitre.argentina.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Holds a PlaylistStatus name, which getStatus-style code can turn back into the enum with
     * valueOf.
     */
    public static final String EXTRA_STATUS = "com.velvibex.mitre.argentina.PlaylistManager.extra.STATUS";
}
