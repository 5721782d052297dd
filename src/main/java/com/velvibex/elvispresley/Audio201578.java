/*
 * Runs one playlist screen: it lists tracks, drives playback through a bound AudioService, and
 * offers per-track actions such as ringtone setting, sharing, track info and cache downloads. The
 * `playlist` field is the shared hub. onCreate builds it from resource arrays or asks
 * Audio201578_PlaylistManager to load or expand it, PlaylistManagerReceiver swaps in the result,
 * and onServiceConnected may replace it with the service's own instance. Commands reach the
 * service as intents built from its action strings. Service broadcasts update the seek bar, title
 * and buttons only while the service holds this same playlist. Shuffle and repeat modes live in a
 * private preferences file and are pushed onto both the local and the service playlist. onStart
 * binds and registers the receivers, and onStop undoes all of it and saves an expandable playlist.
 */
package com.velvibex.elvispresley;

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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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
import com.velvibex.elvispresley.Playlist.RepeatMode;
import com.velvibex.elvispresley.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Implements the adapters' row-click and row-context-menu callbacks, so every tap or long-press on
 * a row arrives here with that row's list index.
 */
public class Audio201578 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ItemContextListener
{
	/**
	 * One Toast is reused by showToast, so quick repeated mode changes replace the visible text
	 * instead of queueing a new toast each time.
	 */
	private Toast toast = null;
	
	/**
	 * Tint for the transport buttons and time and title text. This starting value survives only
	 * when applyColors gets COLOR_DEFAULT and no toolbar theme attribute resolves.
	 */
	private int controlColor = 0xDFFFFFFF;
	/**
	 * Set only from a non-default swatch in onToolbarSwatchReady, where it becomes the music
	 * controls background.
	 */
	private int toolbarColor;
	/**
	 * Tint for the shuffle and repeat indicators when their mode is off. applyColors derives it
	 * from controlColor, dimmed when a toolbar theme exists.
	 */
	private int indicatorColor = 0xDFFFFFFF;

	/**
	 * Set in onServiceConnected. With serviceBinding, it keeps onStart from binding twice and
	 * tells onStop whether unbindService is needed.
	 */
	private boolean serviceBound = false;
	/**
	 * Set whenever bindService is called and cleared only in onStop. This lets onStop unbind even
	 * if the connection callback never arrived.
	 */
	private boolean serviceBinding = false;
	/**
	 * Taken from the binder on connect and cleared in onDestroy. Almost every method null-checks
	 * it, because UI events can arrive before the service connects.
	 */
	private AudioService audioService;
	protected RecyclerView recyclerView;								// Our RecyclerView
	protected LinearLayoutManager layoutManager;						// Our LayoutManager
	/**
	 * Replaced as a whole object, never edited in place: built in onCreate, swapped for the
	 * service's instance on connect, and swapped for the manager's result on load or expand
	 * broadcasts.
	 */
	private Playlist playlist;											// Our playlist
	private AudioServiceReceiver audioServiceReceiver;					// Receives broadcasts from audio service
	private SetRingtoneReceiver setRingtoneReceiver;					// Receives broadcasts from the ringtone service
	private PlaylistManagerReceiver playlistManagerReceiver;			// Receives broadcasts from playlist manager
	private AudioCacheStore cacheStore;
	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;

	
	/**
	 * Connection to the audio service. If the service already holds a non-empty playlist that
	 * isSamePlaylist as ours, we adopt the service's instance so the list and the service share one
	 * current index and state. If the service has none, it gets ours. Either way, continue playback
	 * is turned off and the player type is set to the audio list's, so a later play starts from the
	 * track start.
	 */
	private ServiceConnection playlistServiceConnection = new ServiceConnection()	// Playlist service callback
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The binder is expected to be a ServiceBinder whose serviceRef points at an
			// AudioService; any other binder would make these casts throw.
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioService = (AudioService) serviceBinder.serviceRef.get();
			serviceBound = true;

			// Runs before any playlist swap below, so the seek bar is enabled here only if our
			// playlist already matches the service's.
			updateSeekBar();

			// Matches what AudioServiceReceiver does for a Paused broadcast: the current time
			// starts blinking.
			if (audioService.getState() == PlaybackState.Paused)
			{
				if (blinkRunner != null)
					blinkRunner.start();
			}

			// playlist is still null while the manager is loading. In that case nothing is handed
			// to the service here, and the PLAYLIST_LOADED handler later does it through
			// syncServicePlaylist.
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// A non-empty service playlist that is a different playlist is left alone, and
					// this screen keeps its own instance.
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.playerType = 0;
						audioService.setContinuePlayback(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setContinuePlayback(false);
				}
				
				// Starts the first track only once a service exists. Clearing the flag keeps it
				// from firing again on a later reconnect.
				if (pendingRefresh)
				{
					playTrack(0);
					pendingRefresh = false;
				}						
			}
			
			// Indicators are redrawn from the stored preferences, not from whichever playlist was
			// just adopted.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());			
		}
	
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared. audioService keeps pointing at the old object until
			// onDestroy.
			serviceBound = false;
		}
	};
	
	int trackInfoScrollY;
	String trackInfoTitle;					// What we'll display in the track information dialog
	String trackInfoAlbum;					// Same, album
	String trackInfoArtist;					// Same, artist
	String trackInfoYear;					// Same, year of release
	String trackInfoShoutcast;				// Same, Shoutcast information, if applicable
	String trackInfoDescription;			// Same, description
	
	AudioItem gettingTrackInfoItem;			// The item we're currently getting track info on, if any
	TrackInfoTask trackInfoTask;

	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	
	volatile String lastBadHtml;
	
	boolean showingTrackInfo;
	private boolean retainingInstance;
	private MenuItem refreshMenuItem;
	
	private boolean playlistIsExpandable;

	private int appNameIndex = -1;
	private int pendingPermissionRequestCode = -1;
	private int pendingPermissionExtra = -1;


	@Override
	public void onItemClick(int listIndex)
	{
		// A negative index, which the adapter may pass for a row with no position, is ignored.
		if (listIndex >= 0)
		{
			playTrack(listIndex);
		}
	}
	
	/**
	 * The menu group id picks the action, and the item id carries the row's list index.
	 * onContextItemSelected decodes both.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int listIndex)
	{
		// Invalid indexes get no menu at all. A valid index with a null item still gets the
		// ringtone and share entries, but no Track info.
		if (playlist != null && playlist.isValidIndex(listIndex))
		{
			AudioItem trackItem = playlist.getItem(listIndex);
			if (trackItem != null)
			{
				menu.setHeaderTitle(trackItem.title);
				menu.add(MENU_TRACK_INFO, listIndex, 0, R.string.audio_context_menu_track_info);				
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			// The ringtone entry is offered only when hasTelephony reports a phone radio.
			if (ringtoneMenuEnabled)
			{
				if (hasTelephony())
					menu.add(MENU_SET_RINGTONE, listIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled)
				menu.add(MENU_SET_NOTIFICATION, listIndex, 0, R.string.audio_context_menu_notification_sound);
			if (alarmMenuEnabled)
				menu.add(MENU_SET_ALARM, listIndex, 0, R.string.audio_context_menu_alarm_sound);
			if (shareMenuEnabled)
				menu.add(MENU_SHARE, listIndex, 0, R.string.audio_context_menu_share);
		}
	}
	
	
	/**
	 * While this is not connected, audioCacheService stays null, and the cache actions in
	 * onContextItemSelected send intents to AudioCacheService instead of calling it.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()	// Callback for cache service
	{
		@Override
		public void onServiceConnected(ComponentName arg0, IBinder binder)
		{
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
			cacheServiceBound = true;
			
			// Right after binding, the service is asked for this screen's cache file, CACHE_NAME.
			audioCacheService.requestCache(CACHE_NAME);
		}

		// Clearing both fields makes later code fall back to the intent paths.
		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheServiceBound = false;
			cacheStore = null;
		}
	};
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio201578_activity_title);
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
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * The static parentChecker decides whether the parent screen named "material" can be reached.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50 is the request code that requestSettingsPermission uses when it opens the system
		// write-settings screen. The result code is ignored, and canWriteSettings gives the real
		// answer.
		if (requestCode == 50)	// One of our permission requests. Set up to try again, if we can. 
		{
			if (canWriteSettings())
			{
				// If access was granted and a ringtone request is still pending, the flow
				// continues into the storage-permission step with the same type and list index.
				if (pendingPermissionRequestCode != -1 && pendingPermissionExtra != -1)
					requestStoragePermission(pendingPermissionRequestCode, pendingPermissionExtra);
			}
			else
			{
				pendingPermissionRequestCode = -1;
				pendingPermissionExtra = -1;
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
		if (v == null)
			return;
			
		int id = v.getId();
		
		// The play button hands our playlist to the service before the play intent, so TRACK_INDEX
		// refers to this list. It plays the current index, or 0 when there is no playlist.
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;
				
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackNum = 0;
				if (playlist != null)
					trackNum = playlist.getCurrentIndex();
				intent.putExtra("com.velvibex.elvispresley.extra.TRACK_INDEX", trackNum);
				intent.putExtra("com.velvibex.elvispresley.extra.PLAYER_TYPE", 0);
				startService(intent);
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
			// If the service is playing this list, it moves to the previous track itself.
			// Otherwise only our current index moves and the rows are redrawn, and no playback
			// starts.
			if (isPlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			// Same split as prev, using a MANUAL advance on the local playlist.
			if (isPlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Shuffle toggles between two states, and each change shows a toast.
			if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
			// naming the new mode.
			RepeatMode repeatMode = getRepeatMode();
			
			switch (repeatMode)
			{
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

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the list index that onCreateItemContextMenu put into menu.add, and the
		// group id selects the case below.
		int listIndex = item.getItemId();

		// An id of -1 did not come from our row menu, so it goes to super.
		if (listIndex != -1)
		{
			switch (item.getGroupId())
			{
				case MENU_SET_RINGTONE:
					if (ringtoneMenuEnabled)
					{
						// Setting a system sound needs write-settings access first. If that is
						// already allowed, the flow goes straight to the storage permission;
						// otherwise it asks for settings access. Both paths record the type and
						// index as pending.
						if (canWriteSettings())
							requestStoragePermission(PERMISSION_RINGTONE, listIndex);
						else
							requestSettingsPermission(PERMISSION_RINGTONE, listIndex);
					}
					break;
				case MENU_SET_NOTIFICATION:
					if (notificationMenuEnabled)
					{
						if (canWriteSettings())
							requestStoragePermission(PERMISSION_NOTIFICATION, listIndex);
						else
							requestSettingsPermission(PERMISSION_NOTIFICATION, listIndex);
					}
					break;
				case MENU_SET_ALARM:
					if (alarmMenuEnabled)
					{
						if (canWriteSettings())
							requestStoragePermission(PERMISSION_ALARM, listIndex);
						else
							requestSettingsPermission(PERMISSION_ALARM, listIndex);
					}
					break;
				case MENU_SHARE:
					if (shareMenuEnabled)
					{
						Intent sendIntent = null;
						
						if (playlist != null)
						{
							AudioItem trackItem = playlist.getItem(listIndex);
							if (trackItem != null)
							{
								// Shares the same text format the options-menu share uses for the
								// playlist's current item.
								String nowPlaying = buildNowPlayingText(trackItem);
								if (nowPlaying.length() == 0)
									nowPlaying = getString(R.string.listening_to, AppName.get(this, appNameIndex));
								
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
							}
							else
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						
						if (sendIntent != null)
							startActivity(sendIntent);
					}
					break;
				// Only stores the item and opens the progress dialog. The lookup itself starts in
				// onPrepareDialog when that dialog is prepared.
				case MENU_TRACK_INFO:
					if (playlist != null)
					{
						AudioItem trackItem = playlist.getItem(listIndex);
						if (trackItem != null)
						{
							gettingTrackInfoItem = trackItem;
							showDialog(DIALOG_PROGRESS);
						}
					}
					break;
				// Live streams and non-cacheable items are skipped. A bound cache service is
				// called directly; otherwise a DOWNLOAD intent carries the same autoplay choice,
				// true here.
				case MENU_CACHE_TRACK_PLAY:
					if (playlist != null)
					{
						AudioItem cacheTrackItem = playlist.getItem(listIndex);
						if (cacheTrackItem != null && cacheTrackItem.isCacheable() && !cacheTrackItem.type.isLiveStream())
						{
							if (audioCacheService != null)
								audioCacheService.download(cacheTrackItem.uri, false, true);
							else
							{
								Intent downloadIntent = new Intent("com.velvibex.elvispresley.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.velvibex.elvispresley.extra.FROM_URI", cacheTrackItem.uri);
								downloadIntent.putExtra("com.velvibex.elvispresley.extra.AUTOPLAY", true);
								startService(downloadIntent);
							}
						}
					}
					break;
				// Same as the case above, but both paths pass false, so the track is only
				// downloaded.
				case MENU_CACHE_TRACK:
					if (playlist != null)
					{
						AudioItem cacheTrackItem = playlist.getItem(listIndex);
						if (cacheTrackItem != null && cacheTrackItem.isCacheable())
						{
							if (!cacheTrackItem.type.isLiveStream())
							{
								if (audioCacheService != null)
									audioCacheService.download(cacheTrackItem.uri, false, false);
								else
								{
									Intent downloadIntent = new Intent("com.velvibex.elvispresley.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.velvibex.elvispresley.extra.FROM_URI", cacheTrackItem.uri);
									downloadIntent.putExtra("com.velvibex.elvispresley.extra.AUTOPLAY", false);
									startService(downloadIntent);
								}
							}
						}
					}
					break;
				// Cancel works only with a bound cache service; there is no intent fallback.
				case MENU_CACHE_TRACK_CANCEL:
					if (playlist != null && audioCacheService != null)
					{
						AudioItem cacheTrackItem = playlist.getItem(listIndex);
						if (cacheTrackItem != null)
							audioCacheService.cancelDownload(cacheTrackItem.uri);
					}
					break;
				// Both start-position entries run the same playTrack call, which turns continue
				// playback off in the service.
				case MENU_BEGIN_AT_BEGINNING:
					playTrack(listIndex);
					break;
				case MENU_BEGIN_AT_LAST_POSITION:
					playTrack(listIndex);
					break;
				// Pause and stop act only when the service holds this same playlist and the row is
				// its current track. Otherwise nothing happens, yet the case still returns true.
				case MENU_PAUSE:
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex))
					{
						audioService.playerType = 0;
						audioService.setContinuePlayback(false);
						
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case MENU_STOP:
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex))
					{
						audioService.playerType = 0;
						audioService.setContinuePlayback(false);
						
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				// For the service's current track, this seeks to 0 and zeroes the cached progress.
				// For any other row, it zeroes only the cached progress, and only if the cache
				// service is bound. A null audioService skips both.
				case MENU_CLEAR_LAST_POSITION:
					{
						boolean changed = false;
						
						if (audioService != null && playlist != null)
						{
							if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex))
							{
								audioService.playerType = 0;
								audioService.setContinuePlayback(false);
								
								audioService.seekTo(0);
								
								if (audioCacheService != null)
									audioCacheService.setProgress(playlist.getUri(listIndex), 0);
								
								changed = true;
							}
							else
							{
								if (audioCacheService != null)
								{
									audioCacheService.setProgress(playlist.getUri(listIndex), 0);
									changed = true;
								}
							}
						}

						// Rows are redrawn only when a position was actually reset, so the shown
						// progress matches the cache.
						if (changed)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
						
					}
					
					break;
				// Deletes the cached file directly when bound, or through a DELETE intent to
				// AudioCacheService.
				case MENU_CACHE_TRACK_DELETE:
					if (playlist != null)
					{
						AudioItem cacheTrackItem = playlist.getItem(listIndex);
						if (cacheTrackItem != null)
						{
							if (audioCacheService != null)
								audioCacheService.delete(cacheTrackItem.uri);
							else
							{
								Intent deleteIntent = new Intent("com.velvibex.elvispresley.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.velvibex.elvispresley.extra.FROM_URI", cacheTrackItem.uri);
								startService(deleteIntent);
							}							
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			
			// Every recognised group counts as handled, even when its guard skipped the action.
			return true;
		}
		else
			return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Audio201578_activity_title);
		
		// The controls stub is given the music_controls layout before inflating. NO_ID keeps the
		// inflated root's own id instead of replacing it.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			View inflatedView = viewStub.inflate();
			if (inflatedView == null)
				viewStub.setVisibility(View.GONE);
		}

		// The button fields may already be set, so lookups run only when they are null.
		// updatePlayPauseButtons later switches their visibility.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		
		if (playButton != null)
			playButton.setOnClickListener(this);
		
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);
		
		// The list view and layout manager are created here, before refreshList or any playlist
		// broadcast needs them.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// Computed once per instance, and used later as the fallback app name for share text.
		if (appNameIndex == -1)
			appNameIndex = AppName.getIndex(this);
		
		boolean restoringTrackInfo = false;
		
		// Restores the track-info state. restoringTrackInfo is true when a lookup was in flight or
		// its dialog was open, and that forces a fresh playlist load below.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			restoringTrackInfo = gettingTrackInfoItem != null || showingTrackInfo;
				
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			// The saved status line is shown again at once, so the title does not flash empty
			// after rotation.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		pendingRefresh = false;
		// If the manager is idle: an expandable playlist is loaded from the saved JSON with a max
		// age of 0 while track info is being restored, or else 86400000 ms (24 hours). A fixed
		// playlist is built right away from the resource arrays.
		if (!Audio201578_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio201578_track_types, R.array.Audio201578_track_files);
			if (playlistIsExpandable)
			{
				needRefreshAction = true;
				startPlaylistLoad((showingTrackInfo || restoringTrackInfo) ? 0 : 86400000l);
			}
			else
			{
				// The fixed playlist gets the same id and class name as expandPlaylist uses, so
				// isSamePlaylist can match it against the service's copy.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.id = "Audio201578/playlist_673684_580972_201578";
				Playlist.PlaylistExpander trackExpander = playlistExpander.addTracks(this, R.array.Audio201578_track_files,
						R.array.Audio201578_track_titles, R.array.Audio201578_track_descriptions, R.array.Audio201578_track_types);
				trackExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				trackExpander.shuffleMode = getShuffleMode();
				trackExpander.repeatMode = getRepeatMode();
				trackExpander.className = getClass().getName();
				playlist = trackExpander.build();
				
				refreshList();
			}
		}
		else
		{
			// The manager is busy, so its broadcast will deliver the playlist. On a first launch
			// the refresh action is decided here; after rotation it was restored above.
			if (savedInstanceState == null)
			{
				playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio201578_track_types, R.array.Audio201578_track_files);
				needRefreshAction = playlistIsExpandable;
			}
				
			// An expansion in progress shows the refresh spinner, or defers it until the menu
			// exists.
			if (Audio201578_PlaylistManager.isExpanding(this))
				showRefreshItem();
		}
		
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		findViewById(R.id.contentAdLayout);
		AdManager.initialize();
		
		// Records the display rotation in displayRotation.
		determineRotation();
		
		// Starts with theme colors. onToolbarSwatchReady may repaint later.
		applyColors(COLOR_DEFAULT);
	}

	private void determineRotation()
	{
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		if (display != null)
			displayRotation = display.getRotation();
	}
	
	/**
	 * Uses the managed-dialog API: onCreateDialog runs once per id, onPrepareDialog runs on every
	 * show, and removeDialog discards the dialog so the next showDialog builds and prepares it
	 * again.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				{
					// The inflated view is kept, because bindTrackInfo fills it and
					// onSaveInstanceState reads its scroll position.
					trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

					dialog = new AlertDialog.Builder(this).
							setTitle(R.string.track_info_dialog_title).
							setView(trackInfoView).
							setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(android.content.DialogInterface dialog, int which)
								{
									// OK and cancel both clear the flag, so a later restore does
									// not reopen the dialog.
									showingTrackInfo = false;
								}
							}).
							setOnCancelListener(new android.content.DialogInterface.OnCancelListener()
							{
								@Override
								public void onCancel(android.content.DialogInterface dialog)
								{
									showingTrackInfo = false;
								}
							}).
							create();
				}
				
				break;
			// An indeterminate spinner while a lookup runs.
			case DIALOG_PROGRESS:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(android.content.DialogInterface arg0)
					{
						// Cancelling interrupts the running lookup and removes the dialog, so the
						// next request builds a fresh one. Without a task, cancel leaves the state
						// untouched.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							removeDialog(DIALOG_PROGRESS);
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
		
		// Share is either pinned as an action icon or removed entirely.
		if (shareOptionEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
			menu.removeItem(R.id.share);
			
		// The refresh item stays only for expandable playlists. If showRefreshItem was called
		// before the menu existed, startProgressWhenReady is set and the spinner appears now.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			
			if (startProgressWhenReady)
				showRefreshItem();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// Stops any track-info lookup so its callbacks do not touch a destroyed screen.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		gettingTrackInfoItem = null;
		// Dropping the service reference makes the many null checks skip service calls from now
		// on.
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		boolean returnVal = false;
		
		switch (itemId)
		{
// Options menu handlers
			case R.id.share:
				{
					String nowPlaying = "";
					
					// While the service has a track, the share text comes from its now-playing
					// text, unless that text is the no_track placeholder. A URL item adds a space
					// and its uri, so title "Song" gives the listening_to text for "Song" followed
					// by " " and the uri.
					if (audioService != null && audioService.hasTrack())
					{
						// Get the current track
						String trackTitle = audioService.getNowPlayingText();
						if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
							nowPlaying = getString(R.string.listening_to, trackTitle);
						
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							if (currentItem.isUrl())
							{
								if (nowPlaying.length() > 0)
									nowPlaying += " ";
								nowPlaying += currentItem.uri;
							}
						}
					}
					else
					{
						// With no service track, the playlist's current item is used, but only
						// when a current index is set.
						if (playlist != null)
						{
							if (playlist.getCurrentIndex() != -1)
								nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
						}
					}
					
					// Anything still empty falls back to the listening_to text with the app name.
					if (nowPlaying.length() == 0)
						nowPlaying = getString(R.string.listening_to, AppName.get(this, appNameIndex));
					
					Intent sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
					startActivity(sendIntent);

					returnVal = true;
				}
				
				break;
			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
					
				returnVal = true;
				
				break;
			case R.id.refresh:
				// The list position and state are saved first, because the expanded playlist
				// replaces the adapter's data and refreshList scrolls back to the saved row.
				savePlaybackState();
				expandPlaylist();

				returnVal = true;
				break;
// Player mode handler
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
					returnVal = true;
				}
				
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					returnVal = true;
				}
				
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					returnVal = true;
				}
				
				break;
			// Always answers with the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				
				returnVal = true;
				break;
			default:
				break;
		}
		
		// super runs only for items not handled above.
		return returnVal || super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Saves the scroll row, player state and current index on every pause, so refreshList can
		// scroll back after a reload.
		savePlaybackState();
		
		retainingInstance = false;
	}
	
	/**
	 * Shows the track info fields in the info dialog's views.
	 */
	private void bindTrackInfo()
	{
		// Does nothing unless the dialog is meant to be showing and its view has been inflated.
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				TextView trackInfoTitleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (trackInfoTitleView != null)
				{
					// An empty or missing title is replaced by the track_has_no_title text.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						trackInfoTitleView.setText(trackInfoTitle);
					else
						trackInfoTitleView.setText(getString(R.string.track_has_no_title));
				}

				// Each optional field has a heading, a divider line and a text view. All three are
				// shown together when the value is non-empty and hidden together otherwise. Album,
				// year, stream and description below follow the same rule.
				View artistText = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistText != null)
						artistText.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistTextView != null)
					{
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistText != null)
						artistText.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistTextView != null)
						artistTextView.setVisibility(View.GONE);
				}

				View albumText = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumText != null)
						albumText.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumTextView != null)
					{
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumText != null)
						albumText.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumTextView != null)
						albumTextView.setVisibility(View.GONE);
				}
				
				View yearText = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);	
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearText != null)
						yearText.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearTextView != null)
					{
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearText != null)
						yearText.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearTextView != null)
						yearTextView.setVisibility(View.GONE);
				}
				
				View shoutcastText = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastTextView != null)
					{
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastTextView != null)
						shoutcastTextView.setVisibility(View.GONE);
				}
				
				View descriptionText = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionText != null)
						descriptionText.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionTextView != null)
					{
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						
						// The saved scroll offset is applied through post, so it runs after the
						// dialog has laid out its content; scrolling before layout has no effect.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							Runnable runnable = new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							};
							
							scrollView.post(runnable);
						}
					}
				}
				else
				{
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionTextView != null)
						descriptionTextView.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		if (id == DIALOG_TRACK_INFO)	
			bindTrackInfo();
		else if (id == DIALOG_PROGRESS)
		{
			// Copied into a final local so the callbacks below use this item even if the field is
			// cleared meanwhile.
			final AudioItem trackItem = gettingTrackInfoItem;
			if (trackItem != null)
			{
				// The error toast closes the waiting dialog when a lookup fails.
				final Runnable failure = new Runnable()
				{
					@Override
					public final void run() {
						removeDialog(DIALOG_PROGRESS);
						Toast.makeText(Audio201578.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
					}
				};
				// Live streams use a MetadataTask lookup on the uri. If hasNewHtml rejects the
				// uri, the dialog is shown right away with an empty result, so it holds only the
				// title and description.
				if (trackItem.type.isLiveStream())		// Handle Shoutcast
				{
					if (hasNewHtml(trackItem.uri))
					{
						gettingTrackInfoItem = trackItem;
						// A successful lookup goes to showTrackInfo, which posts the dialog update
						// to the handler.
						MetadataTask.LookupListener listener = new MetadataTask.LookupListener()
						{
							@Override
							public final void onResult(LookupResult lookupResult) {
								
								showTrackInfo(trackItem, lookupResult);
							}
							
							@Override
							public final void onError(String reason, int reasonCode) {
								
								// Only codes -3 and -1 keep the reason text; every failure shows the error toast.
								switch (reasonCode) {
									case -3:
									case -1:
										lastBadHtml = reason;
										break;
									default:
										break;
								}
								failure.run();
							}
						};
						
						// Kept in trackInfoTask so cancelling the progress dialog or onDestroy can
						// stop it.
						MetadataTask metadataTask = new MetadataTask(listener);
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[] { trackItem.uri });
					}
					else
						showTrackInfo(trackItem, LookupResult.empty());
				}
				else
				{
					// Other tracks read their tags through a TrackInfoListener shared by the asset
					// and HTTP paths.
					gettingTrackInfoItem = trackItem;
					TrackInfoListener listener = new TrackInfoListener()
					{
						@Override
						public final void onTrackInfo(final TrackInfo ti) {
							
							// Clears the in-flight state first, so a rotation from here on does
							// not restart the lookup.
							removeDialog(DIALOG_PROGRESS);
							gettingTrackInfoItem = null;
							trackInfoTask = null;
							
							trackInfoTitle = trackItem.title;
							
							// A null result still shows the dialog, with empty artist, album and
							// year, so those sections are hidden.
							if (null != ti) {
								trackInfoArtist = ti.artist;
								trackInfoAlbum = ti.album;
								trackInfoYear = ti.year;
							} else {
								trackInfoArtist = "";
								trackInfoAlbum = "";
								trackInfoYear = "";
							}
							
							trackInfoShoutcast = "";
							trackInfoDescription = trackItem.description;
							
							// showingTrackInfo is set only after this call, so this bind changes
							// the view only if the flag was already true. The showDialog call
							// below binds again through onPrepareDialog.
							bindTrackInfo();
							
							showingTrackInfo = true;
							trackInfoScrollY = 0;
							showDialog(DIALOG_TRACK_INFO);
						}
					};
					
					// Asset tracks are opened through the AssetManager, and the descriptor is
					// handed to an AssetInfoTask.
					if (trackItem.isAsset())
					{
						AssetInfoTask assetInfoTask = new AssetInfoTask(listener, failure);
						trackInfoTask = assetInfoTask;
						
						try
						{
							String trackUri = trackItem.uri;
							String audioFolder = playlist != null ? playlist.folder : null;
							
							String trackFilename;
							// Assets sit under playlist.folder when one is set. For example,
							// folder "audio" and uri "a.mp3" open "audio/a.mp3". A list still
							// loading after the screen was recreated has no folder yet.
							if (audioFolder != null && !"".equals(audioFolder))
								trackFilename = audioFolder + "/" + trackUri;
							else
								trackFilename = trackUri;
							
							// openFd throws IOException for a missing asset and for one stored
							// compressed in the package.
							assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(trackFilename) });
						}
						catch (IOException e)
						{
							// On failure the dialog still opens, with the title and description
							// only. The update is posted so it runs after this prepare call
							// returns.
							e.printStackTrace();
							
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							if (handler != null)
							{
								Runnable runnable = new Runnable()
								{
									@Override
									public final void run() {
										removeDialog(DIALOG_PROGRESS);
										trackInfoScrollY = 0;
										
										trackInfoTitle = trackItem.title;
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoDescription = trackItem.description;
										
										bindTrackInfo();

										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								};
								
								handler.post(runnable);
							}
						}
					}
					else
					{
						// Any other track is read by an HttpMetadataTask on its uri, with the same
						// listener and failure runnable.
						HttpMetadataTask httpMetadataTask = new HttpMetadataTask(listener, failure);
						trackInfoTask = httpMetadataTask;
						httpMetadataTask.execute(new String[] { trackItem.uri });
					}
				}
			}
			else
			{
				// A progress dialog with no item, for example one restored after its lookup state
				// was lost, is removed. The removal is posted so it runs after this prepare call
				// returns.
				if (handler != null)
				{
					Runnable runnable = new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(DIALOG_PROGRESS);
						}
					};
					
					handler.post(runnable);
				}
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null)
		{
			SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
			if (shuffleMenu != null)
			{
				// Each time the menu opens, the shuffle submenu checks the entry that matches the
				// stored mode.
				MenuItem playerModeMenuItem = shuffleMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				
				if (playerModeMenuItem != null)
					playerModeMenuItem.setChecked(true);
			}
		}
		
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null)
		{
			SubMenu repeatMenu = repeatMenuItem.getSubMenu();
			if (repeatMenu != null)
			{
				// An unknown repeat mode checks the "off" entry.
				RepeatMode repeatMode = getRepeatMode();
				int id;
				
				switch (repeatMode)
				{
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						id = R.id.repeat_mode_off;
						break;
				}
				
				MenuItem repeatModeMenuItem = repeatMenu.findItem(id);
				if (repeatModeMenuItem != null)
					repeatModeMenuItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// The request code is the PERMISSION_ value that requestStoragePermission passed, and it
		// maps to a RINGTONE_TYPE_ value. Alarm maps 3 to 4. The list index comes from
		// pendingPermissionExtra.
		switch (requestCode)
		{
			case PERMISSION_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					startSetRingtoneService(pendingPermissionExtra, RINGTONE_TYPE_RINGTONE);
				break;
			case PERMISSION_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					startSetRingtoneService(pendingPermissionExtra, RINGTONE_TYPE_NOTIFICATION);
				break;
			case PERMISSION_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					startSetRingtoneService(pendingPermissionExtra, RINGTONE_TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		
		// Pending state is cleared after every result, whether granted, denied or of an unknown
		// code.
		pendingPermissionRequestCode = -1;
		pendingPermissionExtra = -1;
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// Only expandable playlists refresh on return. An EXPANDED status expands again, SAVED
		// reloads with the 86400000 ms max age, and any other status does nothing.
		if (playlistIsExpandable)
		{
			AdManager.refresh();
			
			PlaylistStatus status = Audio201578_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				startPlaylistLoad(86400000l);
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
		// The flag marks a configuration change; onPause clears it again.
		retainingInstance = true;
	    return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		
		// The keys here must match the reads in onCreate, including the "LastBad7Html" spelling.
		if (gettingTrackInfoItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is captured only while it is showing. Otherwise the key is
		// left out, and onCreate reads the default 0.
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}			
		}
			
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
				
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		
		savedInstanceState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();

		// Read before binding, on every start.
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);
		// Binds at most once across repeated starts. BIND_AUTO_CREATE creates the service if it is
		// not running.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			// The START action and player-type extra go with the bind intent, and playTrack
			// rebinds with its own play intent instead.
			Intent intent = new Intent("com.velvibex.elvispresley.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.velvibex.elvispresley.extra.PLAYER_TYPE", 0);
			bindService(intent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is registered only when its field is null. onStop unregisters it and nulls
		// the field, so every start gets exactly one registration.
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.velvibex.elvispresley.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.velvibex.elvispresley.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.velvibex.elvispresley.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.velvibex.elvispresley.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.velvibex.elvispresley.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.velvibex.elvispresley.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.velvibex.elvispresley.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, intentFilter);
		}
				
		// Receives the results of the load, save and expand intents sent to
		// Audio201578_PlaylistManager.
		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.velvibex.elvispresley.Audio201578.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.velvibex.elvispresley.Audio201578.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.velvibex.elvispresley.Audio201578.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.velvibex.elvispresley.Audio201578.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.velvibex.elvispresley.Audio201578.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, intentFilter);
		}
		
		// Brings the seek bar in line with whatever the service has been doing while the screen
		// was stopped.
		updateSeekBar();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding.
		if (playlistIsExpandable && !Audio201578_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		
		// statusTask is cancelled and dropped, so its onPostExecute does nothing.
		if (statusTask != null)
		{
			statusTask.cancel(true);
			statusTask = null;
		}
		
		// Unbinds even if only the bind request had been made.
		if (serviceBound || serviceBinding)
		{
			unbindService(playlistServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		
		// Receivers are unregistered and nulled so onStart can register fresh ones.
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

		// Cached views are dropped so they are looked up again. updateSeekBar relies on a null
		// trackTitleView to reload the title.
		trackTitleView = null;
		seekBar = null;
		
		// Stops the spinner and clears startProgressWhenReady.
		hideRefreshItem();
	}
	
	/**
	 * A swatch color of COLOR_DEFAULT leaves the controls background unchanged. A text color of
	 * COLOR_DEFAULT makes applyColors take the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textSwatchColor)
	{
		if (swatchColor != COLOR_DEFAULT)
		{
			toolbarColor = swatchColor;
			// The music controls view is found by R.id.music_controls and expected to be a
			// LinearLayout.
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
		}
		
		applyColors(textSwatchColor);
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
	
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			// Every broadcast is ignored unless the service holds this same playlist, so another
			// screen's playback never changes these controls.
			if (!isPlayingThisPlaylist())
				return;

			if ("com.velvibex.elvispresley.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.velvibex.elvispresley.extra.STATE");
				
				// PlaybackState.valueOf throws if the extra is missing or is not a constant name.
				PlaybackState state = PlaybackState.valueOf(stateString);
				
				switch (state)
				{
					// Paused shows the play button and starts blinking the elapsed time.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkRunner != null)
							blinkRunner.start();
						break;
					// Playing rereads duration and position and restarts the one-second progress
					// loop. The blinking stops with the time left visible.
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						if (blinkRunner != null && currentTimeView != null)
						{
							blinkRunner.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					// Preparing shows the new title and resets the progress to 0:00 before
					// playback begins.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						if (blinkRunner != null && currentTimeView != null)
						{
							blinkRunner.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					// Stopped resets the progress. The seek bar is looked up again because onStop
					// nulls it.
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkRunner != null && currentTimeView != null)
						{
							blinkRunner.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// The title is blanked on stop unless it already shows the no_track text.
						if (statusText != null)
						{
							if (!statusText.equals(getString(R.string.no_track)))
								setTrackTitle("");
						}
						
						break;
					default:
						break;
				}
				
				// Every state change redraws the rows, so per-row play state stays current.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.velvibex.elvispresley.broadcast.POSITION_CHANGED".equals(action))
			{
				// Only updates an existing seek bar. The position is used both as the bar value
				// and as the time text.
				if (seekBar != null)
				{
					int seekPos = intent.getIntExtra("com.velvibex.elvispresley.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormat.format(seekPos));
				}
			}
			else if ("com.velvibex.elvispresley.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// An empty now-playing text becomes no_track. A real text that arrives while the
				// service is stopped is blanked, unless the title already shows no_track.
				String nowPlayingText = intent.getStringExtra("com.velvibex.elvispresley.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.no_track);
				else
				{
					if (audioService != null && audioService.getState() == PlaybackState.Stopped)
					{
						if (statusText != null)
						{
							if (!statusText.equals(getString(R.string.no_track)))
								nowPlayingText = "";
						}
					}
				}
				
				setTrackTitle(nowPlayingText);
			}
			else if ("com.velvibex.elvispresley.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.velvibex.elvispresley.broadcast.ERROR".equals(action))
			{
				// Errors replace the title line; a missing message is ignored.
				String errorMessage = intent.getStringExtra("com.velvibex.elvispresley.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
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
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.velvibex.elvispresley.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.velvibex.elvispresley.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}
	
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.velvibex.elvispresley.Audio201578.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist swap. A service with no playlist counts as playing
				// this one, so it adopts the loaded list below.
				boolean playingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				
				// The stored modes are applied to the loaded playlist, so the saved file cannot
				// override the user's current choice.
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				// The manager passes the playlist through its static current-playlist slot, not
				// through the intent.
				Playlist loadedPlaylist = Audio201578_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					// Runs after playlist is set to the loaded object, so syncServicePlaylist
					// compares the service's playlist with it.
					syncServicePlaylist(playlist);
						
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded list is written back so its modes and state are stored.
					savePlaylist();
					
					// Hands the new instance to the service again even though syncServicePlaylist
					// may have done so already. This sets the service's player type to 0.
					if (playingThisPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
					
					// The seek bar and blinking are restored after the swap, because the service
					// may already be paused on this list.
					updateSeekBar();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused)
					{
						if (blinkRunner != null)
							blinkRunner.start();
					}
				}
			}
			else if ("com.velvibex.elvispresley.Audio201578.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// With no saved playlist, a fresh expansion from the resource arrays follows.
				expandPlaylist();
			}
			else if ("com.velvibex.elvispresley.Audio201578.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same swap as PLAYLIST_LOADED, but without saving, since expandPlaylist asked the
				// manager to save after expanding.
				boolean playingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio201578_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);
						
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					
					if (playingThisPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}
				
				// The spinner is hidden even when the manager returned no playlist.
				hideRefreshItem();
			}
			else if ("com.velvibex.elvispresley.Audio201578.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.velvibex.elvispresley.Audio201578.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only ERROR_EXPANDING stops the spinner. PlaylistStatus.valueOf throws on an
				// unknown status string.
				String statusString = intent.getStringExtra("com.velvibex.elvispresley.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch(status)
					{
						case ERROR_EXPANDING:
							hideRefreshItem();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	
	/**
	 * Scans the playlist on a background thread and fixes the cache entries against the real files
	 * and the service's state. It returns true when anything changed, and onPostExecute then
	 * redraws the rows.
	 */
	final class CacheStatusTask extends AsyncTask
	{
		/**
		 * Has no constructor, so this must be assigned before execute; doInBackground dereferences
		 * it at once.
		 */
		Audio201578 activity;
		
		@Override
		protected final Object doInBackground(Object[] args)
		{
			boolean playlistNeedsRebuild = false;
			
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// Read once, so a connectivity change during the scan does not affect it.
				boolean downloadAllowed = ConnectivityUtils.isAutoDownloadAllowed();
				
				int count;
				int i;
				
				// Items marked as fully downloaded whose file can't be found are marked as not downloaded again.
				
				if (activity.audioService != null)
				{
					// With a service, each cached entry is checked for a missing file, a pending
					// download and a stale play state, and the service's current track gets its
					// live state.
					boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another list, isCurrentTrack is only ever read
					// together with isPlayingThisPlaylist below, so its value against this
					// placeholder has no effect.
					AudioItem serviceAudioItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					
					AudioItem playlistItem;
					String path;
					boolean isCurrentTrack;
					
					// The loop stops early once the task is cancelled.
					for (i = 0, count = activity.playlist.size(); i < count && !isCancelled(); i++)
					{
						playlistItem = activity.playlist.getItem(i);
						if (playlistItem != null)
						{
							path = playlistItem.uri;
							isCurrentTrack = playlistItem.isSameTrack(serviceAudioItem);
							
							if (activity.audioCacheService.contains(path))
							{
								CacheItem item = activity.audioCacheService.getItem(path);
								
								// An entry marked complete whose local file is gone is marked
								// incomplete again.
								if (item.complete && !activity.isCachedFileStored(path))
								{
									activity.audioCacheService.setComplete(path, false);
									playlistNeedsRebuild = true;
								}
								
								CacheState status = item.status;
								
								// Queued entries are downloaded only when auto-download is allowed
								// and the item is a cacheable, non-live track.
								if (downloadAllowed && status == CacheState.QUEUED)
								{
									if (playlistItem.isCacheable() && !playlistItem.type.isLiveStream())
										activity.audioCacheService.download(playlistItem.uri, false, false);
								}
								else
								{
									// A PLAYING or STREAMING mark on any entry other than the
									// service's current track of this list is reset to STOPPED.
									if ((status == CacheState.PLAYING || status == CacheState.STREAMING)
											&& (!isPlayingThisPlaylist || !isCurrentTrack))
									{
										activity.audioCacheService.setStatus(path, CacheState.STOPPED);
										playlistNeedsRebuild = true;
									}
								}
							}

							// The current track's entry gets STREAMING or PLAYING from the
							// service, or PAUSED. Each of these counts as a change, even when the
							// value was already the same.
							if (isPlayingThisPlaylist && isCurrentTrack)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setStatus(path, CacheState.STREAMING);
										playlistNeedsRebuild = true;
									}
									else
									{
										activity.audioCacheService.setStatus(path, CacheState.PLAYING);
										playlistNeedsRebuild = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setStatus(path, CacheState.PAUSED);
									playlistNeedsRebuild = true;
								}

							}
						}
					}
				}
				else
				{
					String path;
					
					// Without a service, only the missing-file check runs.
					for (i = 0, count = activity.playlist.size(); i < count && !isCancelled(); i++)
					{
						AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem != null)
						{
							path = playlistItem.uri;
							
							if (activity.audioCacheService.contains(path) && activity.audioCacheService.getItem(path).complete
									&& !activity.isCachedFileStored(path))
							{
								activity.audioCacheService.setComplete(path, false);
								playlistNeedsRebuild = true;
							}
						}
					}
				}
			}
			else
			{
				if (activity.playlist != null)
				{
					AudioCacheService cacheService = activity.audioCacheService;
				}
			}
			
			// Boxed to a Boolean, which onPostExecute unboxes.
			return playlistNeedsRebuild;
		}

		@Override
		protected final void onCancelled()
		{
		}
		
		@Override
		protected final void onPostExecute(Object arg)
		{
			Boolean returnVal = (Boolean) arg;
			
			// Redraws only when the scan finished without cancel and changed something.
			if (!isCancelled() && returnVal && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Brings the service playlist in line with a freshly loaded one. If the service holds a
	 * different playlist object that is still the same playlist as the loaded one, the service's
	 * current track is located in the loaded playlist and made current there. If it holds an
	 * unrelated playlist, the method returns early and the service keeps its own playlist.
	 */
	private void syncServicePlaylist(Playlist loadedPlaylist)
	{
		// Does nothing until both the service and a loaded playlist exist.
		if (audioService != null && loadedPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				// If the service already holds this very object, no index search is needed; only
				// the state copy and handover below run.
				if (servicePlaylist != playlist)
				{
					if (!servicePlaylist.isSamePlaylist(loadedPlaylist))
						return;
					
					// The service playlist's own index is kept only if its item is the track the
					// service is actually on. Otherwise it is treated as unknown.
					int index = servicePlaylist.getCurrentIndex();
					if (index != -1)
					{
						AudioItem indexedItem = servicePlaylist.getItem(index);
						AudioItem currentItem = audioService.getCurrentItem();
						if (!AudioItem.areSameTrack(indexedItem, currentItem))
							index = -1;
					}
					
					// An unknown index is found in the loaded list by item, then by uri. For
					// example, if the service is on the track that sits at position 5 of the
					// loaded list, index becomes 5 and is made current there.
					if (index == -1)
					{
						AudioItem trackItem = audioService.getCurrentItem();
						if (trackItem != null)
						{
							index = loadedPlaylist.indexOf(trackItem);
							if (index == -1)
								index = loadedPlaylist.indexOfUri(trackItem.uri);
						}
						else
							index = -1;
					}

					// A track not found in the loaded list leaves its current index unchanged.
					if (loadedPlaylist.isValidIndex(index))
						loadedPlaylist.setCurrentIndex(index);
				}
				
				// The loaded playlist takes the service's playback state, so the rows show it
				// correctly.
				loadedPlaylist.playerState = audioService.getState();
			}

			// Runs whenever no early return happened, including when the service had no playlist.
			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 0;
		}
	}
	
	// True if the cache has a local file for this path and that file exists
	boolean isCachedFileStored(String path)
	{
		// Called from CacheStatusTask's background thread. A null or empty path counts as not
		// stored.
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getPath(path)).exists();
	}

	/**
	 * A private file that holds PLAYLIST_MODE and REPEAT_MODE. It is separate from getPreferences,
	 * which holds the list position and playback state.
	 */
	protected SharedPreferences getAppPrefs()
	{
		return getSharedPreferences("com.velvibex.elvispresley.AudioActivity", MODE_PRIVATE);
	}
	
	/**
	 * statusText outlives the view and is saved in onSaveInstanceState, so the title survives
	 * rotation.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		
		// The view is looked up lazily because onStop and playTrack null it.
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		
		if (trackTitleView != null)
			trackTitleView.setText(title);		
	}
	
	/**
	 * Same lazy lookup. currentTimeView is also what blinkRunner toggles.
	 */
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		
		if (currentTimeView != null)
			currentTimeView.setText(text);		
	}
	
	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		
		if (totalTimeView != null)
			totalTimeView.setText(text);		
	}
	
	/**
	 * COLOR_DEFAULT takes the toolbar theme's text color when that theme attribute resolves. Any
	 * other value is used directly as the control color.
	 */
	private void applyColors(int colorValue)
	{
		if (colorValue == COLOR_DEFAULT)
		{
			int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0)
			{
				controlColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
			}
		}
		else
			controlColor = colorValue;

		// Indicators start as the control color and become its dimmed form when the toolbar theme
		// resolves. updateShuffleIndicator and updateRepeatIndicator use the dimmed color for
		// "off".
		indicatorColor = controlColor;		
		
		int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0)
		{
			indicatorColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, toolbarThemeId), controlColor);
		}
				
		// SRC_IN replaces the icon's color but keeps its shape, so one drawable serves any tint.
		ImageView button = (ImageView) findViewById(R.id.play);
		if (button != null)
			button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		
		button = (ImageView) findViewById(R.id.pause);
		if (button != null)
			button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(controlColor);
		
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(controlColor);		
			
		button = (ImageView) findViewById(R.id.prev);
		if (button != null)
			button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		
		button = (ImageView) findViewById(R.id.next);
		if (button != null)
			button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		
		button = (ImageView) findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		
		button = (ImageView) findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(controlColor);		
	}
	
	private void updateShuffleIndicator(ShuffleMode shuffleMode)
	{
		ImageView playerModeButton = (ImageView) findViewById(R.id.indicator_shuffle);
		if (playerModeButton != null)
		{
			// Sequential and unknown modes show the plain shuffle icon dimmed. Shuffle keeps the
			// current drawable and takes the full control color.
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					playerModeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					playerModeButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					playerModeButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					playerModeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					playerModeButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	private void updateRepeatIndicator(RepeatMode repeatMode)
	{
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			// Off is dimmed. One-track switches to the repeat-one icon, and all-tracks keeps the
			// plain icon; both end with the full control color.
			switch (repeatMode)
			{
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

					repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));

					repeatButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	private void setShuffleMode(ShuffleMode shuffleMode, String message)
	{
		// Choosing SHUFFLE reshuffles our playlist at once. SEQUENTIAL only changes the mode
		// field.
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		
		Playlist servicePlaylist;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		else
			servicePlaylist = null;
		
		// The service playlist always gets the new mode, even when it belongs to another screen.
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			// The service playlist is shuffled separately only when it does not have our order,
			// or when we have no playlist.
			if (shuffleMode == ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
				servicePlaylist.shuffle();
		}
		
		updateShuffleIndicator(shuffleMode);
		
		// Stored as the enum name, which getShuffleMode reads back with valueOf.
		SharedPreferences sharedPreferences = getAppPrefs();
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
			if (sharedPreferencesEditor != null)
			{
				sharedPreferencesEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				sharedPreferencesEditor.commit();
			}
		}
		
		// The menu paths pass null, so they change the mode silently.
		if (message != null && message.length() > 0)
			showToast(message);		
	}
	
	private ShuffleMode getShuffleMode()
	{
		ShuffleMode shuffleMode = null;
		SharedPreferences sharedPreferences = getAppPrefs();
		// Stored preferences are the source of truth, with SEQUENTIAL as the default. valueOf
		// throws if the stored name is not a ShuffleMode constant.
		if (sharedPreferences != null)
			shuffleMode = ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		
		// The playlist and service fallbacks apply only when the preferences object is null.
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = ShuffleMode.SEQUENTIAL;
		}
		
		return shuffleMode;
	}
	
	private void setRepeatMode(RepeatMode repeatMode, String message)
	{
		// The service is told directly, and it may be playing another list; our playlist just gets
		// the field.
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		
		updateRepeatIndicator(repeatMode);
		
		SharedPreferences sharedPreferences = getAppPrefs();
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
			if (sharedPreferencesEditor != null)
			{
				sharedPreferencesEditor.putString("REPEAT_MODE", repeatMode.name());
				sharedPreferencesEditor.commit();
			}
		}
		
		if (message != null && message.length() > 0)
			showToast(message);		
	}
	
	/**
	 * Mirrors getShuffleMode with REPEAT_MODE and a default of OFF.
	 */
	private RepeatMode getRepeatMode()
	{
		RepeatMode repeatMode = null;
		SharedPreferences sharedPreferences = getAppPrefs();
		if (sharedPreferences != null)
			repeatMode = RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		
		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = RepeatMode.OFF;
		}
		
		return repeatMode;
	}
	
	private void savePlaylist()
	{
		Intent intent = new Intent(ACTION_SAVE, null, this, Audio201578_PlaylistManager.class);
		intent.putExtra("com.velvibex.elvispresley.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
		// The playlist goes through the manager's static slot before the intent starts, and the
		// manager writes it to PLAYLIST_NAME.
		Audio201578_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	private void expandPlaylist()
	{
		Intent intent = new Intent(ACTION_EXPAND, null, getApplicationContext(), Audio201578_PlaylistManager.class);
		// Builds a playlist with this screen's id, modes and class name but adds no tracks. The
		// track arrays go to the manager as resource ids in the intent.
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.id = "Audio201578/playlist_673684_580972_201578";
		playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.className = getClass().getName();
		Audio201578_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		intent.putExtra("com.velvibex.elvispresley.PlaylistManager.extra.FILES_RES_ID", R.array.Audio201578_track_files);
		intent.putExtra("com.velvibex.elvispresley.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio201578_track_titles);
		intent.putExtra("com.velvibex.elvispresley.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio201578_track_descriptions);
		intent.putExtra("com.velvibex.elvispresley.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio201578_track_types);
		intent.putExtra("com.velvibex.elvispresley.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
		// Asks the manager to save the expanded list, which is why the PLAYLIST_EXPANDED handler
		// does not save.
		intent.putExtra("com.velvibex.elvispresley.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
		showRefreshItem();
	}
	
	private void refreshList()
	{
		if (recyclerView == null)
			return;
		
		// The adapter is created on the first call, and later calls only swap the playlist, which
		// keeps the list's view state.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio201578));
		}
		else
		{
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Scrolls back to the first fully visible row that savePlaybackState stored, or to 0 by
		// default.
		SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			int listIndex = sharedPreferences.getInt("listIndex", 0); 
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
		
		// A pending refresh autostarts track 0 only if the service is stopped, or is paused on
		// another list. The flag is then cleared either way.
		if (pendingRefresh && playlist != null && audioService != null)
		{
			boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist))
				playTrack(0);
			pendingRefresh = false;		// Only allow this to happen once
		}
	}
	
	private void playTrack(int index)
	{
		// The current index is set before the adapter lookup, even if the row then turns out to
		// have no item.
		if (playlist != null)
			playlist.setCurrentIndex(index);
		
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		// The adapter, not the playlist, decides whether the index has an item. A null item or
		// missing adapter leaves playback alone.
		AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
		if (audioItem != null)
		{
			if (audioService != null)
			{
				// Gives the service this list and turns continue playback off before sending the
				// play intent with the index.
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;
				audioService.setContinuePlayback(false);
				
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.velvibex.elvispresley.extra.TRACK_INDEX", index);
				startService(intent);
				// Clearing the view makes the next updateSeekBar set the title from the service's
				// now-playing text.
				trackTitleView = null;
				
				// If the service is not yet bound, it binds with the play intent. Otherwise the
				// seek bar updates right away.
				if (!serviceBound)
				{
					serviceBinding = true;
					bindService(intent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
				}
				else
					updateSeekBar();
			}
		}
	}
	
	private void updateSeekBar()
	{
		// Looked up fresh each time because onStop nulls the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// The bar is enabled only while the service plays this list; otherwise it is shown
			// disabled.
			if (audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);
				
				// Max and total come from the service duration. A -1 position shows 0 and 0:00,
				// and a -1 duration shows a 0:00 total.
				if (audioService.hasTrack())		// If we're playing or at least have a track lined up
				{
					seekBar.setMax(audioService.getDuration());
					
					if (trackTitleView == null)
						setTrackTitle(audioService.getNowPlayingText());
					
					int seekPos = audioService.getPosition();
					if (seekPos != -1)
					{
						seekBar.setProgress(seekPos);
						setCurrentTimeText(TimeFormat.format(seekPos));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					
					int totalTime = audioService.getDuration();
					if (totalTime != -1)
						setTotalTimeText(TimeFormat.format(totalTime));
					else
						setTotalTimeText("0:00");
					
					// While playing, the one-second progressUpdater loop is started here.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);				
				}
				else
					seekBar.setProgress(0);
				
				// A new listener replaces the old one on every call. User drags seek the service
				// only while it plays this list, but the time text follows the thumb in any case.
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
							if (isPlayingThisPlaylist())
								audioService.seekTo(progress);
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}
				});
				
				// Shows pause only if the service is playing this list.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
				seekBar.setEnabled(false);
		}		
	}
	
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			// Stores the first fully visible row, and 0 when none is fully visible (-1).
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;

			SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
			if (sharedPreferences != null)
			{
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);

					// Player state and current index are stored only when a playlist exists; the
					// row position is stored regardless.
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					
					editor.commit();
				}
			}
		}
	}
	
	private void startPlaylistLoad(long timeout)
	{
		Intent intent = new Intent(ACTION_LOAD, null, this, Audio201578_PlaylistManager.class);
		intent.putExtra("com.velvibex.elvispresley.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
		// The manager uses the timeout as the saved file's max age, and answers with
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		intent.putExtra("com.velvibex.elvispresley.PlaylistManager.extra.MAX_AGE_MILLISECS", timeout);
		startService(intent);
	}
	
	/**
	 * Updates the bar every second and posts itself again only while playing. A pause or stop ends
	 * the loop, and updateSeekBar or a Playing broadcast starts it again.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormat.format(seekPosition));
					}
					else
					{
						// SeekBar clamps the -1 position to its minimum, so the bar shows empty.
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}
						
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	
	/**
	 * True only when the service holds a playlist that isSamePlaylist treats as this one.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	private String buildNowPlayingText(AudioItem audioItem)
	{
		String nowPlaying = "";
		
		if (audioItem != null)
		{
			// With a title, any of artist, album and year are added in parentheses, joined by ",
			// ". For example, title "Song" with artist "A" and album "B" becomes "Song (A, B)".
			// URL items then add a space and the uri.
			nowPlaying = audioItem.title;
			if (nowPlaying != null && nowPlaying.length() > 0)
			{
				String trackArtist = audioItem.artist;
				String trackAlbum = audioItem.album;
				String trackYear = audioItem.year;
				
				boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
				boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
				boolean hasYear = trackYear != null && trackYear.length() > 0;
				
				// A track with none of the three keeps its bare title.
				if (hasArtist || hasAlbum || hasYear)
				{
					nowPlaying += " (";
					
					if (hasArtist)
					{
						nowPlaying += trackArtist;
						
						if (hasAlbum)
							nowPlaying += ", " + trackAlbum;
						if (hasYear)
							nowPlaying += ", " + trackYear;
					}
					else if (hasAlbum)
					{
						nowPlaying += trackAlbum;
						if (hasYear)
							nowPlaying += ", " + trackYear;
					}
					else if (hasYear)
						nowPlaying += trackYear;
					
					nowPlaying += ")";
				}
				
				if (audioItem.isUrl())
				{
					if (nowPlaying.length() > 0)
						nowPlaying += " ";
					nowPlaying += audioItem.uri;
				}
			}
			else if (audioItem.uri != null && audioItem.uri.length() > 0)
				nowPlaying = audioItem.uri;
			else
				nowPlaying = "";
		}
		
		// The result is always wrapped in the listening_to text, so a null item gives that text
		// with an empty argument.
		nowPlaying = getString(R.string.listening_to, nowPlaying);
		
		return nowPlaying;
	}
	
	private void updatePlayPauseButtons(boolean showPause)
	{
		// Exactly one of the two buttons is visible at a time.
		showPause = showPause && isPlayingThisPlaylist();
		
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		
		if (playButton != null)
		{
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		
		if (pauseButton != null)
		{
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	
	private void showRefreshItem()
	{
		// If the menu item does not exist yet, the request is remembered in
		// startProgressWhenReady, and onCreateOptionsMenu starts the spinner later.
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(R.layout.refresh_progress);
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}

	/**
	 * Also cancels any deferred request, so a later menu creation shows no spinner.
	 */
	private void hideRefreshItem()
	{
		if (refreshMenuItem != null)
			refreshMenuItem.setActionView(null);
		
		startProgressWhenReady = false;
	}
	
	/**
	 * Returns false for null or for a value equal to lastBadHtml. onPrepareDialog then skips the
	 * live-stream lookup. lastBadHtml is set from the error reason for codes -3 and -1.
	 */
	private boolean hasNewHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}
	
	private void showTrackInfo(final AudioItem audioItem, final LookupResult result)
	{
		// In-flight state is cleared at once, and the dialog changes are posted to the handler.
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		
		if (handler != null)
		{
			Runnable r = new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_PROGRESS);
					
					String newline = System.getProperty("line.separator");
					
					// The empty result is compared by identity and handled like null: only the
					// title is shown and the stream section is hidden.
					if (result != null && result != LookupResult.empty())
					{
						// A non-empty song title goes under the track title after a blank line,
						// for example "Item", an empty line, then "X".
						if (result.getSongTitle().length() > 0)
							trackInfoTitle = audioItem.title + newline + newline + result.getSongTitle(); 
						else
							trackInfoTitle = audioItem.title;
						// The stream section lists on or off status (status other than 0 means
						// online), current and unique listeners, peak, max and bitrate, one per
						// line.
						trackInfoShoutcast = (result.status != 0 ? getString(R.string.metadata_status_online): 
							getString(R.string.metadata_status_offline)) +
							newline +
							getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
							newline +
							getString(R.string.metadata_peak_listeners, result.peakListeners) +
							newline +
							getString(R.string.metadata_max_listeners, result.maxListeners) +
							newline +
							getString(R.string.metadata_bitrate, result.bitrate);
					}
					else
					{
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}

					// Stream lookups never fill artist, album or year, so those sections are
					// hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
							
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
				}
			};
			
			handler.post(r);
		}
	}
	
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// The toast is created lazily, and later messages replace its text.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	private boolean canWriteSettings()
	{
		// Below API 23 (M) the write-settings permission is granted at install, so no check is
		// needed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		else
			return true;
	}
	
	private void requestSettingsPermission(final int ringtoneType, final int listIndex)
	{
		// Records the pending type and index, which onActivityResult uses to continue into
		// requestStoragePermission.
		pendingPermissionRequestCode = ringtoneType;
		pendingPermissionExtra = listIndex;
		
		String requestText = getString(R.string.write_settings_permission_request);
		
		android.content.DialogInterface.OnClickListener clickListener = new android.content.DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(android.content.DialogInterface dialog, int which)
			{
				switch (which)
				{
					case android.content.DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// Opens the system write-settings page for this package. Its result comes
						// back to onActivityResult with request code 50.
						intent.setData(Uri.parse("package:com.velvibex.elvispresley"));
						startActivityForResult(intent, 50);
						
						break;
					case android.content.DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionRequestCode = -1;
						pendingPermissionExtra = -1;
						
						break;
				}
			}
		};
		
		android.content.DialogInterface.OnCancelListener cancelListener = new android.content.DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(android.content.DialogInterface dialogInterface)
			{
				pendingPermissionRequestCode = -1;
				pendingPermissionExtra = -1;				
			}
		};
		
		// Cancel and back both clear the pending request.
		showConfirmDialog(requestText, clickListener, cancelListener);
	}
	
	private void requestStoragePermission(final int ringtoneType, final int listIndex)
	{
		pendingPermissionRequestCode = ringtoneType;
		pendingPermissionExtra = listIndex;
		
		// Without write access to external storage, the permission is requested with the type as
		// the request code, so onRequestPermissionsResult can map it back.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When the platform asks for a rationale, a confirm dialog comes first. Its OK button
			// sends the stored pendingPermissionRequestCode.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String requestText = getString(R.string.file_save_permission_request);
				
				android.content.DialogInterface.OnClickListener clickListener = new android.content.DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(android.content.DialogInterface dialog, int which)
					{
						switch (which)
						{
							case android.content.DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio201578.this, new String[]
										{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequestCode);
								break;
							case android.content.DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequestCode = -1;
								pendingPermissionExtra = -1;
								break;
						}
					}
				};
				
				android.content.DialogInterface.OnCancelListener cancelListener = new android.content.DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(android.content.DialogInterface dialogInterface)
					{
						pendingPermissionRequestCode = -1;
						pendingPermissionExtra = -1;
					}
				};
				
				showConfirmDialog(requestText, clickListener, cancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]
						{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
			}
		}
		else
		{
			// With storage access already granted, the service starts at once, mapping PERMISSION_
			// values to RINGTONE_TYPE_ values. Unknown types do nothing.
			switch (ringtoneType)
			{
				case PERMISSION_RINGTONE:
					startSetRingtoneService(listIndex, RINGTONE_TYPE_RINGTONE);
					break;
				case PERMISSION_NOTIFICATION:
					startSetRingtoneService(listIndex, RINGTONE_TYPE_NOTIFICATION);
					break;
				case PERMISSION_ALARM:
					startSetRingtoneService(listIndex, RINGTONE_TYPE_ALARM);
					break;
				default:
					break;
			}

			pendingPermissionRequestCode = -1;
			pendingPermissionExtra = -1;
		}		
	}
	
	private void showConfirmDialog(String message, android.content.DialogInterface.OnClickListener clickListener, android.content.DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, clickListener);
		// The same listener serves both buttons and tells them apart by the which argument.
		builder.setNegativeButton(android.R.string.cancel, clickListener);
		builder.setOnCancelListener(cancelListener);
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	private void startSetRingtoneService(int listIndex, int ringtoneType)
	{
		// "mounted" is the value of Environment.MEDIA_MOUNTED. Without mounted external storage a
		// toast names the sound type instead.
		if ("mounted".equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.isValidIndex(listIndex) ? playlist.getItem(listIndex) : null;
				if (audioItem != null)
				{
					// Live streams cannot become a system sound. A ringtone also needs a phone
					// radio.
					if (audioItem.type.isLiveStream())
					{
						String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else
					{
						if (!hasTelephony() && ringtoneType == RINGTONE_TYPE_RINGTONE)
						{
							String message = getString(R.string.unable_to_set_ringtone_on_wifi);
							Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						}
						else
						{
							// The service gets the item, the playlist folder that asset paths are
							// relative to, and the sound type.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.velvibex.elvispresley.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.velvibex.elvispresley.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.velvibex.elvispresley.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
		{
			String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}
	
	private String getRingtoneTypeName(int ringtoneType)
	{
		String ringtoneName;
		
		switch (ringtoneType)
		{
			case RINGTONE_TYPE_RINGTONE:
				ringtoneName = getString(R.string.ringtone);
				break;
			case RINGTONE_TYPE_NOTIFICATION:
				ringtoneName = getString(R.string.notification_sound);
				break;
			case RINGTONE_TYPE_ALARM:
				ringtoneName = getString(R.string.alarm_sound);
				break;
			default:
				// Only the three RINGTONE_TYPE_ values are valid, and every caller shown passes
				// one of them.
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		
		return ringtoneName;
	}
	
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager is treated as having telephony.
		return  telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	private TextView trackTitleView;						// Displays the currently playing track
	private View trackInfoView;								// The view of the dialog
	
	private TextView totalTimeView;							// Display total time of current track
	/**
	 * Shows elapsed time and is what blinkRunner toggles while paused.
	 */
	private TextView currentTimeView;
	
	/**
	 * Bound through cacheServiceConnection. When it is null, the cache actions use intents.
	 */
	private AudioCacheService audioCacheService;			// And the cache service itself

	private boolean cacheServiceBound;						// If we're been bound to the cache service
	private SeekBar seekBar;								// View for the seek bar
	private ImageButton playButton;							// The play button
	private ImageButton pauseButton;						// The pause button
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheStatusTask statusTask;
	
	private boolean ringtoneMenuEnabled = true;				// Set to false if ringtone menu item should be hidden
	private boolean notificationMenuEnabled = true;			// Set to false if notification menu item should be hidden
	private boolean alarmMenuEnabled = true;				// Set to false if alarm menu item should be hidden
	private boolean shareMenuEnabled = true;				// Set to false if Share menu item should be hidden
	private boolean shareOptionEnabled = true;				// Set to false if Share icon should be hidden

	/**
	 * Each run flips currentTimeView between visible and invisible. Every stop call in the
	 * broadcast handler then forces it back to visible.
	 */
	private BlinkController blinkRunner = new BlinkController(new Runnable()	// Used to blink the current time while paused
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * The phase of the blink; it only matters while blinkRunner runs.
	 */
	private boolean blinkVisible = false;
	
	private static boolean enabled = true;
	private static AndromoActivity.ParentChecker parentChecker	= new AndromoActivity.ParentChecker();
	/**
	 * Created with the activity, so posted runnables run on the thread that built it and can touch
	 * views.
	 */
	private final Handler handler = new Handler();
	/**
	 * Managed-dialog ids, used by showDialog, removeDialog and the onCreateDialog switch.
	 */
	final static int DIALOG_TRACK_INFO = 2;
	final static int DIALOG_PROGRESS = 3;
	private int displayRotation = -1;									// Value from getRotation()
	/**
	 * Because it equals Color.WHITE, a white swatch from onToolbarSwatchReady is also treated as
	 * "use the theme".
	 */
	private final static int COLOR_DEFAULT = Color.WHITE;			// Use default theme-based color
	/**
	 * The title line's text. It is saved across rotation and compared against no_track by the stop
	 * and text-change handlers.
	 */
	private String statusText;
	/**
	 * When set, the first track starts once, from onServiceConnected or refreshList, whichever
	 * runs with a service first.
	 */
	private boolean pendingRefresh;
	
	/**
	 * Action strings for Audio201578_PlaylistManager: load a saved file, save the current
	 * playlist, or expand from resources.
	 */
	private final static String ACTION_LOAD = "com.velvibex.elvispresley.Audio201578.PlaylistManager.action.LOAD";
	private final static String ACTION_SAVE = "com.velvibex.elvispresley.Audio201578.PlaylistManager.action.SAVE";
	private final static String ACTION_EXPAND = "com.velvibex.elvispresley.Audio201578.PlaylistManager.action.EXPAND";
	/**
	 * The JSON file the manager loads, saves and expands into.
	 */
	private final static String PLAYLIST_NAME = "Audio201578_playlist.json";
	/**
	 * Passed to requestCache when the cache service connects.
	 */
	private final static String CACHE_NAME = "Audio201578_cache.dat";
	
	/**
	 * Context-menu group ids. The item id of each entry is the row's list index.
	 */
	final static int MENU_SET_RINGTONE = 1;					// Menu ID for setting ringtone
	final static int MENU_SET_NOTIFICATION = 2;				// Ditto for notification
	final static int MENU_SET_ALARM = 3;					// Ditto for alarm
	final static int MENU_SHARE = 4;						// Ditto for sharing
	final static int MENU_TRACK_INFO = 6;					// And Track info
	/**
	 * Cache, position and playback entries handled in onContextItemSelected but not added by
	 * onCreateItemContextMenu.
	 */
	final static int MENU_CACHE_TRACK_PLAY = 11;
	final static int MENU_CACHE_TRACK = 12;
	final static int MENU_CACHE_TRACK_CANCEL = 13;
	final static int MENU_BEGIN_AT_BEGINNING = 14;
	final static int MENU_BEGIN_AT_LAST_POSITION = 15;
	final static int MENU_PAUSE = 16;
	final static int MENU_STOP = 17;
	final static int MENU_CLEAR_LAST_POSITION = 18;
	final static int MENU_CACHE_TRACK_DELETE = 19;

	/**
	 * Also used as permission request codes, so onRequestPermissionsResult can tell which sound
	 * was wanted.
	 */
	final static int PERMISSION_RINGTONE = 1;
	final static int PERMISSION_NOTIFICATION = 2;
	final static int PERMISSION_ALARM = 3;
	
	/**
	 * Sent to SetRingtoneService and mapped from the PERMISSION_ codes. Alarm is 4, not 3.
	 */
	final static int RINGTONE_TYPE_RINGTONE = 1;
	final static int RINGTONE_TYPE_NOTIFICATION = 2;
	final static int RINGTONE_TYPE_ALARM = 4;
}
