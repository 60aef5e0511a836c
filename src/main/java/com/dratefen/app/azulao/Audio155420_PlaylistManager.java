/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread, choosing the branch by the intent's action, and reports each outcome with a broadcast
 * that carries a filename or a playlist id. The loaded or expanded playlist is kept in the static
 * currentPlaylist, so EXPAND and SAVE act on whatever an earlier LOAD or EXPAND left there. Each
 * step's PlaylistStatus is held in a field and copied to private SharedPreferences, which the
 * static helpers read from other components. CANCEL is caught in onStartCommand on the main thread
 * and flags the current store and expander, so the volatile fields are shared by both threads.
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

public class Audio155420_PlaylistManager extends IntentService {

	/**
	 * Last value passed to setStatus; broadcastError and the NOT_LOADED broadcast copy its name,
	 * so it must be set before they run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set by a CANCEL intent and never cleared here, so every later request handled by this
	 * instance sees it.
	 */
	private volatile boolean cancelled;

	/**
	 * Replaced by each load and each save; onStartCommand and onDestroy mark whichever store is
	 * current as cancelled.
	 */
	private volatile PlaylistStore store;

	/**
	 * Stays set after an EXPAND finishes, so an expander cancelled then also makes a later LOAD
	 * report cancellation.
	 */
	private volatile PlaylistExpander expander;

	/**
	 * Static, so it is shared by every instance of this class in the process and outlives the
	 * service itself.
	 */
	private static Playlist currentPlaylist;

	public Audio155420_PlaylistManager() {
		super("Audio155420_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.dratefen.app.azulao.Audio155420.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String file = intent.getStringExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME");
				// defaults to one day
				final long maxAge = intent.getLongExtra("com.dratefen.app.azulao.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				// An empty name fails before any store is created; when file is null the error
				// broadcast carries no FILENAME extra.
				if (file == null || "".equals(file)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(file, null);
				} else {
					// Returns null on every path except the FRESH one, where the status has
					// already been set.
					final Playlist playlist = loadPlaylist(file, maxAge);

					// Cancellation is checked only after the load returns, so a CANCEL that
					// arrives during loading discards its result.
					if (! cancelled && (store == null || ! store.isCancelled()) && (expander == null || ! expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								final Intent notificationIntent = new Intent();
								notificationIntent.setAction("com.dratefen.app.azulao.Audio155420.PlaylistManager.broadcast.PLAYLIST_LOADED");
								notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast goes out, so receivers calling
								// getCurrentPlaylist find the new list.
								currentPlaylist = playlist;
								notificationIntent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME", file);

								sendBroadcast(notificationIntent);
							}
						} else {
							// The STATUS extra says why nothing was loaded, for example STALE when
							// the store is older than maxAge or NOT_FOUND when the file is
							// missing.
							final Intent notificationIntent = new Intent();
							notificationIntent.setAction("com.dratefen.app.azulao.Audio155420.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notificationIntent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.STATUS", status.name());
							notificationIntent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME", file);

							sendBroadcast(notificationIntent);
						}

					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(file, null);
					}
				}

			} else if ("com.dratefen.app.azulao.Audio155420.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;

				// Works on the playlist left by an earlier LOAD or EXPAND; with none, it fails at
				// once and the error has no id.
				final Playlist imported = currentPlaylist;

				if (imported != null) {
					final String importedId = imported.getId();
					// All four extras must name string-array resources; a missing extra reads as
					// 0.
					final int filesResId = intent.getIntExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.dratefen.app.azulao.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.dratefen.app.azulao.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.dratefen.app.azulao.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String file = intent.getStringExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME");
					// A null filename still passes this test, so with SAVE_AFTER_EXPANDING set,
					// savePlaylist runs and reports ERROR_SAVING.
					final boolean save = ! "".equals(file)
							&& intent.getBooleanExtra("com.dratefen.app.azulao.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// A CANCEL received before this point stops the request before any expander is
					// built.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, imported.getId());
						return;
					} else {
						if (imported != null) {
							final Resources resources = getResources();

							if (resources != null) {
								// Assigned to the field so that onStartCommand can cancel it while
								// build runs.
								expander = new PlaylistExpander(imported.getId(), imported.getName());

								if (expander != null) {
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);

									// The result keeps the imported id, title
									// and existing tracks, and appends the tracks from
									// the four arrays.
									playlist = expander
											.withTracks(imported.getTracks()).addTracks(files, titles,
													descriptions, trackTypes).build();
								}
							}
						}
					}

					// Checked after build, to catch a CANCEL that arrived while tracks were being
					// added.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, importedId);

					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (playlist != null) {
							final Intent notificationIntent = new Intent();
							notificationIntent.setAction("com.dratefen.app.azulao.Audio155420.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The list is replaced and announced before any save, so receivers get
							// PLAYLIST_EXPANDED ahead of PLAYLIST_SAVED or the save error.
							currentPlaylist = playlist;
							notificationIntent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());

							sendBroadcast(notificationIntent);
						}

						if (save) {
							savePlaylist(playlist, file);
						}

					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, importedId);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if ("com.dratefen.app.azulao.Audio155420.PlaylistManager.action.SAVE".equals(action)) {
				// SAVING is set before savePlaylist checks its inputs; a missing playlist or
				// filename then moves it straight to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				final String file = intent.getStringExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME");

				savePlaylist(currentPlaylist, file);

			} else if ("com.dratefen.app.azulao.Audio155420.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			// Runs on the main thread before the intent is queued, so it reaches a load or expand
			// still running on the worker thread; the CANCEL intent itself later does nothing in
			// onHandleIntent.
			if ("com.dratefen.app.azulao.Audio155420.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;

				if (store != null) {
					store.state = TaskState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; any other pending or running store is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING && store != null) {
			if (store.isPending() || store.isRunning()) {
				store.state = TaskState.CANCELLED;
			}
		}

		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	private Playlist loadPlaylist(final String file, final long maxAge) {
		Playlist playlist = null;

		// Stored in the field before loading, so a CANCEL during the load reaches this store.
		store = new PlaylistStore();

		if (store != null) {
			try {
				// The clock is read before loading, so age is measured from when the request
				// started.
				final long now = System.currentTimeMillis();

				store.load(this, file);

				if (! store.isCancelled() && ! store.hasFailed()) {
					final long age = now - store.timestamp;

					// A maxAge of zero or less turns the check off, and a timestamp later than now
					// gives a negative age, which counts as stale. With the one-day default of
					// 86,400,000 ms, a store timestamp two hours before now gives an age of
					// 7,200,000 and is FRESH.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = store.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (store.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

			} catch (final FileNotFoundException e) {
				// Caught ahead of IOException, its supertype, so that a missing file reports
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(final Playlist playlist, final String file) {
		// Only a non-null playlist with a non-empty filename is written; every other input, and
		// any IOException, falls through to the error broadcast below.
		if (playlist != null && file != null && ! "".equals(file)) {
			setStatus(PlaylistStatus.SAVING);

			// Replaces the field, and onDestroy leaves this store alone while the status is
			// SAVING.
			store = new PlaylistStore(playlist);

			if (store == null) {
				return;
			}

			try {
				store.save(this, file);

				setStatus(PlaylistStatus.SAVED);

				final Intent notificationIntent = new Intent();
				notificationIntent.setAction("com.dratefen.app.azulao.Audio155420.PlaylistManager.broadcast.PLAYLIST_SAVED");
				notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
				notificationIntent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME", file);

				sendBroadcast(notificationIntent);

				// Keeps the success path from reaching the error broadcast below.
				return;

			} catch (final IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(file, null);
	}

	private void broadcastError(final String location, final String listId) {
		final Intent notificationIntent = new Intent();
		notificationIntent.setAction("com.dratefen.app.azulao.Audio155420.PlaylistManager.broadcast.ERROR");
		notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// FILENAME and PLAYLIST_ID are added only when given, so receivers must allow for either
		// one being absent.
		notificationIntent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.STATUS", status.name());

		if (location != null) {
			notificationIntent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME", location);
		}

		if (listId != null) {
			notificationIntent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.PLAYLIST_ID", listId);
		}

		sendBroadcast(notificationIntent);
	}

	private void setStatus(final PlaylistStatus value) {
		status = value;

		// commit writes to storage before it returns, so the status is kept even if the process
		// ends right after.
		final SharedPreferences preferences = getSharedPreferences("com.dratefen.app.azulao.Audio155420.PlaylistManager", MODE_PRIVATE);

		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString("STATUS", value.name());
				editor.commit();
			}
		}
	}

	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences preferences = context.getSharedPreferences("com.dratefen.app.azulao.Audio155420.PlaylistManager", Context.MODE_PRIVATE);

		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				// A missing key leaves UNKNOWN; valueOf throws IllegalArgumentException if the
				// stored name matches no PlaylistStatus constant.
				status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist value) {
		currentPlaylist = value;
	}

	/**
	 * Reads the stored status rather than the field, so callers need no service instance.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

}
