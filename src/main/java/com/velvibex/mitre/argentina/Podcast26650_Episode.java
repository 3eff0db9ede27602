/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stop, rewind,
 * seek, stream, download, cancel and delete it. Playback runs in a bound AudioService and caching
 * in a bound AudioCacheService. The activity calls them directly while bound and falls back to
 * started-service intents when they are not. Three broadcast receivers registered in onStart
 * report state, position, track, download and cache events back to the screen, and most events are
 * ignored unless they concern the episode on screen. loadTrack switches the shown episode and
 * refreshes every view. Binding, receivers and some cached views are set up in onStart and
 * released in onStop, so everything live belongs to the started window of the activity.
 */
package com.velvibex.mitre.argentina;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velvibex.mitre.argentina.CacheItem.CacheState;

import java.util.Date;

/**
 * Detail screen for a single episode. A new instance has no playlist and trackIndex -1 until
 * onCreate, onStart or onNewIntent resolve them from the saved state, the launching intent or
 * Podcast26650_PlaylistManager.
 */
public class Podcast26650_Episode extends AndromoActivity
{
    /**
     * Static, so the value is shared by every instance. When false, onPrepareOptionsMenu hides
     * download, cancel and delete, and the context menu leaves out its two download entries.
     */
    private static boolean downloadsEnabled = true;
    /**
     * Shared helper, used here only by isParentReachable to test whether the material theme is
     * available.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

    /**
     * Resolved once in onCreate from the parent activity's class name. -1 means it has not been
     * looked up yet, and loadTrack passes it to ActivityUtils.getActivityLabel.
     */
    int analyticsId = -1;
    /**
     * Index of the shown episode within playlist. It stays -1 until loadTrack accepts an index
     * that maps to an item, and onSaveInstanceState stores it under "Track" across recreation.
     */
    private int trackIndex = -1;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar with its icon
     * or removed from the menu.
     */
    private boolean showShare = true;
    /**
     * Mode used by the play button and the context Play entry. onStart overwrites it with the
     * user's preference, and in playTrack only the STREAM value changes what happens to an
     * uncached downloadable item.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Main-thread handler, used only to delay the status refresh after a cached file is deleted.
     */
    private final Handler handler = new Handler();
    /**
     * Tint for the play and pause images and the text views. applyColor replaces it from the
     * toolbar theme or the swatch callback, and keeps the current value when no theme attribute
     * resolves.
     */
    private int textColor = 0xDFFFFFFF;
    /**
     * Last colour passed in by onToolbarSwatchReady; -1 is treated as no colour.
     */
    private int swatchColor;

    /**
     * List that items are read from. When the service holds an equal playlist, this field is
     * swapped for the service's own instance so that current index and item changes are seen by
     * both sides.
     */
    private Playlist playlist = null;
    /**
     * Bound playback service. It is null until audioConnection connects, and again after onStop or
     * a disconnect, so every use checks for null first.
     */
    private AudioService audioService;
    /**
     * Bound cache service that tracks per-URL state and saved positions. While it is null, most
     * cache actions fall back to intents started on AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    /**
     * The three receivers are created and registered in onStart only when null, and unregistered
     * and nulled in onStop. The null check therefore works as the registered flag.
     */
    private FileDownloaderReceiver downloadReceiver;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Options menu items captured in onCreateOptionsMenu. They stay null until the menu is built,
     * so updateMenuItems and updateGotoItem simply skip them before then.
     */
    private MenuItem gotoCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Views are found by id on first need and then reused. onStop clears only statusText and
     * seekBar, so those two are looked up again after a restart.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttons;
    private SeekBar seekBar;
    private TextView statusText;
    private TextView timeCurrent;
    private TextView timeTotal;
    private ProgressBar downloadProgress;
    /**
     * serviceBound is set only once the connection delivers a service. bindRequested is set as
     * soon as bindService is called, so onStart does not bind twice while a bind is pending, and
     * onStop unbinds even if the connection never arrived. The cache pair below follows the same
     * rule.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;
    /**
     * Visibility that the blink runnable applies on its next run; the runnable flips it after each
     * run.
     */
    private boolean blinkVisible;

    /**
     * Shared click listeners. updatePlayButtons swaps them on the button row so that a tap plays
     * or pauses depending on the state.
     */
    private final PlayListener playListener = new PlayListener();
    private final PauseListener pauseListener = new PauseListener();
    /**
     * Connection to the playback service. On connect it reconciles this screen's playlist with the
     * one the service already holds.
     */
    private final ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder hands back a reference that can yield null. In that case nothing is
            // marked bound and all the syncing below is skipped.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            if (audioService != null)
            {
                serviceBound = true;
                // Now that the service state can be read, the seek bar, the time labels and the
                // play/pause buttons are refreshed.
                updateSeekBar();

                if (playlist != null)
                {
                    Playlist serviceList = audioService.getPlaylist();
                    // A service with no playlist, or an empty one, takes this list at once
                    // together with player type code 2. The state receiver later uses that same
                    // code to recognise its own events.
                    if (serviceList == null || serviceList.size() == 0)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    else if (!playlist.isSamePlaylist(serviceList))
                    {
                        // A different playlist replaces the service's only while the service is
                        // not preparing, playing or paused. Opening another episode list therefore
                        // does not cut off audio that is already running.
                        if (serviceList.playbackState != AudioService.PlaybackState.Preparing &&
                                serviceList.playbackState != AudioService.PlaybackState.Playing &&
                                serviceList.playbackState != AudioService.PlaybackState.Paused)
                        {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                    else
                    {
                        // Use the service's instance of the same playlist
                        playlist = serviceList;
                    }

                    // The menu depends on the playlist now in use, so the options menu is rebuilt.
                    supportInvalidateOptionsMenu();

                    if (audioService != null)
                    {
                        // When the service's current track is the shown one, is paused, and holds
                        // the same item, blinking stops so the paused position shows steadily.
                        if (playlist.getCurrentIndex() == trackIndex)
                        {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                            {
                                // Same track as the player and paused
                                AudioItem currentAudioItem = playlist.getCurrentItem();
                                if (currentAudioItem != null)
                                {
                                    if (currentAudioItem.isSameItem(audioService.getCurrentItem()))
                                    {
                                        // Same track, same item
                                        stopBlink();
                                    }
                                }
                            }
                        }
                    }
                }
                else
                {
                    // With no playlist of its own, the screen adopts a non-empty service playlist
                    // of type 2. It does so only when that list records this activity's class
                    // name, or a name fragment contained in it, and then shows the service's
                    // current track.
                    Playlist serviceList = audioService.getPlaylist();
                    if (serviceList != null && serviceList.size() > 0 && audioService.playerType == 2)
                    {
                        // Check whether this activity started the service's playlist
                        String className = Podcast26650_Episode.this.getClass().getName();
                        if (className.equals(serviceList.activityClassName) || className.contains(serviceList.classNameFragment))
                        {
                            playlist = serviceList;
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Cleared on an unexpected disconnect. onStop clears the same fields when it unbinds.
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Connection to the cache service. Once bound it loads this screen's cache file and refreshes
     * status, saved position and menu items for the shown episode.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // cacheServiceBound becomes true even if the reference yields null. In that case the
            // null check below skips all work, while onStop still unbinds.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            if (audioCacheService != null)
            {
                // Requests the cache file that onStop saves under the same name.
                // AudioCacheServiceReceiver matches the LOADED broadcast on this exact name.
                audioCacheService.requestCache("Podcast26650_cache.dat");

                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        updateStatus(item.source);

                        // When the player is on this same track, updateSeekBar and positionUpdater
                        // already drive the bar from the live position. The saved cache position
                        // is applied only for other tracks.
                        boolean isSameTrack = false;
                        if (audioService != null)
                        {
                            isSameTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    audioService.currentTrackIndex == trackIndex;
                        }

                        if (!isSameTrack)
                        {
                            updateProgress(item.source);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Each run flips timeCurrent between visible and invisible using blinkVisible. startBlink and
     * stopBlink control it through blinkTimer.
     */
    private final BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrent != null)
            {
                if (blinkVisible)
                {
                    timeCurrent.setVisibility(View.VISIBLE);
                }
                else
                {
                    timeCurrent.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the live position to the bar and label while the service plays or pauses this track.
     * Each run reschedules itself one second later only while isPlaying holds, so a pause or stop
     * ends the loop. updateSeekBar posts the first run.
     */
    private Runnable positionUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (seekBar != null && audioService != null)
            {
                // A paused service still gets one refresh, so the bar reflects a seek made while
                // paused, but no further run is scheduled.
                if (audioService.isPlaying() || audioService.isPaused())
                {
                    boolean isSameTrack = false;
                    if (playlist != null)
                    {
                        isSameTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                    }

                    if (isSameTrack)
                    {
                        int position = audioService.getCurrentPosition();
                        // Zero or negative positions show as 0:00 instead of going through the
                        // formatter.
                        if (position > 0)
                        {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormatter.formatTime(position));
                        }
                        else
                        {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Title reported for analytics, taken from the activity title string.
        return getString(R.string.Podcast26650_activity_title);

    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        // Fixed type label reported for analytics.
        return "Podcast Episode";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Up navigation to the parent is offered only when the material theme is available.
        return themeHelper.isThemeAvailable(this, "material");
    }

    @Override
    protected void setContentView()
    {
        // Layout shared by the episode screens; every later findViewById call depends on the ids
        // it defines.
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Wires the buttons and their context menus, resolves the analytics id, restores or reads the
     * track index, loads ads, routes volume keys to the music stream, then tints the controls from
     * the theme.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast26650_activity_title);

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(playListener);
            // A long press on play, pause or the button row opens the menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
        }
        if (buttons == null)
        {
            buttons = findViewById(R.id.buttons);
        }
        if (buttons != null)
        {
            registerForContextMenu(buttons);
        }

        if (analyticsId == -1)
        {
            analyticsId = ActivityUtils.getActivityId(Podcast26650_Episode.this, "com.velvibex.mitre.argentina.Podcast26650");
        }


        // A restored trackIndex wins over the intent, because the intent branch below runs only
        // while trackIndex is still -1. The loadTrack call here needs a playlist; without one,
        // onStart applies the restored index instead.
        if (savedInstanceState != null)
        {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null)
            {
                if (trackIndex != -1)
                {
                    loadTrack(trackIndex);
                }
            }
        }

        if (playlist == null)
        {
            if (trackIndex == -1)
            {
                Intent intent = getIntent();
                if (intent != null)
                {
                    // TRACK_INDEX defaults to -1. loadTrack changes nothing when the playlist
                    // yields no item for the index, leaving trackIndex at -1.
                    int streamIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    playlist = Podcast26650_PlaylistManager.getCurrentPlaylist();

                    loadTrack(streamIndex);
                }
            }
        }

        AdLoader.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 tells applyColor to derive the tint from the toolbar theme.
        applyColor(-1);
    }

    /**
     * Builds the long-press menu from the cache and playback state. The ids are 11 download and
     * play, 12 download, 13 cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind and 19
     * delete, all handled in onContextItemSelected. Entries are built only when both the cache
     * service and the playlist are present.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu != null)
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (audioCacheService != null && playlist != null)
            {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null && item.isDownloadable())
                {
                    // For a cached episode, Play is offered unless this track is playing, Pause
                    // while it plays, and Stop while it plays or is paused.
                    if (audioCacheService.isCached(getCurrentFile()))
                    {
                        if (audioService != null)
                        {
                            if (!isPlayingThisTrack() || !audioService.isPlaying())
                            {
                                addMenuItem(menu, 15, R.string.audio_context_menu_play);
                            }
                            if (isPlayingThisTrack() && audioService.isPlaying())
                            {
                                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                            }
                            if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused()))
                            {
                                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                            }
                        }
                        else
                        {
                            // Without a bound service isPlayingThisTrack is false, so the first
                            // operand short-circuits and Play is always added.
                            if (!isPlayingThisTrack() || !audioService.isPlaying())
                            {
                                addMenuItem(menu, 15, R.string.audio_context_menu_play);
                            }
                        }

                    }
                    else
                    {
                        // For an uncached episode, downloads are offered only in states
                        // canDownload allows, and Cancel only while the file is queued or
                        // downloading.
                        if (downloadsEnabled)
                        {
                            if (canDownload(getCurrentFile()))
                            {
                                addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                                addMenuItem(menu, 12, R.string.audio_context_menu_download);
                            }
                        }
                        if (isQueuedOrDownloading(getCurrentFile()))
                        {
                            addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                        }
                        boolean enabled;

                        CacheState status;
                        String url = getCurrentFile();
                        if (audioCacheService != null)
                        {
                            status = audioCacheService.getState(url);
                            // Stream is withheld in any state where audio is already flowing or
                            // stored, for example DOWNLOADED or PAUSED. States such as QUEUED,
                            // NONE, ERROR or CANCELLED leave it enabled.
                            if (status == CacheState.STREAMING || status == CacheState.DOWNLOADING ||
                                    status == CacheState.DOWNLOADED || status == CacheState.PLAYING ||
                                    status == CacheState.PAUSED)
                            {
                                // Already streaming or downloading so disable the menu option
                                enabled = false;
                            }
                            else
                            {
                                enabled = true;
                            }
                        }
                        else
                        {
                            enabled = false;
                        }

                        // Only offer streaming if enabled is true
                        if (enabled)
                        {
                            addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                        }

                        if (audioService != null)
                        {
                            if (isPlayingThisTrack() && audioService.isPlaying())
                            {
                                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                            }
                            if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused()))
                            {
                                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                            }
                        }
                    }

                }
                else
                {
                    // Items that are not downloadable get only the playback entries, under the
                    // same rules as cached ones.
                    if (audioService != null)
                    {
                        if (!isPlayingThisTrack() || !audioService.isPlaying())
                        {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
                        if (isPlayingThisTrack() && audioService.isPlaying())
                        {
                            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                        }
                        if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused()))
                        {
                            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                        }
                    }
                    else
                    {
                        if (!isPlayingThisTrack() || !audioService.isPlaying())
                        {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
                    }
                }

                // Rewind appears only when the seek bar is past zero.
                if (seekBar != null)
                {
                    if (seekBar.getProgress() > 0)
                    {
                        addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                    }
                }

                // Delete appears for any cached file, whichever branch ran above.
                if (audioCacheService.isCached(getCurrentFile()))
                {
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    /**
     * Inflates the options menu and keeps references to the items whose visibility changes later.
     * The share item is either pinned with its icon or removed, depending on showShare.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (showShare)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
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


        // Passes on to the base class's three-argument variant and returns its result.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Recomputes all visibility each time the menu is prepared. updateMenuItems, by contrast, only
     * applies changes between rebuilds.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if (gotoCurrentItem != null)
        {
            if (playlist != null && audioService != null)
            {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                // Go-to-current shows only when the service holds this playlist and sits on a
                // different valid track; for example, current 4 with shown 2 shows it, and current
                // -1 hides it.
                gotoCurrentItem.setVisible(isPlaying && currentIndex != -1 && currentIndex != trackIndex);
            }
            else
            {
                gotoCurrentItem.setVisible(false);
            }
        }

        if (downloadsEnabled && audioCacheService != null && playlist != null)
        {
            String currentFile = getCurrentFile();
            AudioItem audioItem = playlist.getItem(trackIndex);
            // isCacheable needs a downloadable item that is not yet cached. On top of that,
            // download needs canDownload, cancel needs queued or downloading, and delete needs the
            // file cached.
            boolean isCacheable = audioItem != null && audioItem.isDownloadable() && !audioCacheService.isCached(currentFile);

            if (downloadItem != null)
            {
                downloadItem.setVisible(isCacheable && canDownload(currentFile));
            }
            if (cancelDownloadItem != null)
            {
                cancelDownloadItem.setVisible(isCacheable && isQueuedOrDownloading(currentFile));
            }
            if (deleteItem != null)
            {
                deleteItem.setVisible(audioCacheService.isCached(getCurrentFile()));
            }
        }
        else
        {
            // Hide the menu options
            if (downloadItem != null)
            {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null)
            {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null)
            {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Runs the entries built in onCreateContextMenu. Each handled id returns true so the base
     * class never sees it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case 17:
                // Stop goes out as a STOP intent whenever the service holds this playlist, even if
                // it is on another track.
                if (isPlaylistPlaying())
                {
                    startService(new Intent("com.velvibex.mitre.argentina.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                }
                return true;

            case 16:
                if (isPlayingThisTrack())
                {
                    pausePlayback();
                }
                return true;

            // Seeks the service to 0 and clears the saved position of the service playlist's
            // current item, which may differ from the shown one. The visible bar is reset only
            // when the service is on this track.
            case 18:
                // All pages currently use the same playlist
                if (isPlaylistPlaying())
                {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                        {
                            audioCacheService.setPosition(currentItem.source, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingThisTrack())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case 15:
                // Play uses the preferred mode, while Stream (14) forces streaming; playTrack
                // decides the actual path.
                playTrack(playerType);
                getActivityTitleForAnalytics();
                return true;

            case 14:
                playTrack(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                return true;

            // Download-and-play asks the cache to autoplay when finished. Without a bound cache,
            // the same request goes out as a DOWNLOAD intent carrying FROM_URI and AUTOPLAY
            // extras. Entry 12 below does the same without autoplay.
            case 11:
                if (audioCacheService != null)
                {
                    audioCacheService.download(getCurrentFile(), false, true);
                }
                else
                {
                    Intent intent = new Intent("com.velvibex.mitre.argentina.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.velvibex.mitre.argentina.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.velvibex.mitre.argentina.extra.AUTOPLAY", true);
                    startService(intent);
                }
                getActivityTitleForAnalytics();
                return true;

            case 12:
                if (audioCacheService != null)
                {
                    audioCacheService.download(getCurrentFile(), false, false);
                }
                else
                {
                    Intent intent = new Intent("com.velvibex.mitre.argentina.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.velvibex.mitre.argentina.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.velvibex.mitre.argentina.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            // Cancel works only through a bound cache; there is no intent fallback.
            case 13:
                if (audioCacheService != null)
                {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;

            // Delete works either through the bound cache or through a DELETE intent. The DELETED
            // broadcast then refreshes the screen.
            case 19:
                if (audioCacheService != null)
                {
                    audioCacheService.deleteCachedFile(getCurrentFile());
                }
                else
                {
                    Intent intent = new Intent("com.velvibex.mitre.argentina.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.velvibex.mitre.argentina.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Returns true if the audio service is playing this activity's playlist at this track
     *
     * @return True if there is a playlist and the service is on this track
     */
    private boolean isPlayingThisTrack()
    {
        // Unlike isPlaylistPlaying, this also needs the service's track index to match. It does
        // not test whether audio is actually sounding.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Returns true if the audio service thinks it is playing
     *
     * @return True if the audio service has been bound, a valid playlist exists and the playlist matches
     * the one playing
     */
    private boolean isPlaylistPlaying()
    {
        // Holds even when the service is stopped or on another track, since only the playlist
        // match is checked.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Sets the status text.
     * <p/>
     * A status string will be set unless status is CacheItem.Stopped or CacheItem.Ready, in which case the
     * text status field will be reset to an empty string.
     *
     * @param status The status of the item to be displayed
     */
    private void setStatusText(CacheState status)
    {
        // The view is looked up on first use. onStop clears it so it is found again after a
        // restart.
        if (statusText == null)
        {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null)
        {
            if (status == CacheState.STOPPED || status == CacheState.READY)
            {
                statusText.setText("");
            }
            else
            {
                // Any other state shows its localised display name from CacheState.
                statusText.setText(status.getDisplayName(this));
            }
        }
    }

    /**
     * Sets an arbitrary status message
     *
     * @param message The status message
     */
    private void setStatusMessage(String message)
    {
        if (statusText == null)
        {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null)
        {
            statusText.setText(message);
        }
    }

    /**
     * Starts the service so it keeps running beyond the binding, then binds if needed. When
     * already bound, the connection callback will not fire again, so the seek bar is refreshed
     * here instead.
     */
    private void startPlayback(Intent playIntent)
    {
        startService(playIntent);
        if (!serviceBound)
        {
            bindRequested = true;
            // Bind to service
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            // Already bound: refresh the seek bar
            updateSeekBar();
        }
    }

    /**
     * Chooses how to play the shown episode. Local files and assets play directly. Downloadable
     * items that are not live play from the cache if cached, stream if STREAM is preferred, and
     * otherwise are downloaded with autoplay so the DOWNLOADED broadcast starts playback. Any
     * other item leads to no action.
     */
    private void playTrack(PlayerType preferredPlayerType)
    {
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            // Handing over the playlist first lets the service resolve TRACK_INDEX against this
            // same list.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setUseCache(true);
            }
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                if (item.isLocalFile() || item.isAsset())
                {
                    Intent intent = new Intent("com.velvibex.mitre.argentina.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.velvibex.mitre.argentina.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.velvibex.mitre.argentina.extra.PLAYER_TYPE", 2);
                    // The seek bar position becomes SEEK_TO and is also stored as the item's saved
                    // position, so playback starts where the user left the bar.
                    int position = getSeekPosition();
                    intent.putExtra("com.velvibex.mitre.argentina.extra.SEEK_TO", position);

                    if (audioCacheService != null)
                    {
                        audioCacheService.setPosition(item.source, position);
                    }
                    setStatusText(CacheState.PLAYING);
                    startPlayback(intent);
                }
                else if (!item.trackType.isLiveStream() && item.isDownloadable())
                {
                    if (audioCacheService != null)
                    {
                        if (audioCacheService.isCached(item.source))
                        {
                            Intent intent = new Intent("com.velvibex.mitre.argentina.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.velvibex.mitre.argentina.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.velvibex.mitre.argentina.extra.PLAYER_TYPE", 2);
                            int position = getSeekPosition();
                            intent.putExtra("com.velvibex.mitre.argentina.extra.SEEK_TO", position);

                            audioCacheService.setPosition(item.source, position);
                            // The status reads STREAMING only when the service is already
                            // streaming this same file; otherwise it reads PLAYING.
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().source) && audioService.isStreaming())
                            {
                                setStatusText(CacheState.STREAMING);
                            }
                            else
                            {
                                setStatusText(CacheState.PLAYING);
                            }
                            startPlayback(intent);
                        }
                        else if (preferredPlayerType == PlayerType.STREAM)
                        {
                            Intent intent = new Intent("com.velvibex.mitre.argentina.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.velvibex.mitre.argentina.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.velvibex.mitre.argentina.extra.PLAYER_TYPE", 2);
                            int position = getSeekPosition();
                            intent.putExtra("com.velvibex.mitre.argentina.extra.SEEK_TO", position);

                            audioCacheService.setPosition(item.source, position);
                            // The mirror case: a stream request shows PLAYING when the service
                            // already plays this file from the cache.
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().source) && audioService.isCached())
                            {
                                setStatusText(CacheState.PLAYING);
                            }
                            else
                            {
                                setStatusText(CacheState.STREAMING);
                            }
                            startPlayback(intent);
                        }
                        else if (canDownload(item.source))
                        {
                            // The download path needs a non-empty URL and writable storage. The
                            // seek position is saved first so that autoplay resumes there, and a
                            // false return from download shows an error toast.
                            String fromUrl = item.source;
                            if (fromUrl != null && fromUrl.length() > 0)
                            {
                                // Check storage is available
                                if (CachePolicy.isStorageWritable())
                                {
                                    audioCacheService.setPosition(item.source, getSeekPosition());

                                    boolean submitted = audioCacheService.download(fromUrl, false, true);
                                    if (!submitted)
                                    {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    else
                    {
                        // A downloadable item cannot be played or downloaded from here without a
                        // bound cache service.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Returns 0 when no seek bar is found, so playback then starts from the beginning.
     */
    private int getSeekPosition()
    {
        int position = 0;

        if (getSeekBar() != null)
        {
            position = seekBar.getProgress();
        }

        return position;
    }

    private SeekBar getSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * Applies the cache's saved position for the URL. A position of zero or less, or no bound
     * cache, leaves the bar as it is.
     */
    private void updateProgress(String fromUrl)
    {
        if (audioCacheService != null)
        {
            int position = audioCacheService.getPosition(fromUrl);
            if (position > 0 && getSeekBar() != null)
            {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.formatTime(position));
            }
        }
    }

    private void updateStatus(String fromUrl)
    {
        if (audioCacheService != null)
        {
            // Without a bound cache the status text is left unchanged.
            CacheState status = audioCacheService.getState(fromUrl);
            setStatusText(status);
        }
    }

    /**
     * Returns true if the item is queued or being downloaded, false otherwise
     *
     * @param file The file to test
     * @return True if queued or downloading, false otherwise
     */
    private boolean isQueuedOrDownloading(String file)
    {
        // False when no cache is bound.
        boolean queuedOrDownloading = false;
        if (audioCacheService != null)
        {
            CacheState status = audioCacheService.getState(file);
            queuedOrDownloading = (status == CacheState.QUEUED || status == CacheState.DOWNLOADING);
        }
        return queuedOrDownloading;
    }

    /**
     * Returns true if the item is not queued, downloading, downloaded or playing, false otherwise
     *
     * @param file The file to test
     * @return True if a download can be started, false otherwise
     */
    private boolean canDownload(String file)
    {
        // False when no cache is bound. PAUSED, CANCELLED or NONE allow a download, while QUEUED,
        // DOWNLOADING, DOWNLOADED and PLAYING do not.
        boolean canDownload = false;
        if (audioCacheService != null)
        {
            CacheState status = audioCacheService.getState(file);
            canDownload = (status != CacheState.QUEUED &&
                    status != CacheState.DOWNLOADING &&
                    status != CacheState.DOWNLOADED &&
                    status != CacheState.PLAYING);
        }
        return canDownload;
    }

    /**
     * Source URL of the shown item, or "" when there is no playlist or item. Receivers compare
     * incoming URIs against this value.
     */
    private String getCurrentFile()
    {
        String url = "";
        if (playlist != null && playlist.getItem(trackIndex) != null)
            url = playlist.getItem(trackIndex).source;
        return url;
    }

    private boolean isCurrentFile(String file)
    {
        boolean isCurrent = false;
        // Null or empty input never matches, so a missing extra cannot pass for the "" returned
        // when no item is shown.
        if (file != null && file.length() > 0)
        {
            if (file.equals(getCurrentFile()))
                isCurrent = true;
        }

        return isCurrent;
    }

    /**
     * Brings the download, cancel and delete items in line with the current state. The menu is
     * rebuilt only if at least one visibility actually flipped, which avoids a rebuild on every
     * progress broadcast.
     */
    private void updateMenuItems()
    {
        boolean visibilityUpdated = false;
        if (audioCacheService != null && playlist != null)
        {
            String currentFile = getCurrentFile();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean isCacheable = audioItem != null && audioItem.isDownloadable() && !audioCacheService.isCached(currentFile);

            if (downloadItem != null)
            {
                boolean itemShown = downloadItem.isVisible();
                boolean itemShouldBeShown = isCacheable && canDownload(currentFile);
                if (itemShown != itemShouldBeShown)
                {
                    // There is a state change and we need to update the download state
                    downloadItem.setVisible(itemShouldBeShown);
                    visibilityUpdated = true;
                }
            }
            if (cancelDownloadItem != null)
            {
                boolean itemShown = cancelDownloadItem.isVisible();
                boolean itemShouldBeShown = isCacheable && audioCacheService != null && audioCacheService.getState(currentFile) == CacheState.DOWNLOADING;
                if (itemShown != itemShouldBeShown)
                {
                    // There is a state change and we need to update the download state
                    cancelDownloadItem.setVisible(itemShouldBeShown);
                    visibilityUpdated = true;
                }
            }
            if (deleteItem != null)
            {
                boolean itemShown = deleteItem.isVisible();
                boolean itemShouldBeShown = audioCacheService.isCached(getCurrentFile());
                if (itemShown != itemShouldBeShown)
                {
                    // There is a state change and we need to update the download state
                    deleteItem.setVisible(itemShouldBeShown);
                    visibilityUpdated = true;
                }
            }
        }
        else
        {
            // Hide the menu options if visible
            if (downloadItem != null && downloadItem.isVisible())
            {
                downloadItem.setVisible(false);
                visibilityUpdated = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
            {
                cancelDownloadItem.setVisible(false);
                visibilityUpdated = true;
            }
            if (deleteItem != null && deleteItem.isVisible())
            {
                deleteItem.setVisible(false);
                visibilityUpdated = true;
            }
        }

        if (visibilityUpdated)
        {
            supportInvalidateOptionsMenu();
        }
    }

    private void setCurrentTime(String currentTime)
    {
        if (timeCurrent == null)
        {
            // Looked up on first use and kept for later calls.
            timeCurrent = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrent != null)
        {
            timeCurrent.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime)
    {
        if (timeTotal == null)
        {
            timeTotal = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotal != null)
        {
            timeTotal.setText(totalTime);
        }
    }

    /**
     * Shows go-to-current only while the service holds this playlist on a different track. The
     * menu is rebuilt only when the visibility changes.
     */
    private void updateGotoItem()
    {
        if (gotoCurrentItem != null)
        {
            boolean itemShown = gotoCurrentItem.isVisible();
            boolean itemShouldBeShown = audioService != null && trackIndex != -1 && isPlaylistPlaying() &&
                    playlist != null && playlist.getCurrentIndex() != trackIndex;
            if (itemShown != itemShouldBeShown)
            {
                // There is a state change and we need to update the menu item
                gotoCurrentItem.setVisible(itemShouldBeShown);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * When playerVisible is true, pause shows, play hides, and a tap on the button row pauses.
     * When it is false, the reverse applies and a tap plays.
     */
    private void updatePlayButtons(boolean playerVisible)
    {
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (buttons == null)
        {
            buttons = findViewById(R.id.buttons);
        }

        if (buttons != null)
        {
            buttons.setOnClickListener(playerVisible ? pauseListener : playListener);
        }
        if (playButton != null)
        {
            playButton.setVisibility(playerVisible ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(playerVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Syncs the seek bar with the service. On the same prepared track it takes the duration and
     * live position and starts the one-second updater while playing. Otherwise it shows the
     * cache's saved position for the shown item. It then attaches the drag listener and sets the
     * play/pause buttons, and does nothing at all while the service is unbound.
     */
    private void updateSeekBar()
    {
        // Always looked up again, replacing any earlier reference.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null)
        {
            boolean isSameTrack = false;
            if (playlist != null)
            {
                isSameTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
            }

            if (audioService.isPrepared() && isSameTrack)
            {
                // The service duration sets the bar's maximum, replacing the item duration that
                // loadTrack may have set.
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getCurrentPosition();
                if (position > 0)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int totalTime = audioService.getDuration();
                if (totalTime > 0)
                {
                    setTotalTime(TimeFormatter.formatTime(totalTime));
                }
                else
                {
                    setTotalTime("0:00");
                }

                if (audioService.isPlaying())
                {
                    // Starts the positionUpdater loop, which then keeps going by itself while
                    // playback continues.
                    seekBar.postDelayed(positionUpdater, 1000);
                }
            }
            else
            {
                AudioItem item = null;
                if (playlist != null)
                {
                    item = playlist.getItem(trackIndex);
                }
                if (audioCacheService != null && item != null)
                {
                    int position = audioCacheService.getPosition(item.source);
                    if (position > 0)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                else
                {
                    // With no cache or no item, the bar returns to 0 and the time label keeps its
                    // text.
                    seekBar.setProgress(0);
                }
            }
            // A user drag seeks the service only when it is on this same track. The label and the
            // cache's saved position are updated in every case, so a later play starts from the
            // dragged point through getSeekPosition.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if (fromUser && audioService != null)
                    {
                        boolean isSameTrack = false;
                        if (playlist != null)
                        {
                            isSameTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                        }
                        if (isSameTrack)
                        {

                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatTime(progress));
                        if (audioCacheService != null)
                        {
                            audioCacheService.setPosition(getCurrentFile(), progress);
                        }
                    }
                }
            });

            // Pause shows only while the service plays this exact track.
            boolean playerVisible = audioService.isPlaying() && isSameTrack;
            updatePlayButtons(playerVisible);
        }
    }

    /**
     * Puts the bar at 0 and the label at 0:00; used when playback stops or another player takes
     * over.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void stopBlink()
    {
        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }
    }

    /**
     * Blinking starts only once timeCurrent has been looked up. The label is made visible so the
     * cycle starts from a shown state.
     */
    private void startBlink()
    {
        if (blinkTimer != null)
        {
            if (timeCurrent != null)
            {
                blinkTimer.start();
                timeCurrent.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        finish();
        super.onBackPressed();
    }

    /**
     * Handles the toolbar menu items. Unhandled ids go to the base class, whose result is
     * returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean success = true;

        switch (item.getItemId())
        {
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                break;

            case R.id.stop:
                // All pages currently use the same playlist
                if (isPlaylistPlaying())
                {
                    startService(new Intent("com.velvibex.mitre.argentina.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                }
                break;

            case R.id.rewind:
                // All pages currently use the same playlist
                if (isPlaylistPlaying())
                {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                        {
                            audioCacheService.setPosition(currentItem.source, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingThisTrack())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;

            // Download without autoplay, with the same intent fallback as context entry 12.
            case R.id.download:
                if (audioCacheService != null)
                {
                    audioCacheService.download(getCurrentFile(), false, false);
                }
                else
                {
                    Intent intent = new Intent("com.velvibex.mitre.argentina.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.velvibex.mitre.argentina.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.velvibex.mitre.argentina.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;

            case R.id.cancel_download:
                if (audioCacheService != null)
                {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                break;

            case R.id.delete:
                if (audioCacheService != null)
                {
                    audioCacheService.deleteCachedFile(getCurrentFile());
                }
                else
                {
                    Intent intent = new Intent("com.velvibex.mitre.argentina.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.velvibex.mitre.argentina.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                break;

            // Jumps to the playlist's current track, or shows a toast when there is no current
            // track or no playlist.
            case R.id.goto_current_track:
                if (playlist != null)
                {
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1)
                    {
                        loadTrack(currentTrackIndex);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                break;

            // Builds "title (artist, album, date) url" from the parts that are present. For
            // example, title Ep 5, artist Ann, no album and a parsable date give "Ep 5 (Ann,
            // <date>) <url>". A date that does not parse is left out, and the text is sent through
            // a plain-text ACTION_SEND wrapped in the listening_to string.
            case R.id.share:
            {
                String message = "";

                String title = getTitle().toString();

                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        String itemTitle = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String dateText = audioItem.pubDate;

                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = dateText != null && dateText.length() > 0;

                        message = itemTitle;
                        if (hasArtist || hasAlbum || hasDate)
                        {
                            message += " (";
                            if (hasArtist)
                            {
                                // Add an artist
                                message += artist;
                                if (hasAlbum)
                                {
                                    message += ", " + album;
                                }
                                if (hasDate)
                                {
                                    Date date = DateParser.parse(dateText);
                                    if (date != null)
                                    {
                                        message += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasAlbum)
                            {
                                // Does not have an artist but does have an album
                                message += album;
                                if (hasDate)
                                {
                                    Date date = DateParser.parse(dateText);
                                    if (date != null)
                                    {
                                        message += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasDate)
                            {
                                Date date = DateParser.parse(dateText);
                                if (date != null)
                                {
                                    message += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            message += ")";
                        }
                        message += " ";
                        message += audioItem.source;
                    }
                }
                else
                {
                    // Without a playlist the window title is shared. With a playlist but no item,
                    // the message stays empty.
                    message = title;
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, message));
                startActivity(intent);
            }
            break;
            default:
                success = super.onOptionsItemSelected(item);
                break;
        }

        return success;
    }

    /**
     * A color of -1 means the foreground colour is derived from whether the toolbar theme is
     * light, and a zero theme id keeps the current textColor. Any other value is used as given.
     * The result tints both buttons with SRC_IN and colours five text views.
     */
    private void applyColor(int color)
    {
        if (color == -1)
        {
            // Derive the color from the toolbar theme
            int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                textColor = ThemeUtils.getForegroundColor(ThemeUtils.isLightTheme(this, themeResId));
            }
        }
        else
        {
            textColor = color;
        }

        ImageView playView = (ImageView)this.findViewById(R.id.play);
        if (playView != null)
        {
            playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeView = (TextView)this.findViewById(R.id.time_current);
        if (timeView != null)
        {
            timeView.setTextColor(textColor);
        }

        timeView= (TextView)this.findViewById(R.id.status_text);
        if (timeView != null)
        {
            timeView.setTextColor(textColor);
        }

        timeView= (TextView)this.findViewById(R.id.time_total);
        if (timeView != null)
        {
            timeView.setTextColor(textColor);
        }

        timeView= (TextView)this.findViewById(R.id.track_text);
        if (timeView != null)
        {
            timeView.setTextColor(textColor);
        }

        timeView= (TextView)this.findViewById(R.id.date_text);
        if (timeView != null)
        {
            timeView.setTextColor(textColor);
        }
    }

    /**
     * A swatch of -1 leaves both backgrounds alone. textColor is always passed to applyColor,
     * where -1 again means derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor)
    {
        if (swatch != -1)
        {
            swatchColor = swatch;
            if (swatchColor != -1)
            {
                LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
                if (ll != null)
                {
                    ll.setBackgroundColor(swatchColor);
                }

                ll = (LinearLayout)findViewById(R.id.episode_header);
                if (ll != null)
                {
                    ll.setBackgroundColor(swatchColor);
                }
            }
        }
        applyColor(textColor);
    }

    /**
     * Resolves the playlist and shown track, reads the preferred play mode, binds both services
     * once, registers the receivers, and refreshes the seek bar. A trackIndex from earlier in the
     * lifecycle wins over the intent's TRACK_INDEX.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        if (playlist == null)
        {
            playlist = Podcast26650_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null)
        {
            if (trackIndex != -1)
            {
                loadTrack(trackIndex);
            }
            else
            {
                Intent intent = getIntent();
                if (intent != null)
                {
                    int streamIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (streamIndex != -1)
                    {
                        loadTrack(streamIndex);
                    }
                }
            }
        }

        // Read on every start, so a change in preferences applies when the user returns.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            // This intent is used only to bind and is not passed to startService. BIND_AUTO_CREATE
            // creates the service if needed; playback later starts it through startPlayback.
            Intent intent = new Intent("com.velvibex.mitre.argentina.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.velvibex.mitre.argentina.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound && !cacheBindRequested)
        {
            cacheBindRequested = true;
            // Bind to cache service
            Intent intent = new Intent("com.velvibex.mitre.argentina.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null)
        {
            IntentFilter playerIntentFilter = getAudioReceiverFilter();
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                registerReceiver(audioReceiver, playerIntentFilter);
            }
        }
        if (downloadReceiver == null)
        {
            IntentFilter downloaderIntentFilter = getDownloadReceiverFilter();
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null)
            {
                registerReceiver(downloadReceiver, downloaderIntentFilter);
            }
        }
        if (cacheReceiver == null)
        {
            IntentFilter cacheIntentFilter = getCacheReceiverFilter();
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
            {
                registerReceiver(cacheReceiver, cacheIntentFilter);
            }
        }

        // Does nothing while the service is still unbound. The connection callback calls it again
        // once the service arrives.
        updateSeekBar();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Stops the blink cycle so the timer does not outlive the screen.
        stopBlink();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // onCreate reads this back under the same key.
        outState.putInt("Track", trackIndex);
    }

    /**
     * Reuses this instance for a new episode. The new intent is stored so later getIntent calls
     * see it, the playlist is replaced by the manager's if one exists, and TRACK_INDEX is shown
     * when given.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        if (intent != null)
        {
            setIntent(intent);

            Playlist currentPlayList = Podcast26650_PlaylistManager.getCurrentPlaylist();
            if (currentPlayList != null)
            {
                playlist = currentPlayList;
            }

            int streamIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (streamIndex != -1)
            {
                loadTrack(streamIndex);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Saves the cache file directly or through a SAVE_CACHE intent, unbinds both services,
     * unregisters the receivers, and drops two cached views so they are found again after a
     * restart.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (audioCacheService != null)
        {
            audioCacheService.saveCache("Podcast26650_cache.dat");
        }
        else
        {
            Intent intent = new Intent("com.velvibex.mitre.argentina.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.velvibex.mitre.argentina.extra.FILENAME", "Podcast26650_cache.dat");
            startService(intent);
        }

        // Unbinds whenever a bind was requested, even if the connection never arrived, and resets
        // both flags so onStart binds afresh.
        if (serviceBound || bindRequested)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
            audioService = null;
        }

        if (cacheServiceBound || cacheBindRequested)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if (audioReceiver != null)
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloadReceiver != null)
        {
            unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }

        if (cacheReceiver != null)
        {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Only these two views are cleared; the other cached view fields keep their references.
        statusText = null;
        seekBar = null;
    }

    /**
     * Actions sent by the playback service, handled by AudioServiceReceiver. The default category
     * is added to the filter.
     */
    IntentFilter getAudioReceiverFilter()
    {
        IntentFilter intentFilter = null;

        intentFilter = new IntentFilter("com.velvibex.mitre.argentina.broadcast.STATE_CHANGED");
        intentFilter.addAction("com.velvibex.mitre.argentina.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intentFilter.addAction("com.velvibex.mitre.argentina.broadcast.POSITION_CHANGED");
        intentFilter.addAction("com.velvibex.mitre.argentina.broadcast.TRACK_CHANGED");
        intentFilter.addAction("com.velvibex.mitre.argentina.broadcast.ERROR");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

        return intentFilter;
    }

    /**
     * Actions sent by the file downloader, handled by FileDownloaderReceiver.
     */
    IntentFilter getDownloadReceiverFilter()
    {
        IntentFilter intentFilter = null;

        intentFilter = new IntentFilter("com.velvibex.mitre.argentina.FileDownloader.broadcast.DOWNLOADED");
        intentFilter.addAction("com.velvibex.mitre.argentina.FileDownloader.broadcast.PROGRESS");
        intentFilter.addAction("com.velvibex.mitre.argentina.FileDownloader.broadcast.CANCELLED");
        intentFilter.addAction("com.velvibex.mitre.argentina.FileDownloader.broadcast.ERROR");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

        return intentFilter;
    }

    /**
     * Actions sent by the cache service, handled by AudioCacheServiceReceiver.
     */
    IntentFilter getCacheReceiverFilter()
    {
        IntentFilter intentFilter = null;

        intentFilter = new IntentFilter("com.velvibex.mitre.argentina.AudioCache.broadcast.DOWNLOADED");
        intentFilter.addAction("com.velvibex.mitre.argentina.AudioCache.broadcast.STATUS_CHANGE");
        intentFilter.addAction("com.velvibex.mitre.argentina.AudioCache.broadcast.ALREADY_IN_CACHE");
        intentFilter.addAction("com.velvibex.mitre.argentina.AudioCache.broadcast.DELETED");
        intentFilter.addAction("com.velvibex.mitre.argentina.AudioCache.broadcast.CANCELLED");
        intentFilter.addAction("com.velvibex.mitre.argentina.AudioCache.broadcast.ERROR");
        intentFilter.addAction("com.velvibex.mitre.argentina.AudioCache.broadcast.LOADED");
        intentFilter.addAction("com.velvibex.mitre.argentina.AudioCache.broadcast.DOWNLOADING");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

        return intentFilter;
    }

    /**
     * Shows download progress, cancellation and errors, but only for broadcasts whose FROM_URI
     * equals the shown item's source.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.velvibex.mitre.argentina.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.velvibex.mitre.argentina.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
                {
                    long progress = intent.getLongExtra("com.velvibex.mitre.argentina.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.velvibex.mitre.argentina.extra.TOTAL_BYTES", 0);

                    // Display some status
                    if (total > 0)
                    {
                        setStatusMessage(TimeFormatter.formatByteProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Byte counts are turned into kilobytes so the int-based ProgressBar can
                        // hold them. The bar shows while progressKb < totalKb; for example, 512 of
                        // 2048 is visible, and 2048 of 2048 hides it.
                        int progressKb = TimeFormatter.toKilobytes(progress);
                        int totalKb = TimeFormatter.toKilobytes(total);
                        if (downloadProgress == null)
                        {
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null)
                        {
                            downloadProgress.setMax(totalKb);
                            downloadProgress.setProgress(progressKb);
                            downloadProgress.setVisibility(progressKb < totalKb ? View.VISIBLE : View.GONE);
                        }
                    }
                    else
                    {
                        // An unknown total of 0 gives a plain byte-count message and leaves the
                        // progress bar untouched.
                        setStatusMessage(TimeFormatter.formatByteCount(context, progress, context.getString(R.string.downloading_x_bytesize)));
                    }

                    updateMenuItems();
                }
            }
            else if ("com.velvibex.mitre.argentina.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.velvibex.mitre.argentina.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
                {
                    // A cancelled download shows CANCELLED, hides the progress bar and refreshes
                    // the menu items.
                    setStatusText(CacheState.CANCELLED);

                    if (downloadProgress == null)
                    {
                        downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null)
                    {
                        downloadProgress.setVisibility(View.GONE);
                    }
                    updateMenuItems();
                }
            }
            else if ("com.velvibex.mitre.argentina.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.velvibex.mitre.argentina.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
                {
                    // A supplied error text is shown inside the error_message string; otherwise
                    // the generic ERROR state is shown.
                    String errorMessage = intent.getStringExtra("com.velvibex.mitre.argentina.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    }
                    else
                    {
                        setStatusText(CacheState.ERROR);
                    }

                    if (downloadProgress == null)
                    {
                        downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null)
                    {
                        downloadProgress.setVisibility(View.GONE);
                    }
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Turns playback service events into screen updates for state, position, track changes and
     * errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.velvibex.mitre.argentina.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.velvibex.mitre.argentina.extra.STATE");
                int playerType = intent.getIntExtra("com.velvibex.mitre.argentina.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.velvibex.mitre.argentina.extra.CURRENT_ITEM");

                // Acts only on type-2 events where the playlist's current index is the shown one
                // and the broadcast item matches the playlist's current item. Any other state
                // change belongs to another track or player, so the screen falls back to idle.
                if (playerType == 2 && playlist != null && currentItem != null &&
                        playlist.getCurrentIndex() == trackIndex && currentItem.isSameItem(playlist.getCurrentItem()))
                {
                    // stateString must be the exact name of a PlaybackState constant. Enum.valueOf
                    // throws for any other string and for null.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    // Update the icon

                    boolean playerVisible = state == AudioService.PlaybackState.Playing;
                    updatePlayButtons(playerVisible);

                    if (state == AudioService.PlaybackState.Playing)
                    {
                        // Enable seekbar
                        updateSeekBar();
                        startBlink();
                        // A known cache state such as STREAMING takes priority. PLAYING is shown
                        // only when the cache reports NONE or is unbound.
                        CacheState status = resolveStatus(getCurrentFile(), CacheState.PLAYING);
                        setStatusText(status);
                    }
                    else if (state == AudioService.PlaybackState.Paused)
                    {
                        stopBlink();
                        setStatusText(CacheState.PAUSED);
                    }
                    else if (state == AudioService.PlaybackState.Stopped)
                    {
                        resetSeekBar();
                        startBlink();

                        CacheState status = resolveStatus(getCurrentFile(), CacheState.STOPPED);
                        setStatusText(status);
                    }
                    else if (state == AudioService.PlaybackState.Preparing)
                    {
                        startBlink();
                        // Show buffering for cacheable items that are not known to be cached
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null)
                            {
                                // Cacheable here means downloadable and not known to be cached;
                                // with no cache bound, every downloadable item counts.
                                boolean isCacheable = audioItem.isDownloadable() && (audioCacheService == null || !audioCacheService.isCached(audioItem.source));
                                if (isCacheable)
                                {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }

                    // Go-to-current is refreshed only when the new state is Playing.
                    if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing)
                    {
                        updateGotoItem();
                    }
                }
                else
                {
                    // This wasn't triggered by us!
                    resetSeekBar();
                    updatePlayButtons(false);

                    startBlink();
                }
            }
            else if ("com.velvibex.mitre.argentina.broadcast.POSITION_CHANGED".equals(action))
            {
                String fileName = intent.getStringExtra("com.velvibex.mitre.argentina.extra.FILE");
                // Only updates for the shown file are used. The position is also stored in the
                // cache so it survives leaving the screen.
                if (isCurrentFile(fileName))
                {
                    int position = intent.getIntExtra("com.velvibex.mitre.argentina.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }
                    if (audioCacheService != null)
                    {
                        // Remember the position
                        audioCacheService.setPosition(fileName, position);
                    }
                }
            }
            else if ("com.velvibex.mitre.argentina.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Now playing text is not shown here
            }
            else if ("com.velvibex.mitre.argentina.broadcast.TRACK_CHANGED".equals(action))
            {
                // The track changed
                int currentTrackIndex = intent.getIntExtra("com.velvibex.mitre.argentina.extra.TRACK_INDEX", -1);
                // Follows the service to its new track, so an automatic advance also changes the
                // episode on screen.
                if (currentTrackIndex != trackIndex)
                {
                    // Switch to this track in the playlist
                    loadTrack(currentTrackIndex);
                }
            }
            else if ("com.velvibex.mitre.argentina.broadcast.ERROR".equals(action))
            {
                // An error is shown only while the service is bound.
                if (audioService != null)
                {
                    setStatusText(CacheState.ERROR);
                }
            }
        }

    }

    /**
     * Returns the cache state for the file, falling back to altStatus when no cache is bound or
     * the state is NONE. For example, with the cache unbound and altStatus STOPPED, the result is
     * STOPPED.
     */
    private CacheState resolveStatus(String file, CacheState altStatus)
    {
        CacheState status;
        if (audioCacheService != null)
        {
            status = audioCacheService.getState(file);
        }
        else
        {
            status = CacheState.NONE;
        }
        if (status == CacheState.NONE)
        {
            // Fallback to alternative status
            status = altStatus;
        }
        return status;
    }

    /**
     * Switches to the item at streamIndex and refreshes title, track count, date, description,
     * artist rows, status, saved position, duration, menu items and play state. An index that
     * yields no item changes nothing, not even trackIndex.
     */
    private void loadTrack(int streamIndex)
    {
        if (playlist != null)
        {
            String title;
            String dateString = "";

            AudioItem item = playlist.getItem(streamIndex);
            if (item != null)
            {
                trackIndex = streamIndex;
                title = item.title;
                String description = item.description;
                if (item.pubDate != null && item.pubDate.length() > 0)
                {
                    Date date = DateParser.parse(item.pubDate);
                    Date now = new Date();
                    if (date != null)
                    {
                        // Shows the date relative to now at minute resolution with abbreviated
                        // units. A date that cannot be parsed is shown as its raw text.
                        dateString = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                    else
                    {
                        dateString = item.pubDate;
                    }
                }
                TextView textView = (TextView)findViewById(R.id.title_text);
                if (textView != null)
                {
                    textView.setText(title);
                }
                textView = (TextView)findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null)
                {
                    // Shows a 1-based position; for example, index 2 in a 10-item list passes 3
                    // and 10 to x_of_y.
                    String trackString = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (textView != null)
                    {
                        textView.setText(trackString);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                textView = (TextView)findViewById(R.id.date_text);
                if (dateString != null && dateString.length() > 0)
                {
                    if (textView != null)
                    {
                        textView.setText(dateString);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                String artistName = "";
                textView = (TextView)findViewById(R.id.description_text);
                if (textView != null)
                {
                    // A null description shows the no_description string instead.
                    if (description != null)
                    {
                        textView.setText(description);
                    }
                    else
                    {
                        textView.setText(getString(R.string.no_description));
                    }
                }

                TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView)findViewById(R.id.artist_text);
                // The artist heading, divider and text become visible only when the name is
                // non-empty; otherwise all three are hidden.
                if (artistName.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(artistName);
                        artistText.setVisibility(View.VISIBLE);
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
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // Status and saved position come from the cache. Without a bound cache, both keep
                // their previous values.
                updateStatus(item.source);
                updateProgress(item.source);

                // The item duration is scaled by 1000 to the bar's units; for example, 90 gives a
                // maximum of 90000. A duration of zero or less leaves the total label and the
                // maximum unchanged.
                if (item.duration > 0)
                {
                    setTotalTime(TimeFormatter.formatDuration(item.duration));
                    if (getSeekBar() != null)
                    {
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                updateGotoItem();
                updateMenuItems();

                if (audioService != null)
                {
                    // Applies the same state mapping as the STATE_CHANGED receiver, but reads the
                    // service's current state directly because no broadcast arrives when the
                    // screen switches tracks.
                    boolean playerVisible = audioService.isPlaying();
                    updatePlayButtons(playerVisible);

                    AudioService.PlaybackState state = audioService.getPlaybackState();
                    if (state == AudioService.PlaybackState.Playing)
                    {
                        updateSeekBar();
                        startBlink();
                        CacheState status = resolveStatus(getCurrentFile(), CacheState.PLAYING);
                        setStatusText(status);
                    }
                    else if (state == AudioService.PlaybackState.Paused)
                    {
                        stopBlink();
                        setStatusText(CacheState.PAUSED);
                    }
                    else if (state == AudioService.PlaybackState.Stopped)
                    {
                        resetSeekBar();
                        startBlink();
                        CacheState status = resolveStatus(getCurrentFile(), CacheState.STOPPED);
                        setStatusText(status);
                    }
                    else if (state == AudioService.PlaybackState.Preparing)
                    {
                        startBlink();
                        // Show buffering for cacheable items that are not known to be cached
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null)
                            {
                                boolean isCacheable = audioItem.isDownloadable() && (audioCacheService == null || !audioCacheService.isCached(audioItem.source));
                                if (isCacheable)
                                {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                }

                {
                    String activityTitle;

                    activityTitle = getActivityTitleForAnalytics();

                    String screenName = "Podcast (" + ActivityUtils.getActivityLabel(Podcast26650_Episode.this, analyticsId) + ")";
                }
            }
        }
    }

    private final class PlayListener implements View.OnClickListener
    {
        /**
         * Play uses the preferred mode read in onStart.
         */
        @Override
        public void onClick(View v)
        {
            playTrack(playerType);
            getActivityTitleForAnalytics();
        }
    }

    private final class PauseListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            pausePlayback();
        }
    }

    /**
     * Pauses only when the service is on this track. The cache state is set to PAUSED before the
     * PAUSE intent goes out, so menus and canDownload see the new state right away.
     */
    private void pausePlayback()
    {
        if (audioService != null && playlist != null)
        {
            boolean isSameTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
            if (isSameTrack)
            {
                if (audioCacheService != null)
                {
                    audioCacheService.setState(getCurrentFile(), CacheState.PAUSED);
                }

                // Pause, don't stop
                startService(new Intent("com.velvibex.mitre.argentina.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
            }
        }
    }

    /**
     * Adds the entry unless its id is already present, so adding the same id twice never creates a
     * duplicate.
     */
    private static void addMenuItem(ContextMenu menu, int id, int stringId)
    {
        if (menu.findItem(id) == null)
        {
            menu.add(Menu.NONE, id, Menu.NONE, stringId);
        }
    }

    /**
     * Turns cache service events into status, progress, menu and autoplay updates for the shown
     * episode.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            String fromUri;
            CacheState state;

            if ("com.velvibex.mitre.argentina.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.velvibex.mitre.argentina.extra.FILENAME");
                // Reacts only to the cache file this screen requested in cacheConnection and saves
                // in onStop.
                if (filename != null && filename.equals("Podcast26650_cache.dat"))
                {
                    // Update menu items
                    updateMenuItems();
                }
            }
            else if ("com.velvibex.mitre.argentina.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                fromUri = intent.getStringExtra("com.velvibex.mitre.argentina.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
                {
                    updateMenuItems();
                }
            }
            else if ("com.velvibex.mitre.argentina.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.velvibex.mitre.argentina.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                // A finished download, or a file already in the cache, hides the progress bar and
                // refreshes the menus. It then either starts playback when AUTOPLAY is set or
                // marks the item DOWNLOADED.
                fromUri = intent.getStringExtra("com.velvibex.mitre.argentina.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
                {
                    if (downloadProgress == null)
                    {
                        downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null)
                    {
                        downloadProgress.setVisibility(View.GONE);
                    }
                    updateMenuItems();

                    boolean autoPlay = intent.getBooleanExtra("com.velvibex.mitre.argentina.extra.AUTOPLAY", false);
                    if (autoPlay)
                    {
                        // Play the audio file
                        Intent playIntent = new Intent("com.velvibex.mitre.argentina.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

                        setStatusText(CacheState.PLAYING);

                        if (audioCacheService != null && playlist != null)
                        {
                            // -1 stands for no live position. With a bound service, the service
                            // position is stored together with the state; otherwise only the state
                            // changes.
                            int position = -1;
                            if (audioService != null)
                            {
                                position = audioService.getCurrentPosition();
                            }
                            if (position != -1)
                            {
                                audioCacheService.setPositionAndState(fromUri, position, CacheState.PLAYING);
                            }
                            else
                            {
                                audioCacheService.setState(fromUri, CacheState.PLAYING);
                            }
                        }

                        // This PLAY intent carries the track index and type code 2 but no SEEK_TO.
                        playIntent.putExtra("com.velvibex.mitre.argentina.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.velvibex.mitre.argentina.extra.PLAYER_TYPE", 2);

                        // This will start the service and bind it if it has not been started
                        startPlayback(playIntent);
                    }
                    else
                    {
                        setStatusText(CacheState.DOWNLOADED);

                        if (audioCacheService != null && playlist != null)
                        {
                            int position = -1;
                            if (audioService != null)
                            {
                                position = audioService.getCurrentPosition();
                            }

                            if (position != -1)
                                audioCacheService.setPositionAndState(fromUri, position, CacheState.DOWNLOADED);
                            else
                                audioCacheService.setState(fromUri, CacheState.DOWNLOADED);
                        }
                    }
                }
            }
            else if ("com.velvibex.mitre.argentina.AudioCache.broadcast.DELETED".equals(action))
            {
                fromUri = intent.getStringExtra("com.velvibex.mitre.argentina.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
                {
                    // Update state
                    setStatusMessage(context.getString(R.string.status_deleted));
                    // Shows the deleted message for 4500 ms, then restores the status from the
                    // player (playing or paused) or from the cache state, and refreshes the menus.
                    if (handler != null)
                    {
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (audioService != null)
                                {
                                    if (audioService.isPlaying())
                                    {
                                        setStatusText(CacheState.PLAYING);
                                    }
                                    else if (audioService.isPaused())
                                    {
                                        setStatusText(CacheState.PAUSED);
                                    }
                                    else
                                    {
                                        if (audioCacheService != null)
                                            setStatusText(audioCacheService.getState(getCurrentFile()));
                                    }
                                }
                                else
                                {
                                    if (audioCacheService != null)
                                        setStatusText(audioCacheService.getState(getCurrentFile()));
                                }

                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast26650_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.velvibex.mitre.argentina.AudioCache.broadcast.CANCELLED".equals(action))
            {
                fromUri = intent.getStringExtra("com.velvibex.mitre.argentina.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
                {
                    // A cancellation shows CANCELLED and refreshes the menu items; the progress
                    // bar is handled by the downloader receiver.
                    state = CacheState.CANCELLED;
                    // Update state
                    setStatusText(state);
                    updateMenuItems();
                }
            }
            else if ("com.velvibex.mitre.argentina.AudioCache.broadcast.ERROR".equals(action))
            {
                fromUri = intent.getStringExtra("com.velvibex.mitre.argentina.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
                {
                    String errorMessage = intent.getStringExtra("com.velvibex.mitre.argentina.extra.ERROR_MESSAGE");
                    // Same error handling as the downloader receiver, minus the progress bar.
                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    }
                    else
                    {
                        setStatusText(CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            }
            else if ("com.velvibex.mitre.argentina.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                // This action carries the file in FILE, not FROM_URI. STATUS must be the exact
                // name of a CacheState constant, because valueOf throws for any other string.
                String fromFile = intent.getStringExtra("com.velvibex.mitre.argentina.extra.FILE");
                if (fromFile != null && fromFile.length() > 0 && fromFile.equals(getCurrentFile()))
                {
                    String statusString = intent.getStringExtra("com.velvibex.mitre.argentina.extra.STATUS");
                    if (statusString != null)
                    {
                        state = CacheState.valueOf(statusString);
                        setStatusText(state);
                        updateMenuItems();
                    }
                }
            }
        }

    }

}
