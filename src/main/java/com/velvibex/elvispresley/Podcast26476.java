/*
 * Runs a podcast screen that lists episodes in a RecyclerView, drives playback through a bound
 * AudioService and tracks downloads through a bound AudioCacheService. The episode list comes from
 * one of two paths: onCreate builds it at once from four parallel resource arrays, or it asks the
 * playlist manager service to load or expand it, and PlaylistManagerReceiver later swaps in the
 * result, reconciles it with the audio service and rebuilds the adapter. onStart binds both
 * services and registers four broadcast receivers, and onStop undoes each of these, so the two
 * methods must stay paired. Context menu entries carry their action in the group id and the list
 * position in the item id, and onContextItemSelected decodes both. Track info runs as a chain:
 * group 6 opens progress dialog 3, onPrepareDialog starts a lookup, and the result fills the
 * trackInfo fields before info dialog 2 is shown.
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
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is passed as every listener the playlist adapter needs, so row clicks and row
 * context menus come back into onItemClick and onCreateItemContextMenu here.
 */
public class Podcast26476 extends AndromoActivity
    implements View.OnClickListener,
               PlaylistAdapter.EpisodeClickListener,
               PlaylistAdapter.ContextMenuListener,
               AudioListAdapter.ItemClickListener,
               AudioListAdapter.ItemContextListener {

	/**
	 * Holds the last toolbar color reported by onToolbarSwatchReady; a white report leaves the
	 * earlier value in place.
	 */
	private int toolbarColor;
    /**
     * Inflated by onCreateDialog for dialog 2 and read by bindTrackInfo and onSaveInstanceState;
     * it is null until that dialog has been created once, and bindTrackInfo does nothing while it
     * is null.
     */
    private View trackInfoView;
    /**
     * Mirrors the text last passed to setTrackTitle so that onSaveInstanceState can store it under
     * "StatusText" and onCreate can put it back on the title view.
     */
    private String statusText;
    private int lastSavedPosition = -536870913;

	/**
	 * True when the resource arrays describe a playlist that the manager service must load or
	 * expand; it decides whether onStop saves the list to file and whether onRestart reloads it,
	 * and it survives recreation in the saved state.
	 */
	private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
	/**
	 * True when the refresh menu item should be kept; onCreateOptionsMenu removes that item
	 * whenever this is false.
	 */
	private boolean refreshPending;
	/**
	 * Records a spinner request made while no refresh menu item exists yet; startRefreshAnimation
	 * sets it, and onCreateOptionsMenu replays it once the item has been found.
	 */
	private boolean refreshAnimating;
    /**
     * Points at the refresh item of the current menu, or null when the menu has no such item; the
     * spinner methods act on it only when it is set.
     */
    private MenuItem refreshMenuItem;
 
    /**
     * Shared by every instance; while false the context menu leaves out the two download entries
     * but still offers stream, cancel and playback entries.
     */
    private static boolean showDownloadActions = true;

    /**
     * Builds share text for one list item by putting its tags in brackets after the title, then
     * the address, and passing the whole string to the listening_to format. Example: title "Ep 1",
     * artist "A", no album or date, address "ep1.mp3" gives "Ep 1 (A) ep1.mp3" as the format
     * argument. An item without a title contributes only its address, and a null item contributes
     * an empty string.
     */
    private String buildTrackLabel(AudioItem item) {
        String s;
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                // Use tag info from audio file
                String artist = item.artist;
                String album = item.album;
                String trackDate = item.date;
    
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasTrackDate = trackDate != null && trackDate.length() > 0;
                
                // The bracket part is added only when at least one tag is present, and its pieces
                // are joined with ", " in the order artist, album, date.
                if (hasArtist || hasAlbum || hasTrackDate) {
                    String label = title + " (";
                    if (hasArtist) {
                        label += artist;
                        if (hasAlbum) {
                            label += ", " + album;
                        }
                        if (hasTrackDate) {
                            // The tag date is parsed into a Date and formatted as an abbreviated
                            // date in the device locale, so the label does not show the raw tag
                            // text.
                            long dateTime = DateParser.parse(trackDate).getTime();
                            label += ", " + DateUtils.formatDateTime(this, dateTime,
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        label += album;
                        if (hasTrackDate) {
                            long dateTime = DateParser.parse(trackDate).getTime();
                            label += ", " + DateUtils.formatDateTime(this, dateTime,
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasTrackDate) {
                        long dateTime = DateParser.parse(trackDate).getTime();
                        label += DateUtils.formatDateTime(this, dateTime,
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    // From here on title holds the decorated label, for example "Ep 1 (A, Album)".
                    title = label + ")";
                }
                // Title and address are joined by one space; the title is known to be non-empty at
                // this point because of the length check above.
                s = (title.length() > 0 ? title + " " : title) + item.uri;
            } else {
                // Use the item's address
                if (item.uri != null && item.uri.length() > 0) {
                    s = item.uri;
                } else {
                    s = "";
                }
            }
        } else {
            s = "";
        }
        // Every path ends in the same resource format, so even an empty argument produces the
        // format's fixed wording.
        return getString(R.string.listening_to, s);
    }

    /**
     * Handles the cache service binding: on connect it keeps the service, asks it to load this
     * screen's cache index file, gives the adapter the store so rows can show download state, and
     * starts a reconciliation pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to its service, and get() returns the service
            // instance that is cast here.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheConnected = true;
            // The file name must match the one AudioCacheServiceReceiver checks for in LOADED
            // broadcasts, because that broadcast is what triggers the resync after loading.
            audioCacheService.requestCache("Podcast26476_cache.dat");
            // Continue playback is switched on only when the audio service already holds this same
            // list, so a list from another screen is left as it is.
            if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setContinuePlayback(true);
            }
            // In case it was restored first
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            // The adapter may have been created before the cache service connected, in which case
            // it was built without a store and needs it now.
            if (adapter != null) {
                adapter.setCacheStore(audioCacheService);
            }
            // The reconciliation needs both this service and the playlist, so it runs again
            // whenever either becomes available.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag and cacheStore are cleared here; audioCacheService keeps its reference
            // until onStop unbinds.
            cacheConnected = false;
            cacheStore = null;
            // Avoid a NullPointerException in callbacks before activity exits
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStore(null);
            }
        }
    };

    /**
     * Starts setting a list item as ringtone, notification or alarm sound (groups 1, 2 and 3)
     * after checking the storage write permission. The group and position are remembered in
     * pendingGroup and pendingPosition because the permission prompt answers later in
     * onRequestPermissionsResult, which maps the request code back to the sound type.
     */
    private void requestSavePermission(int intentGroup, int position) {
        pendingGroup = intentGroup;
        pendingPosition = position;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
            // When the system wants a rationale, a confirmation dialog comes first; OK asks for
            // the permission with pendingGroup as the request code, and Cancel or a dismissal
            // drops the remembered request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast26476.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingGroup);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingGroup = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingGroup = -1;
                        pendingPosition = -1;
                    }
                });
            } else {
                // The group number itself is used as the request code, so
                // onRequestPermissionsResult cases 1 to 3 line up with the context menu groups.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        intentGroup);
            }
        } else {
            // Permission already held: the sound is set at once. Example: group 2 at position 4
            // sets item 4 as the notification sound.
            switch (intentGroup) {
                case 1:
                    setAsRingtoneOrSound(position, android.media.RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtoneOrSound(position, android.media.RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtoneOrSound(position, android.media.RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Both values back at -1 mean no request is waiting; onActivityResult checks for this
            // before resuming anything.
            pendingGroup = -1;
            pendingPosition = -1;
        }
    }

    /**
     * These three flags gate context menu groups 1, 2 and 3; while a flag is false its group does
     * nothing but is still reported as handled.
     */
    private boolean pendingRingtonePermission = false;
    private boolean pendingNotificationPermission = false;
    private boolean pendingAlarmPermission = false;

	/**
	 * Set once onServiceConnected has run for the cache service; together with cacheBindRequested
	 * it tells onStop whether an unbind is owed.
	 */
	private boolean cacheConnected;
	/**
	 * Set before bindService returns, so a second onStart before the connection arrives does not
	 * bind again.
	 */
	private boolean cacheBindRequested;
	/**
	 * The bound cache service; menus, the sync task and context actions check it for null and fall
	 * back to intents or skip their cache work while it is missing.
	 */
	private AudioCacheService audioCacheService;
	private AudioCacheStore cacheStore;
    /**
     * Each receiver field is non-null only between registration in onStart and unregistration in
     * onStop, and the null checks there prevent registering twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Holds the most recent reconciliation task; onStop cancels this one.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Reconciles the local list with the service's list when the audio service binds. An empty
     * service list receives this one; a list the service reports as the same is adopted so both
     * sides share one instance with one current index and player state; any other list is left
     * alone. The options menu is then rebuilt because the current track entry depends on the
     * service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioBound = true;

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A null or empty service list means nothing else is queued, so this screen's list
                // can be handed over without interrupting other playback.
                if (serviceList == null || serviceList.size() == 0) {
                    // Copy in this list
                    audioService.setPlaylist(playlist);
                    // This screen writes the same player type value 2 each time it hands a list to
                    // the service, and also sends it as the PLAYER_TYPE extra.
                    audioService.playerType = 2;
                    audioService.setContinuePlayback(true);
                } else if (playlist.isSamePlaylist(serviceList)) {
                    // Replace local list instance with the service's one
                    playlist = serviceList;
                    audioService.playerType = 2;
                    audioService.setContinuePlayback(true);
                    // Update adapter
                    PlaylistAdapter adapter =
                            (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        // The adapter must be pointed at the adopted instance too, otherwise the
                        // rows would show the old object's current index.
                        adapter.setPlaylist(serviceList);
                    }
                }

                // The sync depends on the service's current item, so it is repeated now that the
                // service is known.
                startCacheSync();

                // Autoplay from the first track happens at most once, because the flag is cleared
                // right after.
                if (refreshOnResume) {
                	// Start playing at track 0
                	playTrack(0);
                	refreshOnResume = false;
                }
            }

			// Update UI on GUI thread
   			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared here; audioService keeps its reference until
            // onDestroy sets it to null.
            audioBound = false;
		}
	};

    /**
     * True while info dialog 2 is on screen; its OK and cancel handlers clear it, and it is saved
     * so the dialog can be restored after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Text for each section of the info dialog; bindTrackInfo hides a section whose text is null
     * or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog, captured in onSaveInstanceState and applied after layout
     * in bindTrackInfo.
     */
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched; it is saved as a parcelable, and finding it in saved
     * state makes onCreate load the list with a zero age limit.
     */
    AudioItem pendingItem;
    /**
     * The lookup task in flight, kept so that onDestroy and the progress dialog's cancel handler
     * can cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * Declared volatile because the lookup error callback writes it and the main thread reads it
     * in isNewStatus; it stores the error message for codes -1 and -3 and is saved across
     * recreation.
     */
    volatile String lastStatusHtml;

	/**
	 * Handler for posting work to the GUI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Gates the share entry of the row context menu and the handling of group 4.
	 */
	private boolean shareEnabled = true;
	/**
	 * When true the toolbar share item is forced to always show with a share icon; when false it
	 * is removed from the menu.
	 */
	private boolean shareMenuVisible = true;

	/**
	 * Finishes a lookup: it clears the pending item and task, then swaps progress dialog 3 for
	 * info dialog 2 on the main thread. The fields are filled before showDialog so that
	 * onPrepareDialog(2) binds the new text.
	 */
	private void showTrackInfo(final AudioItem item, final LookupResult result) {
		pendingTask = null;
		pendingItem = null;
 		// The handler was created on the main thread with this activity, so the posted runnable
 		// runs there no matter which thread delivers the result.
 		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					fillTrackInfo(item, result);
					// New content always starts scrolled to the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}
	}

	/**
	 * Fills the dialog fields from a stream lookup. A null result, or the shared empty result,
	 * keeps only the item title and description. Otherwise the title gains the reported song on
	 * its own paragraph, and the stream status text lists online state, listeners, peak, maximum
	 * and bitrate one per line. Artist, album and year are always cleared here.
	 */
	private void fillTrackInfo(AudioItem item, LookupResult result) {
		// The empty result is compared by identity, so only the instance returned by
		// LookupResult.empty() counts as no data.
		if (result != null && result != LookupResult.empty()) {
			String newline = System.getProperty("line.separator");
			// Example: item "Radio" and song "Tune" give "Radio", an empty line, then "Tune".
			if (result.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + newline + newline + result.getSongTitle();
			} else {
				// No program title was sent
				trackInfoTitle = item.title;
			}
			// A status of 0 is shown as offline and any other value as online.
			trackInfoShoutcast =
				(result.status != 0
					? getString(R.string.metadata_status_online)
					: getString(R.string.metadata_status_offline)) + newline
				+ getString(R.string.metadata_current_listeners,
						result.currentListeners,
						result.uniqueListeners) + newline
				+ getString(R.string.metadata_peak_listeners,
						result.peakListeners) + newline
				+ getString(R.string.metadata_max_listeners,
						result.maxListeners) + newline
				+ getString(R.string.metadata_bitrate,
						result.bitrate);
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

    /**
     * Asks the playlist manager service to write the current list to this screen's playlist file.
     * The list travels through the manager's static slot and not through the intent, so it has to
     * be set before the service is started.
     */
    private void savePlaylistToFile() {
        Intent svcIntent = new Intent(
                "com.velvibex.elvispresley.Podcast26476.PlaylistManager.action.SAVE",
                null, this, Podcast26476_PlaylistManager.class);
        svcIntent.putExtra(
                "com.velvibex.elvispresley.PlaylistManager.extra.FILENAME",
                "Podcast26476_playlist.json");

        // The static slot is shared with loadPlaylist, expandPlaylist and onItemClick, so
        // whichever call runs last decides what the manager sees.
        Podcast26476_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(svcIntent);
    }

    /**
     * Asks the manager service to load this screen's saved playlist file, passing maxAge as an
     * extra in milliseconds. The answer arrives as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR
     * at PlaylistManagerReceiver; NOT_LOADED makes the receiver expand the list from resources.
     */
    private void loadPlaylist(long maxAge) {
        Intent svcIntent = new Intent(
                "com.velvibex.elvispresley.Podcast26476.PlaylistManager.action.LOAD",
                null, this, Podcast26476_PlaylistManager.class);
        svcIntent.putExtra(
                "com.velvibex.elvispresley.PlaylistManager.extra.FILENAME",
                "Podcast26476_playlist.json");
        svcIntent.putExtra(
                "com.velvibex.elvispresley.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        this.startService(svcIntent);
    }

    /**
     * Applies a repeat mode in three places: the service, the local list and shared preferences,
     * where the enum name is stored under "REPEAT_MODE". commit writes synchronously. A non-empty
     * message is shown in the reused toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences sharedPref =
        		getSharedPreferences(
                    "com.velvibex.elvispresley.SoundBoardActivity", MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        // Show the message passed in, if any.
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
            	// A single toast is reused so that quick repeated taps replace its text rather
            	// than queue several toasts.
            	if (toast == null) {
            		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            	}
            	if (toast != null) {
            		toast.setText(message);
            		toast.show();
            	}
            }
        }
    }

    /**
     * Shows an OK/Cancel dialog; both buttons share one listener that tells them apart by the
     * which argument, and the cancel listener covers back presses and taps outside.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

	// True when the address differs from the last known status.
	private boolean isNewStatus(String trackId) {
		// A null address yields false, which makes onPrepareDialog show the info at once without a
		// lookup.
		return trackId != null && !trackId.equals(lastStatusHtml);
	}

	/**
	 * Needs the cache service to map an address to its file path, so it answers false while the
	 * service is unbound or the address is empty.
	 */
	private boolean isCachedFileOnDisk(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getPath(uri)).exists();
	}

	/**
	 * Each call starts a new pass; the field then refers only to this newest one.
	 */
	private void startCacheSync() {
		cacheSyncTask = new CacheSyncTask();
		if (cacheSyncTask != null) {
			cacheSyncTask.execute();
		}
	}
    
    /**
     * Reconciles the cache index with the disk and with playback in the background, reading the
     * activity's fields from the worker thread. It reports whether any cache entry changed so that
     * onPostExecute, on the main thread, redraws the list only when needed. The loop checks
     * isCancelled on every item, so onStop's cancel stops a pass between items.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
    	@Override
    	protected final void onCancelled() {
    	}

    	@Override
    	protected final Boolean doInBackground(Void... params) {
    		boolean dataChanged;
    		// Without both the list and the cache service there is nothing to compare, and the
    		// pass reports no change.
    		if (playlist != null && audioCacheService != null) {
    			// The auto download policy is read once per pass and applied to every queued item.
    			boolean autodownload = ConnectivityUtils.isAutoDownloadAllowed();
    			if (audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service is playing another list, current becomes the empty item, so
                    // no row of this list counts as the current track.
                    AudioItem current = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int cnt = playlist.size();
                    dataChanged = false;
                    for (int i = 0; i < cnt && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameTrack(current);
							if (audioCacheService.contains(uri)) {
								CacheItem cacheItem = audioCacheService.getItem(uri);
								// Check if item in index really exists on disk
								if (cacheItem.complete && !isCachedFileOnDisk(uri)) {
									// The index says the download finished but the file is gone,
									// so the entry goes back to incomplete and the row can offer a
									// download again.
									audioCacheService.setComplete(uri, false);
									dataChanged = true;
								}
								CacheItem.CacheState status = cacheItem.status;
								// Queued entries start downloading only when auto download is
								// allowed and the item is cacheable and not a live stream.
								if (autodownload && status == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										audioCacheService.download(item.uri, false, false);
									}
								} else if ((status == CacheItem.CacheState.PLAYING
										|| status == CacheItem.CacheState.STREAMING)
										&& (!isCurrentPlaylist || !isCurrent)) {
									// A PLAYING or STREAMING mark left on a row that is no longer
									// the current track is reset. Example: after switching from
									// item 3 to item 5, item 3 goes to STOPPED.
									audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									dataChanged = true;
								}
							}
							// The current track's mark follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused. These branches report a change
							// on each pass even when the mark was already right.
							if (isCurrentPlaylist && isCurrent) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										dataChanged = true;
									} else {
										audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										dataChanged = true;
									}
								} else if (audioService.isPaused()) {
									audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									dataChanged = true;
								}
							}
                       }
                    }
    			} else {
                    // Without the audio service only the missing file check runs, because there is
                    // no playback state to mirror.
                    int cnt = playlist.size();
                    dataChanged = false;
                    for (int i = 0; i < cnt && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
							String uri = item.uri;
							// Check if item in index really exists on disk
							if (audioCacheService.contains(uri)
									&& audioCacheService.getItem(uri).complete
									&& !isCachedFileOnDisk(uri)) {
								// Same repair as in the branch above: a complete entry with no
								// file on disk is marked incomplete.
								audioCacheService.setComplete(uri, false);
								dataChanged = true;
							}
                       }
                    }
                }
    		} else {
    			dataChanged = false;
    		}

    		return dataChanged;
    	}

    	@Override
    	protected final void onPostExecute(Boolean dataChanged) {
    		// A cancelled pass leaves the adapter alone, so a stopped screen is not redrawn.
    		if (!isCancelled() && dataChanged && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
    		}
    	}
    }

    /**
     * Asks the manager service to rebuild the list from the resource arrays. It sends an empty
     * list template holding id, load mode, shuffle, repeat and episode screen class through the
     * static slot, and sends the resource ids of the four parallel arrays in the intent.
     * SAVE_AFTER_EXPANDING asks for the result to be saved to the same file. The refresh spinner
     * runs until PLAYLIST_EXPANDED or ERROR_EXPANDING reaches PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent svcIntent = new Intent(
                "com.velvibex.elvispresley.Podcast26476.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast26476_PlaylistManager.class);
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        // This id is the same string that onCreate gives the statically built list.
        expander.id = "Podcast26476/podcast_playlist_673684_580972_26476";
        expander.loadMode = Playlist.LoadMode.MANUAL;
        // The current shuffle mode is carried into the template, while repeat is reset to OFF.
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = "com.velvibex.elvispresley.Podcast26476_Episode";
        Podcast26476_PlaylistManager.setCurrentPlaylist(expander.build());
        // The four arrays are read in parallel: entry i of files, titles, descriptions and types
        // describes track i.
        svcIntent.putExtra(
                "com.velvibex.elvispresley.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast26476_track_files);
        svcIntent.putExtra(
                "com.velvibex.elvispresley.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast26476_track_titles);
        svcIntent.putExtra(
                "com.velvibex.elvispresley.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast26476_track_descriptions);
        svcIntent.putExtra(
                "com.velvibex.elvispresley.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast26476_track_types);
        svcIntent.putExtra(
                "com.velvibex.elvispresley.PlaylistManager.extra.FILENAME",
                "Podcast26476_playlist.json");
        svcIntent.putExtra(
                "com.velvibex.elvispresley.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        this.startService(svcIntent);

        // If the menu has no refresh item yet, the request is recorded and replayed by
        // onCreateOptionsMenu.
        startRefreshAnimation();
    }

	// Set adapter and restore the list position.
	private void refreshAdapter() {
		// The first call creates the adapter with this activity in its three listener roles; later
		// calls only swap in the current list and, once bound, the cache store.
		if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        audioCacheService));
            } else {
                PlaylistAdapter adapter =
                        (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                    if (audioCacheService != null) {
                        adapter.setCacheStore(audioCacheService);
                    }
                }
            }

            // Scroll to the last saved position in the track list.
            SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
            if (sharedPref != null) {
                // The saved index comes from savePlaybackState; with nothing saved the list starts
                // at row 0.
                int pos = sharedPref.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(pos);
                }
            }

            // Autoplay starts at the first track only when the service is stopped, or paused on a
            // different list; a paused track of this list is not restarted. The flag is cleared in
            // either case.
            if (refreshOnResume && playlist != null && audioService != null) {
                boolean playlistLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playlistLoaded)) {
                    playTrack(0);
                }
            	refreshOnResume = false;
            }
		}
	}

	/**
	 * Shows the go to current track item only when the service holds this list and the list has a
	 * current index, -1 meaning none. supportInvalidateOptionsMenu after binding and after loads
	 * makes this run again.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.goto_current_track);
		if (menuItem != null) {
			if (playlist != null && audioService != null) {
                boolean playlistLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
    		    int position = playlist.getCurrentIndex();
    			menuItem.setVisible(playlistLoaded && position != -1);
    		} else {
                menuItem.setVisible(false);
            }
	    }

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Inflates the list menu, sets up or removes the share item, and keeps the refresh item only
	 * while refreshPending is set. A spinner that was requested before the menu existed is started
	 * now that the item can be found.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
 
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
        	menu.removeItem(R.id.share);
        }
        
		// Get the menu refresh item for later animation.
   		if (refreshPending) {
   			// The item is kept for startRefreshAnimation and stopRefreshAnimation, which change
   			// its action view.
   			refreshMenuItem = menu.findItem(R.id.refresh); 
            if (refreshAnimating) {
                startRefreshAnimation();
            }
   		} else {
   			refreshMenuItem = null;
   	        menu.removeItem(R.id.refresh);
   		}

        return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Plays one row: it selects the index in the list, hands the list to the service, and starts
	 * the service's play action with the index and, when the cache knows one, the saved progress.
	 * If no adapter item or no service is available, only the list's current index changes.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			// Select new track from list
            playlist.setCurrentIndex(position);
		}

		AudioItem item;
        // The item is taken from the adapter's list, which refreshAdapter and the bind callback
        // keep pointed at the current list.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.playlist != null ? adapter.playlist.getItem(position) : null;
        } else {
            item = null;
        }
        if (item != null && audioService != null) {
			// Copy in selected list
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setContinuePlayback(true);

            Intent playIntent = new Intent(
                audioService.getPlayAction(),
                null,
                this,
                audioService.getClass());

            // Include selected track index
            playIntent.putExtra("com.velvibex.elvispresley.extra.TRACK_INDEX", position);

            // Resume from the saved progress
            if (audioCacheService != null) {
                // A negative value means no saved position; 0 is still sent, so a rewound track
                // starts from the beginning.
                int trackProgress = audioCacheService.getProgress(item.uri);
                if (trackProgress >= 0) {
                    playIntent.putExtra("com.velvibex.elvispresley.extra.SEEK_TO", trackProgress);
                }
            }

            startService(playIntent);

            // Clearing the cached view makes the next setTrackTitle look the title view up again.
            trackTitleView = null;
			// If the screen is not yet bound, it binds with the play intent and marks the bind as
			// requested so startAndBindAudioService does not bind a second time.
			if (!audioBound) {
				audioBindRequested = true;
	            this.bindService(
	                playIntent,
	                audioConnection,
	                Context.BIND_AUTO_CREATE);
	        }
        }
	}

	/**
	 * Cached lookup of the title view; playTrack and onStop clear it.
	 */
	private TextView trackTitleView;

	/**
	 * Handles the transport buttons. Play, pause and stop only send service actions and need a
	 * bound service. Previous and next go through the service when it plays this list; otherwise
	 * they move the local selection and redraw the rows. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS
	 * and back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Copy in this list
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent playIntent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                    // Playback resumes at the list's current index, or at 0 when there is no list.
                    playIntent.putExtra("com.velvibex.elvispresley.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.velvibex.elvispresley.extra.PLAYER_TYPE", 2);
                    startService(playIntent);
                }
			} else if (id == R.id.pause) {
				if (audioService != null) {
                    startService(new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass()));
                }
			} else if (id == R.id.stop) {
				if (audioService != null) {
                    startService(new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()));
                }
			} else if (id == R.id.prev) {
                // When another list is playing, the service is not touched and only this screen's
                // selection moves.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(
                        audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass()));
    			} else if (playlist != null) {
                    // Select previous track
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(
                        audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass()));
    			} else if (playlist != null) {
                    // Select next track
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode;
                String shuffleMessage;
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    shuffleMessage = getString(R.string.audio_shuffle_is_on);
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    shuffleMessage = getString(R.string.audio_shuffle_is_off);
                }
			} else if (id == R.id.indicator_repeat) {
                // Toggle repeat mode
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode
                        : audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
				// The mode is read from the list first, then from the service, and otherwise taken
				// as OFF. Example: from ONE_TRACK a press selects ALL_TRACKS and shows the
				// repeating all songs message.
				switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
			}
		}
	}

    /**
     * Also gates AudioServiceReceiver, so broadcasts about another screen's list do not change
     * this screen.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
	/**
	 * Computed once in onCreate; -1 means not computed yet. The index selects the app name used in
	 * the fallback share text.
	 */
	int appNameIndex = -1;

	/**
	 * Hold the sound request across the system settings screen and the permission prompt; -1 in
	 * both means nothing is pending.
	 */
	private int pendingGroup = -1;
	private int pendingPosition = -1;

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        // 50: returning from the write settings screen
        if (requestCode == 50) {
            // When write settings were granted, the remembered request goes on to the storage
            // permission step; otherwise it is dropped.
            if (canWriteSettings()) {
                if (pendingGroup != -1 && pendingPosition != -1) {
                    requestSavePermission(pendingGroup, pendingPosition);
                }
            } else {
                pendingGroup = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Asks the user to allow write settings, which setting a ringtone needs on newer systems. OK
     * opens the system write settings page for this package with request code 50, so
     * onActivityResult resumes the request on return; Cancel or dismissal drops it.
     */
    private void requestWriteSettingsPermission(int intentGroup, int position) {
        pendingGroup = intentGroup;
        pendingPosition = position;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse(
                                    "package:com.velvibex.elvispresley"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingGroup = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingGroup = -1;
                pendingPosition = -1;
            }
        });
    }

	/**
	 * Runs an action chosen from a row's context menu. onCreateItemContextMenu puts the action in
	 * the group id and the row position in the item id, so both are read back here. Every group
	 * listed below reports handled, even when its preconditions fail and nothing happens; unknown
	 * groups and a position of -1 go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled;

		int position = item.getItemId();
		if (position != -1) {
			Intent intent = null;
			switch (item.getGroupId()) {
			case 1:
                // When write settings are already allowed, the break leaves the switch after the
                // storage step; otherwise the write settings prompt comes first. Groups 2 and 3
                // follow the same pattern.
                if (pendingRingtonePermission) {
                    if (canWriteSettings()) {
                        requestSavePermission(1, position);
                        break;
                    }
                    requestWriteSettingsPermission(1, position);
                }
				break;

			case 2:
                if (pendingNotificationPermission) {
                    if (canWriteSettings()) {
                        requestSavePermission(2, position);
                        break;
                    }
                    requestWriteSettingsPermission(2, position);
                }
				break;

			case 3:
                if (pendingAlarmPermission) {
                    if (canWriteSettings()) {
                        requestSavePermission(3, position);
                        break;
                    }
                    requestWriteSettingsPermission(3, position);
                }
				break;

            // Shares the selected row as plain text through the system chooser, falling back to
            // the app name when the label comes out empty.
            case 4:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String trackLabel = buildTrackLabel(audioItem);
                            if (trackLabel.length() == 0) {
                                String stationName = AppName.get(this, appNameIndex);
                                trackLabel = getString(R.string.listening_to, stationName);
                            }
                            intent = new Intent(Intent.ACTION_SEND); 
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackLabel);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Remembers the row and opens progress dialog 3; the lookup itself starts in
            // onPrepareDialog.
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        boolean isLiveStream = audioItem.type.isLiveStream();
						pendingItem = audioItem;
		                showDialog(3);
					}
				}
                break;
            }

            // Download and then play. The bound service is called directly; otherwise a DOWNLOAD
            // intent with AUTOPLAY true is sent, and the DOWNLOADED or ALREADY_IN_CACHE broadcast
            // then starts playback in AudioCacheServiceReceiver.
            case 11: {
				if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // The direct call differs from group 12 only in its third argument,
                        // matching the AUTOPLAY extra of the intent path.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true);
                        } else {
            				Intent svcIntent = new Intent(
                                "com.velvibex.elvispresley.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
            				svcIntent.putExtra("com.velvibex.elvispresley.extra.FROM_URI", audioItem.uri);
                            svcIntent.putExtra("com.velvibex.elvispresley.extra.AUTOPLAY", true);
            				startService(svcIntent);
                        }
					}
				}
				break;
            }

            // Download only: the same two paths as group 11, with autoplay off.
            case 12: {
				if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, false);
                            break;
                        }
        				Intent svcIntent = new Intent(
                            "com.velvibex.elvispresley.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
        				svcIntent.putExtra("com.velvibex.elvispresley.extra.FROM_URI", audioItem.uri);
                        svcIntent.putExtra("com.velvibex.elvispresley.extra.AUTOPLAY", false);
        				startService(svcIntent);
					}
				}
				break;
            }

            // A download can be cancelled only through the bound service; without it this entry
            // does nothing.
            case 13: {
				if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
				break;
			}

            // Stream and play both go through playTrack; the saved progress decides where playback
            // starts.
            case 14:
                playTrack(position);
                break;

            case 15:
                playTrack(position);
                break;

			// Pause and stop act only when the row is the service's current track on this list, so
			// a stale menu cannot pause another screen's playback.
			case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 2;
                    audioService.setContinuePlayback(true);
                    startService(new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass()));
                }
    			break;

			case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 2;
                    audioService.setContinuePlayback(true);
                    startService(new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()));
                }
    			break;

            // Rewind. For the current track the service seeks to 0 and the saved progress is
            // cleared; for any other row only the saved progress is cleared, so the next playTrack
            // sends SEEK_TO 0. The rows are redrawn when something changed.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean refresh;
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position);
                    if (isCurrentPlaylist) {
                        audioService.playerType = 2;
                        audioService.setContinuePlayback(true);
                        audioService.seekTo(0);
						if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
						}
						refresh = true;
                    } else if (audioCacheService != null) {
                        // Without the cache service there is no saved progress to reset, so
                        // refresh stays false.
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        refresh = true;
    				} else {
    				    refresh = false;
    				}
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
					    }
                    }
                }
                break;
            }

            // Delete the downloaded file, either through the bound service or with a DELETE
            // intent; the DELETED broadcast later shows a toast.
            case 19: {
				if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(audioItem.uri);
                            break;
                        }
        				Intent svcIntent = new Intent(
                            "com.velvibex.elvispresley.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                        svcIntent.putExtra("com.velvibex.elvispresley.extra.FROM_URI", audioItem.uri);
        				startService(svcIntent);
					}
				}
                break;
			}

			default:
				return super.onContextItemSelected(item);
			}

			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * Opens the episode screen for the tapped row; the list goes through the manager's static slot
	 * and the index through the intent. CLEAR_TOP reuses an existing episode screen on the stack,
	 * and the launch is handed to the ad manager, which launches the screen. Negative positions
	 * are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position >= 0) {
			Intent intent = new Intent(this, Podcast26476_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", position);
			Podcast26476_PlaylistManager.setCurrentPlaylist(playlist);
			AdManager.showThenLaunch(this, new ActivityLauncher(this, intent));
		}
	}

	/**
	 * Builds a row's context menu. Each entry is added with the action as its group and the row
	 * position as its item id, for onContextItemSelected to decode. Cache and playback entries
	 * need the cache service; the remote, cacheable, not yet cached items get download-style
	 * entries, while all other items get play-style entries. Share comes last.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null) {
                boolean isCurrentPlaylist = playlist != null
                    && audioService != null
                    && playlist.isSamePlaylist(audioService.getPlaylist());

                // This branch covers remote, cacheable items that are not cached yet; local,
                // uncacheable and cached items fall to the else branch.
                if (item != null && item.isCacheable()
                        && !item.isLocal()
                        && !audioCacheService.isCached(item.uri)) {
                    if (showDownloadActions) {
                        // Download a file
                        boolean canDownload = false;
                        String uri = item.uri;
                        if (audioCacheService != null) {
                            CacheItem.CacheState status =
                                audioCacheService.getStatus(uri);
                            // A download is offered unless the item is already queued,
                            // downloading, downloaded or playing.
                            if (status != CacheItem.CacheState.QUEUED
                                    && status != CacheItem.CacheState.DOWNLOADING
                                    && status != CacheItem.CacheState.DOWNLOADED
                                    && status != CacheItem.CacheState.PLAYING) {
                                canDownload = true;
                            }
                        }
                        if (canDownload) {
                			// While the item is streaming, only plain download is offered and not
                			// download and play.
                			if (audioCacheService.getStatus(item.uri)
                                    != CacheItem.CacheState.STREAMING) {
                                // Download and play
                                menu.add(11,
                                    position,
                                    0,
                                    R.string.audio_context_menu_download_and_play);
                            }

                            // Download only
                            menu.add(12,
                                position,
                                0,
                                R.string.audio_context_menu_download);
                        }
                    }

                    // Cancel download in progress
                    boolean isDownloading = false;
                    String uri = item.uri;
                    if (audioCacheService != null) {
                        if (audioCacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING) {
                            isDownloading = true;
                        }
                    }
                    if (isDownloading) {
                        menu.add(13,
                        	position,
                        	0,
                        	R.string.audio_context_menu_cancel_download);
                    }

                    // Stream
                    boolean canStream = false;
                    uri = item.uri;
                    if (audioCacheService != null) {
                        CacheItem.CacheState status =
                            audioCacheService.getStatus(uri);
                        // Streaming is offered unless the item is already streaming, downloading,
                        // downloaded or playing.
                        if (status != CacheItem.CacheState.STREAMING
                                && status != CacheItem.CacheState.DOWNLOADING
                                && status != CacheItem.CacheState.DOWNLOADED
                                && status != CacheItem.CacheState.PLAYING) {
                            canStream = true;
                        }
                    }
                    if (canStream) {
                        menu.add(14,
                            position,
                            0,
                            R.string.audio_context_menu_stream);
                    }

                    // Now playing related
                    boolean canControl = isCurrentPlaylist
                        && playlist.isCurrentIndex(position);
                    // canControl is true only when the service holds this list and this row is its
                    // current track.
                    if (canControl && audioService.isPlaying()) {
                        menu.add(16,
                        	position,
                        	0,
                            R.string.audio_context_menu_pause);
                    }
                    // Stop is offered while playing or paused, and rewind while the playback
                    // position is past 0; for other rows, rewind is offered when a saved progress
                    // above 0 exists.
                    if (canControl && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17,
                        	position,
                        	0,
                            R.string.audio_context_menu_stop);
                        if (audioService != null &&
                        		audioService.getPosition() > 0) {
                            menu.add(18,
                            	position,
                            	0,
                                R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18,
                            position,
                            0,
                            R.string.audio_context_menu_rewind);
                    }
                } else {
                    // This branch reads the list's recorded player state rather than asking the
                    // service. Play is offered unless this row is the one playing; pause while
                    // playing or preparing; stop unless stopped.
                    boolean canControl = isCurrentPlaylist
                        && playlist.isCurrentIndex(position);
                    AudioService.PlaybackState playbackState = playlist.playerState;
                    if (!canControl || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(15,
                            position,
                            0,
                            R.string.audio_context_menu_play);
                    }
                    if (canControl) {
                        if (playbackState == AudioService.PlaybackState.Playing
                        		|| playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(16,
                                position,
                                0,
                                R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(17,
                                position,
                                0,
                                R.string.audio_context_menu_stop);
                        }
                        if (audioService != null &&
                        		audioService.getPosition() > 0) {
                            menu.add(18,
                            	position, 0,
                                R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18,
                            position,
                            0,
                            R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only for items the cache holds.
                    if (item != null && audioCacheService.isCached(item.uri)) {
                        menu.add(19,
                        	position,
                        	0,
                            R.string.audio_context_menu_delete);
                    }
                }
            }

            // share
			if (shareEnabled) {
				// Share is added whenever enabled, even when the cache service is not bound.
				menu.add(4,
					position, 0,
					R.string.audio_context_menu_share);
            }    
        }
	}

    /**
     * Picks the shuffle mode from the list first, then from the service, and otherwise SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode result = null;
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

	/**
	 * Same pair as for the cache service: bound once connected, requested from the bind call
	 * onward; onStop unbinds when either is set.
	 */
	private boolean audioBound = false;
	private boolean audioBindRequested = false;

    /**
     * progressUpdater and position broadcasts write to it only while it is set, and onStop clears
     * it.
     */
    private SeekBar seekBar;

    /**
     * Set by the bind callback and cleared in onDestroy; most handlers check it for null and skip
     * their service work without it.
     */
    private AudioService audioService;
    /**
     * The list this screen shows. It can be replaced by the service's instance or by a newly
     * loaded one, and each replacement must also reach the adapter through refreshAdapter or
     * setPlaylist.
     */
    private Playlist playlist;

    /**
     * Binds to the audio service so this screen can watch and control playback. The bind uses
     * BIND_AUTO_CREATE and starts no playback, and the pair of flags prevents a second bind while
     * the first is pending.
     */
    private void startAndBindAudioService() {
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            // Bind so that playback can be monitored
            Intent serviceIntent = new Intent(
                "com.velvibex.elvispresley.audio.action.START",
                null,
                this,
                AudioService.class);
            // The same player type value 2 used everywhere else is sent with the start action.
            serviceIntent.putExtra("com.velvibex.elvispresley.extra.PLAYER_TYPE", 2);
            this.bindService(
                serviceIntent,
                audioConnection,
                Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Cleared in onCreate; while set, refreshAdapter and the audio bind callback start the first
     * track once.
     */
    private boolean refreshOnResume;

	@Override
	protected void setContentView() {
		super.setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

    /**
     * Toast reused for short notifications.
     */
    private Toast toast = null;
	
	/**
	 * One checker is shared by all instances; isParentReachable asks it about the "material"
	 * parent.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast26476_activity_title);
	}

	private int lastSavedDuration = -536870913;

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
    
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Each run flips the elapsed time label between visible and invisible; blinkOn only changes
	 * once the label has been found.
	 */
	private BlinkController blinkTask = new BlinkController(
		/* onBlink */ new Runnable() {
			@Override
			public final void run() {
				if (timeCurrentView != null) {
					if (blinkOn) {
						timeCurrentView.setVisibility(View.VISIBLE);
					} else {
						timeCurrentView.setVisibility(View.INVISIBLE);
					}
					blinkOn = !blinkOn;
				}
			}
		}
	);

	private TextView timeCurrentView;
	private boolean blinkOn = false;

	/**
	 * Finds the elapsed time label on first use and keeps it for later calls.
	 */
	private void setTimeCurrentText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
		// White leaves the previous color in place.
		if (toolbarColor != Color.WHITE) {
			this.toolbarColor = toolbarColor;
		}
	}

	/**
	 * Before Android 6.0 write settings need no runtime grant, so the answer is true there.
	 */
	private boolean canWriteSettings() {
	    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

    /**
     * Updates the seek bar and elapsed time from the service. A position of -1 means no position
     * and shows "0:00". The runnable posts itself again every 1000 ms only while playing, so a
     * pause ends the loop until something posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeCurrentText(TimeFormat.format(position));
					} else {
	                    seekBar.setProgress(position);
	                    setTimeCurrentText("0:00");
	                }
	                if (audioService.isPlaying()) {
	                    seekBar.postDelayed(Podcast26476.this.progressUpdater, 1000L);
	                }
	            }
	        }
	    }
	};
    
    /**
     * Set when the activity hands over a non-configuration instance and reset at the next onPause.
     */
    private boolean retainingConfig;
    /**
     * Read from the podcast preferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Sets up the list view, restores dialog and title state, and chooses how the playlist
	 * arrives. If the manager is idle, an expandable list is loaded from file through the manager
	 * and a static one is built right away from the resource arrays. If the manager is still busy,
	 * the earlier request is left to finish and only the menu state is set up.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast26476_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip re-measuring itself when the adapter contents
        // change.
        recyclerView.setHasFixedSize(true);
        // Use a linear layout manager.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		if (appNameIndex == -1) {
			appNameIndex = AppName.getIndex(this);
		}

		boolean foundState;
        if (savedInstanceState != null) {
            // The chained assignment sets both the field and the local copy used for foundState.
            boolean wasShowing = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastStatusHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // foundState is true when a lookup was running or the info dialog was showing before
            // recreation.
            foundState = pendingItem != null ? true : wasShowing;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
            	setTrackTitle(statusText);
            }
            // Spinner and refresh item state are restored so onCreateOptionsMenu can rebuild the
            // menu as it was.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
        	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            foundState = false;
        }

        // A recreated screen does not autoplay.
        refreshOnResume = false;
		if (!Podcast26476_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast26476_track_types,
                    R.array.Podcast26476_track_files);
			if (playlistExpandable) {
				refreshPending = true;
                // With dialog state to restore the age limit is 0; otherwise it is 24 × 3600 ×
                // 1000 = 86,400,000 ms, the same value onRestart uses.
                long maxAge = (showingTrackInfo || foundState)
                			? 0L : 24L * 3600L * 1000L;
                loadPlaylist(maxAge);
            } else {
				// Expand statically defined playlist synchronously
                Playlist.PlaylistExpander playlistExpander =
                        new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Podcast26476/podcast_playlist_673684_580972_26476";
                // addTracks returns the expander that the remaining settings are applied to.
                Playlist.PlaylistExpander expander = playlistExpander.addTracks(this,
                    R.array.Podcast26476_track_files,
                    R.array.Podcast26476_track_titles,
                    R.array.Podcast26476_track_descriptions,
                    R.array.Podcast26476_track_types);
                expander.loadMode = Playlist.LoadMode.MANUAL;
                expander.shuffleMode = currentShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.className = "com.velvibex.elvispresley.Podcast26476_Episode";
                playlist = expander.build();
                
                // The static path has its list now, so the adapter is created here; on the
                // expandable path the receiver does this later.
                refreshAdapter();
			}
		} else {
			// Still working on loading or expanding the playlist
			if (savedInstanceState == null) {
				// Only a fresh start computes these here, since a restored state already brought
				// them back.
				refreshPending = playlistExpandable =
						Playlist.isExpandable(
                            this,
                            R.array.Podcast26476_track_types,
                            R.array.Podcast26476_track_files);
			}
			// A running expansion shows the spinner until the EXPANDED or error broadcast arrives.
			if (Podcast26476_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

        // Volume keys change the media volume within this activity.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        findViewById(R.id.contentAdLayout);
        AdManager.initialize();

        // The current rotation is stored in displayRotation; without a display it stays at -1.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    private int displayRotation = -1;

    /**
     * Cancels a running lookup and drops the pending item, and clears the service reference, so
     * callbacks arriving later find no service here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
		audioService = null;
    }

    /**
     * Handles the toolbar items. Share builds text from the service's now playing text and
     * address, or from the selected row, or from the app name. Refresh saves the scroll position
     * and expands the list again. Repeat items count as handled only when a list exists. Go to
     * current track opens the episode screen for the service's current row. Anything unhandled
     * goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		switch (item.getItemId()) {
        case R.id.preferences:
            startActivity(
            	new Intent(this, PodcastPreferences.class));
 			handled = true;
            break;
            
    	case R.id.share: {
			String shareText = "";
			if (audioService != null && audioService.hasTrack()) {
				String nowPlayingText = audioService.getNowPlayingText();
				// The placeholder no_track text is not shared as if it were a title.
				if (nowPlayingText != null && nowPlayingText.length() > 0
						&& !nowPlayingText.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, nowPlayingText);
				}

                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // Without a track in the service, the selected row of this list is used when there
                // is one.
                shareText = buildTrackLabel(playlist.getCurrentItem());
            }
            if (shareText.length() == 0) {
                String stationName = AppName.get(this, appNameIndex);
            	shareText = getString(R.string.listening_to, stationName);
			}
            Intent intent = new Intent(Intent.ACTION_SEND); 
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
			handled = true;
    		break;
    	}

    	case R.id.stop:
			if (audioService != null) {
				startService(new Intent(
	                audioService.getStopAction(),
	                null,
	                this,
	                audioService.getClass()));
			}
			handled = true;
			break;
			
    	case R.id.refresh:
			// The position is saved first so that refreshAdapter can scroll back to it once the
			// new list arrives.
			savePlaybackState();
			expandPlaylist();
			handled = true;
			break;
			
    	case R.id.shuffle_mode_on:
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            handled = false;
    		break;
    	case R.id.shuffle_mode_off:
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            handled = false;
    		break;

    	// Menu repeat choices apply silently: no toast message is passed.
    	case R.id.repeat_mode_off:
            if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
            	handled = true;
            	break;
            }
            handled = false;
    		break;
    	case R.id.repeat_mode_single:
            if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            	handled = true;
            	break;
            }
            handled = false;
    		break;
    	case R.id.repeat_mode_all:
            if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            	handled = true;
            	break;
            }
            handled = false;
    		break;

        case R.id.goto_current_track:
			if (playlist != null && audioService != null) {
    			boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
    		    int position = playlist.getCurrentIndex();
    			// The entry works only when the service plays this list and has a current row;
    			// otherwise a toast says there is no current track.
    			if (isCurrentPlaylist && position != -1) {
					Intent intent = new Intent(this,
							Podcast26476_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", position);
					Podcast26476_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);
				} else {
					Toast.makeText(this,
						R.string.no_current_track,
						Toast.LENGTH_LONG).show();
                }
			} else {
				Toast.makeText(this,
						R.string.no_current_track,
						Toast.LENGTH_LONG).show();
            }
			handled = true;
			break;

        default:
            handled = false;
            break;
    	}

		return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Stores list position and player state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

	/**
	 * Writes the first fully visible row under "listIndex", plus the list's player state name and
	 * current index, into this activity's private preferences; commit writes synchronously.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int position =
				layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, for example in an empty list, and is stored as 0.
			if (position == -1) {
				position = 0;
			}
			SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
			if (sharedPref != null) {
				SharedPreferences.Editor editor = sharedPref.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

    /**
     * Shows the track info fields in the info dialog's views.
     */
    private void bindTrackInfo() {
		// Each section is hidden when its text is null or empty. fillTrackInfo sets artist,
		// album and year to empty, so after a stream lookup only the title, stream status and
		// description can show.
		if (showingTrackInfo && trackInfoView != null) {
            // An empty or null title is shown as the track_has_no_title text rather than left
            // blank.
            TextView text = (TextView)
            	trackInfoView.findViewById(R.id.title_text);
            if (text != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text.setText(trackInfoTitle);
                    } else {
                        text.setText(getString(R.string.track_has_no_title));
                    }
            }

                // The heading, divider and text of each section are shown or hidden together, so a
                // heading never appears without its text.
                View artistHeadingView =
	            trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView =
	            trackInfoView.findViewById(R.id.artist_line);
                text = (TextView)
	            trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView =
	            trackInfoView.findViewById(R.id.album_heading);
                View albumLineView =
	            trackInfoView.findViewById(R.id.album_line);
                text = (TextView)
	            trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView =
	            trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView =
	            trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)
	            trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
    			
                View descriptionHeadingView =
	            trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView =
	            trackInfoView.findViewById(R.id.description_line);
                text = (TextView)
	            trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null
                    	&& trackInfoDescription.length() > 0) {
                	if (descriptionHeadingView != null) {
                		descriptionHeadingView.setVisibility(View.VISIBLE);
                	}
                	if (descriptionLineView != null) {
                		descriptionLineView.setVisibility(View.VISIBLE);
                	}
                	if (text != null) {
                        text.setText(trackInfoDescription);
                    	text.setVisibility(View.VISIBLE);
                    	// Restore the saved scroll position once the content is laid out.
                        final ScrollView scrollView =
			            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // Only a non-empty description restores the scroll position, because that
                        // text is what makes the dialog scroll.
                        if (scrollView != null) {
                        	scrollView.post(new Runnable() {
				            @Override
							public final void run() {
	                        	scrollView.scrollTo(0, trackInfoScrollY);
						    }
					    });
                    	}
                	}
                } else {
                	if (descriptionHeadingView != null) {
                		descriptionHeadingView.setVisibility(View.GONE);
                	}
                	if (descriptionLineView != null) {
                		descriptionLineView.setVisibility(View.GONE);
                	}
                	if (text != null) {
                		text.setVisibility(View.GONE);
                	}
                }
		}
    }

    /**
     * Dialog 2 rebinds its fields on every show. Dialog 3 starts the lookup for pendingItem: live
     * streams query stream status through MetadataTask, assets are read through a file descriptor,
     * and other items use the HTTP metadata task. The asset and HTTP paths share one
     * TrackInfoListener and one failure runnable; with no item, the progress dialog is removed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            bindTrackInfo();
        } else if (id == 3) {
            final AudioItem item = this.pendingItem;
            // The shared failure path closes the progress dialog and shows the
            // unable_to_get_track_info toast.
            final Runnable failure = new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    Toast.makeText(Podcast26476.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                }
            };
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // When the address equals the stored status string, no lookup runs and the
                    // dialog shows the item's own text through the empty result.
                    if (isNewStatus(item.uri)) {
                        this.pendingItem = item;
                        // Forwards lookup results for the item to this screen.
                        MetadataTask.LookupListener resultHandler = new MetadataTask.LookupListener() {
                            @Override
                            public final void onResult(LookupResult result) {
                                showTrackInfo(item, result);
                            }

                            @Override
                            public final void onError(String errMsg, int errorCode) {
                                // Only error codes -1 and -3 store the message in lastStatusHtml.
                                // Every failure shows the error toast.
                                switch(errorCode) {
                                  case -1: case -3:
                                    lastStatusHtml = errMsg; break;
                                }
                                failure.run();
                            }
                        };
                        // The task is kept in pendingTask so that cancelling the progress dialog
                        // or destroying the screen can stop it.
                        MetadataTask metadataTask = new MetadataTask(resultHandler);
                        pendingTask = metadataTask;
                        metadataTask.execute(new String[] {item.uri});
                    } else {
                        showTrackInfo(item, LookupResult.empty());
                    }
                } else {
                    this.pendingItem = item;
                    // Replaces the progress dialog with info dialog 2: a null trackInfo leaves
                    // artist, album and year empty, and the title and description always come from
                    // the item.
                    TrackInfoListener resultHandler = new TrackInfoListener() {
                        @Override
                        public final void onTrackInfo(TrackInfo trackInfo) {
                            removeDialog(3);
                            pendingTask = null;
                            pendingItem = null;
                            trackInfoTitle = item.title;
                            if(trackInfo != null) {
                              trackInfoArtist = trackInfo.artist;
                              trackInfoAlbum = trackInfo.album;
                              trackInfoYear = trackInfo.year;
                            } else {
                              trackInfoArtist = ""; trackInfoAlbum = "";
                              trackInfoYear = "";
                            }
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;

                            // The fields are bound here and again when onPrepareDialog(2) runs
                            // during showDialog.
                            bindTrackInfo();

                            showingTrackInfo = true;
                            trackInfoScrollY = 0;
                            showDialog(2);
                        }
                    };
                    // Assets are opened with openFd from the app's asset folder; other addresses
                    // go to the HTTP task.
                    if (item.isAsset()) {
                        // Assets are read through a file descriptor
                        AssetInfoTask assetTask = new AssetInfoTask(resultHandler, failure);
                        pendingTask = assetTask;
                        try {
                            String assetName = item.uri;
                            // The folder is read from the current list, and with no list the bare
                            // address is used.
                            String subfolder = playlist != null ? playlist.folder : null;
                            // The asset path gets the playlist folder as a prefix when one is set.
                            // For example, folder "pod" and address "a.mp3" give "pod/a.mp3". A
                            // list still loading after the screen was recreated has no folder yet.
                            String path = subfolder != null && !"".equals(subfolder)
                                    ? subfolder + "/" + assetName : assetName;
                            // openFd throws IOException when the path cannot be opened as a
                            // descriptor, for example when the asset is missing.
                            assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // On failure the info dialog is still shown, with only the item's title
                            // and description. Artist, album and year are cleared.
                            pendingTask = null;
                            // Clearing pending state first keeps a saved state from restarting
                            // this failed lookup.
                            this.pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        trackInfoScrollY = 0;
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;

                                        bindTrackInfo();

                                        showingTrackInfo = true;

                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        HttpMetadataTask httpMetadataTask =
                                new HttpMetadataTask(resultHandler, failure);
                        pendingTask = httpMetadataTask;
                        httpMetadataTask.execute(new String[] {item.uri});
                    }
                }
            } else if (handler != null) {
                // With no item there is nothing to look up, so the progress dialog is removed on a
                // later turn of the main thread.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Keeps the text in statusText for state saving and shows it on the title view, finding the
     * view on first use.
     */
    private void setTrackTitle(String title) {
    	statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

	/**
	 * Creates the two managed dialogs. Dialog 2 keeps its inflated view in trackInfoView for
	 * bindTrackInfo, and both OK and cancel clear showingTrackInfo so the dialog is not restored
	 * after recreation. Dialog 3 is an indeterminate progress dialog whose cancel stops the
	 * pending lookup.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result;
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
		        result = new android.support.v7.app.AlertDialog.Builder(this)
		            .setTitle(R.string.track_info_dialog_title)
		            .setView(trackInfoView)
	                .setPositiveButton(android.R.string.ok,
                    	new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
			    		showingTrackInfo = false;
    				}
	            }) 
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                result = progressDialog;
                progressDialog.setMessage(
                    getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                	public final void onCancel(DialogInterface dialog) {
                        // Without a running task the cancel handler leaves the dialog to its
                        // default dismissal.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
							removeDialog(3);
                        }
                    }
                });
				break;
            }

			default:
				result = super.onCreateDialog(id);
	        	break;
        }
        return result;
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    }

    /**
     * For expandable lists, coming back to the screen reloads according to the manager's status:
     * EXPANDED expands again from resources, and SAVED loads the file with a 24 hour limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
    		// Check if there is a reason to reload
    		PlaylistStatus status = Podcast26476_PlaylistManager.getStatus(this);
    		if (status == PlaylistStatus.EXPANDED) {
    			expandPlaylist();
    		} else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
    		}
		}
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Reads the play mode preference, binds the audio and cache services, and registers receivers
     * for cache, playback, ringtone and playlist manager broadcasts. Each registration is skipped
     * while its field is set, which keeps it paired with the unregistration in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        startAndBindAudioService();

        if (!cacheConnected && !cacheBindRequested) {
            cacheBindRequested = true;
            // The cache service is bound, not started; BIND_AUTO_CREATE creates it for as long as
            // this screen is bound.
            Intent svcIntent = new Intent(
                "com.velvibex.elvispresley.AudioCache.action.START",
                null, this, AudioCacheService.class);
            bindService(svcIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache receiver listens for download, status, cache hit, delete, load, cancel and
        // error broadcasts.
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.velvibex.elvispresley.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.velvibex.elvispresley.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.velvibex.elvispresley.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.velvibex.elvispresley.AudioCache.broadcast.DELETED");
            filter.addAction("com.velvibex.elvispresley.AudioCache.broadcast.LOADED");
            filter.addAction("com.velvibex.elvispresley.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.velvibex.elvispresley.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                registerReceiver(audioCacheServiceReceiver, filter);
            }
        }
		// The playback receiver gets state, now playing text, position, track and error
		// broadcasts; its handler acts on state, position and error.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
				"com.velvibex.elvispresley.broadcast.STATE_CHANGED");
			filter.addAction("com.velvibex.elvispresley.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.velvibex.elvispresley.broadcast.POSITION_CHANGED");
			filter.addAction("com.velvibex.elvispresley.broadcast.TRACK_CHANGED");
			filter.addAction("com.velvibex.elvispresley.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.velvibex.elvispresley.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.velvibex.elvispresley.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
		// The playlist receiver gets load, not loaded, save, expand and error results from the
		// manager service.
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.velvibex.elvispresley.Podcast26476.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.velvibex.elvispresley.Podcast26476.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.velvibex.elvispresley.Podcast26476.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.velvibex.elvispresley.Podcast26476.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.velvibex.elvispresley.Podcast26476.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
    }

	@Override
	protected void onUserLeaveHint() {
        // User tries to leave or has just left this activity
    }

	/**
	 * Releases in reverse what onStart set up: it saves an expandable list unless the manager is
	 * already saving or expanding, cancels the sync pass, unbinds both services, unregisters all
	 * four receivers, drops cached views and stops the spinner.
	 */
	@Override
	protected void onStop() {
		super.onStop();

        if (playlistExpandable &&
                !Podcast26476_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding is also needed when the bind was only requested, because bindService already
		// registered the connection.
		if (audioBound || audioBindRequested) {
            this.unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
		}

        // The adapter loses its cache store before the cache service is unbound, so rows drawn
        // afterwards do not reach the released service.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheStore(null);
        }
        if (cacheConnected || cacheBindRequested) {
            this.unbindService(cacheConnection);
            cacheConnected = false;
            cacheBindRequested = false;
        }

        if (audioCacheServiceReceiver != null) {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
		}
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
		}

		// Cached views are cleared so they are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * Shows the spinner layout as the refresh item's action view; without the item, the request is
	 * stored in refreshAnimating for onCreateOptionsMenu to replay.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(
                R.layout.refresh_progress);
			refreshAnimating = false;
		} else {
			refreshAnimating = true;
		}
	}

	/**
	 * Clears the action view when the item exists and drops any request still waiting to be
	 * replayed.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(
                null);
        }
		refreshAnimating = false;
	}

    /**
     * Request codes 1, 2 and 3 are the ringtone, notification and alarm groups from
     * requestSavePermission; a grant sets the remembered position as that sound. The pending
     * values are cleared after every result, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0]
                            == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingPosition,
                        android.media.RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0]
                            == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingPosition,
                        android.media.RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0]
                            == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingPosition,
                        android.media.RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingGroup = -1;
        pendingPosition = -1;
    }
    
    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

    /**
     * Hands a list item to SetRingtoneService to become a ringtone, notification or alarm sound.
     * It needs mounted external storage, a valid index and an item that is not a live stream. A
     * ringtone also needs a phone radio; on a device whose phone type is NONE only notification
     * and alarm sounds are allowed. Each failed condition shows its own toast.
     */
    private void setAsRingtoneOrSound(int position,
            final int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        TelephonyManager man = (TelephonyManager)
                            getSystemService(Context.TELEPHONY_SERVICE);
                        // PHONE_TYPE_NONE means the device has no phone radio, which this check
                        // treats as unable to ring.
                        boolean hasCellular = man != null
                            && man.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
                        if (hasCellular || ringtoneType
                                != android.media.RingtoneManager.TYPE_RINGTONE) {
                            // The service receives the item, the list folder and the sound type;
                            // it reports back through the ringtone broadcasts registered in
                            // onStart.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.velvibex.elvispresley.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.velvibex.elvispresley.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.velvibex.elvispresley.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // A live stream cannot be used as a sound
                        String soundName = soundTypeLabel(ringtoneType);
                        // The toast names the sound type, for example the alarm sound label for
                        // TYPE_ALARM.
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, soundName),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String soundName = soundTypeLabel(ringtoneType);
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, soundName),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its label; any type other than ringtone, notification or
     * alarm throws IllegalArgumentException.
     */
    private String soundTypeLabel(int ringtoneType) {
        String soundName;
        switch (ringtoneType) {
            case android.media.RingtoneManager.TYPE_RINGTONE:
                soundName = getString(R.string.ringtone);
                break;
            case android.media.RingtoneManager.TYPE_NOTIFICATION:
                soundName = getString(R.string.notification_sound);
                break;
            case android.media.RingtoneManager.TYPE_ALARM:
                soundName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return soundName;
    }

	/**
	 * Saves the lookup, dialog and title state under the keys onCreate reads, so a key renamed
	 * here must also be renamed there. The scroll position is written only while the info dialog
	 * is showing; otherwise onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        // The in-progress item is saved so that onCreate knows a lookup was interrupted.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastStatusHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
		outState.putBoolean("NeedRefreshAction", refreshPending);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	// Copies the position of the service's playlist into the newly loaded one
	// and hands the new playlist to the service.
	private void syncServicePlaylist(Playlist newer) {
		// Copies the service's position into the newly loaded list and then gives the list to the
		// service. Callers assign the field before calling, so the isSamePlaylist check below
		// compares the service's list with the new one. When the service holds a list from another
		// source, the method returns early and the service keeps its own list.
		if (audioService != null && newer != null) {
			Playlist currentlyPlaying = audioService.getPlaylist();
			if (currentlyPlaying != null) {
				if (currentlyPlaying != playlist) {
					if (!currentlyPlaying.isSamePlaylist(newer)) {
						return;
					}
					// The service's own index is trusted when its row holds the track that is
					// playing. Example: if the service list says index 3 and row 3 is the playing
					// track, the new list gets index 3; if the index is -1 or points at another
					// track, the playing track is searched in the new list, first by item, then by
					// address.
					int newNext = currentlyPlaying.getCurrentIndex();
					if (newNext == -1 || !AudioItem.areSameTrack(currentlyPlaying.getItem(newNext),
							audioService.getCurrentItem())) {
						AudioItem nextItem = audioService.getCurrentItem();
						if (nextItem != null) {
							newNext = newer.indexOf(nextItem);
							if (newNext == -1) {
								newNext = newer.indexOfUri(nextItem.uri);
							}
						} else {
							newNext = -1;
						}
					}
					// An index that is not valid in the new list, including -1 when the track was
					// not found, leaves the new list's index unchanged.
					if (newer.isValidIndex(newNext)) {
						newer.setCurrentIndex(newNext);
					}
				}
				// The player state is copied from the service whenever the service has a list,
				// including when it already holds this same instance.
				newer.playerState = audioService.getState();
			}
			// This runs even when the service had no list at all, so the new list becomes the
			// service's list.
			audioService.setPlaylist(newer);
			audioService.playerType = 2;
		}
	}

    /**
     * Refreshes this screen from playback broadcasts, but only while the service plays this list:
     * a state change redraws the rows, a position update moves the seek bar and time label, and an
     * error message replaces the track title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only update if this playlist is playing
            if (isPlayingThisPlaylist()) {
                if ("com.velvibex.elvispresley.broadcast.STATE_CHANGED".equals(action)) {
                    String result = intent.getStringExtra(
                        "com.velvibex.elvispresley.extra.STATE");
                    int playerType = intent.getIntExtra(
                        "com.velvibex.elvispresley.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
            	} else if ("com.velvibex.elvispresley.broadcast.POSITION_CHANGED".equals(action)) {
					// The seek position extra defaults to 0 when missing, which shows as the start
					// of the track.
					if (seekBar != null) {
						int position = intent.getIntExtra(
							"com.velvibex.elvispresley.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setTimeCurrentText(TimeFormat.format(position));
					}
                } else if ("com.velvibex.elvispresley.broadcast.ERROR".equals(action)) {
                    String result = intent.getStringExtra(
                        "com.velvibex.elvispresley.extra.ERROR_MESSAGE");
					if (result != null) {
						setTrackTitle(result);
					}
                }
            }
        }
    }

    /**
     * Receives audio cache broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Reacts to cache broadcasts: status changes redraw the rows; a finished or already cached
         * download with AUTOPLAY set plays that row when it belongs to this list; a deletion of
         * one of this list's files shows a toast; loading this screen's cache file resyncs; errors
         * with a message show that message.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            RecyclerView.Adapter adapter;
            if ("com.velvibex.elvispresley.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                	adapter.notifyDataSetChanged();
                }
            } else if ("com.velvibex.elvispresley.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.velvibex.elvispresley.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.velvibex.elvispresley.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    int playlistIndex;
                    if (playlist != null) {
                        playlistIndex = playlist.indexOfUri(uri);
                    } else {
                        playlistIndex = -1;
                    }
                    if (playlistIndex != -1 && intent.getBooleanExtra(
                            "com.velvibex.elvispresley.extra.AUTOPLAY", false)) {
                        if (audioService != null) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                            audioService.setContinuePlayback(true);
                        }

                        // Play the downloaded file
                        Intent playIntent = new Intent(
                            "com.velvibex.elvispresley.audio.action.PLAY",
                            null, Podcast26476.this, AudioService.class);
                        // The play intent targets AudioService directly, so it works even when
                        // this screen is not bound yet; binding follows right after.
                        playIntent.putExtra("com.velvibex.elvispresley.extra.TRACK_INDEX", playlistIndex);
                        playIntent.putExtra("com.velvibex.elvispresley.extra.PLAYER_TYPE", 2);
                        startService(playIntent);
                        // The bind lets this screen follow the playback it just started.
                        startAndBindAudioService();
                    }
                }
            } else if ("com.velvibex.elvispresley.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.velvibex.elvispresley.extra.FROM_URI");
                // If found in this activity's playlist, tell the user
                if (uri != null && uri.length() > 0 && playlist != null
                        && playlist.indexOfUri(uri) != -1) {
                    Toast.makeText(Podcast26476.this, R.string.downloaded_file_deleted,
                            Toast.LENGTH_LONG).show();
                }
            } else if ("com.velvibex.elvispresley.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.velvibex.elvispresley.extra.FILENAME");
                if (filename != null && filename.equals("Podcast26476_cache.dat")) {
                    // resync storage index with files
                    startCacheSync();
                    // The rows are redrawn now with the loaded index, and again by the sync pass
                    // if it finds changes.
                    adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.velvibex.elvispresley.AudioCache.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.velvibex.elvispresley.extra.ERROR_MESSAGE");
                if (msg != null && msg.length() > 0) {
                    Toast.makeText(Podcast26476.this, msg, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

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
	 * Applies results from the playlist manager. A loaded or expanded list replaces the field,
	 * gets repeat OFF and the previous shuffle mode, is reconciled with the service and shown. A
	 * loaded list is saved back to file, and not loaded triggers an expansion. EXPANDED and
	 * ERROR_EXPANDING stop the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.velvibex.elvispresley.Podcast26476.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
	            // Computed against the old list before the swap: the new list goes to the service
	            // if the service had no list or held the old one.
	            boolean isCurrentPlaylist = audioService != null &&
                    (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
	            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	            // Read while the old list is still in place, so its shuffle mode carries over to
	            // the new one.
	            Playlist.ShuffleMode shuffleMode = currentShuffleMode();
    			Playlist newer = Podcast26476_PlaylistManager.getCurrentPlaylist();
                if (newer != null) {
                    playlist = newer;
		    		playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The field is set before the call because syncServicePlaylist compares the
                    // service's list with the field.
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    
                    // The loaded list is written back to the playlist file after each load.
                    savePlaylistToFile();
    
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // Update UI on GUI thread
        			supportInvalidateOptionsMenu();
                }
			} else if ("com.velvibex.elvispresley.Podcast26476.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// Local resource needs to be expanded
				expandPlaylist();
			} else if ("com.velvibex.elvispresley.Podcast26476.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
	            // Same handling as a load, without the save, since the expand request already
	            // asked the manager to save after expanding.
	            boolean isCurrentPlaylist = audioService != null &&
                    (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
	            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	            Playlist.ShuffleMode shuffleMode = currentShuffleMode();
		        Playlist newer = Podcast26476_PlaylistManager.getCurrentPlaylist();
				if (newer != null) {
					playlist = newer;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					
					refreshAdapter();
	
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

    	            // Update UI on GUI thread
        			supportInvalidateOptionsMenu();
				}
				
				stopRefreshAnimation();
			} else if ("com.velvibex.elvispresley.Podcast26476.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String result = intent.getStringExtra(
						"com.velvibex.elvispresley.PlaylistManager.extra.STATUS");
				if (result != null) {
					// valueOf needs the extra to be the exact name of a PlaylistStatus constant;
					// only ERROR_EXPANDING stops the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(result);
					if (status == PlaylistStatus.ERROR_EXPANDING) {
						stopRefreshAnimation();
					}
				}
			}
		}
    }
}
