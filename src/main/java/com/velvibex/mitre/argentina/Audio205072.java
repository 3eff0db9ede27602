/*
 * Runs an audio playlist screen. It builds or loads a playlist, lists it in a RecyclerView through
 * PlaylistAdapter, and drives playback by binding to AudioService and sending it play, pause,
 * stop, next and previous intents. The service and a playlist manager service report back through
 * broadcast receivers. These are registered in onStart and unregistered in onStop, and they update
 * the seek bar, title, play/pause buttons and list rows. Shuffle and repeat modes persist in a
 * named preferences file and are pushed into both the local and the service playlist. Long-press
 * row menus set a track as a ringtone, notification or alarm sound through a chain of settings and
 * storage permission checks; they also share the track, manage cached downloads or open a
 * two-stage track info dialog whose contents survive recreation through the saved instance state.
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
import android.text.format.DateUtils;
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
import android.widget.AdapterView;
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
 * Implements the adapter's click, context menu, playlist and cache listener interfaces, so
 * PlaylistAdapter calls straight back into this activity. The fields audioService and playlist tie
 * the receivers, connections and UI methods together; nearly every method checks one or both for
 * null before acting.
 */
public class Audio205072 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.PlaylistChangeListener, PlaylistAdapter.CacheChangeListener
{
    // STATIC
    private static boolean firstRun = true;
    /**
     * Stays -1 until onCreate resolves it from the class name through ActivityUtils. It then
     * selects the activity label that both share paths fall back to when no track title is
     * available.
     */
    int themeIndex = -1;
    /**
     * Static, so it is shared by every instance; here it is only asked whether the material theme
     * is available, which decides parent navigation.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

    /**
     * Permission flow state: the sound type code (1 ringtone, 2 notification, 3 alarm) and the
     * playlist row waiting on a settings screen, a rationale dialog or a permission prompt. A
     * value of -1 in both means nothing is pending; the grant, denial and cancel paths of the flow
     * reset them.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;
    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single Toast that showToast creates on first use and then reuses by replacing its text.
     */
    private Toast toast = null;

    /**
     * Tint for enabled controls and for inactive shuffle/repeat indicators. Both keep this
     * starting value until applyToolbarTheme derives them from the toolbar theme or a supplied
     * color.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * Swatch color received in onToolbarSwatchReady and painted behind the music controls.
     */
    private int toolbarColor;

    /**
     * Receives AudioService broadcasts while the activity is started and mirrors playback into the
     * controls. Every broadcast is dropped unless the service is playing this activity's playlist,
     * so playback started from another playlist never moves this seek bar or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // isPlaylistActive is also false while audioService is null, so broadcasts arriving
            // before onServiceConnected are ignored as well.
            boolean serviceActive = isPlaylistActive();
            if (!serviceActive)
            {
                return;
            }

            if ("com.velvibex.mitre.argentina.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.velvibex.mitre.argentina.extra.STATE");
                intent.getIntExtra("com.velvibex.mitre.argentina.extra.PLAYER_TYPE", 0);
                // PlaybackState.valueOf throws IllegalArgumentException for a name that is not a
                // PlaybackState, and NullPointerException when the STATE extra is absent.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    // A new track is loading: show its title from the service, switch to the pause
                    // button, end any paused-state blinking, and rewind the bar and time text to
                    // zero.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        // The blink runnable may have left the time view INVISIBLE on its last
                        // tick, so after stopping the timer the view is forced visible.
                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    }

                    case Playing:
                    {
                        // refreshSeekBar sets max, position and total time from the service and
                        // starts the one-second progress polling.
                        refreshSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;
                    }
                    // While paused, the elapsed time flashes; blinkTimer's runnable toggles the
                    // view on each tick until another state stops it.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }

                        break;
                    }
                    case Stopped:
                    {
                        // onStop nulls the cached seekBar, so it is looked up again here before
                        // being reset to zero.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)Audio205072.this.findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // After a stop the title is blanked unless it already shows the no-track
                        // placeholder, so a stopped player shows either nothing or that
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }

                        break;
                    }
                    default:
                        break;
                }

                // Every state change redraws all rows so they can reflect the new playback state
                // of the current track.
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null)
                {
                    a.notifyDataSetChanged();
                }
            }
            else if ("com.velvibex.mitre.argentina.broadcast.POSITION_CHANGED".equals(action))
            {
                // Moves the bar to the broadcast position and shows it as text; a missing
                // SEEK_POSITION extra counts as 0.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.velvibex.mitre.argentina.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                }
            }
            else if ("com.velvibex.mitre.argentina.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.velvibex.mitre.argentina.extra.NOW_PLAYING_TEXT");
                // A missing or empty text becomes the no-track string. A non-empty text is still
                // blanked while the service is stopped, matching the Stopped case, unless the
                // title already shows the placeholder.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    text = "";
                }
                setTrackTitle(text);
            }
            else if ("com.velvibex.mitre.argentina.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.velvibex.mitre.argentina.broadcast.ERROR".equals(action))
            {
                // An error message replaces the track title; an error broadcast without a message
                // leaves the title unchanged.
                String errorText = intent.getStringExtra("com.velvibex.mitre.argentina.extra.ERROR_MESSAGE");
                if (errorText != null)
                {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Content view of track info dialog 2. It is created in onCreateDialog, filled by
     * updateTrackInfoViews and read in onSaveInstanceState for its scroll offset.
     */
    private View trackInfoView;
    /**
     * Track info dialog contents and scroll offset. showTrackInfo fills them and
     * onSaveInstanceState stores them, so after recreation updateTrackInfoViews can refill the
     * dialog without fetching again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Source compared in isNewHtml. While a live stream's source equals it, onPrepareDialog skips
     * the metadata fetch and posts Audio205072_ShowTrackInfoTask instead. It is kept across
     * recreation under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the playlist manager service rather than straight from
     * resources. It decides whether the playlist is loaded on create, saved on stop and reloaded
     * or re-expanded on restart.
     */
    private boolean playlistExpandable;
    /**
     * When true, setupRecyclerAdapter or onServiceConnected starts track 0 once both playlist and
     * service exist, then clears it; onCreate sets it false.
     */
    private boolean startPlaybackPending;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item of the options menu. It stays null until onCreateOptionsMenu runs, and also
     * when refresh is not offered; the animation methods check it before touching the menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * True while track info dialog 2 is meant to be up. It is saved so recreation knows to restore
     * the dialog, and cleared by the dialog's OK button or cancel.
     */
    boolean showingTrackInfo;
    /**
     * This activity's playlist. Once bound, it may be swapped for the service's own instance when
     * both describe the same playlist; from then on, current index and state changes are made on
     * one shared object.
     */
    private Playlist playlist;
    private CacheIndex cacheInfo;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * serviceBindRequested keeps onStart and playTrackAt from binding a second time before
     * onServiceConnected sets serviceBound; onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Last text given to setTrackTitle, recorded even when the view is absent. It is saved across
     * recreation and compared against the no-track string by the receiver.
     */
    private String statusText;
    /**
     * Set when a refresh animation is requested before the menu item exists, so
     * onCreateOptionsMenu can start it later; saved under StartProgressWhenActionReady.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps its refresh item. It is set true only for expandable
     * playlists.
     */
    private boolean refreshNeeded;
    /**
     * Feature switches for the row context menu and the share action; all start true and no method
     * in this class changes them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Visibility that the next blink tick applies; each tick applies it and then flips it.
     */
    private boolean blinkVisible = false;

    /**
     * Bound playback service, set in onServiceConnected and nulled in onDestroy. It is used
     * directly for state queries and also supplies the action strings and class for command
     * intents.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set by cacheConnection once the cache service binds, and read by the context menu download,
     * cancel, rewind and delete actions.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    /**
     * Created with the activity on its thread, so runnables posted from fetch callbacks run where
     * they can show and remove dialogs.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * Syncs the screen with AudioService once bound: it rebuilds the seek bar, resumes blinking if
     * playback is paused, reconciles the two playlists and refreshes the mode indicators.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder serviceBinder)
        {
            // The binder exposes the running service through serviceReference; the cast assumes
            // every bind through this connection yields a ServiceBinder.
            audioService = (AudioService)((ServiceBinder)serviceBinder).serviceReference.get();
            serviceBound = true;
            refreshSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (Audio205072.this.blinkTimer != null)
                {
                    Audio205072.this.blinkTimer.start();
                }
            }

            // If the service has no tracks, it adopts this playlist. If it already plays the same
            // playlist, this activity switches to the service's instance, so both share one
            // current index and state. A different playlist in the service is left alone until the
            // user plays from this screen.
            if (playlist != null && audioService != null)
            {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setUseCache(false);
                }
                else if (playlist.isSamePlaylist(serviceList))
                {
                    playlist = serviceList;
                    audioService.startPosition = 0;
                    audioService.setUseCache(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // A start requested before the service was bound happens now, from the first
                // track.
                if (startPlaybackPending)
                {
                    playTrackAt(0);
                    startPlaybackPending = false;
                }
            }

            // getShuffleMode and getRepeatMode read the saved preferences first, so the indicators
            // follow the user's stored choice rather than the service's list.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the bound flag changes here; audioService keeps its last reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * When connected, it asks the cache service for this activity's cache file; when disconnected,
     * it drops the cache index.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder serviceBinder)
        {
            ServiceBinder binder = (ServiceBinder)serviceBinder;
            cacheService = (AudioCacheService)binder.serviceReference.get();
            cacheServiceBound = true;
            cacheService.requestCache("Audio205072_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            cacheInfo = null;
        }
    };

    /**
     * Second stage of the sound-setting flow, reached once WRITE_SETTINGS is held: it checks the
     * external storage write permission. If granted, it calls setAsSound at once and clears the
     * pending state. If not, it requests the permission with the sound type as request code, so
     * onRequestPermissionsResult can map 1, 2 and 3 back to ringtone, notification and alarm. A
     * rationale dialog comes first when the platform says one is due.
     */
    private void setRingtoneWithPermission(int type, int position)
    {
        pendingRequestCode = type;
        pendingRequestArg = position;
        int permissionResult = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionResult != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an expanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                String message = getString(R.string.file_save_permission_request);
                // The rationale is a confirm dialog: OK launches the real request with the stored
                // code, while Cancel or back clears the pending state so no stale row remains.
                showConfirmDialog(message, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                ActivityCompat.requestPermissions(Audio205072.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            }
                            default:
                            {
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else
        {
            // Type codes map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm; any
            // other code sets nothing but still clears the pending state.
            switch (type)
            {
                case 1:
                {
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2:
                {
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3:
                {
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the playlist from Audio205072_playlist.json,
     * passing maxAge in milliseconds as the extra MAX_AGE_MILLISECS. PlaylistManagerReceiver
     * handles the reply: PLAYLIST_LOADED shows the list, and PLAYLIST_NOT_LOADED triggers
     * expandPlaylist.
     */
    private void loadPlaylistService(long maxAge)
    {
        Intent intent = new Intent("com.velvibex.mitre.argentina.Audio205072.PlaylistManager.action.LOAD", null, this, Audio205072_PlaylistManager.class);
        String filename = "Audio205072_playlist.json";
        intent.putExtra("com.velvibex.mitre.argentina.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.velvibex.mitre.argentina.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Background pass that reconciles each playlist item's cache entry with the disk and the
     * player. It clears the downloaded flag when the file is gone or storage is unreadable, starts
     * queued downloads when storage is writable, and re-marks which item is playing, streaming or
     * paused. It returns Boolean true if any entry changed, and onPostExecute then redraws the
     * list.
     */
    final class PlaylistCacheSyncTask extends AsyncTask
    {
        /**
         * Owning activity; its playlist and services are read from the worker thread during the
         * pass.
         */
        Audio205072 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean result = false;
            // Without a playlist or a cache service there is nothing to reconcile, so the pass
            // reports no change.
            if (activity.playlist == null || activity.cacheService == null)
            {
                result = false;
            }
            else
            {
                // keep means the files are readable, so a downloaded entry may keep its flag;
                // download means storage is writable, so queued items may be fetched.
                boolean keep = CachePolicy.isStorageReadable();
                boolean download = CachePolicy.isStorageWritable();
                if (activity.audioService != null)
                {
                    // Play-state marks apply only while the service plays this playlist; otherwise
                    // the current track is compared against AudioItem.empty().
                    boolean playlistActive = activity.playlist != null && activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem serviceTrack = (playlistActive) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    boolean changed = false;
                    int n = activity.playlist.size();

                    // isCancelled is tested before each item, so cancelling the task in onStop
                    // ends the pass early without touching the remaining entries.
                    for (int i = 0; i < n && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }
                        String source = item.source;
                        boolean isCurrent = item.isSameItem(serviceTrack);
                        if (activity.cacheService.contains(source))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(source);
                            if (cacheItem.downloaded)
                            {
                                // A downloaded entry keeps its flag only if storage is readable,
                                // the source is non-empty and a file exists at the cache service's
                                // path for that source.
                                boolean haveFile = keep && activity.cacheService != null && source != null && source.length() > 0 && new File(activity.cacheService.getFilePath(source)).exists();
                                if (!haveFile)
                                {
                                    activity.cacheService.setDownloaded(source, false);
                                    changed = true;
                                }
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items that are downloadable and not live streams start
                            // downloading, with the third argument false as in the no-autoplay
                            // download action.
                            if (download && state == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable())
                                {
                                    if (item.trackType.isLiveStream())
                                    {
                                    }
                                    else
                                    {
                                        activity.cacheService.download(item.source, false, false);
                                    }
                                }
                            }
                            else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                            {
                                // Any PLAYING or STREAMING mark left on an item that is not the
                                // service's current track of this playlist is reset to STOPPED.
                                if ((!playlistActive) || !isCurrent)
                                {
                                    activity.cacheService.setState(source, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The current track is then marked STREAMING or PLAYING according to how
                        // the service plays it, or PAUSED; a stopped service leaves the item's
                        // mark as it was.
                        if (playlistActive && isCurrent)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    activity.cacheService.setState(source, CacheItem.CacheState.STREAMING);
                                    changed = true;
                                }
                                else
                                {
                                    activity.cacheService.setState(source, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.cacheService.setState(source, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                    result = changed;
                }
                else
                {
                    // With no bound player only the downloaded flags are checked; play-state marks
                    // are left untouched.
                    boolean changed = false;
                    int n = activity.playlist.size();

                    for (int i = 0; i < n && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }
                        String source = item.source;
                        if (activity.cacheService.contains(source))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(source);
                            if (cacheItem.downloaded)
                            {
                                boolean haveFile = keep && activity.cacheService != null && source != null && source.length() > 0 && new File(activity.cacheService.getFilePath(source)).exists();
                                if (!haveFile)
                                {
                                    activity.cacheService.setDownloaded(source, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                    result = changed;
                }
            }

            // Boxed because the raw AsyncTask signature passes results as Object.
            return new Boolean(result);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the UI thread after the pass; a cancelled task, or a pass with no changes,
         * leaves the list as it is.
         */
        @Override
        protected final void onPostExecute(Object obj)
        {
            Boolean result = (Boolean)obj;
            boolean changed = result;
            if (!isCancelled() && changed)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter a = activity.recyclerView.getAdapter();
                    if (a != null)
                    {
                        a.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private PlaylistCacheSyncTask cacheSyncTask;

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE. Unlike getPreferences, which
     * stores the list position and player state, it is not tied to this activity's class name.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.velvibex.mitre.argentina.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Resolves the repeat mode from the saved preference, defaulting to OFF when nothing is saved.
     * valueOf never returns null, so the playlist and service fallbacks apply only when the
     * preferences object is null. A saved name that is not a RepeatMode makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        if (mode == null)
        {
            Playlist list = playlist;
            if (list != null)
            {
                mode = list.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup order as getRepeatMode, using the key PLAYLIST_MODE with SEQUENTIAL as the
     * default and the same exception on an unknown stored name.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        if (mode == null)
        {
            Playlist list = playlist;
            if (list != null)
            {
                mode = list.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Flashes the elapsed-time text while paused: each tick shows or hides the view and flips
     * blinkVisible. It is started on a Paused broadcast, on connecting to a paused service and
     * after a loaded playlist; other states and onStop stop it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Reads the service position once per run and reposts itself every 1000 ms while the service
     * is playing. When playback stops, the chain ends, and refreshSeekBar restarts it. A position
     * of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null && seekBar != null)
            {
                int time = audioService.getCurrentPosition();
                if (time != -1)
                {
                    seekBar.setProgress(time);
                    setCurrentTimeText(TimeFormatter.formatTime(time));
                }
                else
                {
                    seekBar.setProgress(time);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Builds share text for a row: the title, then whichever of artist, album and genre exist, in
     * parentheses and joined by commas, then the source for remote items, all wrapped in the
     * listening_to string. Example: title Song, artist A, genre G and no album give Song (A, G); a
     * remote item with source s becomes Song (A, G) s. An untitled item uses its source alone, and
     * a null item gives an empty title.
     */
    private String buildNowPlayingText(final AudioItem item)
    {
        String trackTitle = "";
        if (item != null)
        {
            trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0)
            {
                String artists = item.artist;
                String albums = item.album;
                String genres = item.genre;
                boolean haveArtist = artists != null && artists.length() > 0;
                boolean haveAlbum = albums != null && albums.length() > 0;
                boolean haveGenre = genres != null && genres.length() > 0;
                if (haveArtist || haveAlbum || haveGenre)
                {
                    trackTitle += " (";
                    if (haveArtist)
                    {
                        trackTitle += artists;
                        if (haveAlbum)
                        {
                            trackTitle += ", " + albums;
                        }
                        if (haveGenre)
                        {
                            trackTitle += ", " + genres;
                        }
                    }
                    else if (haveAlbum)
                    {
                        trackTitle += albums;
                        if (haveGenre)
                        {
                            trackTitle += ", " + genres;
                        }
                    }
                    else if (haveGenre)
                    {
                        trackTitle += genres;
                    }
                    trackTitle += ")";
                }
                if (item.isRemote())
                {
                    if (trackTitle.length() > 0)
                    {
                        trackTitle += " ";
                    }
                    trackTitle += item.source;
                }
            }
            else if (item.source != null && item.source.length() > 0)
            {
                trackTitle = item.source;
            }
            else
            {
                trackTitle = "";
            }
        }
        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Row tap from the adapter: negative positions are ignored, and any other row starts playing
     * through playTrackAt.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }
        playTrackAt(position);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for a row: the group id names the action (6 track info, 1
     * ringtone, 2 notification, 3 alarm, 4 share) and the item id carries the row position for
     * onContextItemSelected. An invalid row gets no menu, a null item gets a generic header and no
     * track info entry, and the ringtone entry also needs hasTelephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null || !playlist.isValidIndex(position))
        {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneMenuEnabled && hasTelephony())
        {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled)
        {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled)
        {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled)
        {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Every group case below marks the selection processed even when its guard skips the action,
     * so only unknown groups or a position of -1 reach the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem)
    {
        boolean processed = false;
        // Item ids carry the row position and group ids carry the action, as set in
        // onCreateItemContextMenu; -1 means no row.
        final int position = menuItem.getItemId();
        if (position != -1)
        {
            switch (menuItem.getGroupId())
            {
                // Each sound action first needs WRITE_SETTINGS, which always passes below API 23.
                // Without it the user is sent to the system settings screen, and the flow resumes
                // in onActivityResult.
                case 1:
                {
                    if (ringtoneMenuEnabled)
                    {
                        boolean canSetRingtone = canWriteSettings();
                        if (canSetRingtone)
                        {
                            setRingtoneWithPermission(1, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    processed = true;
                    break;
                }

                case 2:
                {
                    if (notificationMenuEnabled)
                    {
                        boolean canSetRingtone = canWriteSettings();
                        if (canSetRingtone)
                        {
                            setRingtoneWithPermission(2, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    processed = true;
                    break;
                }

                case 3:
                {
                    if (alarmMenuEnabled)
                    {
                        boolean canSetRingtone = canWriteSettings();
                        if (canSetRingtone)
                        {
                            setRingtoneWithPermission(3, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    processed = true;
                    break;
                }

                case 4:
                {
                    if (shareMenuEnabled)
                    {
                        // Share text comes from the row's own metadata; the activity-label
                        // fallback matches the one used by the options menu share.
                        Intent sendIntent = null;
                        if (playlist != null)
                        {
                            AudioItem item = playlist.getItem(position);
                            if (item != null)
                            {
                                String trackTitle = buildNowPlayingText(item);
                                if (trackTitle.length() == 0)
                                {
                                    String listeningTo = ActivityUtils.getActivityLabel(this, themeIndex);
                                    trackTitle = getString(R.string.listening_to, listeningTo);
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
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
                        if (sendIntent != null)
                        {
                            startActivity(sendIntent);
                        }
                    }
                    processed = true;
                    break;
                }

                // Track info: the row's item is stored and progress dialog 3 is shown, so
                // onPrepareDialog starts the fetch for pendingTrackInfoItem.
                case 6:
                {
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(position);
                        if (item != null)
                        {
                            boolean isLiveStream = item.trackType.isLiveStream();
                            pendingTrackInfoItem = item;
                            showDialog(3);
                        }
                    }
                    processed = true;
                    break;
                }

                // Downloads a downloadable, non-live item with autoplay on. It uses the bound
                // cache service directly or, when unbound, a DOWNLOAD intent carrying the source
                // and AUTOPLAY true, which the cache service handles on its own thread.
                case 11:
                {
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(position);
                        if (item != null && item.isDownloadable())
                        {
                            if (item.trackType.isLiveStream())
                            {
                            }
                            else
                            {
                                if (cacheService != null)
                                {
                                    cacheService.download(item.source, false, true);
                                }
                                else
                                {
                                    Intent intent = new Intent("com.velvibex.mitre.argentina.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.velvibex.mitre.argentina.extra.FROM_URI", item.source);
                                    intent.putExtra("com.velvibex.mitre.argentina.extra.AUTOPLAY", true);
                                    // uses service thread
                                    startService(intent);
                                }
                                getEventKey();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    processed = true;
                    break;
                }

                // Same download path as the previous case but with autoplay off, both in the
                // direct call and in the intent.
                case 12:
                {
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(position);
                        if (item != null && item.isDownloadable())
                        {
                            if (item.trackType.isLiveStream())
                            {
                            }
                            else
                            {
                                if (cacheService != null)
                                {
                                    cacheService.download(item.source, false, false);
                                }
                                else
                                {
                                    Intent intent = new Intent("com.velvibex.mitre.argentina.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.velvibex.mitre.argentina.extra.FROM_URI", item.source);
                                    intent.putExtra("com.velvibex.mitre.argentina.extra.AUTOPLAY", false);
                                    // uses service thread
                                    startService(intent);
                                }
                            }
                        }
                    }
                    processed = true;
                    break;
                }

                // Cancelling a download needs the bound cache service; unlike download and delete,
                // there is no intent fallback.
                case 13:
                {
                    if (playlist != null && cacheService!= null)
                    {
                        AudioItem item = playlist.getItem(position);
                        if (item != null)
                        {
                            cacheService.cancelDownload(item.source);
                        }
                    }
                    processed = true;
                    break;
                }

                // Both this and the next case start the row's track from the beginning through
                // playTrackAt.
                case 14:
                {
                    playTrackAt(position);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    processed = true;
                    break;
                }

                case 15:
                {
                    playTrackAt(position);
                    getEventKey();
                    getActivityTitleForAnalytics();

                    processed = true;
                    break;
                }

                // Pause here, and stop in the next case, act only when the row is the service's
                // current track in this playlist, so long-pressing another row cannot pause or
                // stop what is playing.
                case 16:
                {
                    if (audioService != null && playlist != null)
                    {
                        Playlist serviceList = audioService.getPlaylist();
                        boolean playlistActive = playlist.isSamePlaylist(serviceList);
                        if (playlistActive && playlist.isCurrentIndex(position))
                        {
                            audioService.startPosition = 0;
                            audioService.setUseCache(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    processed = true;
                    break;
                }

                case 17:
                {
                    if (audioService != null && playlist != null)
                    {
                        Playlist serviceList = audioService.getPlaylist();
                        boolean playlistActive = playlist.isSamePlaylist(serviceList);
                        if (playlistActive && playlist.isCurrentIndex(position))
                        {
                            audioService.startPosition = 0;
                            audioService.setUseCache(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    processed = true;
                    break;
                }

                // Rewinds a row. The playing track is sought to 0 and its cached position reset;
                // any other row only has its cached position reset, which needs the cache service.
                // The list is redrawn only if something changed.
                case 18:
                {
                    boolean changed = false;
                    if (audioService != null && playlist != null)
                    {
                        Playlist serviceList = audioService.getPlaylist();
                        boolean playlistActive = playlist.isSamePlaylist(serviceList);
                        boolean sourceActive = playlistActive && playlist.isCurrentIndex(position);
                        // reset service playback to beginning when active
                        if (sourceActive)
                        {
                            audioService.startPosition = 0;
                            audioService.setUseCache(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                            {
                                cacheService.setPosition(playlist.getSourceAt(position), 0);
                            }
                            changed = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setPosition(playlist.getSourceAt(position), 0);
                            changed = true;
                        }

                        if (changed)
                        {
                            RecyclerView.Adapter a = recyclerView.getAdapter();
                            if (a != null)
                            {
                                a.notifyDataSetChanged();
                            }
                        }
                    }
                    processed = true;
                    break;
                }

                // Deletes the row's cached file, directly or, when the cache service is not bound,
                // through a DELETE intent carrying the source.
                case 19:
                {
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(position);
                        if (item != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteCachedFile(item.source);
                            }
                            else
                            {
                                // kick off service intent
                                Intent intent = new Intent("com.velvibex.mitre.argentina.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.velvibex.mitre.argentina.extra.FROM_URI", item.source);
                                // uses service thread
                                startService(intent);
                            }
                        }
                    }
                    processed = true;
                    break;
                }

                default:
                    break;
            }

        }

        return processed || super.onContextItemSelected(menuItem);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.velvibex.mitre.argentina.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.velvibex.mitre.argentina.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Handles the playlist manager's replies. A loaded or expanded playlist replaces the local one
     * and is handed to the service when appropriate. A not-loaded reply triggers an expansion, and
     * an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.velvibex.mitre.argentina.Audio205072.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced: the service should follow the new list
                // only if it has none or was playing the old one.
                boolean currentActive = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist tmp = Audio205072_PlaylistManager.getCurrentPlaylist();
                if (tmp != null)
                {
                    // The saved modes overwrite whatever the loaded file held, so the user's
                    // current shuffle and repeat choices survive a reload.
                    playlist = tmp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(playlist);
                    setupRecyclerAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the loaded playlist back through setCurrentPlaylist and a SAVE
                    // intent.
                    savePlaylistToFile();
                    if (currentActive && audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshSeekBar();
                    // If playback was paused on this playlist, the elapsed time resumes blinking.
                    if (audioService != null && isPlaylistActive())
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinkTimer != null)
                            {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.velvibex.mitre.argentina.Audio205072.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // kick off playlist expansion
                expandPlaylist();
            }
            else if ("com.velvibex.mitre.argentina.Audio205072.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handover as for a loaded playlist; the expand request already asked the
                // manager to save afterwards, so no separate save is sent here.
                boolean currentActive = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist tmp = Audio205072_PlaylistManager.getCurrentPlaylist();
                if (tmp != null)
                {
                    playlist = tmp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(playlist);
                    setupRecyclerAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (currentActive && audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }


                // The refresh spinner stops once the expanded broadcast arrives, whether or not a
                // playlist came back.
                stopRefreshAnimation();
            }
            else if ("com.velvibex.mitre.argentina.Audio205072.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.velvibex.mitre.argentina.Audio205072.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String response = intent.getStringExtra("com.velvibex.mitre.argentina.PlaylistManager.extra.STATUS");
                if (response != null)
                {
                    // valueOf throws if STATUS holds a name that is not a PlaylistStatus; only
                    // ERROR_EXPANDING is acted on.
                    PlaylistStatus status = PlaylistStatus.valueOf(response);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Plays a row. It moves the local current index, hands the whole playlist to the service and
     * sends a play intent with TRACK_INDEX from position 0 without the cache. Nothing is sent if
     * the service is unbound or the adapter has no item at that position. titleView is nulled so
     * the next refreshSeekBar reloads the now-playing title from the service.
     */
    private void playTrackAt(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null)
        {
            // kick off service
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setUseCache(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.velvibex.mitre.argentina.extra.TRACK_INDEX", position);
            startService(intent);
            titleView = null;
            // If not yet bound, it binds with the same play intent and onServiceConnected rebuilds
            // the bar; otherwise the bar is rebuilt at once.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            }
            else
            {
                refreshSeekBar();
            }
        }
    }

    /**
     * Lower-cases the type name and appends a suffix, giving audio_event.
     */
    private static String getEventKey()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Final step of the sound flow. It requires mounted external storage, a playlist and a valid
     * row, and refuses live streams and, without telephony, ringtones, each with a toast naming
     * the sound type. Otherwise SetRingtoneService receives the item, the playlist's asset folder
     * and the RingtoneManager type.
     */
    private void setAsSound(final int position, final int type)
    {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState))
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null)
                {
                    if (item.trackType.isLiveStream())
                    {
                        String typeName = getSoundTypeName(type);
                        String message = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.velvibex.mitre.argentina.SetRingtoneService.AUDIO_ITEM", item);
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
        }
        else
        {
            String typeName = getSoundTypeName(type);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Display name for a RingtoneManager type; any other value throws IllegalArgumentException,
     * and every caller in this class passes one of the three types.
     */
    private String getSoundTypeName(int type)
    {
        String typeName = "";
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                typeName = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                typeName = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                typeName = getString(R.string.alarm_sound);
                break;
            }
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * statusText is recorded even when the view is absent, so onSaveInstanceState keeps it. The
     * view is looked up again whenever onStop or playTrackAt has cleared the cached reference.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;

        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    /**
     * Looks up and caches the total-time view on first use; does nothing if the layout has no such
     * view.
     */
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * Same lazy lookup for the elapsed-time view, which the blink timer also toggles.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Builds a playlist with this activity's id, automatic source, saved modes and class name, and
     * publishes it through setCurrentPlaylist before the manager starts. The EXPAND intent names
     * the four track resource arrays and asks for a save to the JSON file afterwards. The result
     * arrives as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING; the refresh spinner runs
     * meanwhile.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.velvibex.mitre.argentina.Audio205072.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio205072_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = "Audio205072/playlist_680964_580972_205072";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio205072_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.velvibex.mitre.argentina.PlaylistManager.extra.FILES_RES_ID", R.array.Audio205072_track_files);
        intent.putExtra("com.velvibex.mitre.argentina.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio205072_track_titles);
        intent.putExtra("com.velvibex.mitre.argentina.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio205072_track_descriptions);
        intent.putExtra("com.velvibex.mitre.argentina.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio205072_track_types);
        String filename = "Audio205072_playlist.json";
        intent.putExtra("com.velvibex.mitre.argentina.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.velvibex.mitre.argentina.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Attaches a PlaylistAdapter on first use or swaps its playlist afterwards, then scrolls back
     * to the saved listIndex. If a start is pending, it plays track 0 when the service is stopped,
     * or paused on a different playlist, and clears the request in either case.
     */
    private void setupRecyclerAdapter()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, null, R.layout.audio_list_row_audio205072));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (startPlaybackPending && playlist != null && audioService != null)
            {
                boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistActive))
                {
                    playTrackAt(0);
                }
                startPlaybackPending = false;
            }
        }
    }

    /**
     * Saves the first fully visible row, plus the playlist's playback state name and current
     * index, into this activity's preferences, so setupRecyclerAdapter can restore the scroll.
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, which equals
     * INVALID_POSITION and is stored as 0.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == AdapterView.INVALID_POSITION)
            {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Moves the service over to a freshly loaded playlist, keeping the current track when it is still there.
    private void applyLoadedPlaylist(Playlist loaded)
    {
        // Nothing happens until both the bound service and the new list exist.
        if (audioService != null && loaded != null)
        {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
            {
                Playlist.checkConsistency();
                // When the service holds a different object, it must describe the same playlist;
                // otherwise the method returns and the service keeps playing its own list
                // untouched.
                if (!serviceList.isIdentical(playlist))
                {
                    if (!serviceList.isSamePlaylist(loaded))
                    {
                        return;
                    }
                    // Keeps the service's current index while it still points at the track the
                    // service is playing; otherwise it searches the loaded list by item, then by
                    // source. Example: index 3 holding the playing item carries over as 3; if row
                    // 3 now holds another item, the search decides, and a track found nowhere
                    // gives -1.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || serviceList.getItem(index) == null || !serviceList.getItem(index).isSameItem(audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            index = loaded.indexOf(current);
                            if (index == -1)
                            {
                                index = loaded.indexOfSource(current.source);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index outside the loaded list, such as -1, leaves the loaded list's own
                    // current index unchanged.
                    if (loaded.isValidIndex(index))
                    {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The loaded list takes the service's playback state before the service switches
                // to it, so the rows show the right state straight away.
                loaded.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loaded);
            audioService.startPosition = 0;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio205072_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Parent navigation is offered only when the material theme is available.
     */
    @Override
    protected boolean isParentReachable()
    {
        String themeName = "material";
        return themeHelper.isThemeAvailable(this, themeName);
    }

    /**
     * Parent activity class names, read from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Cancels any running track info fetch and drops the service reference; unbinding already
     * happened in onStop.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * Saves list scroll and playlist state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaylistState();
        configChanging = false;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Inflates the music controls, wires their buttons to onClick, sets up the list, restores
     * saved UI state and then obtains the playlist, either from the manager service or directly
     * from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio205072_activity_title);
        // The controls layout goes into the stub; with setInflatedId(View.NO_ID) the inflated root
        // keeps its own id instead of taking the stub's.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler: this call and later ones dereference recyclerView
        // without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1)
        {
            themeIndex = ActivityUtils.getActivityId(this, getClass().getName());
        }

        boolean restoringTrackInfo;
        // Restores the track info fields, title and menu flags. restoringTrackInfo is true when a
        // fetch was in progress or the dialog was showing.
        if (savedInstanceState != null)
        {
            boolean wasShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = pendingTrackInfoItem != null ? true : wasShowingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        startPlaybackPending = false;
        // If the manager is already loading or expanding, its broadcast will deliver the playlist,
        // so only the menu flags and the spinner are set up here.
        if (!Audio205072_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio205072_track_types, R.array.Audio205072_track_files);
            // Expandable playlists come from the manager service, starting with a load of the
            // saved file with a one-day max age.
            if (playlistExpandable)
            {
                refreshNeeded = true;
                // 0 is passed while track info is being restored.
                loadPlaylistService(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                // A playlist that cannot be expanded is built synchronously from the four resource
                // arrays and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = "Audio205072/playlist_680964_580972_205072";
                Playlist.PlaylistExpander loadedBuilder = builder.addTracks(this, R.array.Audio205072_track_files, R.array.Audio205072_track_titles, R.array.Audio205072_track_descriptions, R.array.Audio205072_track_types);
                loadedBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedBuilder.shuffleMode = getShuffleMode();
                loadedBuilder.repeatMode = getRepeatMode();
                loadedBuilder.activityClassName = getClass().getName();
                playlist = loadedBuilder.build();
                setupRecyclerAdapter();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // Only a fresh start works out expandability here; a recreated activity already
                // restored both flags from its saved state.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio205072_track_types, R.array.Audio205072_track_files);
            }
            if (Audio205072_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // While this screen is shown, the volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
        // Passing -1 derives the control colors from the toolbar theme; onToolbarSwatchReady may
        // repaint them later.
        applyToolbarTheme(-1);
    }

    /**
     * Saves the track info fields, the item of a fetch in progress, menu flags and the title. The
     * scroll offset is read from the dialog and written only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {

        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * True when the bound service's playlist is the same playlist as this one by isSamePlaylist;
     * false while unbound or without a playlist.
     */
    private boolean isPlaylistActive()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API 23 there is no runtime WRITE_SETTINGS grant to check, so the result stays true.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A phone type other than PHONE_TYPE_NONE counts as telephony, and so does a missing
     * TelephonyManager.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tmgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tmgr == null || tmgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows a progress view in the refresh item. If the menu does not exist yet, refreshAnimating
     * records the request so onCreateOptionsMenu can start it.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshAnimating = false;
        }
        else
        {
            refreshAnimating = true;
        }
    }

    /**
     * Clears the progress view if the menu exists and always drops any pending start request.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshAnimating = false;
    }

    /**
     * Re-syncs the seek bar with the service. The bar is enabled only when this playlist is
     * active; its max comes from the duration, position and total time come from the service, and
     * polling starts if the service is playing. A user drag seeks the service only while this
     * playlist is active, but always updates the time text.
     */
    private void refreshSeekBar()
    {
        // Always looked up again, because onStop and the Stopped broadcast may have left the
        // cached reference stale or null.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlaylistActive())
            {
                seekBar.setEnabled(true);
                // Before the service is prepared there is no duration to use, so the bar just
                // rests at 0.
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());

                    // titleView is null after onStop or playTrackAt, which makes this the point
                    // where the now-playing title is refreshed.
                    if (titleView == null)
                    {
                        String trackTitle = audioService.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }
                    int time = audioService.getCurrentPosition();
                    if (time != -1)
                    {
                        seekBar.setProgress(time);
                        setCurrentTimeText(TimeFormatter.formatTime(time));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    time = audioService.getDuration();
                    if (time != -1)
                    {
                        setTotalTimeText(TimeFormatter.formatTime(time));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }
                    // Starts progressRunnable's one-second chain, which keeps reposting itself
                    // while playback continues.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seek, int value, boolean isUser)
                    {
                        if (isUser)
                        {
                            if (audioService != null)
                            {
                                if (isPlaylistActive())
                                {
                                    audioService.seekTo(value);
                                }
                                setCurrentTimeText(TimeFormatter.formatTime(value));
                            }
                        }
                    }


                    @Override
                    public void onStartTrackingTouch(SeekBar seek)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seek)
                    {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * True for a non-null source that differs from lastBadHtml; a null source counts as not new.
     */
    private boolean isNewHtml(String ourHtmlPath)
    {
        return ourHtmlPath != null && !ourHtmlPath.equals(lastBadHtml);
    }

    /**
     * Answer to the storage permission request made with codes 1, 2 and 3 by
     * setRingtoneWithPermission. A grant calls setAsSound for the pending row with the matching
     * RingtoneManager type; a denial or an empty result does nothing. Other codes go to the
     * superclass, and the pending state is cleared either way.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * Binds AudioService and registers the three receivers. Each step is guarded by its flag or
     * null check, so a second onStart without onStop neither binds nor registers twice.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // bind service
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            // The START intent doubles as the bind intent; BIND_AUTO_CREATE creates the service if
            // it is not already running.
            Intent intent = new Intent("com.velvibex.mitre.argentina.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.velvibex.mitre.argentina.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.velvibex.mitre.argentina.broadcast.STATE_CHANGED");
            filter.addAction("com.velvibex.mitre.argentina.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.velvibex.mitre.argentina.broadcast.POSITION_CHANGED");
            filter.addAction("com.velvibex.mitre.argentina.broadcast.TRACK_CHANGED");
            filter.addAction("com.velvibex.mitre.argentina.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.velvibex.mitre.argentina.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.velvibex.mitre.argentina.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.velvibex.mitre.argentina.Audio205072.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.velvibex.mitre.argentina.Audio205072.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.velvibex.mitre.argentina.Audio205072.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.velvibex.mitre.argentina.Audio205072.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.velvibex.mitre.argentina.Audio205072.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, filter);
        }


        // Rebuilds the bar, since views and playback may have changed while the activity was
        // stopped.
        refreshSeekBar();
    }

    /**
     * The manager saves whatever was last published through setCurrentPlaylist, so the current
     * playlist is published just before the SAVE intent is started.
     */
    private void savePlaylistToFile()
    {
        // kick off save intent
        Intent intent = new Intent("com.velvibex.mitre.argentina.Audio205072.PlaylistManager.action.SAVE", null, this, Audio205072_PlaylistManager.class);
        String filename = "Audio205072_playlist.json";
        intent.putExtra("com.velvibex.mitre.argentina.PlaylistManager.extra.FILENAME", filename);
        Audio205072_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds, stops blinking and unregisters the receivers. It also drops the cached
     * title and seek bar views so they are looked up fresh on return.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            if (!Audio205072_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylistToFile();
            }
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // The next onServiceConnected starts the blink again for a paused track.
        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * For expandable playlists, catches up on manager work done while stopped. An EXPANDED status
     * expands again, and a SAVED one reloads with a max age of 24*60*60*1000 = 86,400,000 ms, one
     * day, the same as onCreate's DAY_IN_MILLIS; this product fits in an int.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Audio205072_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylistService(24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * Colors the controls: -1 derives the active color from whether the toolbar theme is light,
     * and any other value is used as the active color itself. Inactive is then dimmed from active
     * when a toolbar theme attribute exists; otherwise it equals active. Play, pause, prev, next,
     * title and times take the active color; shuffle and repeat start inactive until their
     * indicators are updated.
     */
    private void applyToolbarTheme(int themeColor)
    {
        if (themeColor == -1)
        {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                activeColor = ThemeUtils.getForegroundColor(ThemeUtils.isLightTheme(this, toolbarTheme));
            }
        }
        else
        {
            activeColor = themeColor;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.isLightTheme(this, toolbarTheme), activeColor);
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null)
        {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

        ImageView otherView = (ImageView)findViewById(R.id.prev);
        if (otherView != null)
        {
            otherView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        otherView = (ImageView)findViewById(R.id.next);
        if (otherView != null)
        {
            otherView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        otherView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (otherView != null)
        {
            otherView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        otherView = (ImageView)findViewById(R.id.indicator_repeat);
        if (otherView != null)
        {
            otherView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * First stage of the sound flow on API 23 and later. It stores the type and row, then offers
     * to open the system write-settings page for this package with request code 50, so
     * onActivityResult can resume. Cancel or back clears the pending state.
     */
    private void requestWriteSettingsPermission(int type, int position)
    {
        pendingRequestCode = type;
        pendingRequestArg = position;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + "com.velvibex.mitre.argentina"));
                        Audio205072.this.startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        break;
                }
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        });
    }

    private void showToast(final String message)
    {
        // first check, if the text is empty, then don't show anything
        if (message != null && message.length() > 0)
        {

            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);

                // otherwise, if the message is filled out, show it
                toast.show();
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and the service's list, updates the indicator,
     * saves PLAYLIST_MODE and shows the message if there is one. SHUFFLE reshuffles the local
     * list, and reshuffles the service list only when there is no local list or the two share no
     * tracks.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
        if (serviceList != null)
        {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist == null || !serviceList.sharesTracksWith(playlist))
                {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * SHUFFLE only tints the indicator active and keeps the current drawable; any other mode
     * resets the shuffle drawable and tints it inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton img = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (img != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shows pause and hides play only when the caller reports a track and this playlist is active;
     * otherwise play shows. A service busy with another playlist therefore leaves this screen's
     * play button visible.
     */
    private void updatePlayPauseButtons(boolean hasTrack)
    {
        hasTrack = hasTrack && isPlaylistActive();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (hasTrack)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (hasTrack)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument; dismissing
     * by back goes to cancelListener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Dialog 2 is the track info view and dialog 3 the fetch spinner; onPrepareDialog fills or
     * starts them each time they are shown. Dialog 3 is removed after every fetch, so it is built
     * again each time.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                });
                return builder.create();
            }
            case 3:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the spinner aborts a running fetch, forgets its item and removes the
                // dialog, so the next request builds a fresh one.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Completes a fetch. It clears the task state, then, on the handler's thread, removes spinner
     * 3, fills the info fields and shows dialog 2. With metadata, the title gets the current song
     * after a blank line, plus a status block with listener counts and bitrate. Example: title
     * Radio X and song Tune give Radio X, a blank line, then Tune. Without metadata, only title
     * and description are set.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        trackInfoTask = null;
        this.pendingTrackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // dismiss progress dialog
                    removeDialog(3);
                    // StreamMetadata.empty() is compared by identity and means no metadata
                    // arrived.
                    boolean hasMetadata = metadata != null && metadata != StreamMetadata.empty();
                    if (hasMetadata)
                    {
                        String newline = System.getProperty("line.separator");
                        String title = metadata.getSongTitle();
                        if (title.length() > 0)
                        {
                            trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        // A streamStatus of 0 reads as offline and any other value as online.
                        trackInfoShoutcast = (metadata.streamStatus != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        trackInfoShoutcast += newline + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        trackInfoShoutcast += newline + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        trackInfoShoutcast += newline + getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        trackInfoShoutcast += newline + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.source);
                }
            });
        }
    }

    /**
     * Running info fetch; it is cancelled by the spinner or onDestroy and cleared when results
     * arrive.
     */
    InfoLoadTask trackInfoTask;
    /**
     * Item whose info is being fetched. It is saved across recreation as GettingTrackInfo, so
     * onPrepareDialog can start the fetch again for the restored spinner.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * Dialog 2 is refilled from the saved fields. Dialog 3 starts the fetch for
     * pendingTrackInfoItem: live streams get stream metadata unless their source equals
     * lastBadHtml, and other items read file info through TrackInfoTask, from an asset descriptor
     * or from the source itself. With no item, the spinner closes and a no-info toast is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            updateTrackInfoViews();
        }
        else if (id == 3)
        {
            final AudioItem item = pendingTrackInfoItem;
            if (item != null)
            {
                boolean streaming = item.trackType.isLiveStream();
                String source = item.source;
                if (streaming)
                {
                    if (isNewHtml(source))
                    {
                        pendingTrackInfoItem = item;
                        final MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio205072_MetadataListener(this, item));
                        trackInfoTask = fetchTask;
                        fetchTask.execute(item.source);
                    }
                    else if (handler != null)
                    {
                        handler.post(new Audio205072_ShowTrackInfoTask(this, item));
                    }
                }
                else
                // not streaming
                {
                    pendingTrackInfoItem = item;
                    InfoCallback callback = new Audio205072_InfoCallback(this, item);
                    if (item.isAsset())
                    {
                        TrackInfoTask fetchTask = new TrackInfoTask(callback);
                        trackInfoTask = fetchTask;
                        try
                        {
                            String assetFolder = playlist.assetFolder;
                            // Example: asset folder tracks and source a.mp3 open tracks/a.mp3; a
                            // null or empty folder opens a.mp3 from the assets root.
                            String assetPath = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + source : source;
                            fetchTask.execute(getAssets().openFd(assetPath));
                        }
                        catch (IOException e)
                        {
                            // An asset that cannot be opened ends the fetch state and posts the
                            // unable-to-get-info task in place of a result.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Audio205072_UnableToGetInfoTask(this));
                            }
                        }

                    }
                    else
                    {
                        TrackInfoTask fetchTask = new TrackInfoTask(callback);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(item.source);
                    }
                }
            }
            else
            {
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(3);
                            showToast(getString(R.string.track_has_no_info));
                        }
                    });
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
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    // An empty title falls back to the no-title string rather than hiding the
                    // title row.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        textView.setText(trackInfoTitle);
                    }
                    else
                    {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each optional section (heading, divider line and text) is shown only when its
                // field is non-empty; otherwise all three are set to GONE.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll restore is posted so it runs after the new description
                            // text has been laid out, when the saved offset can be reached.
                            scrollView.post(new Runnable()
                            {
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
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
    }

    /**
     * Forgets the finished fetch and its item.
     */
    void resetTrackInfoViews()
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * A newly fetched track info dialog starts scrolled to the top.
     */
    void refreshTrackInfoState()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Share stays an always-visible icon when enabled, otherwise it is removed. Refresh is kept
     * only when refreshNeeded, and a start recorded before the menu existed is begun now that the
     * item is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Share builds text from the service's now-playing title when the service is prepared,
        // adding the source for remote items. Otherwise it uses the playlist's current item, and
        // failing that the activity label.
        boolean handled = false;
        // Handle item selection
        switch (item.getItemId())
        {
            case R.id.share:
            {
                String trackTitle = "";

                if (audioService != null && audioService.isPrepared())
                {
                    String title = audioService.getNowPlayingText();
                    // The no-track placeholder is never shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        trackTitle = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        if (currentItem.isRemote())
                        {
                            if (trackTitle.length() > 0)
                            {
                                trackTitle += " ";
                            }
                            trackTitle += currentItem.source;
                        }
                    }
                }
                else if (playlist != null)
                {
                    int index = playlist.getCurrentIndex();
                    if (index != -1)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        trackTitle = buildNowPlayingText(currentItem);
                    }
                }

                if (trackTitle.length() == 0)
                {
                    String listeningTo = ActivityUtils.getActivityLabel(this, themeIndex);
                    trackTitle = getString(R.string.listening_to, listeningTo);
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                startActivity(sendIntent);

                handled = true;
                break;
            }

            // The shuffle menu entries set the mode without a toast.
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.goto_current_track:
                // This entry always answers with a no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Stop
            case R.id.stop:
            {
                AudioService service = audioService;
                if (service != null)
                {
                    Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            // Repeat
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

            // Refresh saves the scroll position first, so the rebuilt list can return to it, then
            // re-expands the playlist from resources.
            case R.id.refresh:
            {
                savePlaylistState();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Each time the menu opens, checks the shuffle and repeat submenu entries that match the saved
     * modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu sub = item.getSubMenu();
            if (sub != null)
            {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    item = sub.findItem(R.id.shuffle_mode_off);
                }
                else
                {
                    item = sub.findItem(R.id.shuffle_mode_on);
                }
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu sub = item.getSubMenu();
            if (sub != null)
            {
                int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
                {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                item = sub.findItem(itemId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the transport buttons. Play hands the playlist to the service and starts at its
     * current index. Prev and next go through the service only while it plays this playlist;
     * otherwise they just move the local current row and redraw. Shuffle toggles, and repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, each with a toast.
     */
    @Override
    public void onClick(View button)
    {
        if (button != null)
        {
            int id = button.getId();
            if (id == R.id.play)
            {
                // Play
                if (audioService != null)
                {
                    // kick off service
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Starts at track 0 when there is no playlist.
                    intent.putExtra("com.velvibex.mitre.argentina.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.velvibex.mitre.argentina.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    String eventKey = getEventKey();
                    String activityTitle = getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    // Pause
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                AudioService service = audioService;
                if (service != null)
                {
                    // Stop
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // Prev
                if (isPlaylistActive())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null)
                    {
                        a.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                // Next
                if (isPlaylistActive())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.moveToNext(Playlist.MoveReason.MANUAL);
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null)
                    {
                        a.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                if (getShuffleMode() ==  Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
                {
                    case OFF:
                    {
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK:
                    {
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                    }

                    default:
                        break;
                }
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable and the others the plain repeat drawable; ONE_TRACK
     * and ALL_TRACKS end tinted active, while OFF and unknown modes end inactive.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView img = (ImageView)findViewById(R.id.indicator_repeat);
        if (img != null)
        {
            switch (mode)
            {
                case OFF:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and the local playlist, updates the indicator, saves
     * REPEAT_MODE and shows the message if there is one.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Return from the write-settings screen, request code 50. If the permission is now held and a
     * request is pending, the storage step runs for that type and row; if not, the pending request
     * is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            boolean canSetRingtone = canWriteSettings();
            if (canSetRingtone)
            {
                if (pendingRequestCode != -1 && pendingRequestArg != -1)
                {
                    setRingtoneWithPermission(pendingRequestCode, pendingRequestArg);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A swatch of -1 means none, so the controls keep their background. Otherwise their layout
     * takes the swatch color. theme is then passed to applyToolbarTheme, where -1 again means
     * derive the colors from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int theme)
    {
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(theme);
    }
}
