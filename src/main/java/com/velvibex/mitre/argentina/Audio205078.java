/*
 * Runs an audio playlist screen: it builds or loads a Playlist, shows it in a RecyclerView through
 * PlaylistAdapter, and drives the bound AudioService with play, pause, stop, prev and next intents
 * while reading the service's state directly through the reference taken from its binder. onStart
 * binds the service and registers three receivers, and onStop unbinds and unregisters them, so
 * service state and broadcasts reach the controls only between those two calls. Expandable
 * playlists go through a PlaylistManager service: the activity publishes a Playlist through static
 * manager calls, starts LOAD, EXPAND or SAVE intents, and takes the result in
 * PlaylistManagerReceiver. Shuffle and repeat modes persist in a named preferences file and the
 * list position in per-activity preferences. A context menu sets tracks as system sounds after
 * permission checks, shares them, manages their cache entries, or fetches track info in background
 * tasks shown through managed dialogs.
 */
package com.velvibex.mitre.argentina;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * This Activity implements an Audio player.
 */
public class Audio205078 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.PlaylistChangeListener, PlaylistAdapter.CacheChangeListener
{
    // Stream position save/restore keys.
    private static final String KEY_LIST_INDEX 				= "listIndex";
    /**
     * savePlaybackState writes the list index whenever a layout manager exists, but this key and
     * KEY_TRACK_INDEX only when a playlist exists; all three go to getPreferences(MODE_PRIVATE), a
     * file separate from the named mode file.
     */
    private static final String KEY_PLAYER_STATE 		 	= "playerState";
    private static final String KEY_TRACK_INDEX 			= "currentTrack";
    /**
     * The shuffle and repeat keys live in the named file from getModePreferences, not in the
     * per-activity preferences; renaming a key drops its saved value.
     */
    private static final String KEY_SHUFFLE_MODE        	= "PLAYLIST_MODE";
    /**
     * Both mode keys store an enum constant's name() and are read back with valueOf, which throws
     * IllegalArgumentException on a name it does not know, so renaming a ShuffleMode or RepeatMode
     * constant breaks reading an older saved value.
     */
    private static final String KEY_REPEAT_MODE        		= "REPEAT_MODE";

    // Set as sound item ids.
    private static final int RINGTONE_ITEM_ID 			    = 1; 			// Context menu group for Set Ringtone.
    /**
     * These group ids also serve as permission request codes in ensureStoragePermission and
     * onRequestPermissionsResult, so the three sound ids must differ from each other and from
     * codes meant for the superclass; each menu item's own id is the playlist index of the
     * long-pressed track.
     */
    private static final int NOTIFICATION_SOUND_ITEM_ID 	= 2;            // Context menu group for Set Notification Sound.
    private static final int ALARM_SOUND_ITEM_ID 			= 3;         	// Context menu group for Set Alarm Sound.
    private static final int SHARE_ITEM_ID 			        = 4;         	// Context menu group for Share.
    /**
     * onContextItemSelected also handles groups 11 through 19 by number, so any new group id here
     * must stay clear of that range.
     */
    private static final int SHOW_TRACK_INFO_ITEM_ID 		= 6;         	// Context menu group for Track Info.

    // Dialog ids.
    static final int DIALOG_TRACK_INFO				= 2;			// Track info dialog.
    /**
     * Managed-dialog ids for showDialog and removeDialog: onCreateDialog builds each dialog once,
     * while onPrepareDialog runs on every show, and for DIALOG_GETTING_TRACK_INFO that is where
     * the background fetch begins.
     */
    static final int DIALOG_GETTING_TRACK_INFO 		= 3;			// Retrieving track info dialog.

    private static boolean firstRun 						= true;

    /**
     * Static, so one helper serves every instance; isParentReachable asks it whether the
     * "material" theme is available.
     */
    private static AndromoActivity.ThemeHelper parentHelper = new AndromoActivity.ThemeHelper();

    /**
     * Taken from the binder in onServiceConnected and set back to null only in onDestroy, so after
     * onStop unbinds, this reference still points at the service.
     */
    private AudioService audioService; 										// Audio service.
    private boolean serviceBound = false;                                   // Audio service is bound.
    /**
     * serviceBinding is set before each bindService call so onStart does not bind again while a
     * connection is pending; onStop clears both flags, but only when serviceBound is already true.
     */
    private boolean serviceBinding 			                = false;

    /**
     * Inflated once in onCreateDialog for DIALOG_TRACK_INFO; updateTrackInfoViews and
     * onSaveInstanceState reach the dialog's child views through it.
     */
    private View trackInfoView 								= null;         // Track info view, used by the track info dialog.

	// Track/stream information values.
    private AudioCacheService cacheService;							        // Audio cache service.
    /**
     * Set true by showTrackInfoDialog and false by the dialog's OK and cancel listeners; it
     * survives recreation through the instance state, and when restored as true onCreate loads the
     * playlist with a maximum age of 0.
     */
    boolean showingTrackInfo 								= false;        // Track info is showing.
	String trackInfoTitle 									= null;         // Title part of track information.
	String trackInfoAlbum                                   = null;         // Album part of track information.
	String trackInfoArtist                                  = null;         // Artist part of track information.
	String trackInfoYear                                    = null;         // Year part of track information.
	String trackInfoShoutcast                               = null;         // Shoutcast part of track information.
	String trackInfoDescription								= null;         // Description part of track information.
	int trackInfoScrollY                                    = 0;            // Track info scroll position.
	/**
	 * Set from the context menu before showDialog(DIALOG_GETTING_TRACK_INFO), read by
	 * onPrepareDialog to start the fetch, and cleared when the fetch ends, is cancelled or fails;
	 * onSaveInstanceState stores it so a recreated activity can fetch again.
	 */
	AudioItem pendingTrackItem                              = null;         // The track item currently getting metadata.
	/**
	 * Held so the progress dialog's cancel listener and onDestroy can call cancel(true) on
	 * whichever fetch task is running.
	 */
	InfoLoadTask trackInfoTask                              = null;         // Reads track info in the background.
	/**
	 * Stored and restored under the key "LastBad7Html"; onPrepareDialog skips the metadata fetch
	 * for a live track whose source equals it.
	 */
	volatile String lastBadHtml                             = null;         // Last bad HTML, compared by hasChangedHtml.

	/**
	 * Mirrors whatever setTrackTitleText last wrote, even when the view is not found, so
	 * onSaveInstanceState can save it and the Stopped and now-playing handlers can compare it with
	 * the no_track string.
	 */
	private String statusText								= null;         // Status text.
	/**
	 * Looked up again by each updateSeekBarAndTime call and set to null in onStop, which also ends
	 * the seekUpdater chain because that runnable does nothing once this is null.
	 */
	private SeekBar seekBar 								= null;	        // Seek bar - current position and duration.
    private Playlist playlist;
    private CacheIndex playRequest;
    /**
     * onStart replaces it with PodcastPreferences.getDefaultPlayMode, so STREAM holds only until
     * the first onStart.
     */
    private PlayerType playerType                       = PlayerType.STREAM;  // Default play mode.
	
    /**
     * Each tick flips the current-time view's visibility. Starting with blinkVisible false, the
     * first tick hides the view and sets the flag true, the second shows it again, and so on;
     * stop() does not reset the flag, so every caller that stops the blink also forces the view
     * VISIBLE.
     */
    private BlinkTimer blinkTask 						    = new 			// Timer task to blink the minutes:seconds display while buffering.
    	BlinkTimer(new Runnable()                           // Time display must be updated from the main thread.
    	{
    		@Override
			public void run()
    		{
    			// timeCurrentView is found lazily by setTimeCurrentText, so the blink has no
    			// effect until the time text has been set once.
    			if (timeCurrentView != null)
    			{
	    			if (blinkVisible == true)
	    			{
	    				timeCurrentView.setVisibility(View.VISIBLE);
	    			}
	    			else
	    			{
	    				timeCurrentView.setVisibility(View.INVISIBLE);
	    			}
	                
	    			blinkVisible = !blinkVisible;
    			}
			}
    	});

    /**
     * Set in onCreate before any other use; later code reads its adapter to swap the playlist or
     * redraw rows.
     */
    protected RecyclerView recyclerView; 									// List view - tracks.
    protected LinearLayoutManager layoutManager;							// Layout manager.

    private MenuItem refreshMenuItem;                                       // Refresh options menu item.

    /**
     * Chooses between the PlaylistManager path (load, expand, save) and a list built straight from
     * resources; onCreate, onRestart and onStop branch on it, and it is saved with the instance
     * state.
     */
    private boolean playlistExpandable = false; 							// If playlist can be expanded.

    /**
     * onServiceConnected and refreshAdapter both consume it, whichever finds a playlist and a
     * bound service first, and each clears it, refreshAdapter even when it decides not to play.
     */
    private boolean pendingRefresh 						= false; 			// Play the first track once the playlist is shown.

    private SetRingtoneReceiver ringtoneReceiver;                           // Receiver for when ringtone set.
    private PlaylistManagerReceiver playlistReceiver;
    
    // Start progress bar in the options menu item when it's ready.
    private boolean startProgressWhenReady 				= false; 			// Start progress after refresh item is ready.
    /**
     * When false, onCreateOptionsMenu removes the refresh item and leaves refreshMenuItem null, so
     * showRefreshProgress can only record startProgressWhenReady.
     */
    private boolean needRefreshAction                   = false;            // Refresh action exists.

    /**
     * -1 in either field means no pending request. Each ensure method records both first, and they
     * are reset after the action runs, after a denial or cancel, and at the end of
     * onRequestPermissionsResult; onActivityResult resumes only when both are set.
     */
    private int pendingRequestCode                      = -1;	            // Pending request code when storage permission check fails.
    private int pendingItemId                           = -1;	            // Pending item id when storage permission check fails.

    /**
     * Created while the activity is constructed on the main thread, so runnables posted here from
     * background task callbacks run on the main thread.
     */
    private final Handler handler = new Handler();                          // The Handler used for posting code to user interface thread.

    /**
     * Kept so a new message replaces the text of the toast on screen rather than queueing a second
     * toast.
     */
    private Toast toast                                 = null;             // Toast to show brief messages.

    /**
     * Set by onToolbarSwatchReady when it gets a color other than -1, which also paints it onto
     * the music controls background.
     */
    private int toolbarColor;                                               // Toolbar color.
    /**
     * Both start as white with an alpha of 0xdf; applyThemeColors replaces them at the end of
     * onCreate and again on each onToolbarSwatchReady.
     */
    private int activeColor                             = 0xdfffffff;       // Active UI colors (white).
    private int inactiveColor                           = 0xdfffffff;       // Inactive UI colors (white).

    // Allowed / disallowed special item flags.
    private boolean allowRingtone                       = true;
    /**
     * Each allow flag is tested twice, when the context menu is built and again when its item is
     * chosen, so clearing one both hides the entry and ignores a selection of it; the ringtone
     * entry also needs hasTelephony.
     */
    private boolean allowNotificationSound              = true;
    private boolean allowAlarmSound                     = true;
    private boolean allowShare                          = true;

    /**
     * When false, onCreateOptionsMenu removes the share item from the options menu.
     */
    private boolean showShareAction                     = true;            // Show Share action item.

    private boolean blinkVisible 			            = false;            // Currently visible text blinks, for buffering indication.

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig 		            = false; 	        // Activity is retaining non-configuration instance.

    private TextView timeCurrentView 					= null; 	        // Current time display.

    private TextView timeTotalView                      = null;             // Total time display.

    /**
     * playTrack and onStop set this to null, and updateSeekBarAndTime reloads the now-playing text
     * only when it is null, so a new track or a restart brings in a fresh title.
     */
    private TextView trackTitleView 					= null; 		    // Track title display.

    private ImageButton playButton 						= null; 		    // Play button.
    private ImageButton pauseButton 					= null; 		    // Pause button.

    /**
     * -1 until onCreate looks up this class's activity id; the share paths pass it to
     * ActivityUtils.getActivityLabel for the fallback text.
     */
    int themeId											= -1;

    private int displayRotation                         = -1;               // Display rotation at creation.

	// The onServiceConnected method uses its param to assign a reference to an Audio instance.
    private ServiceConnection serviceConnection 			= new ServiceConnection() 
	{
        // Runs after bindService connects. The service reference is stored first because
        // updateSeekBarAndTime, the playlist reconciliation and the indicator updates all read
        // audioService.
        @Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder holds a reference to the service.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateSeekBarAndTime();

            // Indicate if playback is paused.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                // onStop stops the blink, so reconnecting to a paused service starts it again
                // here.
                if (blinkTask != null)
                    blinkTask.start();
            }

            // See if we need to pick up a new playlist.
            if ((playlist != null) && (audioService != null))
            {
                // Three outcomes: a service with no tracks is given this activity's list; a
                // service holding the same playlist keeps it and this activity adopts that object;
                // a service on a different playlist is left alone by this step, and so is the
                // local list.
                Playlist svcPlaylist = audioService.getPlaylist();

                if ((svcPlaylist == null) || (svcPlaylist.size() == 0))          // Service had no playlist, or the playlist was empty.
                {
                    // An empty service gets this activity's list but is not told to play it.
                    // setUseCache(false) and startPosition 0 go with every handover in this class.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setUseCache(false);
                } else if (playlist.isSamePlaylist(svcPlaylist)) {                  // Ensure playlists match.
                    // Adopting the service's instance means the current index and playback state
                    // that the service changes are the ones the adapter draws, with no copy to
                    // keep in step.
                    playlist = svcPlaylist;                                   // Use the service's playlist.
                    audioService.startPosition = 0;
                    audioService.setUseCache(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.setPlaylist(svcPlaylist);
                }

                // Start the first track if requested.
                if (pendingRefresh)
                {
                    // Track 0 plays only after the reconciliation, so by then the service already
                    // holds the list that playTrack hands over again.
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            // Both modes come from the mode preferences file when it is available, so the
            // indicators show the saved choice even if the service's playlist carries another.
            updateShuffleIndicator(getShuffleMode()); 					    // Update shuffle mode button.

            updateRepeatIndicator(getRepeatMode()); 					    // Update repeat button.
		}

        @Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag changes; audioService keeps the old reference until onDestroy.
			serviceBound = false;
		}
	};

    private ServiceConnection cacheConnection                = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName comp, IBinder binder)
        {
            // The cache file requested comes from getCacheFileName, so each screen that overrides
            // it reads its own cache.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.requestCache(getCacheFileName());
        }

        @Override
        public final void onServiceDisconnected(ComponentName comp)
        {
            cacheBound = false;
            // A lost cache connection drops any pending play request along with the bound flag.
            playRequest = null;
        }
    };

    private boolean cacheBound = false;                                     // Cache service is bound.
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Cancelled with interruption in onStop and set to null there.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Refreshes the seek bar and current time once a second while the service plays. It reposts
     * itself only while isPlaying() is true, so a pause or stop ends the chain and the next
     * Playing broadcast starts a new one through updateSeekBarAndTime.
     */
    private Runnable seekUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int ms = audioService.getCurrentPosition();

                    // getCurrentPosition returns -1 when there is no position; the time then reads 0:00.
                    if (ms != -1)
                    {
                        seekBar.setProgress(ms);
                        setTimeCurrentText(TimeFormatter.formatTime(ms));
                    }
                    else
                    {
                        seekBar.setProgress(ms);
                        setTimeCurrentText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // postDelayed on the seek bar runs the next tick on the main thread, so
                        // the views can be touched directly.
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Generates a "listening to" message, using the track title.
     * @return The message.
     */
    private String buildListeningText(AudioItem item)
    {
        // Builds the text from the title, then a parenthesised list of the non-empty genre, album
        // and artist, then the source for remote items. Example: title Song, no genre, album Live,
        // artist Ann, local file, gives "Song (Live, Ann)", which is then passed to the
        // listening_to format string.
        String listeningTo = "";

        if (item != null)
        {
            listeningTo = item.title;

            if ((listeningTo != null) && (listeningTo.length() > 0))
            {
                String genre = item.genre;
                String album = item.album;
                String artist = item.artist;
                boolean isGenre = ((genre != null) && (genre.length() > 0));
                boolean isAlbum = ((album != null) && (album.length() > 0));
                boolean isArtist = ((artist != null) && (artist.length() > 0));

                // The first present part is written bare and each later one gets a ", " prefix, so
                // no leading or trailing comma appears whichever parts are absent.
                if (isGenre || isAlbum || isArtist)
                {
                    listeningTo += " (";

                    if (isGenre)
                    {
                        listeningTo += genre;

                        if (isAlbum)
                        {
                            listeningTo += ", " + album;
                        }

                        if (isArtist)
                        {
                            listeningTo += ", " + artist;
                        }
                    }
                    else if (isAlbum)
                    {
                        listeningTo += album;

                        if (isArtist)
                        {
                            listeningTo += ", " + artist;
                        }
                    }
                    else if (isArtist)
                    {
                        listeningTo += artist;
                    }

                    listeningTo += ")";
                }

                // Only remote items show the source, and in this branch only after a non-empty
                // title.
                if (item.isRemote())
                {
                    if (listeningTo.length() > 0)
                    {
                        listeningTo += " ";
                    }

                    listeningTo += item.source;
                }
            }
            else
            {
                // Without a title, the uri alone is used, whether or not isRemote allows
                // it. A missing uri leaves the text empty.
                String link = item.source;

                if ((link != null) && (link.length() > 0))
                {
                    listeningTo = item.source;
                }
                else
                {
                    listeningTo = "";
                }
            }
        }

        // Even an empty listeningTo goes through the listening_to format, so the result holds
        // whatever text that format adds around its argument.
        return getString(R.string.listening_to, listeningTo);
    }

    /**
     * Check external storage permissions, and show dialog if necessary. The app can still work, it just
     * can't set files to be system sounds.
     *
     * @param requestCode The request code. RINGTONE_ITEM_ID, NOTIFICATION_SOUND_ITEM_ID or ALARM_SOUND_ITEM_ID.
     */
    private void ensureStoragePermission(int requestCode, int itemId)
    {
        // Recorded before any check because the rationale dialog's listener and
        // onRequestPermissionsResult read them later, after this method has returned.
        pendingRequestCode = requestCode;
        pendingItemId = itemId;

        // With permission already granted the sound is set at once and the pending pair cleared,
        // so no later callback acts on it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        {
            // Permission is already available, do the stuff.
            switch (requestCode)
            {
                case RINGTONE_ITEM_ID:
                    setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;

                case NOTIFICATION_SOUND_ITEM_ID:
                    setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ALARM_SOUND_ITEM_ID:
                    setAsSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingItemId = -1;

        } else {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // The user has previously denied permission.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // pendingRequestCode is reused as the request code so
                                // onRequestPermissionsResult can switch on the same group id and
                                // take the track from pendingItemId.
                                ActivityCompat.requestPermissions(Audio205078.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                // Cancel or any other button drops the pending pair, so a later
                                // onActivityResult will not resume it.
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                            }
                        }
                    }

                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface d)
                    {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                });
            } else {
                // With no rationale to show, the system request starts directly; its outcome
                // arrives in onRequestPermissionsResult with requestCode.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
    }

    /**
     * Loads a playlist using PlaylistManager.
     *
     * @param maxAgeMs How old a saved list may be.
     */
    private void loadPlaylist(long maxAgeMs)
    {
        // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast built from
        // the same prefix, which PlaylistManagerReceiver handles; a not-loaded answer leads to
        // expandPlaylist. maxAgeMs is 0 or 86,400,000 ms (one day) at the calls in this class.
        Intent intent = new Intent(getPlaylistManagerPrefix() + "action.LOAD", null, this, getPlaylistManagerClass());

        intent.putExtra("com.velvibex.mitre.argentina.PlaylistManager.extra.FILENAME", getPlaylistFileName());
        intent.putExtra("com.velvibex.mitre.argentina.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);

        startService(intent);
    }

    /**
     * Hands a new playlist to AudioService. If the service is playing a matching playlist,
     * the new playlist takes over its current track and playback state.
     *
     * @param newPlaylist The new playlist.
     */
    private void syncPlaylist(Playlist newPlaylist)
    {
        // Both callers assign the new list to playlist just before calling, so playlist and
        // newPlaylist are the same object here and the isIdentical test compares the service's
        // list against the new one.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist svcPlaylist = audioService.getPlaylist();

            if (svcPlaylist != null)
            {
                Playlist.checkConsistency();

                if (!svcPlaylist.isIdentical(playlist))
                {
                    // A service on some other playlist keeps it: the early return skips
                    // setPlaylist, and newPlaylist keeps its own index and playback state.
                    if (!svcPlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // The service's index is trusted only if it points at the item the service is
                    // actually on. Otherwise the item is searched in newPlaylist, first as an item
                    // and then by source; for example, an index of 3 whose entry differs from the
                    // current item leads to indexOf, and on -1 to indexOfSource.
                    int trackIndex = svcPlaylist.getCurrentIndex();

                    // See if the current item in the service playlist is the item the service is on.
                    if ((trackIndex == -1) || (svcPlaylist.getItem(trackIndex) == null) || (!svcPlaylist.getItem(trackIndex).isSameItem(audioService.getCurrentItem())))
                    {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null)
                        {
                            trackIndex = newPlaylist.indexOf(item);

                            if (trackIndex == -1)
                            {
                                trackIndex = newPlaylist.indexOfSource(item.source);
                            }
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }

                    // An index of -1 or out of range leaves newPlaylist's own current index
                    // untouched; a trusted service index is applied to newPlaylist as is.
                    if (newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                }

                // Copied whenever the service has a playlist, even an identical one, so the
                // adapter shows the service's playing, paused or stopped state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // This also runs when the service had no playlist. The service ends up holding
            // newPlaylist unless the match test returned early. startPosition restarts at 0 for the
            // new list.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }
    
    /**
     * Fills the track info dialog values from the track and the stream's metadata.
     * @param trackItem The current track.
     * @param metadata The stream's metadata.
     */
    private void showTrackInfo(AudioItem trackItem, StreamMetadata metadata)
    {
    	// Platform line separator placed between the parts of the info text.
    	String BR = System.getProperty("line.separator");
    	
		// StreamMetadata.empty() is compared by reference, so only that instance counts as no
		// metadata; any other object is treated as stream data.
		if ((metadata != null) && (metadata != StreamMetadata.empty()))    // Stream.
		{
			// Get artist and title.
			if (metadata.getSongTitle().length() > 0)
			{
				// With a song title, the title field becomes the track title, a blank line, then
				// the song.
				trackInfoTitle = trackItem.title + BR + BR + metadata.getSongTitle();
			}
			else
			{
				trackInfoTitle = trackItem.title;
			}
			
			// Get shoutcast metadata.
			StringBuilder trackInfoText = new StringBuilder();
			// Any non-zero streamStatus reads as online; the listener counts and bitrate follow,
			// one per line, with no separator after the last.
			trackInfoText.append((metadata.streamStatus != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)).append(BR);
			trackInfoText.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(BR);
			trackInfoText.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(BR);
			trackInfoText.append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(BR);
			trackInfoText.append(getString(R.string.metadata_bitrate, metadata.bitrate));
			
			trackInfoShoutcast = trackInfoText.toString(); 
		}
		else
		{
			trackInfoTitle = trackItem.title;
			trackInfoShoutcast = "";
		}
		
		// Artist, album and year are always emptied here, so updateTrackInfoViews hides those
		// three sections; only title, stream data and description can show.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		
		trackInfoDescription = trackItem.description;
	}

    /**
     * Clears the pending request and shows the track info dialog on the main thread.
     * @param trackItem The track.
     * @param metadata The stream's metadata, if any.
     */
    void showTrackInfoDialog(final AudioItem trackItem, final StreamMetadata metadata)
    {
        // Can be called from a background callback: the fields are cleared at once and the dialog
        // work is posted to the main thread.
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog goes first, then the fields are filled, and
                    // showingTrackInfo is set before showDialog because onPrepareDialog fills the
                    // views through updateTrackInfoViews only when that flag is true.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    showTrackInfo(trackItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasChangedHtml(trackItem.source);
                }
            });
        }
    }

    /**
     * Forgets the finished fetch and its track.
     */
    void dismissTrackInfoProgress()
    {
        // Only clears the fields; it removes no dialog.
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * A newly fetched track info dialog starts scrolled to the top.
     */
    void prepareTrackInfoDialog()
    {
        // Resets the scroll so the next updateTrackInfoViews scrolls the description to the top.
        trackInfoScrollY = 0;
    }

    /**
     * Sets the currently selected track item as the Ringtone, Notification Sound or Alarm Sound.
     * <p>
     * Checks:<br>
     * --External Storage availability<br>
     * --Live Track check<br>
     * --Telephony check<br>
     *
     * @param item_id The currently selected item.
     * @param type RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private void setAsSound(int item_id, int type)
    {
        // Check external storage.
        String state = Environment.getExternalStorageState();

        // Checks run in order: storage mounted, playlist present, index valid, track not live, and
        // telephony for ringtones; the first failure shows a long toast and stops. item_id is the
        // playlist index carried as the context menu item id.
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem trackItem = null;

                if (playlist.isValidIndex(item_id))
                    trackItem = playlist.getItem(item_id);

                if (trackItem != null)
                {
                    // Check if track is Live.
                    if (trackItem.trackType.isLiveStream() == true)
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    // Check telephony if we're trying to set a ringtone.
                    else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else    // Set as ringtone/sound.
                    {
                        // SetRingtoneService does the work from the item, the playlist's asset
                        // folder and the sound type; its outcome comes back as a broadcast to
                        // SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.velvibex.mitre.argentina.SetRingtoneService.AUDIO_ITEM", trackItem);
                        intent.putExtra("com.velvibex.mitre.argentina.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                        intent.putExtra("com.velvibex.mitre.argentina.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Updates the Shuffle mode indicator.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        // Looked up on each call, so nothing changes before the music controls are inflated.
        ImageButton modeIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (modeIndicator != null)
        {
            switch (mode)
            {
                // Sequential mode gets the inactive tint and shuffle gets the active tint, so the
                // two look different when those colors differ.
                case SEQUENTIAL:                                            // Shuffle is off.
                {
                    modeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    modeIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                // SHUFFLE only changes the tint and keeps whichever icon the button already shows.
                case SHUFFLE:                                               // Shuffle is on.
                {
                    modeIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:                                                    // Shuffle is off.
                {
                    modeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    modeIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sets the shuffle mode in the audio service and UI, and saves it to the preferences.
     * @param shuffleMode The selected ShuffleMode.
     * @param message An optional string to be shown as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            // The local list is shuffled before the service's list is checked. A service holding
            // this same object then sees the new order, and sharesTracksWith skips a second shuffle.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // Also set the mode of the service's playlist.
        Playlist svcPlaylist = ((audioService != null) ? audioService.getPlaylist() : null);

        if (svcPlaylist != null)
        {
            svcPlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // With no local playlist the service's list is shuffled without the sharing test.
                if (((playlist != null) ? !svcPlaylist.sharesTracksWith(playlist) : true))
                {
                    svcPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Save user changes.
        SharedPreferences settings = getModePreferences();

        // Saved even when neither playlist exists, so getShuffleMode returns the choice on its
        // next read; commit writes synchronously before returning.
        if (settings != null)
        {
            SharedPreferences.Editor prefsEditor = settings.edit();     // Creates an Editor - a manager of SharedPreferences.

            if (prefsEditor != null)
            {
                prefsEditor.putString(KEY_SHUFFLE_MODE, shuffleMode.name());// Put the shuffle mode into SharedPrefs.
                prefsEditor.commit();
            }
        }

        // The options-menu path passes null and gets no toast; the button path passes a
        // confirmation text.
        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * Updates the Repeat mode indicator.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView modeIndicator = (ImageView)findViewById(R.id.indicator_repeat);

        if (modeIndicator != null)
        {
            switch (mode)
            {
                // OFF uses the inactive tint and both repeat modes use the active tint; ONE_TRACK
                // also changes the icon.
                case ONE_TRACK:                                             // One track is repeating.
                {
                    modeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    modeIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case OFF:                                                   // Repeat is off.
                {
                    modeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    modeIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS:                                            // All tracks are repeating.
                {
                    modeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    modeIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    modeIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:                                                    // Repeat is off.
                {
                    modeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    modeIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sets the repeat mode in the audio service and UI, and saves it to the preferences.
     * @param repeatMode The selected RepeatMode.
     * @param message An optional string to be shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // Unlike shuffle, the repeat mode goes to the service through setRepeatMode rather than
        // through its playlist; the local list, the indicator and the preferences follow.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        // Put the RepeatMode into SharedPrefs.
        SharedPreferences settings = getModePreferences();

        if (settings != null)
        {
            SharedPreferences.Editor prefsEditor = settings.edit();

            if (prefsEditor != null)
            {
                prefsEditor.putString(KEY_REPEAT_MODE, repeatMode.name());
                prefsEditor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * Shows a confirmation dialog with OK and Cancel buttons.
     *
     * @param message The message shown by the dialog.
     * @param positiveClickListener The click listener for both buttons.
     * @param cancelListener The cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveClickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener serves both buttons and tells them apart by its which argument;
        // cancelling the dialog, for example with back, calls cancelListener instead.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // Set dialog message.
        alertDialogBuilder.setMessage(message).setPositiveButton(android.R.string.ok, positiveClickListener).setNegativeButton(android.R.string.cancel, positiveClickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Sets the play and pause button states.
     *
     * @param playing If the stream is currently playing.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // Exactly one of the two buttons is visible. Pause shows only when playing is true and the
        // service holds this playlist; for example, a service playing another screen's list leaves
        // the play button showing here.
        boolean playingThisPlaylist = (playing && isPlayingThisPlaylist());

        // Turn on pause button if playing this stream.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
        {
            if (playingThisPlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        // Turn off pause button if not playing this stream.
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (playingThisPlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Checks if a cached file exists for the given uri.
     */
    private boolean cachedFileExists(String uri)
    {
        // The null and length tests come first so getFilePath is never called without a bound
        // service or with an empty uri.
        return (cacheService != null) && (uri != null) && (uri.length() > 0) && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Checks if newHtml differs from lastBadHtml.
     *
     * @param newHtml The string to compare.
     *
     * @return True if newHtml is not null and differs from lastBadHtml.
     */
    private boolean hasChangedHtml(String newHtml)
    {
        // A null newHtml returns false. With lastBadHtml null, any non-null string counts as
        // changed.
        boolean changed = ((newHtml != null) && (!newHtml.equals(lastBadHtml)));

        return changed;
    }

    /**
     * Asks for the permission to modify system settings.
     */
    private void ensureWriteSettingsPermission(int requestCode, int itemId)
    {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // Opens the system write-settings screen for this package;
                        // onActivityResult gets request code 50 on return and continues into
                        // ensureStoragePermission if access was granted.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.velvibex.mitre.argentina"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                        break;
                    }
                }
            }

        },
        new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface d)
            {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        });
    }

    /**
     * Shows a short toast message, reusing one Toast.
     *
     * @param message The message.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Applies the active and inactive colors to the music controls.
     *
     * @param color The color to use, or -1 to derive it from the toolbar theme.
     */
    private void applyThemeColors(int color)
    {
        // -1 means derive the color: with a toolbar theme, activeColor becomes the foreground
        // color for a light or dark theme; otherwise it keeps its last value. onToolbarSwatchReady
        // passes the skin color, which is used as is.
        if (color == -1)
        {
            // This local themeId shadows the field, which keeps its value. A result of 0 means no
            // toolbar theme, and activeColor then keeps its previous value.
            int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

            if (themeId != 0)
            {
                // Convert the theme color to an active tint color.
                activeColor = ThemeUtils.getForegroundColor(ThemeUtils.isLightTheme(this, themeId));
            }
        }
        else
        {
            activeColor = color;
        }

        // The active button color, used by shuffle and repeat buttons.
        inactiveColor = activeColor;

        // inactiveColor starts as activeColor and changes only when a toolbar theme exists.
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0)
        {
            // Convert the active color to the inactive tint color.
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.isLightTheme(this, toolbarTheme), activeColor);
        }

        // Update indicator colors.
        ImageView button = (ImageView)findViewById(R.id.play);

        // Play, pause, prev, next, the title and both time texts take activeColor.
        if (button != null)
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        button = (ImageView)findViewById(R.id.pause);

        if (button != null)
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        // Update text colors.
        TextView text = (TextView)findViewById(R.id.track_title);

        if (text != null)
            text.setTextColor(activeColor);

        text = (TextView)findViewById(R.id.time_current);

        if (text != null)
            text.setTextColor(activeColor);

        button = (ImageView)findViewById(R.id.prev);

        if (button != null)
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        button = (ImageView)findViewById(R.id.next);

        if (button != null)
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        // Update indicator colors.
        button = (ImageView)findViewById(R.id.indicator_shuffle);

        // The shuffle and repeat buttons get inactiveColor here whatever their mode, and regain
        // the per-mode tint on the next updateShuffleIndicator or updateRepeatIndicator call.
        if (button != null)
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        button = (ImageView)findViewById(R.id.indicator_repeat);

        if (button != null)
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        // Update text colors.
        text = (TextView)findViewById(R.id.time_total);

        if (text != null)
            text.setTextColor(activeColor);
    }

    /**
     * Sets the total time text.
     * @param time The time to set, as minutes and seconds.
     */
    private void setTimeTotalText(String time)
    {
        if (timeTotalView == null)
            timeTotalView = (TextView)findViewById(R.id.time_total);

        if (timeTotalView != null)
            timeTotalView.setText(time);
    }

    /**
     * Starts playing the track at the given index.
     */
    private void playTrack(int index)
    {
        // The local index changes even when nothing plays, for example when the adapter is absent
        // or has no item at index.
        if (playlist != null)
            playlist.setCurrentIndex(index);

        // The item comes from the adapter, which refreshAdapter gives the same playlist object;
        // recyclerView must already be set by onCreate.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem trackItem = null;

        if (adapter != null)
            trackItem = adapter.getItem(index);

        if ((trackItem != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setUseCache(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.velvibex.mitre.argentina.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;

            // Start updating the seek bar and time display.
            if (!serviceBound)
            {
                // If not yet bound, the play intent itself is used to bind and onServiceConnected
                // refreshes the seek bar later; when already bound the refresh happens now.
                serviceBinding = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBarAndTime();
            }
        }
    }

    /**
     * Sets the current track time text - the 00:00 part of the time display.
     * @param time The time to set, as minutes and seconds.
     */
    private void setTimeCurrentText(String time)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);

        if (timeCurrentView != null)
            timeCurrentView.setText(time);
    }

    private static String getEventName()
    {
        // Returns "audio_event".
        String eventName = "Audio".toLowerCase() + "_event";

        return eventName;
    }

    /**
     * Gets the name of a ringtone type.
     * <p>
     * Supported types:<br>
     * --RingtoneManager.TYPE_RINGTONE:      Ringtone<br>
     * --RingtoneManager.TYPE_NOTIFICATION:  Notification Sound<br>
     * --RingtoneManager.TYPE_ALARM:         Alarm Sound<br>
     *
     * @param type Ringtone type to name.
     *
     * @return String description of the requested type.
     */
    private String getTypeName(int type)
    {
        String name;

        // Only the three RingtoneManager types are named and any other value throws
        // IllegalArgumentException; every caller in this class passes one of the three.
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    /**
     * Sets the contents of the Track Title text view and remembers it as the status text.
     * @param text The text to set.
     */
    private void setTrackTitleText(String text)
    {
        // statusText is updated even when the view cannot be found, so the text still survives
        // recreation.
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

	/**
	 * Asks the PlaylistManager to expand the playlist.
	 */
	private void expandPlaylist()
	{
        // The manager answers with PLAYLIST_EXPANDED, or ERROR with ERROR_EXPANDING, and either
        // one hides the refresh progress started at the end of this method.
        Intent intent = new Intent(getPlaylistManagerPrefix() + "action.EXPAND", null, getApplicationContext(), getPlaylistManagerClass());
        // A shell playlist carrying the name, the saved modes and the class name is published
        // through setManagerPlaylist before the manager is started.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.playlistId = getPlaylistId();
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        setManagerPlaylist(expander.build());

        // The manager gets resource array ids rather than track data, plus the file name it saves
        // to once expanding finishes.
        intent.putExtra("com.velvibex.mitre.argentina.PlaylistManager.extra.FILES_RES_ID",            getTrackFilesId());
        intent.putExtra("com.velvibex.mitre.argentina.PlaylistManager.extra.TITLES_RES_ID",           getTrackTitlesId());
        intent.putExtra("com.velvibex.mitre.argentina.PlaylistManager.extra.DESCRIPTIONS_RES_ID",     getTrackDescriptionsId());
        intent.putExtra("com.velvibex.mitre.argentina.PlaylistManager.extra.TRACK_TYPES_RES_ID",      getTrackTypesId());
        intent.putExtra("com.velvibex.mitre.argentina.PlaylistManager.extra.FILENAME",    getPlaylistFileName());
        intent.putExtra("com.velvibex.mitre.argentina.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 	true);

        startService(intent);

        showRefreshProgress();
	}

	/**
	 * Updates the UI using the current Playlist.
	 */
	private void refreshAdapter()
	{
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                // The first call creates the adapter with this activity for the listener
                // parameters; later calls swap the playlist into the existing adapter.
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, null, getRowLayoutId()));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            // Restore state.
            SharedPreferences settings = getPreferences(MODE_PRIVATE);

            if (settings != null)
            {
                // Scrolls back to the list position savePlaybackState stored, or to the top when
                // none was saved.
                int listIndex = settings.getInt(KEY_LIST_INDEX, 0);

                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }

            // Start the first track if requested.
            if (pendingRefresh && (playlist != null) && (audioService != null))
            {
                // Track 0 starts only if the service is stopped, or paused on some other playlist;
                // a service playing anything, or paused on this same list, is left alone, and the
                // flag is cleared either way.
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist))
                {
                    playTrack(0);
                }

                pendingRefresh = false;
            }
        }
	}

    /**
     * The SharedPreferences holding the shuffle and repeat modes.
     */
    private SharedPreferences getModePreferences()
    {
        // A fixed file name, so every screen using this method reads and writes the same shuffle
        // and repeat modes.
        SharedPreferences settings = getSharedPreferences("com.velvibex.mitre.argentina.AudioActivity", MODE_PRIVATE);

        return settings;
    }

    /**
     * Gets the repeat mode from the preferences, else from the playlist or the service.
     * @return The RepeatMode.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings;

        settings = getModePreferences();

        // Get the saved RepeatMode, or a default if there isn't one.
        if (settings != null)
        {
            // valueOf never returns null: an absent key yields OFF and an unknown name throws. The
            // fallback chain below therefore runs only when getModePreferences returns null.
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Gets the ShuffleMode from the preferences, else from the playlist or the service.
     * @return The ShuffleMode.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings;

        settings = getModePreferences();

        // Get the saved ShuffleMode, or a default if there isn't one.
        if (settings != null)
        {
            // As in getRepeatMode, an absent key yields SEQUENTIAL, and the fallback applies only
            // to a null preferences object.
            shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString(KEY_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }
    
    /**
     * Saves state for backing out and restarting.
     */
    private void savePlaybackState()
    {
        // Called from onPause and before a refresh; nothing is saved before the layout manager is
        // set.
        if (layoutManager != null)
        {
            // Get the view index, or select the first item if there is not one. (-1 means none were visible.)
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences settings = getPreferences(MODE_PRIVATE);        // MODE_PRIVATE limits access to this application.

            if (settings != null)
            {
                SharedPreferences.Editor prefsEditor = settings.edit();         // Creates an Editor - a manager of SharedPreferences.

                if (prefsEditor != null)
                {
                    prefsEditor.putInt(KEY_LIST_INDEX, listIndex);              // Put the current list item in SharedPrefs.

                    // Use the playlist to get the current track index.
                    if (playlist != null)
                    {
                        // Stores playbackState.name() and the current index, which is -1 when no
                        // track is current.
                        prefsEditor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
                        prefsEditor.putInt(KEY_TRACK_INDEX, playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Checks if the service is on this playlist.
     * @return True if it is, else false.
     */
    private boolean isPlayingThisPlaylist()
    {
        // True whenever the service holds a matching playlist, whether it is playing, paused or
        // stopped; callers pair it with isPlaying or the playback state where that matters.
        boolean playing = ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));

        return playing;
    }

    /**
     * Returns whether this app can write system settings.
     *
     * @return True if the app can write system settings. Always true before API 23.
     */
    private boolean canWriteSettings()
    {
        boolean hasControl;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            hasControl = Settings.System.canWrite(this);
        }
        else
        {
            hasControl = true;
        }

        return hasControl;
    }

    /**
     * Checks if there is telephony. Returns true if the telephony service is not available.
     *
     * @return If there seems to be telephony.
     */
    private boolean hasTelephony()
    {
        boolean hasTelephony = true;

        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        if (tm != null)
        {
            int phoneType = tm.getPhoneType();
            // PHONE_TYPE_NONE is the only type that counts as no telephony; a null
            // TelephonyManager leaves the result true.
            hasTelephony = ((phoneType == TelephonyManager.PHONE_TYPE_NONE) ? false : true);
        }

        return hasTelephony;
    }

    /**
     * Shows the refresh progress indicator. If the menu item is not ready, sets a flag to show it from onCreateOptionsMenu.
     */
    private void showRefreshProgress()
    {
        // Without the menu item yet, the flag is set and onCreateOptionsMenu calls this again once
        // refreshMenuItem exists.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Hides the refresh progress indicator.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, null);

        // Clearing the flag stops a later onCreateOptionsMenu from showing progress again.
        startProgressWhenReady = false;
    }

    /**
     * Shows the current time and duration in the activity controls.
     * <p>
     * If the stream is playing, it updates the current time and
     * calls postDelayed to update again in 1 sec.
     */
    private void updateSeekBarAndTime()
    {
        // The seek bar is looked up on every call. It is enabled only when the service holds this
        // playlist, and until the service is prepared it sits at 0.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if ((audioService != null) && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null)
                        setTrackTitleText(audioService.getNowPlayingText());

                    // Set current position (00:00).
                    int ms = audioService.getCurrentPosition();

                    if (ms != -1)
                    {
                        seekBar.setProgress(ms);
                        setTimeCurrentText(TimeFormatter.formatTime(ms));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setTimeCurrentText("0:00");
                    }

                    // Set total duration (00:00).
                    ms = audioService.getDuration();

                    if (ms != -1)
                        setTimeTotalText(TimeFormatter.formatTime(ms));
                    else
                        setTimeTotalText("0:00");

                    // Start updating.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(seekUpdater, 1000);
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // Seek, when the user changes progress.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    // Only user drags seek; progress set by code arrives with fromUser false. The
                    // seek goes to the service only while it holds this playlist, but the time
                    // text follows the drag either way.
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isPlayingThisPlaylist())                        // Make sure this seek update comes from the playing track.
                                    audioService.seekTo(progress);

                                setTimeCurrentText(TimeFormatter.formatTime(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}

                });

                // updatePlayPauseButtons checks the playlist match again on top of isPlaying.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Saves the playlist with PlaylistManager.
     */
    private void savePlaylist()
    {
        // The playlist is published through setManagerPlaylist before the SAVE intent is started.
        Intent intent = new Intent(getPlaylistManagerPrefix() + "action.SAVE", null, this, getPlaylistManagerClass());

        // PlaylistManagerReceiver takes no action on the PLAYLIST_SAVED answer.
        intent.putExtra("com.velvibex.mitre.argentina.PlaylistManager.extra.FILENAME", getPlaylistFileName());
        setManagerPlaylist(playlist);

        startService(intent);
    }

    @Override
    public final void onItemClick(int index)
    {
        // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
        if (index >= 0)
        {
            playTrack(index);

            String eventName = getEventName();
            String activityTitle = getActivityTitleForAnalytics();
        }
    }


    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        // Each entry uses the action as group id and the playlist index as item id, which
        // onContextItemSelected reads back; an invalid index adds no entries at all.
        if ((playlist != null) && (playlist.isValidIndex(index)) )
        {
            AudioItem trackItem = playlist.getItem(index);

            if (trackItem != null)
            {
                menu.setHeaderTitle(trackItem.title);
                // Track info is offered only when the item exists; the sound and share entries are
                // added either way.
                menu.add(SHOW_TRACK_INFO_ITEM_ID, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (allowRingtone)
            {
                // Can't set a ringtone without telephony.
                if (hasTelephony())
                    menu.add(RINGTONE_ITEM_ID, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (allowNotificationSound)
                menu.add(NOTIFICATION_SOUND_ITEM_ID, index, 0, R.string.audio_context_menu_notification_sound);

            if (allowAlarmSound)
                menu.add(ALARM_SOUND_ITEM_ID, index, 0, R.string.audio_context_menu_alarm_sound);

            if (allowShare)
                menu.add(SHARE_ITEM_ID, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // The analytics title comes from the per-screen title resource.
        return getString(getTitleId());
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        String[] parentActivityNames = getResources().getStringArray(R.array.activity_000_classes);

        return parentActivityNames;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // The parent screen counts as reachable only when the "material" theme is available.
        return parentHelper.isThemeAvailable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code ensureWriteSettingsPermission uses for the system settings
        // screen; only canWriteSettings() decides the outcome, not resultCode.
        if (requestCode == 50)
        {
            // Returning from the Write System Settings screen; continue with the pending operation if allowed.
            if (canWriteSettings())
            {
                if ((pendingRequestCode != -1) && (pendingItemId != -1))
                {
                    ensureStoragePermission(pendingRequestCode, pendingItemId);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();

            // Play hands the current list to the service and asks it to play the playlist's
            // current index, or 0 when there is no playlist.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = ((playlist != null) ? playlist.getCurrentIndex() : 0);

                    intent.putExtra("com.velvibex.mitre.argentina.extra.TRACK_INDEX", trackIndex);
                    // PLAYER_TYPE 0 is sent here and in onStart's bind intent.
                    intent.putExtra("com.velvibex.mitre.argentina.extra.PLAYER_TYPE", 0);

                    startService(intent);
                    String eventName = getEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // When the service is on this list, prev asks it to move; otherwise only the local
                // index moves and the list is redrawn, with no playback started.
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null)
                    {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                // As with prev, but the local move uses moveToNext with MANUAL as the reason.
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null)
                    {
                        playlist.moveToNext(Playlist.MoveReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between the two modes; any mode other than SEQUENTIAL switches to
                // SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Each tap moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with
                // a toast naming the new mode.
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = false;
        // The item id is the playlist index set in onCreateItemContextMenu; an id of -1 goes
        // straight to the superclass, and unknown groups return the superclass result without
        // setting handled.
        int index = item.getItemId();

        if (index != -1)
        {
            switch (item.getGroupId())
            {
                case RINGTONE_ITEM_ID:
                {
                    if (allowRingtone)
                    {
                        // Write-settings access is checked before storage permission; without it
                        // the settings screen is offered and onActivityResult resumes with the
                        // pending pair.
                        if (canWriteSettings())
                            ensureStoragePermission(RINGTONE_ITEM_ID, index);
                        else
                            ensureWriteSettingsPermission(RINGTONE_ITEM_ID, index);
                    }

                    break;
                }

                case NOTIFICATION_SOUND_ITEM_ID:
                {
                    if (allowNotificationSound)
                    {
                        if (canWriteSettings())
                            ensureStoragePermission(NOTIFICATION_SOUND_ITEM_ID, index);
                        else
                            ensureWriteSettingsPermission(NOTIFICATION_SOUND_ITEM_ID, index);
                    }

                    break;
                }

                case ALARM_SOUND_ITEM_ID:
                {
                    if (allowAlarmSound)
                    {
                        if (canWriteSettings())
                            ensureStoragePermission(ALARM_SOUND_ITEM_ID, index);
                        else
                            ensureWriteSettingsPermission(ALARM_SOUND_ITEM_ID, index);
                    }

                    break;
                }

                case SHARE_ITEM_ID:
                {
                    if (allowShare)
                    {
                        Intent intent = null;

                        // Compose the message.
                        if (playlist != null)
                        {
                            AudioItem trackItem = playlist.getItem(index);

                            if (trackItem != null)
                            {
                                String text = buildListeningText(trackItem);

                                // An empty text falls back to the activity label in the
                                // listening_to format.
                                if (text.length() == 0)
                                    text = getString(R.string.listening_to, ActivityUtils.getActivityLabel(this, themeId));

                                // Set up the share intent.
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                            startActivity(intent);
                    }

                    break;
                }

                case SHOW_TRACK_INFO_ITEM_ID:
                {
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(index);

                        // Only the item is recorded here; onPrepareDialog starts the fetch when
                        // the progress dialog is shown, reading pendingTrackItem.
                        if (trackItem != null)
                        {
                            boolean isLiveStream = trackItem.trackType.isLiveStream();

                            // Update the reference to the current track.
                            pendingTrackItem = trackItem;

                            // Get track info.
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }

                // Download and play item.
                case 11:
                {
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(index);

                        // Live streams and items that are not downloadable are skipped without a
                        // message.
                        if ((trackItem != null) && (trackItem.isDownloadable()) && (!trackItem.trackType.isLiveStream()))
                        {
                            // If not bound to AudioCacheService, send a download command.
                            if (cacheService != null)
                            {
                                // The third argument matches the AUTOPLAY extra of the intent
                                // path: true here, false for the plain download group.
                                cacheService.download(trackItem.source, false, true);
                            }
                            else
                            {
                                Intent intent = new Intent("com.velvibex.mitre.argentina.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.velvibex.mitre.argentina.extra.FROM_URI", trackItem.source);
                                intent.putExtra("com.velvibex.mitre.argentina.extra.AUTOPLAY", true);

                                startService(intent);
                            }

                            String eventName = getEventName();
                            String activityTitle = getActivityTitleForAnalytics();
                        }
                    }

                    break;
                }

                // Download item.
                case 12:
                {
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(index);

                        if ((trackItem != null) && (trackItem.isDownloadable()) && (!trackItem.trackType.isLiveStream()))
                        {
                            // If not bound to AudioCacheService, send a download command.
                            if (cacheService != null)
                            {
                                cacheService.download(trackItem.source, false, false);
                            }
                            else
                            {
                                Intent intent = new Intent("com.velvibex.mitre.argentina.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.velvibex.mitre.argentina.extra.FROM_URI", trackItem.source);
                                intent.putExtra("com.velvibex.mitre.argentina.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                        }
                    }

                    break;
                }

                // Cancel download.
                case 13:
                {
                    // Cancelling needs a bound cache service; unlike download and delete there is
                    // no intent to send otherwise.
                    if ((playlist != null) && (cacheService != null))
                    {
                        AudioItem trackItem = playlist.getItem(index);

                        if (trackItem != null)
                        {
                            cacheService.cancelDownload(trackItem.source);
                        }
                    }

                    break;
                }

                // Play Item.
                case 14:
                {
                    playTrack(index);

                    String eventName = getEventName();
                    String activityTitle = getActivityTitleForAnalytics();

                    break;
                }

                // Play Item.
                case 15:
                {
                    playTrack(index);

                    String eventName = getEventName();
                    String activityTitle = getActivityTitleForAnalytics();

                    break;
                }

                // Pause Item.
                case 16:
                {
                    // Pause and stop act only on the playlist's current item while the service
                    // holds the same list; other rows do nothing.
                    if (audioService != null)
                    {
                        if ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)))// Only for the current item of the playing playlist.
                        {
                            audioService.startPosition = 0;
                            audioService.setUseCache(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }

                    break;
                }

                // Stop Item.
                case 17:
                {
                    if (audioService != null)
                    {
                        if ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)))// Only for the current item of the playing playlist.
                        {
                            audioService.startPosition = 0;
                            audioService.setUseCache(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }

                    break;
                }

                // Rewind Item.
                case 18:
                {
                    // Rewind on the playing item seeks the service to 0 and, with a bound cache
                    // service, resets its stored position too; on any other row only the cache
                    // position is reset, which needs the cache service. The list redraws only if
                    // something changed.
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean dataSetChanged = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))// Only for the current item of the playing playlist.
                        {
                            audioService.startPosition = 0;
                            audioService.setUseCache(false);
                            audioService.seekTo(0);

                            if (cacheService != null)
                            {
                                cacheService.setPosition(playlist.getSourceAt(index), 0);
                            }

                            dataSetChanged = true;
                        }
                        else if (cacheService != null)
                        {
                            // The item is not the playing one.
                            cacheService.setPosition(playlist.getSourceAt(index), 0);
                            dataSetChanged = true;
                        }

                        if (dataSetChanged)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }

                    break;
                }

                // Delete Item.
                case 19:
                {
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(index);

                        if (trackItem != null)
                        {
                            // If not bound to AudioCacheService, send a delete command.
                            if (cacheService != null)
                            {
                                cacheService.deleteCachedFile(trackItem.source);
                            }
                            else
                            {
                                Intent intent = new Intent("com.velvibex.mitre.argentina.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.velvibex.mitre.argentina.extra.FROM_URI", trackItem.source);

                                startService(intent);
                            }
                        }
                    }

                    break;
                }

                default:
                {
                    // Unknown groups return here, skipping handled = true below.
                    return super.onContextItemSelected(item);
                }
            }

            handled = true;
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Steps run in order: inflate the controls, wire the buttons, set up the list, restore
        // saved state, obtain a playlist, load ads, and apply colors last so the freshly inflated
        // views get tinted.
        super.onCreate(savedInstanceState);

        setToolbarTitle(getTitleId());
        
        // Set up the music controls.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        
        if (stub != null)
        {
            // The stub is replaced by the music_controls layout; a null result hides the stub.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            
            View controlsView = stub.inflate();
            
            if (controlsView == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        
        if (playButton != null)
            playButton.setOnClickListener(this);
        
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton)findViewById(R.id.prev);

        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.next);

        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_repeat);

        if (button != null)
            button.setOnClickListener(this);

        // Show tracks.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes do not change its own size.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1)
            themeId = ActivityUtils.getActivityId(this, getClass().getName());

        // Set if track info was showing or being fetched.
        boolean restartingTask = false;

        if (savedInstanceState != null)
        {
            // Recover state from instance bundle.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");               // Is the dialog currently showing?
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch is restarted, or a shown dialog refilled, when a pending item was saved or
            // the dialog was showing; that also sets the playlist load age below.
            restartingTask = ((pendingTrackItem != null) ? true : showingTrackInfo);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");                    // Title part of text for track info dialog.
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");                    // Album part of track info.
            trackInfoArtist= savedInstanceState.getString("TrackInfoArtist");                   // Artist part of track info.
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");                      // Year part of track info.
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");            // Shoutcast part of track info.
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");        // Description part of track info.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");                            // Status text.

            // The saved title goes back into the view at once, before the service reconnects.
            if (statusText != null)
                setTrackTitleText(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingRefresh = false;

        // When the manager is already loading or expanding, no new request is sent and the
        // activity waits for the manager's broadcast, handled by PlaylistManagerReceiver once
        // onStart registers it.
        if (!isManagerLoadingOrExpanding())
        {
            playlistExpandable = Playlist.isExpandable(this, getTrackTypesId(), getTrackFilesId());

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // Load the playlist with PlaylistManager.
                loadPlaylist(((showingTrackInfo || restartingTask) ? 0 : (1000 * 60 * 60 * 24)));       // Saved list may be 1 day old when no track info recovery needed.
            }
            else
            {
                // Create the playlist from the resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                // A list that cannot be expanded is built at once from the resource arrays with
                // the saved modes and shown without the manager.
                expander.playlistId = getPlaylistId();
                Playlist.PlaylistExpander loadedExpander = expander.addTracks(this, getTrackFilesId(), getTrackTitlesId(), getTrackDescriptionsId(), getTrackTypesId());
                loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedExpander.shuffleMode = getShuffleMode();
                loadedExpander.repeatMode = getRepeatMode();
                loadedExpander.activityClassName = getClass().getName();
                playlist = loadedExpander.build();

                refreshAdapter();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // On a fresh start with the manager busy the flags are worked out from the
                // resources; after recreation the saved values above are kept.
                needRefreshAction = Playlist.isExpandable(this, getTrackTypesId(), getTrackFilesId());
                playlistExpandable = needRefreshAction;
            }

            // Progress is shown when the running manager job is an expansion.
            if (isManagerExpanding())
                showRefreshProgress();
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ads.
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);

        AdLoader.loadAds(this, layout);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
            displayRotation = display.getRotation();

        applyThemeColors(-1);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            // Built once by the managed-dialog system; the inflated view is kept in trackInfoView
            // so updateTrackInfoViews and onSaveInstanceState can reach its children.
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    // User clicked OK button.
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton)
                    {
                        // OK and cancel both clear showingTrackInfo, so the next save records the
                        // dialog as closed.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    // User cancelled the dialog.
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();

                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);

                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    // Abort track info.
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog interrupts the running fetch and forgets
                        // its item; with no task running the dialog is just cancelled.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem shareMenuItem = null;

        // When share is shown it is pinned to the action bar with its icon; otherwise the item is
        // removed.
        if (showShareAction)
        {
            shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is captured here, and pending progress is shown now that the item
        // exists.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
                showRefreshProgress();
        } else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
    	
    	// A running fetch is cancelled with interruption, and the item and service references are
    	// dropped.
    	if (trackInfoTask != null)
    	{
    		trackInfoTask.cancel(true);
    		trackInfoTask = null;
    	}
    	
    	pendingTrackItem = null;
    	audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {

            case R.id.share:
            {
                String listeningTo = "";

                // With a prepared service the text comes from its now-playing text, unless that
                // equals the no_track string, and a remote current item adds its source. Otherwise
                // the playlist's current item is described by buildListeningText.
                if ((audioService != null) && audioService.isPrepared())
                {
                    String text = audioService.getNowPlayingText();                    // Get just the track title.

                    if ((text != null) && (text.length() > 0) && (!text.equals(getString(R.string.no_track))))
                    {
                        listeningTo = getString(R.string.listening_to, text);
                    }

                    AudioItem trackItem = audioService.getCurrentItem();

                    if ((trackItem != null) && trackItem.isRemote())
                    {
                        if (listeningTo.length() > 0)
                            listeningTo += " ";

                        listeningTo += trackItem.source;
                    }
                } else {
                    // Use the current item of the playlist.
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    {
                        listeningTo = buildListeningText(playlist.getCurrentItem());
                    }
                }

                // When nothing was found the activity label is used in the listening_to format.
                if (listeningTo.length() == 0)
                {
                    listeningTo = getString(R.string.listening_to, ActivityUtils.getActivityLabel(this, themeId));
                }

                // Send the Share intent.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);

                startActivity(intent);

                handled = true;
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            }

            // savePlaybackState runs before the expansion so refreshAdapter can scroll back to the
            // same row when the new list arrives.
            case R.id.refresh:
            {
                // Save the list position and track state.
                savePlaybackState();

                expandPlaylist();
                String eventName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            // The shuffle submenu items leave handled false, so the superclass also sees them; the
            // repeat items count as handled only when a playlist exists.
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
            }

            // This item always answers with a no_current_track toast.
            case R.id.goto_current_track:
            {
                handled = true;

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                break;
            }
        }

        return (handled || super.onOptionsItemSelected(item));
    }

    @Override
    protected void onPause()
    {
        // Saving on every pause keeps the list position and track state current even if the
        // activity is ended afterward.
        super.onPause();

        // Save state.
        savePlaybackState();

        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // DIALOG_TRACK_INFO only refills its views. DIALOG_GETTING_TRACK_INFO starts the fetch:
        // live tracks read stream metadata, assets are opened from the app's assets, and other
        // tracks are read from their source.
        if (id == DIALOG_TRACK_INFO)
        {
            updateTrackInfoViews();
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            // With no pending item, for example after a recreation with no fetch under way, the
            // progress dialog is just removed.
            final AudioItem trackItem = pendingTrackItem;

            if (trackItem != null)
            {
                if (trackItem.trackType.isLiveStream())
                {
                    // A live uri equal to the last value the metadata listener kept as bad is not
                    // fetched again, and the info is shown without stream data.
                    if (hasChangedHtml(trackItem.source))
                    {
                        pendingTrackItem = trackItem;
                        MetadataFetchTask metadataTask = new MetadataFetchTask(newMetadataListener(trackItem));
                        trackInfoTask = metadataTask;

                        metadataTask.execute(trackItem.source);
                    }
                    else
                    {
                        // Show the track info without stream metadata.
                        if (handler != null)
                            handler.post(newShowTrackInfoTask(trackItem));
                    }
                }
                else
                {
                    pendingTrackItem = trackItem;

                    InfoCallback callback = newInfoCallback(trackItem);

                    // Get track info using a local or network resource.
                    if (trackItem.isAsset())
                    {
                        TrackInfoTask assetTask = new TrackInfoTask(callback);
                        trackInfoTask = assetTask;

                        try
                        {
                            String uri = trackItem.source;
                            String assetFolder = playlist.assetFolder;

                            // The asset folder prefixes the source when set. For example, folder
                            // music and source a.mp3 open music/a.mp3; a null or empty folder
                            // opens a.mp3.
                            String assetPath = ((assetFolder == null) || ("".equals(assetFolder)) ? uri : assetFolder + "/" + uri);
                            AssetFileDescriptor afd = getAssets().openFd(assetPath);

                            assetTask.execute(afd);
                        }
                        catch (IOException x)
                        {
                            // When the asset can't be opened, the progress dialog closes and a toast
                            // tells so.
                            x.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null)
                            {
                                handler.post(newUnableToGetInfoTask());
                            }
                        }
                    }
                    else
                    {
                        TrackInfoTask streamTask = new TrackInfoTask(callback);
                        trackInfoTask = streamTask;

                        streamTask.execute(trackItem.source);
                    }
                }
            }
            else
            {
                // Removal is posted so it runs after showDialog has finished preparing the dialog.
                if (handler != null)
                {
                    handler.post
                    (
                        new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    );
                }
            }
        }
    }

    /**
     * Fills the track info dialog from the track info values. Does nothing until the dialog is
     * created and showing.
     */
    void updateTrackInfoViews()
    {
            // Each section's heading, divider and text share one visibility: shown when its value
            // is non-empty, gone otherwise; the title instead falls back to track_has_no_title.
            if ((showingTrackInfo) && (trackInfoView != null))
            {
                TextView text;

                text = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (text != null)
                {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                    {
                        text.setText(trackInfoTitle);
                    }
                    else
                    {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }

                View label = trackInfoView.findViewById(R.id.artist_heading);
                View divider = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (label != null)
                        label.setVisibility(View.VISIBLE);

                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);

                    if (text != null)
                    {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null)
                        label.setVisibility(View.GONE);

                    if (divider != null)
                        divider.setVisibility(View.GONE);

                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                label = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                text = (TextView)trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (label != null)
                        label.setVisibility(View.VISIBLE);

                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);

                    if (text != null)
                    {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null)
                        label.setVisibility(View.GONE);

                    if (divider != null)
                        divider.setVisibility(View.GONE);

                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                label = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                text = (TextView)trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (label != null)
                        label.setVisibility(View.VISIBLE);

                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);

                    if (text != null)
                    {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null)
                        label.setVisibility(View.GONE);

                    if (divider != null)
                        divider.setVisibility(View.GONE);

                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                label = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (label != null)
                        label.setVisibility(View.VISIBLE);

                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);

                    if (text != null)
                    {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null)
                        label.setVisibility(View.GONE);

                    if (divider != null)
                        divider.setVisibility(View.GONE);

                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                label = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                text = (TextView)trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (label != null)
                        label.setVisibility(View.VISIBLE);

                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);

                    if (text != null)
                    {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // Scroll the text view.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            // Posted so the scroll happens after the new text is laid out,
                            // restoring trackInfoScrollY after recreation or 0 for a new fetch.
                            scrollView.post
                            (
                                new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                }
                            );
                        }
                    }
                } else {
                    if (label != null)
                        label.setVisibility(View.GONE);

                    if (divider != null)
                        divider.setVisibility(View.GONE);

                    if (text != null)
                        text.setVisibility(View.GONE);
                }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The submenu checks are redone before every show, from the saved modes.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenuItem != null)
        {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();

            if (shuffleSubMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = ((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem item = shuffleSubMenu.findItem(id);

                if (item != null)
                    item.setChecked(true);
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatMenuItem != null)
        {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();

            if (repeatSubMenu != null)
            {
                int id;
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Any mode other than ONE_TRACK or ALL_TRACKS checks the off item.
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                MenuItem item = repeatSubMenu.findItem(id);

                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the result of a request for permission to set the Ringtone, Notification Sound or Alarm Sound.
     *
     * @param requestCode Match to RINGTONE_ITEM_ID, NOTIFICATION_SOUND_ITEM_ID or ALARM_SOUND_ITEM_ID.
     * @param permissions String array of the permissions to be granted - WRITE_EXTERNAL_STORAGE
     * @param grantResults Array of int results - PERMISSION_GRANTED or PERMISSION_DENIED
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Each granted result runs the sound action for pendingItemId; an empty grantResults
        // array, as with an interrupted request, counts as denied.
        switch (requestCode)
        {
            case RINGTONE_ITEM_ID:
            {
                // If request granted, do the ringtone set operation.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case NOTIFICATION_SOUND_ITEM_ID:
            {
                // If request granted, do the notification sound set operation.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case ALARM_SOUND_ITEM_ID:
            {
                // If request granted, do the alarm sound set operation.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending pair is cleared after every result, including codes passed to the
        // superclass.
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * Expands or reloads the playlist, depending on its status in the PlaylistManager.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only manager-handled lists are refreshed on restart: EXPANDED expands again, SAVED
        // reloads a file up to one day old, and any other status leaves the list as it is.
        if (playlistExpandable)
        {
            AdLoader.onActivityRestart();

            PlaylistStatus status = readManagerStatus();

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(1000 * 60 * 60 * 24);        // Saved list may be 1 day old.
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves state between display orientations.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // If getting metadata, save this track item.
        if (pendingTrackItem != null)
        {
            // Saved only while a fetch is pending; onCreate then reads an absent value as null.
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        // The key spelling must match the one onCreate reads.
        outState.putString("LastBad7Html", lastBadHtml);

        // Save flag for if the dialog is showing.
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // If showing track info, save the scroller position.
        if ((showingTrackInfo) && (trackInfoView != null))
        {
            // The scroll is captured only while the dialog shows; otherwise the key is absent and
            // onCreate reads 0.
            View scroller = trackInfoView.findViewById(R.id.scrollview);

            if (scroller != null)
            {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Save the track info texts.
        outState.putString("TrackInfoTitle", trackInfoTitle);           // Title part of track info dialog text.
        outState.putString("TrackInfoAlbum", trackInfoAlbum);           // Album part of track info dialog text.
        outState.putString("TrackInfoArtist", trackInfoArtist);         // Artist part of track info dialog text.
        outState.putString("TrackInfoYear", trackInfoYear);             // Year part of track info dialog text.
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);   // Shoutcast part of track info dialog text.
        outState.putString("TrackInfoDescription", trackInfoDescription);         // Description part of track info dialog text.

        // Save refresh progress state.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

        // Save state of refresh menu item.
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Update the default play mode.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Start and bind the audio service.
        if ((!serviceBound) && (!serviceBinding))
        {
            // Binding uses the START action with BIND_AUTO_CREATE; onServiceConnected continues
            // the setup once the connection arrives.
            serviceBinding = true;
            Intent intent = new Intent("com.velvibex.mitre.argentina.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.velvibex.mitre.argentina.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }

        // Register receivers.
        if (audioServiceReceiver == null)
        {
            // Each receiver is created and registered only while its field is null, and onStop
            // unregisters and clears it, so each start and stop pair registers it once.
            IntentFilter filter = new IntentFilter("com.velvibex.mitre.argentina.broadcast.STATE_CHANGED");

            filter.addAction("com.velvibex.mitre.argentina.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.velvibex.mitre.argentina.broadcast.POSITION_CHANGED");
            filter.addAction("com.velvibex.mitre.argentina.broadcast.TRACK_CHANGED");
            filter.addAction("com.velvibex.mitre.argentina.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.velvibex.mitre.argentina.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.velvibex.mitre.argentina.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            // Broadcast names come from getPlaylistManagerPrefix, the same prefix used for the
            // intents sent to the manager.
            IntentFilter playlistFilter = new IntentFilter(getPlaylistManagerPrefix() + "broadcast.PLAYLIST_LOADED");

            playlistFilter.addAction(getPlaylistManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction(getPlaylistManagerPrefix() + "broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction(getPlaylistManagerPrefix() + "broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction(getPlaylistManagerPrefix() + "broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, playlistFilter);
        }

        // Runs before the binding completes, so it uses whatever audioService reference is still
        // held; onServiceConnected refreshes the controls again.
        updateSeekBarAndTime();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Save the playlist, if it's expandable and not being saved or expanded.
        if (playlistExpandable && (!isManagerSavingOrExpanding()))
        {
            // A save is skipped while the manager is saving or expanding, so a second job is not
            // started.
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind the service.
        if (serviceBound)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // The next onServiceConnected starts the blink again for a paused track.
        if (blinkTask != null)
        {
            blinkTask.stop();
        }

        // Unregister receivers.
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so the next start looks the views up again and reloads the title.
        trackTitleView = null;
        seekBar = null;

        // Clean up the refresh progress.
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int skinColor)
    {
        // -1 means no toolbar color; applyThemeColors still runs with the skin color.
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

            if (layout != null)
            layout.setBackgroundColor(this.toolbarColor);
        }

        applyThemeColors(skinColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    // Per-screen values: Audio205073 overrides them with its own.

    protected int getTitleId()
    {
        return R.string.Audio205078_activity_title;
    }

    protected int getTrackFilesId()
    {
        return R.array.Audio205078_track_files;
    }

    protected int getTrackTitlesId()
    {
        return R.array.Audio205078_track_titles;
    }

    protected int getTrackDescriptionsId()
    {
        return R.array.Audio205078_track_descriptions;
    }

    protected int getTrackTypesId()
    {
        return R.array.Audio205078_track_types;
    }

    protected int getRowLayoutId()
    {
        return R.layout.audio_list_row_audio205078;
    }

    protected String getPlaylistId()
    {
        return "Audio205078/playlist_680964_580972_205078";
    }

    protected String getPlaylistFileName()
    {
        return "Audio205078_playlist.json";
    }

    protected String getCacheFileName()
    {
        return "Audio205078_cache.dat";
    }

    protected Class<?> getPlaylistManagerClass()
    {
        return Audio205078_PlaylistManager.class;
    }

    /**
     * The start of the playlist manager's action and broadcast names.
     */
    protected String getPlaylistManagerPrefix()
    {
        // Action and broadcast names are this prefix plus a suffix such as "action.LOAD" or
        // "broadcast.PLAYLIST_LOADED"; the sent intents and the receiver filters both build on it.
        return "com.velvibex.mitre.argentina.Audio205078.PlaylistManager.";
    }

    protected Playlist getManagerPlaylist()
    {
        // The activity and the manager exchange the playlist through these static calls on the
        // manager class rather than through intent extras.
        return Audio205078_PlaylistManager.getCurrentPlaylist();
    }

    protected void setManagerPlaylist(Playlist playlist)
    {
        Audio205078_PlaylistManager.setCurrentPlaylist(playlist);
    }

    protected PlaylistStatus readManagerStatus()
    {
        return Audio205078_PlaylistManager.readStatus(this);
    }

    protected boolean isManagerExpanding()
    {
        return Audio205078_PlaylistManager.isExpanding(this);
    }

    protected boolean isManagerLoadingOrExpanding()
    {
        return Audio205078_PlaylistManager.isLoadingOrExpanding(this);
    }

    protected boolean isManagerSavingOrExpanding()
    {
        return Audio205078_PlaylistManager.isSavingOrExpanding(this);
    }

    protected MetadataFetchTask.StatusListener newMetadataListener(AudioItem item)
    {
        // Factories for the track-info callbacks; each gets this activity and, where given, the
        // track.
        return new Audio205078_MetadataListener(this, item);
    }

    protected InfoCallback newInfoCallback(AudioItem item)
    {
        return new Audio205078_InfoCallback(this, item);
    }

    protected Runnable newShowTrackInfoTask(AudioItem item)
    {
        return new Audio205078_ShowTrackInfoTask(this, item);
    }

    protected Runnable newUnableToGetInfoTask()
    {
        return new Audio205078_UnableToGetInfoTask(this);
    }

    /**
     * Receives messages when the ringtone is set.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Both actions are matched but neither changes the UI here.
            if ("com.velvibex.mitre.argentina.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.velvibex.mitre.argentina.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Updates the Audio UI using broadcasts sent from AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service holds this screen's playlist, so another
            // screen's playback does not change these controls.
            if (isPlayingThisPlaylist())
            {
                if ("com.velvibex.mitre.argentina.broadcast.STATE_CHANGED".equals(action))
                {
                    String state = intent.getStringExtra("com.velvibex.mitre.argentina.extra.STATE");
                    intent.getIntExtra("com.velvibex.mitre.argentina.extra.PLAYER_TYPE", 0);

                    // valueOf throws if the STATE extra is absent or not a PlaybackState name.
                    switch (AudioService.PlaybackState.valueOf(state))
                    {
                        case Preparing:
                        {
                            if (audioService != null)
                                setTrackTitleText(audioService.getNowPlayingText());

                            updatePlayPauseButtons(true);

                            // Stop blinking the minutes:seconds display.
                            if ((blinkTask != null) && (timeCurrentView != null))
                            {
                                blinkTask.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null)
                                seekBar.setProgress(0);

                            setTimeCurrentText("0:00");

                            break;
                        }

                        case Playing:
                        {
                            updateSeekBarAndTime();

                            updatePlayPauseButtons(true);

                            if ((blinkTask != null) && (timeCurrentView != null))
                            {
                                blinkTask.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            break;
                        }

                        case Stopped:
                        {
                            // The seek bar may have been cleared in onStop, so it is looked up
                            // again for the reset.
                            if (seekBar == null)
                                seekBar = (SeekBar)findViewById(R.id.seekbar);

                            if (seekBar != null)
                                seekBar.setProgress(0);

                            setTimeCurrentText("0:00");

                            updatePlayPauseButtons(false);

                            if ((blinkTask != null) && (timeCurrentView != null))
                            {
                                blinkTask.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            // Clear the title unless it is the "no track" text.
                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                                setTrackTitleText("");

                            break;
                        }

                        case Paused:
                        {
                            // Paused starts the blink; Preparing, Playing and Stopped stop it and
                            // force the time visible.
                            updatePlayPauseButtons(false);

                            // Blink the minutes:seconds display while paused.
                            if (blinkTask != null)
                                blinkTask.start();

                            break;
                        }
                    }

                    // Update list view.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    // The list redraws after every state change so rows pick up the new state.
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.velvibex.mitre.argentina.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        int position = intent.getIntExtra("com.velvibex.mitre.argentina.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(position);
                        setTimeCurrentText(TimeFormatter.formatTime(position));
                    }
                }
                else if ("com.velvibex.mitre.argentina.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String status = intent.getStringExtra("com.velvibex.mitre.argentina.extra.NOW_PLAYING_TEXT");

                    // An empty text becomes no_track. A non-empty text is blanked while the
                    // service is stopped and the current title is not no_track, matching the
                    // Stopped handler.
                    if ((status == null) || (status.length() == 0))
                    status = getString(R.string.no_track);
                    else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                        status = "";

                    setTrackTitleText(status);
                }
                else if ("com.velvibex.mitre.argentina.broadcast.TRACK_CHANGED".equals(action))
                {
                    // Nothing to do for track changes.
                }
                else if ("com.velvibex.mitre.argentina.broadcast.ERROR".equals(action))
                {
                    String message = intent.getStringExtra("com.velvibex.mitre.argentina.extra.ERROR_MESSAGE");

                    if (message != null)
                        setTrackTitleText(message);
                }
            }
        }
    }

    /**
     * Receives PlaylistManager broadcasts about loading, expanding and saving the playlist,
     * and shows the resulting playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Computed before playlist is replaced, so it compares the service's list with the
            // previous local list: true when the service has no list or the same one.
            boolean canHandOver = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist))));
            Playlist.RepeatMode repeatMode = null;
            Playlist.ShuffleMode shuffleMode = null;
            Playlist currentPlaylist = null;

            if ((getPlaylistManagerPrefix() + "broadcast.PLAYLIST_LOADED").equals(action))
            {
                // The saved modes override whatever modes the manager's list carries.
                repeatMode = Audio205078.this.getRepeatMode();        // Save and update repeat mode.
                shuffleMode = Audio205078.this.getShuffleMode();      // Save and update shuffle mode.
                currentPlaylist = getManagerPlaylist();

                if (currentPlaylist != null)
                {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Refresh and save the list.
                    syncPlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    // Handed over only if the service had no list or the previous one, so another
                    // screen's playback is not replaced.
                    if (canHandOver)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBarAndTime();

                    // A paused service on this list starts the blink, as onServiceConnected does.
                    if ((audioService != null) && (isPlayingThisPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)))             // Indicate current state.
                    {
                        if (blinkTask != null)
                            blinkTask.start();
                    }
                }
            }
            else if ((getPlaylistManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action))
            {
                // With nothing to load, the list is built by expanding.
                expandPlaylist();
            }
            else if ((getPlaylistManagerPrefix() + "broadcast.PLAYLIST_EXPANDED").equals(action))
            {
                repeatMode = Audio205078.this.getRepeatMode();        // Save and update repeat mode.
                shuffleMode = Audio205078.this.getShuffleMode();      // Save and update shuffle mode.
                currentPlaylist = getManagerPlaylist();

                if (currentPlaylist != null)
                {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);
                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // As with LOADED, but the list is not saved here because expandPlaylist asked
                    // the manager to save after expanding; the refresh progress is hidden
                    // afterward.
                    if (canHandOver)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshProgress();
            }
            else if ((getPlaylistManagerPrefix() + "broadcast.PLAYLIST_SAVED").equals(action))
            {
                // Do nothing.
            }
            else if ((getPlaylistManagerPrefix() + "broadcast.ERROR").equals(action))
            {
                String status = intent.getStringExtra("com.velvibex.mitre.argentina.PlaylistManager.extra.STATUS");

                if (status != null)
                {
                    // valueOf throws on an unknown status; only ERROR_EXPANDING has a handler,
                    // which hides the refresh progress.
                    PlaylistStatus st = PlaylistStatus.valueOf(status);

                    switch (st)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshProgress();
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Runs cache checks off the main thread and redraws the list on the main thread when anything
     * changed; it reads the playlist and both services through activity.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
    {
        Audio205078 activity;

        @Override
        protected final void onCancelled()
        {
            // Do nothing.
        }

        /**
         * Brings the cache states of the playlist's items in line with the files and the player.
         *
         * @return True if any cache state changed.
         */
        @Override
        protected final Boolean doInBackground(Object... params)
        {
            boolean madeChange = false;

            if ((activity.playlist != null) && (activity.cacheService != null))
            {
                // When storage is not readable, checkFileSystem is false and every item marked
                // downloaded is reset, since its file cannot be confirmed; precaching needs
                // writable storage.
                boolean checkFileSystem = CachePolicy.isStorageReadable();
                boolean precacheNext = CachePolicy.isStorageWritable();

                if (activity.audioService != null)
                {
                    boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, playingItem is AudioItem.empty(),
                    // so isSameItem matches no row.
                    AudioItem playingItem = (isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int n = activity.playlist.size();

                    // The loop tests isCancelled before each item so the cancel in onStop ends it
                    // early.
                    for (int i = 0; (i < n) && (!isCancelled()); ++i)
                    {
                        AudioItem currentItem = activity.playlist.getItem(i);

                        if (currentItem != null)
                        {
                            String uriString = currentItem.source;
                            boolean isPlayingCurrentItem = currentItem.isSameItem(playingItem);

                            if (activity.cacheService.contains(uriString))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uriString);

                                // A done item is no longer done if its file can't be found.
                                if (cacheItem.downloaded && !(checkFileSystem && activity.cachedFileExists(uriString)))
                                {
                                    activity.cacheService.setDownloaded(uriString, false);
                                    madeChange = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // A QUEUED item starts downloading when storage is writable and
                                // the track is downloadable and not live.
                                if (precacheNext && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if ((currentItem.isDownloadable()) && (!currentItem.trackType.isLiveStream()))
                                    {
                                        activity.cacheService.download(currentItem.source, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                {
                                    // An item still marked PLAYING or STREAMING that the service
                                    // is not playing is set to STOPPED.
                                    if ((!isPlayingThisPlaylist) || (!isPlayingCurrentItem))
                                    {
                                        activity.cacheService.setState(uriString, CacheItem.CacheState.STOPPED);
                                        madeChange = true;
                                    }
                                }
                            }

                            // If this is the playing item, make sure the cache knows its state.
                            if ((isPlayingThisPlaylist) && (isPlayingCurrentItem))
                            {
                                // The playing item's cache state follows the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused, unchanged otherwise;
                                // each write counts as a change even when the state was already
                                // the same.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setState(uriString, CacheItem.CacheState.STREAMING);
                                        madeChange = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setState(uriString, CacheItem.CacheState.PLAYING);
                                        madeChange = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setState(uriString, CacheItem.CacheState.PAUSED);
                                    madeChange = true;
                                }
                            }
                        }
                    }
                } else {
                    // The service is not bound. Only check the done items.
                    int n = activity.playlist.size();

                    for (int i = 0; (i < n) && (!isCancelled()); ++i)
                    {
                        AudioItem currentItem = activity.playlist.getItem(i);

                        if (currentItem != null)
                        {
                            String uriString = currentItem.source;

                            // The same downloaded check as above, applied to each item.
                            if (activity.cacheService.contains(uriString) && activity.cacheService.getItem(uriString).downloaded
                                    && !(checkFileSystem && activity.cachedFileExists(uriString)))
                            {
                                activity.cacheService.setDownloaded(uriString, false);
                                madeChange = true;
                            }
                        }
                    }
                }
            }
            
            return new Boolean(madeChange);
        }

        @Override
        protected final void onPostExecute(Boolean result)
        {
            // A cancelled task leaves the list untouched.
            if (! isCancelled())
            {
                if ((result) && (activity.recyclerView != null))
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
