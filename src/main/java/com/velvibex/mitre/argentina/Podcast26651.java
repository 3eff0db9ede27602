package com.velvibex.mitre.argentina;

import android.Manifest;
import android.annotation.TargetApi;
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
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velvibex.mitre.argentina.AudioService.PlaybackState;
import com.velvibex.mitre.argentina.CacheItem.CacheState;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Audio track list.
 */
public class Podcast26651 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.PlaylistChangeListener, PlaylistAdapter.CacheChangeListener
{
    // playlist
    private Playlist playlist;
    
    // audio cache index
    private CacheIndex cacheIndex;
    
    // views
    private SeekBar seekBar;
    /**
     * Both text views are looked up lazily on first use by setTimeCurrentText and setStatusText;
     * trackTitleView is set back to null in playTrack and onStop, so the next status update finds
     * the view again in whatever layout is current.
     */
    private TextView timeCurrentView;
    private TextView trackTitleView;
    
    // status text
    private String statusText;
    
    // track info dialog
    private View trackInfoView;
    /**
     * One ThemeHelper shared by every instance of this screen; isParentReachable asks it whether
     * the "material" theme is available, which decides whether parent navigation is offered.
     */
    private static AndromoActivity.ThemeHelper parentReachabilityHelper = new AndromoActivity.ThemeHelper();
    /**
     * Vertical scroll offset of the track info dialog; onSaveInstanceState reads it from the
     * scroll view while the dialog shows, and onPrepareDialog reapplies it with a posted scrollTo,
     * while fresh info resets it to 0 so a new dialog opens at the top.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track info dialog; all six go into the saved instance state so the dialog
     * can be redrawn after a rotation without loading the track info again.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Track whose info is being loaded: set from the context menu before DIALOG_PROGRESS is shown,
     * parceled into the saved state so a rotation restarts the load, and cleared by
     * cancelMetadataTask, by cancelling the progress dialog and in onDestroy.
     */
    AudioItem pendingTrack;
    /**
     * Running info task, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it; cancelMetadataTask drops it once results arrive.
     */
    InfoLoadTask trackInfoTask;
    /**
     * Source of the last live stream whose metadata came back null; isNewBadHtml compares against
     * it so the same stream is not fetched again, and it is carried across rotations in the saved
     * state. Being volatile, a write made on one thread is seen by reads on another.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable reports, from the track types and files arrays, that the
     * list must be built by the manager service; it selects load-or-expand over the static build
     * in onCreate and gates the manager work in onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshList or playback service connection starts track 0; onCreate sets
     * it false and both consumers clear it after use.
     */
    private boolean pendingRefresh;
    /**
     * Set true by onRetainCustomNonConfigurationInstance and reset to false by onPause.
     */
    private boolean retainingConfig;
    /**
     * Whether the options menu keeps its refresh item; it follows playlistExpandable and is saved
     * across rotations so the menu looks the same after recreation.
     */
    private boolean refreshNeeded;
    
    // list view
    protected RecyclerView recyclerView;
    /**
     * Set once in onCreate; saveListPosition reads the first fully visible row from it and
     * refreshList scrolls it back to the saved index.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Last toolbar swatch color delivered by onToolbarSwatchReady; a value of -1 leaves the
     * previous color in place.
     */
    private int toolbarColor;
    
    // refresh menu item
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made while refreshMenuItem was still null; onCreateOptionsMenu
     * shows the spinner once the item exists, and the flag is also saved across rotations.
     */
    private boolean startProgressPending;
    
    // receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver is non-null only between its registration in onStart and its unregistration in
     * onStop, so the null checks in onStart keep one from being registered twice.
     */
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    
    // audio service
    private boolean audioServiceBindRequested;
    /**
     * bindRequested is set when bindService is called and bound when onServiceConnected runs;
     * onStop unbinds if either one is set and clears both, so a bind still in flight is also
     * released and the next onStart binds again.
     */
    private boolean audioServiceBound;
    /**
     * Service instance taken from the binder in onServiceConnected; it stays null until the first
     * connection, is not cleared by onServiceDisconnected, and is set to null in onDestroy, which
     * is why nearly every use is guarded by a null check.
     */
    private AudioService audioService;
    
    // audio cache service
    private AudioCacheService audioCacheService;
    /**
     * Cleanup task most recently started by startCacheCleanup; onStop cancels this one and drops
     * the reference.
     */
    private CacheCleanupTask cacheCleanupTask;
    
    // theme (used by share intent)
    int themeIndex = -1;
    
    // used by write permission methods
    private int pendingType = -1;
    /**
     * pendingType (1 ringtone, 2 notification, 3 alarm) and the playlist index wait here while a
     * permission dialog or the system settings screen is open; -1 in either means no request is
     * pending, and pendingType also doubles as the request code passed to requestPermissions.
     */
    private int pendingItemId = -1;
    
    // track player mode
    private PlayerType playerType = PlayerType.STREAM;
    
    // shared preferences keys
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    
    // toasts
    private Toast toast = null;
    
    /**
     * Request code for the system write-settings screen; onActivityResult matches it, and it stays
     * apart from the permission request codes 1 to 3.
     */
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;
    
    // dialog ids
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the managed dialogs created in onCreateDialog and refilled in onPrepareDialog each
     * time showDialog is called.
     */
    static final int DIALOG_PROGRESS = 3;
    
    // track info dialog state
    boolean showingTrackInfo;
    
    
    private int savedScrollA = -536870913;
    private int savedScrollB = -536870913;
    
    // service bindings
    private boolean cacheBound = false;
    /**
     * Same bound/requested pair as for the playback service, applied to the cache service
     * connection in onStart and onStop.
     */
    private boolean cacheBindRequested = false;
    
    // optional features
    private boolean ringtoneEnabled  = false;
    /**
     * onContextItemSelected acts on groups 1, 2 and 3 only when ringtoneEnabled,
     * notificationEnabled and alarmEnabled are true; shareEnabled controls the context menu share
     * item and shareMenuEnabled the toolbar share item.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Static, so it holds the same value for every instance of this screen;
     * onCreateItemContextMenu offers download items only while it is true.
     */
    private static boolean downloadEnabled = true;
    
    // used to flash the current time text view
    private boolean blinkVisible = false;
    
    // blink timer
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Each tick flips the time text between visible and invisible; blinkVisible holds the
            // visibility that the next tick will apply, so two ticks give one full blink.
            if (timeCurrentView != null)
            {
                if (blinkVisible) timeCurrentView.setVisibility(View.VISIBLE);
                else timeCurrentView.setVisibility(View.INVISIBLE);
        
                blinkVisible = !blinkVisible;
            }
        }
    });
    
    // posts work to the main thread
    private final Handler handler = new Handler();
    
    // handles music progress updates
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Needs both the service and the seek bar; onStop sets seekBar to null, which ends
            // this loop at its next run.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    
                    // A position of -1 means the service has none: the bar is still set to -1 and
                    // the text shows 0:00 instead of a formatted time.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeCurrentText(TimeFormatter.formatTime(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeCurrentText("0:00");
                    }
                    
                    // Re-posts itself one second later only while the service is playing, so a
                    // pause or stop ends the loop until something posts the runnable again.
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };
    
    
    //---------------------------------------------------------------------------------------------
    // HELPER METHODS
    
    // sets the status text line
    private void setStatusText(String text)
    {
        // statusText is kept in the field so onSaveInstanceState can save it and onCreate can put
        // the same line back after a rotation.
        statusText = text;
        if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(text);
    }
    
    
    // sets the current time text
    private void setTimeCurrentText(String text)
    {
        // Finds the view on first use; if the layout has no time_current view the text is silently
        // dropped.
        if (timeCurrentView == null) timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null) timeCurrentView.setText(text);
    }
    
    
    // returns text with current track and release info suitable to use in an outgoing text message
    private String buildListeningToText(final AudioItem track)
    {
        // Builds "title (artist, album, date) source" and formats it into R.string.listening_to;
        // e.g. title "Ep 1", artist "Ann", album "Live" and no year give "Ep 1 (Ann, Live) "
        // followed by the source. Without a title the source is used alone, and with neither, an
        // empty string is formatted into the template.
        String trackWithArtist = "";
        
        if (track != null)
        {
            String trackTitle = track.title;
            
            // A missing or empty title drops to the else branch, where no artist, album or year is
            // used at all.
            if (trackTitle != null && trackTitle.length() > 0)
            {
                final String artist = track.artist;
                final String album = track.album;
                final String year = track.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                
                // The parentheses are added only when at least one detail exists, and the comma
                // separators depend on which details came before.
                if (hasArtist || hasAlbum || hasYear)
                {
                    trackTitle += " (";
                    if (hasArtist)
                    {
                        trackTitle += artist;
                        if (hasAlbum) trackTitle += ", " + album;
                        if (hasYear)
                        {
                            // The year text is parsed by DateParser and shown as an abbreviated
                            // date through DateUtils, in the device's date format rather than as
                            // the raw string.
                            final Date date = DateParser.parse(year);
                            trackTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasAlbum)
                    {
                        trackTitle += album;
                        if (hasYear)
                        {
                            final Date date = DateParser.parse(year);
                            trackTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasYear)
                    {
                        final Date date = DateParser.parse(year);
                        trackTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    trackTitle += ")";
                }
                // trackTitle is never empty at this point, so a space always separates it from the
                // appended source.
                if (trackTitle.length() > 0) trackTitle += " ";
                trackWithArtist = trackTitle + track.source;
            }
            else
            {
                final String source = track.source;
                
                if (source != null && source.length() > 0)
                {
                    trackWithArtist = track.source;
                }
            }
        }
        // The caller's fallback applies only when this string is empty, which depends on the
        // listening_to template text.
        return getString(R.string.listening_to, trackWithArtist);
    }
    
    
    // check version and permission for a write settings action
    private void handleWriteStorageRequest(final int type, final int itemId)
    {
        // The type and index are stored first so the rationale dialog, onRequestPermissionsResult
        // and the later retry can all find the request that started this.
        pendingType = type;
        pendingItemId = itemId;
        // On versions before Android 6.0 the permission is granted at install, so this check
        // passes and the action runs at once.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingType becomes the request code, so
                                        // onRequestPermissionsResult sees 1, 2 or 3 and picks the
                                        // ringtone type from it.
                                        ActivityCompat.requestPermissions(Podcast26651.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                        break;
                                
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel, or any other button, abandons the request so a
                                        // later permission result doesn't act on stale values.
                                        pendingType = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                // Back or a touch outside the dialog abandons the request the same
                                // way as the Cancel button.
                                pendingType = -1;
                                pendingItemId = -1;
                            }
                        });
            }
            else
            {
                // No rationale needed: ask directly, again using the type as the request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else
        {
            // Permission already held: the type maps to RingtoneManager's ringtone, notification
            // or alarm constant, and any other type does nothing.
            switch (type)
            {
                case 1:
                    setAsRingtoneOfType(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
    
                case 2:
                    setAsRingtoneOfType(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
    
                case 3:
                    setAsRingtoneOfType(itemId, RingtoneManager.TYPE_ALARM);
                    break;
    
                default:
                    break;
            }
            // The request is finished, so the pending values go back to -1.
            pendingType = -1;
            pendingItemId = -1;
        }
    }
    
    
    // request Write Settings special permission from user
    private void requestWriteSettings(final int type, final int itemId)
    {
        // The values wait in the fields because the system settings screen is a separate activity;
        // onActivityResult retries handleWriteStorageRequest with them if writing became possible.
        pendingType = type;
        pendingItemId = itemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // ACTION_MANAGE_WRITE_SETTINGS opens the system page where the
                                // user lets this app change system settings, which setting a
                                // ringtone needs from Android 6.0 on.
                                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings page open for this app
                                // instead of listing all apps.
                                intent.setData(Uri.parse("package:com.velvibex.mitre.argentina"));
                                // The result arrives in onActivityResult under
                                // REQUEST_MANAGE_WRITE_SETTINGS, where canWriteSettings is checked
                                // again.
                                startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
                                break;
            
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingType = -1;
                        pendingItemId = -1;
                    }
                });
    }
    
    
    // returns true if settings may be written (always on versions before Android 6.0)
    @TargetApi(Build.VERSION_CODES.M)
    private boolean canWriteSettings()
    {
        // TargetApi marks that Settings.System.canWrite exists only from API 23; the version test
        // runs first and short-circuits, so it is never called on older versions.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }
    
    
    // returns true if this playlist is loaded on the playback service
    private boolean isPlayingThisPlaylist()
    {
        // Compares by isSamePlaylist rather than by reference, so a reloaded copy of this list
        // still counts; AudioServiceReceiver uses it to ignore broadcasts about another screen's
        // playback.
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
    
    // save list position and playback state
    private void saveListPosition()
    {
        // Writes into the activity's private preferences; refreshList reads listIndex back to
        // scroll to the same row when the list is rebuilt.
        if (layoutManager != null)
        {
            // First row that is fully on screen, so a partly scrolled top row doesn't become the
            // restore point.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, as with an empty list or no fully visible row, is stored as 0, the top
            // of the list.
            if (index == RecyclerView.NO_POSITION) index = 0;
    
            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                final SharedPreferences.Editor editor = preferences.edit();
        
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        // The playback state is stored by enum name and the current track by
                        // index, each only when a playlist exists.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // can be killed after onPause.
                    editor.commit();
                }
            }
        }
    }
    
    
    /**
     * Asks the manager service to load this screen's saved JSON playlist, e.g.
     * "Podcast26651_playlist.json"; the answer arrives in PlaylistManagerReceiver as
     * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to expandPlaylist. The screen name
     * in the action keeps several podcast screens from receiving each other's broadcasts.
     */
    private void loadPlaylist(final long maxAgeMillis)
    {
        // try to load saved playlist
        final Intent intent = new Intent("com.velvibex.mitre.argentina." + getScreenName() + ".PlaylistManager.action.LOAD", null, this, getPlaylistManagerClass());
        // The file name is derived from getScreenName so each screen keeps its own saved list.
        intent.putExtra("com.velvibex.mitre.argentina.PlaylistManager.extra.FILENAME", getScreenName() + "_playlist.json");
        // maxAgeMillis is passed as the maximum age in milliseconds. Callers pass 86400000 (24 hours) or
        // 0.
        intent.putExtra("com.velvibex.mitre.argentina.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        // Runs as a started service, so the load goes on even while this activity is stopped; the
        // reply broadcast is only received between onStart and onStop.
        startService(intent);
    }
    
    
    // saves the playlist to the playlist file
    private void savePlaylistToFile()
    {
        // The playlist itself isn't put in the intent: it travels through the manager's static
        // slot, so setManagerPlaylist must run before startService.
        final Intent intent = new Intent("com.velvibex.mitre.argentina." + getScreenName() + ".PlaylistManager.action.SAVE", null, this, getPlaylistManagerClass());
        intent.putExtra("com.velvibex.mitre.argentina.PlaylistManager.extra.FILENAME", getScreenName() + "_playlist.json");
        // Puts the current list into the slot the manager reads when it handles SAVE.
        setManagerPlaylist(playlist);
        startService(intent);
    }
    
    
    // start or stop the show refresh spinner action
    private void showRefreshSpinner()
    {
        // The action view can be set only once the menu exists; before that, startProgressPending
        // makes onCreateOptionsMenu call this again.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            // The spinner is now visible, so no later menu creation needs to repeat the request.
            startProgressPending = false;
        }
        else startProgressPending = true;
    }
    /**
     * Clears the action view and any pending request, so a menu created later doesn't bring the
     * spinner back.
     */
    private void hideRefreshSpinner()
    {
        // Without a menu item there is nothing to clear, but the pending flag below is still
        // reset.
        if (refreshMenuItem != null) MenuItemCompat.setActionView(refreshMenuItem, null);
        startProgressPending = false;
    }
    
    
    // return a shuffle mode with priority for explicit setting, playlist then audio service
    private Playlist.ShuffleMode currentShuffleMode()
    {
        // The returned mode seeds the shuffle mode of statically built, expanded and loaded
        // playlists and decides which way the shuffle button toggles.
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        
        if (mode == null)
        {
            if (playlist != null) mode = playlist.shuffleMode;
            else if (audioService != null) mode = audioService.getShuffleMode();
            else mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }
    
    
    // display a dialog that asks the user a question. performs the first action if the user selects Ok,
    // and the second action if the user selects Cancel
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons and tells them apart by the which argument; the cancel
        // listener covers back and outside touches, so callers always get exactly one callback.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }
    
    
    // set repeat mode on audio service and playlist
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast)
    {
        // The mode goes to the service, so playback follows it at once, and to the local list, so
        // the repeat cycle in onClick reads it next time.
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        
        // The choice is kept in a named preferences file under KEY_REPEAT_MODE by enum name, with
        // commit writing it synchronously.
        final SharedPreferences preferences = getSharedPreferences("com.velvibex.mitre.argentina.SoundBoardActivity", MODE_PRIVATE);
        SharedPreferences.Editor editor;
        if (preferences != null)
        {
            editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        // Menu callers pass null, and showToast skips null or empty text, so those selections stay
        // silent.
        showToast(toast);
    }
    
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            // One Toast instance is reused, so quick repeated taps replace its text instead of
            // queueing several toasts.
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }
    
    private static String eventCategory()
    {
        // Lowercases the literal and appends a suffix, giving "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }
    
    
    //---------------------------------------------------------------------------------------------
    // PLAYBACK SERVICE HELPERS
    
    // hands the new playlist to the playback service, keeping the service's current track
    private void syncServicePlaylist(final Playlist newPlaylist)
    {
        // Hands newPlaylist to the service unless the service already plays a different list. When
        // the service holds the same list as a non-identical object, newPlaylist's current index
        // is moved to the service's current track, found by item and then by source, and the
        // service's playback state is copied into it. Example: the service plays an episode at
        // index 3, the fresh list has a new episode on top, so indexOf gives 4 and index 4 becomes
        // current.
        if (audioService != null)
        {
            if (newPlaylist != null)
            {
                // With no playlist on the service, the index and state steps are skipped and the
                // new list is handed over as it is.
                final Playlist servicePlaylist = audioService.getPlaylist();
				
                if (servicePlaylist != null)
                {
                    Playlist.checkConsistency();
                    
                    if (!servicePlaylist.isIdentical(playlist))
                    {
                        // A different list means another screen owns playback; returning here
                        // leaves the service untouched.
                        if (!servicePlaylist.isSamePlaylist(newPlaylist)) return;
                        
                        // The service's own index may be -1 or point to an item other than the one
                        // actually playing, which the next condition checks.
                        int servicePosition = servicePlaylist.getCurrentIndex();
						
                        // make sure the service track position matches
                        if (servicePosition == -1 || servicePlaylist.getItem(servicePosition) == null || !servicePlaylist.getItem(servicePosition).isSameItem(audioService.getCurrentItem()))
                        {
                            // Re-find the playing item in the new list, first as the same item and
                            // then by source URL, since a reloaded list may hold new AudioItem
                            // objects.
                            final AudioItem audioItem = audioService.getCurrentItem();
                            servicePosition = -1;
                            if (audioItem != null)
                            {
                                servicePosition = newPlaylist.indexOf(audioItem);
                                if (servicePosition == -1) servicePosition = newPlaylist.indexOfSource(audioItem.source);
                            }
                        }
						
                        // If the item can't be found, servicePosition stays -1, which is not a
                        // valid index, so newPlaylist keeps its own current index.
                        if (newPlaylist.isValidIndex(servicePosition)) newPlaylist.setCurrentIndex(servicePosition);
                    }
					
                    // Copying the state lets the list rows show the service's real playing or
                    // paused state.
                    newPlaylist.playbackState = audioService.getPlaybackState();
                }
				
                // update the service playlist
                audioService.setPlaylist(newPlaylist);
                // The same player type value 2 is set wherever this screen hands a playlist to the
                // service and is sent as the PLAYER_TYPE extra in its play intents.
                audioService.playerType = 2;
            }
        }
    }
    
    
    // starts playing the track at the given position
    private void playTrack(int position)
    {
        // The local index moves even when there is no service, so the list shows the chosen row as
        // current.
        if (playlist != null) playlist.setCurrentIndex(position);
        
        // The item is taken from the adapter, which shares the playlist the adapter was given in
        // refreshList.
        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        final AudioItem audioItem = (adapter != null) ? adapter.getItem(position) : null;
        
        // Without a bound service nothing is started; pendingRefresh and the service connection
        // are the paths that start playback later.
        if (audioItem != null && audioService != null)
        {
            // The service gets this playlist and cache use before the play intent, so TRACK_INDEX
            // refers to this list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);
            
            // The play action string comes from the service itself, and the intent is aimed at the
            // service's own class.
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.velvibex.mitre.argentina.extra.TRACK_INDEX", position);
            
            // resume from the saved position
            if (audioCacheService != null)
            {
                // The cache service remembers each source's last position; 0 or more resumes
                // there, while a negative value starts from the beginning.
                final int seekTo = audioCacheService.getPosition(audioItem.source);
                if (seekTo >= 0) intent.putExtra("com.velvibex.mitre.argentina.extra.SEEK_TO", seekTo);
            }
            startService(intent);
            // Cleared so the next status update looks the title view up again.
            trackTitleView = null;
            
            // If the service was not bound yet the same intent is used for binding, so
            // audioServiceConnection runs once the service is up.
            if (!audioServiceBound)
            {
                audioServiceBindRequested = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
    }
    
    
    //---------------------------------------------------------------------------------------------
    // RUNTIME FEATURE EXTENSIONS HELPERS
    
    // sets the specified track as the ringtone, notification sound, or alarm sound
    private void setAsRingtoneOfType(int itemId, int type)
    {
        // Setting a sound needs external storage mounted; otherwise a toast names the sound type
        // that could not be set.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                final int index = itemId;
                // The item id from the context menu is the list position and is checked against
                // the playlist before use.
                final AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                
                if (audioItem != null)
                {
                    // Live streams have no file to copy, so they are refused with a toast that
                    // names the sound type.
                    if (audioItem.trackType.isLiveStream())
                    {
                        Toast.makeText(Podcast26651.this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Devices with no telephony manager are treated as phones; only
                        // PHONE_TYPE_NONE counts as a device without cellular calls.
                        final TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                        // Example: a Wi-Fi-only tablet reports PHONE_TYPE_NONE, so cellular is
                        // false and only notification and alarm sounds can be set.
                        final boolean cellular = (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
                        
                        // A ringtone is useful only on a phone, while notification and alarm
                        // sounds are allowed on any device.
                        if (cellular || type != RingtoneManager.TYPE_RINGTONE)
                        {
                            // SetRingtoneService does the copy in the background and reports back
                            // through SetRingtoneReceiver; the item, the asset folder and the
                            // RingtoneManager type go along as extras.
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.velvibex.mitre.argentina.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.velvibex.mitre.argentina.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                            intent.putExtra("com.velvibex.mitre.argentina.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(Podcast26651.this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else
                {
                    Toast.makeText(Podcast26651.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(Podcast26651.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(Podcast26651.this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Turns a RingtoneManager type into the user-facing word for the toasts; the three callers
     * pass only the three constants handled here.
     */
    private String ringtoneTypeName(int type)
    {
        String name;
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
                // Any other type is a programming error and throws IllegalArgumentException
                // instead of showing a wrong label.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }
    
    
    //---------------------------------------------------------------------------------------------
    // INSTANCE STATE
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // save state variables for dialogs to work properly across screen flips
        super.onSaveInstanceState(outState);
        
        // save the pending track that is expecting the track info dialog
        if (pendingTrack != null) outState.putParcelable("GettingTrackInfo", pendingTrack);
        // The key "LastBad7Html" must match the one onCreate reads, or the bad-stream memory is
        // lost on rotation.
        outState.putString("LastBad7Html", lastBadHtml);
        
        // save dialog state
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        
        // save contents of track info dialog to show the dialog without a track info load operation
        if (showingTrackInfo && trackInfoView != null)
        {
            // The scroll offset is read only while the dialog shows; otherwise no key is written
            // and onCreate falls back to 0.
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                // Kept in the field as well, so onPrepareDialog can apply it if the dialog is
                // refilled before a restart.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // The six strings are saved whether or not the dialog is showing, so a dialog reopened
        // after rotation needs no new load.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        
        // save start progress/refresh action
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        // Refresh item and expandable flags are saved because, while the manager is still busy,
        // onCreate keeps the saved values instead of recomputing them.
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        
        // The status line, such as a playback error, is saved so onCreate can show it again.
        outState.putString("StatusText", statusText);
    }
    
    
    /**
     * Everything is restored in onCreate instead, so this adds nothing to the base behaviour.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks the configuration-change path before the base class supplies its retained object;
        // onPause sets the flag back to false.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
	
	
	
    //---------------------------------------------------------------------------------------------
    // LIST SELECT HANDLER
    
    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as a click on no row, are ignored.
        if (position >= 0)
        {
            // Episode screen with CLEAR_TOP, so an episode screen already in the task is reused
            // instead of stacked again.
            final Intent nextIntent = new Intent(this, getEpisodeActivityClass());
            nextIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            nextIntent.putExtra("TRACK_INDEX", position);
            // The episode screen reads the list from the manager's static slot, so it sees exactly
            // this playlist and its indices.
            setManagerPlaylist(playlist);
            
            // The activity starts only after AdLoader's interstitial step has run, through the
            // ActivityStarter runnable.
            AdLoader.runAfterInterstitial(this, new ActivityStarter(this, nextIntent));
        }
    }
    
    
    //---------------------------------------------------------------------------------------------
    // PLAYER CONTROLS
    
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            // Buttons are told apart by view id; an id matching none of the branches does nothing.
            final int id = view.getId();
            
            if (id == R.id.play)
            {
                // Play hands this playlist to the service and plays its current index, or index 0
                // when there is no playlist.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.velvibex.mitre.argentina.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.velvibex.mitre.argentina.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    eventCategory();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    // Pause and stop are only forwarded as intents to the service; the service's
                    // broadcasts then update the rows.
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                // If the service is playing this list, it moves the track itself; otherwise only
                // the local current index moves and the rows are redrawn.
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.moveToPrevious();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    // MANUAL tells the playlist the move came from the user rather than from the
                    // end of a track.
                    playlist.moveToNext(Playlist.MoveReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle)
            {
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast each
                // step; no playlist counts as OFF, so the first tap gives ONE_TRACK.
                final Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                        
                    default:
                        break;
                }
            }
        }
    }
    
    //---------------------------------------------------------------------------------------------
    // ACTIVITY LIFECYCLE
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The base class's onCreate runs first, so the views looked up below already exist.
        super.onCreate(savedInstanceState);

        // set the activity title
        setToolbarTitle(getTitleResId());
        
        // set up the recycler view
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Row height doesn't change the RecyclerView's size, which lets adapter updates skip a
        // full re-layout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
    
        // get theme index for share text
        if (themeIndex == -1) themeIndex = ActivityUtils.getActivityId(this, getClass().getName());
    
        // load state from saved instance
        boolean gettingTrackInfo = false;
        // After a rotation the dialog state, the pending track, the info strings and the menu
        // flags are restored before the playlist work below reads them.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
    
            pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending track means the info load was cut off, so the playlist load below
            // uses an age limit of 0.
            if (pendingTrack != null) gettingTrackInfo = true;
    
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            statusText = savedInstanceState.getString("StatusText");
            // The restored status line is shown right away instead of waiting for a service
            // broadcast.
            if (statusText != null) setStatusText(statusText);
    
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // A restart never carries an autoplay request over from before.
        pendingRefresh = false;

        // create playlist
        if (!isManagerLoading())
        {
            // initialize a playlist within this activity
            playlistExpandable = Playlist.isExpandable(this, getTrackTypesResId(), getTrackFilesResId());
            
            // Expandable lists stay empty until PlaylistManagerReceiver gets PLAYLIST_LOADED, or
            // PLAYLIST_NOT_LOADED followed by PLAYLIST_EXPANDED.
            if (playlistExpandable)
            {
                // playlist is expandable so load the saved playlist
                refreshNeeded = true;
                // 0 is passed instead of a day while a track info dialog is being shown or loaded.
                loadPlaylist((showingTrackInfo || gettingTrackInfo) ? 0L : DateUtils.DAY_IN_MILLIS);
            }
            else
            {
                // create a static playlist directly on the activity level playlist
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The static list is built in place from the four resource arrays and tagged with
                // this screen's playlist id, which isSamePlaylist comparisons rely on.
                builder.playlistId = getPlaylistId();
                final Playlist.PlaylistExpander tracksBuilder = builder.addTracks(this,
                        getTrackFilesResId(),
                        getTrackTitlesResId(),
                        getTrackDescriptionsResId(),
                        getTrackTypesResId());
                
                // A fresh static list starts with repeat off, the shuffle mode from
                // currentShuffleMode and the episode class that the list opens.
                tracksBuilder.source = Playlist.PlaylistSource.MANUAL;
                tracksBuilder.shuffleMode = currentShuffleMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.activityClassName = getEpisodeActivityClass().getName();
                
                // refreshList right after build creates the adapter, since none exists yet on this
                // path.
                playlist = tracksBuilder.build();
                refreshList();
            }
        }
        else
        {
            // playlist manager is busy with the playlist
            if (savedInstanceState == null)
            {
                // The manager is busy with this screen's list: on a first start the flags are
                // computed here, while after a rotation the saved values are kept.
                playlistExpandable = Playlist.isExpandable(
                        this, getTrackTypesResId(), getTrackFilesResId());
                refreshNeeded = playlistExpandable;
            }
            // If the manager is expanding, the spinner is requested now, and onCreateOptionsMenu
            // shows it once the menu exists.
            if (isManagerExpanding()) showRefreshSpinner();
        }
        
        // volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads are loaded into the contentAdLayout container of the layout.
        final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAds(this, adLayout);
        
        // remember the current screen rotation
        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The display rotation at creation is stored in lastRotation.
        if (display != null) lastRotation = display.getRotation();
    }
    
    
    /**
     * Rotation value from Display.getRotation stored in onCreate; -1 until then.
     */
    private int lastRotation = -1;
    
    
    @Override
    protected void onStart()
    {
        // The default play mode is read on every start so changes made in the preferences screen
        // take effect on return.
        super.onStart();
        
        // check the default play mode
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        
        // start and bind the playback service
        startPlaybackService();
        
        // start the audio cache service
        if (!cacheBound && !cacheBindRequested)
        {
            // The cache service is bound only, not started; its START action is the one the cache
            // service sees in this bind intent.
            cacheBindRequested = true;
            final Intent bindIntent = new Intent(
                    "com.velvibex.mitre.argentina.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(bindIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Cache broadcasts drive row redraws, autoplay after a download, delete and error toasts,
        // and cleanup when this screen's cache index loads.
        if (audioCacheReceiver == null)
        {
            // Subscribe to audio cache service events
            final IntentFilter filter = new IntentFilter("com.velvibex.mitre.argentina.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.velvibex.mitre.argentina.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.velvibex.mitre.argentina.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.velvibex.mitre.argentina.AudioCache.broadcast.DELETED");
            filter.addAction("com.velvibex.mitre.argentina.AudioCache.broadcast.LOADED");
            filter.addAction("com.velvibex.mitre.argentina.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.velvibex.mitre.argentina.AudioCache.broadcast.ERROR");
            // These broadcast intents carry CATEGORY_DEFAULT, and a filter must list every
            // category an intent has for the intent to match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) registerReceiver(audioCacheReceiver, filter);
        }
        
        // Playback broadcasts are acted on only while the service plays this list, as checked in
        // AudioServiceReceiver.
        if (audioServiceReceiver == null)
        {
            // Subscribe to audio service events
            final IntentFilter filter = new IntentFilter("com.velvibex.mitre.argentina.broadcast.STATE_CHANGED");
            filter.addAction("com.velvibex.mitre.argentina.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.velvibex.mitre.argentina.broadcast.POSITION_CHANGED");
            filter.addAction("com.velvibex.mitre.argentina.broadcast.TRACK_CHANGED");
            filter.addAction("com.velvibex.mitre.argentina.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) registerReceiver(audioServiceReceiver, filter);
        }
        
        if (ringtoneReceiver == null)
        {
            // Subscribe to SetRingtone service events
            final IntentFilter filter = new IntentFilter("com.velvibex.mitre.argentina.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.velvibex.mitre.argentina.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) registerReceiver(ringtoneReceiver, filter);
        }
    
        // Manager actions include the screen name, so this screen hears only replies about its own
        // playlist.
        if (playlistReceiver == null)
        {
            // Subscribe to PlaylistManager service events
            final IntentFilter filter = new IntentFilter("com.velvibex.mitre.argentina." + getScreenName() + ".PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.velvibex.mitre.argentina." + getScreenName() + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.velvibex.mitre.argentina." + getScreenName() + ".PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.velvibex.mitre.argentina." + getScreenName() + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.velvibex.mitre.argentina." + getScreenName() + ".PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
        
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) registerReceiver(playlistReceiver, filter);
        }
    }
    
    
    // start and bind the playback service if it isn't bound or being bound yet
    private void startPlaybackService()
    {
        // The two flags keep a second bind from being issued while one is pending or active; the
        // cache receiver also calls this after an autoplay download.
        if (!audioServiceBound && !audioServiceBindRequested)
        {
            audioServiceBindRequested = true;
            final Intent bindIntent = new Intent(
                    "com.velvibex.mitre.argentina.audio.action.START", null, this, AudioService.class);
            
            // The player type extra 2 is the same value this screen uses in all its play intents.
            bindIntent.putExtra("com.velvibex.mitre.argentina.extra.PLAYER_TYPE", 2);
            
            // BIND_AUTO_CREATE creates the service if needed; the binding lasts until onStop
            // unbinds it.
            bindService(bindIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
    }
    
    
    @Override
    protected void onResume()
    {
        super.onResume();
    }
    
    
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only manager-built lists need refreshing after a stop; a static list is still in memory.
        if (playlistExpandable)
        {
            AdLoader.onActivityRestart();
    
            // EXPANDED starts a new expansion, SAVED reloads the saved file with a one-day age
            // limit, and any other status does nothing.
            final PlaylistStatus status = readManagerStatus();
    
            if (status == PlaylistStatus.EXPANDED)
            {
                // re-expand the playlist
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // load saved playlist
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }
    
    
    @Override
    protected void onPause()
    {
        super.onPause();
        
        // Scroll position is saved on every pause, so it is on disk before a stop or a process
        // kill.
        saveListPosition();
        retainingConfig = false;
    }
    
    
    @Override
    protected void onStop()
    {
        super.onStop();
        // The list is saved on every stop unless the manager is already saving or expanding, in
        // which case the manager writes the file itself.
        if (playlistExpandable)
        {
            if (!isManagerSaving()) savePlaylistToFile();
        }
        
        if (cacheCleanupTask != null)
        {
            // The cleanup task touches the services and the list, which are about to be released.
            cacheCleanupTask.cancel(true);
            cacheCleanupTask = null;
        }
        
        // Cancel subscriptions and unbind all services
        if (audioServiceBound || audioServiceBindRequested)
        {
            // Unbinding the playback service does not stop it: playback started through
            // startService continues, so audio keeps playing while the screen is hidden.
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBindRequested = false;
        }

        // release the cache index
        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The adapter loses its cache reference before the cache service is unbound, so rows don't
        // query an unbound service.
        if (adapter != null) adapter.setCacheIndex(null);
        
        if (cacheBound || cacheBindRequested)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }
        
        // Receivers are unregistered in step with onStart's registration; each is set to null so
        // onStart registers it fresh.
        if (audioCacheReceiver != null)
        {
            unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        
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
    
        // The seek bar is dropped so the progress loop stops, and the title view is looked up
        // again after the next start.
        trackTitleView = null;
        seekBar = null;
        // Any spinner is removed, because the menu item it uses may belong to a menu that is about
        // to go away.
        hideRefreshSpinner();
    }
    
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // clean up the track info task and pending track
        if (trackInfoTask != null)
        {
            // Cancels a running metadata or tag task so its callback doesn't show a dialog for a
            // destroyed activity.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        
        // The service reference is dropped here because the binding was already released in
        // onStop.
        audioService = null;
    }
    
    
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    
    
    // starts expanding the playlist file
    private void expandPlaylist()
    {
        // Uses the application context so the request doesn't hold this activity; the manager
        // replies with PLAYLIST_EXPANDED or an ERROR broadcast whose status is ERROR_EXPANDING.
        final Intent intent = new Intent(
                "com.velvibex.mitre.argentina." + getScreenName() + ".PlaylistManager.action.EXPAND", null, getApplicationContext(), getPlaylistManagerClass());
        // The template list carries only the id, the modes and the episode class; the manager
        // fills the tracks from the resource arrays named in the extras.
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = getPlaylistId();
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = getEpisodeActivityClass().getName();
        // The template goes through the static slot because the intent carries only resource ids
        // and flags.
        setManagerPlaylist(builder.build());
        intent.putExtra("com.velvibex.mitre.argentina.PlaylistManager.extra.FILES_RES_ID", getTrackFilesResId());
        intent.putExtra("com.velvibex.mitre.argentina.PlaylistManager.extra.TITLES_RES_ID", getTrackTitlesResId());
        intent.putExtra("com.velvibex.mitre.argentina.PlaylistManager.extra.DESCRIPTIONS_RES_ID", getTrackDescriptionsResId());
        intent.putExtra("com.velvibex.mitre.argentina.PlaylistManager.extra.TRACK_TYPES_RES_ID", getTrackTypesResId());
        intent.putExtra("com.velvibex.mitre.argentina.PlaylistManager.extra.FILENAME", getScreenName() + "_playlist.json");
        // SAVE_AFTER_EXPANDING asks the manager to write the expanded list to the same JSON file,
        // so the next loadPlaylist finds it.
        intent.putExtra("com.velvibex.mitre.argentina.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshSpinner();
    }
    
    
    // sets up or updates the list adapter and restores the list position
    private void refreshList()
    {
        // Creates the adapter once and afterwards only swaps its playlist, then scrolls to the
        // saved row and, if asked, starts playback.
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                // create a new adapter
                final PlaylistAdapter adapter = new PlaylistAdapter(
                        this,
                        this,
                        this,  // ContextMenuListener
                        playlist,
                        audioCacheService,
                        getRowLayoutResId());
                // This activity serves as item click, context menu, playlist change and cache
                // change listener; the cache service may still be null here, and
                // onServiceConnected supplies it later.
                recyclerView.setAdapter(adapter);
            }
            else
            {
                // existing list, data changed so update existing adapter instead of creating a new one
                final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                {
                    // Swapping the list on the existing adapter keeps the RecyclerView's own state
                    // instead of replacing the adapter.
                    adapter.setPlaylist(playlist);
                    if (audioCacheService != null) adapter.setCacheIndex(audioCacheService);
                }
            }
            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                // The index saved by saveListPosition; 0 when nothing was saved yet.
                final int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
            }
            
            // Autoplay after a refresh: track 0 starts when the service is stopped, or when it is
            // paused on another list; a list already paused here is left alone.
            if (pendingRefresh && playlist != null && audioService != null)
            {
                // determine if current playlist is loaded on the service
                final boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                
                // start playing the updated playlist if resume is requested
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) playTrack(0);
                
                // Cleared so a later refreshList doesn't start playback again.
                pendingRefresh = false;
            }
        }
    }
    
    
    //---------------------------------------------------------------------------------------------
    // OPTIONS MENU
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        
        // The share item shows in the toolbar with its icon when shareMenuEnabled is true;
        // otherwise it is removed from the menu.
        if (shareMenuEnabled)
        {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else menu.removeItem(R.id.share);
        
        // The refresh item exists only for expandable lists; refreshMenuItem is what
        // showRefreshSpinner and hideRefreshSpinner act on.
        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Applies a spinner requested before this menu existed, such as from onCreate while
            // the manager was expanding.
            if (startProgressPending) showRefreshSpinner();
        }
        else
        {
            // With the item removed, the spinner methods do nothing but clear the pending flag.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        // The menu is passed on to the base activity's three-argument variant, whose result
        // decides whether the menu is shown.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // enable the goto-current-track menu item only when this playlist is active
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null)
        {
            // Go-to-current-track is shown only while the service holds this list and the list has
            // a current index; supportInvalidateOptionsMenu calls elsewhere re-run this check.
            if (playlist != null && audioService != null)
            {
                final boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                final int position = playlist.getCurrentIndex();
                
                item.setVisible(isSame && position != -1);
            }
            else item.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }
    
    
    // handle options menu events
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        
        // preferences
        if (itemId == R.id.preferences)
        {
            // Preferences hold, among others, the default play mode that onStart reads.
            final Intent intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
            return true;
        }
        else if (itemId == R.id.share)
        {
            // The share text is taken from the service's now-playing text and the current item's
            // source, or else from the list's current item, or else from the activity label.
            String listeningToText = "";
            
            // get artist and track title
            if (audioService != null && audioService.isPrepared())
            {
                // The now-playing text is used only when the service has prepared a track, and
                // never when it equals the no_track placeholder.
                final String trackTitle = audioService.getNowPlayingText();
                
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                {
                    listeningToText = getString(R.string.listening_to, trackTitle);
                }
                // The item's source is appended after a space; e.g. now-playing "Ep 1" gives the
                // formatted "Ep 1" text, then a space and the source.
                final AudioItem audioItem = audioService.getCurrentItem();
                
                if (audioItem != null)
                {
                    if (listeningToText.length() > 0) listeningToText += " ";
                    listeningToText += audioItem.source;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                listeningToText = buildListeningToText(playlist.getCurrentItem());
            }
            
            // Nothing usable from service or list: the activity label is shared instead.
            if (listeningToText.length() == 0)
            {
                listeningToText = getString(R.string.listening_to, ActivityUtils.getActivityLabel(this, themeIndex));
            }
            
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, listeningToText);
            
            startActivity(intent);
            return true;
        }
        // stop
        else if (itemId == R.id.stop)
        {
            if (audioService != null)
            {
                final Intent serviceIntent = new Intent(
                        audioService.getStopAction(), null, Podcast26651.this, audioService.getClass());
                startService(serviceIntent);
            }
            return true;
        }
        // refresh
        else if (itemId == R.id.refresh)
        {
            // Refresh saves the row position first, since the new list replaces the adapter's data
            // and refreshList scrolls back to it.
            saveListPosition();
            expandPlaylist();
            eventCategory();
            getActivityTitleForAnalytics();
            return true;
        }
        else if (itemId == R.id.shuffle_mode_on)
        {
            final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        }
        else if (itemId == R.id.shuffle_mode_off)
        {
            final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        else if (itemId == R.id.repeat_mode_off)
        {
            // Repeat menu items act only when a list exists; otherwise the selection falls through
            // to the base class.
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                return true;
            }
        }
        else if (itemId == R.id.repeat_mode_single)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        null);
                return true;
            }
        }
        else if (itemId == R.id.repeat_mode_all)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                return true;
            }
        }
        else if (itemId == R.id.goto_current_track)
        {
            // Opens the episode screen at the service's current track only when the service is
            // playing this list; otherwise a toast says there is no current track.
            if (playlist != null && audioService != null)
            {
                final boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                final int position = playlist.getCurrentIndex();
    
                if (isSame && position != -1)
                {
                    final Intent nextIntent = new Intent(this, getEpisodeActivityClass());
                    nextIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    nextIntent.putExtra("TRACK_INDEX", position);
                    setManagerPlaylist(playlist);
        
                    startActivity(nextIntent);
                }
                else Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            else Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            return true;
        }
        // Items not handled above, including the shuffle items, go to the base activity.
        return super.onOptionsItemSelected(item);
    }
    
    
    //---------------------------------------------------------------------------------------------
    // CONTEXT MENU
    
    // create context menu
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Group ids tell onContextItemSelected which action was chosen: 4 share, 11 download and
        // play, 12 download, 13 cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind,
        // 19 delete; the item id is always the list position.
        if (playlist != null)
        {
            if (playlist.isValidIndex(position))
            {
                final AudioItem track = playlist.getItem(position);
                if (track != null) menu.setHeaderTitle(track.title);
                else menu.setHeaderTitle(R.string.audio_context_menu_title);
                
                // Without the cache service only the share item can be added, since every playback
                // and download item depends on cache state.
                if (audioCacheService != null)
                {
                    if (track == null || !track.isRemote() || track.isLocalFile() || audioCacheService.isCached(track.source))
                    {
                        // add play menu item (only for the current track)
                        final boolean isSame = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        // "Loaded" means the service holds this list and this row is its current
                        // index.
                        final boolean isTrackLoaded = isSame && playlist.isCurrentIndex(position);
                        final PlaybackState playbackState = playlist.playbackState;
                        
                        // add play menu item
                        if (!isTrackLoaded || playbackState != PlaybackState.Playing)
                            menu.add(15, position, 0, R.string.audio_context_menu_play);
                        if (isTrackLoaded)
                        {
                            if (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing)
                                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                            if (playbackState != PlaybackState.Stopped)
                                menu.add(17, position, 0, R.string.audio_context_menu_stop);
                            if (audioService != null && audioService.getCurrentPosition() > 0)
                                menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                        else if (audioCacheService.getPosition(track.source) > 0) menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        
                        // Delete is offered only for tracks whose file the cache holds.
                        if (track != null && audioCacheService.isCached(track.source))
                            menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                    else
                    {
                        // download menu items
                        if (downloadEnabled)
                        {
                            final String path = track.source;
                            // enabled is true when the track is queued, downloading, downloaded or
                            // playing; download items then stay hidden.
                            final boolean enabled = audioCacheService == null || audioCacheService.getState(path) == CacheState.QUEUED ||
                                    audioCacheService.getState(path) == CacheState.DOWNLOADING || audioCacheService.getState(path) == CacheState.DOWNLOADED ||
                                    audioCacheService.getState(path) == CacheState.PLAYING;
                            if (!enabled)
                            {
                                // Download and play is also hidden while the track is streaming,
                                // since it is already playing.
                                if (audioCacheService.getState(track.source) != CacheState.STREAMING)
                                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                                menu.add(12, position, 0, R.string.audio_context_menu_download);
                            }
                        }
                
                        // cancel download menu item
                        final String path = track.source;
                        // Cancel is offered only while a download is actually in progress.
                        final boolean visible = audioCacheService != null && audioCacheService.getState(path) == CacheState.DOWNLOADING;
                        if (visible) menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                
                        // stream menu item
                        // Stream is hidden while the track is streaming, downloading, downloaded
                        // or playing.
                        final boolean enabled = audioCacheService == null || audioCacheService.getState(path) == CacheState.STREAMING ||
                                audioCacheService.getState(path) == CacheState.DOWNLOADING || audioCacheService.getState(path) == CacheState.DOWNLOADED
                                || audioCacheService.getState(path) == CacheState.PLAYING;
                        // Stream is offered only when none of the listed cache states apply.
                        if (!enabled) menu.add(14, position, 0, R.string.audio_context_menu_stream);
                        
                        // pause, stop and rewind menu items
                        final boolean isSame = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        // For remote tracks, pause, stop and rewind are decided by asking the
                        // service directly instead of reading the list's stored playback state.
                        final boolean isTrackLoaded = isSame && playlist.isCurrentIndex(position);
                        
                        // isTrackLoaded is true only with a non-null audioService, so the calls on
                        // it here can't meet a null reference.
                        if (isTrackLoaded && audioService.isPlaying())
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        // A rewind is offered when the service has moved past 0, or, for a track
                        // that isn't loaded, when the cache has a saved position above 0.
                        if (isTrackLoaded && (audioService.isPlaying() || audioService.isPaused()))
                        {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                            if (audioService != null && audioService.getCurrentPosition() > 0)
                                menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                        else if (audioCacheService.getPosition(track.source) > 0)
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
                // Share is added for every valid row, whatever its cache state, when shareEnabled
                // is true.
                if (shareEnabled) menu.add(4, position, 0, R.string.audio_context_menu_share);
                
            }
        }
    }
    
    
    // handle context menu events
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean result = true;
        
        final int itemId = item.getItemId();
        // An item id of -1 carries no list position, so it goes straight to the base class.
        if (itemId != -1)
        {
            switch (item.getGroupId())
            {
                case 1:
                    // set as ringtone
                    if (ringtoneEnabled)
                    {
                        // Setting a sound needs two grants in turn: the system write-settings
                        // permission first, then storage permission through
                        // handleWriteStorageRequest.
                        if (canWriteSettings()) handleWriteStorageRequest(1, itemId);
                        else requestWriteSettings(1, itemId);
                    }
                    break;
                
                case 2:
                    // set as notification tone
                    if (notificationEnabled)
                    {
                        if (canWriteSettings()) handleWriteStorageRequest(2, itemId);
                        else requestWriteSettings(2, itemId);
                    }
                    break;
                
                case 3:
                    // set as alarm tone
                    if (alarmEnabled)
                    {
                        if (canWriteSettings()) handleWriteStorageRequest(3, itemId);
                        else requestWriteSettings(3, itemId);
                    }
                    break;
                
                case 4:
                    // share
                    if (shareEnabled)
                    {
                        Intent intent = null;
                        // Shares the selected track, not the one playing, using the same text
                        // builder as the toolbar share.
                        if (playlist != null)
                        {
                            final AudioItem selected = playlist.getItem(itemId);
                            if (selected != null)
                            {
                                String listeningToText = buildListeningToText(selected);
                                if (listeningToText.length() == 0)
                                {
                                    listeningToText = getString(R.string.listening_to, ActivityUtils.getActivityLabel(this, themeIndex));
                                }
    
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, listeningToText);
                            }
                            else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    
                        if (intent != null) startActivity(intent);
                    }
                    break;
                
                // Track info: pendingTrack is set first because onPrepareDialog for
                // DIALOG_PROGRESS reads it to start the load.
                case 6:
                    // display info
                    if (playlist != null)
                    {
                        final AudioItem selected = playlist.getItem(itemId);
                        if (selected != null)
                        {
                            boolean isStream = selected.trackType.isLiveStream();
                        
                            // get track data then show dialog
                            pendingTrack = selected;
                            // The progress dialog appears at once, and onPrepareDialog then starts
                            // the metadata or tag task.
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;
                
                case 11:
                    // download and play
                    if (playlist != null)
                    {
                        final AudioItem selected = playlist.getItem(itemId);
                        if (selected != null)
                        {
                            // Only remote files can be downloaded; local files and live streams
                            // are skipped without a message.
                            if (selected.isRemote() && !selected.trackType.isLiveStream())
                            {
                                // download the track
                                if (audioCacheService != null)
                                {
                                    // The third argument requests autoplay, the same as the
                                    // AUTOPLAY extra of the intent path; AudioCacheServiceReceiver
                                    // then plays the track when DOWNLOADED arrives.
                                    audioCacheService.download(selected.source, false, true);
                                }
                                else
                                {
                                    // Cache service isn't bound so send the request via an intent
                                    final Intent cacheIntent = new Intent(
                                            "com.velvibex.mitre.argentina.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    // Unbound fallback: the same request goes as a started-service
                                    // intent, which creates the cache service if needed.
                                    cacheIntent.putExtra("com.velvibex.mitre.argentina.extra.FROM_URI", selected.source);
                                    cacheIntent.putExtra("com.velvibex.mitre.argentina.extra.AUTOPLAY", true);
                                    startService(cacheIntent);
                                }
                                eventCategory();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                
                case 12:
                    // download
                    if (playlist != null)
                    {
                        final AudioItem selected = playlist.getItem(itemId);
                        if (selected != null)
                        {
                            if (selected.isRemote() && !selected.trackType.isLiveStream())
                            {
                                // download the track
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(selected.source, false, false);
                                }
                                else
                                {
                                    // Cache service isn't bound so send the request via an intent
                                    final Intent cacheIntent = new Intent(
                                            "com.velvibex.mitre.argentina.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.velvibex.mitre.argentina.extra.FROM_URI", selected.source);
                                    cacheIntent.putExtra("com.velvibex.mitre.argentina.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                }
                            }
                        }
                    }
                    break;
                
                case 13:
                    // cancel
                    if (playlist != null)
                    {
                        if (audioCacheService != null)
                        {
                            final AudioItem selected = playlist.getItem(itemId);
                            if (selected != null) audioCacheService.cancelDownload(selected.source);
                        }
                    }
                    break;
                
                // Stream and play both go through playTrack; the service chooses between streaming
                // and cached playback because setUseCache(true) is set there.
                case 14:
                    // stream
                    playTrack(itemId);
                    eventCategory();
                    getActivityTitleForAnalytics();
                    break;
                
                case 15:
                    // play
                    playTrack(itemId);
                    eventCategory();
                    getActivityTitleForAnalytics();
                    break;
                
                case 16:
                    // pause
                    if (audioService != null && playlist != null)
                    {
                        // Pause acts only when the service holds this list and this row is its
                        // current track, so another screen's playback is never paused from here.
                        final boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                        final boolean isTrackLoaded = isSame && playlist.isCurrentIndex(itemId);
                        
                        if (isTrackLoaded)
                        {
                            
                            audioService.playerType = 2;
                            audioService.setUseCache(true);
    
                            final Intent playIntent = new Intent(
                                    audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(playIntent);
                        }
                    }
                    break;
                
                case 17:
                    // stop
                    if (audioService != null && playlist != null)
                    {
                        final boolean isNowPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                        final boolean isTrackLoaded = isNowPlaying && playlist.isCurrentIndex(itemId);
                        
                        if (isTrackLoaded)
                        {
                            
                            audioService.playerType = 2;
                            audioService.setUseCache(true);
    
                            final Intent playIntent = new Intent(
                                    audioService.getStopAction(), null, this, audioService.getClass());
                            startService(playIntent);
                        }
                    }
                    break;
                
                case 18:
                    // rewind
                    if (audioService != null && playlist != null)
                    {
                        // A loaded track is rewound in the service and its saved position reset;
                        // an unloaded one only has its saved cache position set to 0, so the next
                        // play starts from the beginning.
                        boolean refreshList = false;
                        final boolean isNowPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                        final boolean isTrackLoaded = isNowPlaying && playlist.isCurrentIndex(itemId);
    
                        if (isTrackLoaded)
                        {
                            audioService.playerType = 2;
                            audioService.setUseCache(true);
    
                            // seekTo(0) moves the live player, while the setPosition call below
                            // resets what a later resume would use.
                            audioService.seekTo(0);
                            if (audioCacheService != null) audioCacheService.setPosition(playlist.getSourceAt(itemId), 0);
                            refreshList = true;
                        }
                        else
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.setPosition(playlist.getSourceAt(itemId), 0);
                                refreshList = true;
                            }
                        }
                        // Rows are redrawn so the rewind item and any position display reflect the
                        // reset.
                        if (refreshList)
                        {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
    
                // Delete goes to the bound cache service, or as a DELETE intent when it isn't
                // bound; the DELETED broadcast then produces the toast.
                case 19:
                    // delete
                    if (playlist != null)
                    {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCachedFile(selected.source);
                            }
                            else
                            {
                                // Cache service isn't bound so send the request via an intent
                                final Intent cacheIntent = new Intent(
                                        "com.velvibex.mitre.argentina.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.velvibex.mitre.argentina.extra.FROM_URI", selected.source);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                
                default:
                    result = super.onContextItemSelected(item);
            }
        }
        else result = super.onContextItemSelected(item);
        
        return result;
    }
    
    
    //---------------------------------------------------------------------------------------------
    // STATE MANAGEMENT
    
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        // ----------------------------------------------------------------------------------------
        
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Handles the manager's replies for this screen: a loaded or expanded list replaces
            // the local one, a missing file starts an expansion, and an ERROR_EXPANDING status
            // ends the spinner.
            final String action = intent.getAction();
            
            if (("com.velvibex.mitre.argentina." + getScreenName() + ".PlaylistManager.broadcast.PLAYLIST_LOADED").equals(action))
            {
                // isCurrent is computed before the list is replaced: true when the service holds
                // no list or the same list as the old one.
                final boolean isCurrent = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // A loaded list always starts with repeat off and the shuffle mode from
                // currentShuffleMode, whatever was saved in the file.
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                final Playlist loadedPlaylist = getManagerPlaylist();
                
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service's current track is carried into the new list before the adapter
                    // sees it, so the playing row stays marked.
                    syncServicePlaylist(playlist);
                    refreshList();

                    // always start with a clean save
                    savePlaylistToFile();
                    
                    // send the playlist to the audio service if it is the current one
                    if (isCurrent)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // Re-runs onPrepareOptionsMenu so go-to-current-track follows the new list.
                    supportInvalidateOptionsMenu();
                }
            }
            else if (("com.velvibex.mitre.argentina." + getScreenName() + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED").equals(action))
            {
                // expand the playlist
                expandPlaylist();
            }
            else if (("com.velvibex.mitre.argentina." + getScreenName() + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED").equals(action))
            {
                // update the list with the new playlist
                final boolean isCurrent = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // Same handover as for a loaded list, except that no save is started here because
                // the expansion request asked the manager to save.
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                final Playlist loadedPlaylist = getManagerPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
    
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (isCurrent)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner is hidden on every PLAYLIST_EXPANDED, even when the manager slot
                // came back empty.
                hideRefreshSpinner();
                
            }
            else if (("com.velvibex.mitre.argentina." + getScreenName() + ".PlaylistManager.broadcast.PLAYLIST_SAVED").equals(action))
            {
            }
            else if (("com.velvibex.mitre.argentina." + getScreenName() + ".PlaylistManager.broadcast.ERROR").equals(action))
            {
                // The status extra holds a PlaylistStatus name; only ERROR_EXPANDING changes
                // anything here.
                final String statusText = intent.getStringExtra("com.velvibex.mitre.argentina.PlaylistManager.extra.STATUS");
                
                if (statusText != null)
                {
                    // valueOf throws IllegalArgumentException for a string that is not a
                    // PlaylistStatus name, so the manager must send an exact enum name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
        
                        default:
                            break;
                    }
                }
            }
        }
    }
    
    
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        // ----------------------------------------------------------------------------------------
        
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // Playback broadcasts are ignored unless the service is playing this list, so another
            // screen's playback leaves these rows and views alone.
            if (isPlayingThisPlaylist())
            {
                if ("com.velvibex.mitre.argentina.broadcast.STATE_CHANGED".equals(action))
                {
                    intent.getStringExtra("com.velvibex.mitre.argentina.extra.STATE");
                    intent.getIntExtra("com.velvibex.mitre.argentina.extra.PLAYER_TYPE", 0);

                    // The rows read playing and paused state from the playlist, so a full redraw
                    // follows every state change.
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else if ("com.velvibex.mitre.argentina.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // A missing position extra counts as 0, which resets the bar and shows
                        // 0:00.
                        int position = intent.getIntExtra("com.velvibex.mitre.argentina.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeCurrentText(TimeFormatter.formatTime(position));
                    }
                }
                else if ("com.velvibex.mitre.argentina.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    // don't get now playing text here - make the list adapter do that
                }
                else if ("com.velvibex.mitre.argentina.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.velvibex.mitre.argentina.broadcast.ERROR".equals(action))
                {
                    // Playback errors replace the status line, which onSaveInstanceState then
                    // keeps across rotations.
                    final String error = intent.getStringExtra("com.velvibex.mitre.argentina.extra.ERROR_MESSAGE");
                    if (error != null) setStatusText(error);
                }
            }
        }
    }
    
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        // ----------------------------------------------------------------------------------------
        
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            // Any cache state change, such as a download starting or finishing, redraws all rows.
            if ("com.velvibex.mitre.argentina.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.velvibex.mitre.argentina.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.velvibex.mitre.argentina.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                // A finished or already cached download plays only when its source is in this list
                // and the request asked for autoplay; e.g. a "download and play" on row 5 gives
                // itemIndex 5 and starts track 5.
                final String path = intent.getStringExtra("com.velvibex.mitre.argentina.extra.FROM_URI");
                if (path != null && path.length() > 0)
                {
                    final int itemIndex = (playlist != null) ? playlist.indexOfSource(path) : -1;
                    
                    // if intent specifies autoplay, start playing the downloaded track now
                    if (itemIndex != -1 && intent.getBooleanExtra("com.velvibex.mitre.argentina.extra.AUTOPLAY", false))
                    {
                        // tell the audio service to load this playlist now
                        if (audioService != null)
                        {
                            // The list goes to the service only when it is bound; the play intent
                            // below starts the service either way.
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                            audioService.setUseCache(true);
                        }
                        
                        // play the requested track
                        final Intent serviceIntent = new Intent(
                                "com.velvibex.mitre.argentina.audio.action.PLAY", null, Podcast26651.this, AudioService.class);
                        // Uses the fixed PLAY action and the AudioService class instead of asking
                        // the service instance, so it also works before the service is bound.
                        serviceIntent.putExtra("com.velvibex.mitre.argentina.extra.TRACK_INDEX", itemIndex);
                        serviceIntent.putExtra("com.velvibex.mitre.argentina.extra.PLAYER_TYPE", 2);
                        startService(serviceIntent);
                        
                        // make sure the audio service is started and bound
                        startPlaybackService();
                    }
                }
            }
            else if ("com.velvibex.mitre.argentina.AudioCache.broadcast.DELETED".equals(action))
            {
                // The toast appears only when the deleted source belongs to this list, since other
                // screens' deletions arrive here as well.
                final String filenameToDelete = intent.getStringExtra("com.velvibex.mitre.argentina.extra.FROM_URI");
                
                if (filenameToDelete != null && filenameToDelete.length() > 0
                        && playlist != null
                        && playlist.indexOfSource(filenameToDelete) != -1)
                {
                    Toast.makeText(Podcast26651.this,
                            R.string.downloaded_file_deleted,
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
            else if ("com.velvibex.mitre.argentina.AudioCache.broadcast.LOADED".equals(action))
            {
                final String filename = intent.getStringExtra("com.velvibex.mitre.argentina.extra.FILENAME");

                // Reacts only to this screen's own cache index file, e.g.
                // "Podcast26651_cache.dat", ignoring other screens' loads.
                if (filename != null && filename.equals(getScreenName() + "_cache.dat"))
                {
                    // start the cache cleanup process
                    startCacheCleanup();
                    
                    // update the adapter's item state
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
            else if ("com.velvibex.mitre.argentina.AudioCache.broadcast.CANCELLED".equals(action))
            {
            }
            else if ("com.velvibex.mitre.argentina.AudioCache.broadcast.ERROR".equals(action))
            {
                // Cache errors surface as a long toast; null or empty messages are dropped.
                final String error = intent.getStringExtra("com.velvibex.mitre.argentina.extra.ERROR_MESSAGE");
                if (error != null && error.length() > 0)
                {
                    Toast.makeText(Podcast26651.this, error, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
    
    
    // handle audio cache service connections
    
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder exposes the service through serviceReference, so this works only for a
            // service in the same process.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            
            // load the cache index
            audioCacheService.requestCache(getScreenName() + "_cache.dat");
    
            // Turns cache use on for the service only when it already holds this list, so another
            // screen's playback isn't changed.
            if (audioService != null && (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())))
                audioService.setUseCache(true);
            
            // give the adapter the audio cache service reference
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            // Gives the adapter the service so rows can show download and cache state; it is taken
            // back in onStop and onServiceDisconnected.
            if (adapter != null) adapter.setCacheIndex(audioCacheService);
            
            // Runs a cleanup now and again when the LOADED broadcast reports the index file read.
            startCacheCleanup();
        }
        
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // The adapter is told to stop using the cache at once, because the service may have
            // died with the process.
            cacheIndex = null;
            
            // release cache index
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setCacheIndex(null);
        }
    };
    
    
    private void startCacheCleanup()
    {
        // A new task each time, since an AsyncTask instance can be executed only once; onStop
        // cancels only the one stored here.
        cacheCleanupTask = new CacheCleanupTask();
        if (cacheCleanupTask != null) cacheCleanupTask.execute(new Void[0]);
    }
    
    private boolean isCachedFile(String filename)
    {
        // True only when the cache service is bound, the name is non-empty and the file it maps to
        // exists on storage; the cleanup task calls it from its background thread.
        return audioCacheService != null && (filename != null && filename.length() > 0)
                && new File(audioCacheService.getFilePath(filename)).exists();
    }
    
    
    // handles audio service bindings
    
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Reference taken through the binder, so this works only for a service in the same
            // process.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            audioServiceBound = true;
            
            // Without a local list, nothing is synchronised, but the menu is still refreshed
            // below.
            if (playlist != null && audioService != null)
            {
                // An empty or missing service list gets this screen's list; a list equal by id is
                // adopted from the service; a different list is left playing untouched.
                final Playlist servicePlaylist = audioService.getPlaylist();
                
                // if service playlist doesn't exist or is empty tell it to load current playlist
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    // initialize the service playlist
                    audioService.setPlaylist(playlist);
                    // Cache use is turned on together with the handover, so cached tracks play
                    // from storage.
                    audioService.playerType = 2;
                    
                    audioService.setUseCache(true);
                }
                else
                {
                    // The service's own object is adopted so its current index and playback state
                    // show directly in the rows.
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // use the playlist held by the service
                        playlist = servicePlaylist;
                        
                        // The list object is the service's, so only player type and cache use need
                        // setting here.
                        audioService.playerType = 2;
                        
                        audioService.setUseCache(true);
                        
                        // update the adapter's playlist
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                }
                
                // Cleanup is run again now that the current track can be read from the service.
                startCacheCleanup();
                
                // An autoplay request from before the binding plays track 0 now and is then
                // cleared.
                if (pendingRefresh)
                {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            // Re-checks go-to-current-track now that the service's list is known.
            supportInvalidateOptionsMenu();
        }
        
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            audioServiceBound = false;
        }
    };
    
    
    //---------------------------------------------------------------------------------------------
    // TRACK INFO HANDLING
    
    // track info helpers of this screen, created for each track info request
    protected MetadataFetchTask.StatusListener newStatusListener(AudioItem item)
    {
        // Factories for the info task helpers, each given this activity and, where needed, the
        // track; other podcast screens override them to supply their own helper classes.
        return new Podcast26651StatusListener(this, item);
    }
    
    protected InfoCallback newInfoCallback(AudioItem item)
    {
        return new Podcast26651InfoCallback(this, item);
    }
    
    protected Runnable newFallbackRunnable(AudioItem item)
    {
        return new Podcast26651FallbackRunnable(this, item);
    }
    
    protected Runnable newErrorRunnable()
    {
        return new Podcast26651ErrorRunnable(this);
    }
    
    
    // drops the finished or abandoned track info task and its pending track
    void cancelMetadataTask()
    {
        // break circular reference between task and callback instance
        trackInfoTask = null;
        // Both references go together so a late callback can't find a task or a track to act on.
        pendingTrack = null;
    }
    
    
    // called before the track info dialog is shown; this screen keeps no other state for it
    void setUpDefaultMetadata()
    {
    }
    
    
    // called once the track info fields are set; a fresh dialog starts at the top
    void setUpTrackInfoMetadata()
    {
        // A freshly loaded dialog always opens scrolled to the top.
        trackInfoScrollY = 0;
    }
    
    
    // receives the stream metadata of a live stream track
    void onMetadata(AudioItem audioItem, StreamMetadata metadata)
    {
        // A null result marks this stream's source as bad so the next info request for it skips
        // the network, and the dialog still opens with empty metadata.
        if (metadata == null)
        {
            // avoid trying the same bad page again in this activity instance
            lastBadHtml = audioItem.source;
            showTrackInfo(audioItem, StreamMetadata.empty());
        }
        else showTrackInfo(audioItem, metadata);
    }
    
    
    // returns true if bad page for this session hasn't been seen yet
    private boolean isNewBadHtml(String playlistEntry)
    {
        // True for any non-null source other than the one recorded in lastBadHtml; a null source
        // is never treated as new.
        return playlistEntry != null && !playlistEntry.equals(lastBadHtml);
    }
    
    
    // configure the info dialog for a track and display it
    private void showTrackInfo(final AudioItem track, final StreamMetadata metadata)
    {
            // The task and track are dropped first, so cancelling the progress dialog later has
            // nothing left to cancel.
            cancelMetadataTask();
            
            // post task completion and display dialog
            if (handler != null) handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Runs through the handler, so the dialog work happens on the thread that owns
                    // the handler; the progress dialog is removed before the info dialog appears.
                    removeDialog(DIALOG_PROGRESS);
                    
                    setTrackInfoStrings(track, metadata);
                    trackInfoScrollY = 0;
                    
                    // display the metadata
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    
                    isNewBadHtml(track.source);
                }
            });
    }
    
    
    // builds track info strings from an audio track data and metadata
    private void setTrackInfoStrings(final AudioItem audioItem, final StreamMetadata sm)
    {
        // Stream status lines are built only for real metadata; the shared StreamMetadata.empty()
        // object is compared by reference and treated as no metadata.
        if (sm != null && sm != StreamMetadata.empty())
        {
            final String lineSeparator = System.getProperty("line.separator");
            
            // Title, a blank line, then the current song, e.g. "My Station", an empty line and
            // "Artist - Song"; without a song title only the track title is used.
            if (sm.getSongTitle().length() > 0) trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + sm.getSongTitle();
            else trackInfoTitle = audioItem.title;
            
            // Five lines: online or offline from streamStatus, current and unique listeners, peak
            // listeners, maximum listeners and bitrate, each from a string resource.
            trackInfoShoutcast = String.format(
                    "%s" + lineSeparator +
                            "%s" + lineSeparator +
                            "%s" + lineSeparator +
                            "%s" + lineSeparator +
                            "%s",
                    ((sm.streamStatus != 0)
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)),
                    getString(R.string.metadata_current_listeners, sm.currentListeners, sm.uniqueListeners),
                    getString(R.string.metadata_peak_listeners, sm.peakListeners),
                    getString(R.string.metadata_max_listeners, sm.maxListeners),
                    getString(R.string.metadata_bitrate, sm.bitrate)
            );
        }
        else
        {
            // No metadata: the title alone, and an empty stream-status text so its section is
            // hidden.
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        // Year, artist and album are always cleared, so those sections stay hidden and only title,
        // status and description come from this method.
        trackInfoYear = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoDescription = audioItem.description;
    }
    
    
    //---------------------------------------------------------------------------------------------
    // DIALOG LIFECYCLE
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            // Starts the load for pendingTrack each time the progress dialog is shown, including
            // after a rotation re-shows it.
            case DIALOG_PROGRESS:
            {
                // start loading the info of the pending track
                final AudioItem track = pendingTrack;
                if (track != null)
                {
                    if (track.trackType.isLiveStream())
                    {
                        // A stream already known to fail is not fetched again; the dialog opens at
                        // once with empty metadata.
                        if (isNewBadHtml(track.source))
                        {
                            pendingTrack = track;
                            // The status listener gets this activity and the track; the task takes
                            // the stream source as its one argument.
                            final MetadataFetchTask task = new MetadataFetchTask(newStatusListener(track));
                            // allow task instance to be canceled by the progress dialog
                            trackInfoTask = task;
                            // trackInfoTask was set just before, so the progress dialog's cancel
                            // can stop this fetch.
                            task.execute(new String[]{track.source});
                        }
                        else
                        {
                            // previously checked this track and couldn't get info
                            showTrackInfo(track, StreamMetadata.empty());
                        }
                    }
                    else
                    {
                        // Non-stream tracks are read with TrackInfoTask, whose callback fills the
                        // dialog.
                        pendingTrack = track;
                        final InfoCallback callback = newInfoCallback(track);
                        
                        if (track.isAsset())
                        {
                            final TrackInfoTask task = new TrackInfoTask(callback);
                            trackInfoTask = task;
                            try
                            {
                                final String path = track.source;
                                final String folder = playlist.assetFolder;
                                // Asset path: folder, a slash and the file name, or the name alone
                                // when there is no folder; e.g. folder "audio" and "ep1.mp3" give
                                // "audio/ep1.mp3".
                                final String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            }
                            catch (IOException e)
                            {
                                // A missing asset or a failed open drops the task and posts the
                                // fallback runnable, so the dialog still opens.
                                e.printStackTrace();
                                cancelMetadataTask();
                                if (handler != null) handler.post(newFallbackRunnable(track));
                            }
                        }
                        else
                        {
                            // Remote and local file tracks are read from their source string.
                            final TrackInfoTask task = new TrackInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{track.source});
                        }
                    }
                }
                else if (handler != null) handler.post(newErrorRunnable());
                // No pending track means nothing to load, so the error runnable posted above
                // handles it.
                break;
            }

            case DIALOG_TRACK_INFO:
                // Fills the view inflated in onCreateDialog from the stored strings; every section
                // without text has its heading, line and text hidden.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView infoTextView;
                    TextView titleTextView;
                    
                    titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null)
                    {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            titleTextView.setText(trackInfoTitle);
                        }
                        else
                        {
                            // An empty title still shows a placeholder so the dialog is never
                            // blank at the top.
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    
                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistSeparator = trackInfoView.findViewById(R.id.artist_line);
                    infoTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistSeparator != null) artistSeparator.setVisibility(View.VISIBLE);
                        if (infoTextView != null)
                        {
                            infoTextView.setText(trackInfoArtist);
                            infoTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistSeparator != null) artistSeparator.setVisibility(View.GONE);
                        if (infoTextView != null) infoTextView.setVisibility(View.GONE);
                    }
                    
                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumSeparator = trackInfoView.findViewById(R.id.album_line);
                    infoTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumSeparator != null) albumSeparator.setVisibility(View.VISIBLE);
                        if (infoTextView != null)
                        {
                            infoTextView.setText(trackInfoAlbum);
                            infoTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumSeparator != null) albumSeparator.setVisibility(View.GONE);
                        if (infoTextView != null) infoTextView.setVisibility(View.GONE);
                    }
                    
                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearSeparator = trackInfoView.findViewById(R.id.year_line);
                    infoTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearSeparator != null) yearSeparator.setVisibility(View.VISIBLE);
                        if (infoTextView != null)
                        {
                            infoTextView.setText(trackInfoYear);
                            infoTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearSeparator != null) yearSeparator.setVisibility(View.GONE);
                        if (infoTextView != null) infoTextView.setVisibility(View.GONE);
                    }

                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
                    infoTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastSeparator != null) shoutcastSeparator.setVisibility(View.VISIBLE);
                        if (infoTextView != null)
                        {
                            infoTextView.setText(trackInfoShoutcast);
                            infoTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastSeparator != null) shoutcastSeparator.setVisibility(View.GONE);
                        if (infoTextView != null) infoTextView.setVisibility(View.GONE);
                    }

                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionSeparator = trackInfoView.findViewById(R.id.description_line);
                    infoTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionSeparator != null) descriptionSeparator.setVisibility(View.VISIBLE);
                        if (infoTextView != null)
                        {
                            infoTextView.setText(trackInfoDescription);
                            infoTextView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The scroll is posted because the description has not been laid
                                // out yet, and scrolling a view before layout has no effect.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionSeparator != null) descriptionSeparator.setVisibility(View.GONE);
                        if (infoTextView != null) infoTextView.setVisibility(View.GONE);
                    }
                }
                break;
        }
    }
    
    
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialogs created here are cached by the activity; onPrepareDialog refills them each time
        // they are shown.
        Dialog dialog = null;
        switch (id)
        {
            case DIALOG_PROGRESS:
                // create the progress dialog
                final ProgressDialog progress = new ProgressDialog(this);
                // Indeterminate because the info tasks report no progress, only completion.
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        // cancel metadata downloads
                        if (trackInfoTask != null)
                        {
                            // Cancelling the dialog cancels the running task and drops it with its
                            // track, so no info dialog appears later.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            
                            // Removing the dialog makes the next showDialog create a fresh one.
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;
            
            case DIALOG_TRACK_INFO:
                // create the track info dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // trackInfoView is inflated again each time this dialog is created, so
                // onPrepareDialog and onSaveInstanceState always see the view that is on screen.
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                // must keep the info view dismissed boolean in sync with button/dialog canceled actions
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog)
                            {
                                // must keep the info view dismissed boolean in sync with button/dialog canceled actions
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
        
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }
    

    //---------------------------------------------------------------------------------------------
    // PER-SCREEN VALUES (the other podcast lists override these)
    
    // names the playlist manager actions and broadcasts, and the playlist and cache files
    protected String getScreenName()
    {
        // The screen name is part of every manager action and broadcast and of the playlist and
        // cache file names, such as "Podcast26651_playlist.json".
        return "Podcast26651";
    }
    
    protected Class<?> getPlaylistManagerClass()
    {
        return Podcast26651_PlaylistManager.class;
    }
    
    protected Class<?> getEpisodeActivityClass()
    {
        return Podcast26651_Episode.class;
    }
    
    protected String getPlaylistId()
    {
        return "Podcast26651/podcast_playlist_680964_580972_26651";
    }
    
    protected int getTitleResId()
    {
        return R.string.Podcast26651_activity_title;
    }
    
    protected int getRowLayoutResId()
    {
        return R.layout.podcast_list_row_podcast26651;
    }
    
    protected int getTrackFilesResId()
    {
        return R.array.Podcast26651_track_files;
    }
    
    protected int getTrackTitlesResId()
    {
        return R.array.Podcast26651_track_titles;
    }
    
    protected int getTrackDescriptionsResId()
    {
        return R.array.Podcast26651_track_descriptions;
    }
    
    protected int getTrackTypesResId()
    {
        return R.array.Podcast26651_track_types;
    }
    
    // the playlist manager's static playlist slot, shared with the episode screen
    protected Playlist getManagerPlaylist()
    {
        // The manager's static slot carries lists between this screen, the manager service and the
        // episode screen without putting them into intents.
        return Podcast26651_PlaylistManager.getCurrentPlaylist();
    }
    
    protected void setManagerPlaylist(Playlist playlist)
    {
        Podcast26651_PlaylistManager.setCurrentPlaylist(playlist);
    }
    
    protected PlaylistStatus readManagerStatus()
    {
        // The manager's last recorded status, which decides what onRestart does.
        return Podcast26651_PlaylistManager.readStatus(this);
    }
    
    // true while the manager is loading or expanding
    protected boolean isManagerLoading()
    {
        // True while the manager is loading or expanding; onCreate then waits for its broadcast
        // instead of building a list.
        return Podcast26651_PlaylistManager.isLoadingOrExpanding(this);
    }
    
    protected boolean isManagerSaving()
    {
        // True while the manager is saving or expanding; onStop then skips its own save.
        return Podcast26651_PlaylistManager.isSavingOrExpanding(this);
    }
    
    protected boolean isManagerExpanding()
    {
        return Podcast26651_PlaylistManager.isExpanding(this);
    }
    
    
    //---------------------------------------------------------------------------------------------
    // ACTIVITY TYPE
    
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }
    
    
    @Override
    protected String getActivityTitleForAnalytics()
    {
        // The analytics title is the same string resource as the toolbar title.
        return getString(getTitleResId());
    }
    
    
    //---------------------------------------------------------------------------------------------
    // THEME AND PARENT NAVIGATION HANDLER METHODS
    
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }
    
    
    @Override
    public String[] getParentClassNamesArray()
    {
        // Class names listed in the activity_000_classes array resource are returned to the base
        // class as this screen's parent names.
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    protected boolean isParentReachable()
    {
        // Parent navigation is offered only when the shared helper reports the "material" theme is
        // available.
        return parentReachabilityHelper.isThemeAvailable(this, "material");
    }
    
    
    //---------------------------------------------------------------------------------------------
    // TOOLBAR COLOR CHANGE LISTENER
    
    @Override
    protected void onToolbarSwatchReady(int color, int titleColor)
    {
        // -1 means no color was found, so the last known toolbar color is kept.
        if (color != -1) toolbarColor = color;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
    
    
    //---------------------------------------------------------------------------------------------
    // TOOLBAR AND NAVIGATION
    
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
    
    
    @Override
    protected void onUserLeaveHint()
    {
    }
    
    
    //---------------------------------------------------------------------------------------------
    // CACHE CLEANUP TASK
    
    final class CacheCleanupTask extends AsyncTask
    {
        // ----------------------------------------------------------------------------------------
        
        public CacheCleanupTask()
        {
            super();
        }
        
        
        @Override
        protected Object doInBackground(Object[] parameters)
        {
            // Walks the list, clearing the downloaded flag of entries whose file is missing,
            // restarting queued downloads and aligning play states with the service's current
            // track; the returned flag tells onPostExecute whether to redraw.
            boolean changed = false;

            // This runs on a background thread, so the activity fields that the main thread
            // replaces or clears are read once. It reports no change when there is no playlist or
            // cache.
            final Playlist playlist = Podcast26651.this.playlist;
            final AudioCacheService audioCacheService = Podcast26651.this.audioCacheService;
            final AudioService audioService = Podcast26651.this.audioService;
            if (playlist != null && audioCacheService != null)
            {
                // Read once so every entry in this pass sees the same storage state.
                final boolean storageReadable = CachePolicy.isStorageReadable();
                final boolean storageWritable = CachePolicy.isStorageWritable();
                
                if (audioService != null)
                {
                    final boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                    // With another list on the service, AudioItem.empty() is compared against each
                    // item instead of a real track.
                    final AudioItem currentTrack = (isSame) ? audioService.getCurrentItem() : AudioItem.empty();
                    final int count = playlist.size();
    
                    // go through the playlist, checking items in the cache
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        final AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            final String path = item.source;
                            final boolean isTrack = item.isSameItem(currentTrack);
    
                            if (audioCacheService.contains(path))
                            {
                                final CacheItem
                                        cacheItem = audioCacheService.getItem(path);
    
                                // clear the downloaded flag of items whose file can't be found
                                if (cacheItem.downloaded && !(storageReadable && isCachedFile(path)))
                                {
                                    audioCacheService.setDownloaded(path, false);
                                    changed = true;
                                }
    
                                final CacheState cacheState = cacheItem.state;
    
                                // Queued downloads are restarted only when storage is writable,
                                // and only for remote files that are not live streams.
                                if (storageWritable && cacheState == CacheState.QUEUED)
                                {
                                    // restart queued downloads
                                    if (item.isRemote() && !item.trackType.isLiveStream())
                                    {
                                        // download the track
                                        audioCacheService.download(item.source, false, false);
                                    }
                                }
                                else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING)
                                {
                                    // stop items that are no longer the current track of the audio service
                                    if (!isSame || !isTrack)
                                    {
                                        audioCacheService.setState(path, CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // update the state of the current track
                            if (isSame && isTrack)
                            {
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        audioCacheService.setState(path, CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        audioCacheService.setState(path, CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (audioService.isPaused())
                                {
                                    audioCacheService.setState(path, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a playback service only the downloaded flags can be checked, as play
                    // states have nothing to compare with.
                    final int count = playlist.size();
    
                    // go through the playlist, checking items in the cache
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        final AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            final String path = item.source;
    
                            if (audioCacheService.contains(path))
                            {
                                final CacheItem cacheItem = audioCacheService.getItem(path);
    
                                // clear the downloaded flag of items whose file can't be found
                                if (cacheItem.downloaded && !(storageReadable && isCachedFile(path)))
                                {
                                    audioCacheService.setDownloaded(path, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            
            // Boxed because the raw AsyncTask type returns Object; onPostExecute casts it back.
            return new Boolean(changed);
        }
    
        // the boolean result is true if the cache and/or current track have changed
        @Override
        protected void onPostExecute(Object changed)
        {
            // Redraws only when the pass changed something and was not cancelled, since onStop
            // cancels the task when the screen is leaving.
            if (!isCancelled() && ((Boolean)changed).booleanValue())
            {
                if (recyclerView != null)
                {
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }
    
    
    //---------------------------------------------------------------------------------------------
    // WRITE SETTINGS PERMISSION CALLBACKS
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // self-handled
            case REQUEST_MANAGE_WRITE_SETTINGS:
                // Returning from the write-settings screen: if writing is now allowed, the stored
                // request continues to the storage permission step; otherwise it is dropped.
                if (canWriteSettings())
                {
                    // perform pending actions
                    if (pendingType != -1 && pendingItemId != -1)
                        handleWriteStorageRequest(pendingType, pendingItemId);
                }
                else
                {
                    // clear pending actions
                    pendingType = -1;
                    pendingItemId = -1;
                }
                break;
        }
        
        // The base class still sees every result, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onRequestPermissionsResult(
            final int requestCode, final String permissions[], final int[] grantResults)
    {
        // Request codes 1, 2 and 3 are the pendingType values passed to requestPermissions and map
        // to ringtone, notification and alarm.
        switch (requestCode)
        {
            // A denied request, or one with empty result arrays, does nothing.
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // permission granted -> perform the action
                    setAsRingtoneOfType(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
        
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // permission granted -> perform the action
                    setAsRingtoneOfType(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
        
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // permission granted -> perform the action
                    setAsRingtoneOfType(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
        
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        
        // forget the set ringtone request
        pendingType = -1;
        // Cleared after every result, including codes handled by the base class, so no stale
        // request stays behind.
        pendingItemId = -1;
    }
    
    
    @Override
    protected void setContentView()
    {
        // Hook the base activity calls to set this screen's layout, which holds the recycler, the
        // ad container and the player views.
        setContentView(R.layout.audio_main);
    }
    
    
    //---------------------------------------------------------------------------------------------
    // BROADCAST RECEIVERS AND HANDLERS

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        // ----------------------------------------------------------------------------------------

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Receives RINGTONE_SET and ERROR from SetRingtoneService while registered between
            // onStart and onStop; neither action changes anything in this screen.
            final String action = intent.getAction();

            if ("com.velvibex.mitre.argentina.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.velvibex.mitre.argentina.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }
}
