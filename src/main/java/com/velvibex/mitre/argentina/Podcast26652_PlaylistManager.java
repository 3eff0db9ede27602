package com.velvibex.mitre.argentina;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Podcast26652_PlaylistManager extends IntentService
{
  /**
   * An intent action for loading a playlist file; extras should include FILENAME.
   */
  public static final String ACTION_LOAD =
    "com.velvibex.mitre.argentina.Podcast26652.PlaylistManager.action.LOAD";
  /**
   * An intent action for expanding a playlist; extras should include playlist file/data resource ids.
   */
  public static final String ACTION_EXPAND =
    "com.velvibex.mitre.argentina.Podcast26652.PlaylistManager.action.EXPAND";
  /**
   * An intent action for saving a playlist; extras should include FILENAME.
   */
  public static final String ACTION_SAVE =
    "com.velvibex.mitre.argentina.Podcast26652.PlaylistManager.action.SAVE";
  /**
   * An intent action for cancelling any operation-in-progress.
   */
  public static final String ACTION_CANCEL =
    "com.velvibex.mitre.argentina.Podcast26652.PlaylistManager.action.CANCEL";
  
  /**
   * An intent action for notifying requesters that a playlist has been loaded successfully.
   */
  public static final String BROADCAST_PLAYLIST_LOADED =
    "com.velvibex.mitre.argentina.Podcast26652.PlaylistManager.broadcast.PLAYLIST_LOADED";
  /**
   * An intent action for notifying requesters that a playlist could not be loaded successfully.
   */
  public static final String BROADCAST_PLAYLIST_NOT_LOADED =
    "com.velvibex.mitre.argentina.Podcast26652.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

  /**
   * An intent action for notifying requesters that a playlist has been expanded successfully.
   */
  public static final String BROADCAST_PLAYLIST_EXPANDED =
    "com.velvibex.mitre.argentina.Podcast26652.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

  /**
   * An intent action for notifying requesters that a playlist has been saved successfully.
   */
  public static final String BROADCAST_PLAYLIST_SAVED =
    "com.velvibex.mitre.argentina.Podcast26652.PlaylistManager.broadcast.PLAYLIST_SAVED";
  /**
   * An intent action for notifying requesters that an error has occurred .
   */
  public static final String BROADCAST_ERROR =
    "com.velvibex.mitre.argentina.Podcast26652.PlaylistManager.broadcast.ERROR";
  

  /**
   * An extra key for the name of the playlist file.
   */
  public static final String EXTRA_FILENAME =
    "com.velvibex.mitre.argentina.PlaylistManager.extra.FILENAME";
  
  /**
   * Read as a long. When absent, loads use one day (1000*60*60*24 = 86,400,000 ms); a value of 0
   * or less turns the age check off.
   */
  public static final String EXTRA_MAX_AGE_MILLISECS = 
    "com.velvibex.mitre.argentina.PlaylistManager" +
    ".extra.MAX_AGE_MILLISECS";
  /**
   * This and the next three extras are string-array resource ids, read with a default of 0 when
   * absent.
   */
  public static final String EXTRA_FILES_RES_ID =
    "com.velvibex.mitre.argentina.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID =
    "com.velvibex.mitre.argentina.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID =
    "com.velvibex.mitre.argentina.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID =
    "com.velvibex.mitre.argentina.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  /**
   * Boolean. When true and the filename extra is not empty, the expanded playlist is saved to that
   * file.
   */
  public static final String EXTRA_SAVE_AFTER_EXPANDING =
    "com.velvibex.mitre.argentina.PlaylistManager" +
    ".extra.SAVE_AFTER_EXPANDING";
  
  /**
   * Carried by the EXPANDED broadcast and by error broadcasts from expansion.
   */
  public static final String EXTRA_PLAYLIST_ID =
    "com.velvibex.mitre.argentina.PlaylistManager.extra.PLAYLIST_ID";
  /**
   * Name of the PlaylistStatus at the moment the broadcast is sent.
   */
  public static final String EXTRA_STATUS =
    "com.velvibex.mitre.argentina.PlaylistManager.extra.STATUS";
  
  /**
   * Preferences file that keeps the last status after the service is destroyed; the static
   * getStatus reads it without an instance.
   */
  private static final String SHARED_PREFS_NAME =
    "com.velvibex.mitre.argentina.Podcast26652." +
    "PlaylistManager";
  private static final String SHARED_PREFS_STATUS = "STATUS";

  
  /**
   * Written by onStartCommand on the main thread and read on the worker thread, so it is volatile.
   */
  private volatile boolean cancelled;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Kept in fields so onStartCommand and onDestroy can cancel an operation running on the worker
   * thread.
   */
  private volatile Playlist.PlaylistStore store;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Shared across service instances. Holds the last loaded or expanded playlist, which
   * ACTION_EXPAND and ACTION_SAVE read.
   */
  private static Playlist playlist;

    public Podcast26652_PlaylistManager()
    {
        // Name given to the worker thread.
        super("Podcast26652_PlaylistManager");
    }

    static Playlist getPlaylist()
    {
      return (playlist);
    }
    
    /**
     * Attempts to load a playlist from a given local file.
     *
     * @param  filename  Name of the local playlist file.
     * @param  maxAgeMillisecs  When > 0, this is the maximum age of a file that
     *                          this method will load, in milliseconds,
     *                          according to the file's internal time-stamp.
     * @return  The playlist if successfully loaded, otherwise null. 
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Ends with status STALE, FRESH, NOT_FOUND or ERROR_LOADING. If the header reports
        // cancelled, the status is left as the caller set it and null is returned.
        Playlist loadedPlaylist = null;
        
        store = new Playlist.PlaylistStore();
        if (store != null) {
          try {
            // Taken before reading the header, so the time spent reading does not count toward the
            // file's age.
            long currentTime = System.currentTimeMillis();
            store.openFile(this, filename);
            
            if (!store.isCancelled() && !store.isFailed()) {
              // If not past the stale point, load it
              long fileAgeMillisecs = currentTime - store.lastModified;
              // With maxAge 86,400,000, a file stamped 90,000,000 ms ago is stale, and so is a
              // negative age (stamp ahead of the clock). With maxAge <= 0, any age loads.
              if (maxAgeMillisecs > 0 && (fileAgeMillisecs < 0 || fileAgeMillisecs > maxAgeMillisecs)) {
                // Time-stamp in the file is stale or in the future
                setStatus(PlaylistStatus.STALE);
              } else {
                loadedPlaylist = store.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
              }
            } else if (store.isFailed()) {
              setStatus(PlaylistStatus.ERROR_LOADING);
            }
          } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
          } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
        }
        return (loadedPlaylist);
      }
    
    /**
     * Gets the status of the playlist manager the last time it was active.
     * 
     * @param context
     * @return  <code>UNKNOWN</code> if no status has been stored, otherwise
     *          the previously-stored status.
     */
  static PlaylistStatus getStatus(ContextWrapper context) {
    // Stored values must be PlaylistStatus constant names; renaming a constant makes valueOf throw
    // for a value persisted earlier.
    PlaylistStatus statusValue = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs =
        context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
    if (prefs != null && prefs.contains(SHARED_PREFS_STATUS)) {
      statusValue =
          PlaylistStatus.valueOf(prefs.getString(SHARED_PREFS_STATUS, 
              PlaylistStatus.UNKNOWN.name()));
    }
    return (statusValue);
  }

    static void setPlaylist(Playlist pl) {
      playlist = pl;
    }

  /**
   * Attempts to save a local playlist file.
   * 
   * @param  playlist  The playlist object to save to file. If <code>null</code>,
   *                   an error will occur.
   * @param filename  Name of the local file.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    // A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
    // broadcast. Success returns early, so the error path runs only on bad input or a failed
    // write.
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);

      store = new Playlist.PlaylistStore(playlist);
      if (store != null) {
        try {
          store.writeFile(this, filename);
          setStatus(PlaylistStatus.SAVED);
          
          Intent notify = new Intent();
          notify.setAction(BROADCAST_PLAYLIST_SAVED);
          notify.addCategory(Intent.CATEGORY_DEFAULT);
          
          notify.putExtra(EXTRA_FILENAME, filename);
          sendBroadcast(notify);
          return;
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }


  /**
   * Sets the current status of the playlist manager.
   * @param statusToSet
   */
  private void setStatus(PlaylistStatus statusToSet) {
    // Kept in memory for broadcasts and persisted with commit(), which writes synchronously, so
    // getStatus from other components sees it at once.
    status = statusToSet;
    SharedPreferences prefs =
        getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(SHARED_PREFS_STATUS, statusToSet.name());
        editor.commit();
      }
    }
  }
  
  private void broadcastError(String fileName, String playlistId) {
    
    // EXTRA_STATUS carries the current status, so callers set the error status before calling
    // this. The filename and id extras are added only when non-null.
    Intent notify = new Intent();
    notify.setAction(BROADCAST_ERROR);
    notify.addCategory(Intent.CATEGORY_DEFAULT);
    
    notify.putExtra(EXTRA_STATUS, status.name());
    if (null != fileName) {
      notify.putExtra(EXTRA_FILENAME, fileName);
    }
    if (null != playlistId) {
      notify.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    sendBroadcast(notify);
  }

  /**
   * Gets whether the last use of Podcast26652 Playlist Manager was expanding a playlist.
   * 
   * @param context
   * @return  <code>TRUE</code> if the most recent status is <code>EXPANDING</code>,
   *          otherwise <code>FALSE</code>.
   */
  static boolean isExpanding(ContextWrapper context) {
    return (PlaylistStatus.EXPANDING.equals(getStatus(context)));
  }

  /**
   * Gets whether the last use of Podcast26652 Playlist Manager was loading a playlist file
   * or expanding a playlist.
   * 
   * @param context
   * @return  <code>TRUE</code> if the most recent status is either <code>LOADING</code>
   *          or <code>EXPANDING</code>, otherwise <code>FALSE</code>.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return (PlaylistStatus.LOADING.equals(status) || 
            PlaylistStatus.EXPANDING.equals(status));
  }


  
  /**
   * Gets whether the last use of Podcast26652 Playlist Manager was saving a playlist file
   * or expanding a playlist.
   * 
   * @param context
   * @return  <code>TRUE</code> if the most recent status is either <code>SAVING</code>
   *          or <code>EXPANDING</code>, otherwise <code>FALSE</code>.
   */
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return (PlaylistStatus.SAVING.equals(status) || 
            PlaylistStatus.EXPANDING.equals(status));
  }

    @Override
    public void onCreate()
    {
      super.onCreate();
    }

  @Override
    public void onDestroy()
    {
      // A save in progress is not cancelled on destroy, so the file write is left to finish; reads
      // and expansions are stopped.
      if (status != PlaylistStatus.SAVING) {
        if (null != store) {
          if (store.isReading() || store.isWriting()) {
            // Stop any file operation still in progress
            store.state = 
                Playlist.PlaylistStore.FileState.CANCELLED;
          }
        }
      }
      if (null != expander)
      {
        if (expander.isPending() || expander.isRunning())
        {
          // Stop any expansion still in progress
          expander.cancel();
        }
      }
      super.onDestroy();
    }

  /**
   * The IntentService calls this method from the default worker thread with
   * the intent that started the service. When this method returns, IntentService
   * stops the service, as appropriate.
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    // Intents run one at a time on the worker thread. Each action persists an in-progress status
    // first, so isLoadingOrExpanding and similar checks see it.
    if (intent != null)
    {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final long maxAgeMillisecs =
            intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (1000L * 60L * 60L * 24L));
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
          // Checked after the load because a cancel can arrive through onStartCommand while the
          // file is being read. An expander left by an earlier expansion on this instance also
          // counts.
          if (cancelled || 
              ((store != null) && store.isCancelled()) || 
              ((expander != null) && expander.isCancelled()) ) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (loadedPlaylist != null) {
            if (loadedPlaylist != null) {
              // Loaded, now broadcast the file name
              Intent notify = new Intent();
              notify.setAction(BROADCAST_PLAYLIST_LOADED);
              notify.addCategory(Intent.CATEGORY_DEFAULT);

              // Published before the broadcast so receivers calling getPlaylist get the new
              // playlist.
              setPlaylist(loadedPlaylist);
              notify.putExtra(EXTRA_FILENAME, filename);
              sendBroadcast(notify);
            }
          } else {
            // Loading failed without a cancel; receivers tell STALE, NOT_FOUND and ERROR_LOADING
            // apart by EXTRA_STATUS.
            Intent notify = new Intent();
            notify.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            notify.addCategory(Intent.CATEGORY_DEFAULT);

            notify.putExtra(EXTRA_STATUS, status.name());
            notify.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(notify);
          }
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        // Works on the static playlist. With none loaded, it ends in ERROR_EXPANDING with no
        // playlist id.
        setStatus(PlaylistStatus.EXPANDING);
        boolean saveAfterExpansion = false;
        Playlist workingPlaylist = getPlaylist();
        String playlistId = null;

        Playlist expandedPlaylist = null;

        if (workingPlaylist != null) {
          playlistId = workingPlaylist.id;

          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          if (filename != null && ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
          {
            saveAfterExpansion = true;
          }

          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          } else if (workingPlaylist != null) {
            
            Resources res = getResources();
            if (res != null) {
              // Expander is needed for cancellation
              expander = new Playlist.PlaylistExpander(workingPlaylist.id,
                  workingPlaylist.title);
              if (expander != null) {
                // The four arrays are passed together to addTracks.
                String[] files = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] trackTypes = res.getStringArray(typesResId);

                // Copy the working playlist's details to the expander
                expander.description = workingPlaylist.description;
                expander.author = workingPlaylist.author;
                expander.link = workingPlaylist.link;
                expander.imageUrl = workingPlaylist.imageUrl;
                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // Cancellation is checked before success, so a cancelled build is reported as
          // CANCELLED_EXPANDING even if it returned a playlist.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            if (expandedPlaylist != null)
            {
              Intent notify = new Intent();
              notify.setAction(BROADCAST_PLAYLIST_EXPANDED);
              notify.addCategory(Intent.CATEGORY_DEFAULT);

              // Replaces the loaded playlist before the broadcast, so receivers read the expanded
              // one.
              setPlaylist(expandedPlaylist);
              notify.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              sendBroadcast(notify);
            }

            // Runs after the EXPANDED broadcast on the same thread; its SAVING, SAVED or
            // ERROR_SAVING status replaces EXPANDED.
            if (saveAfterExpansion)
            {
              savePlaylist(expandedPlaylist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        // Saves whatever playlist is held statically; with none, the result is ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);

        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(getPlaylist(), filename);
      }
      else if (ACTION_CANCEL.equals(action))
      {
        // Handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Cancel is handled right away instead of waiting in the worker queue.

    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      // This runs on the main thread before the intent is queued, so a cancel takes effect while
      // the worker is still busy.
      cancelled = true;
      if (store != null) {
        store.state = 
                Playlist.PlaylistStore.FileState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      // Stops the service; onDestroy then cancels what is still running.
      stopSelf();
    }
    // The cancel intent is still queued, and onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }
}
