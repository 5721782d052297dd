/*
 * An IntentService that loads a playlist from a file, builds an expanded playlist from
 * string-array resources, and saves a playlist, handling one request at a time on its worker
 * thread. Each step records a PlaylistStatus in a volatile field and in private shared preferences
 * under "STATUS", so the static readers can check progress from any ContextWrapper. Results go out
 * as broadcasts with the DEFAULT category. A loaded or expanded playlist is kept in a static field
 * that getCurrentPlaylist returns. A CANCEL intent is acted on in onStartCommand, before it is
 * queued, by setting flags that the worker checks.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio199325_PlaylistManager extends IntentService
{
	/**
	 * Written by the worker thread and read in onDestroy, which runs on the main thread, hence
	 * volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced on each load or save, so onDestroy and onStartCommand can cancel whichever read is
	 * running.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	/**
	 * Set by a CANCEL intent on the main thread and checked by LOAD and EXPAND handling on the
	 * worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Static, so it is shared across service instances and with callers of getCurrentPlaylist and
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only when the file was read in full and is fresh. A cancelled read returns
	 * null and leaves the status unchanged; an interrupted one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename
		, final long maxAgeMillisecs)
	{
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null)
		{
			// FileNotFoundException is caught before IOException because it is a subclass; in the
			// other order the NOT_FOUND branch could never run.
			try
			{
				// The time is taken before the read, so a slow read does not add to the file's
				// age.
				final long now = System.currentTimeMillis();
				playlistFile.read(this, filename);
				// A cancel that is not an interrupt returns null and leaves the LOADING status
				// that the caller set.
				if (playlistFile.isCancelled() || playlistFile.isInterrupted())
				{
					// Loading playlist from file was interrupted
					// before it was finished.
					if (playlistFile.isInterrupted())
						setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else
				{
					// Example: with maxAge 86400000 and a timestamp 90000000 ms old, the age
					// exceeds the limit and the status becomes STALE. A negative age, from a
					// timestamp in the future, is also stale. A maxAge of zero or less turns the
					// check off.
					final long ageMillisecs = now - playlistFile.timestampMillis;
					if (maxAgeMillisecs > 0
						&& (ageMillisecs < 0
						|| ageMillisecs > maxAgeMillisecs))
					{
						// File is too old.
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = playlistFile.createPlaylist(this
							);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (final FileNotFoundException ex)
			{
				// Playlist file doesn't exist.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when the key is absent; valueOf throws IllegalArgumentException if the
	 * stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences
			("com.velvibex.elvispresley.Audio199325.PlaylistManager"
				, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
				status = PlaylistStatus.valueOf(prefs.getString
					("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(final Playlist currentPlaylist)
	{
		Audio199325_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	private void savePlaylist(final Playlist playlist, final String filename)
	{
		// A null playlist or a null or empty filename skips the write and falls through to
		// ERROR_SAVING.
		if (playlist == null || filename == null || "".equals(filename))
		{
			// Bad params.
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile == null)
			{
				return;
			}
			else
			{
				try
				{
					playlistFile.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent savedIntent = new Intent();
					savedIntent.setAction("com.velvibex.elvispresley.Audio199325.PlaylistManager.broadcast.PLAYLIST_SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra
						("com.velvibex.elvispresley.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(savedIntent);
					// Returning here skips the error tail, which is reached only by bad parameters
					// or a failed write.
					return;
				}
				catch (final IOException ex)
				{
					ex.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is set before the preferences, so a broadcast built right after this call carries
	 * the new status.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences
			("com.velvibex.elvispresley.Audio199325.PlaylistManager"
				, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so a readStatus from another component afterwards
				// sees this value.
				editor.commit();
			}
		}
	}

	private void broadcastError(final String filename
		, final String playlistId)
	{
		final Intent errorIntent = new Intent();
		errorIntent.setAction("com.velvibex.elvispresley.Audio199325.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so callers set the error status before broadcasting.
		errorIntent.putExtra("com.velvibex.elvispresley.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			errorIntent.putExtra("com.velvibex.elvispresley.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			errorIntent.putExtra("com.velvibex.elvispresley.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(errorIntent);
	}

	static boolean isExpanding(final ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading, as well as as saving in isSavingOrExpanding.
	 */
	static boolean isLoading(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}

	public Audio199325_PlaylistManager()
	{
		// This name is given to the worker thread.
		super(Audio199325_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish; only a running or waiting read is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			// Cancel any playlist loading.
			if (playlistFile != null
				&& (playlistFile.isRunning() || playlistFile.isWaiting()))
				playlistFile.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
		}
		// The expander is cancelled whatever the status.
		if (playlistExpander != null
			&& (playlistExpander.isRunning() || playlistExpander.isWaiting()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.velvibex.elvispresley.Audio199325.PlaylistManager.action.LOAD".equals(action))
			{
				// LOADING is stored first, so isLoading reports true for the whole read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra
					("com.velvibex.elvispresley.PlaylistManager.extra.FILENAME");
				// The default maximum age, 86400000 ms, is one day.
				final long maxAgeMillisecs = intent.getLongExtra
					("com.velvibex.elvispresley.PlaylistManager.extra.MAX_AGE_MILLISECS"
						, 86400000L);
				boolean error = false;
				if (filename == null || "".equals(filename))
					error = true;
				else
				{
					final Playlist playlist = loadPlaylist(filename
						, maxAgeMillisecs);
					// The cancellation checks come before the null check, so a cancelled load is
					// reported as CANCELLED_LOADING through the error broadcast rather than as
					// PLAYLIST_NOT_LOADED.
					if (cancelled
						|| (playlistFile != null && playlistFile.isCancelled())
						|| (playlistExpander != null && playlistExpander
						.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null)
					{
						if (!error)
						{
							// The status extra carries what loadPlaylist set, such as STALE,
							// NOT_FOUND or ERROR_LOADING.
							final Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction
								("com.velvibex.elvispresley.Audio199325.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							notLoadedIntent.addCategory
								(Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra
								("com.velvibex.elvispresley.PlaylistManager.extra.STATUS", status.name());
							notLoadedIntent.putExtra
								("com.velvibex.elvispresley.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(notLoadedIntent);
						}
					}
					else
					{
						if (playlist != null)
						{
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction
								("com.velvibex.elvispresley.Audio199325.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast, so receivers
							// calling getCurrentPlaylist get the new one.
							currentPlaylist = playlist;
							loadedIntent.putExtra("com.velvibex.elvispresley.PlaylistManager.extra.FILENAME"
								, filename);
							sendBroadcast(loadedIntent);
						}
					}
				}
				// Only a missing or empty filename sets error in this branch.
				if (error)
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.velvibex.elvispresley.Audio199325.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local, so a concurrent setCurrentPlaylist does not change the
				// playlist mid-expansion.
				final Playlist playlist = currentPlaylist;
				if (playlist == null)
				{
					// Error.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					final String playlistId = playlist.id;
					final int filesResId = intent.getIntExtra
						("com.velvibex.elvispresley.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra
						("com.velvibex.elvispresley.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra
						("com.velvibex.elvispresley.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra
						("com.velvibex.elvispresley.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra
						("com.velvibex.elvispresley.PlaylistManager.extra.FILENAME");
					// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra
						("com.velvibex.elvispresley.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expandedPlaylist = null;
					// A cancel that arrived before expansion starts ends the request here, with no
					// resource lookups.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else
					{
						if (playlist != null)
						{
							final Resources res = getResources();
							if (res != null)
							{
								// The expander gets the id and name here; description, artwork,
								// genre and sort order are copied from the source playlist before
								// expand runs.
								playlistExpander = new Playlist.PlaylistExpander(
									playlist.id, playlist.name);
								if (playlistExpander != null)
								{
									final String[] files = res
										.getStringArray(filesResId);
									final String[] titles = res
										.getStringArray(titlesResId);
									final String[] descriptions = res
										.getStringArray(descriptionsResId);
									final String[] trackTypes = res
										.getStringArray(trackTypesResId);
									playlistExpander.description
										= playlist.description;
									playlistExpander.artwork
										= playlist.artwork;
									playlistExpander.genre
										= playlist.genre;
									playlistExpander.sortOrder
										= playlist.sortOrder;
									expandedPlaylist = playlistExpander
										.expand(files, titles, descriptions
											, trackTypes).build();
								}
							}
						}
					}
					// An expander cancelled mid-run is reported through the error broadcast, not
					// as EXPANDED.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist == null)
					{
						// Error.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null)
						{
							final Intent expandedIntent = new Intent();
							expandedIntent
								.setAction(
										"com.velvibex.elvispresley.Audio199325.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// As with a load, the static playlist is swapped before receivers are
							// told.
							currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra
								("com.velvibex.elvispresley.PlaylistManager.extra.PLAYLIST_ID"
									, expandedPlaylist.id);
							sendBroadcast(expandedIntent);
						}
						// The save runs after the expanded broadcast, so the status moves from
						// EXPANDED to SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					}
				}
			}
			else if ("com.velvibex.elvispresley.Audio199325.PlaylistManager.action.SAVE".equals(action))
			{
				// SAVING is stored here and again inside savePlaylist when its parameters are
				// valid.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra
					("com.velvibex.elvispresley.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			}
			else if ("com.velvibex.elvispresley.Audio199325.PlaylistManager.action.CANCEL".equals(action))
			{
				// See onStartCommand for cancellation.
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags
		, final int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
		// effect while the worker is still busy with an earlier request.
		if (intent != null)
		{
			String action = intent.getAction();
			if ("com.velvibex.elvispresley.Audio199325.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				if (playlistFile != null)
					playlistFile.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				// The intent is still passed to super and queued, where onHandleIntent treats
				// CANCEL as a no-op.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
