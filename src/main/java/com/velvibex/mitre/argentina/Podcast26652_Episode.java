/*
 * Shows one episode of a podcast playlist and lets the user play, pause, stream, download and
 * delete it through two bound services. AudioService plays the track. AudioCacheService downloads
 * files and keeps a per-URL state and saved position. onStart loads the playlist from
 * Podcast26652_PlaylistManager, binds both services and registers three broadcast receivers;
 * onStop saves the cache file, unbinds and unregisters, so the service and receiver fields may be
 * null at any time. Receivers match broadcasts to this screen by URL or by playlist, track index
 * and player type 2, then update the seek bar, status text, play/pause buttons and menu
 * visibility. Buttons, the context menu and the options menu lead into playItem, pausePlayback or
 * intents sent to the services.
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
import android.os.Build;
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
 * An activity which shows a single episode of the current podcast and allows the user
 * to play, pause, stop, stream, download and delete it.
 */
public class Podcast26652_Episode extends AndromoActivity {
    /**
     * -1 means the id has not been looked up yet. onCreate resolves it once through
     * ActivityUtils.getActivityId, and showTrack passes it to ActivityUtils.getActivityLabel.
     */
    int analyticsId = -1;

    // Intent extra and configuration constants
    private static final String TRACK_INDEX = "TRACK_INDEX";
    /**
     * Passed to requestCache when the cache service connects and to saveCache, or the SAVE_CACHE
     * intent, in onStop. A LOADED broadcast refreshes the menus only when its FILENAME extra
     * equals this name.
     */
    private static final String PODCAST_CACHE_FILENAME = "Podcast26652_cache.dat";

    // Context menu option IDs
    private static final int MENU_PLAY_AND_DOWNLOAD = 11;
    /**
     * Context menu ids added through addMenuItem in onCreateContextMenu and matched in
     * onContextItemSelected. addMenuItem skips an id that is already in the menu, so each id must
     * stay distinct from the others.
     */
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_PLAY_STREAMING_ONLY = 14;
    private static final int MENU_PLAY_LOCAL_FILE = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REWIND = 18;
    private static final int MENU_DELETE = 19;

    // Member variables
    private boolean currentTimeVisible;     // Toggles between true and false to blink status
    /**
     * Found lazily by the receivers. It is shown while download PROGRESS broadcasts report bytes
     * below the total, and hidden on completion, cancellation or error for the current URL.
     */
    private ProgressBar downloadProgressBar;

    // A reference to the Playlist which contains the track list
    private Playlist playlist;
    /**
     * -1 means no episode is shown. showTrack sets it only after the playlist confirms an item
     * exists at the index, onCreate may restore it from the "Track" bundle entry, and
     * onSaveInstanceState writes it back.
     */
    private int trackIndex = -1;

    /**
     * Its max and progress are in the same units as the service positions and the cache offsets,
     * so one value can pass between the service, the cache and this bar. onStop sets it to null,
     * so the next lookup finds the view again.
     */
    private SeekBar seekBar;

    // Some flags to track what we think is happening
    private boolean serviceBound;
    /**
     * bindRequested marks a requested bind to AudioService; serviceBound is set only in
     * onServiceConnected. onStop clears both.
     */
    private boolean bindRequested;
    /**
     * Same scheme as serviceBound/bindRequested, applied to AudioCacheService. cacheBound becomes
     * true in onServiceConnected even if the reference yields null, and onStop unbinds whenever
     * either flag is set.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;

    // User-specific settings
    private boolean showShareOption = true;     // If true, show share menu option
    /**
     * Replaced in every onStart by PodcastPreferences.getDefaultPlayMode. The play button and
     * MENU_PLAY_LOCAL_FILE pass it to playItem; MENU_PLAY_STREAMING_ONLY always passes STREAM
     * instead.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Captured in onCreateOptionsMenu and null until the menu is first built. This is why
     * updateDownloadMenuItems, updateGotoItem and onPrepareOptionsMenu check each item for null
     * before using it.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Initial tint for the controls. applyToolbarColor overwrites it from the theme or from the
     * colour passed in.
     */
    private int toolbarColor = 0xDFFFFFFF;

    /**
     * Background colour given to the music_controls and episode_header layouts once
     * onToolbarSwatchReady receives a gradient colour other than -1.
     */
    private int toolbarSwatchColor;
    /**
     * gradientColor -1 means no colour was supplied, so the foreground colour is derived from
     * whether R.attr.toolbar_theme is a light theme. If that attribute resolves to 0, the previous
     * toolbarColor is kept. The resulting colour tints the play and pause icons with SRC_IN and
     * colours the five text views. It is called from onCreate with -1 and again from
     * onToolbarSwatchReady with the action bar content colour.
     */
    private void applyToolbarColor(int gradientColor) {
        if (gradientColor == -1) {
            // No color given, so take it from the toolbar theme
            int colorTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (colorTheme != 0)
                toolbarColor = ThemeUtils.getForegroundColor(ThemeUtils.isLightTheme(this, colorTheme));
        } else
            toolbarColor = gradientColor;

        // Activity-specific colors
        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        TextView textView;
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(toolbarColor);
        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) textView.setTextColor(toolbarColor);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(toolbarColor);
        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) textView.setTextColor(toolbarColor);
        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) textView.setTextColor(toolbarColor);
    }

    /**
     * From TIRAMISU on, the three-argument overload with RECEIVER_NOT_EXPORTED is used, so only
     * broadcasts sent from within this app reach the receiver. Earlier releases lack that flag and
     * use the two-argument form.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * startService always delivers the intent, with its action and extras, to the service. A bind
     * is issued only while serviceBound is false, and bindRequested is set so onStop unbinds it.
     * When the service is already bound, onServiceConnected will not fire again, so syncProgress
     * refreshes the seek bar and buttons straight away.
     */
    private void startAndBindService(Intent serviceIntent) {
        startService(serviceIntent);

        // Bind only once; if already bound, just refresh the progress display
        if (!serviceBound) {
            bindRequested = true;
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            syncProgress();
        }
    }

    /**
     * One helper shared by all instances. isParentReachable reports whether the "material" theme
     * is available.
     */
    private static AndromoActivity.ThemeHelper navigationHelper = new AndromoActivity.ThemeHelper();
    protected boolean isParentReachable() {
        return navigationHelper.isThemeAvailable(this,"material");
    }

    /**
     * Class names from the activity_000_classes string array, handed to the base activity.
     */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The type and title strings supplied to the base activity for analytics.
     */
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast26652_activity_title);
    }

    /**
     * Base-class switches: the toolbar is on, no custom window colour is applied, and this screen
     * counts as a detail activity.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    protected boolean isDetailActivity () { return true; }

    /**
     * Static and always true here. It gates the Download items in onPrepareOptionsMenu and the
     * download entries in the context menu.
     */
    private static boolean canDownload = true;

    /**
     * findItem guards against adding an id twice, for example when super.onCreateContextMenu has
     * already put an item with that id into the menu.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleResId) {
        if (menu.findItem(id)==null) {
            menu.add(Menu.NONE, id, Menu.NONE, titleResId);
        }
    }

    /**
     * Download is offered only when the cache service is bound and the URL's state is none of
     * QUEUED, DOWNLOADING, DOWNLOADED or PLAYING. For example, CANCELLED or NONE give true and
     * DOWNLOADING gives false. With no cache service the answer is false, so download options stay
     * hidden.
     */
    private boolean isDownloadable (String itemUrl) {
        boolean downloadable = false;
        if (audioCacheService != null) {
            CacheState cacheState = audioCacheService.getState(itemUrl);
            downloadable = (cacheState != CacheState.QUEUED && cacheState!= CacheState.DOWNLOADING && cacheState != CacheState.DOWNLOADED && cacheState != CacheState.PLAYING);
        }
        return downloadable;
    }


    /**
     * Called when playback stops or a state broadcast is for another track. It zeroes the bar and
     * the elapsed-time text.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Polls the service once a second. The view is updated only when the service's playlist and
     * track match this screen, but the runnable reposts itself whenever the service reports
     * isPlaying, whichever track that is. It ends after a pause or stop, or when the seek bar or
     * service is gone.
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean isSamePlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                boolean isSameTrack = (isSamePlaylist && audioService.currentTrackIndex == trackIndex);

                if (isSameTrack) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition > 0) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.formatTime(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                // If we're still playing, keep the seekbar updated
                if (audioService.isPlaying()) {
                    // postDelayed on the seek bar runs the next tick on the UI thread 1000 ms
                    // later.
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Refreshes the seek bar from one of two sources. When the service is prepared on this exact
     * track, the max, position and total time come from the service. Otherwise the position saved
     * in the cache for the shown episode is used. It then reinstalls the drag listener and sets
     * the play/pause buttons. onStart calls it before any service has connected, so
     * onServiceConnected calls it again.
     */
    private void syncProgress() {
        // Sync up the progress bar information with the audio service or the cache

        seekBar = (SeekBar) findViewById(R.id.seekbar);

        // Both the seekbar view and the audio service are needed; without either, nothing is
        // refreshed, including the buttons.
        if (seekBar != null && audioService != null) {
            boolean isSamePlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
            boolean isSameTrack = (isSamePlaylist && audioService.currentTrackIndex == trackIndex);

            // isPrepared is required because getDuration is read for the seek bar max, and it is
            // only meaningful once the media is prepared.
            if (audioService.isPrepared() && isSameTrack) {
                seekBar.setMax(audioService.getDuration());
                int currentPosition = audioService.getCurrentPosition();
                if (currentPosition > 0) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.formatTime(currentPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                if (duration > 0) {
                    setTotalTimeText(TimeFormatter.formatTime(duration));
                } else {
                    setTotalTimeText("0:00");
                }
                // If we're still playing, keep the seekbar updated
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                // Current track not active, set it to the saved offset if available

                AudioItem theItem = null;

                // Not the active track, so the bar shows where the user last left this episode.
                // For example, a saved offset of 0 shows "0:00".
                if (playlist != null)
                    theItem = playlist.getItem(trackIndex);

                // With no cache service the bar is zeroed, but the elapsed-time text keeps
                // whatever it showed before.
                if (audioCacheService != null && theItem != null) {
                    int offset = audioCacheService.getPosition(theItem.source);
                    if (offset > 0) {
                        seekBar.setProgress(offset);
                        setCurrentTimeText(TimeFormatter.formatTime(offset));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else
                    seekBar.setProgress(0);
            }
            // The listener is replaced on every sync. Only user drags act. The service seeks only
            // if it is on this track, but the cache position is always stored, so a later playItem
            // starts from the dragged point through getSeekPosition.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // If it's not from user, we don't care -- we set the progress
                    if (fromUser && audioService != null) {
                        // Same-track test used throughout: the service must hold an equal
                        // playlist, and its currentTrackIndex must equal the shown index.
                        boolean isSamePlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                        boolean isSameTrack = (isSamePlaylist && audioService.currentTrackIndex == trackIndex);
                        if (isSameTrack) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.formatTime(progress));

                        // Update position in cache
                        if (audioCacheService != null)
                            audioCacheService.setPosition(getCurrentUrl(),progress);
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // The pause button is shown only while the service is playing this very track;
            // otherwise the play button is shown.
            updatePlayPauseButtons(audioService.isPlaying() && isSamePlaylist && isSameTrack);
        }
    }

    /**
     * Play tap or button-area tap while idle: plays the shown episode in the user's default mode.
     */
    private final class PlayClickListener implements View.OnClickListener {
        public void onClick(View v) {
            playItem(playerMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Pause tap or button-area tap while playing. pausePlayback itself ignores it unless the
     * service is on this track.
     */
    private final class PauseClickListener implements View.OnClickListener {
        public void onClick(View v) {
            pausePlayback();
        }
    }


    private ImageButton playButton;
    private View buttonsView;
    private ImageButton pauseButton;

    /**
     * Single instances so updatePlayPauseButtons can swap which one handles taps on the shared
     * buttons area.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    //      ServiceConnection class
    //      ------------------
    //      Allows this activity to bind to the service.
    //      onServiceConnected  - Called when the service is bound to the activity.  The binder
    //                            holds a reference to the service object, which allows us to make
    //                            calls directly against it.
    //      onServiceDisconnected - Called if the connection to the service is unexpectedly lost.
    //                              This is not called if the activity releases the service through
    //                              a normal call to unbindService().

    // Audio Service connection

    private AudioService audioService;

    /**
     * Receives the AudioService through ServiceBinder.serviceReference. A null result is ignored
     * and leaves serviceBound false. Otherwise it marks the bind complete, syncs progress and
     * reconciles this screen's playlist with the service's.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast without checks, so this connection expects the service to return
            // a ServiceBinder.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            // If service for some reason is null, ignore it
            if (audioService != null) {
                serviceBound = true;
                syncProgress();

                if (playlist != null) {
                    // If we've been handed a playlist object, copy it to the service
                    // Make sure it's not already playing, preparing, or paused before we overwrite it!

                    Playlist servicePlaylist = audioService.getPlaylist();

                    // Reconciliation rules. If the service holds no playlist, ours is installed
                    // with player type 2. An equal playlist is adopted from the service, so both
                    // share one current index and playback state. A different playlist is replaced
                    // only when it is not preparing, playing or paused. A busy foreign playlist is
                    // left alone, and this screen then treats itself as inactive.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        // Nothing there yet, so set it.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    } else if (playlist.isSamePlaylist(servicePlaylist)) {
                        // We're just returning to the same playlist, so use the service's copy
                        playlist = servicePlaylist;
                    } else if (!(servicePlaylist.playbackState == AudioService.PlaybackState.Preparing ||
                            servicePlaylist.playbackState == AudioService.PlaybackState.Playing ||
                            servicePlaylist.playbackState == AudioService.PlaybackState.Paused)) {
                        // Not the same playlist, and not preparing, playing, or paused, so it's safe to overwrite it
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // The options menu is prepared again so the goto-current-track item reflects
                    // the service's playlist.
                    supportInvalidateOptionsMenu();
                    // If our current track is paused, we should make the status reflect that
                    if (audioService != null && playlist.getCurrentIndex() == trackIndex && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        AudioItem playListTrackInfo = playlist.getCurrentItem();
                        AudioItem serviceTrackInfo = audioService.getCurrentItem();
                        if (playListTrackInfo != null && playListTrackInfo.isSameItem(serviceTrackInfo)) {
                            stopStatusBlink();
                        }
                    }
                } else {
                    // No playlist yet, so see if the service has one we can use
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // Without a playlist of its own, the screen takes over the service's playlist
                    // only if it uses player type 2 and names this class exactly or by fragment.
                    // It then shows the service's current track.
                    if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.playerType == 2) {
                        String thisClassName = Podcast26652_Episode.this.getClass().getName();
                        String playlistClassName = servicePlaylist.activityClassName;
                        String playlistClassNameFragment = servicePlaylist.classNameFragment;
                        if (thisClassName.equals(playlistClassName) || thisClassName.contains(playlistClassNameFragment)) {
                            playlist = servicePlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        // Only an unexpected loss reaches this method. bindRequested stays true, so onStop still
        // calls unbindService for this connection.
        public void onServiceDisconnected(ComponentName className) {
            // audioService has crashed or otherwise been unexpectedly lost
            serviceBound = false;
            audioService = null;
        }

    };

    /**
     * Progress of the seek bar, sent as SEEK_TO and stored in the cache before playback starts. It
     * is 0 when the layout has no seekbar.
     */
    private int getSeekPosition() {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }
    // Cache Service connection
    private AudioCacheService audioCacheService;
    /**
     * On connect, the cache loads the podcast cache file, and the status text and saved position
     * are shown for the current episode. The saved position is skipped when the audio service is
     * already on this track, because syncProgress then owns the bar. The download menu items are
     * refreshed last.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // If service for some reason is null, ignore it
            if (audioCacheService != null) {
                // Must precede the getState and getPosition lookups below so they read this
                // podcast's cache. The LOADED broadcast for this file name later refreshes the
                // menus again.
                audioCacheService.requestCache(PODCAST_CACHE_FILENAME);

                // If nothing is playing, check the cache and update the progress bar accordingly
                if (playlist != null) {
                    AudioItem theItem = playlist.getItem(trackIndex);
                    if (theItem != null) {
                        updateCacheStatus(theItem.source);
                        if (audioService != null) {
                            boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) ;
                            boolean isSameTrack = isSamePlaylist && (audioService.currentTrackIndex == trackIndex);

                            // Restoring the cached offset here would overwrite the live position
                            // the service reports for the active track.
                            if (!isSameTrack) {
                                restoreDownloadProgress(theItem.source);
                            }
                        } else {
                            restoreDownloadProgress(theItem.source);
                        }
                    }
                    updateDownloadMenuItems();
                }
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // audioCacheService has crashed or otherwise been unexpectedly lost
            audioCacheService = null;
            cacheBound = false;
        }

    };


    // ----------------------------------------------------------------
    // Animation functions - this will make the current time in the UI
    // blink.
    // ----------------------------------------------------------------
    private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {
        // Each BlinkTimer tick applies the current flag and then inverts it, so successive ticks
        // alternate visible and invisible. Nothing happens until the time view has been found by
        // setCurrentTimeText.
        public void run() {
            if (currentTimeView != null) {
                if (currentTimeVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                currentTimeVisible = !currentTimeVisible;
            }
        }
    });

    /**
     * Used when playback pauses. It only stops the ticks; the time view keeps whatever visibility
     * the last tick left it with.
     */
    private void stopStatusBlink() {
        if (statusBlinker != null) {
            statusBlinker.stop();
        }
    }

    /**
     * Forces the time view visible as blinking starts. It does nothing if the view has not been
     * looked up yet.
     */
    private void startStatusBlink() {
        if (statusBlinker != null && currentTimeView != null) {
            statusBlinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Cached lazily by the text setters. onStop clears statusTextView so it is looked up again
     * after the next start.
     */
    private TextView statusTextView,
            currentTimeView,
            totalTimeView;

    /**
     * STOPPED and READY clear the status line. Every other state shows its localized display name,
     * for example PAUSED or DOWNLOADING.
     */
    private void showCacheStatus(CacheState cacheState) {
        if (statusTextView == null) {
            statusTextView = (TextView) findViewById(R.id.status_text);
        }
        if (statusTextView != null) {
            if (cacheState == CacheState.STOPPED || cacheState == CacheState.READY) {
                statusTextView.setText("");
            } else {
                statusTextView.setText(cacheState.getDisplayName(this));
            }
        }
    }

    /**
     * Returns an empty string without a playlist or track. URL comparisons in the receivers reject empty
     * strings, so no broadcast matches then.
     */
    private String getCurrentUrl() {
        String url;
        if (playlist != null && playlist.getItem(trackIndex) != null)
            url = playlist.getItem(trackIndex).source;
        else
            url = "";
        return url;
    }

    /**
     * Used by POSITION_CHANGED and by playItem to tell whether the service's item is the one
     * shown.
     */
    private boolean isCurrentFile(String urlString) {
        return (urlString != null && urlString.length() > 0 && urlString.equals(getCurrentUrl()));
    }

    /**
     * Prefers the cache's own state and falls back to the caller's default only for NONE or an
     * unbound cache. For example, a playing episode that is DOWNLOADED in the cache shows
     * DOWNLOADED, while an uncached one shows the default PLAYING.
     */
    private CacheState resolveCacheState(String theUrl, CacheState defaultState) {
        // Checks the cache state for a given URL, and returns the default if
        // the state is NONE

        CacheState cacheState;
        if (audioCacheService != null) {
            cacheState = audioCacheService.getState(theUrl);
        } else {
            cacheState = CacheState.NONE;
        }
        if (cacheState == CacheState.NONE) {
            cacheState = defaultState;
        }
        return cacheState;
    }

    /**
     * These three setters share one pattern: look the view up once, then write only if the layout
     * contains it.
     */
    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setStatusMessage(String message) {
        if (statusTextView == null) {
            statusTextView = (TextView) findViewById(R.id.status_text);
        }
        if (statusTextView != null) {
            statusTextView.setText(message);
        }
    }

    // -----------------------------------------------------------------
    // Receivers
    // -----------------------------------------------------------------

    private AudioServiceReceiver audioStateReceiver;
    /**
     * Each receiver is null while unregistered. onStart creates and registers each only when its
     * field is null, and onStop unregisters it and nulls the field, so a receiver is never
     * registered twice.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;

    //  AudioServiceReceiver class
    //  --------------------------

    //  An inner class for receiving broadcast intents from the audioService.
    //  In onStart() we instantiate audioStateReceiver and call
    //  registerReceiver() to register it, and in onStop() we call
    //  unregisterReceiver(audioStateReceiver) to unregister it.

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Handles playback broadcasts from AudioService: state, position, track and error. The
         * now-playing text broadcast is accepted but ignored.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velvibex.mitre.argentina.broadcast.STATE_CHANGED".equals(action)) {
                String currentState = intent.getStringExtra("com.velvibex.mitre.argentina.extra.STATE");
                int playerType = intent.getIntExtra("com.velvibex.mitre.argentina.extra.PLAYER_TYPE",0);
                AudioItem currentItem = intent.getParcelableExtra("com.velvibex.mitre.argentina.extra.CURRENT_ITEM");

                // Get the relevant track object from the playlist and check it against what we've been handed
                boolean checkSuccessful =
                        (playerType == 2 &&
                                playlist != null &&
                                currentItem != null &&
                                playlist.getCurrentIndex() == trackIndex &&
                                currentItem.isSameItem(playlist.getCurrentItem()));

                // The shown episode must be the playlist's current one, and that item must be the
                // broadcast's item under player type 2. For example, viewing episode 3 while
                // episode 1 plays fails the check, so the screen shows its idle look: bar reset,
                // play button and blinking time.
                if (checkSuccessful) {
                    // Make the play/pause widget and status reflect the new state
                    boolean playing = AudioService.PlaybackState.valueOf(currentState)==AudioService.PlaybackState.Playing;
                    updatePlayPauseButtons(playing);
                    if (AudioService.PlaybackState.valueOf(currentState)==AudioService.PlaybackState.Playing) {
                        syncProgress();
                        startStatusBlink();
                        showCacheStatus(resolveCacheState(getCurrentUrl(), CacheState.PLAYING));
                    } else if (AudioService.PlaybackState.valueOf(currentState)==AudioService.PlaybackState.Paused) {
                        stopStatusBlink();
                        showCacheStatus(CacheState.PAUSED);
                    } else if (AudioService.PlaybackState.valueOf(currentState)==AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        startStatusBlink();
                        showCacheStatus(resolveCacheState(getCurrentUrl(), CacheState.STOPPED));
                    } else if (AudioService.PlaybackState.valueOf(currentState)==AudioService.PlaybackState.Preparing) {
                        // "Buffering" appears only for a downloadable item that is not in the
                        // cache. Cached and local files are not fetched over the network, so they
                        // get no buffering message.
                        startStatusBlink();
                        AudioItem theItem = null;
                        if (playlist != null)
                            theItem = playlist.getItem(trackIndex);

                        if (theItem != null && theItem.isDownloadable() && (audioCacheService == null || !audioCacheService.isCached(theItem.source))) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                    // When a track starts playing, the goto-current-track item may need to appear
                    // or disappear.
                    if (AudioService.PlaybackState.valueOf(currentState)==AudioService.PlaybackState.Playing)
                        updateGotoItem();

                } else {
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    startStatusBlink();
                }
            } else if ("com.velvibex.mitre.argentina.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are matched by URL, not by index. Each one moves the bar and is
                // stored in the cache, so the episode resumes there later.
                String file = intent.getStringExtra("com.velvibex.mitre.argentina.extra.FILE");
                if (isCurrentFile(file)) {
                    int currentPosition = intent.getIntExtra("com.velvibex.mitre.argentina.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.formatTime(currentPosition));
                    }

                    // Update position in cache
                    if (audioCacheService != null)
                        audioCacheService.setPosition(file,currentPosition);
                }
            } else if ("com.velvibex.mitre.argentina.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now playing text is not shown on this screen
            } else if ("com.velvibex.mitre.argentina.broadcast.TRACK_CHANGED".equals(action)) {
                // The local trackIndex shadows the field, so the outer instance's field is named
                // explicitly. Showing a new index follows the service when it advances tracks.
                int trackIndex = intent.getIntExtra("com.velvibex.mitre.argentina.extra.TRACK_INDEX", -1);
                if (trackIndex != Podcast26652_Episode.this.trackIndex)
                    showTrack(trackIndex);
            } else if ("com.velvibex.mitre.argentina.broadcast.ERROR".equals(action)) {
                // Playback errors show the ERROR status only while the service is bound.
                if (audioService != null) {
                    showCacheStatus(CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Handles AudioCacheService broadcasts. Apart from LOADED, which is matched by cache file
     * name, each is acted on only when its URL equals the shown episode's URL.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only a load of this podcast's cache file changes which download options apply.
            if ("com.velvibex.mitre.argentina.AudioCache.broadcast.LOADED".equals(action)) {
                String theFilename = intent.getStringExtra("com.velvibex.mitre.argentina.extra.FILENAME");
                boolean isPodcastCache = (theFilename != null && theFilename.equals(PODCAST_CACHE_FILENAME));
                if (isPodcastCache) {
                    updateDownloadMenuItems();
                }
            } else if ("com.velvibex.mitre.argentina.AudioCache.broadcast.DOWNLOADING".equals(action)) { // Download is going; update menu items for the current item
                String fromUri = intent.getStringExtra("com.velvibex.mitre.argentina.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    updateDownloadMenuItems();
                }
            } else if ("com.velvibex.mitre.argentina.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.velvibex.mitre.argentina.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Completion and already-cached are handled alike: the progress bar hides and the
                // menus refresh. The AUTOPLAY extra then chooses between starting playback and
                // simply marking the file downloaded.
                String fromUri = intent.getStringExtra("com.velvibex.mitre.argentina.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    if (downloadProgressBar == null) {
                        downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgressBar != null) {
                        downloadProgressBar.setVisibility(View.GONE);
                    }
                    updateDownloadMenuItems();
                    boolean autoplay = intent.getBooleanExtra("com.velvibex.mitre.argentina.extra.AUTOPLAY", false);

                    // When the service is bound, its current position is saved with the new state.
                    // Otherwise the -1 sentinel keeps the position already stored, and only the
                    // state changes. The PLAY intent carries no SEEK_TO extra, unlike the ones
                    // built in playItem.
                    if (autoplay) {
                        Intent serviceIntent = new Intent("com.velvibex.mitre.argentina.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        showCacheStatus(CacheState.PLAYING);

                        // Set state to playing
                        if (audioCacheService != null && playlist != null) {
                            // Pass the file's seek position so it can resume.  If
                            // audioService is null it'll try to restore the old seek
                            // position.
                            int fileSeekPosition = -1;
                            if (audioService != null)
                                fileSeekPosition = audioService.getCurrentPosition();

                            if (fileSeekPosition != -1)
                                audioCacheService.setPositionAndState(fromUri, fileSeekPosition, CacheState.PLAYING);
                            else
                                audioCacheService.setState(fromUri, CacheState.PLAYING);
                        }
                        serviceIntent.putExtra("com.velvibex.mitre.argentina.extra.TRACK_INDEX", trackIndex);
                        serviceIntent.putExtra("com.velvibex.mitre.argentina.extra.PLAYER_TYPE", 2);

                        startAndBindService(serviceIntent);
                    } else {
                        // Same position handling as the autoplay branch, but the state recorded is
                        // DOWNLOADED and no playback is started.
                        showCacheStatus(CacheState.DOWNLOADED);

                        // Set state to downloaded

                        if (audioCacheService != null && playlist != null) {
                            // Pass the file's seek position so it can resume.  If
                            // audioService is null it'll try to restore the old seek
                            // position.
                            int fileSeekPosition = -1;
                            if (audioService != null)
                                fileSeekPosition = audioService.getCurrentPosition();

                            if (fileSeekPosition != -1)
                                audioCacheService.setPositionAndState(fromUri, fileSeekPosition, CacheState.DOWNLOADED);
                            else
                                audioCacheService.setState(fromUri, CacheState.DOWNLOADED);
                        }

                    }
                }
            } else if ("com.velvibex.mitre.argentina.AudioCache.broadcast.DELETED".equals(action)) {
                // "Deleted" is shown for 4500 ms, after which the real status comes back. The
                // toast is shown immediately, whether or not the delayed restore runs.
                String fromUri = intent.getStringExtra("com.velvibex.mitre.argentina.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    setStatusMessage(context.getString(R.string.status_deleted));

                    if (handler != null) {
                        // Restore priority: playing, then paused, then the cache's state for the
                        // URL. The menus refresh in every case so Delete disappears and Download
                        // can return.
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        showCacheStatus(CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        showCacheStatus(CacheState.PAUSED);
                                    } else if (audioCacheService != null) {
                                        showCacheStatus(audioCacheService.getState(getCurrentUrl()));
                                    }
                                } else if (audioCacheService != null) {
                                    showCacheStatus(audioCacheService.getState(getCurrentUrl()));
                                }
                                updateDownloadMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast26652_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.velvibex.mitre.argentina.AudioCache.broadcast.CANCELLED".equals(action)) {
                // A cancelled download shows CANCELLED and refreshes the menus, so Download can be
                // offered again.
                String fromUri = intent.getStringExtra("com.velvibex.mitre.argentina.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    showCacheStatus(CacheState.CANCELLED);
                    updateDownloadMenuItems();
                }
            } else if ("com.velvibex.mitre.argentina.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.velvibex.mitre.argentina.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    // A non-empty error message is shown through the error_message format. An
                    // absent or empty one falls back to the generic ERROR status name.
                    String errorMessage = intent.getStringExtra("com.velvibex.mitre.argentina.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showCacheStatus(CacheState.ERROR);
                    }
                    updateDownloadMenuItems();
                }
            } else if ("com.velvibex.mitre.argentina.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This broadcast keys the URL under the FILE extra rather than FROM_URI. Its
                // STATUS extra must name a CacheState constant, because valueOf throws otherwise.
                String fromUri = intent.getStringExtra("com.velvibex.mitre.argentina.extra.FILE");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    String statusString = intent.getStringExtra("com.velvibex.mitre.argentina.extra.STATUS");
                    if (statusString != null) {
                        CacheState cacheState = CacheState.valueOf(statusString);
                        showCacheStatus(cacheState);
                        updateDownloadMenuItems();
                    }
                }

            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * Handles FileDownloader broadcasts for the shown URL: PROGRESS, CANCELLED and ERROR. The
         * filter also admits DOWNLOADED, which no branch here handles.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.velvibex.mitre.argentina.FileDownloader.broadcast.PROGRESS".equals(action)) { // Download in progress; show progress
                String fromUri = intent.getStringExtra("com.velvibex.mitre.argentina.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    long progressBytes = intent.getLongExtra("com.velvibex.mitre.argentina.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.velvibex.mitre.argentina.extra.TOTAL_BYTES", 0);
                    // A positive total means the size is known, so the text shows "x of y" and the
                    // bar is updated. Otherwise only the byte count so far is shown and the bar is
                    // left untouched.
                    if (totalBytes > 0) {
                        setStatusMessage(TimeFormatter.formatByteProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Both byte counts pass through TimeFormatter.toKilobytes before reaching
                        // the int-based ProgressBar, so max and progress share one scale. The bar
                        // hides once progress reaches the total.
                        int progressKb = TimeFormatter.toKilobytes(progressBytes);
                        int totalKb = TimeFormatter.toKilobytes(totalBytes);

                        if (downloadProgressBar == null) {
                            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgressBar != null) {
                            downloadProgressBar.setMax(totalKb);
                            downloadProgressBar.setProgress(progressKb);
                            // The bar hides once progress reaches or passes the total, for example
                            // when the final PROGRESS broadcast reports equal values.
                            downloadProgressBar.setVisibility(progressKb < totalKb ? View.VISIBLE : View.GONE);
                        }
                    } else
                        setStatusMessage(TimeFormatter.formatByteCount(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    updateDownloadMenuItems();
                }
            } else if ("com.velvibex.mitre.argentina.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.velvibex.mitre.argentina.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    showCacheStatus(CacheState.CANCELLED);

                    if (downloadProgressBar == null) {
                        downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgressBar != null) {
                        downloadProgressBar.setVisibility(View.GONE);
                    }
                    updateDownloadMenuItems();
                }
            } else if ("com.velvibex.mitre.argentina.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.velvibex.mitre.argentina.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    String errorMessage = intent.getStringExtra("com.velvibex.mitre.argentina.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showCacheStatus(CacheState.ERROR);
                    }

                    if (downloadProgressBar == null) {
                        downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgressBar != null) {
                        downloadProgressBar.setVisibility(View.GONE);
                    }
                    updateDownloadMenuItems();
                }
            }

        }
    }
    /**
     * True when the service holds a playlist equal to this screen's, whichever track is current.
     */
    private boolean isPlaylistActive() { return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));}
    /**
     * A queued download counts as in progress, as well as an active one.
     */
    private boolean isDownloadInProgress(String theUrl) {
        boolean isInProgress = false;
        if (audioCacheService != null) {
            CacheState cacheState = audioCacheService.getState(theUrl);
            isInProgress = (cacheState == CacheState.QUEUED || cacheState == CacheState.DOWNLOADING);
        }
        return isInProgress;
    }

    /**
     * Despite the name, this checks only that the service's playlist and current index match this
     * screen; it is also true when paused or stopped. Callers pair it with isPlaying or isPaused
     * where the playback state matters.
     */
    private boolean isCurrentTrackPlaying() {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                (audioService.currentTrackIndex == trackIndex));
    }

    /**
     * Keeps the Download, Cancel and Delete items in step with the cache. An item changes only
     * when its visibility actually differs, and the menu is invalidated only if something changed.
     * Without the cache service or a playlist, all three are hidden.
     */
    private void updateDownloadMenuItems() {
        boolean bRefreshMenu = false;
        if (audioCacheService != null && playlist != null) {
            String theUrl = getCurrentUrl();
            AudioItem theItem = playlist.getItem(trackIndex);
            // Download and Cancel apply only to a downloadable item that is not already cached.
            // Delete depends solely on whether the URL is cached.
            boolean showDownloadOptions = (theItem!=null && theItem.isDownloadable() && !audioCacheService.isCached(theUrl));

            if (downloadItem != null) {
                boolean showDownload = (showDownloadOptions && isDownloadable(theUrl));
                if (downloadItem.isVisible() != showDownload) {
                    downloadItem.setVisible(showDownload);
                    bRefreshMenu = true;
                }
            }

            // Cancel Download option
            if (cancelDownloadItem != null) {
                // Here Cancel shows only in the DOWNLOADING state, while onPrepareOptionsMenu also
                // shows it for QUEUED.
                boolean showCancel = (showDownloadOptions && (audioCacheService != null && audioCacheService.getState(theUrl) == CacheState.DOWNLOADING));
                if (cancelDownloadItem.isVisible() != showCancel) {
                    cancelDownloadItem.setVisible(showCancel);
                    bRefreshMenu = true;
                }
            }

            // Delete option
            if (deleteItem != null) {
                boolean showDelete = audioCacheService.isCached(getCurrentUrl());
                if (deleteItem.isVisible() != showDelete) {
                    deleteItem.setVisible(showDelete);
                    bRefreshMenu = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                bRefreshMenu = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                bRefreshMenu = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                bRefreshMenu = true;
            }
        }
        // The menu is invalidated only when at least one item changed, because
        // supportInvalidateOptionsMenu rebuilds it.
        if (bRefreshMenu)
            supportInvalidateOptionsMenu();
    }

    /**
     * Restores the playback position saved in the cache, not byte progress. An offset of 0 leaves
     * the bar and time text as they were.
     */
    private void restoreDownloadProgress(String url) {
        if (audioCacheService != null) {
            int offset = audioCacheService.getPosition(url);
            if (offset > 0 && getSeekBar() != null) {
                seekBar.setProgress(offset);
                setCurrentTimeText(TimeFormatter.formatTime(offset));
            }
        }
    }

    /**
     * The status line shows the cache's state for the URL; with no cache service it is left as it
     * was.
     */
    private void updateCacheStatus(String theUrl) {
        if (audioCacheService != null) {
            showCacheStatus(audioCacheService.getState(theUrl));
        }
    }

    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the activity. It carries the delayed status restore after a delete.
     */
    private final Handler handler = new Handler();

    /**
     * Acts only when the service is on this track, so pausing never stops another episode. The
     * cache state is set to PAUSED before the PAUSE intent is sent.
     */
    private void pausePlayback() {
        boolean isSamePlaylist = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
        boolean isSameTrack = (isSamePlaylist && audioService.currentTrackIndex == trackIndex);
        if (isSameTrack) {
            if (audioCacheService != null) {
                audioCacheService.setState(getCurrentUrl(), CacheState.PAUSED);
            }
            Intent serviceIntent = new Intent("com.velvibex.mitre.argentina.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(serviceIntent);
        }
    }

    /**
     * Chooses how to play the shown episode. Local files and assets play directly. Cached
     * downloads play from the cache. Otherwise STREAM mode plays over the network, and any other
     * mode downloads the file with playback to follow. Every path that sends PLAY stores the seek
     * bar position in the cache and passes it as SEEK_TO. Live streams that are not local, and
     * items that are not downloadable, start nothing.
     */
    private void playItem(PlayerType playType) {
        if (playlist != null && playlist.isValidIndex(trackIndex)){

            // Installs this playlist on the service every time, even if another playlist is busy;
            // onServiceConnected avoids doing that.
            if (audioService != null) {
                // Set the active playlist
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setUseCache(true);
            }

            AudioItem theItem = playlist.getItem(trackIndex);
            if (theItem != null) {
                // Local files and assets need no cache, so they go straight to the service.
                if (theItem.isLocalFile() || theItem.isAsset()) {
                    Intent serviceIntent = new Intent("com.velvibex.mitre.argentina.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    serviceIntent.putExtra("com.velvibex.mitre.argentina.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("com.velvibex.mitre.argentina.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekPosition();
                    serviceIntent.putExtra("com.velvibex.mitre.argentina.extra.SEEK_TO", seekPosition);
                    if (audioCacheService != null) {
                        audioCacheService.setPosition(theItem.source, seekPosition);
                    }
                    showCacheStatus(CacheState.PLAYING);
                    startAndBindService(serviceIntent);
                } else if (!theItem.trackType.isLiveStream() && theItem.isDownloadable()) {
                    if (audioCacheService != null) {
                        // The status shows STREAMING only if the service is already streaming this
                        // same URL; otherwise it shows PLAYING.
                        if (audioCacheService.isCached(theItem.source)) {
                            // Play the cached file
                            Intent serviceIntent = new Intent("com.velvibex.mitre.argentina.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            serviceIntent.putExtra("com.velvibex.mitre.argentina.extra.TRACK_INDEX", trackIndex);
                            serviceIntent.putExtra("com.velvibex.mitre.argentina.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekPosition();
                            serviceIntent.putExtra("com.velvibex.mitre.argentina.extra.SEEK_TO", seekPosition);
                            audioCacheService.setPosition(theItem.source, seekPosition);
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().source) && audioService.isStreaming()) {
                                showCacheStatus(CacheState.STREAMING);
                            } else {
                                showCacheStatus(CacheState.PLAYING);
                            }
                            startAndBindService(serviceIntent);
                        } else if (playType == PlayerType.STREAM) {
                            Intent serviceIntent = new Intent("com.velvibex.mitre.argentina.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            serviceIntent.putExtra("com.velvibex.mitre.argentina.extra.TRACK_INDEX", trackIndex);
                            serviceIntent.putExtra("com.velvibex.mitre.argentina.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekPosition();
                            serviceIntent.putExtra("com.velvibex.mitre.argentina.extra.SEEK_TO", seekPosition);
                            audioCacheService.setPosition(theItem.source, seekPosition);
                            // PLAYING is shown only when the service already plays this URL from
                            // the cache; otherwise STREAMING shows until the state broadcasts arrive.
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().source) && audioService.isCached()) {
                                showCacheStatus(CacheState.PLAYING);
                            } else {
                                showCacheStatus(CacheState.STREAMING);
                            }
                            startAndBindService(serviceIntent);
                        } else {
                            // Download-then-play is offered only when isDownloadable allows it, so
                            // a file already queued, downloading, downloaded or playing is not
                            // fetched again.
                            if (isDownloadable(theItem.source)) {
                                // Start downloading and playing
                                String fromUri = theItem.source;
                                if (fromUri != null && fromUri.length() > 0) {
                                    if (CachePolicy.isStorageWritable()) {
                                        audioCacheService.setPosition(theItem.source, getSeekPosition());
                                        // Same call as MENU_PLAY_AND_DOWNLOAD, whose intent
                                        // fallback sets AUTOPLAY true. Playback then starts in the
                                        // DOWNLOADED handler of AudioCacheServiceReceiver. A false
                                        // result means the download did not start.
                                        boolean isDownloading = audioCacheService.download(fromUri, false, true);
                                        if (!isDownloading) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    } else
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause while playing, play otherwise. A tap on the
     * surrounding button area does the same as the visible button.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        // If we have a button layout, its click listener switches between play and pause.

        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);

        if (buttonsView != null)
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);

        if (playButton != null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);

    }

    /*
     * Displays the details for a given indexed item
     */
    private void showTrack(int theTrackIndex) {
        // Nothing changes if there is no playlist or no item at the index. trackIndex is updated
        // only after the item is confirmed, so a bad index such as -1 leaves the previous episode
        // shown.
        if (playlist != null) {
            AudioItem theItem = playlist.getItem(theTrackIndex);
            if (theItem != null) {
                // update the class-level trackIndex
                trackIndex = theTrackIndex;

                String titleString = theItem.title;
                String description = theItem.description;
                String dateString;

                // A parseable date shows as relative time with abbreviated units and months. An
                // unparseable one is shown raw, and an empty one hides the date row.
                if (theItem.pubDate != null && theItem.pubDate.length() > 0) {
                    Date theDate = DateParser.parse(theItem.pubDate);
                    Date now = new Date();
                    if (theDate !=null)
                        dateString = DateUtils.getRelativeTimeSpanString(theDate.getTime(),now.getTime(),DateUtils.MINUTE_IN_MILLIS,DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    else
                        dateString = theItem.pubDate;
                } else
                    dateString = "";

                TextView theTextView;
                theTextView = (TextView) findViewById(R.id.title_text);
                if (theTextView != null)
                    theTextView.setText(titleString);

                // Track number display

                theTextView = (TextView) findViewById(R.id.track_text);

                // The index is shown one-based. For example, trackIndex 0 in a 12-item playlist
                // passes 1 and 12 to the x_of_y string.
                String trackOfTrack = "";
                if (trackIndex != -1 && playlist != null) {
                    trackOfTrack = getString(R.string.x_of_y,trackIndex + 1, playlist.size());
                    if (theTextView != null) {
                        theTextView.setText(trackOfTrack);
                        theTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (theTextView!=null) theTextView.setVisibility(View.GONE);
                }

                theTextView = (TextView) findViewById(R.id.date_text);
                if (dateString != null && dateString.length() > 0) {
                    if (theTextView != null) {
                        theTextView.setText(dateString);
                        theTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (theTextView!=null) theTextView.setVisibility(View.GONE);
                }


                theTextView = (TextView) findViewById(R.id.description_text);
                if (theTextView != null) {
                    if (description != null) {
                        theTextView.setText(description);
                    } else
                        theTextView.setText(getString(R.string.no_description));
                }

                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistSeparator = findViewById(R.id.artist_line);
                theTextView = (TextView) findViewById(R.id.artist_text);

                // The artist text is always empty for podcast episodes
                String artistText = "";

                if (artistText.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistSeparator != null) artistSeparator.setVisibility(View.VISIBLE);
                    if (theTextView != null) {
                        theTextView.setText(artistText);
                        theTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistSeparator != null) artistSeparator.setVisibility(View.GONE);
                    if (theTextView !=null) theTextView.setVisibility(View.GONE);
                }


                // The status and saved position are shown first; syncProgress may later replace
                // them with live values when the service is playing.
                updateCacheStatus(theItem.source);
                restoreDownloadProgress(theItem.source);

                // The duration is scaled by 1000 for the bar's max (for example, 1800 becomes
                // 1800000) to match the units of the positions the bar receives. A zero duration
                // leaves the max and total time unchanged.
                if (theItem.duration > 0) {
                    setTotalTimeText(TimeFormatter.formatDuration(theItem.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(theItem.duration * 1000);
                    }
                }
                updateGotoItem();
                updateDownloadMenuItems();

                // Mirrors the STATE_CHANGED handling using the service's current state, so the
                // status and buttons match playback as soon as the episode is shown.
                if (audioService != null) {
                    updatePlayPauseButtons(audioService.isPlaying());
                    AudioService.PlaybackState state = audioService.getPlaybackState();
                    if (state == AudioService.PlaybackState.Playing) {
                        syncProgress();
                        startStatusBlink();
                        showCacheStatus(resolveCacheState(getCurrentUrl(), CacheState.PLAYING));
                    } else if (state == AudioService.PlaybackState.Paused) {
                        stopStatusBlink();
                        showCacheStatus(CacheState.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        startStatusBlink();
                        showCacheStatus(resolveCacheState(getCurrentUrl(),CacheState.STOPPED));
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        startStatusBlink();
                        AudioItem audioItem = null;
                        if (playlist != null)
                            audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null && audioItem.isDownloadable() && (audioCacheService == null || !audioCacheService.isCached(audioItem.source))) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
                getActivityTitleForAnalytics();
                String analyticsName = "Podcast (" + ActivityUtils.getActivityLabel(this, analyticsId) + ")";
            }
        }
    }

    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Keeps references to the goto, download, cancel and delete items for later visibility
     * changes. Share, when enabled, is forced to an always-visible action with the share icon;
     * otherwise it is removed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

        this.downloadItem = menu.findItem(R.id.download);
        this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
        this.deleteItem = menu.findItem(R.id.delete);
        // Share option

        if (showShareOption) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Goto-current-track appears only when the service holds this playlist and its current index
     * is a real track other than the one shown. The download items use the same rules as
     * updateDownloadMenuItems, but are set on every prepare and also gated by canDownload.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(isSamePlaylist && currentIndex != -1 && currentIndex != trackIndex);
            } else
                gotoCurrentTrackItem.setVisible(false);
        }
        if (canDownload && audioCacheService != null && playlist != null) {
            String theUrl = getCurrentUrl();
            AudioItem theItem = playlist.getItem(trackIndex);
            boolean showOptions = (theItem!=null && theItem.isDownloadable() && !audioCacheService.isCached(theUrl));

            if (this.downloadItem != null) {
                this.downloadItem.setVisible(showOptions && isDownloadable(theUrl));
            }

            // Cancel Download option
            if (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(showOptions && isDownloadInProgress(theUrl));
            }

            // Delete option
            if (this.deleteItem != null) {
                this.deleteItem.setVisible(audioCacheService.isCached(getCurrentUrl()));
            }
        } else {
            if (this.downloadItem != null) this.downloadItem.setVisible(false);
            if (this.cancelDownloadItem != null) this.cancelDownloadItem.setVisible(false);
            if (this.deleteItem != null) this.deleteItem.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Context menu actions. Download and delete call the cache service directly when bound, and
     * otherwise send it an intent with the shown URL. Cancel acts only while the cache service is
     * bound. Pause, rewind and stop require the service to be on this playlist.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean processed = true;
        switch (item.getItemId()) {
            case MENU_PLAY_LOCAL_FILE:
                // PLAY TRACK
                playItem(playerMode);
                getActivityTitleForAnalytics();
                break;
            // Plain download: autoplay is false, so completion only records DOWNLOADED.
            case MENU_DOWNLOAD: // Download file
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUrl(), false, false);
                } else {   // Otherwise ask the service through an intent
                    Intent serviceIntent = new Intent("com.velvibex.mitre.argentina.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.velvibex.mitre.argentina.extra.FROM_URI", getCurrentUrl());
                    serviceIntent.putExtra("com.velvibex.mitre.argentina.extra.AUTOPLAY", false);
                    startService(serviceIntent);
                }
                break;
            case MENU_PLAY_AND_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUrl(), false, true);
                } else {   // Otherwise ask the service through an intent
                    Intent serviceIntent = new Intent("com.velvibex.mitre.argentina.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.velvibex.mitre.argentina.extra.FROM_URI", getCurrentUrl());
                    serviceIntent.putExtra("com.velvibex.mitre.argentina.extra.AUTOPLAY", true);
                    startService(serviceIntent);
                }
                getActivityTitleForAnalytics();
                break;
            case MENU_CANCEL_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUrl());
                }
                break;
            case MENU_PLAY_STREAMING_ONLY:
                playItem(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                break;
            case MENU_DELETE:  // Delete file
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentUrl());
                } else {   // Otherwise ask the service through an intent
                    Intent serviceIntent = new Intent("com.velvibex.mitre.argentina.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.velvibex.mitre.argentina.extra.FROM_URI", getCurrentUrl());
                    startService(serviceIntent);
                }
                break;
            case MENU_PAUSE:
                if (isCurrentTrackPlaying()) {  // Check if the current track is playing
                    // PAUSE TRACK
                    pausePlayback();
                }
                break;
            // Seeks the service to 0 and clears the stored position of the playlist's current
            // item, which may differ from the shown one. The bar resets only when the service is
            // on the shown track.
            case MENU_REWIND:  // Rewind the track to the beginning
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem playListItem = playlist.getCurrentItem();
                        if (playListItem != null)
                            audioCacheService.setPosition(playListItem.source, 0);
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                break;
            case MENU_STOP:  // Stop playback
                if (isPlaylistActive()) {
                    Intent serviceIntent = new Intent("com.velvibex.mitre.argentina.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(serviceIntent);
                }
                break;
            default:
                processed = super.onContextItemSelected(item);
                break;
        }
        return processed;
    }

    /**
     * Same visibility rule as onPrepareOptionsMenu, also requiring a shown track. The menu is
     * invalidated only when visibility flips.
     */
    private void updateGotoItem() {
        if (gotoCurrentTrackItem != null) {
            boolean wasVisible = gotoCurrentTrackItem.isVisible();
            boolean visible = (audioService != null && trackIndex != -1 && isPlaylistActive() && (playlist != null && playlist.getCurrentIndex() != trackIndex));
            if (wasVisible != visible) {
                gotoCurrentTrackItem.setVisible(visible);
                supportInvalidateOptionsMenu();
            }
        }

    }

    /**
     * Options menu actions. Download, cancel, delete, rewind and stop behave as in the context
     * menu, and preferences opens PodcastPreferences.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = true;
        switch (item.getItemId()) {
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                break;
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUrl(), false, false);
                } else {   // Otherwise ask the service through an intent
                    Intent serviceIntent = new Intent("com.velvibex.mitre.argentina.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.velvibex.mitre.argentina.extra.FROM_URI", getCurrentUrl());
                    serviceIntent.putExtra("com.velvibex.mitre.argentina.extra.AUTOPLAY", false);
                    startService(serviceIntent);
                }
                break;
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUrl());
                }
                break;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentUrl());
                } else {   // Otherwise ask the service through an intent
                    Intent serviceIntent = new Intent("com.velvibex.mitre.argentina.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.velvibex.mitre.argentina.extra.FROM_URI", getCurrentUrl());
                    startService(serviceIntent);
                }
                break;
            case R.id.share:
                // The shared text is the title, an optional parenthesised "artist, album, date"
                // part and the file URL. For example, title T with album B only gives "T (B) url".
                // With no playlist the activity title is used instead, and with no item the
                // subject stays empty.
                String mSubject = "";
                String listenString = getTitle().toString();
                if (playlist != null) {
                    AudioItem theItem = playlist.getItem(trackIndex);
                    if (theItem != null) {
                        mSubject = theItem.title;
                        String artist = theItem.artist;
                        String album = theItem.album;
                        String pubDate = theItem.pubDate;

                        boolean showArtist = artist != null && artist.length() > 0;
                        boolean showAlbum = album != null && album.length() > 0;
                        boolean showPubDate = pubDate != null && pubDate.length() > 0;

                        // The parenthesised part lists, in that order, whichever of artist, album
                        // and date are present. An unparseable date is simply left out.
                        if (showArtist || showAlbum || showPubDate) {
                            mSubject = mSubject + " (";
                            if (showArtist) {
                                mSubject = mSubject + artist;
                                if (showAlbum) {
                                    mSubject = mSubject + ", " + album;
                                }
                                if (showPubDate) {
                                    Date curDate = DateParser.parse(theItem.pubDate);
                                    if (curDate != null)
                                        mSubject = mSubject + ", " + DateUtils.formatDateTime(this,curDate.getTime(),DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

                                }
                            } else if (showAlbum) {
                                mSubject = mSubject + album;
                                if (showPubDate) {
                                    Date curDate = DateParser.parse(theItem.pubDate);
                                    if (curDate != null)
                                        mSubject = mSubject + ", " + DateUtils.formatDateTime(this, curDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            } else if (showPubDate) {
                                Date curDate = DateParser.parse(pubDate);
                                if (curDate != null)
                                    mSubject = mSubject + DateUtils.formatDateTime(this,curDate.getTime(),DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                            mSubject = mSubject + ")";
                        }
                        mSubject = mSubject + " ";
                        mSubject = mSubject + theItem.source;
                    }
                } else {
                    mSubject = listenString;
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, mSubject));
                startActivity(intent);
                break;
            // Jumps the detail view to the playlist's current track, or explains with a toast why
            // there is none.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        showTrack(currentIndex);
                    } else {
                        Toast.makeText(this,R.string.no_current_track,Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem playListItem = playlist.getCurrentItem();
                        if (playListItem != null)
                            audioCacheService.setPosition(playListItem.source, 0);
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                break;
            case R.id.stop:
                if (isPlaylistActive()) {
                    Intent serviceIntent = new Intent("com.velvibex.mitre.argentina.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(serviceIntent);
                }
                break;
            default:
                processed = super.onOptionsItemSelected(item);
                break;
        }
        return processed;
    }

    /**
     * Wires the controls, resolves the analytics id and chooses the first episode, from the saved
     * index or from the TRACK_INDEX extra. Service binding and receiver registration wait for
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast26652_activity_title);
        // Find the play button and add a click listener to it.
        if (playButton == null) {
            // Both buttons and the button area are registered for the context menu, so a long
            // press on any of them opens the episode actions.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        // Find the pause button and add a click listener to it.
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        // Find the button View and register it for the context menu

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }


        // The activity id is looked up by class name once per instance.
        if (analyticsId==-1) {
            analyticsId = ActivityUtils.getActivityId(this,"com.velvibex.mitre.argentina.Podcast26652");
        }
        // Restore saved instance state
        if (savedInstanceState != null) {
            // A bundle without "Track" yields 0, not -1.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        // Load internal playlist and track info

        if (playlist == null && trackIndex == -1) {
            // Runs only without a playlist and with no restored index. TRACK_INDEX defaults to -1, and
            // showTrack ignores an index with no item.
            Intent intent = getIntent();
            if (intent != null) {
                int newIndex = intent.getIntExtra(TRACK_INDEX, -1);
                playlist = Podcast26652_PlaylistManager.getPlaylist();
                showTrack(newIndex);
            }
        }

        // Ads load into contentAdLayout if the layout defines it.
        AdLoader.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Set volume keys to STREAM_MUSIC

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        applyToolbarColor(-1);

    }

    /**
     * A gradient colour of -1 leaves both backgrounds alone. The content colour is applied to the
     * text and icons in every case.
     */
    @Override
    protected void onToolbarSwatchReady(int gradientColor, int actionBarContentColor) {
        if (gradientColor != -1) {
            toolbarSwatchColor = gradientColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null)
                linearLayout.setBackgroundColor(toolbarSwatchColor);
            linearLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (linearLayout != null) linearLayout.setBackgroundColor(toolbarSwatchColor);
        }
        applyToolbarColor(actionBarContentColor);
    }

    /**
     * The entries depend on whether the item can play right now, meaning it is not downloadable or
     * is already cached. If so, play, pause and stop are offered by playback state. Otherwise
     * download, download-and-play, cancel, stream, pause and stop are offered. Rewind is added
     * when the bar is past 0, and Delete when the URL is cached. Without the cache service or a
     * playlist, only the header title is set.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (audioCacheService != null && playlist != null) {
                AudioItem theItem = playlist.getItem(trackIndex);
                // A playable-now item needs no download choices, so only transport controls are
                // listed.
                if (theItem == null || !theItem.isDownloadable() || audioCacheService.isCached(getCurrentUrl()) ) {
                    if (audioService != null) {
                        if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                            addMenuItem(menu, MENU_PLAY_LOCAL_FILE, R.string.audio_context_menu_play);
                        }

                        if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                            addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                        }

                        if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                            addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
                        }
                    } else {
                        if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                            addMenuItem(menu, MENU_PLAY_LOCAL_FILE, R.string.audio_context_menu_play);
                        }
                    }


                } else {
                    // Download and download-and-play are offered together, and only when the cache
                    // has not already queued, downloaded or started the file.
                    if (canDownload && isDownloadable(getCurrentUrl())) {
                        addMenuItem(menu, MENU_PLAY_AND_DOWNLOAD, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
                    }
                    if (isDownloadInProgress(getCurrentUrl())) {
                        addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                    }

                    String theUrl = getCurrentUrl();
                    boolean showStreamOption = false;
                    if (audioCacheService != null) {
                        CacheState cacheState = audioCacheService.getState(theUrl);
                        // Streaming is hidden when the file is already streaming, downloading,
                        // downloaded, playing or paused. For example, a NONE or CANCELLED state
                        // offers it.
                        showStreamOption = (cacheState != CacheState.STREAMING && cacheState != CacheState.DOWNLOADING && cacheState != CacheState.DOWNLOADED && cacheState != CacheState.PLAYING && cacheState != CacheState.PAUSED);
                    }

                    if (showStreamOption)
                        addMenuItem(menu, MENU_PLAY_STREAMING_ONLY, R.string.audio_context_menu_stream);



                    if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                        addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                    }

                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
                    }
                }
                // Rewind is pointless at position 0, so it is offered only when the bar has
                // advanced.
                if (seekBar != null && seekBar.getProgress() > 0) {
                    addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
                }
                if (audioCacheService.isCached(getCurrentUrl())) {
                    addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
                }

            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Reuses this instance for a new episode. The playlist is refreshed if the manager has one,
     * and an index of -1 keeps the current episode.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            // Load internal playlist and track info
            Playlist thePlaylist = Podcast26652_PlaylistManager.getPlaylist();

            if (thePlaylist != null)
                playlist = thePlaylist;

            int newIndex = intent.getIntExtra(TRACK_INDEX, -1);
            if (newIndex != -1)
                showTrack(newIndex);
        }
    }

    /**
     * Only the track index is persisted; the playlist is reloaded from
     * Podcast26652_PlaylistManager.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate(Bundle) if the activity is re-created.

        super.onSaveInstanceState(outState);
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Runs on every return to the foreground. It reloads the playlist if needed, shows the
     * episode, reads the default play mode, binds the services and registers receivers, then does
     * a first progress sync.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The manager may also return null, in which case no episode is shown until the audio
        // service supplies a playlist in onServiceConnected.
        if (playlist == null) {
            // No playlist loaded, so load it from the playlist manager
            playlist = Podcast26652_PlaylistManager.getPlaylist();
        }

        // A known index wins over the launching intent, so returning from another screen keeps the
        // episode the user moved to.
        if (playlist != null) {
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int newIndex = intent.getIntExtra(TRACK_INDEX, -1);
                    if (newIndex !=-1)
                        showTrack(newIndex);
                }
            }
        }

        // Load default user settings

        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to audioService

        if (!serviceBound && !bindRequested) {
            // bindRequested is set before the bind completes, so another onStart in the meantime
            // doesn't bind twice. bindService with BIND_AUTO_CREATE creates the service but does
            // not deliver this intent to onStartCommand; startAndBindService calls startService
            // later.
            bindRequested = true;
            Intent serviceIntent = new Intent("com.velvibex.mitre.argentina.audio.action.START", null, getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("com.velvibex.mitre.argentina.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent,  audioConnection, Context.BIND_AUTO_CREATE);
        }


        // The cache bind uses cacheBindRequested the same way the audio bind uses bindRequested,
        // so repeated starts do not bind twice.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent cacheIntent = new Intent("com.velvibex.mitre.argentina.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Open broadcast receivers

        if (audioStateReceiver == null) {
            // The audio filter lists every action AudioServiceReceiver tests for. Each filter also
            // requires CATEGORY_DEFAULT.
            IntentFilter filter = new IntentFilter("com.velvibex.mitre.argentina.broadcast.STATE_CHANGED");
            filter.addAction("com.velvibex.mitre.argentina.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.velvibex.mitre.argentina.broadcast.POSITION_CHANGED");
            filter.addAction("com.velvibex.mitre.argentina.broadcast.TRACK_CHANGED");
            filter.addAction("com.velvibex.mitre.argentina.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioStateReceiver = new AudioServiceReceiver();
            if (audioStateReceiver != null) {
                registerAppReceiver(audioStateReceiver, filter);
            }
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velvibex.mitre.argentina.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.velvibex.mitre.argentina.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.velvibex.mitre.argentina.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.velvibex.mitre.argentina.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                registerAppReceiver(fileDownloaderReceiver, filter);
            }
        }

        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velvibex.mitre.argentina.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.velvibex.mitre.argentina.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.velvibex.mitre.argentina.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.velvibex.mitre.argentina.AudioCache.broadcast.DELETED");
            filter.addAction("com.velvibex.mitre.argentina.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.velvibex.mitre.argentina.AudioCache.broadcast.ERROR");
            filter.addAction("com.velvibex.mitre.argentina.AudioCache.broadcast.LOADED");
            filter.addAction("com.velvibex.mitre.argentina.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                registerAppReceiver(audioCacheReceiver, filter);
            }
        }
        // Usually does nothing at this point, because audioService is null until
        // onServiceConnected, which syncs again.
        syncProgress();
    }

    /**
     * Reverses onStart. The cache file is saved first so positions and states recorded during this
     * visit persist. Services are unbound whether bound or only requested, receivers are
     * unregistered, and cached views are dropped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Without a bound cache service, the save is requested by intent so it still happens.
        if (audioCacheService != null)
            audioCacheService.saveCache(Podcast26652_Episode.PODCAST_CACHE_FILENAME);
        else {   // Otherwise ask the service through an intent
            Intent serviceIntent = new Intent("com.velvibex.mitre.argentina.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
            serviceIntent.putExtra("com.velvibex.mitre.argentina.extra.FILENAME", Podcast26652_Episode.PODCAST_CACHE_FILENAME);
            startService(serviceIntent);
        }
        // Unbind from services
        if (serviceBound || bindRequested) {
            // Also unbinds a request that has not connected yet. All flags and the service
            // reference are reset so the next onStart binds again.
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
            audioService = null;
        }
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }
        // Close broadcast receivers

        if (audioStateReceiver != null) {
            unregisterReceiver(audioStateReceiver);
            audioStateReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheReceiver != null) {
            unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        // Forces the status view and seek bar to be looked up again after the activity restarts.
        statusTextView = null;
        seekBar = null;
    }

    /**
     * Supplies the layout the base activity inflates; every findViewById in this class looks up
     * views in it.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }


}
