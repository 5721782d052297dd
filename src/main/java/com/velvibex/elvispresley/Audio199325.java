/*
 * Shows a list of audio tracks with a player bar and drives playback through a bound AudioService.
 * The bar has play, pause, previous, next, shuffle, repeat and a seek bar. The playlist is either
 * built at once from resource arrays or loaded and expanded by Audio199325_PlaylistManager, which
 * reports back by broadcast; PlaylistManagerReceiver then swaps in the new list, syncs it to the
 * service and refreshes the RecyclerView. Playback changes reach the screen through
 * AudioServiceReceiver, but only while the service is playing this activity's playlist. onStart
 * binds the service and registers all receivers, and onStop undoes both and saves an expandable
 * playlist. Shuffle and repeat choices persist in a private preferences file, so they survive
 * restarts and win over the playlist's own values.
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
 * The activity is itself the click listener for the player bar and the item click and context menu
 * listener for the list adapter, so one instance routes every user action through the methods
 * below.
 */
public class Audio199325 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ItemContextListener {

    private static boolean initialized = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved
	 * across recreation and compared with the no_track string to decide whether a stop should
	 * blank the title.
	 */
	private String statusText;	 
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set and cleared only by cacheServiceConnection.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Cancelled and dropped in onStop so no cache scan outlives the visible activity.
     */
    private CacheStateTask cacheStateTask;
    private View trackInfoView;
    /**
     * Content of the track info dialog: written by showTrackInfo or the asset failure path, read
     * by onPrepareDialog, and saved in onSaveInstanceState so a rotated dialog shows the same text
     * and scroll position.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is in progress, non-null from the context menu choice until
     * showTrackInfo or a cancel clears it; it is saved as a Parcelable, so a lookup interrupted by
     * recreation starts again.
     */
    AudioItem gettingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last asset whose file could not be opened; isNewHtml checks live stream uris
     * against it. volatile makes a write from one thread visible to reads on another.
     */
    volatile String lastErrorHtml;
    /**
     * True when the track arrays need expanding by the playlist manager; this turns on the refresh
     * action, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshList starts playback at track 0 and then
     * clears the flag.
     */
    private boolean pendingRefresh;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was asked for before the menu item existed;
     * onCreateOptionsMenu shows it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is up; OK or cancel clears it, and a restored true value
     * makes onCreate load the playlist with a zero age limit.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheStore cacheStore;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * serviceBound turns true only in onServiceConnected, while serviceBindRequested turns true as
     * soon as bindService is called. onStop unbinds when either is set, so a bind still waiting
     * for its callback is released too, and onStart skips binding when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean alarmEnabled = true;
    /**
     * One Toast reused by showToast, so quick mode toggles replace the message on screen instead
     * of queuing several toasts.
     */
    private Toast toast = null;
    /**
     * Created when the activity is constructed, so it posts to the main thread; lookup callbacks
     * use it to touch dialogs there.
     */
    private final Handler handler = new Handler();
    /**
     * Runs when the bind from onStart or playTrackAt completes. It refreshes the seek bar,
     * restarts the paused blink, and reconciles playlists: an empty service gets ours, while a
     * service already holding an equal playlist hands its instance back to us so both sides share
     * one object.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder carries a reference to the service; after this assignment, every null
            // check on audioService in this class is testing whether the service has connected.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // The blink marks a paused track; without this the time text would sit still after
            // returning to a paused player.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service has no playlist yet: hand it ours.
                    audioService.setPlaylist(playlist);
                    // Every hand-off of the playlist in this activity sets playerType to 0
                    // alongside it.
                    audioService.playerType = 0;
                    // getDefaultPlayModeForService returns false, so continuous playback is
                    // switched off whenever the service receives this playlist.
                    audioService.setContinuePlayback(getDefaultPlayModeForService());
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Take over the service's instance of the same playlist.
                    playlist = servicePlaylist;
                    audioService.playerType = 0;
                    audioService.setContinuePlayback(getDefaultPlayModeForService());

                    // The adapter still holds the old instance; switching it keeps the list's
                    // highlighted row and order in step with the service.
                    AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.setPlaylist(servicePlaylist);
                    }
                }
                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }
            // Icons follow the saved preferences, not the service's modes, matching what the menus
            // and toggles read.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy, so
            // later null checks still pass after a disconnect.
            serviceBound = false;
        }
    };
    /**
     * On connect, asks the cache service to open the cache file; on disconnect, also drops
     * cacheStore.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.requestCache("Audio199325_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheStore = null;
        }
    };

    /**
     * Always false; used as the continuous playback setting whenever the service takes this
     * playlist.
     */
    private static boolean getDefaultPlayModeForService() {
        return false;
    }

    /**
     * True only when the service and our playlist exist and isSamePlaylist matches them; this
     * gates the broadcast receiver, the seek bar and whether prev/next go to the service.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Builds the share sentence. With title "Song", album "A" and year "1957" the text becomes
     * "Song (A, 1957)"; with only artist "B" it becomes "Song (B)". A URL item then gets a space
     * and its uri appended. With no title the uri alone is used, and with neither the argument is
     * an empty string. A null item also yields an empty argument. The result is always wrapped in
     * the listening_to format string.
     */
    private String buildListeningText(AudioItem currentItem) {
        String trackName = "";
        if (currentItem != null) {
            trackName = currentItem.title;
            if (trackName != null && trackName.length() > 0) {
                String album = currentItem.album;
                String artist = currentItem.artist;
                String year = currentItem.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    StringBuilder t = new StringBuilder();
                    t.append(trackName).append(" (");
                    if (hasAlbum) {
                        t.append(album);
                        if (hasArtist) {
                            t.append(", ").append(artist);
                        }
                        if (hasYear) {
                            t.append(", ").append(year);
                        }
                    } else if (hasArtist) {
                        t.append(artist);
                        if (hasYear) {
                            t.append(", ").append(year);
                        }
                    } else if (hasYear) {
                        t.append(year);
                    }
                    t.append(")");
                    trackName = t.toString();
                }
                // The uri is appended only on the titled path; an untitled item already uses the
                // uri as its whole text.
                if (currentItem.isUrl()) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName += currentItem.uri;
                }
            } else {
                String url = currentItem.uri;
                if (url != null && url.length() > 0) {
                    trackName = currentItem.uri;
                } else {
                    trackName = "";
                }
            }
        }
        return getString(R.string.listening_to, trackName);
    }

    /**
     * Exactly one of play and pause is visible; pause shows only when playing and the service is
     * on this playlist, so another screen's playback leaves our play button showing. Buttons are
     * looked up lazily because onStop or layout timing can leave the fields null.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the maximum age
     * in milliseconds that it should accept. The answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the latter leads to expandPlaylist.
     */
    private void loadPlaylist(long acceptableAgeMillis) {
        Intent loadIntent = new Intent(
            "com.velvibex.elvispresley.Audio199325.PlaylistManager.action.LOAD",
            null, this, Audio199325_PlaylistManager.class);
        loadIntent.putExtra("com.velvibex.elvispresley.PlaylistManager.extra.FILENAME", "Audio199325_playlist.json");
        loadIntent.putExtra("com.velvibex.elvispresley.PlaylistManager.extra.MAX_AGE_MILLISECS", acceptableAgeMillis);
        startService(loadIntent);
    }

    /**
     * -1 until onCreate resolves it once; the share fallbacks pass it to AppName.get.
     */
    int appNameIndex = -1;
    /**
     * Starting tints, replaced by applyColorTheme before the controls are painted.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * Color.WHITE means no usable swatch, so the toolbar theme's text color becomes the active
     * color, or the previous value stays if the theme attribute is missing. The inactive color is
     * a dimmed version of the active one. Transport buttons, title and times take the active
     * color, while shuffle and repeat start inactive; updateShuffleIcon and updateRepeatIcon later
     * tint them active when a mode is on.
     */
    private void applyColorTheme(int swatchColor) {
        if (swatchColor == Color.WHITE) {
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            activeColor = swatchColor;
        }
        inactiveColor = activeColor;
        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, toolbarThemeId), activeColor);
        }

        ImageView imageButton = (ImageView) findViewById(R.id.play);
        if (imageButton != null) {
            imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView) findViewById(R.id.pause);
        if (imageButton != null) {
            imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageButton = (ImageView) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    private int toolbarColor;
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textSwatchColor) {
        if (swatchColor != Color.WHITE) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(textSwatchColor);
    }

    /**
     * SHUFFLE keeps whatever drawable is set and only tints it active; SEQUENTIAL and any other
     * value reset the drawable and tint it inactive.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode currentMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (currentMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to our playlist and to the service's playlist. The service copy is
     * reshuffled only when hasSameOrder reports an order different from ours, or when we have no
     * playlist. The mode is then saved by enum name, so getShuffleMode can read it back with
     * valueOf.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(newMode);
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                // commit writes synchronously, so an immediate getShuffleMode, for example from
                // onPrepareOptionsMenu, already sees the new value.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF and unknown values show the plain icon inactive; ONE_TRACK switches to the repeat-one
     * drawable and ALL_TRACKS to the plain one, both tinted active.
     */
    private void updateRepeatIcon(Playlist.RepeatMode currentMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (currentMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service first and then to our playlist, so both agree even when they
     * are different objects; the icon, saved preference and optional toast follow.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        updateRepeatIcon(newMode);
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }

    }

    /**
     * One private file holds the shuffle and repeat keys; savePlaybackState and refreshList use
     * getPreferences, a separate per-activity file.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("com.velvibex.elvispresley.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved preference wins, with OFF when nothing is stored; valueOf throws
     * IllegalArgumentException if the stored text names no constant. The playlist and service
     * fallbacks run only if no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: saved PLAYLIST_MODE first, SEQUENTIAL when absent, the other
     * sources only without preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneDevice()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Below API 23 no runtime grant exists, so this is always true there; on newer systems the
     * user must allow system settings writes.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
            Settings.System.canWrite(this));
    }

    /**
     * A missing TelephonyManager counts as a phone, so only a device that reports PHONE_TYPE_NONE
     * loses the ringtone option.
     */
    private boolean isPhoneDevice() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        String typeName;
        switch (soundType) {
        case RingtoneManager.TYPE_RINGTONE:
            typeName = getString(R.string.ringtone);
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            typeName = getString(R.string.notification_sound);
            break;

        case RingtoneManager.TYPE_ALARM:
            typeName = getString(R.string.alarm_sound);
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return typeName;
    }

    /**
     * Remembers the requested sound and track, then offers the system screen for writing settings.
     * The answer returns through onActivityResult under REQUEST_WRITE_SETTINGS, which resumes with
     * setSoundWithPermission; declining or cancelling clears the pending pair to -1.
     */
    private void requestSettingsPermission(final int soundType, int trackIndex) {
        pendingRequestCode = soundType;
        pendingRequestArg = trackIndex;
        String dialogMessage = getString(R.string.write_settings_permission_request);
        showChoiceDialog(
            dialogMessage,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    switch (i) {
                    // yes button clicked
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.velvibex.elvispresley"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    default:
                        Audio199325.this.pendingRequestCode = -1;
                        Audio199325.this.pendingRequestArg = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    Audio199325.this.pendingRequestCode = -1;
                    Audio199325.this.pendingRequestArg = -1;
                }
            }
        );
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid and the item is not a live stream, and that a ringtone is only set on a phone. Then
     * it hands the item, playlist folder and type to SetRingtoneService; each failure shows its
     * own toast instead.
     */
    private void startSetRingtone(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (isPhoneDevice() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.velvibex.elvispresley.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.velvibex.elvispresley.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.velvibex.elvispresley.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * -1 in both fields means no request is pending; otherwise they hold the REQUEST_ constant and
     * track index to resume with after a permission or settings round trip.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;
    /**
     * The REQUEST_ constants double as permission request codes, so onRequestPermissionsResult can
     * tell which sound was wanted. With storage already granted, the code maps straight to a
     * RingtoneManager type, for example REQUEST_ALARM_SOUND (3) to TYPE_ALARM, and the pending
     * pair is cleared. Without it, the pair stays set until the permission result arrives.
     */
    private void setSoundWithPermission(int ringtoneType, int trackIndex) {
        pendingRequestCode = ringtoneType;
        pendingRequestArg = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // True when the user denied the permission earlier; a dialog explains first, and only
            // its OK button asks the system.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before asking for it.
                String dialogMessage = getString(R.string.file_save_permission_request);
                showChoiceDialog(
                    dialogMessage,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            switch (i) {
                                // yes button clicked
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio199325.this,
                                        new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                    break;

                                default:
                                    Audio199325.this.pendingRequestCode = -1;
                                    Audio199325.this.pendingRequestArg = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            Audio199325.this.pendingRequestCode = -1;
                            Audio199325.this.pendingRequestArg = -1;
                        }
                    }
                );
            } else {
                // ringtoneType doubles as the permission request code.
                ActivityCompat.requestPermissions(this,
                    new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    ringtoneType);
            }
        } else {
            // Any code other than the three sound requests falls through and only clears the
            // pending pair.
            switch (ringtoneType) {
                case REQUEST_RINGTONE:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_NOTIFICATION_SOUND:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_ALARM_SOUND:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
        case REQUEST_RINGTONE:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSetRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case REQUEST_NOTIFICATION_SOUND:
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSetRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case REQUEST_ALARM_SOUND:
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSetRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * statusText is updated even when the view is missing, so a later setTrackTitle after
     * recreation can still restore the text.
     */
    private void setTrackTitle(String trackTitle) {
    	statusText = trackTitle;
        if (trackTitleText == null) {
        	trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
        	trackTitleText.setText(trackTitle);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(timeText);
        }
    }

    /**
     * Empty or null messages are ignored; the single toast is created on first use and its text
     * replaced each time.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Re-finds the seek bar on each call, since onStop clears the field. It is enabled only while
     * the service plays this playlist. A position or duration of -1 shows "0:00". While playing,
     * positionUpdater is scheduled a second later. The title is fetched from the service only when
     * trackTitleText is null, which playTrackAt and onStop arrange.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleText == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int trackPosition = audioService.getPosition();
                    if (trackPosition != -1) {
                        seekBar.setProgress(trackPosition);
                        setCurrentTimeText(TimeFormat.format(trackPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int trackDuration = audioService.getDuration();
                    if (trackDuration != -1) {
                        setTotalTimeText(TimeFormat.format(trackDuration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only on this playlist; progress set from code or
                // broadcasts just updates the bar.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Each tick sets the time text to the current blinkVisible state and then flips it, so with
     * the initial false the first tick hides the text and the next shows it. It runs while paused
     * and is stopped, with the text forced visible, on preparing, playing and stopped.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeText != null) {
                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;

    /**
     * Re-posts itself every 1000 ms while the service reports playing, and the chain ends at the
     * first tick that finds playback stopped or paused; a position of -1 shows "0:00".
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int trackPosition = audioService.getPosition();
                    if (trackPosition != -1) {
                        seekBar.setProgress(trackPosition);
                        setCurrentTimeText(TimeFormat.format(trackPosition));
                    } else {
                        seekBar.setProgress(trackPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    public void onItemClick(int trackIndex) {
        if (trackIndex >= 0) {
            playTrackAt(trackIndex);
        }
    }

    /**
     * Marks the index on our playlist, then plays only if the adapter has an item there and the
     * service exists. It gives the service our playlist with continuous playback off and sends the
     * play action with the index. trackTitleText is cleared so the next updateSeekBar takes the
     * title from the service. If the service is not bound yet, the same intent is used to bind it.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter audioItemAdapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = audioItemAdapter != null ? audioItemAdapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setContinuePlayback(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.velvibex.elvispresley.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            trackTitleText = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by BUTTON_POSITIVE versus
     * BUTTON_NEGATIVE; back or outside touch goes to the cancel listener.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener choiceClickListener,
                                  DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, choiceClickListener)
            .setNegativeButton(android.R.string.cancel, choiceClickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * May be called from a lookup task's callback, so it clears the task state at once and posts
     * the dialog work to the main thread handler. A result not identical to LookupResult.empty()
     * adds its song title under the item title after a blank line, plus a stream block: online or
     * offline status, current and unique listeners, peak, max and bitrate. Otherwise only the
     * title remains.
     */
    private void showTrackInfo(final AudioItem item, final LookupResult lookupResult) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String newLine = System.getProperty("line.separator");
                    if (lookupResult != null && lookupResult != LookupResult.empty()) {
                        if (lookupResult.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + lookupResult.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        // A non-zero status selects the online text; zero selects offline.
                        trackInfoShoutcast = (lookupResult.status != 0 ?
                            getString(R.string.metadata_status_online) :
                            getString(R.string.metadata_status_offline))
                            + newLine +
                            getString(R.string.metadata_current_listeners, lookupResult.currentListeners,
                                lookupResult.uniqueListeners) + newLine +
                            getString(R.string.metadata_peak_listeners, lookupResult.peakListeners) + newLine +
                            getString(R.string.metadata_max_listeners, lookupResult.maxListeners) + newLine +
                            getString(R.string.metadata_bitrate, lookupResult.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoShoutcast = "";
                    }
                    // The description always comes from the item, and the scroll resets to the top
                    // because this is new content.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                }
            });
        }
    }

    /**
     * False for null and for the uri that last failed, so live streams skip a lookup that failed
     * before and show the bare dialog at once.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastErrorHtml));
    }

    /**
     * The settings request uses 50, outside 1 to 3, so onActivityResult never confuses it with a
     * permission code. The dialog ids share values with the permission codes, which is harmless
     * because dialogs and permission results use separate callbacks.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio199325_activity_title);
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 &&
                    pendingRequestArg != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingRequestArg);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.velvibex.elvispresley.extra.TRACK_INDEX", playlist != null ?
                        playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.velvibex.elvispresley.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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

    // The item id carries the track index; the group id selects the action.
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the track index set when the menu was built; -1, and any unknown
        // group, go to the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch(item.getGroupId()) {
                // Sound choices 1 to 3 first need settings access on API 23 and above, then the
                // storage permission; a feature flag set to false makes the choice do nothing.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_RINGTONE, trackIndex);
                        } else {
                            requestSettingsPermission(REQUEST_RINGTONE, trackIndex);
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_NOTIFICATION_SOUND, trackIndex);
                        } else {
                            requestSettingsPermission(REQUEST_NOTIFICATION_SOUND, trackIndex);
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_ALARM_SOUND, trackIndex);
                        } else {
                            requestSettingsPermission(REQUEST_ALARM_SOUND, trackIndex);
                        }
                    }
                    break;

                // Share falls back to naming the app when the item text is empty; the chooser
                // starts only if an intent was built.
                case 4:
                    if (shareEnabled) {
                        AudioItem audioItem;
                        Intent sendIntent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String listeningText = buildListeningText(audioItem);
                                if (listeningText.length() == 0) {
                                    listeningText = getString(R.string.listening_to,
                                        AppName.get(this, appNameIndex));
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;

                // showDialog leads into onPrepareDialog, which starts the actual lookup for
                // gettingTrackInfoItem.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            gettingTrackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // The third download argument carries the autoplay choice, matching the AUTOPLAY
                // extra in the intent used when the cache service is not connected. Live streams
                // and non-cacheable items are skipped.
                case 11:
                    // Cache and Play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.velvibex.elvispresley.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.velvibex.elvispresley.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.velvibex.elvispresley.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Same as cache-and-play, but with autoplay false.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.velvibex.elvispresley.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.velvibex.elvispresley.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.velvibex.elvispresley.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the connected cache service; with none, nothing is sent.
                case 13:
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;

                case 14:
                case 15:
                    playTrackAt(trackIndex);
                    break;

                // Pause and stop act only when the chosen row is the service's current track on
                // this same playlist, so a menu from a stale row cannot stop other audio.
                case 16:
                    if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 0;
                        audioService.setContinuePlayback(false);
                        final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 0;
                        audioService.setContinuePlayback(false);
                        final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // Restart from the beginning: on the playing track, seek to 0 and reset stored
                // cache progress; on another track, only reset stored progress, which needs the
                // cache service. The list redraws only when something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean handled = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 0;
                            audioService.setContinuePlayback(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(
                                    playlist.getUri(trackIndex), 0);
                            }
                            handled = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(
                                    playlist.getUri(trackIndex), 0);
                                handled = true;
                            }
                        }
                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached file, through the connected service or through a DELETE
                // intent when it is not connected.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.delete(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.velvibex.elvispresley.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.velvibex.elvispresley.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio199325_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            // With NO_ID as the inflated id, the inflated root keeps the id from its own layout
            // file; a failed inflate hides the stub.
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View view = musicControls.inflate();
            if (view == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView is used without a null check, so the layout must provide R.id.recycler.
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; the share text falls back to the station's name.
        if (appNameIndex == -1) appNameIndex = AppName.getIndex(this);
        boolean hasTrackInfo = false;
        if (savedInstanceState != null) {
            // hasTrackInfo becomes true when the dialog was showing or a lookup was in flight;
            // either makes the playlist load accept no saved copy age.
            hasTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                hasTrackInfo = true;
            }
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        pendingRefresh = false;
        if (!Audio199325_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio199325_track_types,
                R.array.Audio199325_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 h, so normally a saved copy up to a day old is accepted; while
                // restoring track info the limit is 0.
                long acceptableAgeMillis = (
                        !showingTrackInfo &&
                        !hasTrackInfo) ?
                    86400000L : 0L;
                loadPlaylist(acceptableAgeMillis);
            } else {
                // Build the playlist directly from the resource arrays.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Same id as in expandPlaylist, so isSamePlaylist can match this list with the one
                // the service may already hold.
                expander.id = "Audio199325/playlist_673684_580972_199325";
                Playlist.PlaylistExpander trackExpander = expander.addTracks(
                    this,
                    R.array.Audio199325_track_files,
                    R.array.Audio199325_track_titles,
                    R.array.Audio199325_track_descriptions,
                    R.array.Audio199325_track_types);
                trackExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.className = getClass().getName();
                playlist = trackExpander.build();
                refreshList();
            }
        } else {
            // The manager is busy, for example after rotation; a fresh start still needs
            // playlistExpandable, while a restored start already has it from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio199325_track_types,
                    R.array.Audio199325_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio199325_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.initialize();

        // Stored as soon as the display is known; rotation keeps -1 if there is no display.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Paints the controls with the theme's text color until onToolbarSwatchReady supplies a
        // swatch.
        applyColorTheme(Color.WHITE);
    }

    private int rotation = -1;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            default:
                dialog = super.onCreateDialog(id);
                break;

            case DIALOG_SHOW_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);

        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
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

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;

        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                String shareText = "";
                // Prefers the service's now-playing text, skipping the no_track placeholder, and
                // appends the uri for URL items. With no track it describes our current item, and
                // with nothing at all it names the station.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                        !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isUrl()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    shareText = buildListeningText(audioItem);
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                        AppName.get(this, appNameIndex));
                }
                // Construct a sharing intent.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                handled = false;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Saves the first fully visible row, or 0 when none is, under listIndex, which refreshList
     * scrolls back to. The playlist's player state name and current index are saved as well. These
     * go into the per-activity preferences, not getAppPrefs.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int visibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visibleItem == RecyclerView.NO_POSITION) visibleItem = 0;
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", visibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_SHOW_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView infoText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (infoText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            infoText.setText(trackInfoTitle);
                        } else {
                            infoText.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    infoText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (infoText != null) {
                            infoText.setText(trackInfoArtist);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (infoText != null) {
                            infoText.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    infoText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (infoText != null) {
                            infoText.setText(trackInfoAlbum);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (infoText != null) {
                            infoText.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    infoText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (infoText != null) {
                            infoText.setText(trackInfoYear);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (infoText != null) {
                            infoText.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    infoText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (infoText != null) {
                            infoText.setText(trackInfoShoutcast);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (infoText != null) {
                            infoText.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    infoText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (infoText != null) {
                            infoText.setText(trackInfoDescription);
                            infoText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog lays out its text;
                            // scrolling straight away would be limited by the old content height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (infoText != null) {
                            infoText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Live streams use MetadataTask unless isNewHtml rejects the uri. Other items use
            // AssetInfoTask for packaged assets and HttpMetadataTask otherwise, and both outcomes
            // of these tasks end in showTrackInfo with LookupResult.empty().
            final AudioItem item = gettingTrackInfoItem;
            if (item != null) {
                boolean liveStream = (item.type.isLiveStream());
                if (liveStream) {
                    if (isNewHtml(item.uri)) {
                        gettingTrackInfoItem = item;
                        MetadataTask.LookupListener callback = new MetadataTask.LookupListener() {
                            @Override
                            public void onResult(LookupResult result) {
                                showTrackInfo(item, result);
                            }

                            @Override
                            public void onError(String uri, int code) {
                                showTrackInfo(item, LookupResult.empty());
                            }
                        };

                        MetadataTask metadataTask = new MetadataTask(callback);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, LookupResult.empty());
                    }
                } else {
                    gettingTrackInfoItem = item;
                    TrackInfoListener callback = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            showTrackInfo(item, LookupResult.empty());
                        }
                    };
                    Runnable failure = new Runnable() {
                        @Override
                        public void run() {
                            showTrackInfo(item, LookupResult.empty());
                        }
                    };

                    // Asset paths are relative to the playlist folder: folder "music" with uri
                    // "a.mp3" opens "music/a.mp3". An empty or null folder uses the uri as is, as
                    // does a list that is still loading after the screen was recreated.
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback, failure);
                        trackInfoTask = assetInfoTask;
                        try {
                            String trackPath = item.uri;
                            final String trackFolder = playlist != null ? playlist.folder : null;
                            if (trackFolder != null && !"".equals(trackFolder)) {
                                trackPath = trackFolder + "/" + trackPath;
                            }
                            // openFd throws IOException for a missing or compressed asset, which
                            // leads to the catch below.
                            AssetFileDescriptor afd = getAssets().openFd(trackPath);
                            assetInfoTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                                        // Records the failed uri and shows the dialog with the
                                        // title alone and an empty description, posted because
                                        // this runs inside showDialog's prepare step.
                                        lastErrorHtml = item.uri;
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = "";
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_SHOW_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        HttpMetadataTask httpTask = new HttpMetadataTask(callback, failure);
                        trackInfoTask = httpTask;
                        httpTask.execute(item.uri);
                    }
                }
            } else {
                // Nothing to look up, as after a cancel; the progress dialog is removed on a later
                // turn of the main loop, not while it is being prepared.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem menuItem = shuffleMenu.findItem(
                    getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int menuItemId;
                switch (getRepeatMode()) {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem menuItem = repeatMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio199325_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    private boolean retainingInstance;
    @Override
    public Object onRetainCustomNonConfigurationInstance () {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastErrorHtml);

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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.velvibex.elvispresley.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.velvibex.elvispresley.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velvibex.elvispresley.broadcast.STATE_CHANGED");
            filter.addAction("com.velvibex.elvispresley.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.velvibex.elvispresley.broadcast.POSITION_CHANGED");
            filter.addAction("com.velvibex.elvispresley.broadcast.TRACK_CHANGED");
            filter.addAction("com.velvibex.elvispresley.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            AudioServiceReceiver receiver = new AudioServiceReceiver();
            audioServiceReceiver = receiver;
            if (receiver != null) {
                registerReceiver(receiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velvibex.elvispresley.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.velvibex.elvispresley.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            SetRingtoneReceiver receiver = new SetRingtoneReceiver();
            setRingtoneReceiver = receiver;
            if (receiver != null) {
                registerReceiver(receiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velvibex.elvispresley.Audio199325.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.velvibex.elvispresley.Audio199325.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.velvibex.elvispresley.Audio199325.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.velvibex.elvispresley.Audio199325.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.velvibex.elvispresley.Audio199325.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            PlaylistManagerReceiver receiver = new PlaylistManagerReceiver();
            playlistManagerReceiver = receiver;
            if (receiver != null) {
                registerReceiver(receiver, filter);
            }
        }

        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio199325_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        trackTitleText = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Every broadcast is ignored unless the service plays this playlist, so another screen's
     * playback never changes this bar. After each state change the list is redrawn so the
     * highlighted row follows the service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.velvibex.elvispresley.broadcast.STATE_CHANGED".equals(action)) {
                    String audioStateString = intent.getStringExtra("com.velvibex.elvispresley.extra.STATE");
                    // valueOf throws if the STATE extra is missing or names no constant.
                    AudioService.PlaybackState audioState = AudioService.PlaybackState.valueOf(audioStateString);
                    switch (audioState) {
                        // Preparing shows the new title and the pause button at once and resets
                        // the time to "0:00" before any position arrives.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeText != null) {
                                blinkTimer.stop();
                                currentTimeText.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        case Playing:
                            // updateSeekBar restarts the one-second position updates, which stop
                            // whenever the service is not playing.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeText != null) {
                                blinkTimer.stop();
                                currentTimeText.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;

                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && currentTimeText != null) {
                                blinkTimer.stop();
                                currentTimeText.setVisibility(View.VISIBLE);
                            }
                            // After a stop the title is blanked, except when it already shows the
                            // no_track placeholder.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            	setTrackTitle("");
                            }
                            break;

                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.velvibex.elvispresley.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra defaults to 0.
                        int currentPosition = intent.getIntExtra("com.velvibex.elvispresley.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    }
                } else if ("com.velvibex.elvispresley.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.velvibex.elvispresley.extra.NOW_PLAYING_TEXT");
                    // Empty text turns into the no_track placeholder. While stopped, any other
                    // text is blanked unless the title already shows the placeholder, matching the
                    // Stopped case above.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.velvibex.elvispresley.broadcast.TRACK_CHANGED".equals(action)) {
                    // NOTE: ignored
                } else if ("com.velvibex.elvispresley.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.velvibex.elvispresley.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.velvibex.elvispresley.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // NOTE: ignored
            } else if ("com.velvibex.elvispresley.SetRingtoneService.ERROR".equals(action)) {
                // NOTE: ignored
            }
        }
    }

    // Hands the new playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers assign the new list to playlist before calling, so the identity test skips the
        // index mapping only when the service already holds this exact object. If the service
        // holds an unrelated playlist it keeps it and nothing changes. Otherwise the service's
        // current track is found in the new list, first through the service list's index when it
        // still matches the playing item, then by item, then by uri. For example, if the playing
        // item sits at index 4 in the new list, that becomes its current index. The playback state
        // is copied over as well.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (servicePlaylist != playlist) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int listIndex = servicePlaylist.getCurrentIndex();
                    if (listIndex == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(listIndex),
                                              audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            listIndex = newPlaylist.indexOf(currentItem);
                            if (listIndex == -1) {
                                listIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            listIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(listIndex)) {
                        newPlaylist.setCurrentIndex(listIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Loaded and expanded results replace our playlist with the manager's current one, apply the
     * saved repeat and shuffle, sync the service and redraw. Each receive also computes
     * isPlayingThisPlaylist against the old playlist before the swap, treating a service with no
     * playlist as ours. A loaded result is saved back and the seek bar and blink refreshed,
     * NOT_LOADED falls back to expanding, and expanded results end the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.velvibex.elvispresley.Audio199325.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isPlayingThisPlaylist = audioService != null &&
                    (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist temporaryPlaylist = Audio199325_PlaylistManager.getCurrentPlaylist();
                if (temporaryPlaylist != null) {
                    playlist = temporaryPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.velvibex.elvispresley.Audio199325.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.velvibex.elvispresley.Audio199325.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingThisPlaylist = audioService != null &&
                    (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist temporaryPlaylist = Audio199325_PlaylistManager.getCurrentPlaylist();
                if (temporaryPlaylist != null) {
                    playlist = temporaryPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.velvibex.elvispresley.Audio199325.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // NOTE: does nothing
            } else if ("com.velvibex.elvispresley.Audio199325.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.velvibex.elvispresley.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for an unknown status name; only ERROR_EXPANDING hides the
                    // spinner, and other errors leave it running.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * If the menu is not built yet, only the request is recorded and onCreateOptionsMenu applies
     * it.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    /**
     * The playlist is put into the manager's shared slot before the service starts, because the
     * SAVE action carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
            "com.velvibex.elvispresley.Audio199325.PlaylistManager.action.SAVE",
            null, this, Audio199325_PlaylistManager.class);
        saveIntent.putExtra("com.velvibex.elvispresley.PlaylistManager.extra.FILENAME",
            "Audio199325_playlist.json");
        Audio199325_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Puts an empty list with this playlist's id and saved modes into the manager's slot, then
     * passes the resource array ids for the manager to fill it and save it afterwards. The
     * application context is used for the intent. The spinner shows until PLAYLIST_EXPANDED or
     * ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
           "com.velvibex.elvispresley.Audio199325.PlaylistManager.action.EXPAND",
           null, getApplicationContext(), Audio199325_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio199325/playlist_673684_580972_199325";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio199325_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.velvibex.elvispresley.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio199325_track_files);
        expandIntent.putExtra("com.velvibex.elvispresley.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio199325_track_titles);
        expandIntent.putExtra("com.velvibex.elvispresley.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio199325_track_descriptions);
        expandIntent.putExtra("com.velvibex.elvispresley.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio199325_track_types);
        expandIntent.putExtra("com.velvibex.elvispresley.PlaylistManager.extra.FILENAME", "Audio199325_playlist.json");
        expandIntent.putExtra("com.velvibex.elvispresley.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        showRefreshAction();
    }

    /**
     * The first call creates the adapter with this activity as its click and context listeners;
     * later calls just swap the playlist. The scroll position saved by savePlaybackState is
     * restored. With pendingRefresh set, track 0 starts when the service is stopped, or paused on
     * a different playlist.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio199325));
            } else {
                AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.setPlaylist(playlist);
                }
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                int visibleItem = settings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(visibleItem);
                }
            }
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                    (audioService.isPaused() && !playlistsMatch)) {
                    playTrackAt(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * Feature switches read when building the context menu and the options menu and when handling
     * their choices.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * Brings the cache records in line with the files and with what the service is playing, on a
     * background thread, and returns a Boolean saying whether anything changed. The activity field
     * must be set before execute. The loop checks isCancelled on every row so onStop can end it
     * early.
     */
    final class CacheStateTask extends AsyncTask<Object, Object, Object> {
        Audio199325 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean cacheChanged;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean canDownload = ConnectivityUtils.isAutoDownloadAllowed();
                AudioCacheService ac = activity.audioCacheService;
                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, each row is compared with
                    // AudioItem.empty() in place of the service's current item.
                    AudioItem currentItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    cacheChanged = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentTrackCheck = (item.isSameTrack(currentItem));
                            if (ac.contains(uri)) {
                                CacheItem ci = ac.getItem(uri);
                                // A record marked complete whose file is gone is marked incomplete
                                // again, so the row no longer claims a local copy.
                                if (ci.complete) {
                                    boolean fileExists = (
                                    ac != null && uri != null && uri.length() > 0 &&
                                    new File(ac.getPath(uri)).exists());
                                    if (!fileExists) {
                                        ac.setComplete(uri, false);
                                        cacheChanged = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = ci.status;
                                // Queued entries are downloaded only when auto-download is allowed,
                                // and only for cacheable items that are not live streams.
                                if (canDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable()) {
                                        if (!item.type.isLiveStream()) {
                                            ac.download(item.uri, false, false);
                                        }
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isPlayingThisPlaylist || !currentTrackCheck) {
                                        ac.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        cacheChanged = true;
                                    }
                                }
                            }
                            // This runs whether or not the uri is already in the cache, so the
                            // current track is always marked streaming, playing or paused
                            // according to the service.
                            if (isPlayingThisPlaylist && currentTrackCheck) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        ac.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        cacheChanged = true;
                                    } else {
                                        ac.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        cacheChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    ac.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the missing-file check runs.
                    int count = activity.playlist.size();
                    cacheChanged = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (ac.contains(uri) && ac.getItem(uri).complete) {
                                boolean fileExists = (
                                ac != null && uri != null && uri.length() > 0 &&
                                new File(ac.getPath(uri)).exists());
                                if (!fileExists) {
                                    ac.setComplete(uri, false);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
                cacheChanged = false;
            }
            return cacheChanged;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // onPostExecute runs on the main thread, so the adapter can be told to redraw here; a
            // cancelled task or an unchanged cache leaves the list alone.
            final boolean cacheChanged = ((Boolean) result);
            if (!isCancelled() && cacheChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
