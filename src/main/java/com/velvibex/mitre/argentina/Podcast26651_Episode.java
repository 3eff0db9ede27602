/*
 * Drives a single-episode podcast screen: it shows one track of a shared playlist (title, date,
 * description, elapsed and total time) and lets the user play, pause, stop, rewind, stream,
 * download or delete it. In onStart it binds to AudioService for playback and to AudioCacheService
 * for the download cache, and registers three broadcast receivers; onStop saves the cache file,
 * unbinds both services and unregisters all three receivers. The receivers turn service and
 * downloader broadcasts into status text, seek-bar progress, play/pause visibility and menu
 * visibility. Most branches act only when the broadcast's URI equals getCurrentFileUri(). Both
 * service fields can be null before a connection arrives or after onStop, so almost every method
 * checks them before use.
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

import java.util.Date;

public class Podcast26651_Episode extends AndromoActivity {
	/**
	 * Gates the Download & Play and Download context items and the options-menu download branch in
	 * onPrepareOptionsMenu. Nothing in this class assigns it after initialisation, so in practice
	 * those items depend only on the cache state.
	 */
	private static boolean cacheEnabled = true;

	/**
	 * Registered in onStart and unregistered in onStop, so cache broadcasts are seen only while
	 * the screen is visible. The LOADED branch filters by cache file name. STATUS_CHANGE filters
	 * by the FILE extra. Every other branch filters by the FROM_URI extra against the displayed
	 * track.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// LOADED carries a cache file name rather than a URI, so it is matched against the
			// file this screen asks for in the cache connection and saves in onStop.
			if ("com.velvibex.mitre.argentina.AudioCache.broadcast.LOADED".equals(action))
			{
				String cacheFilename = intent.getStringExtra("com.velvibex.mitre.argentina.extra.FILENAME");
				// A LOADED broadcast for another screen's cache file is ignored, because its
				// states say nothing about this playlist.
				if ((cacheFilename != null) && (cacheFilename.equals("Podcast26651_cache.dat")))
				{
					updateMenuItems();
				}
			}
			else if ("com.velvibex.mitre.argentina.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.velvibex.mitre.argentina.extra.FROM_URI");
				// The length check matters because getCurrentFileUri() returns "" when no track is
				// loaded. Without it, a broadcast with an empty FROM_URI would match that empty
				// value and refresh the menu for no track.
				if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(Podcast26651_Episode.this.getCurrentFileUri())))
				{
					updateMenuItems();
				}
			}
			else if ("com.velvibex.mitre.argentina.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.velvibex.mitre.argentina.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUri = intent.getStringExtra("com.velvibex.mitre.argentina.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(Podcast26651_Episode.this.getCurrentFileUri())))
				{
					// The progress bar is looked up lazily and kept in the field. If the layout
					// has no download_progress view, the field stays null and the hide step is
					// skipped.
					if (downloadProgressBar == null)
					{
						downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
					}
					if (downloadProgressBar != null)
					{
						downloadProgressBar.setVisibility(View.GONE);
					}

					updateMenuItems();

					// When AUTOPLAY is false or absent, the finished download is only marked
					// DOWNLOADED. The fallback DOWNLOAD intent of context item 11 is the shown
					// code that sets this extra to true.
					if (intent.getBooleanExtra("com.velvibex.mitre.argentina.extra.AUTOPLAY", false))
					{
						Intent msgIntent = new Intent("com.velvibex.mitre.argentina.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						// The status is set to PLAYING before the PLAY intent is sent, so the text
						// changes at once instead of waiting for the service's STATE_CHANGED
						// broadcast.
						setStatusForState(CacheItem.CacheState.PLAYING);
						if ((fromUri != null) && (audioCacheService != null) && (playlist != null))
						{
							// -1 means no live position is known. With a bound audio service, the
							// state and its current position are saved together. Without one, only
							// the state changes and the cache keeps whatever position it already
							// holds for this URI.
							int position = -1;
							if (audioService != null)
							{
								position = audioService.getCurrentPosition();
							}
							if (position != -1)
							{
								audioCacheService.setPositionAndState(fromUri, position, CacheItem.CacheState.PLAYING);
							}
							else
							{
								audioCacheService.setState(fromUri, CacheItem.CacheState.PLAYING);
							}
						}
						// The track index and player type 2 tell the service which playlist entry
						// to play. startAndBindService also binds the service if this screen is
						// not yet bound, so the play request works even before onStart's bind has
						// connected.
						msgIntent.putExtra("com.velvibex.mitre.argentina.extra.TRACK_INDEX", Podcast26651_Episode.this.currentTrackIndex);
						msgIntent.putExtra("com.velvibex.mitre.argentina.extra.PLAYER_TYPE", 2);
						Podcast26651_Episode.this.startAndBindService(msgIntent);
					}
					else
					{
						// Mirrors the autoplay branch but records DOWNLOADED, keeping the saved
						// playback position when the service can report one.
						setStatusForState(CacheItem.CacheState.DOWNLOADED);
						if ((fromUri != null) && (audioCacheService != null) && (playlist != null))
						{
							int position = -1;
							if (audioService != null)
							{
								position = audioService.getCurrentPosition();
							}
							if (position != -1)
							{
								audioCacheService.setPositionAndState(fromUri, position, CacheItem.CacheState.DOWNLOADED);
							}
							else
							{
								audioCacheService.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
							}
						}
					}
				}
			}
			else if ("com.velvibex.mitre.argentina.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.velvibex.mitre.argentina.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(Podcast26651_Episode.this.getCurrentFileUri())))
				{
					// The deleted message is temporary. Four and a half seconds later the runnable
					// below overwrites it with a status derived from the current playback and
					// cache state.
					setStatusText(context.getString(R.string.status_deleted));
					if (Podcast26651_Episode.this.handler != null)
					{
						long delayMillis = 4500;
						// The runnable reads the service fields when it runs, not when it is
						// posted, so it sees whatever is bound 4500 ms later; if both services are
						// gone by then, only the menu is refreshed.
						Podcast26651_Episode.this.handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								// Playback state wins over cache state: playing gives PLAYING,
								// paused gives PAUSED, and only an idle or missing audio service
								// falls back to the cache's state for the displayed URI.
								if (audioService != null)
								{
									if (audioService.isPlaying())
									{
										setStatusForState(CacheItem.CacheState.PLAYING);
									}
									else if (audioService.isPaused())
									{
										setStatusForState(CacheItem.CacheState.PAUSED);
									}
									else if (audioCacheService != null)
									{
										setStatusForState(audioCacheService.getState(getCurrentFileUri()));
									}
								}
								else if (audioCacheService != null)
								{
									setStatusForState(audioCacheService.getState(getCurrentFileUri()));
								}
								updateMenuItems();
							}
						} , delayMillis);
					}

					// The toast is shown immediately, independent of the delayed status reset
					// scheduled above.
					Toast.makeText(Podcast26651_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.velvibex.mitre.argentina.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.velvibex.mitre.argentina.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(Podcast26651_Episode.this.getCurrentFileUri())))
				{
					setStatusForState(CacheItem.CacheState.CANCELLED);
					updateMenuItems();
				}
			}
			else if ("com.velvibex.mitre.argentina.AudioCache.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.velvibex.mitre.argentina.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(Podcast26651_Episode.this.getCurrentFileUri())))
				{
					String errorMessage = intent.getStringExtra("com.velvibex.mitre.argentina.extra.ERROR_MESSAGE");
					// A non-empty ERROR_MESSAGE is wrapped in the error_message format string. An
					// empty or missing one falls back to the generic ERROR display name.
					if ((errorMessage != null) && (errorMessage.length() > 0))
					{
						setStatusText(context.getString(R.string.error_message, errorMessage));
					}
					else
					{
						setStatusForState(CacheItem.CacheState.ERROR);
					}
					updateMenuItems();
				}
			}
			else if ("com.velvibex.mitre.argentina.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// STATUS_CHANGE names its file under the FILE extra, not FROM_URI. The same
				// empty-value rule applies before comparing it with the displayed track.
				String file = intent.getStringExtra("com.velvibex.mitre.argentina.extra.FILE");
				if ((file != null) && (file.length() > 0))
				{
					if (file.equals(Podcast26651_Episode.this.getCurrentFileUri()))
					{
						String strStatus = intent.getStringExtra("com.velvibex.mitre.argentina.extra.STATUS");
						if (strStatus != null)
						{
							// The STATUS extra must be the exact name of a CacheState constant;
							// Enum.valueOf throws IllegalArgumentException for any other string.
							CacheItem.CacheState status = CacheItem.CacheState.valueOf(strStatus);

							setStatusForState(status);
							updateMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * Handles playback broadcasts from AudioService between onStart and onStop. STATE_CHANGED
	 * drives buttons, blinking and status. POSITION_CHANGED moves the seek bar and stores the
	 * position. TRACK_CHANGED loads another track into the views, and ERROR shows the error
	 * status.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.velvibex.mitre.argentina.broadcast.STATE_CHANGED".equals(action))
			{
				String sState = intent.getStringExtra("com.velvibex.mitre.argentina.extra.STATE");
				int playerType = intent.getIntExtra("com.velvibex.mitre.argentina.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.velvibex.mitre.argentina.extra.CURRENT_ITEM");

				// A state broadcast updates this screen only when it comes from player type 2, the
				// playlist's current index is the track shown here, and the broadcast item matches
				// the playlist's current item. Any other broadcast, for example one for a
				// different track, resets the screen to idle controls in the else branch.
				if ((playerType == 2) &&
						(Podcast26651_Episode.this.playlist != null) &&
						(currentItem != null) &&
						(Podcast26651_Episode.this.playlist.getCurrentIndex() == Podcast26651_Episode.this.currentTrackIndex) &&
						currentItem.isSameItem(Podcast26651_Episode.this.playlist.getCurrentItem()))
				{
					// STATE must be the exact name of a PlaybackState constant, or valueOf throws.
					AudioService.PlaybackState playState = AudioService.PlaybackState.valueOf(sState);

					updatePlaybackButtons(playState == AudioService.PlaybackState.Playing);
					if (playState == AudioService.PlaybackState.Playing)
					{
						refreshPlaybackUi();
						startBlinking();
						// getCacheStatus prefers the cache's own state, so a file the cache marks
						// STREAMING shows that instead of PLAYING. PLAYING is the fallback only
						// when the cache reports NONE or is not bound.
						CacheItem.CacheState status = getCacheStatus(getCurrentFileUri(), CacheItem.CacheState.PLAYING);
						setStatusForState(status);
					}
					else if (playState == AudioService.PlaybackState.Paused)
					{
						stopBlinking();
						setStatusForState(CacheItem.CacheState.PAUSED);
					}
					else if (playState == AudioService.PlaybackState.Stopped)
					{
						// Stopped resets the seek bar to 0 and the time to 0:00 before choosing a
						// status, with STOPPED as the fallback that setStatusForState shows as
						// empty text.
						resetProgress();
						startBlinking();
						CacheItem.CacheState status = getCacheStatus(getCurrentFileUri(), CacheItem.CacheState.STOPPED);
						setStatusForState(status);
					}
					else if (playState == AudioService.PlaybackState.Preparing)
					{
						// While preparing, the buffering text is shown only for downloadable items
						// that the cache does not already hold. Local or cached items keep their
						// previous status.
						startBlinking();
						if (playlist != null)
						{
							AudioItem playlistCurrentItem = playlist.getItem(currentTrackIndex);
							if (playlistCurrentItem != null)
							{
								if (playlistCurrentItem.isDownloadable())
								{
									if ((audioCacheService == null) ||
											(!audioCacheService.isCached(playlistCurrentItem.source)))
									{
										setStatusText(getString(R.string.buffering));
									}
								}
							}
						}
					}
					// The goto-track menu item is re-evaluated only when playback becomes Playing,
					// since that is when the service's current track can differ from the displayed
					// one.
					if (AudioService.PlaybackState.valueOf(sState) == AudioService.PlaybackState.Playing)
					{
						updateGotoItem();
					}
				}
				else
				{
					// A broadcast for another player or track leaves this screen with the play
					// button, a zeroed seek bar and a blinking time display.
					resetProgress();
					updatePlaybackButtons(false);
					startBlinking();
				}
			}
			else if ("com.velvibex.mitre.argentina.broadcast.POSITION_CHANGED".equals(action))
			{
				String file = intent.getStringExtra("com.velvibex.mitre.argentina.extra.FILE");
				// isCurrentFile applies the same empty-value and URI rules as the other receivers,
				// so position updates for other tracks are ignored.
				if (Podcast26651_Episode.this.isCurrentFile(file))
				{
					int position = intent.getIntExtra("com.velvibex.mitre.argentina.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						// getSeekBar() fills the seekBar field as a side effect, which is why the
						// field can be used directly here.
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
					}
					if (audioCacheService != null)
					{
						// Each position tick is also written to the cache, so restoreSavedProgress
						// can put the seek bar back there after the screen is recreated.
						audioCacheService.setPosition(file, position);
					}
				}
			}
			else if ("com.velvibex.mitre.argentina.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// now-playing text is not shown on this screen
			}
			else if ("com.velvibex.mitre.argentina.broadcast.TRACK_CHANGED".equals(action))
			{
				int trackIndex = intent.getIntExtra("com.velvibex.mitre.argentina.extra.TRACK_INDEX", -1);
				// The displayed track follows the service when it moves to another index. The same
				// index is skipped to avoid reloading the views.
				if (trackIndex != Podcast26651_Episode.this.currentTrackIndex)
				{
					Podcast26651_Episode.this.loadTrack(trackIndex);
				}
			}
			else if ("com.velvibex.mitre.argentina.broadcast.ERROR".equals(action))
			{
				// The ERROR broadcast only changes the status while the audio service is bound.
				if (audioService != null)
				{
					setStatusForState(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Handles the file downloader's progress, cancel and error broadcasts for the displayed URI.
	 * Progress text and the download progress bar come from here; the cache receiver takes over
	 * when the download finishes.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every branch repeats the FROM_URI check, so downloads of other episodes never touch
			// this screen.
			if ("com.velvibex.mitre.argentina.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("com.velvibex.mitre.argentina.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(Podcast26651_Episode.this.getCurrentFileUri())))
				{
					long progressBytes = intent.getLongExtra("com.velvibex.mitre.argentina.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.velvibex.mitre.argentina.extra.TOTAL_BYTES", 0);

					// TOTAL_BYTES defaults to 0 when the size is unknown. In that case only the
					// byte count is shown and the progress bar is left as it was.
					if (totalBytes > 0)
					{
						String progressText = TimeFormatter.formatByteProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
						setStatusText(progressText);

						// Both values pass through the same TimeFormatter.toKilobytes scaling, so
						// the bar's max and progress stay in one unit and fit ProgressBar's int
						// range.
						int progressScaled = TimeFormatter.toKilobytes(progressBytes);
						int totalBytesScaled = TimeFormatter.toKilobytes(totalBytes);

						if (downloadProgressBar == null)
						{
							downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgressBar != null)
						{
							downloadProgressBar.setMax(totalBytesScaled);
							downloadProgressBar.setProgress(progressScaled);

							// The bar stays visible while progress is below the total and hides
							// once they are equal. For example, 512 of 2048 scaled units shows a
							// quarter-full bar, and 2048 of 2048 hides it.
							if (progressScaled < totalBytesScaled)
							{
								downloadProgressBar.setVisibility(View.VISIBLE);
							}
							else
							{
								downloadProgressBar.setVisibility(View.GONE);
							}
						}
					}
					else
					{
						// With an unknown total, the text uses the downloading_x_bytesize format
						// with the bytes received so far.
						String bytesText = TimeFormatter.formatByteCount(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
						setStatusText(bytesText);
					}
					// Progress broadcasts also refresh the menu, because the cancel item depends
					// on the cache reporting DOWNLOADING.
					updateMenuItems();
				}
			}
			else if ("com.velvibex.mitre.argentina.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.velvibex.mitre.argentina.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(Podcast26651_Episode.this.getCurrentFileUri())))
				{
					setStatusForState(CacheItem.CacheState.CANCELLED);
					if (downloadProgressBar == null)
					{
						downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
					}
					if (downloadProgressBar != null)
					{
						downloadProgressBar.setVisibility(View.GONE);
					}
					updateMenuItems();
				}
			}
			else if ("com.velvibex.mitre.argentina.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.velvibex.mitre.argentina.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(Podcast26651_Episode.this.getCurrentFileUri())))
				{
					String errorMessage = intent.getStringExtra("com.velvibex.mitre.argentina.extra.ERROR_MESSAGE");
					if ((errorMessage != null) && (errorMessage.length() > 0))
					{
						setStatusText(context.getString(R.string.error_message, errorMessage));
					}
					else
					{
						setStatusForState(CacheItem.CacheState.ERROR);
					}
					if (downloadProgressBar == null)
					{
						downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
					}
					if (downloadProgressBar != null)
					{
						downloadProgressBar.setVisibility(View.GONE);
					}
					updateMenuItems();
				}
			}
		}
	}

	/**
	 * Attached to the pause button and, while playing, to the whole buttons view by
	 * updatePlaybackButtons.
	 */
	private final class PauseClickListener implements android.view.View.OnClickListener {
		@Override
		public final void onClick(View view) {
			pausePlayback();
		}
	}
	/**
	 * Starts playback with the playerType field, which onStart reads from PodcastPreferences. The
	 * context menu's Stream item forces STREAM instead.
	 */
	private final class PlayClickListener implements android.view.View.OnClickListener {
		@Override
		public final void onClick(View view) {
			startPlayback(playerType);
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Shared by every instance; only isParentReachable uses it, to ask whether the material theme
	 * is available.
	 */
	private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

	/**
	 * -1 means not yet resolved; onCreate looks it up once, and loadTrack uses it to get the
	 * activity label.
	 */
	int analyticsId = -1;

	/**
	 * -1 means no track is loaded. Only loadTrack (when the playlist has an item at the index) and
	 * onCreate's saved-state restore change it.
	 */
	private int currentTrackIndex = -1;
	private boolean showShareAction = true;
	/**
	 * STREAM until onStart replaces it with the default play mode from preferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private final Handler handler = new Handler();
	private int themeColor = 0xDFFFFFFF;
	private int toolbarColor;

	/**
	 * Built in the constructor and reposted on the seek bar every second while the service plays
	 * this track.
	 */
	private Runnable progressUpdater;
	private TextView statusText;
	private SeekBar seekBar;
	private TextView timeCurrentText;
	private TextView timeTotalText;
	private Playlist playlist;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private PlayClickListener startListener = new PlayClickListener();
	private PauseClickListener pauseListener = new PauseClickListener();
	private View buttonsView;

	/**
	 * Flipped by each blink-timer tick so that the elapsed-time view alternates between visible
	 * and invisible.
	 */
	private boolean blinkVisible;

	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private ProgressBar downloadProgressBar;

	/**
	 * Pending is set when bindService is called and bound when onServiceConnected receives a live
	 * service. onStop unbinds when either is set, so a bind that has not connected yet is still
	 * released.
	 */
	private boolean audioServiceBound;
	private boolean audioServiceBindPending;
	private AudioService audioService;
	private ServiceConnection audioServiceConnection;
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Same bound/pending pairing as for the audio service, used by onStart to avoid double binds
	 * and by onStop to unbind.
	 */
	private boolean cacheServiceBound;
	private boolean cacheServiceBindPending;
	private AudioCacheService audioCacheService;
	private ServiceConnection audioCacheConnection;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;

	/**
	 * Created in the constructor. startBlinking and stopBlinking are the only callers that start
	 * or stop it.
	 */
	private BlinkTimer blinkTimer;

	/**
	 * The constructor only builds the two service connections, the blink timer and the progress
	 * updater. No views exist yet, so each of them looks up or checks its views when it runs.
	 */
	public Podcast26651_Episode() {
		super();

		this.audioServiceReceiver = null;
		// Connection to AudioService. It publishes the service, reconciles the service's playlist
		// with this screen's playlist, and refreshes the playback UI.
		this.audioServiceConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
				// The binder is expected to be a ServiceBinder. If its serviceReference yields
				// null, the connection leaves audioServiceBound false and does nothing else.
				ServiceBinder binder = (ServiceBinder)iBinder;
				Podcast26651_Episode.this.audioService = (AudioService) binder.serviceReference.get();
				if (Podcast26651_Episode.this.audioService != null)
				{
					Podcast26651_Episode.this.audioServiceBound = true;

					Podcast26651_Episode.this.refreshPlaybackUi();

					if (Podcast26651_Episode.this.playlist != null)
					{
						Playlist srvPlaylist = Podcast26651_Episode.this.audioService.getPlaylist();
						// Playlist handoff rules. An empty service receives this screen's playlist
						// with player type 2. A playlist that compares as the same replaces the
						// local object, so both sides share one current index and playback state.
						// A different playlist is replaced only while the service is not
						// preparing, playing or paused, so an active episode of another playlist
						// keeps playing.
						if ((srvPlaylist == null) || (srvPlaylist.size() == 0))
						{
							Podcast26651_Episode.this.audioService.setPlaylist(Podcast26651_Episode.this.playlist);
							Podcast26651_Episode.this.audioService.playerType = 2;
						}
						else
						{
							// Adopting the service's instance means later getCurrentIndex() and
							// playbackState reads on playlist reflect the service's progress.
							if (Podcast26651_Episode.this.playlist.isSamePlaylist(srvPlaylist))
							{
								Podcast26651_Episode.this.playlist = srvPlaylist;
							}
							else if ((srvPlaylist.playbackState != AudioService.PlaybackState.Preparing) &&
									(srvPlaylist.playbackState != AudioService.PlaybackState.Playing) &&
									(srvPlaylist.playbackState != AudioService.PlaybackState.Paused))
							{
								Podcast26651_Episode.this.audioService.setPlaylist(Podcast26651_Episode.this.playlist);
								Podcast26651_Episode.this.audioService.playerType = 2;
							}
						}
						Podcast26651_Episode.this.supportInvalidateOptionsMenu();

						if (Podcast26651_Episode.this.audioService != null)
						{
							// If the service is paused on the very track this screen shows, the
							// blink timer is stopped so the elapsed time stays put.
							if (Podcast26651_Episode.this.playlist.getCurrentIndex() == Podcast26651_Episode.this.currentTrackIndex)
							{
								if (Podcast26651_Episode.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
								{
									AudioItem plItem = Podcast26651_Episode.this.playlist.getCurrentItem();
									if (plItem != null)
									{
										if (plItem.isSameItem(Podcast26651_Episode.this.audioService.getCurrentItem()))
										{
											stopBlinking();
										}
									}
								}
							}
						}
					}
					else
					{
						// Without a local playlist, the service's playlist is adopted only if it
						// was started by player type 2 and its activityClassName equals this class
						// name or its classNameFragment is part of it. The track the service is on
						// is then loaded.
						Playlist srvPlaylist = Podcast26651_Episode.this.audioService.getPlaylist();
						if ((srvPlaylist != null) && (srvPlaylist.size() > 0))
						{
							// Playlists from other player types are left alone, so this screen
							// stays empty rather than showing someone else's queue.
							if (Podcast26651_Episode.this.audioService.playerType == 2)
							{
								String className = Podcast26651_Episode.this.getClass().getName();
								if ((className.equals(srvPlaylist.activityClassName)) ||
										(className.contains(srvPlaylist.classNameFragment)))
								{
									Podcast26651_Episode.this.playlist = srvPlaylist;
									Podcast26651_Episode.this.loadTrack(Podcast26651_Episode.this.playlist.getCurrentIndex());
								}
							}
						}
					}
				}
			}

			@Override
			public final void onServiceDisconnected(ComponentName className) {
				Podcast26651_Episode.this.audioServiceBound = false;
				Podcast26651_Episode.this.audioService = null;
			}
		};

		this.cacheServiceBound = false;
		this.cacheServiceBindPending = false;
		this.audioCacheService = null;
		this.audioCacheServiceReceiver = null;
		// Connection to AudioCacheService. It loads this screen's cache file, then refreshes
		// status, saved position and menu for the displayed track.
		this.audioCacheConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName className, IBinder iBinder) {
				ServiceBinder binder = (ServiceBinder)iBinder;
				Podcast26651_Episode.this.audioCacheService = (AudioCacheService) binder.serviceReference.get();
				Podcast26651_Episode.this.cacheServiceBound = true;

				if (Podcast26651_Episode.this.audioCacheService != null)
				{
					// The cache later answers with a LOADED broadcast for this file name, which
					// refreshes the menu again once the cache is read.
					Podcast26651_Episode.this.audioCacheService.requestCache("Podcast26651_cache.dat");
					if (Podcast26651_Episode.this.playlist != null)
					{
						AudioItem plCurrentItem = Podcast26651_Episode.this.playlist.getItem(Podcast26651_Episode.this.currentTrackIndex);
						if (plCurrentItem != null)
						{
							updateCacheStatus(plCurrentItem.source);

							// The saved position is restored only when the audio service is not on
							// this playlist and track. While it is, the live position from
							// refreshPlaybackUi and the position broadcasts takes precedence.
							boolean isUrlPlaying = false;
							if (Podcast26651_Episode.this.audioService != null)
							{
								isUrlPlaying = Podcast26651_Episode.this.playlist.isSamePlaylist(Podcast26651_Episode.this.audioService.getPlaylist()) &&
										(Podcast26651_Episode.this.audioService.currentTrackIndex == Podcast26651_Episode.this.currentTrackIndex);
							}
							if (!isUrlPlaying)
							{
								restoreSavedProgress(plCurrentItem.source);
							}
						}
						updateMenuItems();
					}
				}
			}

			@Override
			public final void onServiceDisconnected(ComponentName className) {
				Podcast26651_Episode.this.cacheServiceBound = false;
				Podcast26651_Episode.this.audioCacheService = null;
			}
		};

		// Each tick applies the current blinkVisible value and then flips it, so two ticks make
		// one full blink of the elapsed-time view.
		this.blinkTimer = new BlinkTimer(new Runnable() {
			@Override
			public void run() {
				if (Podcast26651_Episode.this.timeCurrentText != null)
				{
					if (Podcast26651_Episode.this.blinkVisible)
					{
						Podcast26651_Episode.this.timeCurrentText.setVisibility(View.VISIBLE);
					}
					else
					{
						Podcast26651_Episode.this.timeCurrentText.setVisibility(View.INVISIBLE);
					}
					// When timeCurrentText is still null the flag is not flipped, so blinking
					// begins in a known phase once the view exists.
					Podcast26651_Episode.this.blinkVisible = !Podcast26651_Episode.this.blinkVisible;
				}
			}
		});

		// Updates the seek bar and elapsed time once per second. It reposts itself only while the
		// service is playing, so pausing, stopping, unbinding or losing the seek bar ends the loop
		// without any explicit cancel.
		this.progressUpdater = new Runnable() {
			@Override
			public void run() {
				boolean bIsUrlPlaying;

				// onStop clears seekBar, which also stops the loop after the screen is hidden.
				if (seekBar == null)
				{
					return;
				}
				if (audioService != null)
				{
					if (audioService.isPlaying() || audioService.isPaused())
					{
						bIsUrlPlaying = false;
						if (playlist != null)
						{
							// The live position is shown only when the service is on this playlist
							// and this track. Otherwise the bar keeps its saved position, although
							// the loop still continues while the service plays.
							bIsUrlPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) &&
									(audioService.currentTrackIndex == currentTrackIndex);
						}
						if (bIsUrlPlaying)
						{
							int currentPosition = audioService.getCurrentPosition();
							// A non-positive position shows as 0:00 instead of passing 0 or a
							// negative value to the formatter.
							if (currentPosition > 0)
							{
								seekBar.setProgress(currentPosition);
								setCurrentTimeText(TimeFormatter.formatTime(currentPosition));
							}
							else
							{
								seekBar.setProgress(0);
								setCurrentTimeText("0:00");
							}
						}
					}
					else
					{
						return;
					}
					// 1000 ms is the refresh interval; refreshPlaybackUi starts the first run with
					// the same delay.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		};
	}

	/**
	 * Prevents duplicate entries, since more than one branch in onCreateContextMenu can add the
	 * same id, for example pause (16) and stop (17).
	 */
	private static void addMenuItemIfAbsent(ContextMenu menu, int itemId, int titleResId) {
		if (menu.findItem(itemId) == null)
		{
			menu.add(Menu.NONE, itemId, Menu.NONE, titleResId);
		}
	}

	/**
	 * Chooses a foreground colour and applies it to the play and pause icons and to five text
	 * views. The argument -1 means derive the colour from the theme's toolbar_theme attribute; any
	 * other value is used directly.
	 */
	private void applyToolbarColor(int toolbarTintColor) {
		boolean lightTheme;

		// If the theme has no toolbar_theme attribute, themeColor keeps its previous value,
		// starting with the field's initial colour.
		if (toolbarTintColor == -1)
		{
			int toolbar_themeAttr = ThemeUtils.getAttributeResourceId(this,
					R.attr.toolbar_theme);
			if (toolbar_themeAttr != 0)
			{
				lightTheme = ThemeUtils
						.isLightTheme(this, toolbar_themeAttr);
				this.themeColor = ThemeUtils.getForegroundColor(lightTheme);
			}
		}
		else
		{
			this.themeColor = toolbarTintColor;
		}

		ImageView playIcon;

		playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null)
		{
			// SRC_IN replaces the icon's colour while keeping its alpha shape, so the icons take
			// the toolbar foreground colour.
			playIcon.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
		playIcon = (ImageView) findViewById(R.id.pause);
		if (playIcon != null)
		{
			playIcon.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView statusTextView;

		statusTextView = (TextView) findViewById(R.id.time_current);
		if (statusTextView != null)
		{
			statusTextView.setTextColor(this.themeColor);
		}
		statusTextView = (TextView) findViewById(R.id.status_text);
		if (statusTextView != null)
		{
			statusTextView.setTextColor(this.themeColor);
		}
		statusTextView = (TextView) findViewById(R.id.time_total);
		if (statusTextView != null)
		{
			statusTextView.setTextColor(this.themeColor);
		}
		statusTextView = (TextView) findViewById(R.id.track_text);
		if (statusTextView != null)
		{
			statusTextView.setTextColor(this.themeColor);
		}
		statusTextView = (TextView) findViewById(R.id.date_text);
		if (statusTextView != null)
		{
			statusTextView.setTextColor(this.themeColor);
		}
	}

	/**
	 * NONE counts as "no information". For example, with no cache service bound and a default of
	 * PLAYING, the result is PLAYING. If the cache reports DOWNLOADED, the result is DOWNLOADED
	 * whatever the default is.
	 */
	private CacheItem.CacheState getCacheStatus(String strFileUri, CacheItem.CacheState defaultStatus) {
		CacheItem.CacheState status;

		if (this.audioCacheService != null)
		{
			status = this.audioCacheService.getState(strFileUri);
		}
		else
		{
			status = CacheItem.CacheState.NONE;
		}
		// The default also covers the case where no cache service is bound, because that path sets
		// status to NONE first.
		if (status == CacheItem.CacheState.NONE)
		{
			status = defaultStatus;
		}

		return status;
	}

	/**
	 * Lazily finds the seek bar and keeps it in the field. onStop clears the field, so it is
	 * looked up again after the screen restarts.
	 */
	private SeekBar getSeekBar() {
		if (this.seekBar == null)
		{
			this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return this.seekBar;
	}

	/**
	 * Returns false for null or empty input, so an empty FILE extra never matches the "" returned
	 * when no track is loaded.
	 */
	private boolean isCurrentFile(String file) {
		if ((file != null) && (file.length() > 0))
		{
			if (file.equals(getCurrentFileUri()))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * True when the service is bound, on this playlist and on the track shown here. The service
	 * may still be paused or stopped, so callers also check isPlaying or isPaused.
	 */
	private boolean isCurrentTrackPlaying() {
		boolean isPlaying = false;
		if (Podcast26651_Episode.this.audioService != null)
		{
			if ((Podcast26651_Episode.this.playlist != null) &&
					(Podcast26651_Episode.this.playlist.isSamePlaylist(Podcast26651_Episode.this.audioService.getPlaylist())) &&
					(Podcast26651_Episode.this.audioService.currentTrackIndex == Podcast26651_Episode.this.currentTrackIndex))
			{
				isPlaying = true;
			}
		}
		return isPlaying;
	}

	/**
	 * Without a cache service nothing counts as downloadable. Otherwise any state except QUEUED,
	 * DOWNLOADING, DOWNLOADED and PLAYING allows a download, including CANCELLED and ERROR, so a
	 * failed or cancelled download can be started again.
	 */
	private boolean isDownloadable(String strURI) {
		if (this.audioCacheService != null)
		{
			CacheItem.CacheState status = this.audioCacheService.getState(strURI);
			return ((status != CacheItem.CacheState.QUEUED) &&
					(status != CacheItem.CacheState.DOWNLOADING) &&
					(status != CacheItem.CacheState.DOWNLOADED) &&
					(status != CacheItem.CacheState.PLAYING));
		}
		return false;
	}

	/**
	 * Compares playlists only, not tracks or playback state. The stop and rewind actions use it to
	 * act on whatever track of this playlist the service holds.
	 */
	private boolean isPlayingPlaylist() {
		return (this.audioService != null) &&
				(this.playlist != null) &&
				(this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
	}

	/**
	 * Used for the cancel items. Without a cache service it reports false, so no cancel entry is
	 * offered.
	 */
	private boolean isQueuedOrDownloading(String uri) {
		if (this.audioCacheService != null)
		{
			CacheItem.CacheState status = this.audioCacheService.getState(uri);
			return ((status == CacheItem.CacheState.QUEUED) ||
					(status == CacheItem.CacheState.DOWNLOADING));
		}
		return false;
	}

	/**
	 * Fills the views for one track and syncs status, saved position, duration, menu and buttons
	 * with the services. The order matters: currentTrackIndex changes before getCurrentFileUri()
	 * and the status helpers run, so they all refer to the new track.
	 */
	private void loadTrack(int newTrackIndex) {
		AudioItem item = null;
		String pubDateText = "";
		Date pubDate;

		if (this.playlist == null)
		{
			return;
		}
		// An index with no item leaves currentTrackIndex and every view unchanged, so a bad index
		// from an intent or broadcast keeps the previous track on screen.
		item = this.playlist.getItem(newTrackIndex);
		if (item != null)
		{
			this.currentTrackIndex = newTrackIndex;
		}
		else
		{
			return;
		}

		String itemTitle = item.title;
		String itemDescription = item.description;
		// An unparseable date is shown as its raw string. A parsed date is shown relative to now,
		// with minute resolution and abbreviated units and month.
		if ((item.pubDate != null) && (item.pubDate.length() > 0))
		{
			pubDate = DateParser.parse(item.pubDate);
			if (pubDate == null)
			{
				pubDateText = item.pubDate;
			}
			else
			{
				Date currentDate = new java.util.Date();
				// The relative text is computed once per load and does not update while the screen
				// stays open.
				pubDateText = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
		}
		}

		TextView titleTextView;
		TextView dateTextView;
		TextView descriptionTextView;
		TextView trackTextView;

		titleTextView = (TextView) findViewById(R.id.title_text);
		if (titleTextView != null)
		{
			titleTextView.setText(itemTitle);
		}
		trackTextView = (TextView) findViewById(R.id.track_text);
		if ((currentTrackIndex != -1) && (playlist != null))
		{
			// The position shown is 1-based. For example, index 0 in a 12-item playlist passes 1
			// and 12 to the x_of_y format.
			String trackInfo = getString(R.string.x_of_y, currentTrackIndex + 1, playlist.size());
			if (trackTextView != null)
			{
				trackTextView.setText(trackInfo);
				trackTextView.setVisibility(View.VISIBLE);
			}
		}
		else if (trackTextView != null)
		{
			trackTextView.setVisibility(View.GONE);
		}
		dateTextView = (TextView) findViewById(R.id.date_text);
		// An empty date string hides the date view, so items without a pubDate take no space.
		if ((pubDateText != null) && (pubDateText.length() > 0))
		{
			if (dateTextView != null)
			{
				dateTextView.setText(pubDateText);
				dateTextView.setVisibility(View.VISIBLE);
			}
		}
		else if (dateTextView != null)
		{
			dateTextView.setVisibility(View.GONE);
		}
		descriptionTextView = (TextView) findViewById(R.id.description_text);
		if (descriptionTextView != null)
		{
			if (itemDescription != null)
			{
			descriptionTextView.setText(itemDescription);
			}
			else
			{
				descriptionTextView.setText(getString(R.string.no_description));
		}
		}

		String artistInfo = "";

		if (artistInfo.length() > 0)
		{
			TextView heading = (TextView) findViewById(R.id.artist_heading);
			if (heading != null)
			{
				heading.setVisibility(View.VISIBLE);
			}
			View line = findViewById(R.id.artist_line);
			if (line != null)
			{
				line.setVisibility(View.VISIBLE);
			}
			TextView infoTextView = (TextView) findViewById(R.id.artist_text);
			if (infoTextView != null)
			{
				infoTextView.setText(artistInfo);
				infoTextView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			TextView heading = (TextView) findViewById(R.id.artist_heading);
			if (heading != null)
			{
				heading.setVisibility(View.GONE);
			}
			View line = findViewById(R.id.artist_line);
			if (line != null)
			{
				line.setVisibility(View.GONE);
			}
			TextView infoTextView = (TextView) findViewById(R.id.artist_text);
			if (infoTextView != null)
			{
				infoTextView.setVisibility(View.GONE);
			}
		}

		// The cache status is set first and may be overwritten below by the playback state when
		// the audio service is bound.
		updateCacheStatus(item.source);

		restoreSavedProgress(item.source);

		// duration is in seconds and the seek bar works in milliseconds. For example, 1800 s sets
		// max to 1,800,000. A duration of 0 or less leaves both max and total time as they were.
		if (item.duration > 0)
		{
			String totalTimeText = TimeFormatter.formatDuration(item.duration);
			setTotalTimeText(totalTimeText);

			if (getSeekBar() != null)
			{
				seekBar.setMax(item.duration * 1000);
			}
		}

		updateGotoItem();
		updateMenuItems();

		// Repeats the STATE_CHANGED handling for the service's current state, so a freshly loaded
		// track shows the right buttons and status without waiting for a broadcast.
		if (audioService != null)
		{
			updatePlaybackButtons(audioService.isPlaying());

			AudioService.PlaybackState playbackState = audioService.getPlaybackState();
			if (playbackState == AudioService.PlaybackState.Playing)
			{
				refreshPlaybackUi();
				startBlinking();
				CacheItem.CacheState status = getCacheStatus(getCurrentFileUri(), CacheItem.CacheState.PLAYING);
				setStatusForState(status);
			}
			else if (playbackState == AudioService.PlaybackState.Paused)
			{
				stopBlinking();
				setStatusForState(CacheItem.CacheState.PAUSED);
			}
			else if (playbackState == AudioService.PlaybackState.Stopped)
			{
				resetProgress();
				startBlinking();
				CacheItem.CacheState status = getCacheStatus(getCurrentFileUri(), CacheItem.CacheState.STOPPED);
				setStatusForState(status);
			}
			else if (playbackState == AudioService.PlaybackState.Preparing)
			{
				startBlinking();
				if (playlist != null)
				{
					AudioItem plCurrentItem = playlist.getItem(currentTrackIndex);
					if (plCurrentItem != null)
					{
						if (plCurrentItem.isDownloadable())
						{
							if ((audioCacheService == null) ||
									(!audioCacheService.isCached(plCurrentItem.source)))
							{
								setStatusText(getString(R.string.buffering));
							}
						}
					}
				}
			}
		}

		getActivityTitleForAnalytics();
		final String analyticsName = ActivityUtils.getActivityLabel(Podcast26651_Episode.this, this.analyticsId);
		String screenName = "Podcast (" + analyticsName + ")";
	}

	/**
	 * Pauses only when the service is on this playlist and the track shown here. For other tracks
	 * the call does nothing.
	 */
	private void pausePlayback() {
		if ((Podcast26651_Episode.this.audioService != null) &&
				(Podcast26651_Episode.this.playlist != null) &&
				(Podcast26651_Episode.this.playlist.isSamePlaylist(Podcast26651_Episode.this.audioService.getPlaylist())) &&
				(Podcast26651_Episode.this.audioService.currentTrackIndex == Podcast26651_Episode.this.currentTrackIndex))
		{
			// The cache state is marked PAUSED before the PAUSE intent, so the saved state already
			// reflects the pause when the service reacts.
			if (Podcast26651_Episode.this.audioCacheService != null)
			{
				Podcast26651_Episode.this.audioCacheService.setState(Podcast26651_Episode.this.getCurrentFileUri(), CacheItem.CacheState.PAUSED);
			}

			// PAUSE is delivered with startService rather than a bound call, so it reaches the
			// service through its intent handling.
			Intent msgIntent = new Intent("com.velvibex.mitre.argentina.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			Podcast26651_Episode.this.startService(msgIntent);
		}
	}

	/**
	 * Rebuilds the seek bar, time texts and play/pause buttons from the audio service, and
	 * attaches the seek listener. It does nothing until both the seek bar and the audio service
	 * exist.
	 */
	private void refreshPlaybackUi() {
		boolean isUrlPlaying;

		// The seek bar is always looked up again here, replacing any cached reference.
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		if ((this.seekBar != null) && (audioService != null))
		{
			isUrlPlaying = false;
			if (this.playlist != null)
			{
				isUrlPlaying = this.playlist.isSamePlaylist(audioService.getPlaylist()) &&
						(audioService.currentTrackIndex == this.currentTrackIndex);
			}
			// Live values are used only when the service is prepared and on this track. Max comes
			// from getDuration(), which the position values are also measured against.
			if (audioService.isPrepared() && isUrlPlaying)
			{
				seekBar.setMax(audioService.getDuration());
				int currentPosition = audioService.getCurrentPosition();
				if (currentPosition > 0)
				{
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormatter.formatTime(currentPosition));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				final int dur = audioService.getDuration();
				if (dur > 0)
				{
					setTotalTimeText(TimeFormatter.formatTime(dur));
				}
				else
				{
					setTotalTimeText("0:00");
				}
				if (audioService.isPlaying())
				{
					this.seekBar.postDelayed(this.progressUpdater, 1000);
				}
			}
			else
			{
				// Otherwise the cache's saved position for the displayed item is shown. Without a
				// cache or item, the bar goes to 0 and the time text is left untouched.
				int currentPosition = 0;
				AudioItem plCurrentItem = null;
				if (this.playlist != null)
				{
					plCurrentItem = playlist.getItem(this.currentTrackIndex);
				}
				if ((audioCacheService != null) && (plCurrentItem != null))
				{
					currentPosition = audioCacheService.getPosition(plCurrentItem.source);
					if (currentPosition > 0)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.formatTime(currentPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
			}
			// A new listener is set on every refresh, replacing the previous one, so only one
			// listener is ever active.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if ((fromUser) && (audioService != null))
					{
						boolean isUrlPlaying = false;
						if (playlist != null)
						{
							isUrlPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) &&
									(audioService.currentTrackIndex == currentTrackIndex);
						}
						// User drags seek the service only when it is on this track. The displayed
						// time and the cache's saved position follow the drag in either case, so
						// the next play starts from there via getSeekPosition.
						if (isUrlPlaying)
						{
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.formatTime(progress));
						// The position is saved under the displayed URI, so a later
						// restoreSavedProgress or SEEK_TO picks it up.
						if (audioCacheService != null)
						{
							audioCacheService.setPosition(getCurrentFileUri(), progress);
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			// The pause button shows only while the service plays this very track; playback of
			// another track leaves the play button visible.
			updatePlaybackButtons(audioService.isPlaying() && isUrlPlaying);
		}
	}

	/**
	 * Only positive positions are restored. A saved 0, or no cache service, leaves the seek bar
	 * where it was.
	 */
	private void restoreSavedProgress(String uri) {
		if (this.audioCacheService != null)
		{
			int pos = this.audioCacheService.getPosition(uri);
			if (pos > 0)
			{
				if (getSeekBar() != null)
				{
					this.seekBar.setProgress(pos);
					this.setCurrentTimeText(TimeFormatter.formatTime(pos));
				}
			}
		}
	}

	/**
	 * Zeroes the seek bar if one can be found and always sets the elapsed text to 0:00.
	 */
	private void resetProgress() {
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (this.seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * The elapsed-time view is looked up lazily. This is also the first place timeCurrentText gets
	 * set, which startBlinking depends on.
	 */
	private void setCurrentTimeText(String currentTime) {
		if (this.timeCurrentText == null)
		{
			this.timeCurrentText = (TextView) findViewById(R.id.time_current);
		}
		if (this.timeCurrentText != null)
		{
			this.timeCurrentText.setText(currentTime);
		}
	}

	/**
	 * Shows a cache or playback state as text using the state's getDisplayName.
	 */
	private void setStatusForState(CacheItem.CacheState status) {
		if (this.statusText == null)
		{
			this.statusText = (TextView) findViewById(R.id.status_text);
		}
		if (this.statusText != null)
		{
			// STOPPED and READY clear the text, so an idle track shows no status line.
			if ((status == CacheItem.CacheState.STOPPED) ||
					(status == CacheItem.CacheState.READY))
			{
				this.statusText.setText("");
			}
			else
			{
				this.statusText.setText(status.getDisplayName(this));
			}
		}
	}

	/**
	 * Sets free text such as progress, buffering or error messages, replacing any state text.
	 */
	private void setStatusText(String statusInfo) {
		if (this.statusText == null)
		{
			this.statusText = (TextView) findViewById(R.id.status_text);
		}
		if (this.statusText != null)
		{
			this.statusText.setText(statusInfo);
		}
	}

	private void setTotalTimeText(String totalTime) {
		if (this.timeTotalText == null)
		{
			this.timeTotalText = (TextView) findViewById(R.id.time_total);
		}
		if (this.timeTotalText != null)
		{
			this.timeTotalText.setText(totalTime);
		}
	}

	/**
	 * Shows exactly one of the play and pause buttons and points the click on the surrounding
	 * buttons view at the matching action. While playing, a tap anywhere on it pauses; otherwise
	 * it starts playback.
	 */
	private void updatePlaybackButtons(boolean isPlaying) {
		if (this.playButton == null)
		{
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.pauseButton == null)
		{
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.buttonsView == null)
		{
			this.buttonsView = findViewById(R.id.buttons);
		}
		if (this.buttonsView != null)
		{
			// The listener swap keeps taps on the button area consistent with the visible icon.
			this.buttonsView.setOnClickListener(isPlaying ? pauseListener : startListener);
		}
		if (this.playButton != null)
		{
			this.playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (this.pauseButton != null)
		{
			this.pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * startService delivers the intent's action even before a binding exists. Binding with the
	 * same intent then delivers the service to audioServiceConnection. When already bound, the UI
	 * is refreshed here because no new connection callback will come.
	 */
	private void startAndBindService(Intent msgIntent) {
		startService(msgIntent);
		if (!audioServiceBound)
		{
			audioServiceBindPending = true;
			bindService(msgIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			refreshPlaybackUi();
		}
	}

	/**
	 * On Android 13 (TIRAMISU) and later, context-registered receivers must declare their export
	 * state; RECEIVER_NOT_EXPORTED limits them to broadcasts from this app.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			registerReceiver(receiver, intentFilter);
		}
	}

	/**
	 * Needs both the timer and the elapsed-time view. The view is forced visible first, so
	 * blinking always starts from a shown state.
	 */
	private void startBlinking() {
		if ((this.blinkTimer != null) && (this.timeCurrentText != null))
		{
			blinkTimer.start();
			timeCurrentText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Stops the timer without touching visibility, so the time view keeps whatever state the last
	 * tick left.
	 */
	private void stopBlinking() {
		if (blinkTimer != null)
		{
			blinkTimer.stop();
		}
	}

	/**
	 * Decides how to play the displayed track. Local and asset items play directly, live streams
	 * are skipped, and downloadable items play from the cache, stream, or start a download
	 * depending on cache state and the requested player type. Items of no other kind do nothing.
	 */
	private void startPlayback(PlayerType playerType) {
		if ((this.playlist != null) &&
				(this.playlist.isValidIndex(this.currentTrackIndex)))
		{
			// When bound, the service first receives this playlist, player type 2 and cache use,
			// so the TRACK_INDEX in the intent refers to this playlist.
			if (this.audioService != null)
			{
				this.audioService.setPlaylist(this.playlist);
				this.audioService.playerType = 2;
				this.audioService.setUseCache(true);
			}

			AudioItem item = this.playlist.getItem(this.currentTrackIndex);
			if (item != null)
			{
				// Local and asset sources need no cache, so they start at the seek bar's position
				// and show PLAYING.
				if (item.isLocalFile() || item.isAsset())
				{
					Intent msgIntent = new Intent("com.velvibex.mitre.argentina.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					msgIntent.putExtra("com.velvibex.mitre.argentina.extra.TRACK_INDEX", this.currentTrackIndex);
					msgIntent.putExtra("com.velvibex.mitre.argentina.extra.PLAYER_TYPE", 2);
					// SEEK_TO is the seek bar's progress in milliseconds and is also saved to the
					// cache, so both sides agree on where playback resumed.
					int position = this.getSeekPosition();
					msgIntent.putExtra("com.velvibex.mitre.argentina.extra.SEEK_TO", position);
					if (this.audioCacheService != null)
					{
						this.audioCacheService.setPosition(item.source, position);
					}
					setStatusForState(CacheItem.CacheState.PLAYING);
					this.startAndBindService(msgIntent);
				}
				else if (item.trackType.isLiveStream())
				{
					// unsupported items are not played
				}
				else if (item.isDownloadable())
				{
					if (this.audioCacheService != null)
					{
						// A cached item always plays, whatever the player type. STREAMING is shown
						// only if the service is already streaming this same file; otherwise
						// PLAYING.
						if (this.audioCacheService.isCached(item.source))
						{
							Intent msgIntent = new Intent("com.velvibex.mitre.argentina.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							msgIntent.putExtra("com.velvibex.mitre.argentina.extra.TRACK_INDEX", this.currentTrackIndex);
							msgIntent.putExtra("com.velvibex.mitre.argentina.extra.PLAYER_TYPE", 2);
							int position = this.getSeekPosition();
							msgIntent.putExtra("com.velvibex.mitre.argentina.extra.SEEK_TO", position);
							this.audioCacheService.setPosition(item.source, position);
							// isCurrentFile compares the service's current item with the displayed
							// URI, so the status reflects only a service already on this file.
							if ((audioService != null) && (isCurrentFile(audioService.getCurrentItem().source)) &&
									audioService.isStreaming())
							{
								setStatusForState(CacheItem.CacheState.STREAMING);
							}
							else
							{
								setStatusForState(CacheItem.CacheState.PLAYING);
							}
							this.startAndBindService(msgIntent);
						}
						else if (playerType == PlayerType.STREAM)
						{
							// Stream mode plays from the network without waiting for a download.
							Intent msgIntent = new Intent("com.velvibex.mitre.argentina.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							msgIntent.putExtra("com.velvibex.mitre.argentina.extra.TRACK_INDEX", this.currentTrackIndex);
							msgIntent.putExtra("com.velvibex.mitre.argentina.extra.PLAYER_TYPE", 2);
							int position = this.getSeekPosition();
							msgIntent.putExtra("com.velvibex.mitre.argentina.extra.SEEK_TO", position);
							this.audioCacheService.setPosition(item.source, position);
							// In stream mode, PLAYING is shown only when the service already plays
							// this file from the cache; otherwise STREAMING is shown.
							if ((audioService != null) && (isCurrentFile(audioService.getCurrentItem().source)) &&
									audioService.isCached())
							{
								setStatusForState(CacheItem.CacheState.PLAYING);
							}
							else
							{
								setStatusForState(CacheItem.CacheState.STREAMING);
							}
							this.startAndBindService(msgIntent);
						}
						else
						{
							// In any non-stream mode an uncached item is downloaded instead of
							// played. The download is skipped when the cache already has it
							// queued, downloading, downloaded or playing.
							boolean isDownloadable = isDownloadable(item.source);
							if (isDownloadable)
							{
								String fromUri = item.source;
								if ((fromUri  != null) && (fromUri.length() > 0))
								{
									// Nothing is written when storage is not writable; a toast
									// explains why.
									if (CachePolicy.isStorageWritable())
									{
										this.audioCacheService.setPosition(item.source, this.getSeekPosition());
										// A false return from download means the download did not
										// start. The error toast is the only feedback in that
										// case, and the saved position set above remains.
										if (!this.audioCacheService.download(fromUri, false, true))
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
					}
					else
					{
						// No cache service means a downloadable item can neither play nor
						// download, so the user gets a toast instead.
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Without a cache service the status text is left unchanged.
	 */
	private void updateCacheStatus(String file) {
		if (this.audioCacheService != null)
		{
			CacheItem.CacheState status = audioCacheService.getState(file);
			setStatusForState(status);
		}
	}

	/**
	 * Shows the goto-track item while the service is on this playlist but its current index
	 * differs from the track displayed here. The menu is redrawn only when that visibility
	 * actually changes.
	 */
	private void updateGotoItem() {
		if (gotoCurrentTrackItem != null)
		{
			boolean isVisible = gotoCurrentTrackItem.isVisible();
			// For example, with the service on index 4 of the same playlist while index 2 is
			// shown, show is true; after loading index 4 it becomes false.
			boolean show = (audioService != null) &&
					(currentTrackIndex != -1) &&
					isPlayingPlaylist() &&
					!((playlist != null) && (playlist.getCurrentIndex() == currentTrackIndex));

			if (isVisible != show)
			{
				gotoCurrentTrackItem.setVisible(show);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * The seek bar's progress in milliseconds, or 0 without a seek bar. It is the resume point
	 * sent as SEEK_TO.
	 */
	private int getSeekPosition() {
		if (this.getSeekBar() != null)
		{
			return this.seekBar.getProgress();
		}
		return 0;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast26651_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// The parent is reachable only when the theme helper reports the material theme available.
		return themeHelper.isThemeAvailable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Returns an empty string without a playlist or track. The receivers and isCurrentFile treat an empty
	 * value as never matching.
	 */
	private String getCurrentFileUri() {
		if (this.playlist != null)
		{
			AudioItem item = this.playlist.getItem(this.currentTrackIndex);
			if (item != null)
			{
				return item.source;
			}
		}
		return "";
	}

	/**
	 * Download and cancel are shown only for a downloadable item that is not cached, delete for a cached one.
	 * Without a bound cache or a playlist all three are hidden. The menu is redrawn only when a
	 * visibility actually changed.
	 */
	private void updateMenuItems() {
		if ((this.audioCacheService != null) && (this.playlist != null))
		{
			boolean bIsDownloadable = false;
			boolean bShowDownloadItem = false;
			boolean bShowCancelDownloadItem = false;
			boolean bShowDeleteItem = false;

			String uri = this.getCurrentFileUri();

			AudioItem item = this.playlist.getItem(this.currentTrackIndex);
			bIsDownloadable = (item != null && item.isDownloadable());
	
			// A cached item is never downloadable, so download and cancel are hidden and delete
			// can show.
			bIsDownloadable = bIsDownloadable && !this.audioCacheService.isCached(uri);
	
			boolean bMenuUpdated = false;
			if (this.downloadItem != null)
			{
				boolean bIsVisible = this.downloadItem.isVisible();
				if (bIsDownloadable && this.isDownloadable(uri))
				{
					bShowDownloadItem = true;
				}
				if (bIsVisible != bShowDownloadItem)
				{
					this.downloadItem.setVisible(bShowDownloadItem);
					bMenuUpdated = true;
				}
			}
			if (this.cancelDownloadItem != null)
			{
				boolean bIsVisible = this.cancelDownloadItem.isVisible();
				// The cancel item here requires the DOWNLOADING state; a merely QUEUED item does
				// not show it through this path.
				if (bIsDownloadable && (this.audioCacheService != null) &&
						(this.audioCacheService.getState(uri) == CacheItem.CacheState.DOWNLOADING))
				{
					bShowCancelDownloadItem = true;
				}
				if (bIsVisible != bShowCancelDownloadItem)
				{
					this.cancelDownloadItem.setVisible(bShowCancelDownloadItem);
					bMenuUpdated = true;
				}
			}
			if (this.deleteItem != null)
			{
				boolean bIsVisible = this.deleteItem.isVisible();
				// Delete depends only on the cache holding the URI, not on whether the item is
				// downloadable.
				if (this.audioCacheService.isCached(this.getCurrentFileUri()))
				{
					bShowDeleteItem = true;
				}
				if (bIsVisible != bShowDeleteItem)
				{
					this.deleteItem.setVisible(bShowDeleteItem);
					bMenuUpdated = true;
				}
			}
			if (bMenuUpdated)
			{
				supportInvalidateOptionsMenu();
			}
		}
		else
		{
			// Only items that are currently visible are hidden, so the menu is redrawn only if
			// something changed.
			boolean bMenuUpdated = false;
			if ((this.downloadItem != null) && (this.downloadItem.isVisible()))
			{
				this.downloadItem.setVisible(false);
				bMenuUpdated = true;
			}
			if ((this.cancelDownloadItem != null) && (this.cancelDownloadItem.isVisible()))
			{
				this.cancelDownloadItem.setVisible(false);
				bMenuUpdated = true;
			}
			if ((this.deleteItem != null) && (this.deleteItem.isVisible()))
			{
				this.deleteItem.setVisible(false);
				bMenuUpdated = true;
			}
			if (bMenuUpdated)
			{
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * finish() is called before super.onBackPressed(), so the activity always closes and does not
	 * rely on the superclass's back handling.
	 */
	@Override
	public void onBackPressed() {
		finish();

		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// bHandled starts true, so every case guarded by it depends only on its other conditions.
		boolean bHandled = true;

		int itemId = item.getItemId();
		switch (itemId)
		{
			case 11:				// context menu: Download & Play
				if ((bHandled) && (this.audioCacheService != null))
				{
					this.audioCacheService.download(getCurrentFileUri(), false, true);
				}
				else
				{
					Intent msgIntent = new Intent("com.velvibex.mitre.argentina.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					msgIntent.putExtra("com.velvibex.mitre.argentina.extra.FROM_URI", getCurrentFileUri());
					msgIntent.putExtra("com.velvibex.mitre.argentina.extra.AUTOPLAY", true);
					startService(msgIntent);
				}
				getActivityTitleForAnalytics();
				bHandled = true;
				break;
			case 12:			// context menu: Download
				if ((bHandled) && (this.audioCacheService != null))
				{
					this.audioCacheService.download(getCurrentFileUri(), false, false);
				}
				else
				{
					Intent msgIntent = new Intent("com.velvibex.mitre.argentina.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					msgIntent.putExtra("com.velvibex.mitre.argentina.extra.FROM_URI", getCurrentFileUri());
					msgIntent.putExtra("com.velvibex.mitre.argentina.extra.AUTOPLAY", false);
					startService(msgIntent);
				}
				bHandled = true;
				break;
			case 13:					// context menu: Cancel Download
				if ((bHandled) && (this.audioCacheService != null))
				{
					this.audioCacheService.cancelDownload(getCurrentFileUri());
				}
				bHandled = true;
				break;
			case 14:					// context menu: Stream
				if (bHandled)
				{
					startPlayback(PlayerType.STREAM);
				}
				getActivityTitleForAnalytics();
				bHandled = true;
				break;
			case 15:					// context menu: Play
				if (bHandled)
				{
					startPlayback(playerType);
				}
				getActivityTitleForAnalytics();
				bHandled = true;
				break;
			case 16:					// context menu: Pause
				if ((bHandled) && isCurrentTrackPlaying())
				{
					Podcast26651_Episode.this.pausePlayback();
				}
				bHandled = true;
				break;
			case 17:					// context menu: Stop
				if ((bHandled) && (this.isPlayingPlaylist()))
				{
					Intent msgIntent = new Intent("com.velvibex.mitre.argentina.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
					this.startService(msgIntent);
				}
				bHandled = true;
				break;
			case 18:					// context menu: Rewind
				if ((bHandled) && (this.isPlayingPlaylist()))
				{
					// The service seeks to 0 and the cached position of the playlist's current
					// item, which is the one the service plays, is zeroed. The seek bar is reset
					// only if that track is the one displayed.
					this.audioService.seekTo(0);

					if (this.audioCacheService != null)
					{
						if (this.playlist != null)
						{
							AudioItem plItem = this.playlist.getCurrentItem();
							if (plItem != null)
							{
								this.audioCacheService.setPosition(plItem.source, 0);
							}
						}
					}

					if ((this.getSeekBar() != null) && (this.isCurrentTrackPlaying()))
					{
						this.seekBar.setProgress(0);
						this.setCurrentTimeText("0:00");
					}
				}
				bHandled = true;
				break;
			case 19:					// context menu: Delete
				if ((bHandled) && (this.audioCacheService != null))
				{
					this.audioCacheService.deleteCachedFile(getCurrentFileUri());
				}
				else
				{
					Intent msgIntent = new Intent("com.velvibex.mitre.argentina.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					msgIntent.putExtra("com.velvibex.mitre.argentina.extra.FROM_URI", getCurrentFileUri());
					startService(msgIntent);
				}
				bHandled = true;
				break;
			default:
				bHandled = super.onContextItemSelected(item);
				break;
		}

		return bHandled;
	}

	/**
	 * Sets up the title, buttons and their context menus, restores or reads the track index, loads
	 * ads and applies theme colours. Services and receivers are attached later, in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Podcast26651_activity_title);

		// The play and pause buttons and the buttons view all register for the same context menu,
		// so a long press anywhere on the controls opens it.
		if (this.playButton == null)
		{
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null)
		{
			this.playButton.setOnClickListener(startListener);
			registerForContextMenu(this.playButton);
		}

		if (this.pauseButton == null)
		{
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null)
		{
			this.pauseButton.setOnClickListener(pauseListener);
			registerForContextMenu(this.pauseButton);
		}


		if (this.buttonsView == null)
		{
			this.buttonsView = findViewById(R.id.buttons);
		}
		if (this.buttonsView != null)
		{
			registerForContextMenu(this.buttonsView);
		}

		// The id is resolved only once; analyticsId is not -1 afterwards unless the lookup itself
		// returns -1.
		if (this.analyticsId == -1)
		{
			this.analyticsId = ActivityUtils.getActivityId(this, "com.velvibex.mitre.argentina.Podcast26651");
		}

		// Reads back the index saved under "Track" in onSaveInstanceState. The track is loaded
		// here only if a playlist is already present; otherwise onStart loads it.
		if (savedInstanceState != null)
		{
			this.currentTrackIndex = savedInstanceState.getInt("Track");
			if ((this.playlist != null) && (this.currentTrackIndex != -1))
			{
				this.loadTrack(this.currentTrackIndex);
			}
		}

		if (this.playlist == null)
		{
			if (this.currentTrackIndex == -1)
			{
				// A first launch takes the playlist from Podcast26651_PlaylistManager and the
				// track from the TRACK_INDEX extra, defaulting to -1, which loadTrack treats as no
				// track when the playlist has no such item.
				Intent intent = getIntent();
				if (intent != null)
				{
					int track_index = intent.getIntExtra("TRACK_INDEX", -1);
					this.playlist = Podcast26651_PlaylistManager.getCurrentPlaylist();
					this.loadTrack(track_index);
				}
			}
		}

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAds(this, adLayout);

		// Volume keys on this screen adjust the music stream even when nothing is playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 makes applyToolbarColor take the colour from the theme until onToolbarSwatchReady
		// supplies one.
		applyToolbarColor(-1);
	}

	/**
	 * Builds the controls' context menu from the displayed item and service states. Nothing is
	 * added until both the cache service and the playlist exist, so only the header shows before
	 * they connect.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AudioItem plCurrentItem;

		super.onCreateContextMenu(menu, v, menuInfo);
		{
			if (menu != null)
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
				// The downloadable branch offers download, cancel, stream, pause and stop. The
				// other branch, for cached or non-downloadable items, offers play, pause and stop.
				// Rewind and delete follow in both cases.
				if ((this.audioCacheService != null) && (this.playlist != null))
				{
					boolean bIsDownloadable = false;

					plCurrentItem = this.playlist.getItem(this.currentTrackIndex);
					bIsDownloadable = (plCurrentItem != null) && (plCurrentItem.isDownloadable());

					// A cached file takes the play branch even if its item is downloadable.
					bIsDownloadable = bIsDownloadable && !this.audioCacheService.isCached(this.getCurrentFileUri());

					if (bIsDownloadable)
					{
						// Download & Play and Download appear together, only when cacheEnabled is
						// set and the cache state allows a new download.
						if (cacheEnabled &&
								this.isDownloadable(this.getCurrentFileUri()))
						{
							this.addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
							this.addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
						}
						// Cancel appears for QUEUED as well as DOWNLOADING.
						if (this.isQueuedOrDownloading(this.getCurrentFileUri()))
						{
							this.addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
						}

						// Stream is offered unless the file is already streaming, downloading,
						// downloaded, playing or paused; NONE, QUEUED, CANCELLED or ERROR leave it
						// available.
						boolean showStreamItem = false;
						final String uri = this.getCurrentFileUri();
						if (this.audioCacheService != null)
						{
							CacheItem.CacheState status = this.audioCacheService.getState(uri);
							if ((status != CacheItem.CacheState.STREAMING) &&
									(status != CacheItem.CacheState.DOWNLOADING) &&
									(status != CacheItem.CacheState.DOWNLOADED) &&
									(status != CacheItem.CacheState.PLAYING) &&
									(status != CacheItem.CacheState.PAUSED))
							{
								showStreamItem = true;
							}
						}

						if (showStreamItem)
						{
							this.addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
						}
						// Pause needs the service playing this exact track; stop also accepts a
						// paused track.
						if ((this.isCurrentTrackPlaying()) && (this.audioService.isPlaying()))
						{
							this.addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
						}
						if ((this.isCurrentTrackPlaying()) && ((this.audioService.isPlaying()) || (this.audioService.isPaused())))
						{
							this.addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
						}
					}
					else
					{
						// Play appears unless this track is already playing, so a paused track
						// offers both play and stop.
						if (this.audioService != null)
						{
							if (!this.isCurrentTrackPlaying() || !this.audioService.isPlaying())
							{
								this.addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
							}
							if ((this.isCurrentTrackPlaying()) && (this.audioService.isPlaying()))
							{
								this.addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
							}
							if ((this.isCurrentTrackPlaying()) && ((this.audioService.isPlaying()) || (this.audioService.isPaused())))
							{
								this.addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
							}
						}
						else
						{
							if (!this.isCurrentTrackPlaying() || !this.audioService.isPlaying())
							{
								this.addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
							}
						}
					}
					// Rewind appears only once the seek bar has moved past 0, whether from live
					// playback or a restored position.
					if ((this.seekBar != null) &&
							(this.seekBar.getProgress() > 0))
					{
						this.addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
					}
					// Delete is offered for any cached file, independent of the branch above.
					if (this.audioCacheService.isCached(this.getCurrentFileUri()))
					{
						this.addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
					}
				}
			}
		}
	}

	/**
	 * Inflates the options menu and keeps references to the goto, download, cancel and delete
	 * items, so updateMenuItems and updateGotoItem can toggle them later.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// With showShareAction set, the share item is pinned to the toolbar with its share icon;
		// otherwise it is removed from the menu.
		if (this.showShareAction)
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
		// The superclass overload takes the inflater and menu, and its result is what this method
		// returns.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Stops the blink timer so it no longer updates the time view after the activity is gone.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		stopBlinking();
	}

	/**
	 * A new intent for the already running screen adopts the manager's current playlist, when it
	 * has one, and loads the requested track. Without a TRACK_INDEX extra, the displayed track
	 * stays as it is.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null)
		{
			setIntent(intent);

			// If the manager returns null, the existing playlist is kept.
			Playlist currentPlaylist = Podcast26651_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null)
			{
				this.playlist = currentPlaylist;
			}
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1)
			{
				loadTrack(trackIndex);
			}
		}
	}

	/**
	 * Handles the toolbar and overflow actions. Stop, rewind and goto act on the service's track
	 * of this playlist, while download, cancel and delete act on the displayed URI.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bHandled = true;

		int itemId = item.getItemId();
		switch (itemId)
		{
			case R.id.preferences:                                            // options menu: Preferences
				startActivity(new Intent(this, PodcastPreferences.class));
				bHandled = true;
			break;
			case R.id.share:                                                // options menu: Share...
				String strPageTitle = this.getTitle().toString();
				String message = "";
				if (this.playlist != null)
				{
					AudioItem plItem = this.playlist.getItem(this.currentTrackIndex);
					if (plItem != null)
					{
						String artist = plItem.artist;
						String album = plItem.album;
						String pubDate = plItem.pubDate;

						boolean bHasArtist = (artist != null) && (artist.length() > 0);
						boolean bHasAlbum = (album != null) && (album.length() > 0);
						boolean bHasPubDate = (pubDate != null) && (pubDate.length() > 0);

						// The share text is the title, an optional parenthesised detail part and
						// the source URI. For example, title "Ep 5", artist "A" and album "B" with
						// no date give "Ep 5 (A, B) " followed by the source.
						message = plItem.title;
						if (bHasArtist || bHasAlbum || bHasPubDate)
						{
							message += " (";
						}
						if (bHasArtist)
						{
							message += artist;
							if (bHasAlbum)
							{
								message += ", " + album;
							}
							if (bHasPubDate)
							{
								Date pubDateDate = DateParser.parse(pubDate);
								if (pubDateDate != null)
								{
									message += ", " + DateUtils.formatDateTime(this, pubDateDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						}
						else if (bHasAlbum)
						{
							message += album;
							if (bHasPubDate)
							{
								Date pubDateDate = DateParser.parse(pubDate);
								if (pubDateDate != null)
								{
									message += ", " + DateUtils.formatDateTime(this, pubDateDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						}
						else if (bHasPubDate)
						{
							Date pubDateDate = DateParser.parse(pubDate);
							if (pubDateDate != null)
							{
								message += DateUtils.formatDateTime(this, pubDateDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						if (bHasArtist || bHasAlbum || bHasPubDate)
						{
							message += ")";
						}
						// The space separates the detail part from the appended source URI.
						message += " ";

						message += plItem.source;
					}
				}
				else
				{
					message = strPageTitle;
				}
				Intent msgIntent = new Intent(android.content.Intent.ACTION_SEND);
				msgIntent.setType("text/plain");
				// The message is wrapped in the listening_to format string and offered to any app
				// that accepts plain text.
				msgIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, message));
				startActivity(msgIntent);
				bHandled = true;
			break;
			case R.id.stop:
				if ((bHandled) && (this.isPlayingPlaylist()))
				{
					Intent serviceIntent = new Intent("com.velvibex.mitre.argentina.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
					this.startService(serviceIntent);
				}
				bHandled = true;
			break;
			case R.id.download:
				if ((bHandled) && (this.audioCacheService != null))
				{
					this.audioCacheService.download(getCurrentFileUri(), false, false);
				}
				else
				{
					Intent serviceIntent = new Intent("com.velvibex.mitre.argentina.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("com.velvibex.mitre.argentina.extra.FROM_URI", getCurrentFileUri());
					serviceIntent.putExtra("com.velvibex.mitre.argentina.extra.AUTOPLAY", false);
					startService(serviceIntent);
				}
				bHandled = true;
			break;
			case R.id.cancel_download:
				if ((bHandled) && (this.audioCacheService != null))
				{
					this.audioCacheService.cancelDownload(getCurrentFileUri());
				}
				bHandled = true;
			break;
			case R.id.goto_current_track:
				if ((bHandled) && (this.playlist != null))
				{
					// Loads the track the playlist marks as current, which for a shared playlist
					// is the one the service is on. -1 means no current track and only produces a
					// toast.
					int playlistCurrentIndex = this.playlist.getCurrentIndex();
					if (playlistCurrentIndex != -1)
					{
						this.loadTrack(playlistCurrentIndex);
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
				bHandled = true;
			break;
			case R.id.rewind:
				if ((bHandled) && (this.isPlayingPlaylist()))
				{
					// Same rewind sequence as the context menu's Rewind item.
					this.audioService.seekTo(0);

					if (this.audioCacheService != null)
					{
						if (this.playlist != null)
						{
							AudioItem plItem = this.playlist.getCurrentItem();
							if (plItem != null)
							this.audioCacheService.setPosition(plItem.source, 0);
						}
					}
    
					if ((this.getSeekBar() != null) && (this.isCurrentTrackPlaying()))
					{
						this.seekBar.setProgress(0);
						this.setCurrentTimeText("0:00");
					}
				}
				bHandled = true;
			break;
			case R.id.delete:
				if ((bHandled) && (this.audioCacheService != null))
				{
					this.audioCacheService.deleteCachedFile(getCurrentFileUri());
				}
				else
				{
					Intent serviceIntent = new Intent("com.velvibex.mitre.argentina.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("com.velvibex.mitre.argentina.extra.FROM_URI", getCurrentFileUri());
					startService(serviceIntent);
				}
				bHandled = true;
			break;
			default:
				bHandled = super.onOptionsItemSelected(item);
			break;
		}

		return bHandled;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Recomputes the goto, download, cancel and delete visibilities each time the menu is
	 * prepared, independently of updateMenuItems. Everything is hidden while a service or the
	 * playlist is missing.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (this.gotoCurrentTrackItem != null)
		{
			if ((this.playlist != null) && (this.audioService != null))
			{
				boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				int playlistCurrentIndex = this.playlist.getCurrentIndex();
				// Goto is shown only when the service holds this playlist, it has a current index,
				// and that index is not the displayed track.
				gotoCurrentTrackItem.setVisible(isSamePlaylist && (playlistCurrentIndex != -1) && (playlistCurrentIndex != this.currentTrackIndex));
			}
			else
			{
				gotoCurrentTrackItem.setVisible(false);
			}
		}
		// cacheEnabled takes part here as well, so turning it off hides the download-related items
		// along with the context entries.
		if ((cacheEnabled) && (this.audioCacheService != null) && (this.playlist != null))
		{
			boolean bIsDownloadable = false;
			AudioItem item = null;

			String uri = this.getCurrentFileUri();

			item = this.playlist.getItem(this.currentTrackIndex);
			bIsDownloadable = (item != null && item.isDownloadable());
	
			bIsDownloadable = bIsDownloadable && !this.audioCacheService.isCached(uri);
	
			if (this.downloadItem != null)
			{
				this.downloadItem.setVisible(bIsDownloadable && this.isDownloadable(uri));
			}
			if (this.cancelDownloadItem != null)
			{
				// Cancel here covers QUEUED as well as DOWNLOADING, like the context menu.
				this.cancelDownloadItem.setVisible(bIsDownloadable && this.isQueuedOrDownloading(uri));
			}
			if (this.deleteItem != null)
			{
				this.deleteItem.setVisible(this.audioCacheService.isCached(this.getCurrentFileUri()));
			}
		}
		else
		{
			if (this.downloadItem != null)
			{
				this.downloadItem.setVisible(false);
			}
			if (this.cancelDownloadItem != null)
			{
				this.cancelDownloadItem.setVisible(false);
			}
			if (this.deleteItem != null)
			{
				this.deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Saves only the track index; the playlist is obtained again from the manager or the service.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		savedInstanceState.putInt("Track", this.currentTrackIndex);
	}

	/**
	 * Each visible period rebinds both services and re-registers the receivers removed in onStop,
	 * then refreshes the playback UI. The pending flags stop a second bind while one is still in
	 * flight.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// The playlist may be missing after a restart. It is taken from the manager before a track
		// is loaded, and the saved index is preferred over the intent's TRACK_INDEX.
		if (this.playlist == null)
		{
			this.playlist = Podcast26651_PlaylistManager.getCurrentPlaylist();
		}
		if (this.playlist != null)
		{
			if (this.currentTrackIndex != -1)
			{
				loadTrack(this.currentTrackIndex);
			}
			else
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1)
					{
						loadTrack(trackIndex);
					}
				}
			}
		}

		// Read on every start, so a play-mode change in PodcastPreferences takes effect on return
		// to this screen.
		this.playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Binding with the START action and player type 2 creates the service if needed; the
		// connection callback then reconciles playlists.
		if (!audioServiceBound && !audioServiceBindPending)
		{
			this.audioServiceBindPending = true;
			Intent intent = new Intent("com.velvibex.mitre.argentina.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.velvibex.mitre.argentina.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound && !cacheServiceBindPending)
		{
			this.cacheServiceBindPending = true;
			Intent intent = new Intent("com.velvibex.mitre.argentina.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created only when its field is null. onStop clears the fields, so they
		// are registered exactly once per start/stop cycle.
		if (this.audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.velvibex.mitre.argentina.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.velvibex.mitre.argentina.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.velvibex.mitre.argentina.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.velvibex.mitre.argentina.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.velvibex.mitre.argentina.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				registerAppReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (this.fileDownloaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.velvibex.mitre.argentina.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.velvibex.mitre.argentina.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.velvibex.mitre.argentina.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.velvibex.mitre.argentina.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.fileDownloaderReceiver = new FileDownloaderReceiver();
			if (this.fileDownloaderReceiver != null)
			{
				registerAppReceiver(this.fileDownloaderReceiver, intentFilter);
			}
		}

		if (this.audioCacheServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.velvibex.mitre.argentina.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.velvibex.mitre.argentina.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.velvibex.mitre.argentina.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.velvibex.mitre.argentina.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.velvibex.mitre.argentina.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.velvibex.mitre.argentina.AudioCache.broadcast.ERROR");
			intentFilter.addAction("com.velvibex.mitre.argentina.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.velvibex.mitre.argentina.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (this.audioCacheServiceReceiver != null)
			{
				registerAppReceiver(this.audioCacheServiceReceiver, intentFilter);
			}
		}

		// Called right away so a service that is already bound shows its state. If the audio
		// service is not connected yet, this does nothing and onServiceConnected refreshes the UI
		// instead.
		this.refreshPlaybackUi();
	}

	/**
	 * Persists the cache, releases both services and all receivers, and forgets the cached status
	 * and seek-bar views. onStart undoes each step.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Without a bound cache service, a SAVE_CACHE intent asks the service to write the same
		// file.
		if (this.audioCacheService != null)
		{
			this.audioCacheService.saveCache("Podcast26651_cache.dat");
		}
		else
		{
			Intent msgIntent = new Intent("com.velvibex.mitre.argentina.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			msgIntent.putExtra("com.velvibex.mitre.argentina.extra.FILENAME", "Podcast26651_cache.dat");
			startService(msgIntent);
		}

		// Unbinding also clears the pending flag, so onStart will bind again; playback continues
		// only if the service keeps itself running after being started.
		if (this.audioServiceBound || this.audioServiceBindPending)
		{
			unbindService(audioServiceConnection);
			this.audioServiceBound = false;
			this.audioServiceBindPending = false;
			this.audioService = null;
		}
		if (this.cacheServiceBound || this.cacheServiceBindPending)
		{
			unbindService(audioCacheConnection);
			this.cacheServiceBound = false;
			this.cacheServiceBindPending = false;
			this.audioCacheService = null;
		}

		if (this.audioServiceReceiver != null)
		{
			unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.fileDownloaderReceiver != null)
		{
			unregisterReceiver(this.fileDownloaderReceiver);
			this.fileDownloaderReceiver = null;
		}
		if (this.audioCacheServiceReceiver != null)
		{
			unregisterReceiver(this.audioCacheServiceReceiver);
			this.audioCacheServiceReceiver = null;
		}

		// Clearing these references makes setStatusForState, getSeekBar and refreshPlaybackUi look
		// the views up again, and makes the progress updater stop at its next run.
		this.statusText = null;
		this.seekBar = null;
	}

	/**
	 * Receives the toolbar's palette colours. primaryColor -1 leaves the backgrounds alone, and
	 * textColor goes to applyToolbarColor, where -1 means fall back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int textColor)
	{
		// The music controls and episode header take the toolbar's primary colour, so the player
		// area matches the toolbar.
		if (primaryColor != -1)
		{
			this.toolbarColor = primaryColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(this.toolbarColor);
			}
			LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
			if (episodeHeader != null)
			{
				episodeHeader.setBackgroundColor(this.toolbarColor);
			}
		}

		this.applyToolbarColor(textColor);
	}

	/**
	 * Called by the superclass to set the layout. The view ids used throughout the class must
	 * exist in audio_episode_main, or the lookups return null and those updates are skipped.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

}
