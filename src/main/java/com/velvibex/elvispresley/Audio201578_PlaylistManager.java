/*
 * Runs playlist work as a started service. Each intent is queued and handled on one worker thread,
 * except a cancel intent, which onStartCommand acts on at once on the main thread by flagging the
 * loader and expander. Load, expand and save share the static currentPlaylist: a successful load
 * sets it, expand reads it as its base and replaces it, and save writes it out. Expanding
 * therefore needs a playlist already loaded or set through setCurrentPlaylist. Every step records
 * its status through setStatus, so other components can poll it through the static query methods
 * while results arrive as broadcasts.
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

/**
 * As an IntentService it handles queued intents one at a time in arrival order, so a save queued
 * after a load works on whatever playlist that load left in currentPlaylist.
 */
public class Audio201578_PlaylistManager extends IntentService
{
  // The playlist manager loads, expands and saves playlists on its worker
  // thread. Expanding builds a playlist from the file, title, description and
  // track type string array resources given in the intent. Its status is kept
  // in shared preferences and results are sent out as broadcasts.

  // The actions
  private static final String ACTION_CANCEL =
    "com.velvibex.elvispresley.Audio201578.PlaylistManager.action.CANCEL";
  private static final String ACTION_EXPAND =
    "com.velvibex.elvispresley.Audio201578.PlaylistManager.action.EXPAND";
  private static final String ACTION_LOAD =
    "com.velvibex.elvispresley.Audio201578.PlaylistManager.action.LOAD";
  private static final String ACTION_SAVE =
    "com.velvibex.elvispresley.Audio201578.PlaylistManager.action.SAVE";

  // The broadcasts
  private static final String A_ERROR =
    "com.velvibex.elvispresley.Audio201578.PlaylistManager.broadcast.ERROR";
  private static final String A_PLAYLIST_EXPANDED =
    "com.velvibex.elvispresley.Audio201578.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String A_PLAYLIST_LOADED =
    "com.velvibex.elvispresley.Audio201578.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String A_PLAYLIST_NOT_LOADED =
    "com.velvibex.elvispresley.Audio201578.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String A_PLAYLIST_SAVED =
    "com.velvibex.elvispresley.Audio201578.PlaylistManager.broadcast.PLAYLIST_SAVED";

  // Constants for accessing shared preferences
  private static final String K_MY_PLAYLIST_MANAGER =
    "com.velvibex.elvispresley.Audio201578.PlaylistManager";
  /**
   * Key under which setStatus stores the status enum's name and getStatus reads it back.
   */
  private static final String S_STATUS = "STATUS";

  // The extras: 
  //   cancel -- None
  //   expand -- FILES_RES_ID (int)
  //             TITLES_RES_ID (int)
  //             DESCRIPTIONS_RES_ID (int)
  //             TRACK_TYPES_RES_ID (int)
  //             FILENAME (String)
  //             SAVE_AFTER_EXPANDING (boolean)
  //   load -- FILENAME (String)
  //           MAX_AGE_MILLISECS (long)
  //   save -- FILENAME (String)
  // Status is shared with receivers
  private static final String K_FILENAME =
    "com.velvibex.elvispresley.PlaylistManager.extra.FILENAME";
  private static final String K_FILES_RES_ID =
    "com.velvibex.elvispresley.PlaylistManager.extra.FILES_RES_ID";
  private static final String K_MAX_AGE_MILLISECS =
    "com.velvibex.elvispresley.PlaylistManager.extra.MAX_AGE_MILLISECS";
  /**
   * Carried by expanded broadcasts and by error broadcasts for expansion.
   */
  private static final String K_PLAYLIST_ID =
    "com.velvibex.elvispresley.PlaylistManager.extra.PLAYLIST_ID";
  private static final String K_SAVE_AFTER_EXPANDING =
    "com.velvibex.elvispresley.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  /**
   * Carries the status name in error and not-loaded broadcasts, so receivers can tell which
   * failure happened.
   */
  private static final String K_STATUS =
    "com.velvibex.elvispresley.PlaylistManager.extra.STATUS";
  private static final String K_DESCRIPTIONS_RES_ID =
    "com.velvibex.elvispresley.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String K_TITLES_RES_ID =
    "com.velvibex.elvispresley.PlaylistManager.extra.TITLES_RES_ID";
  private static final String K_TRACK_TYPES_RES_ID =
    "com.velvibex.elvispresley.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  // Default value for the load extras (one day)
  private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
  /**
   * Replaced on each expand intent; volatile because the worker thread assigns it while
   * onStartCommand and onDestroy read it on the main thread.
   */
  private volatile Playlist.PlaylistExpander expander;
  // Set when a cancel intent arrives -- any action in progress should 
  // terminate and send cancel action error broadcasts
  private volatile boolean cancelled;
  /**
   * Replaced on each load and save, so a cancel reaches whichever file operation is current.
   */
  private volatile Playlist.PlaylistFile loader;
  /**
   * Static, so it outlives a single service instance: a playlist loaded by one run of the service
   * is what a later expand or save uses.
   */
  private static Playlist currentPlaylist;
  /**
   * Last status set by this instance; broadcastError reads it, so each path calls setStatus before
   * broadcasting an error.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio201578_PlaylistManager()
  {
    super("Audio201578_PlaylistManager");
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * Returns a playlist only when the read finished without cancel or interrupt and the file is
   * young enough. With maxAgeMillis 86400000 and a timestamp 90000000 ms before t, age exceeds the
   * limit and the result is null with status STALE. A timestamp later than t also counts as stale.
   * A maxAgeMillis of zero or less skips the age check.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist p = null;
    loader = new Playlist.PlaylistFile();
    if (loader != null)
    {
      try
      {
        // Taken before reading, so time spent reading does not add to the age.
        long t = System.currentTimeMillis();
        loader.read(this, filename);

        // A cancelled read sets no status here; onHandleIntent sees loader.isCancelled and reports
        // CANCELLED_LOADING.
        if (!loader.isCancelled() && !loader.isInterrupted())
        {
          long age = t - loader.timestampMillis;
          if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
          {
            // Loaded playlist is too old, so it needs to be expanded again
            // in order to update its contents
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            p = loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
        }
        else if (loader.isInterrupted())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException ex)
      {
        // Unable to load playlist file
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ex)
      {
        ex.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    // Null for stale, missing, failed or cancelled loads; the status tells them apart.
    return p;
  }

  /**
   * Reads the persisted status rather than the field, so it works from any component with a
   * context. The stored string always comes from setStatus through name(), so valueOf maps it
   * back; a missing key gives UNKNOWN.
   */
  static PlaylistStatus getStatus(ContextWrapper cw)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    SharedPreferences prefs =
      cw.getSharedPreferences(K_MY_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
    if (prefs != null)
    {
      if (prefs.contains(S_STATUS))
      {
        status = PlaylistStatus.valueOf(prefs.getString(S_STATUS,
          PlaylistStatus.UNKNOWN.name()));
      }
    }

    return status;
  }

  /**
   * Lets other code supply the base playlist that an expand intent works from.
   */
  static void setCurrentPlaylist(Playlist p)
  {
    currentPlaylist = p;
  }

  /**
   * Copies p into a new playlist file and writes it. Success sets SAVED and broadcasts the
   * filename. A null p, a null or empty filename, or an IOException all end at ERROR_SAVING with
   * an error broadcast.
   */
  private void savePlaylist(Playlist p, String filename)
  {
    if (p != null && filename != null && !"".equals(filename))
    {
      setStatus(PlaylistStatus.SAVING);

      // Create a new playlist file and copy the playlist specified into it
      loader = new Playlist.PlaylistFile(p);
      if (loader == null)
      {
        return;
      }
      try
      {
        loader.write(this, filename);
        setStatus(PlaylistStatus.SAVED);

        Intent i = new Intent();
        i.setAction(A_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(K_FILENAME, filename);
        sendBroadcast(i);
        // Leaving here keeps a successful save from reaching the error steps below.
        return;
      }
      catch (IOException ex)
      {
        ex.printStackTrace();
      }
    }

    // Either playlist or filename was null or empty, or saving failed
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, (String)null);
  }

  /**
   * The in-memory field serves the current handler. commit writes synchronously, so a receiver
   * that calls getStatus after any later broadcast already sees this value.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status; // For convenience of current intent handler

    SharedPreferences prefs =
      getSharedPreferences(K_MY_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(S_STATUS, status.name());
        editor.commit();
      }
    }
  }

  /**
   * The filename and playlist id extras are added only when non-null, so receivers should check
   * for them.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent i = new Intent();
    i.setAction(A_ERROR);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra(K_STATUS, status.name());
    if (filename != null)
    {
      i.putExtra(K_FILENAME, filename);
    }
    if (playlistId != null)
    {
      i.putExtra(K_PLAYLIST_ID, playlistId);
    }
    sendBroadcast(i);
  }

  /**
   * These helpers read only the persisted status. With save after expanding, the status moves from
   * EXPANDING through EXPANDED to SAVING.
   */
  static boolean isExpanding(ContextWrapper cw)
  {
    return getStatus(cw) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper cw)
  {
    PlaylistStatus status = getStatus(cw);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper cw)
  {
    PlaylistStatus status = getStatus(cw);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
  }

  @Override
  public void onDestroy()
  {
    // Stop any unfinished work, except for saving
    if (status != PlaylistStatus.SAVING && loader != null)
    {
      if (loader.isRunning() || loader.isWaiting())
      {
        // Cancel the loader's current processing
        loader.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
      }
    }
    if (expander != null)
    {
      if (expander.isWaiting() || expander.isRunning())
      {
        // Cancel the expander's current processing
        expander.cancel();
      }
    }
    super.onDestroy();
  }

  /**
   * Dispatches on the intent action. Each branch sets a starting status, does its work, then sets
   * a final status and sends a broadcast.
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action))
      {
        // Set before the filename check, so an empty filename moves from LOADING to ERROR_LOADING.
        setStatus(PlaylistStatus.LOADING);

        String filename = intent.getStringExtra(K_FILENAME);
        // Without the extra, one day applies; zero or less turns the age check off.
        long maxAgeMillis = intent.getLongExtra(K_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
        if (filename != null && !"".equals(filename))
        {
          Playlist p = loadPlaylist(filename, maxAgeMillis);

          // Cancellation is checked before the result, so a cancel that arrives after a successful
          // read still reports CANCELLED_LOADING and leaves currentPlaylist unchanged.
          if (cancelled || (loader != null && loader.isCancelled()) ||
            (expander != null && expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, (String)null);
          }
          else if (p != null)
          {
            if (p != null)
            {
              // Since the playlist was successfully loaded, send the playlist
              // loaded action back
              Intent i = new Intent();
              i.setAction(A_PLAYLIST_LOADED);
              i.addCategory(Intent.CATEGORY_DEFAULT);
              // Set before the broadcast, so receivers calling getCurrentPlaylist get the new
              // playlist.
              currentPlaylist = p;
              i.putExtra(K_FILENAME, filename);
              sendBroadcast(i);
            }
          }
          else
          {
            // Need to inform client that the playlist manager was not able to
            // load a playlist from the filename specified
            Intent i = new Intent();
            i.setAction(A_PLAYLIST_NOT_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // The status tells receivers why the load failed; for example, STALE means the
            // playlist should be expanded again.
            i.putExtra(K_STATUS, status.name());
            i.putExtra(K_FILENAME, filename);
            sendBroadcast(i);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, (String)null);
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);

        Playlist p = null;
        Playlist existing = currentPlaylist;
        if (existing != null)
        {
          // Kept so the error broadcasts below can name the playlist even when expansion fails.
          String existingId = existing.id;

          // A missing extra gives resource id 0.
          int fileNamesResId =
            intent.getIntExtra(K_FILES_RES_ID, 0);
          int titlesResId =
            intent.getIntExtra(K_TITLES_RES_ID, 0);
          int descriptionsResId =
            intent.getIntExtra(K_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId =
            intent.getIntExtra(K_TRACK_TYPES_RES_ID, 0);
          String newFilename = intent.getStringExtra(K_FILENAME);
          // An empty filename disables saving. A null filename passes this check, so savePlaylist
          // then rejects it and ends at ERROR_SAVING.
          boolean saveAfterExpanding =
            !"".equals(newFilename) &&
              intent.getBooleanExtra(K_SAVE_AFTER_EXPANDING, false);

          // A cancel received before this point stops the expansion before any resources are read.
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);

            // Send expand error already cancelled broadcast with just the
            // playlist id
            broadcastError((String)null, existing.id);
            return;
          }
          else if (existing != null)
          {
            Resources res = getResources();
            if (res != null)
            {
              // Built with the existing id and name, and given the existing metadata below, so the
              // expanded playlist keeps the same identity.
              expander = new Playlist.PlaylistExpander(existing.id, existing.name);
              if (expander != null)
              {
                String[] fileNames =
                  res.getStringArray(fileNamesResId);
                String[] titles =
                  res.getStringArray(titlesResId);
                String[] descriptions =
                  res.getStringArray(descriptionsResId);
                String[] trackTypes =
                  res.getStringArray(trackTypesResId);

                Playlist.PlaylistExpander existingExpander = expander;
                existingExpander.author = existing.author;
                existingExpander.genre = existing.genre;
                existingExpander.description = existing.description;
                existingExpander.artwork = existing.artwork;

                p = existingExpander.expand(fileNames, titles, descriptions, trackTypes).build();
              }
            }
          }

          // A cancel during expansion wins over any result, and currentPlaylist is left as it was.
          if (expander != null && expander.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);

            // Send error already cancelled broadcast
            broadcastError((String)null, existingId);
          }
          else if (p != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            if (p != null)
            {
              // Keep the expanded playlist and announce it
              Intent i = new Intent();
              i.setAction(A_PLAYLIST_EXPANDED);
              i.addCategory(Intent.CATEGORY_DEFAULT);
              // Replaces the base playlist before the broadcast, so a following save or expand
              // uses the expanded one.
              currentPlaylist = p;
              i.putExtra(K_PLAYLIST_ID, p.id);
              sendBroadcast(i);
            }
            // Runs after the expanded broadcast, so status moves on from EXPANDED to SAVING and
            // then SAVED or ERROR_SAVING.
            if (saveAfterExpanding)
            {
              // Saving runs on this same worker thread
              savePlaylist(p, newFilename);
            }
          }
          else
          {
            // Send error code
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError((String)null, existingId);
          }
        }
        else
        {
          // No current playlist to expand
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          // No base playlist exists, so the error carries neither filename nor id.
          broadcastError((String)null, (String)null);
        }
      }
      else if (ACTION_SAVE.equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // A null currentPlaylist or a missing filename makes savePlaylist set ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra(K_FILENAME));
      }
      else if (ACTION_CANCEL.equals(action))
      {
        // Nothing to do here, cancelling is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread before the intent is queued, so the cancel reaches a loader or
    // expander while the worker thread is still busy. Once set, cancelled stays true for this
    // instance, so later load and expand intents it handles report cancellation.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
    {
      cancelled = true;

      // Cancel the loader and/or expander's current processing
      if (loader != null)
      {
        loader.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
      }
      if (expander != null)
      {
        expander.cancel();
      }

      // Stop this service
      stopSelf();
    }
    // The superclass queues the intent, cancel included; onHandleIntent then does nothing for it.
    return super.onStartCommand(intent, flags, startId);
  }
}
