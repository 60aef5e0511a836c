/*
 * Loads, expands and saves playlists on the IntentService worker thread and publishes each phase
 * as a PlaylistStatus, kept both in a field and in shared preferences so that other components can
 * poll it through the static getters. LOAD reads a PlaylistStore and returns a playlist only when
 * the stored file is fresh. EXPAND appends track arrays from resources to the current playlist
 * through a PlaylistExpander and can then chain into a save. SAVE writes the current playlist.
 * Outcomes go out as default-category broadcasts. CANCEL is handled on the main thread in
 * onStartCommand, which sets flags and cancels tasks that the worker checks after each step.
 */
package com.dratefen.app.azulao;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio155443_PlaylistManager extends IntentService {
	/**
	 * Shared by all instances and by callers through the static accessors; a successful LOAD or
	 * EXPAND replaces it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Mirrors the last value passed to setStatus; onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the task in progress so that onStartCommand and onDestroy can cancel it from the main
	 * thread.
	 */
	private volatile PlaylistExpander playlistExpander;
	private volatile PlaylistStore playlistFile;
	/**
	 * Set by CANCEL and never cleared in this class, so later LOAD and EXPAND requests handled by
	 * the same instance report cancellation.
	 */
	private volatile boolean cancelled;

	public Audio155443_PlaylistManager() {
		super("Audio155443_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the persisted value rather than the field, so it works from any context without a
	 * service instance; it returns UNKNOWN when the key has not been written yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.dratefen.app.azulao.Audio155443.PlaylistManager",Context.MODE_PRIVATE);
		if(sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(
					sharedPreferences.getString("STATUS", 
							PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return PlaylistStatus.EXPANDING == getStatus(contextWrapper);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (PlaylistStatus.LOADING == status) ||
				(PlaylistStatus.EXPANDING == status);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (PlaylistStatus.SAVING == status) ||
				(PlaylistStatus.EXPANDING == status);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio155443_PlaylistManager.currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a pending or running load is marked
		// cancelled.
		if(PlaylistStatus.SAVING != status) {
			if(playlistFile != null) {
				if(playlistFile.isPending() || playlistFile.isRunning()) {
					playlistFile.state = TaskState.CANCELLED;
				}
			}
		}
		if(playlistExpander != null) {
			if(playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Incoming intent can be null
		if(intent != null){
			final String action = intent.getAction();
			if("com.dratefen.app.azulao.Audio155443.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME");
				// The default is 86400000 ms, which is 24 hours.
				final long filenameMaxAge =
						intent.getLongExtra("com.dratefen.app.azulao.PlaylistManager.extra.MAX_AGE_MILLISECS",86400000L);
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename,filenameMaxAge);
					// Cancellation can arrive while loadPlaylist runs, so all three markers are
					// checked before any result is published.
					if(cancelled
							|| (playlistFile != null && playlistFile.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// A null result covers the STALE, NOT_FOUND and ERROR_LOADING outcomes;
						// the status name sent with it lets receivers tell these apart.
						if(playlist == null) {
							Intent result = new Intent();
							result.setAction("com.dratefen.app.azulao.Audio155443.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							result.addCategory(Intent.CATEGORY_DEFAULT);
							result.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.STATUS", status.name());
							result.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME"	, filename);
							sendBroadcast(result);
						} else  {
							// Inform receivers about the playlist loaded
							Intent result = new Intent();
							result.setAction("com.dratefen.app.azulao.Audio155443.PlaylistManager.broadcast.PLAYLIST_LOADED");
							result.addCategory(Intent.CATEGORY_DEFAULT);
							// The static field is updated before the broadcast, so receivers that
							// call getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							result.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(result);
						}
					}
				}
			} else if("com.dratefen.app.azulao.Audio155443.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist currentPlaylist = getCurrentPlaylist();
				if(currentPlaylist != null) {
					Playlist expandedPlaylist = null;
					String currentPlaylistId = currentPlaylist.getId();
					// Resource IDs default to 0 when an extra is absent.
					int filesResId = intent.getIntExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.dratefen.app.azulao.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.dratefen.app.azulao.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.dratefen.app.azulao.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String targetFileName = intent.getStringExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty-string test, but savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(targetFileName)
							&& intent.getBooleanExtra("com.dratefen.app.azulao.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.getId());
						return;
					} else if(currentPlaylist != null) {
						Resources resources = getResources();
						if(resources != null) {
							playlistExpander = new PlaylistExpander(
									currentPlaylist.getId(), 
									currentPlaylist.getName());
							if(playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The builder starts from the existing tracks and then appends the
								// four parallel resource arrays.
								expandedPlaylist = playlistExpander
										.withTracks(currentPlaylist.getTracks())
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					// Cancellation is checked first, so a playlist built before the cancel took
					// effect is not published.
					if(playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else if(expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if(expandedPlaylist != null) {
							// Inform receivers about the playlist expanded
							Intent result = new Intent();
							result.setAction("com.dratefen.app.azulao.Audio155443.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							result.addCategory(Intent.CATEGORY_DEFAULT);
							Audio155443_PlaylistManager.currentPlaylist = expandedPlaylist;
							result.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.PLAYLIST_ID", 
									expandedPlaylist.getId());
							sendBroadcast(result);			
						}
						// The save runs in the same handler call, so the status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if(saveAfterExpanding) {
							savePlaylist(expandedPlaylist, targetFileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				} else {
					// There is no current playlist, so the error carries neither a filename nor an
					// id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if("com.dratefen.app.azulao.Audio155443.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME");
				// A null current playlist or a missing filename makes savePlaylist report
				// ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
			} else if("com.dratefen.app.azulao.Audio155443.PlaylistManager.action.CANCEL".equals(action)) {
				// Do nothing. Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Incoming intent is checked for null
		if(intent != null){
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
			// effect while the worker is still busy; the queued CANCEL intent then does nothing in
			// onHandleIntent.
			if("com.dratefen.app.azulao.Audio155443.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if(playlistFile != null) {
					playlistFile.state = TaskState.CANCELLED;
				}
				if(playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping the service leads to onDestroy, which repeats the cancellation checks.
				stopSelf();
			}
		}
		// The superclass queues the intent for onHandleIntent on the worker thread.
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long filenameMaxAge) {
		Playlist playlist = null;
		playlistFile = new PlaylistStore();
		if(playlistFile != null) {
			try {
				// The time is taken before loading, so the time spent loading does not count
				// toward the file's age.
				final long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if(playlistFile.isCancelled() || playlistFile.hasFailed() ) {
					// Cancelled or Error
					if(!playlistFile.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Check for existing file age
					long fileAge = now - playlistFile.timestamp;
					// With a maximum age of 24 h, a file stamped 10 h ago is fresh and one stamped
					// 30 h ago is stale. A timestamp in the future gives a negative age, which
					// also counts as stale. A maximum age of 0 or less turns the check off.
					if(filenameMaxAge > 0 && (fileAge < 0 || fileAge > filenameMaxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistFile.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			// Setting SAVING before the store is assigned makes onDestroy leave this write alone.
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new PlaylistStore(playlist);
			if(playlistFile != null) {
				try {
					playlistFile.save(this,filename);
					setStatus(PlaylistStatus.SAVED);
					Intent result = new Intent();
					result.setAction("com.dratefen.app.azulao.Audio155443.PlaylistManager.broadcast.PLAYLIST_SAVED");
					result.addCategory(Intent.CATEGORY_DEFAULT);
					result.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME"	, filename);
					sendBroadcast(result);
				} catch (IOException ex) {
					// Handle error saving
					ex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * commit writes synchronously, so getStatus callers see the new value before the broadcast
	 * that usually follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences("com.dratefen.app.azulao.Audio155443.PlaylistManager",Context.MODE_PRIVATE);
		if(sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if(editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra is read from the field, so callers set the status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Inform receivers about the error
		Intent result = new Intent();
		result.setAction("com.dratefen.app.azulao.Audio155443.PlaylistManager.broadcast.ERROR");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.STATUS", status.name());
		if(filename != null) {
			result.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME", filename);
		}
		if(playlistId != null) {
			result.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(result);
	}
}
