package com.dratefen.app.azulao;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for asynchronously loading,
 * expanding, and saving the Audio155419 playlist.  This class expects
 * to receive one of these actions:
 *
 * <ul>
 * <li>com.dratefen.app.azulao.Audio155419.PlaylistManager.action.LOAD</li>
 * <li>com.dratefen.app.azulao.Audio155419.PlaylistManager.action.EXPAND</li>
 * <li>com.dratefen.app.azulao.Audio155419.PlaylistManager.action.SAVE</li>
 * <li>com.dratefen.app.azulao.Audio155419.PlaylistManager.action.CANCEL</li>
 * </ul>
 * <p/>
 * If the "LOAD" action is received, then these intent extras must be
 * provided:
 *
 * <ul>
 * <li>com.dratefen.app.azulao.PlaylistManager.extra.FILENAME</li>
 * <li>com.dratefen.app.azulao.PlaylistManager.extra.MAX_AGE_MILLISECS (optional)</li>
 * </ul>
 *
 * If the "EXPAND" action is received, then these intent extras must be
 * provided:
 *
 * <ul>
 * <li>com.dratefen.app.azulao.PlaylistManager.extra.FILES_RES_ID</li>
 * <li>com.dratefen.app.azulao.PlaylistManager.extra.TITLES_RES_ID</li>
 * <li>com.dratefen.app.azulao.PlaylistManager.extra.DESCRIPTIONS_RES_ID</li>
 * <li>com.dratefen.app.azulao.PlaylistManager.extra.TRACK_TYPES_RES_ID</li>
 * <li>com.dratefen.app.azulao.PlaylistManager.extra.SAVE_AFTER_EXPANDING (optional)</li>
 * <li>com.dratefen.app.azulao.PlaylistManager.extra.FILENAME (optional)</li>
 * </ul>
 *
 * If the "SAVE" action is received, then these intent extras must
 * be provided:
 *
 * <ul>
 * <li>com.dratefen.app.azulao.PlaylistManager.extra.FILENAME</li>
 * </ul>
 */
public class Audio155419_PlaylistManager extends IntentService {
    /**
     * Shared by every instance of this service in the process and kept after each one ends, so a
     * playlist loaded by one request becomes the base for a later EXPAND or SAVE. Both the worker
     * thread and callers of setCurrentPlaylist write it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the single worker thread, and each side must see the other's writes.
     */
    private volatile PlaylistStore playlistStore;
    private volatile PlaylistExpander playlistExpander;

    private volatile boolean cancelled;
    private volatile PlaylistStatus status;

    public Audio155419_PlaylistManager() {
        super("Audio155419_PlaylistManager");

        // Only onStartCommand sets this, on a CANCEL action, and nothing in this class clears it,
        // so it stays set for the rest of this instance's life.
        cancelled = false;
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Return current playlist, which may be null.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Load specified filename if it exists (and is fresh enough);
     * return NULL if no file existed or it was too old.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Returns null on cancel, store failure, missing file, stale data or an IO error. The
        // status written here tells these apart, except that a cancel or store failure leaves the
        // caller's LOADING in place.
        Playlist playlist = null;

        playlistStore = new PlaylistStore();
        if (playlistStore != null) {
            // The clock is read before the load, so file age is measured from when the request
            // started, not from after a slow read.
            try {
                // Remember when loading started.

                long currentTimeMillis = System.currentTimeMillis();

                // Load specified file into persistent store object.

                playlistStore.load(this, filename);
                if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
                    // Canceled or error - do nothing.
                } else {
                    // Check data freshness if a maximum age is
                    // given.
                    long fileAgeMillisecs = currentTimeMillis - playlistStore.timestamp;
                    // A maximum of zero or less disables the check. With the default 86,400,000 ms
                    // (24 hours), a file stamped 25 hours ago is 90,000,000 ms old and counts as
                    // stale. A negative age, from a timestamp later than the clock, also counts as
                    // stale.
                    if ((maxAgeMillisecs > 0)
                            && ((fileAgeMillisecs < 0)
                            || (fileAgeMillisecs > maxAgeMillisecs))) {

                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        playlist = playlistStore.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException fileEx) {
                // If file doesn't exist then it's OK to return null!
                playlist = null;
                // This catch must stay ahead of the IOException one, because FileNotFoundException
                // is its subclass and would otherwise be reported as a load error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Activities can call this method to get the current status of
     * the manager.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Reads the status persisted by setStatus, so any component can call it, and returns
        // UNKNOWN if none was ever written.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // This preferences name and the STATUS key must match those used in setStatus.
        final SharedPreferences prefs =
                context.getSharedPreferences(
                        "com.dratefen.app.azulao.Audio155419.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored text matches no PlaylistStatus
            // constant, for example after a constant is renamed.
            status = PlaylistStatus.valueOf(
                    prefs.getString(
                            "STATUS",
                            PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * An activity can call this method after receiving a broadcast
     * indicating that a playlist has been loaded or expanded.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Callers outside the service can replace the playlist that EXPAND and SAVE will use.
        currentPlaylist = playlist;
    }

    /**
     * Save a Playlist to the specified file.
     */
    private void savePlaylist(Playlist playlist,
                              String savefile) {
        boolean fileSaved = false;

        // A null playlist, or a null or empty file name, skips the save and falls through to the
        // ERROR_SAVING broadcast below.
        if (playlist != null && savefile != null && !"".equals(savefile)) {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new PlaylistStore(playlist);

            if (playlistStore == null) return;

            try {
                // Save the playlist to file.

                playlistStore.save(this, savefile);
                // Set only once save returns without throwing, so any IOException leads to the
                // error broadcast.
                fileSaved = true;
                setStatus(PlaylistStatus.SAVED);

                // Alert observers that the playlist was saved.

                Intent notify = new Intent();
                notify.setAction("com.dratefen.app.azulao.Audio155419.PlaylistManager.broadcast.PLAYLIST_SAVED");
                notify.addCategory(Intent.CATEGORY_DEFAULT);
                notify.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME",
                        savefile);
                sendBroadcast(notify);
            } catch (IOException e) {
                fileSaved = false;
                e.printStackTrace();
            }
        }
        if (!fileSaved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // The file name may be null here, in which case broadcastError leaves out the FILENAME
            // extra.
            broadcastError(savefile, null);
        }
    }

    /**
     * Set status of manager and save in shared prefs.
     */
    private void setStatus(PlaylistStatus statusUpdate) {
        // The field is updated first because broadcastError and onDestroy read it. The preferences
        // copy serves other components through getStatus.
        status = statusUpdate;
        final SharedPreferences prefs =
                getSharedPreferences("com.dratefen.app.azulao.Audio155419.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS",
                        statusUpdate.name());
                // commit writes synchronously, so a getStatus call made after this returns sees
                // the new value. Every caller in this class runs on the worker thread, which keeps
                // that write off the main thread.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast a generic error message.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent notify = new Intent();
        notify.setAction("com.dratefen.app.azulao.Audio155419.PlaylistManager.broadcast.ERROR");
        notify.addCategory(Intent.CATEGORY_DEFAULT);
        // The STATUS extra carries whatever status was set last, so callers set the status before
        // calling this.
        notify.putExtra(
                "com.dratefen.app.azulao.PlaylistManager.extra.STATUS",
                status.name());
        if (filename != null) {
            notify.putExtra(
                    "com.dratefen.app.azulao.PlaylistManager.extra.FILENAME",
                    filename);
        }
        if (playlistId != null) {
            notify.putExtra(
                    "com.dratefen.app.azulao.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }
        sendBroadcast(notify);
    }

    /**
     * Initial state of the service.
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Perform cleanup here.
     */
    @Override
    public void onDestroy() {
        // Unless a file is being saved, cancel any IO operations
        // that are still in process.

        if (status != PlaylistStatus.SAVING) {
            // A store that is still saving is left alone so a file is not cut off partway through.
            // A pending or running load is marked CANCELLED.
            if (playlistStore != null) {
                if (playlistStore.isPending() || playlistStore.isRunning()) {
                    playlistStore.state = TaskState.CANCELLED;
                }
            }
        }

        // Cancel playlist expansion if it is still in process.

        if (playlistExpander != null) {
            // Expansion is cancelled whatever the status.
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to
     * process.  Only one Intent is processed at a time, but the
     * processing happens on a worker thread that runs independently
     * from other application logic.  So, if this code takes a long
     * time, it will hold up other requests to this service, but it
     * will not block the rest of the app.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.dratefen.app.azulao.Audio155419.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(
                        "com.dratefen.app.azulao.PlaylistManager.extra.FILENAME");
                // A missing extra gives 86,400,000 ms, which is 24 hours. Sending zero or a
                // negative value disables the freshness check.
                final long maxAgeMillisecs =
                        intent.getLongExtra(
                                "com.dratefen.app.azulao.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                86400000L);

                Playlist playlist = null;

                // Load specified file (if not too old); note that a
                // null means, "Start fresh!"

                if (filename != null && !"".equals(filename)) {
                    // loadPlaylist replaces playlistStore, so the cancel check below looks at this
                    // load's store.
                    playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Don't continue if something has canceled us.

                    if (cancelled
                            || (playlistStore != null && playlistStore.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled()
                    )) {
                        // The cancel check also covers the flag set by onStartCommand during the
                        // load, and any expander left by an earlier EXPAND on this instance.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // Alert observers about new current playlist.
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent notify = new Intent();
                                notify.setAction("com.dratefen.app.azulao.Audio155419.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                notify.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist is set before the broadcast so receivers
                                // that call getCurrentPlaylist see the new one.
                                setCurrentPlaylist(playlist);
                                notify.putExtra(
                                        "com.dratefen.app.azulao.PlaylistManager.extra.FILENAME",
                                        filename);
                                sendBroadcast(notify);
                            }
                        } else {
                            // Alert observers of lack of pre-existing playlist.
                            Intent notify = new Intent();
                            // The STATUS extra tells receivers why nothing loaded: NOT_FOUND,
                            // STALE, ERROR_LOADING, or LOADING when the store failed without
                            // throwing.
                            notify.setAction("com.dratefen.app.azulao.Audio155419.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notify.addCategory(Intent.CATEGORY_DEFAULT);
                            notify.putExtra(
                                    "com.dratefen.app.azulao.PlaylistManager.extra.STATUS",
                                    status.name());
                            notify.putExtra(
                                    "com.dratefen.app.azulao.PlaylistManager.extra.FILENAME",
                                    filename);
                            sendBroadcast(notify);
                        }
                    }
                } else {
                    // No filename specified.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (
                    "com.dratefen.app.azulao.Audio155419.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // EXPAND works on the playlist from an earlier LOAD or setCurrentPlaylist. With
                // none, it reports ERROR_EXPANDING with no playlist id.
                final Playlist basePlaylist = getCurrentPlaylist();
                String basePlaylistId = null;
                boolean saveAfterExpansion = false;
                String filename = null;

                if (basePlaylist != null) {
                    basePlaylistId = basePlaylist.getId();

                    // An absent id extra leaves 0, and getStringArray below throws
                    // Resources.NotFoundException for an id that names no array. Nothing in this
                    // method catches it.
                    final int filesResId =
                            intent.getIntExtra(
                                    "com.dratefen.app.azulao.PlaylistManager.extra.FILES_RES_ID",
                                    0);
                    final int titlesResId =
                            intent.getIntExtra(
                                    "com.dratefen.app.azulao.PlaylistManager.extra.TITLES_RES_ID",
                                    0);
                    final int descriptionsResId =
                            intent.getIntExtra(
                                    "com.dratefen.app.azulao.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                    0);
                    final int trackTypesResId =
                            intent.getIntExtra(
                                    "com.dratefen.app.azulao.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                    0);
                    filename = intent.getStringExtra(
                            "com.dratefen.app.azulao.PlaylistManager.extra.FILENAME");
                    // "".equals(null) is false, so a missing file name still lets this flag be
                    // set. savePlaylist then rejects the name and reports ERROR_SAVING.
                    saveAfterExpansion =
                            !"".equals(filename)
                                    && intent.getBooleanExtra(
                                    "com.dratefen.app.azulao.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false);

                    // Merge Playlist from device with one from
                    // resources.

                    if (cancelled) {
                        // Note: It might be possible for the user to
                        // cancel before we are at this point in the
                        // flow....  If that happens, we should
                        // abandon the task as soon as we can, so why
                        // expand it?
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.getId());
                        return;
                    } else if (basePlaylist != null) {
                        // Prepare to retrieve resource arrays of all
                        // data fields, and then reassemble them into
                        // an expanded Playlist.

                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field so onStartCommand and onDestroy can cancel it
                            // from the main thread.
                            playlistExpander =
                                    new PlaylistExpander(
                                            basePlaylist.getId(),
                                            basePlaylist.getName());

                            if (playlistExpander != null) {
                                final String[] files =
                                        resources.getStringArray(filesResId);
                                final String[] titles =
                                        resources.getStringArray(titlesResId);
                                final String[] descriptions =
                                        resources.getStringArray(
                                                descriptionsResId);
                                final String[] trackTypes =
                                        resources.getStringArray(
                                                trackTypesResId);

                                // Chain PlaylistExpander method calls
                                // and get the resulting Playlist!
                                // Keeps the track index, repeat mode and play order.

                                playlist = playlistExpander
                                        .withTracks(basePlaylist.getTracks())
                                        .setCurrentIndex(basePlaylist.getCurrentIndex())
                                        .setRepeatMode(basePlaylist.getRepeatMode())
                                        .setPlayOrder(basePlaylist.getPlayOrder())
                                        .addTracks(
                                                files,
                                                titles,
                                                descriptions,
                                                trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Don't continue if something has canceled us.

                    if ((playlistExpander != null
                            && playlistExpander.isCancelled()
                    )) {
                        // Only the expander's own cancel state is checked here.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Alert observers about new current playlist.

                        if (playlist != null) {
                            Intent notify = new Intent();
                            notify.setAction(
                                    "com.dratefen.app.azulao.Audio155419.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            notify.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast so receivers see the expanded playlist.
                            setCurrentPlaylist(playlist);
                            notify.putExtra(
                                    "com.dratefen.app.azulao.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.getId());
                            sendBroadcast(notify);
                        }

                        // Save to local file if indicated.

                        if (saveAfterExpansion) {
                            // Runs after the EXPANDED broadcast, so observers hear of the
                            // expansion even if the save fails. The status then ends as SAVED or
                            // ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (
                    "com.dratefen.app.azulao.Audio155419.PlaylistManager.action.SAVE".equals(action)) {
                // With the status at SAVING, onDestroy leaves the store alone, so a cancel does
                // not interrupt this save.
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = getCurrentPlaylist();
                final String savefile = intent.getStringExtra(
                        "com.dratefen.app.azulao.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, savefile);
            } else if (
                    "com.dratefen.app.azulao.Audio155419.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Allows cancellation of actions (loading, expanding, saving)
     * that may be in process.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches running
        // work at once instead of waiting behind it. super still queues the CANCEL intent, and
        // onHandleIntent does nothing with it.
        if (intent != null && "com.dratefen.app.azulao.Audio155419.PlaylistManager.action.CANCEL".equals(
                intent.getAction())) {
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.state = TaskState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Stops the service, which leads to onDestroy and its own cancellation pass.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This utility can be called from activities or other application
     * components that need to check the current status of the
     * manager.  It returns true only if a playlist is being expanded.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean expanding = false;

        final PlaylistStatus status = getStatus(context);
        // Reads the persisted status, so it reflects the last setStatus even after the service has
        // stopped.
        if (status == PlaylistStatus.EXPANDING) expanding = true;

        return expanding;
    }

    /**
     * This utility can be called from activities or other application
     * components that need to check the current status of the
     * manager.  It returns true only if a playlist is being loaded
     * or expanded.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean finishedExpanding = false;

        final PlaylistStatus status = getStatus(context);
        // True while the status is LOADING or EXPANDING.
        if (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING) {
            finishedExpanding = true;
        }

        return finishedExpanding;
    }

    /**
     * This utility can be called from activities or other application
     * components that need to check the current status of the
     * manager.  It returns true only if a playlist is being saved
     * or expanded.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean savingOrExpanding = false;

        final PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING) {
            savingOrExpanding = true;
        }

        return savingOrExpanding;
    }
}
