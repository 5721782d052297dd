/*
 * Holds one MediaPlayer at a time. start() releases the old player, sets the data source,
 * broadcasts Preparing, the title and the track index, then prepares asynchronously; onPrepared
 * applies any pending seek and starts playback. The playlist object is shared with the binding
 * screen, which sets it before sending PLAY, and every state change is written into the playlist
 * and broadcast together with the current item. The cache service is bound in onCreate and used
 * only once it is connected. A preparation or playback error releases the player, stops, and
 * broadcasts a message that names the title.
 */
package com.velvibex.elvispresley;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of the playlist a screen hands it with MediaPlayer: bundled assets from the
 * playlist's folder, remote files from the audio cache when it holds them or else streamed, live
 * streams streamed. It is bound by the screens and started with the PLAY, PAUSE, STOP, NEXT and
 * PREVIOUS actions, and broadcasts every change. With continue playback on, the position of a
 * paused or stopped track is saved in the cache as its progress.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION = "com.velvibex.elvispresley.audio.action.";
    private static final String EXTRA = "com.velvibex.elvispresley.extra.";
    private static final String BROADCAST = "com.velvibex.elvispresley.broadcast.";

    /** The kind of screen that drives the service, echoed in STATE_CHANGED: 0 audio, 2 podcast. */
    public int playerType;

    /**
     * volatile, so a value written on one thread is seen by readers on another without locking.
     */
    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    private volatile PlaybackState state = PlaybackState.Stopped;
    private volatile boolean streaming;
    private volatile String nowPlayingText = "";
    private boolean continuePlayback;
    /**
     * Null whenever nothing is loaded, since release sets it back; the methods that use it check
     * the state first.
     */
    private MediaPlayer player;
    /** Where the next prepared track starts, in ms; -1 for its start. */
    private int pendingSeek = -1;
    private AudioCacheService cache;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder wraps a reference to the cache service; until this runs, cache is null,
            // remote tracks are streamed and no progress is saved.
            cache = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // BIND_AUTO_CREATE creates the cache service if needed and keeps it alive while this
        // service stays bound.
        bindService(new Intent("com.velvibex.elvispresley.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and is ignored.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // Keeps the previous player type when the extra is absent.
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
            play(intent.getIntExtra(EXTRA + "TRACK_INDEX", -1), intent.getIntExtra(EXTRA + "SEEK_TO", -1));
        } else if (getPauseAction().equals(action)) {
            // Pause acts only while playing, so a pause sent during Preparing is ignored.
            if (state == PlaybackState.Playing) {
                player.pause();
                saveProgress();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            // Saves the position before release, because afterwards no player is left to ask.
            saveProgress();
            release();
            setState(PlaybackState.Stopped);
        } else if (getNextAction().equals(action)) {
            // When next reports false, nothing changes and the current playback continues.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                start(playlist.getCurrentItem(), -1);
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                // Whatever index previous leaves becomes the new track, which is started from its
                // beginning.
                playlist.previous();
                start(playlist.getCurrentItem(), -1);
            }
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service to
        // redeliver the command.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        release();
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /** -1 plays the playlist's current track, or its first. A paused track resumes. */
    private void play(int index, int seekTo) {
        if (playlist == null) {
            return;
        }
        if (index < 0) {
            // Example: a current index of 3 plays track 3, and a negative current index plays
            // track 0.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            broadcastError(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        playlist.setCurrentIndex(index);
        // Resuming keeps the player and its position and ignores seekTo; every other case,
        // including the same track while Playing, restarts from scratch.
        if (state == PlaybackState.Paused && item.isSameTrack(currentItem)) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            start(item, seekTo);
        }
    }

    private void start(AudioItem item, int seekTo) {
        // Releasing first keeps a single MediaPlayer alive, and a released player delivers no
        // further callbacks for the previous track.
        release();
        currentItem = item;
        nowPlayingText = item.title != null ? item.title : "";
        // Stored before prepareAsync so that onPrepared can apply it; there, -1 and 0 both mean
        // the start.
        pendingSeek = seekTo;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Asset paths are relative to the playlist folder.
                String folder = playlist.folder;
                // Example: folder music and uri a.mp3 open music/a.mp3, while a null or empty
                // folder opens a.mp3.
                AssetFileDescriptor afd = getAssets().openFd(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // MediaPlayer holds its own handle once setDataSource returns, so the descriptor
                // can be closed here.
                afd.close();
                streaming = false;
            } else if (cache != null && cache.isCached(item.uri) && new File(cache.getPath(item.uri)).exists()) {
                player.setDataSource(cache.getPath(item.uri));
                streaming = false;
            } else {
                player.setDataSource(item.uri);
                streaming = true;
            }
            // Preparing is broadcast before the title and the index, and it already carries the
            // new currentItem.
            setState(PlaybackState.Preparing);
            broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText));
            broadcast(new Intent(BROADCAST + "TRACK_CHANGED").putExtra(EXTRA + "TRACK_INDEX", playlist.getCurrentIndex()));
            // Asynchronous, so a network source does not block this thread; onPrepared or onError
            // follows.
            player.prepareAsync();
        } catch (IOException e) {
            // IOException from openFd or setDataSource lands here; a missing asset file, for
            // example, stops playback and broadcasts an error.
            fail(e.toString());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Only positive values seek, so a pending value of 0 or -1 starts at the beginning;
        // example: PLAY with SEEK_TO 90000 begins 90 seconds in.
        if (pendingSeek > 0) {
            mp.seekTo(pendingSeek);
        }
        pendingSeek = -1;
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** At a track's end the playlist moves on by its repeat and shuffle modes, or playback stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // COMPLETED lets the playlist apply its repeat and shuffle modes; when it declines, the
        // player is released and the state becomes Stopped.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            start(playlist.getCurrentItem(), -1);
        } else {
            release();
            setState(PlaybackState.Stopped);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("MediaPlayer error " + what + ", " + extra);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /** Stopped first, then the error, which takes the title slot the Stopped handler cleared. */
    private void fail(String reason) {
        release();
        setState(PlaybackState.Stopped);
        // nowPlayingText still holds the failed track's title, because fail does not clear it.
        broadcastError(getString(R.string.unable_to_play_track, nowPlayingText, reason));
    }

    private void saveProgress() {
        // Saves only with continue playback on, a connected cache and an existing player past
        // Preparing, when the player has no position to report yet.
        if (continuePlayback && cache != null && player != null && state != PlaybackState.Preparing) {
            cache.setProgress(currentItem.uri, player.getCurrentPosition());
        }
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The shared playlist carries the state, so list rows can show it without asking the
            // service.
            playlist.playerState = newState;
        }
        // Every state change carries the player type and the current item, which is null before
        // the first track.
        broadcast(new Intent(BROADCAST + "STATE_CHANGED")
                .putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType)
                .putExtra(EXTRA + "CURRENT_ITEM", currentItem));
    }

    private void broadcastError(String message) {
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Keeps the caller's instance, so the screen and the service share one index and order. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setContinuePlayback(boolean continuePlayback) {
        this.continuePlayback = continuePlayback;
    }

    public PlaybackState getState() {
        return state;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        return streaming;
    }

    /** In ms; -1 when no track is prepared. */
    public int getPosition() {
        // Preparing and Stopped give -1, since the player is then null or not yet ready.
        return state == PlaybackState.Playing || state == PlaybackState.Paused ? player.getCurrentPosition() : -1;
    }

    /** In ms; -1 when unknown, as for a live stream. */
    public int getDuration() {
        // A live stream reports -1 even while playing.
        return (state == PlaybackState.Playing || state == PlaybackState.Paused) && !currentItem.type.isLiveStream()
                ? player.getDuration() : -1;
    }

    /** Seeks a prepared track, or remembers where the next one starts. */
    public void seekTo(int millis) {
        // Only a prepared player is seeked and POSITION_CHANGED broadcast; in other states the
        // value goes into pendingSeek, which onPrepared applies unless a later start() replaces it
        // first.
        if (state == PlaybackState.Playing || state == PlaybackState.Paused) {
            player.seekTo(millis);
            broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", millis));
        } else {
            pendingSeek = millis;
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Without a playlist the mode is dropped, and getRepeatMode then reports OFF.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
