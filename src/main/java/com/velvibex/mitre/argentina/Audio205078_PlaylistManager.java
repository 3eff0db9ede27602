/*
 * Runs playlist load, expand and save requests from Intents on the IntentService worker thread,
 * one request at a time, and reports each result by broadcast. Each step records a PlaylistStatus
 * both in a field and in SharedPreferences, so other components can poll progress through
 * readStatus and the is… helpers without binding to the service. The static current playlist links
 * the actions: a successful load or expand replaces it, expand builds from it, and save writes it
 * out. A cancel request arrives on the main thread in onStartCommand and sets flags and states
 * that the worker path checks between steps.
 */
package com.velvibex.mitre.argentina;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Operations on Playlists:
 * <ul>
 * <li>load: load a playlist file</li>
 * <li>expand: expand the current playlist from resource arrays</li>
 * <li>save: save the playlist to a file</li>
 * </ul>
 * <p/>
 * All these operations are done in a background thread.
 */
public class Audio205078_PlaylistManager extends IntentService {

    /**
     * Needs EXTRA_FILENAME and optionally EXTRA_MAX_AGE_MILLISECS, and ends with a
     * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR broadcast.
     */
    public static final String ACTION_LOAD =
            "com.velvibex.mitre.argentina.Audio205078.PlaylistManager.action.LOAD";

    /**
     * Builds a new playlist from the current playlist plus four string-array resources, so a
     * playlist must be loaded or set before this is sent.
     */
    public static final String ACTION_EXPAND =
            "com.velvibex.mitre.argentina.Audio205078.PlaylistManager.action.EXPAND";

    /**
     * Writes the current playlist to the file named by EXTRA_FILENAME.
     */
    public static final String ACTION_SAVE =
            "com.velvibex.mitre.argentina.Audio205078.PlaylistManager.action.SAVE";

    /**
     * Acted on in onStartCommand before queueing, so it can stop work that is already running on
     * the worker thread.
     */
    public final static String ACTION_CANCEL =
            "com.velvibex.mitre.argentina.Audio205078.PlaylistManager.action.CANCEL";

    /**
     * Carried by PLAYLIST_EXPANDED and by ERROR broadcasts from the expand path.
     */
    public static final String EXTRA_PLAYLIST_ID =
            "com.velvibex.mitre.argentina.PlaylistManager.extra.PLAYLIST_ID";

    public static final String EXTRA_FILENAME =
            "com.velvibex.mitre.argentina.PlaylistManager.extra.FILENAME";

    /**
     * A long in milliseconds; a value of zero or less accepts a file of any age.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.velvibex.mitre.argentina.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /* If filenames and titles are in a resource file */
    public static final String EXTRA_FILES_RES_ID =
            "com.velvibex.mitre.argentina.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.velvibex.mitre.argentina.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.velvibex.mitre.argentina.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.velvibex.mitre.argentina.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Holds a PlaylistStatus name on ERROR and PLAYLIST_NOT_LOADED broadcasts, telling the
     * receiver why the action failed.
     */
    public static final String EXTRA_STATUS =
            "com.velvibex.mitre.argentina.PlaylistManager.extra.STATUS";

    /* Save playlist after expanding, used by ACTION_EXPAND */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.velvibex.mitre.argentina.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Every broadcast sent here carries CATEGORY_DEFAULT, so receivers must match that category.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.velvibex.mitre.argentina.Audio205078.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.velvibex.mitre.argentina.Audio205078.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.velvibex.mitre.argentina.Audio205078.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.velvibex.mitre.argentina.Audio205078.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR =
            "com.velvibex.mitre.argentina.Audio205078.PlaylistManager.broadcast.ERROR";

    /**
     * SharedPreferences file name; PREFS_STATUS is the key holding the last status as an enum
     * name.
     */
    public static final String PREFS =
            "com.velvibex.mitre.argentina.Audio205078.PlaylistManager";
    public static final String PREFS_STATUS = "STATUS";

    /**
     * Volatile because the worker thread replaces the store while onStartCommand and onDestroy on
     * the main thread read it to cancel.
     */
    private volatile Playlist.PlaylistStore playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a cancel request and never cleared here, so later load or expand intents handled
     * by the same instance are reported as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static so the playlist outlives this service instance and can be read and replaced by other
     * classes through the accessors.
     */
    private static Playlist currentPlaylist;
    /**
     * Mirrors the last value written to preferences; broadcastError reads it, so status must be
     * set before each error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    /**
     * The name given to super names the IntentService worker thread.
     */
    public Audio205078_PlaylistManager() {
        super("Audio205078_PlaylistManager");
    }


    /**
     * Return the most recently loaded or expanded playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * Load playlist from file `filename`.
     *
     * @param filename file to load
     * @param maxAgeMillisecs maximum age of the file, or 0 = any age
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistStore();
        if (playlistFile == null) {
            return null;
        }

        try {
            // Taken before opening, so the time spent opening does not count toward the file's
            // age.
            long now = System.currentTimeMillis();
            playlistFile.openFile(this, filename);
            if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                /* Unless loading was cancelled or failed, unmarshal the file */

                long age = now - playlistFile.lastModified;
                // With the default one-day limit of 86,400,000 ms, a file modified 25 hours ago
                // has an age of 90,000,000 and is rejected as STALE; a negative age, meaning a
                // modification time in the future, is rejected too.
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                    /* Reject the file if it is too old */
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // FRESH is recorded only on this path; the stale, missing and failed paths set
                    // their own status and leave the result null, while a cancelled open sets no
                    // status and leaves LOADING for the caller to replace.
                    playlist = playlistFile.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            } else if (playlistFile.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            /* File is missing */
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }


    /**
     * Read current status from SharedPreferences. Use this method if the place where you
     * use it doesn't have an instance of the playlist manager.
     *
     * @return current PlaylistManager.status
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        // UNKNOWN is the result when no status has ever been stored; a stored value always comes
        // from setStatus as an enum name, so valueOf can map it back.
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = c.getSharedPreferences(PREFS, MODE_PRIVATE);
        if (pref != null && pref.contains(PREFS_STATUS)) {
            s = PlaylistStatus.valueOf(pref.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return s;
    }


    /**
     * Set the current playlist.
     *
     * @param p the current playlist
     */
    static void setCurrentPlaylist(final Playlist p) {
        currentPlaylist = p;
    }


    private void savePlaylist(final Playlist p, final String filename) {
        // A null playlist, such as a save requested before any load, is reported as ERROR_SAVING
        // rather than thrown.
        if (p == null || filename == null || "".equals(filename)) {
            /* Check preconditions */
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The new store is kept in the field so a cancel or onDestroy can reach the write in
            // progress.
            playlistFile = new Playlist.PlaylistStore(p);
            if (playlistFile == null) {
                return;
            }

            try {
                playlistFile.writeFile(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // SAVED is recorded before the broadcast, so a receiver that calls readStatus
                // already sees it.
                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_SAVED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(i);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }


    /**
     * Save current status, also to SharedPreferences so it can be read without an
     * instance of the service.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;

        // commit writes synchronously, so a readStatus from another component right after this
        // call sees the new value.
        SharedPreferences pref = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, s.name());
                editor.commit();
            }
        }
    }


    /**
     * Broadcast an error Intent.
     *
     * @param filename filename that caused an error
     * @param playlistId playlist id that caused an error
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Takes whatever status was set last, which is why every caller sets an error or cancelled
        // status before calling this.
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(i);
    }


    /**
     * Helper method: Return true if currently expanding
     */
    static boolean isExpanding(ContextWrapper c) {
        return readStatus(c) == PlaylistStatus.EXPANDING;
    }


    /**
     * Helper method: Return true if currently loading or expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus s = readStatus(c);
        // Reads the persisted status, so the answer holds even in a component that has no
        // reference to the service instance.
        return s == PlaylistStatus.LOADING ||
                s == PlaylistStatus.EXPANDING;
    }


    /**
     * Helper method: Return true if currently saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus s = readStatus(c);
        return s == PlaylistStatus.SAVING ||
                s == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }


    @Override
    public void onDestroy() {
        // A store in use is marked CANCELLED when the service is destroyed, except while saving,
        // so a write in progress is not marked cancelled.
        if (status != PlaylistStatus.SAVING &&
                playlistFile != null && (playlistFile.isReading() || playlistFile.isWriting())) {
            /*
             * Stop unfinished file operations
             */
            playlistFile.state = Playlist.PlaylistStore.FileState.CANCELLED;
        }
        // Any expander still pending or running is cancelled so it does not go on after the
        // service has gone.
        if (playlistExpander != null &&
                (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can deliver a null intent when the process is restarted; there is nothing
        // to do then.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default limit is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    24 * 60 * 60 * 1000L);
            Playlist playlist;

            if (filename != null && !"".equals(filename)) {
                playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Any cancellation counts: the instance flag, a cancelled store, or a cancelled
                // expander left over from an earlier expand in this instance.
                if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) &&
                        (playlistExpander == null || !playlistExpander.isCancelled())) {
                    /* If nothing was cancelled */

                    if (playlist != null) {
                        /* File was loaded */

                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes current only after the cancel check, so
                            // a cancelled load never replaces it.
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(i);
                        }
                    } else {
                        /* File could not be loaded */

                        Intent i = new Intent();
                        // Sent when the file was stale, missing or unreadable; the status extra
                        // tells the receiver which one.
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(i);
                    }
                } else {
                    /*
                     * Loading was cancelled
                     */
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else {
                // An empty or missing filename never reaches loadPlaylist.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }

        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // A local snapshot, so the rest of the expand works on one playlist even if
            // setCurrentPlaylist replaces the static field meanwhile.
            final Playlist sourcePlaylist = currentPlaylist;
            String playlistId = null;
            Playlist playlist = null;

            if (sourcePlaylist != null) {
                playlistId = sourcePlaylist.id;

                /* Ids of the string array resources to expand from */
                final int filesResId =
                        intent.getIntExtra(
                                Audio205078_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                final int titlesResId =
                        intent.getIntExtra(
                                Audio205078_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                final int descrResId =
                        intent.getIntExtra(
                                Audio205078_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId =
                        intent.getIntExtra(
                                Audio205078_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null or empty filename turns saving off.
                boolean save = filename != null && !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (!cancelled && sourcePlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                        if (playlistExpander != null) {
                            // Each of the four ids must name a string-array resource; a missing
                            // extra leaves the id at 0, and getStringArray then throws
                            // Resources.NotFoundException.
                            String[] filenames = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descrResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            Playlist.PlaylistExpander pe = playlistExpander;
                            // The new playlist takes the source's base directory, options,
                            // settings and extras, so only the tracks come from the resources.
                            pe.baseDir = sourcePlaylist.baseDir;
                            pe.options = sourcePlaylist.options;
                            pe.settings = sourcePlaylist.settings;
                            pe.extras = sourcePlaylist.extras;
                            // Runs on the worker thread; a cancel sent meanwhile reaches this
                            // expander through the field, and the check below picks it up.
                            playlist = pe.addTracks(filenames, titles,
                                    descriptions, trackTypes).build();
                        }
                    }
                } else {
                    // Reached when a cancel was already requested before expanding began; the
                    // method returns here, so nothing is saved.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                }

                // Cancellation is checked before the result, so a playlist built after a cancel is
                // dropped and never becomes current.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    /*
                     * Expanding was cancelled
                     */
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    // EXPANDED is broadcast before any save starts, so receivers see the expanded
                    // id before the status moves on to SAVING.
                    setStatus(PlaylistStatus.EXPANDED);

                    if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        sendBroadcast(i);
                    }

                    // Decided before expanding: it needs both a non-empty filename and the
                    // SAVE_AFTER_EXPANDING extra.
                    if (save) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }

        } else if (ACTION_SAVE.equals(action)) {
            // SAVING is recorded here at once, so pollers see it even when savePlaylist rejects a
            // null playlist or filename and moves on to ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(currentPlaylist, filename);

        } else if (ACTION_CANCEL.equals(action)) {
            /*
             * Cancelling is handled in onStartCommand
             */
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Runs on the main thread while the worker may still be busy, so only volatile
                // fields are touched to signal the running step.
                cancelled = true;

                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistStore.FileState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Stops the service once it is idle; work already running still has to notice the
                // cancel flags to end early.
                stopSelf();
            }
        }
        // The cancel intent is still passed on, so it is queued and later reaches onHandleIntent,
        // where it is ignored.
        return super.onStartCommand(intent, flags, startId);
    }
}
