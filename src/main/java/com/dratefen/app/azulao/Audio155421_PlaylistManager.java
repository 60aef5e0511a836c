/*
 * Handles LOAD, EXPAND and SAVE requests in sequence on the IntentService worker thread and
 * announces each result by broadcast, using action names and a preference file of its own under
 * the Audio155421 prefix. The static currentPlaylist belongs to this class, so it is kept apart
 * from Audio155420_PlaylistManager's list, although the extra keys have the same names. Status
 * changes go to a field and to SharedPreferences, where the static helpers read them. A CANCEL
 * arrives in onStartCommand on the main thread and flags the store and the expander, while the
 * worker thread checks those flags between steps.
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

public class Audio155421_PlaylistManager extends IntentService {

	/**
	 * Holds the last status set; the error and NOT_LOADED broadcasts report its name, so it is
	 * updated before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Only ever set to true here, so once a CANCEL arrives, later LOAD and EXPAND requests on this
	 * instance report cancellation.
	 */
	private volatile boolean cancelled;

	/**
	 * The current load or save store, replaced on each call, so that a cancel can reach it from
	 * the main thread.
	 */
	private volatile PlaylistStore store;

	private volatile PlaylistExpander expander;

	/**
	 * Static, so the playlist survives this service instance being destroyed for as long as the
	 * process lives.
	 */
	private static Playlist currentPlaylist;

	public Audio155421_PlaylistManager() {
		super("Audio155421_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.dratefen.app.azulao.Audio155421.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String file = intent.getStringExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME");
				// defaults to one day
				final long maxAge = intent.getLongExtra("com.dratefen.app.azulao.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				// No store is made for a null or empty filename; the error broadcast omits
				// FILENAME when it is null.
				if (file == null || "".equals(file)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(file, null);
				} else {
					final Playlist playlist = loadPlaylist(file, maxAge);

					// Tested after loading, so a CANCEL during the load drops the playlist even if
					// reading succeeded.
					if (! cancelled && (store == null || ! store.isCancelled()) && (expander == null || ! expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								final Intent notificationIntent = new Intent();
								notificationIntent.setAction("com.dratefen.app.azulao.Audio155421.PlaylistManager.broadcast.PLAYLIST_LOADED");
								notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before sending, so any receiver that calls
								// getCurrentPlaylist gets this list.
								currentPlaylist = playlist;
								notificationIntent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME", file);

								sendBroadcast(notificationIntent);
							}
						} else {
							final Intent notificationIntent = new Intent();
							notificationIntent.setAction("com.dratefen.app.azulao.Audio155421.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Receivers learn the reason from STATUS, such as STALE, NOT_FOUND or
							// ERROR_LOADING.
							notificationIntent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.STATUS", status.name());
							notificationIntent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME", file);

							sendBroadcast(notificationIntent);
						}

					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(file, null);
					}
				}

			} else if ("com.dratefen.app.azulao.Audio155421.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;

				// Expansion needs a list from an earlier LOAD or EXPAND; without one the error
				// carries neither id nor filename.
				final Playlist imported = currentPlaylist;

				if (imported != null) {
					final String importedId = imported.getId();
					// Each of the four resource extras must be supplied; an absent one reads as 0.
					final int filesResId = intent.getIntExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.dratefen.app.azulao.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.dratefen.app.azulao.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.dratefen.app.azulao.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String file = intent.getStringExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, so savePlaylist is still called and ends
					// in ERROR_SAVING.
					final boolean save = ! "".equals(file)
							&& intent.getBooleanExtra("com.dratefen.app.azulao.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// A CANCEL received earlier returns before resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, imported.getId());
						return;
					} else {
						if (imported != null) {
							final Resources resources = getResources();

							if (resources != null) {
								expander = new PlaylistExpander(imported.getId(), imported.getName());

								if (expander != null) {
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);

									// Starts from the imported tracks through withTracks, then
									// addTracks adds the entries of the four arrays.
									playlist = expander
											.withTracks(imported.getTracks()).addTracks(files, titles,
													descriptions, trackTypes).build();
								}
							}
						}
					}

					// Catches a cancel that came in while build was running.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, importedId);

					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (playlist != null) {
							final Intent notificationIntent = new Intent();
							notificationIntent.setAction("com.dratefen.app.azulao.Audio155421.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, and the broadcast is sent before any
							// save starts.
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

			} else if ("com.dratefen.app.azulao.Audio155421.PlaylistManager.action.SAVE".equals(action)) {
				// Set even when savePlaylist will reject the inputs and switch to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				final String file = intent.getStringExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME");

				savePlaylist(currentPlaylist, file);

			} else if ("com.dratefen.app.azulao.Audio155421.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			// onStartCommand runs on the main thread ahead of queuing, so this reaches work
			// running on the worker thread; onHandleIntent ignores the CANCEL intent itself.
			if ("com.dratefen.app.azulao.Audio155421.PlaylistManager.action.CANCEL".equals(action)) {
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
		// A store that is saving is not cancelled on destroy; a store that is loading is.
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

		// Put in the field first, so a CANCEL during load can flag this store.
		store = new PlaylistStore();

		if (store != null) {
			try {
				// Read before loading, so time spent loading does not count toward the age.
				final long now = System.currentTimeMillis();

				store.load(this, file);

				// A store that has failed or been cancelled sets no status here, so the status
				// stays LOADING and the NOT_LOADED broadcast reports LOADING.
				if (! store.isCancelled() && ! store.hasFailed()) {
					final long age = now - store.timestamp;

					// With the default maxAge of 86,400,000 ms, a timestamp 25 hours old gives an
					// age of 90,000,000 and is STALE; a maxAge of zero or less skips the check.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = store.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}

			} catch (final FileNotFoundException e) {
				// Listed before IOException, which it extends, so a missing file reports
				// NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(final Playlist playlist, final String file) {
		// A null playlist, a null filename or an empty filename skips the write and goes to the
		// error broadcast.
		if (playlist != null && file != null && ! "".equals(file)) {
			setStatus(PlaylistStatus.SAVING);

			// While the status is SAVING, onDestroy does not cancel this store.
			store = new PlaylistStore(playlist);

			if (store == null) {
				return;
			}

			try {
				store.save(this, file);

				setStatus(PlaylistStatus.SAVED);

				final Intent notificationIntent = new Intent();
				notificationIntent.setAction("com.dratefen.app.azulao.Audio155421.PlaylistManager.broadcast.PLAYLIST_SAVED");
				notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
				notificationIntent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME", file);

				sendBroadcast(notificationIntent);

				// Returning here stops a successful save from also sending the error broadcast.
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
		notificationIntent.setAction("com.dratefen.app.azulao.Audio155421.PlaylistManager.broadcast.ERROR");
		notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
		notificationIntent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.STATUS", status.name());

		// Extras are added only when non-null, so receivers cannot assume FILENAME or PLAYLIST_ID
		// is present.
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

		final SharedPreferences preferences = getSharedPreferences("com.dratefen.app.azulao.Audio155421.PlaylistManager", MODE_PRIVATE);

		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString("STATUS", value.name());
				// commit saves the value before returning, so readStatus elsewhere finds it even
				// if the process stops soon after.
				editor.commit();
			}
		}
	}

	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences preferences = context.getSharedPreferences("com.dratefen.app.azulao.Audio155421.PlaylistManager", Context.MODE_PRIVATE);

		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				// With no stored key the result is UNKNOWN; an unrecognised stored name makes
				// valueOf throw IllegalArgumentException.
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
	 * Each of these helpers reads the stored status, so it works without a running service.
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
