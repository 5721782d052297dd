/*
 * Runs playlist jobs one at a time on the IntentService worker thread: loading a playlist from a
 * file, expanding the current playlist from four string-array resources, and saving it.
 * onHandleIntent picks the job from the intent action; the loaded or expanded result goes into a
 * process-wide static field that later EXPAND and SAVE jobs read. Progress is published as a
 * PlaylistStatus name in SharedPreferences, which the static helpers read, and outcomes are
 * announced with broadcasts. CANCEL is handled in onStartCommand, which runs on the main thread,
 * so it reaches a job that is already running.
 */
package com.velvibex.elvispresley;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio201559_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives any one service instance; LOAD and EXPAND replace it, while EXPAND
	 * and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * nothing on this instance resets it once it is true.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * In-memory copy of the last status; setStatus keeps it equal to the stored preference, and
	 * error broadcasts report its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio201559_PlaylistManager() { super("Audio201559_PlaylistManager"); }

	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(final Playlist pl) { currentPlaylist = pl; }
	
	/**
	 * Returns null when the read is cancelled or interrupted, or the file is stale, missing or
	 * unreadable, and the status records which. Example: maxAge 86400000 with a file written two
	 * days earlier gives an age of 172800000, which is over the limit, so the status is STALE and
	 * the result is null.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeInMilliSeconds) {
		
		Playlist loadedPlaylist = null;
		
		playlistLoader = new Playlist.PlaylistFile();

		if (playlistLoader != null) {

			try {

				// The time is taken before the read, so the time spent reading is not counted in
				// the file's age.
				final long now = System.currentTimeMillis();
				playlistLoader.read(this, filename);

				// An interrupted read is marked ERROR_LOADING, but a cancelled one keeps LOADING
				// here; onHandleIntent then sees isCancelled and sets CANCELLED_LOADING.
				if (playlistLoader.isInterrupted()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (playlistLoader.isCancelled() || playlistLoader.isInterrupted()) return null;
				
				final long fileModifiedTime = playlistLoader.timestampMillis;
				final long ageInMilliSeconds = (now - fileModifiedTime);

				// A maxAge of zero or less turns the age check off, and a timestamp later than now
				// (negative age) counts as stale.
				if (0 < maxAgeInMilliSeconds && (ageInMilliSeconds < 0L || ageInMilliSeconds > maxAgeInMilliSeconds)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					loadedPlaylist = playlistLoader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return loadedPlaylist;
	}

	/**
	 * On success this returns early, so the ERROR_SAVING tail runs only for a null playlist, a
	 * null or empty filename, or an IOException. The writer is stored in playlistLoader, where
	 * onDestroy can see it.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (null != playlist && null != filename && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			playlistLoader = new Playlist.PlaylistFile(playlist);
			if (null == playlistLoader) return;
			
			try {
				playlistLoader.write(this, filename);

				setStatus(PlaylistStatus.SAVED);

				final Intent intent = new Intent();
				intent.setAction("com.velvibex.elvispresley.Audio201559.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.velvibex.elvispresley.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intent);
				
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Uses commit rather than apply, so the value is on disk before the worker moves on and
	 * readStatus calls from other components see it at once.
	 */
	private void setStatus(final PlaylistStatus st) {
		status = st;

		final SharedPreferences pref = getSharedPreferences(
				"com.velvibex.elvispresley.Audio201559.PlaylistManager", 0);

		if (null != pref) {
			final SharedPreferences.Editor ed = pref.edit();
			if (null != ed) {
				ed.putString("STATUS", st.name());
				ed.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN until some status has been written; a stored string that is not a constant
	 * name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper cw) {
		
		PlaylistStatus st = PlaylistStatus.UNKNOWN;

		final SharedPreferences pref = cw.getSharedPreferences(
				"com.velvibex.elvispresley.Audio201559.PlaylistManager", 0);

		if (null != pref && pref.contains("STATUS")) {
			st = PlaylistStatus.valueOf(pref.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		
		return st;
	}

	/**
	 * The filename and playlist-id extras are added only when non-null, so receivers must handle
	 * their absence.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		
		intent.setAction("com.velvibex.elvispresley.Audio201559.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.velvibex.elvispresley.PlaylistManager.extra.STATUS", status.name());
		
		if (null != filename) {
			intent.putExtra("com.velvibex.elvispresley.PlaylistManager.extra.FILENAME", filename);
		}
		
		if (null != playlistId) {
			intent.putExtra("com.velvibex.elvispresley.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		sendBroadcast(intent);
	}

	/**
	 * These checks read the stored status, so they work from any ContextWrapper without binding to
	 * the service.
	 */
	static boolean isExpanding(final ContextWrapper cw) {
		return (Audio201559_PlaylistManager.readStatus(cw) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper cw) {
		
		final PlaylistStatus st = Audio201559_PlaylistManager.readStatus(cw);
		
		return (st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper cw) {
		
		final PlaylistStatus st = Audio201559_PlaylistManager.readStatus(cw);
		
		return (st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() { super.onCreate(); }

	@Override
	public void onDestroy() {

		// An in-progress save is not cancelled when the service is destroyed, while a running or
		// waiting load is.
		if (status != PlaylistStatus.SAVING) {
			if (null != playlistLoader && (playlistLoader.isRunning() || playlistLoader.isWaiting())) {
				playlistLoader.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
			}
		}

		if (null != playlistExpander && (playlistExpander.isWaiting() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {

		if (null != intent) {
			final String action = intent.getAction();
			// Handled here, before the intent joins the queue, so it reaches the running job
			// instead of waiting behind it; it is still passed to super and arrives at
			// onHandleIntent as a no-op.
			if ("com.velvibex.elvispresley.Audio201559.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				
				if (null != playlistLoader) {
					playlistLoader.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
				}

				if (null != playlistExpander) {
					playlistExpander.cancel();
				}
				
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {

		if (null != intent) {
			final String action = intent.getAction();

			if ("com.velvibex.elvispresley.Audio201559.PlaylistManager.action.LOAD".equals(action)) {

				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.velvibex.elvispresley.PlaylistManager.extra.FILENAME");
				// defaults to one day
				final long maxAge = intent.getLongExtra("com.velvibex.elvispresley.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				
				// A missing or empty filename gives ERROR_LOADING and an error broadcast without
				// touching the file system.
				if (null != filename && !"".equals(filename)) {
					
					final Playlist pl = loadPlaylist(filename, maxAge);
					
					// A cancel from the flag, the loader or the expander wins even if a playlist
					// was read; that playlist is dropped and CANCELLED_LOADING is reported.
					if (!cancelled && (null == playlistLoader || !playlistLoader.isCancelled())
							&& (null == playlistExpander || !playlistExpander.isCancelled())) {
						
						if (null != pl) {
							
							if (null != pl) {
								final Intent bintent = new Intent();
								bintent.setAction("com.velvibex.elvispresley.Audio201559.PlaylistManager.broadcast.PLAYLIST_LOADED");
								bintent.addCategory(Intent.CATEGORY_DEFAULT);
								
								// The current playlist is replaced before the broadcast goes out,
								// so receivers calling getCurrentPlaylist get the new one.
								setCurrentPlaylist(pl);
								bintent.putExtra("com.velvibex.elvispresley.PlaylistManager.extra.FILENAME", filename);
								
								sendBroadcast(bintent);
							}
						} else {
							// The status extra carries why nothing was loaded: STALE, NOT_FOUND or
							// ERROR_LOADING.
							final Intent bintent = new Intent();
							bintent.setAction("com.velvibex.elvispresley.Audio201559.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							bintent.addCategory(Intent.CATEGORY_DEFAULT);
							bintent.putExtra("com.velvibex.elvispresley.PlaylistManager.extra.STATUS", status.name());
							bintent.putExtra("com.velvibex.elvispresley.PlaylistManager.extra.FILENAME", filename);
							
							sendBroadcast(bintent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.velvibex.elvispresley.Audio201559.PlaylistManager.action.EXPAND".equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// EXPAND needs a playlist already set by a LOAD or earlier EXPAND; without one it
				// broadcasts ERROR_EXPANDING with no filename or id.
				final Playlist pl = getCurrentPlaylist();
				
				if (null != pl) {
					final String playlistId = pl.id;
					// Each id defaults to 0, which getStringArray rejects with
					// Resources.NotFoundException, so callers must supply all four ids.
					final int filesResId = intent.getIntExtra("com.velvibex.elvispresley.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.velvibex.elvispresley.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descrResId = intent.getIntExtra("com.velvibex.elvispresley.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypeResId = intent.getIntExtra("com.velvibex.elvispresley.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.velvibex.elvispresley.PlaylistManager.extra.FILENAME");
					// A null filename passes this check, and savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean saveAfterExpanding = intent.getBooleanExtra("com.velvibex.elvispresley.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) && !"".equals(filename);

					Playlist expandedPlaylist = null;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						return;
					} else {
						if (null != pl) {

							final Resources res = getResources();

							if (null != res) {
								playlistExpander = new Playlist.PlaylistExpander(pl.id, pl.name);

								if (null != playlistExpander) {
									final String[] files = res.getStringArray(filesResId);
									final String[] titles = res.getStringArray(titlesResId);
									final String[] descr = res.getStringArray(descrResId);
									final String[] trackTypes = res.getStringArray(trackTypeResId);
									
									// Name, genre, description and link come from the source
									// playlist, so the expanded one keeps its metadata.
									playlistExpander.name = pl.name;
									playlistExpander.genre = pl.genre;
									playlistExpander.description = pl.description;
									playlistExpander.link = pl.link;
									
									expandedPlaylist = playlistExpander.expand(files, titles, descr, trackTypes).build();
								}
							}
						}
					}

					// Cancellation during expand takes precedence over any result the build
					// returned.
					if (null != playlistExpander && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (null != expandedPlaylist) {
						setStatus(PlaylistStatus.EXPANDED);

						if (null != expandedPlaylist) {
							
							final Intent bintent = new Intent();
							bintent.setAction("com.velvibex.elvispresley.Audio201559.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							bintent.addCategory(Intent.CATEGORY_DEFAULT);

							setCurrentPlaylist(expandedPlaylist);
							bintent.putExtra("com.velvibex.elvispresley.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							
							sendBroadcast(bintent);
						}

						// Saving after expanding overwrites EXPANDED with SAVING and then SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.velvibex.elvispresley.Audio201559.PlaylistManager.action.SAVE".equals(action)) {

				// A null current playlist or missing filename ends in ERROR_SAVING from
				// savePlaylist.
				setStatus(PlaylistStatus.SAVING);
				
				savePlaylist(
						getCurrentPlaylist(),
						intent.getStringExtra("com.velvibex.elvispresley.PlaylistManager.extra.FILENAME"));
			} else if ("com.velvibex.elvispresley.Audio201559.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
}
