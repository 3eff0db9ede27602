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
 * Loads, expands and saves a {@link Playlist} in an {@link IntentService} on a
 * background thread. The last loaded or expanded playlist is cached and can be
 * read with {@link #getCachedPlaylist()}.<br>
 * Start the service with an {@link Intent} whose action is one of the ACTION_
 * constants. The result is broadcast: the filename after a load or save, the
 * playlist id after an expand, and the status with the filename or playlist id
 * when an error occurs. The current status is also kept in {@link SharedPreferences}.
 */
public class Audio205073_PlaylistManager extends IntentService {
	/**
	 * playlist expanded broadcast.
	 * <br>
	 * Broadcast when playlist has been expanded in background thread.
	 * See {@link #EXTRA_PLAYLIST_ID}
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = 
			"com.velvibex.mitre.argentina.Audio205073.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * playlist saved broadcast
	 * <br>
	 * Broadcast when a playlist is successfully saved to file system. {@link Intent}
	 * will have the filename that the playlist was saved to. See 
	 * {@link #EXTRA_FILENAME}
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = 
			"com.velvibex.mitre.argentina.Audio205073.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * playlist loaded broadcast
	 * <p>
	 * Broadcast when a playlist is successfully loaded. {@link Intent} will contain the
	 * filename that was loaded. see {@link #EXTRA_FILENAME}
	 */
	public static final String BROADCAST_PLAYLIST_LOADED ="com.velvibex.mitre.argentina.Audio205073.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * playlist NOT loaded broadcast
	 * <p>
	 * Broadcast when a playlist load from file system fails. {@link Intent} will have the 
	 * filename that was requested and the status. See {@link #EXTRA_FILENAME}
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.velvibex.mitre.argentina.Audio205073.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * playlist load, expand or save error broadcast
	 * <p>
	 * Broadcast when a playlist load, expand or save fails or is cancelled. {@link Intent} will
	 * have the status and, if known, the filename or the playlist id. See {@link #EXTRA_FILENAME}
	 */
	public static final String BROADCAST_ERROR = "com.velvibex.mitre.argentina.Audio205073.PlaylistManager.broadcast.ERROR";

	/**
	 * desired filename extra
	 * <p>
	 * {@link String} desired filename to load or save playlist.
	 */
	public static final String EXTRA_FILENAME = "com.velvibex.mitre.argentina.PlaylistManager.extra.FILENAME";
	/**
	 * files resource id extra
	 * <p>
	 * resource id as {@link Integer} who's {@link String} array is the list of file names 
	 * to add to the {@link Playlist}.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.velvibex.mitre.argentina.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * titles resource id extra
	 * <p>
	 * id {@link Integer} whose {@link String} array is a list of titles corresponding to 
	 * filenames to be added to the {@link Playlist}. See {@link #EXTRA_FILES_RES_ID}
	 */
	public static final String EXTRA_TITLES_RES_ID = "com.velvibex.mitre.argentina.PlaylistManager.extra.TITLES_RES_ID";
	/**
	 * descriptions resource id extra
	 * <p>
	 * id {@link Integer} whose {@link String} array is a list of descriptions corresponding to 
	 * filenames to be added to the {@link Playlist}. See {@link #EXTRA_FILES_RES_ID}
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.velvibex.mitre.argentina.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/**
	 * track types resource id extra
	 * <p>
	 * id {@link Integer} whose {@link String} array is a list of track types corresponding to 
	 * filenames to be added to the {@link Playlist}. See {@link #EXTRA_FILES_RES_ID}
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.velvibex.mitre.argentina.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * playlist id extra
	 * <p>
	 * {@link String} id of the {@link Playlist}
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.velvibex.mitre.argentina.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * save after expanding extra
	 * <p>
	 * {@link Boolean} flag if the playlist should be saved after expanding
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.velvibex.mitre.argentina.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * max age (milliseconds) of playlist file extra
	 * <p>
	 * {@link Long} milliseconds of length of time a load can be before considered too old
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.velvibex.mitre.argentina.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * current status of loading is passed to the broadcast
	 */
	public static final String EXTRA_STATUS = "com.velvibex.mitre.argentina.PlaylistManager.extra.STATUS";

	/**
	 * load playlist action
	 * <p>
	 * Flag to indicate this intent is to load a playlist. This intent needs an 
	 * {@link #EXTRA_FILENAME} extra.
	 */
	public static final String ACTION_LOAD = "com.velvibex.mitre.argentina.Audio205073.PlaylistManager.action.LOAD";

	/**
	 * save playlist action
	 * <p>
	 * Flag to indicate this intent is to save the cached playlist. This intent needs an 
	 * {@link #EXTRA_FILENAME} extra.
	 */
	public static final String ACTION_SAVE = "com.velvibex.mitre.argentina.Audio205073.PlaylistManager.action.SAVE";

	/**
	 * expand playlist action
	 * <p>
	 * Flag to indicate this intent is to expand the cached playlist. This intent needs the
	 * resource id extras and an optional {@link #EXTRA_SAVE_AFTER_EXPANDING} with
	 * {@link #EXTRA_FILENAME} if the playlist should be saved after expanding.
	 */
	public static final String ACTION_EXPAND = "com.velvibex.mitre.argentina.Audio205073.PlaylistManager.action.EXPAND";

	/**
	 * action to cancel playlist load, save, or expand in progress
	 */
	public static final String ACTION_CANCEL = "com.velvibex.mitre.argentina.Audio205073.PlaylistManager.action.CANCEL";

	// shared preferences file name for access from other classes
	private static final String SHARED_PREFS_NAME = "com.velvibex.mitre.argentina.Audio205073.PlaylistManager";
	// key to read current list status from shared preferences
	private static final String SHARED_PREFS_STATUS = "STATUS";
	// last loaded playlist (or null)
	private static Playlist cachedPlaylist = null;


	/**
	 * onHandleIntent runs on the IntentService worker thread, while onStartCommand and onDestroy
	 * run on the main thread, so these fields are volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by ACTION_CANCEL and never cleared, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistStore playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;


	/**
	 * constructor
	 */
	public Audio205073_PlaylistManager() {
		// The name is given to the worker thread that runs onHandleIntent.
		super("Audio205073_PlaylistManager");
	}

	/**
	 * get last loaded or expanded playlist.<br>
	 * Note, returns the reference to the playlist that is held by this service.
	 * @return last loaded playlist (or null) 
	 */
	static Playlist getCachedPlaylist() {
		// The field is static, so the playlist outlives this service instance and is shared with
		// every caller.
		return cachedPlaylist;
	}

	/**
	 * sets the cached playlist.
	 * @param expandedPlaylist playlist after expanding is complete
	 */
	static void setCachedPlaylist(Playlist expandedPlaylist) {
		cachedPlaylist = expandedPlaylist;
	}

	/**
	 * get playlist manager status
	 * @param contextWrapper
	 * @return current status or {@link PlaylistStatus#UNKNOWN}
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, 
				Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(SHARED_PREFS_STATUS)) {
			String s = preferences.getString(SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored text is not the name of a
			// PlaylistStatus constant.
			readStatus = PlaylistStatus.valueOf(s);
		}
		return readStatus;
	}

	/**
	 * is playlist manager still busy expanding a playlist
	 * @param contextWrapper
	 * @return true if still expanding a playlist
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * is playlist manager still busy with a load or expand
	 * @param contextWrapper
	 * @return true if still loading or expanding a playlist
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus readStatus = readStatus(contextWrapper);
		return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * is playlist manager still busy with a save or expand
	 * @param contextWrapper
	 * @return true if still saving or expanding a playlist
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus readStatus = readStatus(contextWrapper);
		return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * lifecycle starts
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * lifecycle ends, clean up
	 */
	@Override
	public void onDestroy() {
		// A save in progress is left running; only a load or a save that is not marked SAVING is
		// cancelled.
		if (this.status != PlaylistStatus.SAVING && this.playlistStore != null && 
				(this.playlistStore.isReading() || this.playlistStore.isWriting())) { 
			// cancel playlist load or save if active
			this.playlistStore.state = Playlist.PlaylistStore.FileState.CANCELLED;
		}
		if (this.playlistExpander != null) {
			if (this.playlistExpander.isPending() || this.playlistExpander.isRunning()) {
				this.playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// default maximum age is one day
				final long maxLoadIntervalMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A null or empty filename is reported as ERROR_LOADING without touching the file
				// system.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxLoadIntervalMillis);
					// A cancel can come from the flag, the store or the expander; any of them
					// turns the result into CANCELLED_LOADING.
					if (!cancelled && (this.playlistStore == null || !this.playlistStore.isCancelled()) && 
							(this.playlistExpander == null || !this.playlistExpander.isCancelled())) {
						if (playlist != null) {
							// let sender know we loaded the playlist
							if (playlist != null) {
								// broadcast
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The cache is replaced before the broadcast, so receivers that
								// call getCachedPlaylist see the new playlist.
								setCachedPlaylist(playlist);
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// status holds whatever loadPlaylist set, for example STALE, NOT_FOUND
							// or ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding works on the cached playlist, so a load must have succeeded first;
				// otherwise the result is ERROR_EXPANDING with no id.
				Playlist playlist = cachedPlaylist;
				if (playlist != null) {
					// The id is kept here because playlist may be set to null below and the error
					// broadcasts still need it.
					String id = playlist.id;
					// A missing extra yields 0, which is not a valid resource id, so
					// getStringArray throws Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null or empty filename turns saving off.
					final boolean shouldSave = filename == null || "".equals(filename) ? false : 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						// copy the attributes of the cached playlist to the expander
						Resources resources = getResources();
						if (resources != null) {
							this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (this.playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] types = resources.getStringArray(trackTypesResId);
								// The expander is built from id and title only; these four
								// attributes must be copied or the expanded playlist loses them.
								this.playlistExpander.layout = playlist.layout;
								this.playlistExpander.order = playlist.order;
								this.playlistExpander.group = playlist.group;
								this.playlistExpander.sourceId = playlist.sourceId;
								playlist = this.playlistExpander.
										addTracks(files, titles, descriptions, types).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}
					// A cancel during expansion wins over any result, so a built playlist is
					// dropped and not cached.
					if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							// let sender know the playlist was expanded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The cache is replaced before the broadcast so receivers read the
							// expanded playlist.
							setCachedPlaylist(playlist); // set the last expanded playlist
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcastIntent);
						}
						if (shouldSave) {
							// The save runs only after the expanded broadcast, so receivers get
							// PLAYLIST_EXPANDED before PLAYLIST_SAVED or an error.
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null cache or a null or empty filename ends in ERROR_SAVING and an error
				// broadcast.
				savePlaylist(cachedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				; // handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// This runs on the main thread as soon as the intent arrives, so a job already
				// running on the worker thread sees the flags and stops. super.onStartCommand
				// still queues this intent, and onHandleIntent ignores it.
				this.cancelled = true; // cancelled always overrules anything else
				if (this.playlistStore != null) {
					this.playlistStore.state = Playlist.PlaylistStore.FileState.CANCELLED;
				}
				if (this.playlistExpander != null) {
					this.playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void setStatus(PlaylistStatus newStatus) {
		// The field is set first because broadcastError reads status, not the stored preference.
		this.status = newStatus;
		SharedPreferences preferences = getSharedPreferences(SHARED_PREFS_NAME, 
				Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(SHARED_PREFS_STATUS, newStatus.name());
				// commit writes synchronously, so readStatus in other components sees the new
				// value once setStatus returns.
				editor.commit();
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxLoadIntervalMillis) {
		Playlist loadedPlaylist = null;
		this.playlistStore = new Playlist.PlaylistStore();
		if (this.playlistStore != null) {
			try {
				// The time is taken before the file is opened, so the age is measured from the
				// start of the load.
				long now = System.currentTimeMillis();
				// set the filename before accessing state
				this.playlistStore.openFile(this, filename);
				if (!this.playlistStore.isCancelled() && !this.playlistStore.isFailed()) {
					// Example: a file modified one hour ago gives elapsed 3600000, which is at
					// most 86400000, so it loads as FRESH.
					long elapsed = now - this.playlistStore.lastModified;
					// A max age of 0 or less turns off the age check. A negative elapsed, meaning
					// a modification time in the future, counts as STALE.
					if (maxLoadIntervalMillis <= 0 || (elapsed >= 0 && elapsed <= maxLoadIntervalMillis)) {
						loadedPlaylist = this.playlistStore.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (this.playlistStore.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * broadcast error status and optional filename and playlist id
	 * @param filename filename that we were trying to load or save (or null)
	 * @param playlistId id of the playlist that we were trying to expand (or null)
	 */
	private void broadcastError(String filename, String playlistId) {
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

	/**
	 * Saves to filename and broadcasts PLAYLIST_SAVED. A null playlist, a null or empty filename,
	 * or an IOException ends in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			Playlist.PlaylistStore store = new Playlist.PlaylistStore(playlist);
			if (store == null) {
				return;
			} else {
				// Stored in the field so that a cancel or onDestroy can reach this store.
				this.playlistStore = store;
			}
			try {
				this.playlistStore.writeFile(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// broadcast
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);
				// Returning here skips the error status and error broadcast below.
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
}
