/*
 * Loads, expands and saves playlists for this class's own broadcast and preference namespace,
 * handling one request at a time on the IntentService worker thread. Each step persists a
 * PlaylistStatus through setStatus, so readStatus and the static is… helpers can report progress
 * to other components. LOAD, EXPAND and setCurrentPlaylist fill the static currentPlaylist; EXPAND
 * builds on it and SAVE writes it to a file. CANCEL is handled in onStartCommand on the main
 * thread, and the worker checks the flags it sets after each load or expand.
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

/**
 * An {@link IntentService} subclass for handling asynchronous
 * playlist loading, expanding and saving requests in a separate thread.
 */
public class Audio155442_PlaylistManager
        extends IntentService {
    /**
     * Static, so every instance of this service class shares it and it survives the service. The
     * worker writes it and other code reads it through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Holds the last value passed to setStatus, for onDestroy and for the STATUS extra of
     * broadcasts; volatile because the main thread reads it.
     */
    private volatile PlaylistStatus status;
    /**
     * The store and expander stay in these fields after use so that the main-thread cancel paths
     * can reach whichever task is live.
     */
    private volatile PlaylistStore playlistStore;
    private volatile PlaylistExpander playlistExpander;
    /**
     * Never reset once CANCEL sets it, so every later LOAD with a file name, and every EXPAND with
     * a current playlist, on this instance reports a cancellation.
     */
    private volatile boolean cancelled;

    public Audio155442_PlaylistManager() {
        super("Audio155442_PlaylistManager");
        // Set only in memory; preferences keep the previous run's status until the first setStatus
        // call.
        status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null unless the stored playlist is fresh. Sets FRESH, STALE, NOT_FOUND or
     * ERROR_LOADING; a cancelled store leaves the caller's status in place.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;

        this.playlistStore = new PlaylistStore();
        if (this.playlistStore != null) {
            try {
                // now is read before load so that the time spent loading is not counted in the
                // age.
                long now = System.currentTimeMillis();
                this.playlistStore.load(this, fileName);

                if (this.playlistStore.isCancelled() || this.playlistStore.hasFailed()) {
                    // Only a failure without cancellation becomes ERROR_LOADING; a cancelled store
                    // leaves LOADING for onHandleIntent to turn into CANCELLED_LOADING.
                    if (!this.playlistStore.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    long age = now - this.playlistStore.timestamp;

                    // A maxAge of zero or less disables the check. With maxAge 86,400,000, an age
                    // of 3,600,000 (one hour) is fresh and 90,000,000 (25 hours) is stale; a
                    // negative age from a future timestamp is stale.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        // FRESH follows readPlaylist, so an IOException while reading is recorded
                        // as ERROR_LOADING instead.
                        playlist = this.playlistStore.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // Must precede the IOException catch, since FileNotFoundException is its subclass
                // and would otherwise be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * UNKNOWN when nothing was stored. Enum.valueOf throws IllegalArgumentException if the stored
     * text names no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.dratefen.app.azulao.Audio155442.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reports PLAYLIST_SAVED with the file name on success. A null playlist, a null or empty name,
     * or an IOException ends in ERROR_SAVING and an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null
                &&
                (filename != null && !"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);

            // Stored in the field so that a CANCEL can mark this save cancelled; onDestroy spares
            // it while status is SAVING.
            this.playlistStore = new PlaylistStore(playlist);
            if (this.playlistStore == null) {
                return;
            }
            try {
                this.playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction("com.dratefen.app.azulao.Audio155442.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);
                // Returning here keeps a successful save from reaching the ERROR_SAVING lines
                // below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so the persisted status is current before any broadcast sent
     * after this call.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences sharedPreferences = getSharedPreferences("com.dratefen.app.azulao.Audio155442.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the field, so setStatus must record the error before this is
     * called. Null file names and ids are left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.dratefen.app.azulao.Audio155442.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.STATUS", this.status.name());

        if (filename != null) {
            intent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            intent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        sendBroadcast(intent);
    }

    /**
     * Based on the persisted status, so callers need only a ContextWrapper, not the service
     * instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status;
        status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING
                ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status;
        status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING
                ||
                status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the store is left running; otherwise a pending or running store
        // is marked cancelled through its state field.
        if (this.status != PlaylistStatus.SAVING
                &&
                this.playlistStore != null) {
            if (this.playlistStore.isPending()
                    ||
                    this.playlistStore.isRunning())
                this.playlistStore.state = TaskState.CANCELLED;
        }

        // Unlike the store, the expander is cancelled whatever the status.
        if (this.playlistExpander != null) {
            if (this.playlistExpander.isPending()
                    ||
                    this.playlistExpander.isRunning())
                this.playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Called on the single IntentService worker thread, so requests run strictly one after another
     * in arrival order.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.dratefen.app.azulao.Audio155442.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME");
                // The default is 24 * 3600 * 1000 = 86,400,000 ms, well within int range.
                final long maxAge = intent.getLongExtra("com.dratefen.app.azulao.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 3600 * 1000);

                if (fileName != null
                        &&
                        !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAge);
                    // Checked after the load returns, so a cancellation overrides a loaded
                    // playlist and leaves currentPlaylist unchanged. An expander left cancelled by
                    // an earlier EXPAND on this instance also counts.
                    if (this.cancelled
                            ||
                            (this.playlistStore != null && this.playlistStore.isCancelled())
                            ||
                            (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.dratefen.app.azulao.Audio155442.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before sendBroadcast so that receivers reading
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME", fileName);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // loadPlaylist returned null; the STATUS extra (for example STALE,
                        // NOT_FOUND or ERROR_LOADING) tells receivers why.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.dratefen.app.azulao.Audio155442.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.STATUS", this.status.name());
                        broadcastIntent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME", fileName);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A missing or empty file name fails before any store is created.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if ("com.dratefen.app.azulao.Audio155442.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist;
                Resources resources;
                // Snapshot of the static field, so a concurrent setCurrentPlaylist cannot switch
                // the source part-way through.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    String playlistId = sourcePlaylist.getId();

                    // Missing ids default to 0, and Resources.getStringArray throws
                    // Resources.NotFoundException for an id with no array resource, so all four
                    // extras are required.
                    final int filesResId = intent.getIntExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.dratefen.app.azulao.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.dratefen.app.azulao.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.dratefen.app.azulao.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    final String fileName = intent.getStringExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME");
                    // With no file name the left side is still true, because "".equals(null) is
                    // false; savePlaylist then fails on the null name with ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(fileName) && intent.getBooleanExtra("com.dratefen.app.azulao.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    // A CANCEL seen before the expander exists ends the request here.
                    if (this.cancelled) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.getId());
                        return;
                    } else if (sourcePlaylist != null
                            &&
                            (resources = getResources()) != null
                            &&
                            (this.playlistExpander = new PlaylistExpander(sourcePlaylist.getId(), sourcePlaylist.getName())) != null) {
                        // The expander is already in the field, so a main-thread cancel can reach
                        // it while these arrays are turned into tracks.
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);

                        playlist = this.playlistExpander
                                .addTracks(files, titles, descriptions, trackTypes)
                                .build();
                    } else
                        playlist = null;

                    // A cancelled expander yields CANCELLED_EXPANDING even if build returned a
                    // playlist.
                    if (this.playlistExpander == null
                            ||
                            !this.playlistExpander.isCancelled()) {
                        if (playlist != null) {
                            // EXPANDED is stored and broadcast first, so a failing save afterwards
                            // does not hide the expansion.
                            setStatus(PlaylistStatus.EXPANDED);
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.dratefen.app.azulao.Audio155442.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                                sendBroadcast(broadcastIntent);
                            }

                            if (saveAfterExpanding) {
                                // Saved directly on this worker thread rather than through a new SAVE intent.
                                savePlaylist(playlist, fileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Without a current playlist, the error carries neither a file name nor a
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.dratefen.app.azulao.Audio155442.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // If currentPlaylist is null, savePlaylist reports ERROR_SAVING for the given file
                // name.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME"));
            } else if ("com.dratefen.app.azulao.Audio155442.PlaylistManager.action.CANCEL".equals(action)) {
                // See onStartCommand
            }
        }
    }

    /**
     * Handles CANCEL on the main thread when it arrives rather than after queued work. The intent
     * is still passed to super, which queues it for onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.dratefen.app.azulao.Audio155442.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.playlistStore != null)
                    this.playlistStore.state = TaskState.CANCELLED;
                if (this.playlistExpander != null)
                    this.playlistExpander.cancel();
                // stopSelf() without a start id stops the service even with intents still queued,
                // which triggers onDestroy.
                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
