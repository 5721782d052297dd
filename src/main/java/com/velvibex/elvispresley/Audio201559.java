/*
 * Runs an audio playlist screen. It lists tracks in a RecyclerView, binds to AudioService for
 * playback, and passes play, pause, stop, seek, shuffle and repeat choices to it. AudioService
 * broadcasts then drive the seek bar, time labels, title and row states. The playlist is either
 * built at once from bundled resource arrays in onCreate or, when expandable, loaded or expanded
 * by Audio201559_PlaylistManager, whose broadcasts replace the activity's playlist and pass it to
 * the service. onStart binds the service and registers the receivers and onStop undoes both, so
 * callbacks check audioService and views for null. Shuffle and repeat modes live in shared
 * preferences and are reread whenever indicators or playlists are rebuilt.
 */
package com.velvibex.elvispresley;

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
import android.graphics.Color;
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

import com.velvibex.elvispresley.AudioService.PlaybackState;
import com.velvibex.elvispresley.CacheItem.CacheState;
import com.velvibex.elvispresley.Playlist.AdvanceReason;
import com.velvibex.elvispresley.Playlist.LoadMode;
import com.velvibex.elvispresley.Playlist.PlaylistExpander;
import com.velvibex.elvispresley.Playlist.RepeatMode;
import com.velvibex.elvispresley.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio201559 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ItemContextListener {
	/**
	 * Used as the expander id in both onCreate and expandPlaylist, so the bundled build and the
	 * manager-expanded build of this playlist carry the same id.
	 */
	private static final String PLAYLIST_KEY = "Audio201559/playlist_673684_580972_201559";

	/**
	 * Registered in onStart and unregistered then nulled in onStop; a null value means no
	 * registration is active, which keeps onStart from registering it twice.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;

	// Permission requests
	static final int RINGTONE_PERMISSION_REQUEST = 1;
	/**
	 * Each request code maps to one RingtoneManager type, in both requestSoundPermission and
	 * onRequestPermissionsResult: 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION, 3 to TYPE_ALARM.
	 */
	static final int NOTIFICATION_SOUND_PERMISSION_REQUEST = 2;
	static final int ALARM_SOUND_PERMISSION_REQUEST = 3;

	/**
	 * These keys live in the activity's own getPreferences file, not in the file that getPrefs
	 * opens for the shuffle and repeat modes. saveListPosition writes them, and refreshList reads
	 * back only the list index.
	 */
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_PLAYER_STATE = "playerState";

	private static final String STATE_CURRENT_TRACK = "currentTrack";

	static final int REQUEST_WRITE_SETTINGS = 50;	// startActivityForResult code.
	/**
	 * -1 in both fields means no request is in flight. The paths that finish or abandon a request
	 * reset both together, and onActivityResult resumes a request only when both are set.
	 */
	private int pendingRequestCode = -1;			// Pending permission request.
	private int pendingSoundType = -1;				// Item index used for the pending permission request.
	/**
	 * Passed as the maximum playlist age to loadPlaylist from onCreate and onRestart.
	 */
	private static final long DAY_IN_MILLISECONDS = (24L * 60L * 60L * 1000L);	// 86,400,000

	// Parent activity
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	// Playlist
	private boolean pendingAutoPlay;
	/**
	 * True when the track resource arrays must be expanded by the playlist manager rather than
	 * built in place. It decides whether onStop saves and onRestart reloads, and it survives
	 * recreation through the saved bundle.
	 */
	private boolean playlistExpandable;
	/**
	 * The list shown in the RecyclerView. Manager broadcasts can swap it for a new instance, and
	 * onServiceConnected can swap it for the service's own instance of the same playlist.
	 */
	private Playlist playlist;

	// Views
	private View trackInfoView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private TextView trackTitleView;

	/**
	 * Assumed present once onCreate has run: several methods call getAdapter on it without a null
	 * check.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Dialogs
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

	// Track info.
	String trackInfoTitle;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	// Menu items.
	private MenuItem refreshMenuItem;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item is kept; it is true only for
	 * expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is open; cleared by the dialog's OK button and cancel
	 * listener.
	 */
	boolean showingTrackInfo;
	/**
	 * The item whose info is being fetched, non-null only while the progress dialog's lookup is
	 * pending. A restored non-null value makes onCreate load the playlist with a zero maximum age.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running lookup task, kept so cancelling the progress dialog or destroying the activity
	 * can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;

	// Menus
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	// Colors
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	private int toolbarColor;
	/**
	 * -1 means not yet resolved. onCreate resolves it once through AppName.getIndex, and the share
	 * paths pass it to AppName.get.
	 */
	int appNameIndex = -1;

	// State
	private boolean serviceBound;
	private boolean serviceStarted;
	private boolean blinkVisible = false;
	private boolean progressStartPending;
	private boolean retainingInstance;
	/**
	 * Volatile because a lookup task's error callback writes it and isNewHtml reads it. It holds
	 * the last stream URI whose lookup failed with code -1 or -3, so the same URI is not looked up
	 * again.
	 */
	volatile String lastBadHtml;
	/**
	 * Last text given to setTrackTitle. It is saved across recreation and compared with the
	 * no_track string to decide whether a stopped player should blank the title.
	 */
	private String statusText;
	private int lastRotation = -1;

	// Toast
	private Toast toast = null;

	// Audio playback.
	private AudioService audioService;

	// Player type
	private PlayerType playerType = PlayerType.STREAM;

	// Receivers
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;

	// Download
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	private AudioCacheStore cacheStore;

	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Created on the thread that constructs the activity. Lookup callbacks post through it so
	 * dialog changes run there.
	 */
	private final Handler handler = new Handler();

	/**
	 * Blinks the current time display.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			// Each run flips the time label. If blinkVisible is true it shows the label, otherwise
			// it hides it, then the flag toggles, so successive runs alternate. BlinkController
			// decides when runs happen.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/** Defines callbacks for service binding, passed to bindService(). */
	private ServiceConnection playerConnection = new ServiceConnection() {

		// Runs once the bind completes. It takes the service from the binder's reference, redraws
		// the controls, then reconciles playlists. A service with no playlist or an empty one gets
		// this activity's list. A service already holding the same playlist keeps its instance,
		// which this activity and its adapter adopt so the current index and state match. A
		// service playing a different playlist is left alone. Indicators are then redrawn from the
		// saved modes.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Get a reference to the service from the binder.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();

			serviceBound = true;

			// Update controls.
			updateControls();

			// A service that is already paused at bind time gets a steady time display, matching
			// what the Paused broadcast does.
			if (audioService.getState() == PlaybackState.Paused && blinker != null) {
				blinker.stop();
			}

			if (playlist != null && audioService != null) {
				Playlist serviceCurrentPlaylist = audioService.getPlaylist();
				if (serviceCurrentPlaylist == null || serviceCurrentPlaylist.size() == 0) {
					// The service has no playlist yet, or an empty one.
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setContinuePlayback(false);
				} else if (playlist.isSamePlaylist(serviceCurrentPlaylist)) {
					// Adopting the service's instance instead of replacing it keeps the service's
					// current index and playback state intact.
					playlist = serviceCurrentPlaylist;
					audioService.playerType = 0;
					audioService.setContinuePlayback(false);
					AudioListAdapter audioAdapter = (AudioListAdapter)recyclerView.getAdapter();
					if (audioAdapter != null) {
						audioAdapter.setPlaylist(serviceCurrentPlaylist);
					}
				}

				// Start playback automatically if indicated.
				if (pendingAutoPlay) {
					// Autoplay always starts from the first track.
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
			updateShuffleIndicator(getSavedShuffleMode());
			updateRepeatIndicator(getSavedRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Called when we're bound to the cache service.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		// cacheService is non-null only after this callback, so download and delete actions
		// elsewhere fall back to sending intents while it is null. The cache is requested by its
		// file name as soon as the service is available.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Get a reference to the service from the binder.
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheServiceBound = true;
			// Request the cache store.
			cacheService.requestCache("Audio201559_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			cacheStore = null;
		}
	};

	/**
	 * Updates the seek bar and current time while a track is playing.
	 */
	private Runnable progressUpdater = new Runnable() {

		// Reschedules itself on the seek bar every 1000 ms while the service reports playing, and
		// stops once it does not. A position of -1 means unknown: the label shows "0:00" while the
		// bar receives the -1 as is.
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Audio201559.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Handles the broadcasts of the audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// The service is shared, so broadcasts about another playlist would otherwise
			// overwrite this screen's controls. They are dropped whenever the service is not
			// playing this activity's list.
			if (!isPlayingThisPlaylist()) {
				// Ignore broadcasts that aren't for this playlist.
				return;
			}

			if ("com.velvibex.elvispresley.broadcast.STATE_CHANGED".equals(action)) {
				// Update controls based on type.
				String stateString = intent.getStringExtra("com.velvibex.elvispresley.extra.STATE");
				// Enum.valueOf throws on a null or unknown name, so the state extra must carry an
				// exact PlaybackState constant name.
				PlaybackState state = PlaybackState.valueOf(stateString);
				switch (state) {
				case Playing:
					// updateControls runs first so the seek bar range and progress timer are set
					// before the buttons switch to pause.
					updateControls();
					updatePlayPauseButtons(true);
					if (blinker != null && currentTimeView != null) {
						blinker.start();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;

				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null) {
						blinker.stop();
					}
					break;

				// Preparing already counts as playing for the buttons, and the bar resets to zero
				// because the new track has no position yet.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					if (blinker != null && currentTimeView != null) {
						blinker.start();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTime("0:00");
					break;

				case Stopped:
					// onStop nulls seekBar, so it is looked up again before being reset.
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					if (blinker != null && currentTimeView != null) {
						blinker.start();
						currentTimeView.setVisibility(View.VISIBLE);
					}

					// The title is blanked only if something other than the no_track text was
					// showing, so a screen that never played keeps its placeholder.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				default:
					break;
				}

				// Update the list.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.velvibex.elvispresley.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.velvibex.elvispresley.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}
			} else if ("com.velvibex.elvispresley.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.velvibex.elvispresley.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows the no_track placeholder. When playback has
				// already stopped, a real title is replaced by an empty string, unless the screen
				// was still showing the placeholder.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null) {
					PlaybackState state = audioService.getState();
					if (state == PlaybackState.Stopped) {
						// Clear out the last playing message once playback has stopped.
						boolean noTrackYet = (statusText == null || statusText.equals(getString(R.string.no_track)));
						if (!noTrackYet) {
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.velvibex.elvispresley.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do.
			} else if ("com.velvibex.elvispresley.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.velvibex.elvispresley.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Handles various cache broadcasts.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * AsyncTask to update cache information based on current status.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
		/**
		 * Must be assigned before execute: doInBackground reads this activity's playlist and
		 * services from the background thread.
		 */
		Audio201559 activity;

		/**
		 * Reconciles cache records with the real playlist and player, returning true if any record
		 * changed. With the audio service present, stale complete marks are cleared, queued items
		 * may start downloading, stale PLAYING or STREAMING marks become STOPPED, and the current
		 * track is marked from the service. Example: three items with the service streaming item 1
		 * while item 0 still says PLAYING: item 0 becomes STOPPED, item 1 STREAMING, and the
		 * result is true. Each loop stops early once the task is cancelled.
		 */
		@Override
		protected Boolean doInBackground(Object... params) {
			boolean changed;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean okToStream = ConnectivityUtils.isAutoDownloadAllowed();
				if (activity.audioService != null) {
					// Update from source of truth in audio service, if it's running.
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, the empty item matches no track
					// here, so no row counts as current.
					AudioItem currentItem = isCurrentPlaylist?
							activity.audioService.getCurrentItem() : AudioItem.empty();
					changed = false;
					for (int i = 0, size = activity.playlist.size(); i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isCurrentTrack = item.isSameTrack(currentItem);
							if (activity.cacheService.contains(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								// Items reported as complete lose that mark unless
								// the cached file can be found.
								if (cacheItem.complete && !activity.isFileCached(url)) {
									// Keeping the mark needs an existing cached file; without
									// one it is cleared.
									activity.cacheService.setComplete(url, false);
									changed = true;
								}
								// Possibly start downloading queued items.
								CacheState currentState = cacheItem.status;
								// Queued items start downloading only on an unmetered network such
								// as Wi-Fi, and only when
								// downloadable and not live. The flags are those of the
								// download-without-playing menu action.
								if (okToStream && currentState == CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri, false, false);
									}
								} else if ((currentState == CacheState.PLAYING || currentState == CacheState.STREAMING)
										&& (!isCurrentPlaylist || !isCurrentTrack)) {
									activity.cacheService.setStatus(url, CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track is marked from the service's live state. A stopped
							// service leaves its mark unchanged.
							if (isCurrentPlaylist && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(url, CacheState.STREAMING);
										changed = true;
									} else {
										activity.cacheService.setStatus(url, CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(url, CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the completion marks are checked.
					changed = false;
					for (int i = 0, size = activity.playlist.size(); i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.cacheService.contains(url) && activity.cacheService.getItem(url).complete
									&& !activity.isFileCached(url)) {
								activity.cacheService.setComplete(url, false);
								changed = true;
							}
						}
					}
				}
			} else {
				changed = false;
			}
			return changed;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Redraws only for a completed, uncancelled run that changed something.
			if (!isCancelled() && result && activity.recyclerView != null) {
				// Values changed so update views if present.
				RecyclerView.Adapter audioAdapter = activity.recyclerView.getAdapter();
				if (audioAdapter != null) {
					audioAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * SetRingtoneReceiver handles messages from {@link com.velvibex.elvispresley.SetRingtoneService}
	 * that inform clients of ringtone set completion and errors in ringtone setting.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.velvibex.elvispresley.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.velvibex.elvispresley.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * PlaylistManagerReceiver handles asynchronous responses from
	 * {@link com.velvibex.elvispresley.Audio201559_PlaylistManager}: save, expand
	 * and load.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/**
		 * Handles the manager's replies. LOADED and EXPANDED both take the playlist from the
		 * manager's static holder, apply the saved shuffle and repeat modes, hand it to the
		 * service and rebuild the list. NOT_LOADED falls back to expanding from resources, and
		 * only an ERROR_EXPANDING status ends the refresh animation. isCurrentPlaylist stays true
		 * when the service holds no playlist or the same one, and turns false when there is no
		 * service or it holds another list.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean isCurrentPlaylist = true;
			String action = intent.getAction();
			if ("com.velvibex.elvispresley.Audio201559.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				if (audioService == null || (audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist))) {
					isCurrentPlaylist = false;
				}
				RepeatMode savedRepeatMode = getSavedRepeatMode();
				ShuffleMode savedShuffleMode = getSavedShuffleMode();

				// The list itself travels through the manager's static holder, not through the
				// intent.
				Playlist currentPlaylist = Audio201559_PlaylistManager.getCurrentPlaylist();

				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					// The saved preferences win over any modes stored with the loaded list.
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());

					// Saves right away so the saved file carries the modes just applied.
					savePlaylist();
					if (isCurrentPlaylist) {
						// Safe to dereference here: isCurrentPlaylist is false whenever
						// audioService is null.
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}

					updateControls();

					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused) {
						if (blinker != null) {
							blinker.stop();
						}
					}
				}
			} else if ("com.velvibex.elvispresley.Audio201559.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Not loaded.
				expandPlaylist();
			} else if ("com.velvibex.elvispresley.Audio201559.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Expanded.
				if (audioService == null || (audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist))) {
					isCurrentPlaylist = false;
				}
				RepeatMode savedRepeatMode = getSavedRepeatMode();
				ShuffleMode savedShuffleMode = getSavedShuffleMode();
				Playlist currentPlaylist = Audio201559_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());

					// No save follows here, because expandPlaylist already asked the manager to
					// save after expanding.
					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}

				// Runs whether or not a list arrived, so a finished expansion always ends the
				// spinner.
				stopRefreshAnimation();
			} else if ("com.velvibex.elvispresley.Audio201559.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Saved.
			} else if ("com.velvibex.elvispresley.Audio201559.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusExtra = intent.getStringExtra("com.velvibex.elvispresley.PlaylistManager.extra.STATUS");
				if (statusExtra != null) {
					// Enum.valueOf throws on an unknown status name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_WRITE_SETTINGS:
			// Returning from the system write-settings screen. If permission now exists, the
			// stored request continues to the storage permission step; otherwise it is abandoned.
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingSoundType != -1) {
					requestSoundPermission(pendingRequestCode, pendingSoundType);
				}
			} else {
				pendingRequestCode = -1;
				pendingSoundType = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands this activity's list to the service and starts it at the list's current index, or
	 * 0 with no list. Previous and next go through the service only when it plays this list;
	 * otherwise only the local cursor moves and the rows redraw. Shuffle toggles between
	 * SEQUENTIAL and SHUFFLE, and repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
	 * each with a toast.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			final int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					service.putExtra("com.velvibex.elvispresley.extra.TRACK_INDEX", (playlist != null? playlist.getCurrentIndex() : 0));
					service.putExtra("com.velvibex.elvispresley.extra.PLAYER_TYPE", 0);
					startService(service);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(service);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(service);
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				ShuffleMode mode = getSavedShuffleMode();
				if (mode == ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				RepeatMode mode = getSavedRepeatMode();
				switch (mode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				default:
					break;
				}
			}
		}
	}

	/**
	 * Each menu entry's group id names the action and its item id carries the row position;
	 * onContextItemSelected decodes both. The info entry appears only for a non-null item, and the
	 * ringtone entry only on devices with telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(Menu.FIRST + 5, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(Menu.FIRST, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(Menu.FIRST + 1, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(Menu.FIRST + 2, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(Menu.FIRST + 3, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio201559_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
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
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio201559_activity_title);

		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated layout keep its own id, so later lookups of
			// R.id.music_controls find the controls bar itself.
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		// Set up control listeners.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton btn = (ImageButton)findViewById(R.id.prev);
		if (btn != null) {
			btn.setOnClickListener(this);
		}

		btn = (ImageButton)findViewById(R.id.next);
		if (btn != null) {
			btn.setOnClickListener(this);
		}

		btn = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (btn != null) {
			btn.setOnClickListener(this);
		}

		btn = (ImageButton)findViewById(R.id.indicator_repeat);
		if (btn != null) {
			btn.setOnClickListener(this);
		}

		// Set up recycler view.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks the app name's index as not yet resolved.
		if (appNameIndex == -1) {
			appNameIndex = AppName.getIndex(this);
		}

		boolean needTrackInfo = false;

		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A non-null restored item means a lookup was under way; it forces a fresh playlist
			// load just like an open info dialog.
			needTrackInfo = this.trackInfoItem != null;
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				setTrackTitle(this.statusText);
			}
			this.progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		this.pendingAutoPlay = false;

		if (!Audio201559_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio201559_track_types,
					R.array.Audio201559_track_files);
			if (playlistExpandable) {
				// Load the saved playlist; it expires after a day unless track info is being shown.
				this.needRefreshAction = true;
				// With a restored dialog the age limit is 0; otherwise it is the 86,400,000 ms
				// day.
				this.loadPlaylist(((this.showingTrackInfo || needTrackInfo)? 0 : Audio201559.DAY_IN_MILLISECONDS));
			} else {
				// A bundled playlist, so set it up and go.
				PlaylistExpander expander = new PlaylistExpander(this);
				expander.id = PLAYLIST_KEY;
				expander = expander.addTracks(
						this,
						R.array.Audio201559_track_files,
						R.array.Audio201559_track_titles,
						R.array.Audio201559_track_descriptions,
						R.array.Audio201559_track_types);
				expander.loadMode = LoadMode.AUTOMATIC;
				expander.shuffleMode = this.getSavedShuffleMode();
				expander.repeatMode = this.getSavedRepeatMode();
				expander.className = getClass().getName();
				this.playlist = expander.build();
				this.refreshList();
			}
		} else {
			// A restored bundle already holds these flags, so they are recomputed only on a fresh
			// start.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Audio201559_track_types,
						R.array.Audio201559_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}

			// If we're refreshing, show that activity.
			if (Audio201559_PlaylistManager.isExpanding(this)) {
				this.startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		findViewById(R.id.contentAdLayout);
		AdManager.initialize();

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// The starting rotation is recorded in lastRotation.
			lastRotation = display.getRotation();
		}

		// Color.WHITE tells applyThemeColors to take the colours from the toolbar theme.
		applyThemeColors(Color.WHITE);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case TRACK_INFO_DIALOG:
			this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(this.trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					Audio201559.this.showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					Audio201559.this.showingTrackInfo = false;
				}
			})
			.create();
			break;

		case TRACK_INFO_PROGRESS_DIALOG:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(TRACK_INFO_PROGRESS_DIALOG);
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
	public boolean onCreateOptionsMenu(Menu menu) {
		// The share item becomes an always-visible action with its icon, or is removed when
		// sharing is disabled. The refresh item is kept only when a refresh action is needed, and
		// its reference lets the refresh animation attach later. A spinner requested before this
		// menu existed starts now.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// Enable the share action.
		if (shareActionEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// Hide the refresh menu item when there's no refresh action.
		if (this.needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.progressStartPending) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cancel loader, if present.
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.trackInfoItem = null;
		this.audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Share text comes from the service's current track if it has one, otherwise from the
		// playlist's current item, otherwise from the app name. The shuffle entries leave handled
		// false, so the superclass also sees them. The repeat entries count as handled only with a
		// playlist.
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.share:
			String listeningText = "";
			if (audioService != null && audioService.hasTrack()) {
				listeningText = audioService.getNowPlayingText();
				if (listeningText != null && listeningText.length() > 0 && !listeningText.equals(getString(R.string.no_track))) {
					listeningText = getString(R.string.listening_to, listeningText);
				} else {
					listeningText = "";
				}

				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isUrl()) {
					if (listeningText.length() > 0) {
						listeningText += " ";
					}
					listeningText += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				listeningText = getListeningText(playlist.getCurrentItem());
			}
			if (listeningText.length() == 0) {
				listeningText = getString(R.string.listening_to, AppName.get(this, appNameIndex));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, listeningText);
			startActivity(intent);
			handled = true;
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(service);
			}
			handled = true;
			break;

		case R.id.refresh:
			// Save the list position before refreshing.
			saveListPosition();

			this.expandPlaylist();
			handled = true;
			break;

		case R.id.shuffle_mode_on:
			this.setPlaylistMode(ShuffleMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			this.setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.repeat_mode_off:
			if (this.playlist != null) {
				this.setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (this.playlist != null) {
				this.setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (this.playlist != null) {
				this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		default:
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saves the scroll position and player state each time the activity leaves the foreground.
		this.saveListPosition();
		this.retainingInstance = false;
	}

	@SuppressWarnings("deprecation")
	/**
	 * Shows the track info fields in the info dialog's views.
	 */
	private void bindTrackInfo() {
		if (this.showingTrackInfo && this.trackInfoView != null) {
			TextView tv = (TextView)this.trackInfoView.findViewById(R.id.title_text);
			if (tv != null) {
				if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
					tv.setText(this.trackInfoTitle);
				} else {
					tv.setText(getString(R.string.track_has_no_title));
				}
			}
			// Artist
			View h = this.trackInfoView.findViewById(R.id.artist_heading);
			View l = this.trackInfoView.findViewById(R.id.artist_line);
			tv = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
			if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
				if (h != null) h.setVisibility(View.VISIBLE);
				if (l != null) l.setVisibility(View.VISIBLE);
				if (tv != null) {
					tv.setText(this.trackInfoArtist);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (h != null) h.setVisibility(View.GONE);
				if (l != null) l.setVisibility(View.GONE);
				if (tv != null) tv.setVisibility(View.GONE);
			}
			// Album
			h = this.trackInfoView.findViewById(R.id.album_heading);
			l = this.trackInfoView.findViewById(R.id.album_line);
			tv = (TextView)this.trackInfoView.findViewById(R.id.album_text);
			if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
				if (h != null) h.setVisibility(View.VISIBLE);
				if (l != null) l.setVisibility(View.VISIBLE);
				if (tv != null) {
					tv.setText(this.trackInfoAlbum);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (h != null) h.setVisibility(View.GONE);
				if (l != null) l.setVisibility(View.GONE);
				if (tv != null) tv.setVisibility(View.GONE);
			}
			// Year
			h = this.trackInfoView.findViewById(R.id.year_heading);
			l = this.trackInfoView.findViewById(R.id.year_line);
			tv = (TextView)this.trackInfoView.findViewById(R.id.year_text);
			if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
				if (h != null) h.setVisibility(View.VISIBLE);
				if (l != null) l.setVisibility(View.VISIBLE);
				if (tv != null) {
					tv.setText(this.trackInfoYear);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (h != null) h.setVisibility(View.GONE);
				if (l != null) l.setVisibility(View.GONE);
				if (tv != null) tv.setVisibility(View.GONE);
			}
			// Shoutcast
			h = this.trackInfoView.findViewById(R.id.shoutcast_heading);
			l = this.trackInfoView.findViewById(R.id.shoutcast_line);
			tv = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
			if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
				if (h != null) h.setVisibility(View.VISIBLE);
				if (l != null) l.setVisibility(View.VISIBLE);
				if (tv != null) {
					tv.setText(this.trackInfoShoutcast);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (h != null) h.setVisibility(View.GONE);
				if (l != null) l.setVisibility(View.GONE);
				if (tv != null) tv.setVisibility(View.GONE);
			}
			// Description
			h = this.trackInfoView.findViewById(R.id.description_heading);
			l = this.trackInfoView.findViewById(R.id.description_line);
			tv = (TextView)this.trackInfoView.findViewById(R.id.description_text);
			if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
				if (h != null) h.setVisibility(View.VISIBLE);
				if (l != null) l.setVisibility(View.VISIBLE);
				if (tv != null) {
					tv.setText(this.trackInfoDescription);
					tv.setVisibility(View.VISIBLE);
					ScrollView scroller = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
					if (scroller != null) {
						final ScrollView scrollView = scroller;
						// Posted so the scroll runs after the view has been laid out with its new
						// text; scrolling sooner could be clamped to the old content height.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, Audio201559.this.trackInfoScrollY);
							}});
					}
				}
			} else {
				if (h != null) h.setVisibility(View.GONE);
				if (l != null) l.setVisibility(View.GONE);
				if (tv != null) tv.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG) {
			bindTrackInfo();
		} else if (id == TRACK_INFO_PROGRESS_DIALOG) {
			final AudioItem item = this.trackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A URI matching lastBadHtml skips the lookup and opens the dialog with empty
					// statistics, so a stream that has failed is not queried again.
					if (isNewHtml(item.uri)) {
						this.trackInfoItem = item;
						MetadataTask.LookupListener callback = new MetadataTask.LookupListener() {

							@Override
							public void onResult(LookupResult lookupResult) {
								Audio201559.this.showTrackInfo(item, lookupResult);
							}

							/**
							 * Only codes -1 and -3 store the bad HTML on the activity. The dialog
							 * still opens, with an empty result.
							 */
							@Override
							public void onError(String badHtml, int i) {
								switch (i)
								{
								case -1:
								case -3:
									Audio201559.this.lastBadHtml = badHtml;
									break;
								}
								Audio201559.this.showTrackInfo(item, LookupResult.empty());
							}
						};
						MetadataTask metadataTask = new MetadataTask(callback);
						this.trackInfoTask = metadataTask;
						metadataTask.execute(new String[] {item.uri});
					} else {
						this.showTrackInfo(item, LookupResult.empty());
					}
				} else {
					this.trackInfoItem = item;
					TrackInfoListener callback = new TrackInfoListener() {

						@Override
						public final void onTrackInfo(TrackInfo info)
						{
							// With info, artist, album and year come from it; without, they are
							// blank. The statistics text is always empty for non-stream items.
							Audio201559.this.removeDialog(TRACK_INFO_PROGRESS_DIALOG);
							Audio201559.this.trackInfoTask = null;
							Audio201559.this.trackInfoItem = null;
							Audio201559.this.trackInfoTitle = item.title;
							if (info != null)
							{
								Audio201559.this.trackInfoArtist = info.artist;
								Audio201559.this.trackInfoAlbum = info.album;
								Audio201559.this.trackInfoYear = info.year;
								Audio201559.this.trackInfoShoutcast = "";
							}
							else
							{
								Audio201559.this.trackInfoArtist = "";
								Audio201559.this.trackInfoAlbum = "";
								Audio201559.this.trackInfoYear = "";
								Audio201559.this.trackInfoShoutcast = "";
							}
							Audio201559.this.trackInfoDescription = item.description;
							Audio201559.this.bindTrackInfo();
							Audio201559.this.showingTrackInfo = true;
							Audio201559.this.trackInfoScrollY = 0;
							Audio201559.this.showDialog(TRACK_INFO_DIALOG);
						}
					};
					// On failure the progress dialog is removed and the failure reported in a
					// toast instead.
					Runnable failure = new Runnable() {

						@Override
						public final void run()
						{
							Audio201559.this.trackInfoTask = null;
							Audio201559.this.trackInfoItem = null;
							Audio201559.this.removeDialog(TRACK_INFO_PROGRESS_DIALOG);
							Toast.makeText(Audio201559.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
								.show();
						}
					};
					if (item.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(callback, failure);
						this.trackInfoTask = assetInfoTask;
						try {
							String fileName = item.uri;
							String playlistFolder = this.playlist != null ? this.playlist.folder : null;
							// Assets live under the playlist folder when one is set. Folder
							// "music" with file "a.mp3" opens "music/a.mp3"; a null or empty
							// folder, or a list still loading after recreation, opens "a.mp3".
							String assetPath = playlistFolder != null && !"".equals(playlistFolder) ? playlistFolder + "/" + fileName : fileName;
							// openFd fails with IOException for a missing asset, and for a
							// compressed one; the catch then opens the dialog with only the item's
							// own title and description.
							assetInfoTask.execute(new AssetFileDescriptor[] {this.getAssets().openFd(assetPath)});
						} catch (IOException e) {
							e.printStackTrace();
							this.trackInfoTask = null;
							this.trackInfoItem = null;
							if (this.handler != null) {
								this.handler.post(new Runnable() {
									@Override
									public final void run()
									{
										Audio201559.this.removeDialog(TRACK_INFO_PROGRESS_DIALOG);
										Audio201559.this.trackInfoScrollY = 0;
										Audio201559.this.trackInfoTitle = item.title;
										Audio201559.this.trackInfoArtist = "";
										Audio201559.this.trackInfoAlbum = "";
										Audio201559.this.trackInfoYear = "";
										Audio201559.this.trackInfoShoutcast = "";
										Audio201559.this.trackInfoDescription = item.description;
										Audio201559.this.bindTrackInfo();
										Audio201559.this.showingTrackInfo = true;
										Audio201559.this.showDialog(TRACK_INFO_DIALOG);
									}
								});
							}
						}
					} else {
						HttpMetadataTask httpMetadataTask = new HttpMetadataTask(callback, failure);
						this.trackInfoTask = httpMetadataTask;
						httpMetadataTask.execute(new String[] {item.uri});
					}
				}
			} else if (this.handler != null) {
				this.handler.post(new Runnable() {
					@Override
					public void run() {
						Audio201559.this.removeDialog(TRACK_INFO_PROGRESS_DIALOG);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries matching the saved shuffle and repeat modes each time the
		// menu is shown; an unrecognised repeat mode checks OFF.
		MenuItem item;
		SubMenu subMenu;
		ShuffleMode mode;

		// Shuffle mode
		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			subMenu = item.getSubMenu();
			if (subMenu != null) {
				mode = this.getSavedShuffleMode();
				if (mode == ShuffleMode.SEQUENTIAL) {
					item = subMenu.findItem(R.id.shuffle_mode_off);
				} else {
					item = subMenu.findItem(R.id.shuffle_mode_on);
				}
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		// Repeat mode
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			subMenu = item.getSubMenu();
			if (subMenu != null) {
				item = null;
				RepeatMode repeatMode = this.getSavedRepeatMode();
				switch (repeatMode) {
				case ONE_TRACK:
					item = subMenu.findItem(R.id.repeat_mode_single);
					break;

				case ALL_TRACKS:
					item = subMenu.findItem(R.id.repeat_mode_all);
					break;

				case OFF:
				default:
					item = subMenu.findItem(R.id.repeat_mode_off);
					break;
				}
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AudioItem audioItem;
		boolean handled;
		Intent intent;
		String listeningText;
		boolean isCurrentPlaylist;
		boolean isCurrentTrack;
		int contextItem = item.getItemId();

		if (contextItem != -1) {
			switch (item.getGroupId()) {
			case Menu.FIRST:
				// Setting a sound needs two grants in order: write-settings first, through the
				// system screen, then storage. With write-settings missing, the request is parked
				// in the pending fields and onActivityResult resumes it.
				if (this.ringtoneMenuEnabled) {
					if (this.canWriteSettings()) {
						this.requestSoundPermission(RINGTONE_PERMISSION_REQUEST, contextItem);
					} else {
						this.requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST, contextItem);
					}
				}
				break;

			case Menu.FIRST + 1:
				if (this.notificationMenuEnabled) {
					if (this.canWriteSettings()) {
						this.requestSoundPermission(NOTIFICATION_SOUND_PERMISSION_REQUEST, contextItem);
					} else {
						this.requestWriteSettingsPermission(NOTIFICATION_SOUND_PERMISSION_REQUEST, contextItem);
					}
				}
				break;

			case Menu.FIRST + 2:
				if (this.alarmMenuEnabled) {
					if (this.canWriteSettings()) {
						this.requestSoundPermission(ALARM_SOUND_PERMISSION_REQUEST, contextItem);
					} else {
						this.requestWriteSettingsPermission(ALARM_SOUND_PERMISSION_REQUEST, contextItem);
					}
				}
				break;

			case Menu.FIRST + 3:
				if (this.shareMenuEnabled) {
					intent = null;
					if (this.playlist != null) {
						audioItem = this.playlist.getItem(contextItem);
						if (audioItem != null) {
							listeningText = getListeningText(audioItem);
							if (listeningText.length() == 0) {
								listeningText = getString(R.string.listening_to, AppName.get(this, appNameIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, listeningText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						this.startActivity(intent);
					}
				}
				break;

			case Menu.FIRST + 5:
				if (this.playlist != null) {
					audioItem = this.playlist.getItem(contextItem);
					if (audioItem != null) {
						this.trackInfoItem = audioItem;
						this.showDialog(TRACK_INFO_PROGRESS_DIALOG);
					}
				}
				break;

			// Groups +10 and +11 both request a download; the last argument, or the AUTOPLAY
			// extra, is true only for +10. Without a bound cache service the request goes as an
			// intent that starts the service.
			case Menu.FIRST + 10:
				// Download the item and play it.
				if (this.playlist != null) {
					audioItem = this.playlist.getItem(contextItem);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(audioItem.uri, false, true);
						} else {
							Intent downloadIntent = new Intent("com.velvibex.elvispresley.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.velvibex.elvispresley.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.velvibex.elvispresley.extra.AUTOPLAY", true);
							startService(downloadIntent);
						}
					}
				}
				break;

			case Menu.FIRST + 11:
				// Download the item without playing it.
				if (this.playlist != null) {
					audioItem = this.playlist.getItem(contextItem);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(audioItem.uri, false, false);
						} else {
							Intent downloadIntent = new Intent("com.velvibex.elvispresley.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.velvibex.elvispresley.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.velvibex.elvispresley.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;

			case Menu.FIRST + 12:
				// Cancel download.
				if (this.playlist != null && this.cacheService != null) {
					audioItem = this.playlist.getItem(contextItem);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			case Menu.FIRST + 13:
				this.playTrack(contextItem);
				break;

			case Menu.FIRST + 14:
				this.playTrack(contextItem);
				break;

			case Menu.FIRST + 15:
				// Pause contextItem
				if (this.audioService != null) {
					isCurrentPlaylist = this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
					isCurrentTrack = isCurrentPlaylist && this.playlist.isCurrentIndex(contextItem);
					if (isCurrentTrack) {
						this.audioService.playerType = 0;
						this.audioService.setContinuePlayback(false);
						Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(service);
					}
				}
				break;

			case Menu.FIRST + 16:
				// Stop contextItem
				if (this.audioService != null) {
					isCurrentPlaylist = this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
					isCurrentTrack = isCurrentPlaylist && this.playlist.isCurrentIndex(contextItem);
					if (isCurrentTrack) {
						this.audioService.playerType = 0;
						this.audioService.setContinuePlayback(false);
						Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(service);
					}
				}
				break;

			case Menu.FIRST + 17:
				// Reset contextItem
				if (this.audioService != null && this.playlist != null) {
					isCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
					isCurrentTrack = isCurrentPlaylist && this.playlist.isCurrentIndex(contextItem);
					// For the current track playback also seeks to 0. In both cases the cached
					// progress is zeroed, and the list redraws only when something changed.
					boolean show = false;
					if (isCurrentTrack) {
						this.audioService.playerType = 0;
						this.audioService.setContinuePlayback(false);
						this.audioService.seekTo(0);
						if (this.cacheService != null) {
							cacheService.setProgress(this.playlist.getUri(contextItem), 0);
						}
						show = true;
					} else {
						if (this.cacheService != null) {
							cacheService.setProgress(this.playlist.getUri(contextItem), 0);
							show = true;
						}
					}
					if (show) {
						RecyclerView.Adapter audioAdapter = this.recyclerView.getAdapter();
						if (audioAdapter != null) {
							audioAdapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case Menu.FIRST + 18:
				// Delete contextItem
				if (this.playlist != null) {
					audioItem = this.playlist.getItem(contextItem);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.delete(audioItem.uri);
						} else {
							Intent deleteIntent = new Intent("com.velvibex.elvispresley.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.velvibex.elvispresley.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onItemClick(int itemPosition) {
		// Negative positions are ignored.
		if (itemPosition >= 0) {
			this.playTrack(itemPosition);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// On a grant the stored row index becomes the sound of the type matching the request code.
		// The pending pair is cleared afterwards whatever the outcome.
		switch (requestCode) {
		case Audio201559.RINGTONE_PERMISSION_REQUEST:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case Audio201559.NOTIFICATION_SOUND_PERMISSION_REQUEST:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case Audio201559.ALARM_SOUND_PERMISSION_REQUEST:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = -1;
		pendingSoundType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable lists reload on restart: a list last expanded is expanded again, and a
		// saved one is loaded with the one-day limit. Other statuses leave the list alone.
		if (this.playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio201559_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				// Expanded previously; expand again.
				this.expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Load the saved playlist, expiring after at most a day.
				this.loadPlaylist(Audio201559.DAY_IN_MILLISECONDS);
			}
		}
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
	public Object onRetainCustomNonConfigurationInstance() {
		// Set here when a configuration change retains the instance and cleared in onPause.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The keys mirror those onCreate reads. The info dialog's scroll offset is read from the
		// live view only while it is showing; otherwise the last stored value is not re-saved.
		super.onSaveInstanceState(outState);
		if (this.trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scroller = this.trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				this.trackInfoScrollY = scroller.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.progressStartPending);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onStart() {
		// The bind carries the START action and a player type of 0. Setting serviceStarted before
		// bindService stops a second bind until onStop clears both flags. Each receiver is
		// registered at most once per start, and updateControls then draws whatever state is
		// already known.
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);
		// Bind to the audio player service.
		if (!serviceBound && !serviceStarted) {
			serviceStarted = true;
			Intent service = new Intent("com.velvibex.elvispresley.audio.action.START", null, this, AudioService.class);
			service.putExtra("com.velvibex.elvispresley.extra.PLAYER_TYPE", 0);
			bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// Register a receiver for broadcast messages from the AudioPlayer service.
		if (audioServiceReceiver == null) {
			IntentFilter playItemsFilter = new IntentFilter("com.velvibex.elvispresley.broadcast.STATE_CHANGED");
			playItemsFilter.addAction("com.velvibex.elvispresley.broadcast.NOW_PLAYING_TEXT_CHANGED");
			playItemsFilter.addAction("com.velvibex.elvispresley.broadcast.POSITION_CHANGED");
			playItemsFilter.addAction("com.velvibex.elvispresley.broadcast.TRACK_CHANGED");
			playItemsFilter.addAction("com.velvibex.elvispresley.broadcast.ERROR");
			playItemsFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, playItemsFilter);
			}
		}

		// Register a receiver for ringtone setting messages from the ringtone setter service.
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.velvibex.elvispresley.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.velvibex.elvispresley.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		// Register a receiver for messages from the playlist manager.
		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerFilter = new IntentFilter("com.velvibex.elvispresley.Audio201559.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.velvibex.elvispresley.Audio201559.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.velvibex.elvispresley.Audio201559.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.velvibex.elvispresley.Audio201559.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.velvibex.elvispresley.Audio201559.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, playlistManagerFilter);
			}
		}

		// Reset the controls.
		this.updateControls();
	}

	@Override
	protected void onStop() {
		// Saves an expandable list unless the manager is already saving or expanding it, then
		// cancels the cache sync and unbinds. Receivers are unregistered so no broadcast reaches a
		// stopped screen. The title and seek bar references are dropped and looked up again when
		// next needed.
		super.onStop();

		// If we're expandable and we're not saving or expanding right now, save.
		if (this.playlistExpandable && !Audio201559_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}

		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		// Release the audio player service.
		if (serviceBound || serviceStarted) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarted = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Release the ringtone receiver.
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		// Release the playlist manager receiver.
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Release updateable views.
		trackTitleView = null;
		seekBar = null;

		// Release other resources.
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int defaultColor) {
		// White means no swatch, and the controls keep their background.
		if (swatch != Color.WHITE) {
			this.toolbarColor = swatch;
			// Changes the background of the bottom part.
			LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(defaultColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Any colour other than white becomes the active colour directly. The inactive colour is a
	 * dimmed version from the toolbar theme when one exists, otherwise equal to active. Playback
	 * buttons and labels take the active colour; shuffle and repeat start inactive until their
	 * indicators are redrawn.
	 */
	private void applyThemeColors(int defaultColor) {
		// White takes the active color from the toolbar theme. If that theme attribute is unset, the
		// previous activeColor stays.
		if (defaultColor == Color.WHITE) {
			int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				this.activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
			}
		} else {
			this.activeColor = defaultColor;
		}
		this.inactiveColor = this.activeColor;
		int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			this.inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), this.activeColor);
		}
		ImageView img = (ImageView)findViewById(R.id.play);
		if (img != null) {
			img.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView)findViewById(R.id.pause);
		if (img != null) {
			img.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView)findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(this.activeColor);
		}
		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(this.activeColor);
		}
		img = (ImageView)findViewById(R.id.prev);
		if (img != null) {
			img.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView)findViewById(R.id.next);
		if (img != null) {
			img.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView)findViewById(R.id.indicator_shuffle);
		if (img != null) {
			img.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView)findViewById(R.id.indicator_repeat);
		if (img != null) {
			img.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView)findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(this.activeColor);
		}
	}

	/**
	 * Fills in the track info from the item and lookup result and shows the
	 * track info dialog.
	 */
	private void showTrackInfo(final AudioItem item, final LookupResult result) {
		this.trackInfoTask = null;
		this.trackInfoItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {

				@Override
				public void run() {
					Audio201559.this.removeDialog(TRACK_INFO_PROGRESS_DIALOG);
					String lineSeparator = System.getProperty("line.separator");
					if (result != null && result != LookupResult.empty()) {
						if (result.getSongTitle().length() > 0) {
							Audio201559.this.trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
						} else {
							Audio201559.this.trackInfoTitle = item.title;
						}
						Audio201559.this.trackInfoShoutcast = (result.status != 0? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator +
								getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator +
								getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
								getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
								getString(R.string.metadata_bitrate, result.bitrate);
					} else {
						Audio201559.this.trackInfoTitle = item.title;
						Audio201559.this.trackInfoShoutcast = "";
					}
					Audio201559.this.trackInfoArtist = "";
					Audio201559.this.trackInfoAlbum = "";
					Audio201559.this.trackInfoYear = "";
					Audio201559.this.trackInfoDescription = item.description;
					Audio201559.this.trackInfoScrollY = 0;

					Audio201559.this.showingTrackInfo = true;
					Audio201559.this.showDialog(TRACK_INFO_DIALOG);
				}
			});
		}
	}

	/**
	 * Updates the shuffle indicator for the given mode.
	 */
	private void updateShuffleIndicator(ShuffleMode mode) {
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (mode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
				break;

			case SHUFFLE:
				// SHUFFLE only changes the tint and keeps whatever drawable is already set.
				shuffleIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Sets the playlist shuffle mode and updates the view.
	 */
	private void setPlaylistMode(ShuffleMode mode, String message) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist audioServicePlaylist = this.audioService != null?
				this.audioService.getPlaylist() : null;
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				// The service's list is shuffled separately only when there is no playlist here or
				// the service's list doesn't have this playlist's order.
				if (this.playlist == null || !audioServicePlaylist.hasSameOrder(this.playlist)) {
					audioServicePlaylist.shuffle();
				}
			}
		}
		this.updateShuffleIndicator(mode);

		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * Updates the repeat mode indicator for the given mode.
	 */
	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (mode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				repeatIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Sets the playlist repeat mode and updates the view.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		// The service gets the mode through its setter, the local list through its field, and
		// preferences under REPEAT_MODE.
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}
		this.updateRepeatIndicator(mode);

		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	private void setTotalTime(String totalTime) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(totalTime);
		}
	}

	private void setTrackTitle(String titleText) {
		// Save, in case it's updated before we're back in the foreground.
		this.statusText = titleText;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(titleText);
		}
	}

	private void setCurrentTime(String currentTime) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(currentTime);
		}
	}

	/**
	 * The pause button shows only when playing is true and the service is playing this list.
	 * Example: the service playing another playlist leaves this screen's play button visible.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean playPause = playing && this.isPlayingThisPlaylist();
		if (this.playButton == null) {
			this.playButton = (ImageButton)findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (playPause) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (playPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Looks the seek bar up again every call, because onStop nulls the cached one. The bar is
	 * enabled only when the service plays this list; it then takes the duration as its maximum and
	 * shows the position and total, with -1 shown as "0:00". Each call re-attaches the seek
	 * listener and, while playing, posts the progress timer. The title is refreshed only when its
	 * view reference is null, which playTrack forces.
	 */
	private void updateControls() {
		this.seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService != null && this.isPlayingThisPlaylist()) {
				this.seekBar.setEnabled(true);
				if (this.audioService.hasTrack()) {
					this.seekBar.setMax(this.audioService.getDuration());
					int position;
					if (this.trackTitleView == null) {
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}
					position = this.audioService.getPosition();
					if (position != -1) {
						this.seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					} else {
						this.seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = this.audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormat.format(duration));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						this.seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				this.seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Hands the given playlist to the audio service, keeping the current item
	 * of the service's playlist selected if it's in the new one.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (this.audioService != null && newPlaylist != null) {
			Playlist audioServiceCurrentPlaylist = this.audioService.getPlaylist();
			if (audioServiceCurrentPlaylist != null) {
				// When the service already holds this activity's instance, the index is assumed
				// correct; only the player state is copied.
				if (audioServiceCurrentPlaylist != this.playlist) {
					if (!audioServiceCurrentPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = audioServiceCurrentPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSameTrack(audioServiceCurrentPlaylist.getItem(index), this.audioService.getCurrentItem())) {
						// Map the current item to wherever it is in the new list.
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = this.audioService.getState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.playerType = 0;
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist.
	 *
	 * @param maxAge	// The maximum age in milliseconds of the saved playlist.
	 */
	private void loadPlaylist(long maxAge) {
		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. A maximum age of 0
		// comes from onCreate when track info is showing or pending.
		Intent intent = new Intent("com.velvibex.elvispresley.Audio201559.PlaylistManager.action.LOAD", null,
				this, Audio201559_PlaylistManager.class);
		intent.putExtra("com.velvibex.elvispresley.PlaylistManager.extra.FILENAME", "Audio201559_playlist.json");
		intent.putExtra("com.velvibex.elvispresley.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Expands the playlist.
	 */
	private void expandPlaylist() {
		// The expander placed in the manager's static holder carries only the id, load mode, saved
		// modes and class name; the track resource ids go in the intent. The manager is asked to
		// save afterwards, and the spinner runs until PLAYLIST_EXPANDED or an expansion error
		// arrives.
		Intent intent = new Intent("com.velvibex.elvispresley.Audio201559.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(), Audio201559_PlaylistManager.class);
		PlaylistExpander expander = new PlaylistExpander(this);
		expander.id = PLAYLIST_KEY;
		expander.loadMode = LoadMode.AUTOMATIC;
		expander.shuffleMode = this.getSavedShuffleMode();
		expander.repeatMode = this.getSavedRepeatMode();
		expander.className = this.getClass().getName();
		Audio201559_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.velvibex.elvispresley.PlaylistManager.extra.FILES_RES_ID", R.array.Audio201559_track_files);
		intent.putExtra("com.velvibex.elvispresley.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio201559_track_titles);
		intent.putExtra("com.velvibex.elvispresley.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio201559_track_descriptions);
		intent.putExtra("com.velvibex.elvispresley.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio201559_track_types);
		intent.putExtra("com.velvibex.elvispresley.PlaylistManager.extra.FILENAME", "Audio201559_playlist.json");
		intent.putExtra("com.velvibex.elvispresley.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Shows the current playlist in the list, restores the saved list position
	 * and starts pending playback.
	 */
	private void refreshList() {
		// Creates the adapter once and afterwards only swaps its playlist. It then scrolls to the
		// saved row, 0 if none. Autoplay starts track 0 only when the service is stopped, or
		// paused on another playlist.
		if (this.recyclerView != null) {
			if (this.recyclerView.getAdapter() == null) {
				this.recyclerView.setAdapter(new AudioListAdapter(this,
						this, this, this.playlist, R.layout.audio_list_row_audio201559));
			} else {
				AudioListAdapter audioListAdapter = (AudioListAdapter)this.recyclerView.getAdapter();
				if (audioListAdapter != null) {
					audioListAdapter.setPlaylist(this.playlist);
				}
			}
			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt(PREF_LIST_INDEX, 0);
				if (this.layoutManager != null) {
					this.layoutManager.scrollToPosition(index);
				}
			}

			// Autoplay if we need to.
			if (this.pendingAutoPlay && this.playlist != null && this.audioService != null) {
				boolean isCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrentPlaylist)) {
					this.playTrack(0);
				}
				pendingAutoPlay = false;
			}
		}
	}

	/**
	 * Gets a reference to preferences we store for this activity.
	 *
	 * @return null or a reference to the preferences.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.velvibex.elvispresley.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Gets the saved repeat mode, if any; otherwise, the repeat mode of the
	 * current playlist or audio service; otherwise, OFF.
	 */
	private RepeatMode getSavedRepeatMode() {
		// RepeatMode.valueOf never returns null, so the playlist and service fallbacks are reached
		// only when prefs is null; a stored name that is not a constant throws.
		SharedPreferences prefs = this.getPrefs();
		RepeatMode repeatMode = null;
		if (prefs != null) {
			String repeatModeStr = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			repeatMode = RepeatMode.valueOf(repeatModeStr);
		}
		if (repeatMode == null) {
			repeatMode = this.playlist != null?
					this.playlist.repeatMode :
						(this.audioService != null? this.audioService.getRepeatMode() : RepeatMode.OFF);
		}
		return repeatMode;
	}

	/**
	 * Gets the saved shuffle mode, if any; otherwise, the shuffle mode of the
	 * current playlist or audio service; otherwise, SEQUENTIAL.
	 */
	private ShuffleMode getSavedShuffleMode() {
		// Like getSavedRepeatMode, the fallbacks apply only when prefs is null, and an unknown
		// stored name throws.
		SharedPreferences prefs = this.getPrefs();
		ShuffleMode shuffleMode = null;
		if (prefs != null) {
			String shuffleModeStr = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			shuffleMode = ShuffleMode.valueOf(shuffleModeStr);
		}
		if (shuffleMode == null) {
			shuffleMode = this.playlist != null?
					this.playlist.shuffleMode :
					(this.audioService != null? this.audioService.getShuffleMode() : ShuffleMode.SEQUENTIAL);
		}
		return shuffleMode;
	}

	private boolean isNewHtml(String html) {
		// A null URI counts as not new, so no lookup starts for it.
		return html != null && !html.equals(this.lastBadHtml);
	}

	/**
	 * Checks whether the cached file for the URL exists.
	 */
	private boolean isFileCached(String url) {
		// A null or empty URL, or no bound cache service, counts as not cached.
		return this.cacheService != null && url != null && url.length() > 0 && new File(this.cacheService.getPath(url)).exists();
	}

	/**
	 * Starts playing a track.
	 *
	 * @param index	// The index in the playlist to play.
	 */
	private void playTrack(int index) {
		// The local index moves before the adapter is asked for the item. If the adapter has no
		// item there, or there is no service, nothing plays but the index stays moved. The play
		// intent is also used to bind when the service is not yet bound; otherwise the controls
		// redraw at once.
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}
		AudioListAdapter audioAdapter = (AudioListAdapter)this.recyclerView.getAdapter();
		AudioItem item = audioAdapter != null ? audioAdapter.getItem(index) : null;
		if (item != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 0;
			this.audioService.setContinuePlayback(false);
			Intent service = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			service.putExtra("com.velvibex.elvispresley.extra.TRACK_INDEX", index);
			startService(service);

			// Reset stored track title view so updateControls will show correct info.
			this.trackTitleView = null;

			if (!this.serviceBound) {
				this.serviceStarted = true;
				bindService(service, this.playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateControls();
			}
		}
	}

	/**
	 * Only the three RingtoneManager types used in this class have names; any other type throws.
	 */
	private String getSoundTypeName(int manageType) {
		String name;
		switch (manageType) {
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
			throw new IllegalArgumentException("Invalid type: " + manageType);
		}
		return name;
	}

	/**
	 * Asks the user for permission to write the system settings.
	 */
	private void requestWriteSettingsPermission(int requestCode, int soundType) {
		// The positive button opens the system write-settings screen for this package, whose
		// result returns to onActivityResult under REQUEST_WRITE_SETTINGS. Negative, other buttons
		// and cancel abandon the request.
		this.pendingRequestCode = requestCode;
		this.pendingSoundType = soundType;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case Dialog.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.velvibex.elvispresley"));
					startActivityForResult(intent, Audio201559.REQUEST_WRITE_SETTINGS);
					break;

				case Dialog.BUTTON_NEGATIVE:
					pendingRequestCode = -1;
					pendingSoundType = -1;
					break;

				default:
					pendingRequestCode = -1;
					pendingSoundType = -1;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingSoundType = -1;
			}
		};
		this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	/**
	 * Requests permission to write external storage, then sets the sound.
	 */
	private void requestSoundPermission(int requestCode, int soundType) {
		// Three outcomes: storage already granted sets the sound at once; a rationale first shows
		// a dialog whose OK requests the permission; otherwise the permission is requested
		// directly. The rationale dialog reads pendingRequestCode when clicked, so it must not be
		// cleared before then.
		this.pendingRequestCode = requestCode;
		this.pendingSoundType = soundType;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user, then request the permission again.
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case Dialog.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio201559.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingRequestCode);
							break;

						case Dialog.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingSoundType = -1;
							break;

						default:
							pendingRequestCode = -1;
							pendingSoundType = -1;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingSoundType = -1;
					}
				};
				this.showPermissionDialog(this.getString(R.string.file_save_permission_request), listener, cancelListener);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			switch (requestCode) {
			case Audio201559.RINGTONE_PERMISSION_REQUEST:
				this.setSound(soundType, RingtoneManager.TYPE_RINGTONE);
				break;

			case Audio201559.NOTIFICATION_SOUND_PERMISSION_REQUEST:
				this.setSound(soundType, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case Audio201559.ALARM_SOUND_PERMISSION_REQUEST:
				this.setSound(soundType, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}
			pendingRequestCode = -1;
			pendingSoundType = -1;
		}
	}

	/**
	 * Sets a sound from this audio item as the type indicated, if there's an
	 * external storage device.
	 */
	private void setSound(int index, int manageType) {
		// Checks run in order: mounted external storage, a playlist, a valid row, not a live
		// stream, and telephony for ringtones. Each failure shows its own toast. On success
		// SetRingtoneService gets the item, the playlist folder and the type, and reports back by
		// broadcast.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (this.playlist != null) {
				AudioItem item = this.playlist.isValidIndex(index)?
						this.playlist.getItem(index) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(manageType)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && manageType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.velvibex.elvispresley.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.velvibex.elvispresley.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("com.velvibex.elvispresley.SetRingtoneService.RINGTONE_TYPE", manageType);
						this.startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(manageType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Show a (auto-dismissing) toast message.
	 *
	 * @param message	// The toast message.
	 */
	private void showToast(String message) {
		// Null or empty messages are ignored.
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * Shows the permission information dialog with the OnClickListener.
	 *
	 * @param message	// The message for the dialog.
	 * @param listener	// The listener for the OK and cancel buttons.
	 * @param cancelListener	// The listener called when the dialog is cancelled.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		(new AlertDialog.Builder(this))
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}

	/**
	 * Saves the playlist.
	 */
	private void savePlaylist() {
		// The list goes through the manager's static holder; the intent names only the save file.
		Intent intent = new Intent("com.velvibex.elvispresley.Audio201559.PlaylistManager.action.SAVE", null,
				this, Audio201559_PlaylistManager.class);
		intent.putExtra("com.velvibex.elvispresley.PlaylistManager.extra.FILENAME", "Audio201559_playlist.json");
		Audio201559_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	/**
	 * Builds the "listening to" text for an audio item from its title, artist,
	 * album, year and, if shown, its URL.
	 *
	 * @param item	// The audio item.
	 *
	 * @return The text to share.
	 */
	private String getListeningText(AudioItem item) {
		// Example: title "T", artist "A", no album, year "Y" gives "T (A, Y)", with the URI
		// appended after a space for URL items. A missing title falls back to the URI, or an empty
		// string. The result is always wrapped in the listening_to format, so even an empty body
		// returns that format's own text.
		String listeningText;
		if (item != null) {
			listeningText = item.title;
			if (listeningText != null && listeningText.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					listeningText += " (";
					if (hasArtist) {
						listeningText += artist;
						if (hasAlbum) {
							listeningText += ", " + album;
						}
						if (hasYear) {
							listeningText += ", " + year;
						}
					} else if (hasAlbum) {
						listeningText += album;
						if (hasYear) {
							listeningText += ", " + year;
						}
					} else if (hasYear) {
						listeningText += year;
					}
					listeningText += ")";
				}
				if (item.isUrl()) {
					if (listeningText.length() > 0) {
						listeningText += " ";
					}
					listeningText += item.uri;
				}
			} else {
				String url = item.uri;
				listeningText = url != null && url.length() > 0 ? item.uri : "";
			}
		} else {
			listeningText = "";
		}
		return getString(R.string.listening_to, listeningText);
	}

	private boolean hasTelephony() {
		// Without a telephony manager the device is assumed to have telephony.
		TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		} else {
			return true;
		}
	}

	/**
	 * Start a "please wait" indicator on the ActionBar until {@link #stopRefreshAnimation} is called.
	 */
	private void startRefreshAnimation() {
		// Before the menu exists the start is only flagged, and onCreateOptionsMenu applies the
		// flag once the refresh item is available.
		if (this.refreshMenuItem != null) {
			this.refreshMenuItem.setActionView(R.layout.refresh_progress);
			this.progressStartPending = false;
		} else {
			progressStartPending = true;
		}
	}

	/**
	 * End the "please wait" indicator on the ActionBar.
	 */
	private void stopRefreshAnimation() {
		// Clearing the flag also cancels a start that was still waiting for the menu.
		if (this.refreshMenuItem != null) {
			this.refreshMenuItem.setActionView(null);
		}
		this.progressStartPending = false;
	}

	/**
	 * Save the current list position and playlist state.
	 */
	private void saveListPosition() {
		// Stores the first fully visible row, or 0 when none is fully visible, along with the
		// player state and current index.
		if (this.layoutManager != null) {
			// Index of the first completely visible list item.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}

			// Store the list index and player state for next time.
			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(PREF_LIST_INDEX, listIndex);
					if (this.playlist != null) {
						// playerState must be non-null here.
						editor.putString(PREF_PLAYER_STATE, this.playlist.playerState.name());
						editor.putInt(STATE_CURRENT_TRACK, this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Checks if the system has granted this app permission to write system
	 * settings; always true before Android M.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M? Settings.System.canWrite(this) : true;
	}

	/**
	 * Checks to see if we're playing this playlist.
	 *
	 * @return True if we're playing this playlist; otherwise, false.
	 */
	private boolean isPlayingThisPlaylist() {
		// False whenever the service or the playlist is missing.
		return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

}
