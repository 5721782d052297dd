/*
 * Runs playlist jobs in the background. LOAD reads a playlist file and keeps it if it is recent
 * enough, EXPAND builds a fuller playlist from string-array resources, and SAVE writes the current
 * playlist to a file. Jobs arrive as intents and run one at a time on the IntentService worker
 * thread, while CANCEL is acted on at once in onStartCommand on the main thread, which is why the
 * shared fields are volatile. The current playlist sits in a static field that outlives each
 * service instance, and each status change is stored in private shared preferences so the static
 * status queries can read it from other components. Results go out as broadcasts carrying the
 * filename, playlist id or status.
 */
package com.velvibex.elvispresley;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast26476_PlaylistManager
    extends IntentService {
  /**
   * Last status set by this instance; setStatus mirrors it to preferences, and error broadcasts
   * send it.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set by a CANCEL intent; checked before a loaded playlist is kept and before expanding.
   */
  private volatile boolean cancelled;
  
  /**
   * The file job in use for reading or writing; each load and save replaces it, so a cancel
   * reaches the latest one.
   */
  private volatile Playlist.PlaylistFile playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;
  
  /**
   * Static, so the playlist stays between jobs and service instances in the process; LOAD and
   * EXPAND replace it, and EXPAND and SAVE read it.
   */
  private static Playlist currentPlaylist;

  public Podcast26476_PlaylistManager() {
    super("Podcast26476_PlaylistManager");
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
  
  /**
   * Returns UNKNOWN when nothing has been stored yet; a stored value must be the name of a
   * PlaylistStatus constant, since valueOf accepts nothing else.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences(
        "com.velvibex.elvispresley.Podcast26476.PlaylistManager", Context.MODE_PRIVATE);
    if(prefs != null && prefs.contains("STATUS")) {
      status = PlaylistStatus.valueOf(
          prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  static boolean isExpanding(ContextWrapper contextWrapper) {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }
  
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }
  
  /**
   * Sends the error broadcast with the current status, adding filename and playlist id only when
   * they are non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(
        "com.velvibex.elvispresley.Podcast26476.PlaylistManager.broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(
        "com.velvibex.elvispresley.PlaylistManager.extra.STATUS", status.name());
    if(filename != null) {
      broadcastIntent.putExtra(
          "com.velvibex.elvispresley.PlaylistManager.extra.FILENAME", filename);
    }
    if(playlistId != null) {
      broadcastIntent.putExtra(
          "com.velvibex.elvispresley.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    sendBroadcast(broadcastIntent);
  }
  
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    
    SharedPreferences prefs = getSharedPreferences(
        "com.velvibex.elvispresley.Podcast26476.PlaylistManager", Context.MODE_PRIVATE);
    if(prefs != null) {
      SharedPreferences.Editor edit = prefs.edit();
      if(edit != null) {
        // commit writes synchronously, so a status query made right after sees the new value.
        edit.putString("STATUS", status.name()); edit.commit();
      }
    }
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
  }
  
  /**
   * Runs on the main thread before the intent is queued, so a CANCEL takes effect while a LOAD or
   * EXPAND is still running on the worker thread; the CANCEL intent is still queued afterwards.
   */
  @Override
  public int onStartCommand (Intent intent, int flags, int startId) {
    if(intent != null) {
      String action = intent.getAction();
      if("com.velvibex.elvispresley.Podcast26476.PlaylistManager.action.CANCEL".equals(action)) {
        cancelled = true;
        if(playlistLoader != null) playlistLoader.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
        if(playlistExpander != null) playlistExpander.cancel();
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
  
  @Override
  protected void onHandleIntent (Intent intent) {
    if(intent != null) {
      final String action = intent.getAction();
      if("com.velvibex.elvispresley.Podcast26476.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(
              "com.velvibex.elvispresley.PlaylistManager.extra.FILENAME");
        // Defaults to one day in milliseconds; zero or less turns off the age check in
        // loadPlaylist.
        long maxAgeMilliSecs = intent.getLongExtra(
              "com.velvibex.elvispresley.PlaylistManager.extra.MAX_AGE_MILLISECS",
              86400000L);
        if(filename != null && !"".equals(filename)) {
          // Sets FRESH, STALE, NOT_FOUND or ERROR_LOADING along the way, or leaves LOADING when
          // the read was cancelled.
          Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
          // if loader is not cancelled and is not reporting cancelled
          if(!cancelled && (playlistLoader == null || !playlistLoader.isCancelled())
                        && (playlistExpander == null || !playlistExpander.isCancelled())) {
            // A null playlist leaves status as STALE, NOT_FOUND or ERROR_LOADING.
            if(playlist != null) {
              if(playlist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(
                    "com.velvibex.elvispresley.Podcast26476.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                setCurrentPlaylist(playlist);
                broadcastIntent.putExtra(
                    "com.velvibex.elvispresley.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcastIntent);
              }
              
            } else {
              // The not-loaded broadcast carries the status loadPlaylist left, so receivers can
              // tell a stale file from a missing or unreadable one.
              Intent erroneousIntent = new Intent();
              erroneousIntent.setAction(
                  "com.velvibex.elvispresley.Podcast26476.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              erroneousIntent.addCategory(Intent.CATEGORY_DEFAULT);
              erroneousIntent.putExtra(
                  "com.velvibex.elvispresley.PlaylistManager.extra.STATUS", status.name());
              erroneousIntent.putExtra(
                  "com.velvibex.elvispresley.PlaylistManager.extra.FILENAME", filename);
              sendBroadcast(erroneousIntent);
            }
            
          } else {
            // A playlist that was read is still dropped when a cancel arrived in the meantime.
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          
        } else {
          // no filename
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        
      } else if("com.velvibex.elvispresley.Podcast26476.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion starts from whatever LOAD or an earlier EXPAND left as the current playlist.
        Playlist playlist = getCurrentPlaylist(),
                   expandedPlaylist = null;
        String playlistId = null;
        if(playlist != null) {
          playlistId = playlist.id;
          // get Resource IDs from intent:
          int filesResId = intent.getIntExtra(
                "com.velvibex.elvispresley.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra(
                "com.velvibex.elvispresley.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra(
                "com.velvibex.elvispresley.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra(
                "com.velvibex.elvispresley.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          
          String filename = intent.getStringExtra(
                "com.velvibex.elvispresley.PlaylistManager.extra.FILENAME");
          // Saving needs both the extra flag and a non-empty filename.
          boolean saveAfterExpanding = !"".equals(filename)
                  && intent.getBooleanExtra(
                      "com.velvibex.elvispresley.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                      false);
          
          if(!cancelled) {
            if(playlist != null) {
              final Resources resources = getResources();
              if(resources != null) {
                // Kept in a field so onStartCommand and onDestroy can cancel it mid-expansion; the
                // source playlist's metadata is copied onto it first.
                playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                if(playlistExpander != null) {
                  String[] filenames = resources.getStringArray(filesResId),
                           titles = resources.getStringArray(titlesResId),
                           descriptions = resources.getStringArray(descriptionsResId);
                  final String[] trackTypes = resources.getStringArray(trackTypesResId);
                  playlistExpander.description = playlist.description;
                  playlistExpander.artwork = playlist.artwork;
                  playlistExpander.author = playlist.author;
                  playlistExpander.link = playlist.link;
                  expandedPlaylist = playlistExpander
                      .expand(filenames, titles, descriptions, trackTypes).build();
                }
              }
            }
          } else {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
          
          // A cancel during expansion is checked first, so a partly built result is discarded
          // rather than published.
          if(playlistExpander != null && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            
          } else if(expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            if(expandedPlaylist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(
                  "com.velvibex.elvispresley.Podcast26476.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The expanded playlist replaces the current one before the broadcast, so receivers
              // calling getCurrentPlaylist get the new one.
              setCurrentPlaylist(expandedPlaylist);
              broadcastIntent.putExtra(
                    "com.velvibex.elvispresley.PlaylistManager.extra.PLAYLIST_ID", 
                    expandedPlaylist.id);
              sendBroadcast(broadcastIntent);
            }
            // Runs after the EXPANDED broadcast, so the status then moves on to SAVED or
            // ERROR_SAVING.
            if(saveAfterExpanding) savePlaylist(expandedPlaylist, filename); // will broadcast if any errors
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          
        } else {
          // no playlist
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
        
      } else if("com.velvibex.elvispresley.Podcast26476.PlaylistManager.action.SAVE".equals(action)) {
        // SAVE writes whatever playlist is current; with none set, savePlaylist reports
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        Playlist playlist = getCurrentPlaylist();
        String filename = intent.getStringExtra(
              "com.velvibex.elvispresley.PlaylistManager.extra.FILENAME");
        savePlaylist(playlist, filename);
        
      } else if("com.velvibex.elvispresley.Podcast26476.PlaylistManager.action.CANCEL".equals(action)) {
        // Nothing to do here; cancelling is handled in onStartCommand().
      }
    }
  }
  
  /**
   * When the service stops, a loader or expander that is still waiting or running is told to
   * cancel.
   */
  @Override
  public void onDestroy() {
    // don't cancel the loader while the playlist is being saved
    if(status != PlaylistStatus.SAVING && playlistLoader != null
                   && (playlistLoader.isWaiting() || playlistLoader.isRunning()))
      playlistLoader.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
    if(playlistExpander != null
                   && (playlistExpander.isWaiting() || playlistExpander.isRunning()))
      playlistExpander.cancel();

    super.onDestroy();
  }
  
  // load playlist file into memory and return the Playlist object.
  private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
    Playlist playlist = null;
    playlistLoader = new Playlist.PlaylistFile();
    if(playlistLoader != null) {
      try {
      
        // The time is taken before the read, so age is measured from when the load began.
        long now = System.currentTimeMillis();
        playlistLoader.read(this, filename);
        // A cancelled read that was not interrupted sets no status here and returns null.
        if(!playlistLoader.isCancelled() && !playlistLoader.isInterrupted()) { // not cancelled and no errors
          long age = now - playlistLoader.timestampMillis;
          // Example: now 10,000 and timestamp 4,000 give age 6,000; with a limit of 5,000 the file
          // is STALE and null is returned. A timestamp in the future, giving a negative age, is
          // also STALE.
          if(maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = playlistLoader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
        } else if(playlistLoader.isInterrupted()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        
      } catch(FileNotFoundException FNFE) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch(IOException IOE) {
        IOE.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  private void savePlaylist(Playlist playlist, String filename) {
    // A null playlist, a null or empty filename, or a write failure all fall through to
    // ERROR_SAVING with an error broadcast; only success returns early.
    if(playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      
      // Replaces the loader field, so a later CANCEL marks this writer instead of an earlier
      // reader.
      playlistLoader = new Playlist.PlaylistFile(playlist);
      if(playlistLoader != null) {
        try {
          
          playlistLoader.write(this, filename);
          setStatus(PlaylistStatus.SAVED);
          
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(
              "com.velvibex.elvispresley.Podcast26476.PlaylistManager.broadcast.PLAYLIST_SAVED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra(
              "com.velvibex.elvispresley.PlaylistManager.extra.FILENAME", filename);
          sendBroadcast(broadcastIntent);
          
          return;
          
        } catch(IOException IOE) {
          IOE.printStackTrace();
        }
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
}
