package com.dratefen.app.azulao;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This service loads, expands and saves playlists. Results are communicated via Broadcasts.
 */
public class Audio155425_PlaylistManager extends IntentService {
    // Actions
    public final static String ACTION_LOAD = "com.dratefen.app.azulao.Audio155425.PlaylistManager.action.LOAD";
    public final static String ACTION_SAVE = "com.dratefen.app.azulao.Audio155425.PlaylistManager.action.SAVE";
    public final static String ACTION_EXPAND = "com.dratefen.app.azulao.Audio155425.PlaylistManager.action.EXPAND";
    public final static String ACTION_CANCEL = "com.dratefen.app.azulao.Audio155425.PlaylistManager.action.CANCEL";

    // Broadcasts
    public final static String BCAST_PLAYLIST_LOADED = "com.dratefen.app.azulao.Audio155425.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public final static String BCAST_PLAYLIST_NOT_LOADED = "com.dratefen.app.azulao.Audio155425.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public final static String BCAST_PLAYLIST_SAVED = "com.dratefen.app.azulao.Audio155425.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public final static String BCAST_PLAYLIST_EXPANDED = "com.dratefen.app.azulao.Audio155425.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public final static String BCAST_ERROR = "com.dratefen.app.azulao.Audio155425.PlaylistManager.broadcast.ERROR";

    // Common extras
    public final static String EXTRA_STATUS = "com.dratefen.app.azulao.PlaylistManager.extra.STATUS";
    public final static String EXTRA_FILENAME = "com.dratefen.app.azulao.PlaylistManager.extra.FILENAME";
    public final static String EXTRA_MAX_AGE_MILLISECS = "com.dratefen.app.azulao.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public final static String EXTRA_PLAYLIST_ID = "com.dratefen.app.azulao.PlaylistManager.extra.PLAYLIST_ID";
    public final static String EXTRA_FILES_RES_ID = "com.dratefen.app.azulao.PlaylistManager.extra.FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = "com.dratefen.app.azulao.PlaylistManager.extra.TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.dratefen.app.azulao.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = "com.dratefen.app.azulao.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.dratefen.app.azulao.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // The loaded or expanded playlist.
    private static Playlist loadedPlaylist;

    // State for querying the service
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The preferences file name includes this class's name, so this service keeps its status apart
     * from similar services.
     */
    private static final String PREFS_FILE = "com.dratefen.app.azulao.Audio155425.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    // Background tasks; cancelled when the service is destroyed (the file task only when not saving).
    private volatile PlaylistStore playlistFile;
    private volatile PlaylistExpander expander;
    /**
     * Set by onStartCommand on the main thread and read on the worker thread, hence volatile.
     * Nothing in this class clears it, so it stays set for the rest of this service instance.
     */
    private volatile boolean cancelled;

    public Audio155425_PlaylistManager() {
        // This string names the worker thread that runs onHandleIntent.
        super("Audio155425_PlaylistManager");
    }

    // Methods called from outside the service to obtain the loaded playlist and to query the
    // service status.

    /**
     * Returns the current playlist.
     *
     * @return The current playlist
     */
    static Playlist getLoadedPlaylist() {
        // Static, so the playlist outlives a single service instance within the process. It is
        // null until a load or expand succeeds or setLoadedPlaylist is called.
        return loadedPlaylist;
    }

    /**
     * Retrieves the current status of the load/save/expand operations from shared preferences.
     *
     * @param context The caller's context, used to open the shared preferences
     * @return The current status of the load/save/expand operations
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Returns UNKNOWN when no status has been stored yet.
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        String status_str;
        SharedPreferences pref = context.getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (pref != null) {
            if (pref.contains(PREF_STATUS)) {
                status_str = pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException unless the stored text matches a
                // PlaylistStatus name exactly. Only setStatus writes this key, and it writes
                // name().
                s = PlaylistStatus.valueOf(status_str);
            }
        }
        return s;
    }

    /**
     * Sets the playlist held by the service.
     *
     * @param playlist The loaded or expanded playlist
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    // Convenience methods that wrap readStatus().

    /**
     * Returns true if {@link #readStatus(ContextWrapper)} returns
     * {@link PlaylistStatus#EXPANDING}, otherwise false
     * @param context Context
     * @return True if currently expanding a playlist, otherwise false
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if {@link #readStatus(ContextWrapper)} returns either
     * {@link PlaylistStatus#LOADING} or
     * {@link PlaylistStatus#EXPANDING}, otherwise false
     * @param context Context
     * @return True if currently loading or expanding a playlist, otherwise false
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if {@link #readStatus(ContextWrapper)} returns either
     * {@link PlaylistStatus#SAVING} or
     * {@link PlaylistStatus#EXPANDING}, otherwise false
     * @param context Context
     * @return True if currently saving or expanding a playlist, otherwise false
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Loads the playlist from a file, unless the file is older than the given maximum age.
     *
     * @param filename     Name of the file to be loaded
     * @param maxAgeMillis Maximum age of the file; zero or less accepts any age
     * @return The loaded Playlist, or null if it was not loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistFile = new PlaylistStore();
        if (playlistFile != null) {
            try {
                // The time is taken before loading, so time spent reading the file does not count
                // toward its age.
                final long now = System.currentTimeMillis();

                playlistFile.load(this, filename);
                // A cancelled or failed load returns null. A failure sets ERROR_LOADING; for a
                // cancel, the caller's cancellation check then decides which broadcast is sent.
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    if (!playlistFile.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }

                boolean file_too_old;
                // For example, with maxAgeMillis 86400000 and a timestamp 90000000 ms before now,
                // the age is 90000000, which is more than 86400000, so the file is stale.
                final long file_age_millisecs = now - playlistFile.timestamp;
                if (maxAgeMillis <= 0) {
                    // Any age file is acceptable because the caller requested to ignore the
                    // file's age.
                    file_too_old = false;
                } else if (file_age_millisecs < 0) {
                    // File has a future timestamp - consider it too old
                    file_too_old = true;
                } else {
                    // File age was requested, compare the file age with the passed in maximum
                    // age.
                    file_too_old = (file_age_millisecs > maxAgeMillis);
                }
                if (file_too_old) {
                    // A stale file is never read. Null is returned and the caller broadcasts
                    // NOT_LOADED carrying STALE.
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = playlistFile.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException catch, because FileNotFoundException
                // is a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Saves the playlist to a file
     *
     * @param playlist Playlist to be saved
     * @param filename Name of the file to be saved
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Rejects null or empty input before SAVING is set. The error broadcast carries the
        // filename only when it is non-null.
        if (playlist == null || filename == null || "".equals(filename)) {
            // Bad parameters - this is an error
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is set before the write so that onDestroy does not cancel the store while it is
        // writing.
        setStatus(PlaylistStatus.SAVING);
        playlistFile = new PlaylistStore(playlist);
        if (playlistFile == null) {
            return;
        }

        try {
            playlistFile.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent bcast = new Intent();
            bcast.setAction(BCAST_PLAYLIST_SAVED);
            bcast.addCategory(Intent.CATEGORY_DEFAULT);
            bcast.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(bcast);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus new_status) {
        // The field is updated first, so a following broadcastError reports the new status.
        // commit() writes synchronously, so readStatus sees the value once this returns.
        status = new_status;
        SharedPreferences pref = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, new_status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlist_id) {
        Intent bcast = new Intent();
        bcast.setAction(BCAST_ERROR);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the current status field, so callers call setStatus before this.
        bcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            bcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
            bcast.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        sendBroadcast(bcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The file task is not cancelled while saving, so a write that is in progress is allowed
        // to finish.
        if ((status != PlaylistStatus.SAVING) && (playlistFile != null)) {
            if (playlistFile.isRunning() || playlistFile.isPending()) {
                // Signal the file manager this task is cancelled
                playlistFile.state = TaskState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                // Signal the playlist manager this task is cancelled
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Handles the load, expand and save requests on the worker thread.
     *
     * @param workIntent The value passed to {@link
     *                   android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent workIntent) {
        if (workIntent != null) {

            final String action = workIntent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                // The default of 86400000 ms equals 24 * 60 * 60 * 1000.
                final long max_age_millisecs = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);    // := 1 day
                // Rejects a missing or empty filename before any store is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // loadPlaylist replaces playlistFile, so the cancellation check below inspects the
                // store used by this load.
                Playlist l = loadPlaylist(filename, max_age_millisecs);

                // Loading was cancelled
                if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                        expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (l == null) {
                    Intent bcast = new Intent();
                    bcast.setAction(BCAST_PLAYLIST_NOT_LOADED);
                    bcast.addCategory(Intent.CATEGORY_DEFAULT);
                    bcast.putExtra(EXTRA_STATUS, status.name());
                    bcast.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(bcast);
                } else if (l != null) {
                    Intent bcast = new Intent();
                    bcast.setAction(BCAST_PLAYLIST_LOADED);
                    bcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist is stored before the broadcast, so receivers that call
                    // getLoadedPlaylist get the new one.
                    loadedPlaylist = l;
                    bcast.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(bcast);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // This reads the static playlist once, so a concurrent setLoadedPlaylist cannot
                // change it partway through expanding.
                final Playlist loaded = loadedPlaylist;
                String playlist_id = null;
                boolean save_after_expanding = false;
                String filename = "";
                if (loaded != null) {
                    playlist_id = loaded.getId();
                    // All four resource ids must be supplied. They default to 0, which is never a
                    // valid resource id, and getStringArray throws for it.
                    final int files_res_id = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titles_res_id = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descrptions_res_id = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int track_types_res_id = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    filename = workIntent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check. savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    if (!"".equals(filename)) {
                        save_after_expanding = workIntent
                                .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // Don't create an Expander if the request was cancelled.
                    Playlist expanded_playlist = null;

                    // Covers a cancel that arrived before this intent started, so no expander is
                    // created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loaded.getId());
                        return;
                    } else if (loaded != null) {
                        Resources resource = getResources();
                        if (resource != null) {
                            expander = new PlaylistExpander(loaded.getId(), loaded.getName());
                            if (expander != null) {
                                String[] files = resource.getStringArray(files_res_id);
                                String[] titles = resource.getStringArray(titles_res_id);
                                String[] descrptions = resource.getStringArray(descrptions_res_id);
                                String[] track_types = resource.getStringArray(track_types_res_id);

                                // Position, repeat mode and shuffle are copied from
                                // the loaded playlist. Only the tracks come from the resource
                                // arrays.
                                expanded_playlist = expander
                                        .setCurrentIndex(loaded.getCurrentIndex())
                                        .setRepeatMode(loaded.getRepeatMode())
                                        .setPlayOrder(loaded.getPlayOrder())
                                        .addTracks(files, titles, descrptions, track_types)
                                        .build();
                            }
                        }
                    }
                    // Don't update the service's loaded playlist with the expanded one if the
                    // user cancelled expanding the playlist.
                    if (expander != null && expander.isCancelled()) {
                        // Catches a cancel that arrived while build() was running, so the old
                        // playlist is kept.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);
                    } else if (expanded_playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        Intent bcast = new Intent();
                        bcast.setAction(BCAST_PLAYLIST_EXPANDED);
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is stored before the broadcast, for the same reason as in
                        // the load branch.
                        loadedPlaylist = expanded_playlist;
                        bcast.putExtra(EXTRA_PLAYLIST_ID, expanded_playlist.getId());
                        sendBroadcast(bcast);

                        if (save_after_expanding) {
                            // The save runs after EXPANDED has been broadcast, so the status then
                            // moves on to SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(expanded_playlist, filename);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist_id);
                    }
                } else {        // loaded == null
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // If no playlist is loaded, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // No-op; cancelling is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Runs on the main thread while the worker may still be busy, so the flags take
                // effect during an ongoing load or expand.
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = TaskState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any running tasks again.
                stopSelf();
            }
        }
        // The superclass queues every intent, including CANCEL, which then reaches onHandleIntent
        // as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }
}
